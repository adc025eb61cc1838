/*
 * Binds the views of R.layout.list_item, one row of a list with a thumbnail, an action icon, a
 * status icon and three text fields. inflate builds the layout, and bind looks up all six children
 * in order. The first one missing ends the lookup with a NullPointerException that names its
 * resource id.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import net.garnovan.android.ftpserver.tv.R;

public final class ListItemBinding {
    private final ConstraintLayout rootView;

    public final AppCompatImageView thumbnail;

    public final AppCompatImageView actionIcon;

    public final AppCompatImageView statusIcon;

    public final MaterialTextView nameText;

    public final MaterialTextView pathText;

    public final MaterialTextView sizeText;

    private ListItemBinding(
            ConstraintLayout rootView,
            AppCompatImageView thumbnail,
            AppCompatImageView actionIcon,
            AppCompatImageView statusIcon,
            MaterialTextView nameText,
            MaterialTextView pathText,
            MaterialTextView sizeText) {
        this.rootView = rootView;
        this.thumbnail = thumbnail;
        this.actionIcon = actionIcon;
        this.statusIcon = statusIcon;
        this.nameText = nameText;
        this.pathText = pathText;
        this.sizeText = sizeText;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The view is always inflated without attaching and is added to parent only when
     * attachToParent is true, which needs a non-null parent.
     */
    public static ListItemBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup is nested inside the previous one's success, so thumbnail is checked first and
     * sizeText last. A list item missing both pathText and sizeText reports pathText.
     */
    public static ListItemBinding bind(View rootView) {
        int id = R.id.thumbnail;
        AppCompatImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
        if (thumbnail != null) {
            id = R.id.actionIcon;
            AppCompatImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
            if (actionIcon != null) {
                id = R.id.statusIcon;
                AppCompatImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
                if (statusIcon != null) {
                    id = R.id.nameText;
                    MaterialTextView nameText = ViewBindings.findChildViewById(rootView, id);
                    if (nameText != null) {
                        id = R.id.pathText;
                        MaterialTextView pathText = ViewBindings.findChildViewById(rootView, id);
                        if (pathText != null) {
                            id = R.id.sizeText;
                            MaterialTextView sizeText = ViewBindings.findChildViewById(rootView, id);
                            if (sizeText != null) {
                                // The root must be a ConstraintLayout, or the cast throws
                                // ClassCastException.
                                return new ListItemBinding((ConstraintLayout) rootView, thumbnail, actionIcon, statusIcon, nameText,
                                        pathText, sizeText);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null, and id then names that view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
