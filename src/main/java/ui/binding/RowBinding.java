/*
 * Binds a row made of a title and edit and delete buttons inside a RelativeLayout root. There is
 * no inflate here, so callers bind a view that already exists. bind throws NullPointerException
 * naming the first of the three children it cannot find.
 */
package ui.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import net.garnovan.android.ftpserver.tv.R;

public final class RowBinding {
    private final RelativeLayout rootView;

    public final MaterialTextView titleText;

    public final MaterialButton editButton;

    public final MaterialButton deleteButton;

    /**
     * The same object as the root, exposed under a second name.
     */
    public final RelativeLayout container;

    private RowBinding(
            RelativeLayout rootView,
            MaterialTextView titleText,
            MaterialButton editButton,
            MaterialButton deleteButton,
            RelativeLayout container) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.editButton = editButton;
        this.deleteButton = deleteButton;
        this.container = container;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static RowBinding bind(View rootView) {
        int id = R.id.titleText;
        MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText != null) {
            id = R.id.editButton;
            MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
            if (editButton != null) {
                id = R.id.deleteButton;
                MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
                if (deleteButton != null) {
                    // Both container and the root come from casting rootView, so a root that is
                    // not a RelativeLayout throws ClassCastException here.
                    RelativeLayout container = (RelativeLayout) rootView;
                    return new RowBinding((RelativeLayout) rootView, titleText, editButton, deleteButton, container);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
