/*
 * Wider 3x1 variant of the controller widget that also shows the server addresses.
 */
package net.garnovan.android.ftpserver.widgets;

import net.garnovan.android.ftpserver.tv.R;

public class ControllerWidget3x1 extends ControllerWidget {

    @Override
    protected int getLayoutId() {
        return R.layout.layout_widget_server_controller_3_x_1;
    }

    @Override
    protected boolean showAddresses() {
        return true;
    }
}
