/*
 * Lists bonded Bluetooth devices and devices found by discovery in two RecyclerViews, and hands
 * the tapped device to the activity's terminal screen. onViewCreated wires the activity's left
 * button as a scan toggle and, once the adapter is on, userAllowsBluetooth registers one broadcast
 * receiver, fills emparelhados from the bonded set and builds both list adapters. Discovery
 * broadcasts then drive isScanning, the button label and the novos list. If the adapter is off, an
 * enable request is sent and onActivityResult continues the setup on approval; a refusal is
 * remembered in Exit so that the next attempt closes the task.
 */
package pt.com.prirevan.proj.bluelab_iotconfig;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BlueToothList_Fragment extends Fragment implements RecyclerView_BT_adapter.ItemClickListener {
    private static final String SCAN = "Scan";
    private static final String STOP_SCANNING = "Stop scanning";
    RecyclerView_BT_adapter bt_adapter;
    /**
     * Adapter over emparelhados, replaced on each showPairedDevices call.
     */
    RecyclerView_BT_adapter bt_adapter_antigos;
    /**
     * Adapter over novos; scanningStarted and the FOUND branch notify it, so it must exist before
     * any discovery broadcast is handled.
     */
    RecyclerView_BT_adapter bt_adapter_novos;
    /**
     * Bonded devices; getAllPaired appends to it without clearing.
     */
    ArrayList<BluetoothDevice> emparelhados;
    BroadcastReceiver mReceiver;
    /**
     * Devices found in the current scan, emptied on each DISCOVERY_STARTED and kept free of
     * duplicates by the FOUND branch.
     */
    ArrayList<BluetoothDevice> novos;
    RecyclerView recyclerView_antigos;
    RecyclerView recyclerView_novos;
    private Button scanButton;
    View view;
    static final UUID BlueLab_Iot_Android_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so it outlives any one fragment instance; set when the enable request is cancelled
     * and reset just before the task is finished.
     */
    static boolean Exit = false;
    int REQUEST_PAIR_DEVICE = 4132;
    /**
     * Flipped by the button before discovery starts, then overwritten by the DISCOVERY_STARTED and
     * DISCOVERY_FINISHED handlers so it follows the real scan state.
     */
    private boolean isScanning = false;
    /**
     * Set in onViewCreated; every other method that uses it relies on that having run first.
     */
    private BluetoothAdapter BA = null;
    private Set<BluetoothDevice> pairedDevices = null;

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_bluetooth_list, container, false);
        this.view.setVisibility(View.VISIBLE);
        return this.view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.BA = BluetoothAdapter.getDefaultAdapter();
        // Both lists must exist before getAllPaired appends to emparelhados and before the
        // receiver appends to novos.
        this.novos = new ArrayList<>();
        this.emparelhados = new ArrayList<>();
        this.recyclerView_antigos = view.findViewById(R.id.bt_paired_device_view);
        this.recyclerView_novos = view.findViewById(R.id.bt_new_device_view);
        this.recyclerView_antigos.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView_novos.setLayoutManager(new LinearLayoutManager(getContext()));
        // The scan button belongs to the hosting activity rather than this fragment's layout,
        // which is why onDetach hides it again.
        this.scanButton = getActivity().findViewById(R.id.buttonLeft);
        this.scanButton.setVisibility(View.VISIBLE);
        this.scanButton.setText(SCAN);
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                // The flag is flipped first: from false it becomes true and discovery starts only
                // if the adapter is on; otherwise, including when turnBluetoothOn has just sent an
                // enable request, discovery is cancelled.
                BlueToothList_Fragment.this.isScanning = !BlueToothList_Fragment.this.isScanning;
                if (BlueToothList_Fragment.this.isScanning && BlueToothList_Fragment.this.turnBluetoothOn()) {
                    BlueToothList_Fragment.this.BA.startDiscovery();
                } else {
                    BlueToothList_Fragment.this.BA.cancelDiscovery();
                }
            }
        });
        // The right button is used by the terminal screen, which sets its own label and listener.
        getActivity().findViewById(R.id.buttonRight).setVisibility(View.GONE);
        this.novos = new ArrayList<>();
        this.emparelhados = new ArrayList<>();
        // With the adapter already on, setup runs now; otherwise it runs from onActivityResult
        // after the user approves.
        if (turnBluetoothOn()) {
            userAllowsBluetooth();
        }
    }

    /**
     * The receiver is registered before the lists are built, and mostraTodos creates
     * bt_adapter_novos, which the DISCOVERY_STARTED and FOUND handlers notify.
     */
    private void userAllowsBluetooth() {
        getAllBroadcasting();
        getAllPaired();
        mostraTodos(this.view);
        this.view.setVisibility(View.VISIBLE);
    }

    /**
     * Reached only when the adapter is still off after a refused enable request; Exit is reset so
     * the next turnBluetoothOn call asks again.
     */
    private void userDoesNotAllowBluetooth() {
        Exit = false;
        getActivity().finishAndRemoveTask();
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        this.view.setVisibility(View.VISIBLE);
    }

    /**
     * Stops discovery, unregisters the receiver if onItemClick has not, and hides the left button
     * so the next fragment does not inherit a live scan button.
     */
    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
        this.isScanning = false;
        this.BA.cancelDiscovery();
        if (this.mReceiver != null) {
            getContext().unregisterReceiver(this.mReceiver);
            this.mReceiver = null;
        }
        getActivity().findViewById(R.id.buttonLeft).setVisibility(View.GONE);
    }

    public boolean turnBluetoothOn() {
        // Returns true only when the adapter is on. Off and not yet refused: sends the enable
        // request with code 111 and returns false, leaving onActivityResult to continue. Off after
        // a refusal: closes the task.
        boolean res = this.BA.isEnabled();
        if (!res) {
            if (!Exit) {
                Intent turnOn = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                startActivityForResult(turnOn, 111);
                return false;
            }
            userDoesNotAllowBluetooth();
            return false;
        }
        return true;
    }

    public void turnBluetoothOff() {
        // Turns the adapter off directly, without asking the user.
        this.BA.disable();
    }

    public void beVisible() {
        // Asks the user to make this device discoverable; request code 0 gets no handling in
        // onActivityResult.
        Intent getVisible = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        startActivityForResult(getVisible, 0);
    }

    /**
     * One receiver handles all listed actions. It is unregistered in onItemClick, or in onDetach
     * when the list is left without a choice.
     */
    public void getAllBroadcasting() {
        this.mReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
                    BlueToothList_Fragment.this.scanningStarted();
                } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                    BlueToothList_Fragment.this.scanningStoped();
                } else if ("android.bluetooth.device.extra.PAIRING_VARIANT".equals(action)) {
                } else {
                    if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                        // An adapter state change only raises the list view above its siblings.
                        BlueToothList_Fragment.this.view.bringToFront();
                    } else if ("android.bluetooth.device.action.FOUND".equals(action)) {
                        // Each newly found device is appended and announced as a single insertion at
                        // the last index. A device reported again in the same scan is skipped.
                        BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        if (BlueToothList_Fragment.this.novos.contains(device)) {
                            return;
                        }
                        BlueToothList_Fragment.this.novos.add(device);
                        BlueToothList_Fragment.this.bt_adapter_novos.notifyItemInserted(BlueToothList_Fragment.this.novos.size() - 1);
                        // Trace: the first device found gives size 1, so after notifying index 0 a
                        // fresh adapter is built over novos; from the second device on,
                        // notifyItemInserted alone updates the list.
                        if (BlueToothList_Fragment.this.novos.size() <= 1) {
                            BlueToothList_Fragment.this.showUnpairedDevices(BlueToothList_Fragment.this.novos);
                        }
                    }
                }
            }
        };
        // The same receiver object is registered once per action, so a single unregisterReceiver
        // call on mReceiver removes all of them.
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
        getContext().registerReceiver(this.mReceiver, filter);
        IntentFilter filter2 = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        getContext().registerReceiver(this.mReceiver, filter2);
        IntentFilter filter3 = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        getContext().registerReceiver(this.mReceiver, filter3);
        IntentFilter filter4 = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        getContext().registerReceiver(this.mReceiver, filter4);
        IntentFilter filter5 = new IntentFilter("android.bluetooth.device.extra.PAIRING_VARIANT");
        getContext().registerReceiver(this.mReceiver, filter5);
    }

    private void scanningStarted() {
        // Label and flag follow the real discovery start, whatever the toggle said, and the found
        // list is emptied so each scan shows only its own results.
        this.isScanning = true;
        this.scanButton.setText(STOP_SCANNING);
        this.novos.clear();
        this.bt_adapter_novos.notifyDataSetChanged();
    }

    private void scanningStoped() {
        this.isScanning = false;
        this.scanButton.setText(SCAN);
    }

    public void getAllPaired() {
        // The bonded set is read on each call and appended without clearing, so a second call
        // lists every bonded device twice.
        this.pairedDevices = this.BA.getBondedDevices();
        for (BluetoothDevice bt : this.pairedDevices) {
            this.emparelhados.add(bt);
        }
    }

    /**
     * Maps a major device class constant to its name; any other value gives "unknown!".
     */
    private static String getBTMajorDeviceClass(int major) {
        switch (major) {
            case BluetoothClass.Device.Major.MISC:
                return "MISC";
            case BluetoothClass.Device.Major.COMPUTER:
                return "COMPUTER";
            case BluetoothClass.Device.Major.PHONE:
                return "PHONE";
            case BluetoothClass.Device.Major.NETWORKING:
                return "NETWORKING";
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "AUDIO_VIDEO";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "PERIPHERAL";
            case BluetoothClass.Device.Major.IMAGING:
                return "IMAGING";
            case BluetoothClass.Device.Major.WEARABLE:
                return "WEARABLE";
            case BluetoothClass.Device.Major.TOY:
                return "TOY";
            case BluetoothClass.Device.Major.HEALTH:
                return "HEALTH";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "UNCATEGORIZED";
            default:
                return "unknown!";
        }
    }

    public void mostraTodos(View v) {
        // Builds both adapters afresh over the current lists.
        showPairedDevices(this.emparelhados);
        showUnpairedDevices(this.novos);
    }

    public static String deviceToString(BluetoothDevice bt) {
        try {
            // Produces a name, the class in parentheses, a newline, then the address, e.g.
            // "Name(PHONE)" over the address. Any exception while reading these returns the
            // fallback text instead.
            String deviceBTMajorClass = getBTMajorDeviceClass(bt.getBluetoothClass().getMajorDeviceClass());
            return bt.getName() + "(" + deviceBTMajorClass + ")\n" + bt.getAddress();
        } catch (Exception e) {
            return "Turn Bluetooth on please!";
        }
    }

    public ArrayList devicesToString(ArrayList<BluetoothDevice> entrada) {
        ArrayList saida = new ArrayList();
        Iterator<BluetoothDevice> it = entrada.iterator();
        while (it.hasNext()) {
            BluetoothDevice bt = it.next();
            // Same text as deviceToString for each device in list order, but with no exception
            // fallback, so one failing device aborts the whole call.
            String deviceBTMajorClass = getBTMajorDeviceClass(bt.getBluetoothClass().getMajorDeviceClass());
            saida.add(bt.getName() + "(" + deviceBTMajorClass + ")\n" + bt.getAddress());
        }
        return saida;
    }

    public void showPairedDevices(ArrayList<BluetoothDevice> mostra_antigos) {
        // A new adapter is created and attached on every call, with this fragment as its click
        // listener.
        this.bt_adapter_antigos = new RecyclerView_BT_adapter(getContext(), mostra_antigos);
        this.bt_adapter_antigos.setClickListener(this);
        this.recyclerView_antigos.setAdapter(this.bt_adapter_antigos);
    }

    public void showUnpairedDevices(ArrayList<BluetoothDevice> mostra_novos) {
        this.bt_adapter_novos = new RecyclerView_BT_adapter(getContext(), mostra_novos);
        this.bt_adapter_novos.setClickListener(this);
        this.recyclerView_novos.setAdapter(this.bt_adapter_novos);
    }

    public void pairDevice(BluetoothDevice device) {
        // Opens the system pairing screen for the device with the PIN variant;
        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        Intent intent = new Intent("android.bluetooth.device.action.PAIRING_REQUEST");
        intent.putExtra("android.bluetooth.device.extra.DEVICE", device);
        intent.putExtra("android.bluetooth.device.extra.PAIRING_VARIANT", BluetoothDevice.PAIRING_VARIANT_PIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override // pt.com.prirevan.proj.bluelab_iotconfig.RecyclerView_BT_adapter.ItemClickListener
    public void onItemClick(View view, final BluetoothDevice bt) {
        // A null device, or a second tap while the terminal is being opened (the receiver is
        // already unregistered), is ignored and leaves scanning and the receiver untouched.
        if (bt == null || this.mReceiver == null) {
            return;
        }
        this.scanButton.setText("Connecting...");
        // Removing the listener keeps the scan button from restarting discovery while the terminal
        // opens, and clearing mReceiver makes later taps hit the null check above.
        this.scanButton.setOnClickListener(null);
        getContext().unregisterReceiver(this.mReceiver);
        this.mReceiver = null;
        newCommunication(bt);
    }

    public void newCommunication(BluetoothDevice bt) {
        final Bundle bundle = new Bundle();
        // The key "bt" is the one Terminal_Fragment reads from its arguments.
        bundle.putParcelable("bt", bt);
        // Discovery is stopped before the terminal connects, since a running scan competes with
        // the connection attempt.
        this.BA.cancelDiscovery();
        ((MainActivity) getActivity()).startTerminalFragment(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 matches the enable request.
        if (requestCode == 111 && resultCode == Activity.RESULT_CANCELED) {
            // A refusal only records Exit; the next turnBluetoothOn call, such as a Scan press,
            // then closes the task.
            Exit = true;
        } else if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // Approval runs the same setup as an adapter that was on from the start.
            userAllowsBluetooth();
        }
    }

    /**
     * Thread that replaces novos, starts discovery and starts itself from its constructor; after
     * time_ms, 7000 ms, it shows the scan button again and cancels discovery.
     */
    class DiscoverDevices extends Thread {
        long time_ms = 7000;

        DiscoverDevices() {
            BlueToothList_Fragment.this.novos = new ArrayList<>();
            BlueToothList_Fragment.this.BA.startDiscovery();
            start();
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            try {
                sleep(this.time_ms);
            } catch (InterruptedException e) {
            }
            BlueToothList_Fragment.this.scanButton.setVisibility(View.VISIBLE);
            BlueToothList_Fragment.this.BA.cancelDiscovery();
        }
    }
}
