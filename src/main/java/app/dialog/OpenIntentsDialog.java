/*
 * Shows a bottom sheet grid of apps, one for each Intent in an ordered map, and starts the chosen
 * intent before dismissing. newInstance keeps the map in a field and also stores its keys and
 * values as two parallel lists in the arguments. When a recreated fragment's field is empty,
 * onCreate rebuilds the map from those lists. The grid adapter and openSelectedIntent both follow
 * the map's iteration order, so grid position i maps to the i-th key. Once shown, the sheet is
 * dismissed when hidden and snapped back to expanded when dragged.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garnovan.android.ftpserver.tv.R;

import adapter.ResolveInfoAdapter;

/*
 *   Bottom sheet that lists several intents (with their ResolveInfo) and starts the one the user picks.
 *
 */
public class OpenIntentsDialog extends BottomSheetDialogFragment {

    /**
     * Set through newInstance; a fragment recreated through the empty constructor takes it back
     * from the arguments in onCreate.
     */
    private Map<Intent,ResolveInfo> resolveInfos;
    /**
     * Shown above the grid; null hides the text view.
     */
    private String message;

    /**
     * Tried only when starting the chosen intent throws.
     */
    private Intent fallbackIntent = null;

    public OpenIntentsDialog() { }

    /**
     * Creates a new instance of OpenIntentsDialog.
     *
     * @param message text shown above the grid, or null to hide it.
     * @param resolveInfos map of Intent to ResolveInfo.
     * @return a new instance of OpenIntentsDialog.
     */
    public static OpenIntentsDialog newInstance(String message, Map<Intent,ResolveInfo> resolveInfos) {
        OpenIntentsDialog fragment = new OpenIntentsDialog();
        fragment.message = message;
        fragment.resolveInfos = resolveInfos;
        Bundle args = new Bundle();
        args.putString("message", message);
        // Keys and values go into separate lists taken from the same map, so they share its
        // iteration order, and index i pairs them again in onCreate.
        args.putParcelableArrayList("intents", new ArrayList<>(resolveInfos.keySet()));
        args.putParcelableArrayList("resolveInfos", new ArrayList<>(resolveInfos.values()));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is null only after recreation. A fresh instance from newInstance already holds
        // the original map.
        if (resolveInfos == null && getArguments() != null) {
            message = getArguments().getString("message");
            List<Intent> intents = getArguments().getParcelableArrayList("intents");
            List<ResolveInfo> infos = getArguments().getParcelableArrayList("resolveInfos");
            // LinkedHashMap keeps the restored pairs in list order, so grid positions stay aligned
            // with their intents.
            resolveInfos = new LinkedHashMap<>();
            for (int i = 0; i < intents.size(); i++) {
                resolveInfos.put(intents.get(i), infos.get(i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_open_intents, container, false);

        // bind to widgets
        TextView tvMessage = view.findViewById(R.id.tv_open_intents);
        if (message != null) {
            tvMessage.setText(message);
        } else {
            tvMessage.setVisibility(View.GONE);
        }
        GridView gridView = view.findViewById(R.id.grid_view_open_intents);
        // The adapter gets the values in map order, and openSelectedIntent takes the key at the
        // same position. Example: with A→ra and B→rb, tapping the second cell shows rb and starts
        // B.
        gridView.setAdapter(new ResolveInfoAdapter(inflater.getContext(), resolveInfos.values().toArray(new ResolveInfo[0])));
        gridView.setOnItemClickListener((AdapterView<?> parent, View itemView, int position, long id) -> {
            openSelectedIntent(view, parent, itemView, position, id);
        });

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The sheet setup runs in the show listener, once the dialog and its sheet container
            // are in place. getDialog() is null when the fragment is not shown as a dialog, and
            // then nothing is attached.
            dialog.setOnShowListener((d) -> {
                setupBottomSheet(d);
            });
        }

        return view;
    }

    /*
     * Starts the intent at the clicked position. If that fails, the fallback intent is tried,
     * and an error dialog is shown when nothing could be started.
     */
    private void openSelectedIntent(View view, AdapterView<?> parent, View itemView, int position, long id) {

            // The keySet array is rebuilt on each tap, in the same order as the values the adapter
            // was built from.
            final Intent intent = (resolveInfos.keySet().toArray(new Intent[0]))[position];
            try {
                startActivity(intent);

            } catch (Exception e) {
                // Create the appropriate error message
                AlertDialog dlg = new AlertDialog.Builder(view.getContext())
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.msg_unable_to_open_white_list_settings)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                // The error dialog is built up front but shown only if neither the chosen intent
                // nor the fallback could be started.
                if (fallbackIntent != null) {
                    try {
                        // try the fallback intent
                        startActivity(fallbackIntent);
                    } catch (Exception fallbackError) {
                        // nothing else to try
                        dlg.show();
                    }
                } else {
                    dlg.show();
                }
            } // end open fail

        // Dismisses whether or not an activity was started. The error dialog was built on the
        // view's context, so it does not depend on this fragment staying open.
        dismiss();
    }

    private void setupBottomSheet(DialogInterface dialog) {
        if(dialog instanceof BottomSheetDialog) {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            if(bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) { }

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Hiding the sheet, for example by swiping it down, closes the whole
                        // dialog.
                        if(newState == BottomSheetBehavior.STATE_HIDDEN) {
                            dialog.dismiss();
                        }
                        if(newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // A drag is cancelled by forcing the sheet back to expanded, so it
                            // cannot rest part-way collapsed.
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });
            }
        }
    }

}
