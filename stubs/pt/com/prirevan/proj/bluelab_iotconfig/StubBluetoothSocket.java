// Stand-in for an RFCOMM link (Robolectric shadow of BluetoothSocket): the end of the board's stream
// and close() end a read with IOException, as Android's BluetoothSocket does.
package pt.com.prirevan.proj.bluelab_iotconfig;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(BluetoothSocket.class)
public class StubBluetoothSocket extends ShadowBluetoothSocket {
    @Implementation
    @Override
    protected InputStream getInputStream() {
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b < 0) {
                    throw new IOException("bt socket closed, read return: -1");
                }
                return b;
            }
        };
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}
