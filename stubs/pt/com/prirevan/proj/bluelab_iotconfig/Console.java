// The start here, standing in for a phone: runs MainActivity in a Robolectric sandbox with the
// stand-in radio and board, reads one command a line from standard input and prints the screen.
package pt.com.prirevan.proj.bluelab_iotconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubBluetoothAdapter.class, StubBluetoothDevice.class, StubBluetoothSocket.class})
public class Console {
    private static final String COMMANDS = "commands: pair NAME ADDRESS [CLASS] | near NAME ADDRESS [CLASS] | off | start"
            + " | tap left|right|send|N | type TEXT | board TEXT | refuse | drop | allow | deny | quit";

    private final Set<BluetoothDevice> paired = new LinkedHashSet<>();
    private Activity activity;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        StubBluetoothAdapter radio = Shadow.extract(adapter);
        radio.setEnabled(true);
        System.out.println(COMMANDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] word = line.trim().split(" ", 2);
            String rest = word.length > 1 ? word[1] : "";
            try {
                switch (word[0]) {
                    case "quit":
                        return;
                    case "pair":
                        paired.add(device(rest.split(" ")));
                        radio.setBondedDevices(paired);
                        break;
                    case "near":
                        radio.near.add(device(rest.split(" ")));
                        break;
                    case "off":
                        radio.setEnabled(false);
                        break;
                    case "start":
                        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                        break;
                    case "tap":
                        tap(rest);
                        break;
                    case "type":
                        EditText field = activity.findViewById(R.id.sendText);
                        field.requestFocus();
                        shadowOf(activity).setCurrentFocus(field);
                        field.setText(rest);
                        break;
                    case "board":
                        StubBluetoothDevice.newest.getInputStreamFeeder().write(rest.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                        StubBluetoothDevice.newest.getInputStreamFeeder().flush();
                        break;
                    case "refuse":
                        StubBluetoothDevice.refuseNext = true;
                        break;
                    case "drop":
                        StubBluetoothDevice.newest.getInputStreamFeeder().close();
                        break;
                    case "allow":
                    case "deny":
                        boolean allow = word[0].equals("allow");
                        // The answer to the app's pending request for a result is played here by
                        // setting the radio state directly and then handing the activity RESULT_OK
                        // or RESULT_CANCELED, so "allow" and "deny" stand in for the user's choice
                        // in a system dialog on a phone.
                        radio.setEnabled(allow);
                        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
                        shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                        break;
                    default:
                        System.out.println(COMMANDS);
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("could not: " + e);
            }
            settle();
            printScreen();
        }
    }

    private static BluetoothDevice device(String[] nameAddressClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(nameAddressClass[1]);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(nameAddressClass[0]);
        if (nameAddressClass.length > 2) {
            shadow.setBluetoothClass(new BluetoothClass(Integer.parseInt(nameAddressClass[2])));
        }
        return device;
    }

    private void tap(String what) {
        int id = what.equals("left") ? R.id.buttonLeft : what.equals("right") ? R.id.buttonRight
                : what.equals("send") ? R.id.buttonSend : 0;
        if (id != 0) {
            activity.findViewById(id).performClick();
        } else {
            rows().get(Integer.parseInt(what)).performClick();
        }
    }

    /** The paired rows, then the found rows, as laid out. */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        for (int list : new int[] {R.id.bt_paired_device_view, R.id.bt_new_device_view}) {
            RecyclerView view = activity.findViewById(list);
            for (int i = 0; view != null && i < view.getChildCount(); i++) {
                rows.add(view.getChildAt(i));
            }
        }
        return rows;
    }

    /** Lets the reader thread and the main looper catch up. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // A phone's main looper runs posted work by itself, but here the work runs only when
            // idle() is called, so each command waits twenty rounds of 10 ms with an idle after
            // each before the screen is printed.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void printScreen() throws Exception {
        if (activity == null) {
            System.out.println("(not started)");
            return;
        }
        System.out.println("left button: " + shown(activity.findViewById(R.id.buttonLeft)));
        System.out.println("right button: " + shown(activity.findViewById(R.id.buttonRight)));
        List<View> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            String list = rows.get(i).getParent() == activity.findViewById(R.id.bt_paired_device_view) ? "paired" : "found";
            System.out.println(list + " row " + i + ": " + shown((TextView) rows.get(i)));
        }
        TextView terminal = activity.findViewById(R.id.terminalText);
        if (terminal != null) {
            System.out.println("terminal:\n" + terminal.getText());
            System.out.println("hint: " + shown(activity.findViewById(R.id.inputNeededTxt)));
            System.out.println("send field: " + (activity.findViewById(R.id.sendText).isShown() ? "shown" : "hidden"));
        }
        if (StubBluetoothDevice.newest != null) {
            InputStream sink = StubBluetoothDevice.newest.getOutputStreamSink();
            byte[] sent = new byte[sink.available()];
            sink.read(sent);
            if (sent.length > 0) {
                System.out.println("board received: \"" + new String(sent, StandardCharsets.UTF_8).replace("\n", "\\n") + "\"");
            }
        }
        if (activity.isFinishing()) {
            System.out.println("the app closed");
        }
    }

    private static String shown(TextView view) {
        return view.isShown() ? view.getText().toString().replace("\n", "\\n") : "hidden";
    }
}
