/*
 * Shows the FTP user accounts from UserDatabase in a RecyclerView. It turns adapter callbacks for
 * add, edit, activation change and delete into intents dispatched to FtpService through
 * MainApplication, each carrying the username under an Event key. After changes that can affect a
 * logged-in user, it offers a restart in a Snackbar, but only when the service is running and that
 * user is connected. The restart stops the server, waits one second and starts it again on a
 * separate thread.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import ftp.store.UserDatabase;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.UserEditDialog;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import java.util.Collections;
import java.util.List;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;
import net.garnovan.android.ftpserver.tv.R;

import app.adapters.UserAdapter;

public class UserManagementFragment extends BaseFragment implements UserAdapter.UserAdapterListener {

    private View layoutView;
    private UserAdapter userAdapter;

    /**
     * Orders access paths by their path string. When either path is null, the pair compares as
     * equal.
     */
    private static int compareByPath(AccessPath o1, AccessPath o2) {
        return o1.getPath() != null && o2.getPath() != null ? o1.getPath().compareTo(o2.getPath()) : 0;
    }

    public static UserManagementFragment newInstance() {
        Bundle b = new Bundle();
        UserManagementFragment fragment = new UserManagementFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Callback of the add dialog. The new user goes into the adapter first, and then the service
     * is told the username.
     */
    private void addUserToService(UserAccount u) {
        userAdapter.addUser(u);
        Intent data = new Intent(getContext(), FtpService.class);
        data.putExtra("Event.UserAdded", u.getUsername());
        ((MainApplication)context).dispatchServiceIntent(data);
    }

    private void showAddUser(View anchor) {
        // Opened with no existing account, unlike onUserEdit, which passes the account being
        // edited.
        UserEditDialog dialog = UserEditDialog.newInstance(this::addUserToService, null);
        dialog.show(fragmentManager, UserEditDialog.class.getName());
    }

    /**
     * A restart is offered when any of these differ between old and new: the anonymous flag, the
     * number of access paths, or any old path without an exact match in alias, path, preference
     * URI key and writability. For example, changing one path from writable to read-only with the count
     * unchanged still prompts.
     */
    private void applyUserEdit(int position, UserAccount prevInfo, UserAccount newInfo) {
        // The adapter row and the service are updated before the restart decision, so the edit
        // applies whether or not a prompt follows.
        userAdapter.replaceUser(position, newInfo);
        Intent data = new Intent(getContext(), FtpService.class);
        data.putExtra("Event.UserChanged", newInfo.getUsername());
        ((MainApplication)context).dispatchServiceIntent(data);
        boolean restartRequired = prevInfo.isAnonymous() != newInfo.isAnonymous();
        if(!restartRequired) {
            restartRequired = prevInfo.getAccessPaths().size() != newInfo.getAccessPaths().size();
        }
        if(!restartRequired) {
            boolean accessPathChanged = false;
            for(AccessPath prevPath : prevInfo.getAccessPaths()) {
                boolean matched = false;
                for(AccessPath newPath : newInfo.getAccessPaths()) {
                    // A match needs all four fields equal. equals is called on the old path's
                    // alias, path and pref URI name, so those must be non-null.
                    if(prevPath.getAlias().equals(newPath.getAlias()) && prevPath.getPath().equals(newPath.getPath()) && prevPath.getPrefUriName().equals(newPath.getPrefUriName()) && prevPath.isWritable() == newPath.isWritable()) {
                        matched = true;
                        break;
                    }
                }
                if(!matched) {
                    accessPathChanged = true;
                    break;
                }
            }
            restartRequired = accessPathChanged;
        }
        if(restartRequired) {
            promptRestartIfRunning(prevInfo.getUsername());
        }
    }

    /**
     * Runs on the thread started by onRestartClick, so the one-second sleep between stop and start
     * does not block the main thread. An interrupt only cuts the wait short.
     */
    private void restartServerDelayed() {
        ((MainActivity) activity).stopServer();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        ((MainActivity) activity).startServer();
    }

    private void onRestartClick(View v) {
        new Thread(this::restartServerDelayed).start();
    }

    private void promptRestartIfRunning(String affectedUser) {
        FtpService svc = ((MainApplication) context).getFtpService();
        // All three conditions must hold. With the service stopped or the user not connected, no
        // prompt appears.
        if(svc != null
                && svc.isRunning()
                && svc.isUserConnected(affectedUser)) {
            Snackbar snackbar = Snackbar.make(layoutView, R.string.msg_restart_server_for_changes, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.action_restart, this::onRestartClick).show();
        }
    }

    @Override // UserAdapterListener
    public void onUserUpdated(UserAccount u) {
        Intent data = new Intent(getContext(), FtpService.class);
        data.putExtra("Event.UserActivationChanged", u.getUsername());
        ((MainApplication)context).dispatchServiceIntent(data);
        // Activation changes always reach the service, but a restart is offered only when the user
        // was disabled.
        if(!u.isEnabled()) {
            promptRestartIfRunning(u.getUsername());
        }
    }

    @Override // UserAdapterListener
    public void onUserEdit(UserAccount u, int position) {
        UserEditDialog dialog = UserEditDialog.newInstance((newUserInfo -> applyUserEdit(position, u, newUserInfo)), u);
        dialog.show(fragmentManager, UserEditDialog.class.getName());
    }

    @Override // UserAdapterListener
    public void onUserDeleted(UserAccount u) {
        Intent data = new Intent(getContext(), FtpService.class);
        data.putExtra("Event.UserRemoved", u.getUsername());
        ((MainApplication)context).dispatchServiceIntent(data);
        // Deletion always offers a restart when the deleted user is connected to a running server.
        promptRestartIfRunning(u.getUsername());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        logger.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_user_management, container, false);
        layoutView = view.findViewById(R.id.usrmgr_layout);
        RecyclerView list = view.findViewById(R.id.usrmgr_list_users);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Each user's access paths are sorted by path before the adapter is built from the list.
        List<UserAccount> users = UserDatabase.getInstance().getUsers();
        for(UserAccount u : users) {
            Collections.sort(u.getAccessPaths(), UserManagementFragment::compareByPath);
        }
        userAdapter = new UserAdapter(activity, users, this);
        list.setAdapter(userAdapter);

        // Swipes on rows are handled by UserSwipeCallback, which is bound to the same adapter as
        // the list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new UserAdapter.UserSwipeCallback(userAdapter));
        itemTouchHelper.attachToRecyclerView(list);

        FloatingActionButton fabAdd = view.findViewById(R.id.usrmgr_fab_add);
        fabAdd.setOnClickListener(this::showAddUser);
        return view;
    }
}
