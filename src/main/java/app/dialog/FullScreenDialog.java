/*
 * Base for full-screen dialogs that applies the no-title style in onCreate, keeping the current
 * theme.
 */
package app.dialog;

import android.os.Bundle;

import base.BaseDialogFragment;

class FullScreenDialog extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

}
