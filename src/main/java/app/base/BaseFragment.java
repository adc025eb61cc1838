package app.base;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import net.garnovan.android.ftpserver.tv.R;

/**
 * Base for the app's screens. The host references are taken in onAttach: activity is the hosting
 * activity, context the application context and fragmentManager the child fragment manager for
 * dialogs shown from the screen. hostFragment is this screen, for code that needs the fragment.
 */
public class BaseFragment extends Fragment {

    /**
     * getClass() gives the runtime subclass, so each screen logs under its own name.
     */
    protected final Logger logger = LogManager.getLogger(getClass());
    protected FragmentActivity activity;
    protected Context context;
    protected FragmentManager fragmentManager;
    protected Fragment hostFragment = this;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Called after super.onAttach, when the host activity is available.
        this.activity = requireActivity();
        // The application context outlives this fragment, so holding it does not keep the activity
        // alive.
        this.context = context.getApplicationContext();
        this.fragmentManager = getChildFragmentManager();
    }

    /**
     * Shows a message with a single OK button; okListener may be null.
     */
    protected void showMessageDialog(int titleId, int messageId, DialogInterface.OnClickListener okListener) {
        showTextDialog(titleId, getString(messageId), okListener);
    }

    protected void showTextDialog(int titleId, String message, DialogInterface.OnClickListener okListener) {
        // show() builds and displays the dialog at once. The dialog is not managed by
        // fragmentManager.
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    protected void showError(String message) {
        // A null listener only closes the dialog when OK is pressed.
        showTextDialog(R.string.error, message, null);
    }

    /**
     * Error dialog with a positive button and, unless negativeTextId is -1, a negative one.
     */
    protected void showErrorDialog(int messageId, int positiveTextId, DialogInterface.OnClickListener positive, int negativeTextId, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(messageId)
                .setPositiveButton(positiveTextId, positive);
        // -1 serves as the marker for "no negative button", so it cannot be passed as a text id.
        if (negativeTextId != -1) {
            builder.setNegativeButton(negativeTextId, negative);
        }
        builder.show();
    }
}
