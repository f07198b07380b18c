package pt.com.prirevan.proj.bluelab_iotconfig;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Holds the two shared buttons and swaps the device list and the terminal in its container.
 */
public class MainActivity extends FragmentActivity {

    @Override // androidx.fragment.app.FragmentActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            startBluetoothListFragment();
        }
    }

    /**
     * The bundle carries the chosen device under "bt".
     */
    public void startTerminalFragment(Bundle bundle) {
        Terminal_Fragment terminal = new Terminal_Fragment();
        terminal.setArguments(bundle);
        showFragment(terminal);
    }

    public void startBluetoothListFragment() {
        showFragment(new BlueToothList_Fragment());
    }

    /**
     * commit(), not commitNow(): Terminal_Fragment's reader still calls getActivity() right after
     * exitTerminal.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
