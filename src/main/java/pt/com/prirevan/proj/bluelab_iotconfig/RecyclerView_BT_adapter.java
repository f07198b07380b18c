/*
 * Adapts a caller-owned list of Bluetooth devices to a RecyclerView: each row is a TextView
 * inflated from bt_device_row and filled with BlueToothList_Fragment.deviceToString for its
 * device, and a tap reports that row's device to the listener set through setClickListener.
 */
package pt.com.prirevan.proj.bluelab_iotconfig;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows one row per device of the list it is given. The list is not copied: the fragment adds to
 * it and then notifies this adapter.
 */
public class RecyclerView_BT_adapter extends RecyclerView.Adapter<RecyclerView_BT_adapter.ViewHolder> {
    /**
     * Null until setClickListener is called; taps before that are ignored.
     */
    private ItemClickListener clickListener;
    private final ArrayList<BluetoothDevice> devices;
    private final LayoutInflater inflater;

    RecyclerView_BT_adapter(Context context, ArrayList<BluetoothDevice> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the row gets its layout parameters.
        return new ViewHolder(this.inflater.inflate(R.layout.bt_device_row, parent, false));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.deviceText.setText(BlueToothList_Fragment.deviceToString(this.devices.get(position)));
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.devices.size();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView deviceText;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout's root must be a TextView, or this cast throws ClassCastException.
            this.deviceText = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            if (RecyclerView_BT_adapter.this.clickListener != null) {
                // The device is read at tap time from the shared list, at the holder's current
                // adapter position.
                RecyclerView_BT_adapter.this.clickListener.onItemClick(view, RecyclerView_BT_adapter.this.devices.get(getAdapterPosition()));
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, BluetoothDevice bt);
    }
}
