/*
 * Lists version entries one row per entry, showing each entry's version as the title and its
 * content below it, with alternate rows shaded.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import app.ftp.model.VersionEntry;

import java.util.List;

import net.garnovan.android.ftpserver.tv.R;

public class VersionHistoryAdapter extends RecyclerView.Adapter<VersionHistoryAdapter.VersionViewHolder> {

    /**
     * The list passed in is kept by reference, not copied.
     */
    private List<VersionEntry> items;
    private final LayoutInflater inflater;

    public VersionHistoryAdapter(Context context, List<VersionEntry> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public VersionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.adapter_version_history, parent, false);
        return new VersionViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(VersionViewHolder holder, int position) {
        VersionEntry item = items.get(position);
        holder.titleView.setText(item.version);
        holder.valueView.setText(item.content);
        // Odd positions (1, 3, 5…) get the odd-row color and even ones are set transparent; both
        // cases are set explicitly because a recycled row would otherwise keep the color of its
        // previous position.
        int rowBackgroundRes = position % 2 == 1 ? R.color.list_item_background_odd : R.color.transparent;
        int rowBackgroundColor = androidx.core.content.ContextCompat.getColor(holder.itemView.getContext(), rowBackgroundRes);
        holder.itemView.setBackgroundColor(rowBackgroundColor);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the title and value views, looked up once per inflated row.
     */
    static class VersionViewHolder extends RecyclerView.ViewHolder {
        MaterialTextView titleView;
        MaterialTextView valueView;

        VersionViewHolder(View rootView) {
            super(rootView);
            titleView = rootView.findViewById(R.id.spinner_item_title);
            valueView = rootView.findViewById(R.id.spinner_item_value);
        }
    }
}
