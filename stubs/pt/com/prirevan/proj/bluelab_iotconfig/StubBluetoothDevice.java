// Stand-in for a remote Bluetooth device (Robolectric shadow of BluetoothDevice): each RFCOMM
// socket is new, the board's side reaches the newest, and refuseNext makes the next connect() fail.
package pt.com.prirevan.proj.bluelab_iotconfig;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class StubBluetoothDevice extends ShadowBluetoothDevice {
    public static volatile StubBluetoothSocket newest;
    public static boolean refuseNext;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        newest = Shadow.extract(socket);
        if (refuseNext) {
            refuseNext = false;
            newest.setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close();
        }
        return socket;
    }
}
