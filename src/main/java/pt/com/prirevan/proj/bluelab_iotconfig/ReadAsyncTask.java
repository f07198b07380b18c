package pt.com.prirevan.proj.bluelab_iotconfig;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import java.util.LinkedList;

public class ReadAsyncTask extends AsyncTask<String, Integer, String> {
    Activity act;
    LinkedList queue;
    TextView textView;

    ReadAsyncTask(Activity act, TextView textView, LinkedList q) {
        this.textView = textView;
        this.queue = q;
        this.act = act;
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        this.textView.append("\nStart\n");
    }

    @Override // android.os.AsyncTask
    protected String doInBackground(String... link) {
        int num;
        Character c = '\u0000';
        while (true) {
            try {
                Thread.sleep(100L);
                synchronized (this.queue) {
                    num = this.queue.size();
                }
                if (num >= 1) {
                    while (this.queue.size() > 0) {
                        synchronized (this.queue) {
                            c = (Character) this.queue.remove();
                        }
                        final Character finalC = c;
                        this.act.runOnUiThread(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                ReadAsyncTask.this.textView.append("" + String.valueOf(finalC));
                            }
                        });
                    }
                } else {
                    continue;
                }
            } catch (Exception e) {
                String txt = e.getMessage();
                return txt;
            }
        }
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(String result) {
        this.textView.append(result);
    }
}
