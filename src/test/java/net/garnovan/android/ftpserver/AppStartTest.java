/*
 * Launches MainActivity through App.launch with the launcher's intent and checks the home screen's
 * first state. The port field shows 2121, the status line says the service is not running, and the
 * power button offers to start the server.
 */
package net.garnovan.android.ftpserver;

import static org.junit.Assert.assertEquals;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import net.garnovan.android.ftpserver.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheHomeScreen() {
        MainActivity activity = App.launch();

        EditText port = activity.findViewById(R.id.edt_ftp_port);
        MaterialTextView status = activity.findViewById(R.id.tv_service_status);
        MaterialButton power = activity.findViewById(R.id.btn_service_power);
        // The field holds an Editable, so it is compared as a string; 2121 is what a fresh launch
        // shows before any typing.
        assertEquals("2121", port.getText().toString());
        assertEquals(activity.getString(R.string.service_not_running), status.getText().toString());
        assertEquals(activity.getString(R.string.start_server), power.getText().toString());
    }
}
