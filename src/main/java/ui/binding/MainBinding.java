/*
 * Binds the views of R.layout.main: two buttons, a card, a RecyclerView and a toolbar under a
 * LinearLayout root. inflate creates the layout and calls bind, which looks up each child in order
 * and throws NullPointerException naming the first one it cannot find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import net.garnovan.android.ftpserver.tv.R;

public final class MainBinding {
    private final LinearLayout rootView;

    public final MaterialButton positiveButton;

    public final MaterialButton negativeButton;

    public final MaterialCardView card;

    public final RecyclerView list;

    public final MaterialToolbar toolbar;

    private MainBinding(
            LinearLayout rootView,
            MaterialButton positiveButton,
            MaterialButton negativeButton,
            MaterialCardView card,
            RecyclerView list,
            MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.card = card;
        this.list = list;
        this.toolbar = toolbar;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Adding the view by hand after inflating detached keeps the returned root the inflated view.
     * With attachToParent true, parent must not be null.
     */
    public static MainBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in the order positiveButton, negativeButton, card, list, toolbar, and id keeps
     * the last one tried so the error names the view actually missing.
     */
    public static MainBinding bind(View rootView) {
        int id = R.id.positiveButton;
        MaterialButton positiveButton = ViewBindings.findChildViewById(rootView, id);
        if (positiveButton != null) {
            id = R.id.negativeButton;
            MaterialButton negativeButton = ViewBindings.findChildViewById(rootView, id);
            if (negativeButton != null) {
                id = R.id.card;
                MaterialCardView card = ViewBindings.findChildViewById(rootView, id);
                if (card != null) {
                    id = R.id.list;
                    RecyclerView list = ViewBindings.findChildViewById(rootView, id);
                    if (list != null) {
                        id = R.id.toolbar;
                        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                        if (toolbar != null) {
                            // The root must be a LinearLayout, or the cast throws
                            // ClassCastException.
                            return new MainBinding((LinearLayout) rootView, positiveButton, negativeButton, card, list, toolbar);
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
