/*
 * Opens an RFCOMM connection to the device passed in the arguments under "bt" and runs a plain
 * text terminal over it. onViewCreated connects on the spot and sets the status text and the
 * activity's right button; onResume starts the EchoSimples reader thread only when the socket is
 * connected. The reader appends each received character to terminalText on the UI thread, sendData
 * writes the input field as one line, and exitTerminal or a read error ends the session. The right
 * button keeps exitTerminal as its listener throughout, so it closes the socket and returns to the
 * device list whether the link is up or lost.
 */
package pt.com.prirevan.proj.bluelab_iotconfig;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;

public class Terminal_Fragment extends Fragment {
    private static final String CHOOSE_DEVICE = "Connection Lost\nChoose Device";
    private static final String CLOSE_CONNECTION = "Close Connection";
    private static final String CONNECTED_TO = "Connected to ";
    private static final String COULD_NOT_OPEN = "Could not open ";
    private Button botaoSend;
    private Button botaoSubmit;
    private BluetoothDevice bt;
    InputMethodManager inputMethodManager;
    /**
     * Display-only line showing the incoming line so far while it contains "--->", otherwise ">".
     */
    EditText inputNeededText;
    InputStream is;
    OutputStream os;
    /**
     * Created only after a successful connect.
     */
    private PrintStream saida;
    ScrollView scrollText;
    EditText sendText;
    BluetoothSocket socket;
    TextView terminalText;
    View view;
    /**
     * Null until onResume starts a reader and never reset, so each fragment instance starts at
     * most one reader.
     */
    EchoSimples ecoThread = null;
    static final UUID BlueLab_Iot_Android_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Stays null when there are no arguments or the key is absent.
            this.bt = (BluetoothDevice) args.get("bt");
        }
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService("input_method");
        this.view = inflater.inflate(R.layout.fragment_terminal, container, false);
        return this.view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The right button belongs to the activity and was hidden by the list screen, so it is
        // shown again below with a label for this session.
        this.botaoSubmit = getActivity().findViewById(R.id.buttonRight);
        getActivity().findViewById(R.id.buttonRight).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                Terminal_Fragment.this.exitTerminal();
            }
        });
        // Hides the list screen's scan button.
        getActivity().findViewById(R.id.buttonLeft).setVisibility(View.GONE);
        this.botaoSend = view.findViewById(R.id.buttonSend);
        this.botaoSend.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                Terminal_Fragment.this.sendData();
            }
        });
        this.sendText = view.findViewById(R.id.sendText);
        this.inputNeededText = view.findViewById(R.id.inputNeededTxt);
        // Made inert so it serves as a display line, not an input.
        this.inputNeededText.setClickable(false);
        this.inputNeededText.setFocusable(false);
        this.inputNeededText.setBackground(null);
        this.terminalText = view.findViewById(R.id.terminalText);
        // Defaults for a failed connection; replaced below only when connect returns.
        String msg = COULD_NOT_OPEN + this.bt.getName();
        String btnMsg = CHOOSE_DEVICE;
        if (this.bt != null) {
            try {
                this.socket = this.bt.createRfcommSocketToServiceRecord(BlueLab_Iot_Android_UUID);
                if (this.socket != null) {
                    // connect blocks until the link is made or throws IOException, so the streams
                    // and saida are set only on success.
                    this.socket.connect();
                    this.is = this.socket.getInputStream();
                    this.os = this.socket.getOutputStream();
                    this.saida = new PrintStream(this.os);
                    msg = CONNECTED_TO + this.bt.getName() + "\n";
                    btnMsg = CLOSE_CONNECTION;
                }
            } catch (IOException e1) {
                // A null socket marks the failure for the visibility check below and for onResume.
                this.socket = null;
            }
        }
        this.terminalText.setText(msg);
        this.botaoSubmit.setText(btnMsg);
        this.botaoSubmit.setVisibility(View.VISIBLE);
        // Without a socket there is nothing to send, so only the status text and the right button
        // remain.
        if (this.socket == null) {
            this.botaoSend.setVisibility(View.INVISIBLE);
            this.sendText.setVisibility(View.INVISIBLE);
        }
        this.scrollText = view.findViewById(R.id.scrollText);
        // Delayed so the layout is measured before scrolling.
        this.scrollText.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Terminal_Fragment.this.scrollText.fullScroll(View.FOCUS_DOWN);
            }
        }, 500L);
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        BluetoothSocket bluetoothSocket = this.socket;
        // EchoSimples starts itself in its constructor, so creating it is enough. It keeps reading
        // while the fragment is paused, so a later resume starts no second reader.
        if (bluetoothSocket != null && bluetoothSocket.isConnected() && this.ecoThread == null) {
            this.ecoThread = new EchoSimples();
        }
    }

    private void connectionLost() {
        // Runs on the UI thread, posted by the reader after a read error; the right button keeps
        // exitTerminal as listener, so its new label leads back to the device list.
        this.terminalText.append("\n-----Connection Lost.-----\n");
        this.scrollText.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Terminal_Fragment.this.scrollText.fullScroll(View.FOCUS_DOWN);
            }
        }, 300L);
        this.botaoSend.setVisibility(View.INVISIBLE);
        this.sendText.setVisibility(View.INVISIBLE);
        this.inputNeededText.setVisibility(View.INVISIBLE);
        this.botaoSubmit.setText(CHOOSE_DEVICE);
        EchoSimples echoSimples = this.ecoThread;
        if (echoSimples != null) {
            echoSimples.terminate();
        }
    }

    public void hideSoftKeyboard() {
        // Uses the window token of whichever view holds focus in the activity.
        this.inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    public void sendData() {
        String str = this.sendText.getText().toString();
        // An empty input still sends an empty line; only the keyboard stays open.
        if (!str.equals("")) {
            hideSoftKeyboard();
        }
        // println adds a line separator, so each press sends exactly one line.
        this.saida.println(str);
        this.sendText.setText("");
    }

    public void stopTerminal() {
        BluetoothSocket bluetoothSocket = this.socket;
        // Close errors are ignored; closing also makes a read blocked in EchoSimples throw
        // IOException, which ends the reader.
        if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }
    }

    public void exitTerminal() {
        // The flag is set first, but a reader blocked in read stops only once stopTerminal closes
        // the socket.
        EchoSimples echoSimples = this.ecoThread;
        if (echoSimples != null) {
            echoSimples.terminate();
        }
        stopTerminal();
        // The button is hidden and its listener cleared so the list screen does not inherit
        // exitTerminal.
        this.botaoSubmit.setVisibility(View.GONE);
        this.botaoSubmit.setOnClickListener(null);
        ((MainActivity) getActivity()).startBluetoothListFragment();
    }

    class EchoSimples extends Thread {
        boolean terminate = false;

        EchoSimples() {
            start();
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            // buf holds the incoming line so far and is emptied after each newline. Trace: after
            // receiving "ab--->" buf is "ab--->", so s shows it; after just "ab", or right after a
            // newline, s is ">".
            StringBuffer buf = new StringBuffer("");
            try {
                while (!this.terminate) {
                    int num = 0;
                    // Blocks until a byte arrives, so the terminate flag is only checked between
                    // reads.
                    int n = Terminal_Fragment.this.is.read();
                    final char c = (char) n;
                    buf.append(c);
                    if (c == '\n') {
                        buf = new StringBuffer("");
                    }
                    final String s;
                    if (buf.lastIndexOf("--->") >= 0) {
                        s = buf.toString();
                    } else {
                        s = ">";
                    }
                    // Each character posts its own UI update, capturing that character and the
                    // current s.
                    Terminal_Fragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public void run() {
                            Terminal_Fragment.this.scrollText.fullScroll(View.FOCUS_DOWN);
                            Terminal_Fragment.this.terminalText.append("" + c);
                            Terminal_Fragment.this.inputNeededText.setText(s);
                            Terminal_Fragment.this.scrollText.postDelayed(new Runnable() {
                                @Override // java.lang.Runnable
                                public void run() {
                                    Terminal_Fragment.this.scrollText.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 300L);
                        }
                    });
                    if (num < 0) {
                        Terminal_Fragment.this.exitTerminal();
                        return;
                    }
                }
            } catch (IOException e) {
                // Any read failure, including the socket being closed by stopTerminal, reports the
                // loss on the UI thread and flags the thread to stop.
                Terminal_Fragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        Terminal_Fragment.this.connectionLost();
                    }
                });
                terminate();
            }
        }

        public void terminate() {
            this.terminate = true;
        }
    }
}
