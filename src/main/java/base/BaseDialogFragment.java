package base;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base for the app's dialogs. The host references are taken in onAttach: activity is the hosting
 * activity, context the application context and fragmentManager the child fragment manager for
 * dialogs opened from this one. dialog is this fragment, for dismissing it from callbacks.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * getClass() gives the runtime subclass, so each dialog logs under its own name.
     */
    protected final Logger logger = LogManager.getLogger(getClass());
    protected FragmentActivity activity;
    protected Context context;
    protected FragmentManager fragmentManager;
    protected DialogFragment dialog = this;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = requireActivity();
        // The application context outlives this dialog, so holding it does not keep the activity
        // alive.
        this.context = context.getApplicationContext();
        this.fragmentManager = getChildFragmentManager();
    }

    /**
     * Builds and shows a message dialog with a single OK button; ok may be null.
     */
    public AlertDialog createMessageDialog(int titleId, int messageId, DialogInterface.OnClickListener ok) {
        return createMessageDialogText(titleId, getString(messageId), ok);
    }

    public AlertDialog createMessageDialogText(int titleId, String message, DialogInterface.OnClickListener ok) {
        // show() both creates and displays the dialog, so the returned dialog is already visible.
        return new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .show();
    }

    protected void showToastResource(int resId, int duration) {
        showToastText(getString(resId), duration);
    }

    protected void showToastText(String message, int duration) {
        // The fragment must be attached, because activity is only set in onAttach.
        Toast.makeText(activity, message, duration).show();
    }
}
