/*
 * Drives MainActivity end to end under Robolectric, with the stub radio, device and socket shadows
 * standing in for the phone's Bluetooth. Each test begins from setUp's enabled radio with one
 * bonded board, builds the activity through start or connect, acts by clicking views, and idles
 * the main looper so posted fragment transactions and UI updates run before it asserts. Data to
 * and from the board passes through the newest stub socket: boardSends feeds its input, which the
 * terminal's reader thread consumes, and boardReceived drains what the app wrote. Because that
 * reader runs on its own thread, checks on its output go through await rather than a single idle.
 */
package pt.com.prirevan.proj.bluelab_iotconfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The three stub shadows replace Robolectric's own for BluetoothAdapter, BluetoothDevice and
 * BluetoothSocket, so tests can set up discovery results, refused connections and dropped links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubBluetoothAdapter.class, StubBluetoothDevice.class, StubBluetoothSocket.class})
public class MainActivityTest {
    private static final String BOARD1 = "Board1(PHONE)\n00:11:22:33:44:55";
    // radio is the stub shadow behind adapter, used to switch the radio on or off, set the bonded
    // devices and fill the near list.
    private BluetoothAdapter adapter;
    private StubBluetoothAdapter radio;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        radio = Shadow.extract(adapter);
        radio.setEnabled(true);
        // 524 is a device class whose major bits, 524 & 0x1F00 = 512, give the PHONE label in
        // BOARD1.
        radio.setBondedDevices(new LinkedHashSet<>(List.of(device("Board1", "00:11:22:33:44:55", 524))));
        // Exit is static, so a value left by an earlier test would carry over; each test starts
        // with it false.
        BlueToothList_Fragment.Exit = false;
    }

    // With a null class no BluetoothClass is set on the shadow, which the label test uses for its
    // last case.
    private static BluetoothDevice device(String name, String address, Integer deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        if (deviceClass != null) {
            shadow.setBluetoothClass(new BluetoothClass(deviceClass));
        }
        return device;
    }

    // setup() takes the activity through create, start and resume; the idle then runs main-looper
    // work still queued, such as a pending fragment transaction.
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    // Idling after the click lets whatever the click posted run before the caller asserts.
    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    // Reads the TextView children the RecyclerView has laid out, not the adapter's items, so it
    // reflects what is on screen; an empty list gives an empty result.
    private List<String> rows(int id) {
        RecyclerView list = activity.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** The fragment that the activity shows now: the device list or the terminal. */
    @SuppressWarnings("unchecked")
    private <T> T shownFragment() {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // Polls up to 300 times at 10 ms, about three seconds, idling the main looper each round so
    // updates posted by the reader thread reach the views; if the condition still fails, the final
    // assertTrue fails the test.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the app and taps the paired row, as a user connecting to the board. */
    private void connect() {
        // The first paired row is BOARD1 from setUp, so the tap starts a connection to that board.
        start();
        ((RecyclerView) view(R.id.bt_paired_device_view)).getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Writes into the feeder of the socket that StubBluetoothDevice created last, which is what
    // the app's input stream reads from.
    private void boardSends(String text) throws IOException {
        StubBluetoothDevice.newest.getInputStreamFeeder().write(text.getBytes());
        StubBluetoothDevice.newest.getInputStreamFeeder().flush();
    }

    // Drains only the bytes available at the call, so it returns what the app has written since
    // the previous drain and does not wait for more; bytes are decoded with the default charset.
    private static String boardReceived() throws IOException {
        InputStream sink = StubBluetoothDevice.newest.getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    @Test
    public void listsBondedDevicesWithScanButton() {
        start();
        assertEquals(List.of(BOARD1), rows(R.id.bt_paired_device_view));
        assertEquals("Scan", text(R.id.buttonLeft));
        assertTrue(view(R.id.buttonLeft).isShown());
        assertEquals(View.GONE, view(R.id.buttonRight).getVisibility());

        // Leaving the list without choosing a device unregisters its receiver.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void deviceLabelNamesEachMajorClass() {
        String[] names = {"MISC", "COMPUTER", "PHONE", "NETWORKING", "AUDIO_VIDEO", "PERIPHERAL", "IMAGING",
                "WEARABLE", "TOY", "HEALTH"};
        for (int i = 0; i < names.length; i++) {
            assertEquals("B(" + names[i] + ")\nAA:BB:CC:DD:EE:FF",
                    BlueToothList_Fragment.deviceToString(device("B", "AA:BB:CC:DD:EE:FF", i * 256)));
        }
        assertEquals("B(UNCATEGORIZED)\nAA:BB:CC:DD:EE:FF",
                BlueToothList_Fragment.deviceToString(device("B", "AA:BB:CC:DD:EE:FF", 7936)));
        assertEquals("B(unknown!)\nAA:BB:CC:DD:EE:FF",
                BlueToothList_Fragment.deviceToString(device("B", "AA:BB:CC:DD:EE:FF", 2560)));
        assertEquals("Turn Bluetooth on please!",
                BlueToothList_Fragment.deviceToString(device("B", "AA:BB:CC:DD:EE:FF", null)));
    }

    @Test
    public void allowedEnableRequestListsDevicesAndScanWorks() {
        // With the radio off, start must ask to enable it and show no rows; the test switches the
        // radio on before delivering RESULT_OK, as a user allowing the request would.
        radio.setEnabled(false);
        start();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(rows(R.id.bt_paired_device_view).isEmpty());

        radio.setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(BOARD1), rows(R.id.bt_paired_device_view));
        tap(R.id.buttonLeft);
        assertEquals("Stop scanning", text(R.id.buttonLeft));
    }

    @Test
    public void cancelledEnableRequestThenScanClosesApp() {
        radio.setEnabled(false);
        start();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled request only sets Exit; the activity finishes at the next tap of the left
        // button, which also clears Exit.
        assertTrue(BlueToothList_Fragment.Exit);
        assertFalse(activity.isFinishing());

        tap(R.id.buttonLeft);
        assertTrue(activity.isFinishing());
        assertFalse(BlueToothList_Fragment.Exit);
    }

    @Test
    public void scanListsFoundDevicesAndSecondTapCancels() {
        // The stub broadcasts FOUND for each near device right after STARTED, inside
        // startDiscovery, so the found list fills on the first tap.
        radio.near.add(device("Board3", "66:77:88:99:AA:BB", 7936));
        start();
        tap(R.id.buttonLeft);
        assertTrue(adapter.isDiscovering());
        assertEquals("Stop scanning", text(R.id.buttonLeft));
        assertEquals(List.of("Board3(UNCATEGORIZED)\n66:77:88:99:AA:BB"), rows(R.id.bt_new_device_view));

        tap(R.id.buttonLeft);
        assertFalse(adapter.isDiscovering());
        assertEquals("Scan", text(R.id.buttonLeft));

        // A new scan starts from an empty found list.
        tap(R.id.buttonLeft);
        // One row, not two: the same near device is found again, so rows kept from the previous
        // scan would show it twice.
        assertEquals(1, rows(R.id.bt_new_device_view).size());
    }

    @Test
    public void tappedDeviceOpensTerminal() {
        start();
        View row = ((RecyclerView) view(R.id.bt_paired_device_view)).getChildAt(0);
        row.performClick();
        // A second quick tap, before the terminal replaces the list, is ignored.
        row.performClick();
        // Checked before idling: the replace is still queued, so the list's left button shows the
        // connecting state and its receivers are already unregistered.
        assertEquals("Connecting...", text(R.id.buttonLeft));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        shadowOf(getMainLooper()).idle();

        // After the idle the terminal has opened the stub socket and names the board.
        assertEquals("Connected to Board1\n", text(R.id.terminalText));
        assertEquals("Close Connection", text(R.id.buttonRight));
        assertTrue(view(R.id.buttonRight).isShown());
        assertTrue(view(R.id.sendText).isShown());
    }

    @Test
    public void failedConnectionHidesSendControls() {
        // refuseNext makes the next socket the stub creates fail on connect, so the terminal shows
        // the failure text and the recovery button.
        StubBluetoothDevice.refuseNext = true;
        connect();
        assertEquals("Could not open Board1", text(R.id.terminalText));
        assertFalse(view(R.id.sendText).isShown());
        assertFalse(view(R.id.buttonSend).isShown());
        assertEquals("Connection Lost\nChoose Device", text(R.id.buttonRight));
    }

    @Test
    public void receivedBytesAppendAndHintFollowsLine() throws Exception {
        connect();
        // Pausing and resuming the screen keeps the one reader.
        Thread reader = this.<Terminal_Fragment>shownFragment().ecoThread;
        controller.pause().resume();
        assertSame(reader, this.<Terminal_Fragment>shownFragment().ecoThread);
        // The hint follows the text after the last newline: "ssid--->" while the line is open,
        // then only ">" once a newline ends it.
        boardSends("Welcome\nssid--->");
        await(() -> text(R.id.terminalText).equals("Connected to Board1\nWelcome\nssid--->"));
        assertEquals("ssid--->", text(R.id.inputNeededTxt));

        boardSends("\n");
        await(() -> text(R.id.inputNeededTxt).equals(">"));
    }

    @Test
    public void sentLineReachesBoardAndFieldEmpties() throws Exception {
        connect();
        EditText field = activity.findViewById(R.id.sendText);
        shadowOf(activity).setCurrentFocus(field);
        // The field has focus as a user typing would; the board then receives the text followed by
        // a newline, and the field is cleared.
        field.setText("MyWifi");
        tap(R.id.buttonSend);
        assertEquals("MyWifi\n", boardReceived());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void emptyFieldSendsEmptyLine() throws Exception {
        connect();
        // With nothing typed the send still goes out, as a bare newline.
        tap(R.id.buttonSend);
        assertEquals("\n", boardReceived());
    }

    @Test
    public void closeReturnsToDeviceList() {
        connect();
        // The socket is read before the tap, since the terminal fragment that holds it is replaced
        // by the list.
        BluetoothSocket socket = this.<Terminal_Fragment>shownFragment().socket;
        tap(R.id.buttonRight);
        assertFalse(socket.isConnected());
        assertNull(view(R.id.terminalText));
        assertEquals(List.of(BOARD1), rows(R.id.bt_paired_device_view));
        assertEquals(View.GONE, view(R.id.buttonRight).getVisibility());
    }

    @Test
    public void droppedLinkOffersChooseDevice() throws Exception {
        connect();
        // Closing the feeder ends the board's stream; the stub socket turns the -1 from read into
        // an IOException, and the terminal appends the lost-connection line from its reader
        // thread, hence await.
        StubBluetoothDevice.newest.getInputStreamFeeder().close();
        await(() -> text(R.id.terminalText).endsWith("\n-----Connection Lost.-----\n"));
        assertFalse(view(R.id.sendText).isShown());
        assertFalse(view(R.id.buttonSend).isShown());
        assertFalse(view(R.id.inputNeededTxt).isShown());
        assertEquals("Connection Lost\nChoose Device", text(R.id.buttonRight));

        tap(R.id.buttonRight);
        assertEquals(List.of(BOARD1), rows(R.id.bt_paired_device_view));
    }

    @Test
    public void listFragmentAsksDiscoverablePairsLabelsAndTurnsOff() {
        start();
        BlueToothList_Fragment list = shownFragment();
        BluetoothDevice board = adapter.getBondedDevices().iterator().next();

        // Calls the list fragment's helpers directly: the discoverable request, the pairing intent
        // carrying the device and FLAG_ACTIVITY_NEW_TASK, the label list, and turning the radio
        // off.
        list.beVisible();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        list.pairDevice(board);
        Intent pairing = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothDevice.ACTION_PAIRING_REQUEST, pairing.getAction());
        assertEquals(board, pairing.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        // Masks the flags so other flags on the intent do not fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, pairing.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(List.of(BOARD1), list.devicesToString(new ArrayList<>(Arrays.asList(board))));
        list.turnBluetoothOff();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void readAsyncTaskAppendsQueuedCharacters() throws Exception {
        start();
        TextView textView = new TextView(activity);
        LinkedList<Character> queue = new LinkedList<>();
        // The task gets its own TextView and queue; the expected "\nStart\nOK" shows it writes
        // "\nStart\n" before the queued characters.
        ReadAsyncTask task = new ReadAsyncTask(activity, textView, queue);
        task.execute();
        // Adds under the queue's lock, since the running task reads the same queue.
        synchronized (queue) {
            queue.add('O');
            queue.add('K');
        }
        try {
            await(() -> textView.getText().toString().equals("\nStart\nOK"));
        } finally {
            // Cancelled in finally so the task stops even when await fails.
            task.cancel(true);
        }
    }
}
