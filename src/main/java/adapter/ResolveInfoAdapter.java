/*
 * Grid adapter over a fixed array of resolved activities, showing each one's icon and label. The
 * array is held as given and never changes, so the count, items and ids are all read straight from
 * it. Each bind loads the icon and label through the package manager taken once from the context.
 */
package adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.garnovan.android.ftpserver.tv.R;

/**
 * Grid adapter showing the icon and label of each resolved activity; position i is the i-th entry.
 */
public class ResolveInfoAdapter extends BaseAdapter {

    private final ResolveInfo[] resolveInfos;
    private final LayoutInflater inflater;
    /**
     * Kept from the constructor's context so each bind can load icons and labels without looking
     * it up again.
     */
    private final PackageManager packageManager;

    public ResolveInfoAdapter(Context context, ResolveInfo[] resolveInfos) {
        this.resolveInfos = resolveInfos;
        this.inflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return resolveInfos.length;
    }

    @Override
    public ResolveInfo getItem(int position) {
        return resolveInfos[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, which is stable only while the array stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; otherwise the row layout is inflated without attaching
        // it, since the grid adds it to parent.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.adapter_resolve_info, parent, false);
        ResolveInfo resolveInfo = resolveInfos[position];
        ((ImageView) view.findViewById(R.id.iv_resolve_info_icon)).setImageDrawable(resolveInfo.loadIcon(packageManager));
        ((TextView) view.findViewById(R.id.tv_resolve_info_label)).setText(resolveInfo.loadLabel(packageManager));
        return view;
    }
}
