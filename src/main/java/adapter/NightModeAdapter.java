/*
 * Spinner adapter that lists night mode options and shows each option's name field as the row
 * text. The framework's spinner item and drop-down layouts build the views, and both paths go
 * through showName, which writes the name over the text the base adapter would set.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ftp.model.NightModeOption;

import java.util.List;

/**
 * Spinner adapter for the night mode options; each row shows the option's name.
 */
public class NightModeAdapter extends ArrayAdapter<NightModeOption> {

    /**
     * The closed spinner uses the simple item layout and the open list uses the drop-down layout;
     * both are framework layouts whose root is a TextView.
     */
    public NightModeAdapter(Context context, List<NightModeOption> options) {
        super(context, android.R.layout.simple_spinner_item, options);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The cast holds because both framework layouts have a TextView root; the name replaces the
     * toString text that ArrayAdapter set.
     */
    private View showName(int position, View view) {
        ((TextView) view).setText(getItem(position).name);
        return view;
    }
}
