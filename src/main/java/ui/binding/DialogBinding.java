/*
 * Holds typed references to the views of R.layout.dialog. inflate creates the layout and hands it
 * to bind, which checks that each required child exists, in a fixed order, and throws
 * NullPointerException naming the first one it cannot find. The progress row is wrapped in its own
 * RowBinding, so that row's title text and edit and delete buttons must also be present.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import net.garnovan.android.ftpserver.tv.R;

public final class DialogBinding {
    private final LinearLayout rootView;

    public final MaterialButton confirmButton;

    public final MaterialButton cancelButton;

    public final MaterialToolbar toolbar;

    public final LinearLayout contentLayout;

    public final TextView messageText;

    /**
     * A nested binding, so its views are reached as progressRow.titleText and so on.
     */
    public final RowBinding progressRow;

    public final ProgressBar progressBar;

    public final LinearLayout buttonBar;

    private DialogBinding(
            LinearLayout rootView,
            MaterialButton confirmButton,
            MaterialButton cancelButton,
            MaterialToolbar toolbar,
            TextView messageText,
            RowBinding progressRow,
            ProgressBar progressBar,
            LinearLayout buttonBar,
            LinearLayout contentLayout) {
        this.rootView = rootView;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.toolbar = toolbar;
        this.messageText = messageText;
        this.progressRow = progressRow;
        this.progressBar = progressBar;
        this.buttonBar = buttonBar;
        this.contentLayout = contentLayout;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflating with attachToParent false and then adding the view by hand makes the returned root
     * the inflated view itself. parent may be null only when attachToParent is false, or addView
     * fails.
     */
    public static DialogBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id always holds the last lookup, so the exception names the first missing view: if
     * messageText is absent, id is R.id.messageText and its resource name ends the message.
     */
    public static DialogBinding bind(View rootView) {
        int id = R.id.confirmButton;
        MaterialButton confirmButton = ViewBindings.findChildViewById(rootView, id);
        if (confirmButton != null) {
            id = R.id.cancelButton;
            MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton != null) {
                id = R.id.dialogToolbar;
                MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                if (toolbar != null) {
                    id = R.id.messageText;
                    TextView messageText = ViewBindings.findChildViewById(rootView, id);
                    if (messageText != null) {
                        id = R.id.progressRow;
                        View progressRowView = ViewBindings.findChildViewById(rootView, id);
                        if (progressRowView != null) {
                            // RowBinding.bind throws for the row's own missing children, before
                            // this method checks progressBar.
                            RowBinding progressRow = RowBinding.bind(progressRowView);
                            id = R.id.progressBar;
                            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                            if (progressBar != null) {
                                id = R.id.buttonBar;
                                LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
                                if (buttonBar != null) {
                                    id = R.id.contentLayout;
                                    LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
                                    if (contentLayout != null) {
                                        // The cast needs the layout's root to be a LinearLayout,
                                        // and any other type throws ClassCastException.
                                        return new DialogBinding((LinearLayout) rootView, confirmButton, cancelButton, toolbar,
                                                messageText, progressRow, progressBar, buttonBar, contentLayout);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into a readable package:type/entry name for the
        // error.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
