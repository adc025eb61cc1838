/*
 * Shows user accounts in a RecyclerView and applies row actions to the user store.
 * onCreateViewHolder wires each row's edit, delete and active-switch controls through
 * UserRowListener back into the adapter. The adapter then updates the UserAccount in the list,
 * persists it through UserDatabase and reports it to UserAdapterListener. UserSwipeCallback lets
 * an ItemTouchHelper reorder rows by drag (moveUser) and delete them by swipe (confirmDelete).
 * Deletion waits for a confirmation dialog, after which removeUser drops the user from the
 * database, the list and the access-path preferences, while anonymous users cannot be moved or
 * deleted.
 */
package app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import ftp.store.UserDatabase;

import util.AccessPathPrefs;

import listeners.UserListActions;

import java.io.File;
import java.util.Collections;
import java.util.List;

import net.garnovan.android.ftpserver.tv.R;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> implements UserListActions {

    private Context context;
    /**
     * May be null; every call on it is guarded, so the adapter still edits and persists users
     * without an owner listening.
     */
    private UserAdapterListener listener;
    /**
     * The caller's list is held by reference, so positions from rows and from the swipe callback
     * index straight into it, and every add, move or delete made here changes the caller's list
     * too.
     */
    private List<UserAccount> items;
    private final LayoutInflater inflater;

    public UserAdapter(Context context, List<UserAccount> items, UserAdapterListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    public void addUser(UserAccount user) {
        // a new user is placed after the last one in the list order
        if (items.size() > 0) {
            // The new order is one more than the last item's, not the largest in the list: if the
            // last user has order 4 the new one gets 5, and an empty list starts at 0. Only the
            // list changes here; nothing is written to UserDatabase.
            user.setAppearOrder(items.get(items.size() - 1).getAppearOrder() + 1);
        } else {
            user.setAppearOrder(0);
        }
        items.add(user);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        UserAccount item = items.get(position);
        holder.nameView.setText(item.getName());
        holder.activeSwitch.setChecked(item.isEnabled());
        holder.usernameView.setText(item.getUsername());
        holder.passwordField.setText(item.getPassword());
        holder.notificationView.setText(item.isNotificationEnabled() ? R.string.active : R.string.inactive);
        holder.emailView.setText(item.getEmail());
        holder.showHiddenSwitch.setChecked(item.canShowHiddenFiles());
        // Anonymous users get neither the password row nor the delete button; confirmDelete and
        // moveUser also refuse them, since a swipe or drag still reaches those rows.
        int pwLayoutVisibility = item.isAnonymous() ? View.GONE : View.VISIBLE;
        holder.rootView.findViewById(R.id.usrmgr_pw_layout).setVisibility(pwLayoutVisibility);
        int deleteVisibility = item.isAnonymous() ? View.GONE : View.VISIBLE;
        holder.deleteButton.setVisibility(deleteVisibility);
        bindAccessPaths(holder, item);
    }

    /**
     * Rebuilds the access-path rows from scratch: old child views are removed first, then one row
     * is inflated per path, so a recycled holder never shows another user's paths. The header is
     * hidden when there are no paths.
     */
    private void bindAccessPaths(UserViewHolder holder, UserAccount item) {
        holder.accessPathsHeader.setVisibility(item.getAccessPaths().isEmpty() ? View.GONE : View.VISIBLE);
        holder.accessPathsLayout.removeAllViews();
        for (AccessPath path : item.getAccessPaths()) {
            View view = inflater.inflate(R.layout.item_usrmgr_access_path, holder.accessPathsLayout, false);
            ((MaterialTextView) view.findViewById(R.id.item_usrmgr_access_path_path)).setText(path.getPath());
            // an alias is only shown when the user has more than one path
            String alias = "";
            // Example with two paths, one to /storage/emulated/0/Music with no alias: the alias
            // becomes Music, the last name of the path. With a single path the alias stays empty
            // but is still passed through format_alias.
            if (item.getAccessPaths().size() > 1) {
                alias = path.getAlias();
                if (TextUtils.isEmpty(alias)) {
                    alias = new File(path.getPath()).getName();
                }
            }
            alias = context.getString(R.string.format_alias, alias);
            ((MaterialTextView) view.findViewById(R.id.item_usrmgr_access_path_alias_value)).setText(alias);
            ((MaterialCheckBox) view.findViewById(R.id.item_usrmgr_access_path_writable)).setChecked(path.isWritable());
            holder.accessPathsLayout.addView(view);
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = inflater.inflate(R.layout.adapter_user_mgr, parent, false);
        // The row callbacks receive the adapter position and look the user up in items at the time
        // of the event, so one listener per holder stays correct after the holder is recycled for
        // another user.
        return new UserViewHolder(rootView, new UserViewHolder.UserRowListener() {
            @Override
            public void onActiveToggled(int position, boolean enabled) {
                UserAccount item = items.get(position);
                // Toggling the switch saves the whole user right away and only then tells the
                // listener.
                item.setEnabled(enabled);
                UserDatabase.getInstance().updateUser(item);
                if (listener != null) {
                    listener.onUserUpdated(item);
                }
            }

            @Override
            public void onDeleteRequested(int position) {
                confirmDelete(position);
            }

            @Override
            public void onEditRequested(int position) {
                // Editing happens outside the adapter; replaceUser takes a position in the same
                // form to put a user back into the list and redraw that row.
                UserAccount item = items.get(position);
                if (item != null && listener != null) {
                    listener.onUserEdit(item, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever a user moves or is removed.
        return position;
    }

    public void replaceUser(int position, UserAccount item) {
        // Only the list and the row are updated; nothing is written to UserDatabase here.
        items.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public void moveUser(int fromPosition, int toPosition) {
        // Called for each step of a drag by UserSwipeCallback.onMove. If either the dragged user
        // or the one it would pass is anonymous the list stays as it is, so an anonymous user
        // keeps its place.
        if (items.get(fromPosition).isAnonymous() || items.get(toPosition).isAnonymous()) {
            return;
        }
        // The list is swapped before swapAppearOrder, so that call sees the users at their new
        // positions. Both are written back because the swap touches both of them.
        Collections.swap(items, fromPosition, toPosition);
        // notifyItemMoved lets the dragged row animate to its new slot without rebinding it.
        notifyItemMoved(fromPosition, toPosition);
        UserAccount.swapAppearOrder(items.get(fromPosition), items.get(toPosition));
        UserDatabase.getInstance().updateUser(items.get(fromPosition));
        UserDatabase.getInstance().updateUser(items.get(toPosition));
    }

    @Override
    public void confirmDelete(int position) {
        // Reached from the delete button and from a swipe. For an anonymous user no dialog is
        // shown and the whole list is redrawn, which brings back a row that was swiped off screen.
        if (items.get(position).isAnonymous()) {
            notifyDataSetChanged();
            return;
        }
        // The warning icon is tinted red; if the drawable cannot be loaded the dialog gets a null
        // icon.
        Drawable icWarning = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_warning_black_36dp);
        if (icWarning != null) {
            icWarning.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.red_800), PorterDuff.Mode.SRC_IN);
        }
        // The dialog cannot be dismissed without a choice, so either removeUser runs or
        // cancelRemove redraws the row; both use the position captured when the dialog was built.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.confirm_title_delete_user))
                .setMessage(String.format(context.getString(R.string.confirm_msg_delete_user), items.get(position).getName()))
                .setIcon(icWarning)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> removeUser(position, dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> cancelRemove(position, dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * Connects ItemTouchHelper gestures to UserListActions: a long-press drag reorders through
     * moveUser and a sideways swipe goes to confirmDelete, which redraws the row if the user is
     * kept.
     */
    public static class UserSwipeCallback extends ItemTouchHelper.Callback {

        private final UserListActions listener;

        public UserSwipeCallback(UserListActions listener) {
            this.listener = listener;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            listener.moveUser(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            listener.confirmDelete(viewHolder.getAdapterPosition());
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // drag vertically to reorder, swipe sideways to delete
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }

    /**
     * The user is deleted from the database and reported before it leaves the list. Then its
     * stored access preference is removed, keyed by Pref.UserAccessUri_ plus the username, so for
     * user bob the key is Pref.UserAccessUri_bob.
     */
    private void removeUser(int position, DialogInterface dialog, int which) {
        UserAccount user = items.get(position);
        UserDatabase.getInstance().deleteUser(user);
        if (listener != null) {
            listener.onUserDeleted(user);
        }
        items.remove(position);
        AccessPathPrefs.remove(context, "Pref.UserAccessUri_" + user.getUsername());
        notifyItemRemoved(position);
    }

    private void cancelRemove(int position, DialogInterface dialog, int which) {
        // Rebinding the row puts a swiped-away item back in view when deletion is declined.
        notifyItemChanged(position);
    }

    /**
     * Looks up each row view once and forwards taps on edit and delete and changes of the active
     * switch to UserRowListener, with the holder's current adapter position.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private MaterialTextView nameView;
        private MaterialTextView usernameView;
        private MaterialTextView notificationView;
        private MaterialTextView emailView;
        private TextInputEditText passwordField;
        private SwitchMaterial activeSwitch;
        private SwitchMaterial showHiddenSwitch;
        private FloatingActionButton deleteButton;
        private View accessPathsHeader;
        private ViewGroup accessPathsLayout;

        UserViewHolder(View rootView, UserRowListener listener) {
            super(rootView);
            this.rootView = rootView;
            this.activeSwitch = rootView.findViewById(R.id.usrmgr_sw_active);
            this.nameView = rootView.findViewById(R.id.usrmgr_tv_name);
            this.usernameView = rootView.findViewById(R.id.usrmgr_tv_username);
            this.passwordField = rootView.findViewById(R.id.usrmgr_et_password);
            this.notificationView = rootView.findViewById(R.id.usrmgr_tv_notification);
            this.emailView = rootView.findViewById(R.id.usrmgr_tv_email);
            this.showHiddenSwitch = rootView.findViewById(R.id.usrmgr_sw_show_hidden_files);
            this.accessPathsHeader = rootView.findViewById(R.id.usrmgr_ll_access_paths_header);
            this.accessPathsLayout = rootView.findViewById(R.id.usrmgr_ll_access_paths);
            this.passwordField.setIncludeFontPadding(false);
            rootView.findViewById(R.id.usrmgr_btn_edit).setOnClickListener(v -> onEditClicked(listener, v));
            this.deleteButton = rootView.findViewById(R.id.usrmgr_btn_delete);
            deleteButton.setOnClickListener(v -> onDeleteClicked(listener, v));
            this.activeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onActiveChanged(listener, buttonView, isChecked));
        }

        private void onEditClicked(UserRowListener listener, View view) {
            listener.onEditRequested(getAdapterPosition());
        }

        private void onDeleteClicked(UserRowListener listener, View view) {
            listener.onDeleteRequested(getAdapterPosition());
        }

        private void onActiveChanged(UserRowListener listener, CompoundButton buttonView, boolean isChecked) {
            listener.onActiveToggled(getAdapterPosition(), isChecked);
        }

        interface UserRowListener {
            void onActiveToggled(int position, boolean enabled);

            void onDeleteRequested(int position);

            void onEditRequested(int position);

        }
    }

    /**
     * Notifications from the adapter to its owner; onUserUpdated and onUserDeleted come after the
     * database write, and onUserEdit carries the row's position.
     */
    public interface UserAdapterListener {
        void onUserUpdated(UserAccount user);

        void onUserEdit(UserAccount user, int position);

        void onUserDeleted(UserAccount user);
    }
}
