/*
 * Spinner adapter that lists FTP modes and shows each item's label field as the row text. The
 * framework's spinner layouts build the views, and both the closed view and the drop-down rows get
 * their text replaced with the label.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ftp.model.FtpModeItem;

import java.util.List;

/**
 * Spinner adapter for the FTP modes; each row shows the mode's label.
 */
public class FtpModeAdapter extends ArrayAdapter<FtpModeItem> {

    /**
     * Framework spinner layouts with a TextView root, which is what makes the casts below hold.
     */
    public FtpModeAdapter(Context context, List<FtpModeItem> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call reuses or inflates the row and sets its toString text; the label
        // overwrites it.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).label);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).label);
        return view;
    }
}
