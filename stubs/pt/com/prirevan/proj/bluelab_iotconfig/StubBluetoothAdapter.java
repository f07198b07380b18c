// Stand-in for the phone's Bluetooth radio (Robolectric shadow of BluetoothAdapter): discovery
// broadcasts STARTED, then FOUND for each device set near; cancelling a running one broadcasts FINISHED.
package pt.com.prirevan.proj.bluelab_iotconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothAdapter.class)
public class StubBluetoothAdapter extends ShadowBluetoothAdapter {
    /** Devices that the next discovery finds, in order. */
    public final List<BluetoothDevice> near = new ArrayList<>();

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : near) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            super.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }
}
