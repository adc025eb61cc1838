/*
 * Shows detected Wi-Fi networks as rows with an SSID and a checkbox, binding each row from a
 * WifiSsidItem. Checking or unchecking a box is passed to WifiDetectionListener with the row's
 * position. The adapter itself does not change the item, so the listener owns the checked state
 * and what is done with it.
 */
package app.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import app.ftp.model.WifiSsidItem;

import listeners.WifiDetectionListener;

import java.util.List;

import net.garnovan.android.ftpserver.tv.R;

public class WifiDetectionAdapter extends RecyclerView.Adapter<WifiDetectionAdapter.WifiViewHolder> {

    private List<WifiSsidItem> networks;
    private final LayoutInflater inflater;
    private WifiDetectionListener listener;

    public WifiDetectionAdapter(Context context, List<WifiSsidItem> networks, WifiDetectionListener listener) {
        this.networks = networks;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.adapter_wifi_detection_setup, parent, false);
        return new WifiViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(WifiViewHolder holder, int position) {
        WifiSsidItem item = networks.get(position);
        holder.ssidView.setText(item.getSsid());
        // The checkbox is set from the item on every bind so a recycled row does not keep the
        // state of another network.
        holder.checkBox.setChecked(item.isChecked());
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class WifiViewHolder extends RecyclerView.ViewHolder {
        private MaterialTextView ssidView;
        private MaterialCheckBox checkBox;

        WifiViewHolder(View rootView) {
            super(rootView);
            TypedValue typedValue = new TypedValue();
            // The theme's selectableItemBackground is resolved to a resource id and set as the row
            // background, which gives the standard touch feedback.
            rootView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            rootView.setBackgroundResource(typedValue.resourceId);
            ssidView = rootView.findViewById(R.id.tv_adapter_wifi_detected_ssid);
            checkBox = rootView.findViewById(R.id.cb_adapter_wifi_detected_ssid);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onNetworkChecked(buttonView, isChecked));
        }

        private void onNetworkChecked(CompoundButton buttonView, boolean isChecked) {
            // getAdapterPosition is NO_POSITION while the row has no current place in the adapter,
            // such as during a pending layout update, and such events are dropped instead of being
            // sent with -1.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onNetworkToggled(position, isChecked);
            }

        }
    }
}
