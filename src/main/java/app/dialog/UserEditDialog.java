/*
 * Lets the user create or edit an FTP user account: the full name, username, password,
 * notification email, hidden-file visibility and a list of access paths, each with an alias and a
 * writable flag. newInstance decides the mode and loads the user from UserDatabase, and
 * onCreateView fills the fields from that user. Access paths are added through the system document
 * picker, the built-in FilePickerDialog or the app's external files directories. All three routes
 * run the same duplicate check and alias assignment, and every change rebuilds the path rows
 * through refreshAccessPathList. Saving validates the fields, copies them into the shared user
 * object, then inserts or updates it in UserDatabase.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;
import ui.FilePickerDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import storage.UriPathResolver;

import ftp.store.UserDatabase;

import listener.UserEditCallback;

import picker.PickerType;
import picker.SelectionMode;

import app.ftp.model.AccessPath;
import app.ftp.model.UserAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.AccessPathPrefs;
import util.AndroidVersions;
import util.TvDeviceCheck;

import net.garnovan.android.ftpserver.tv.R;

import settings.NightModeSettings;

public class UserEditDialog extends BaseDialogFragment {

	/**
	 * The account being edited; new in create mode, otherwise looked up by username, and null when
	 * that lookup finds nothing.
	 */
	private UserAccount user;
	private boolean createMode;
	/**
	 * Matched against the whole trimmed alias in applyAlias; the character class excludes
	 * backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe.
	 */
	private final Pattern namePattern = Pattern.compile("^*[^\\\\/:*?\"<>|]*$");

	private UserEditCallback callback;
	private EditText fullNameField;
	private EditText usernameField;
	private EditText passwordField;
	private MaterialCheckBox notifyCheckBox;
	private EditText emailField;
	private SwitchMaterial hiddenFilesSwitch;
	private ViewGroup accessPathsHeader;
	private ViewGroup accessPathsContainer;
	private MaterialTextView warningText;

	/**
	 * A null editedUser selects create mode; otherwise the account is fetched again from
	 * UserDatabase by username, so edits go to that object. The mode and username are also put in
	 * the arguments so onCreate can rebuild the dialog after recreation.
	 */
	public static UserEditDialog newInstance(UserEditCallback callback, UserAccount editedUser) {
		final UserEditDialog f = new UserEditDialog();
		f.setStyle(STYLE_NO_TITLE, f.getTheme());
		f.createMode = editedUser == null;
		if (f.createMode) {
			f.user = new UserAccount();
		} else {
			f.user = UserDatabase.getInstance().getUserByName(editedUser.getUsername());
		}
		f.callback = callback;
		Bundle args = new Bundle();
		args.putBoolean("createMode", f.createMode);
		args.putString("username", f.createMode ? null : editedUser.getUsername());
		f.setArguments(args);
		return f;
	}

	/**
	 * A dialog recreated by the system takes its mode and user back from the arguments; the
	 * fields keep what was typed. The callback is not kept, so the save only reaches UserDatabase.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && user == null) {
			createMode = requireArguments().getBoolean("createMode");
			user = createMode ? new UserAccount() : UserDatabase.getInstance().getUserByName(requireArguments().getString("username"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_dialog_user_editing, container, false);
		final MaterialToolbar toolbar = view.findViewById(R.id.toolbar_user_editing);
		toolbar.setNavigationOnClickListener(this::onBackClicked);
		toolbar.setTitle(getString(createMode ? R.string.useredit_title_create : R.string.useredit_title_edit));

		// The lookup found no user, so an error alert is shown and the view is returned early: no
		// save listener or fields are wired, and onActivityResult guards against this same null.
		if (user == null) {
			new MaterialAlertDialogBuilder(activity)
					.setTitle(R.string.error)
					.setMessage(R.string.msg_dialog_user_error)
					.setPositiveButton(android.R.string.ok, this::dismissErrorDialog)
					.setCancelable(false)
					.show();
			return view;
		}

		toolbar.setOnMenuItemClickListener(this::onSaveClicked);

		fullNameField = view.findViewById(R.id.edit_text_user_editing_full_name);
		usernameField = view.findViewById(R.id.edit_text_user_editing_username);
		passwordField = view.findViewById(R.id.edit_text_user_editing_password);
		notifyCheckBox = view.findViewById(R.id.checkbox_user_editing_notification);
		emailField = view.findViewById(R.id.edit_text_user_editing_email);
		hiddenFilesSwitch = view.findViewById(R.id.switch_user_editing_hidden_files);
		accessPathsHeader = view.findViewById(R.id.group_user_editing_access_paths_header);
		accessPathsContainer = view.findViewById(R.id.group_user_editing_access_paths_wrapper);
		warningText = view.findViewById(R.id.text_view_user_editing_warning);
		final View emailSection = view.findViewById(R.id.group_user_editing_email);

		// In edit mode the username is shown but locked; onSaveClicked only reads it back in
		// create mode.
		if (!createMode) {
			usernameField.setEnabled(false);
			usernameField.setText(user.getUsername());
			passwordField.setText(user.getPassword());
			fullNameField.setText(user.getName());
			notifyCheckBox.setChecked(user.isNotificationEnabled());
			emailSection.setVisibility(user.isNotificationEnabled() ? View.VISIBLE : View.GONE);
			emailField.setText(user.getEmail());
			hiddenFilesSwitch.setChecked(user.canShowHiddenFiles());
		}

		// An anonymous account hides the password, notification and email sections, and
		// validateInput skips every check for it.
		if (user.isAnonymous()) {
			fullNameField.setEnabled(false);
			usernameField.setEnabled(false);
			view.findViewById(R.id.group_user_editing_password).setVisibility(View.GONE);
			view.findViewById(R.id.group_user_editing_notification).setVisibility(View.GONE);
			emailSection.setVisibility(View.GONE);
		}

		notifyCheckBox.setOnCheckedChangeListener((v, checked) -> setViewVisibility(emailSection, v, checked));

		// Check SAF storage has been supported or not
		final Intent safReadUriIntent = NightModeSettings.INSTANCE.getIntent(requireContext());
		boolean manageAllFilesPermissionGranted = false;
		// All-files access counts only on Android R and later, and only when the system settings
		// screen for that permission resolves.
		if (AndroidVersions.isAtLeast(Build.VERSION_CODES.R)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				manageAllFilesPermissionGranted = Environment.isExternalStorageManager();
			}
		}
		if (safReadUriIntent != null || manageAllFilesPermissionGranted) {
			view.findViewById(R.id.text_view_saf_not_supported).setVisibility(View.GONE);
		}

		final boolean finalManageFile = manageAllFilesPermissionGranted;
		// Both the access-path row and the add button open the same picker choice, using the
		// permission state captured when the view was built.
		View.OnClickListener op = v -> launchFolderPicker(finalManageFile, safReadUriIntent, v);
		view.findViewById(R.id.group_user_editing_access_paths).setOnClickListener(op);
		view.findViewById(R.id.button_user_editing_add_access_path).setOnClickListener(op);

		op = v -> addAppDirectories(view, v);
		view.findViewById(R.id.group_add_access_path_app_dir).setOnClickListener(op);
		view.findViewById(R.id.image_button_add_access_path_app_dir).setOnClickListener(op);

		final View tvHelpButton = view.findViewById(R.id.button_user_editing_access_paths_help_android_tv);
		tvHelpButton.setVisibility(TvDeviceCheck.isTvDevice(requireContext()) ? View.VISIBLE : View.GONE);
		tvHelpButton.setOnClickListener(this::showTvHelp);

		// Builds the initial rows and hides the header when the user has no access paths yet.
		refreshAccessPathList();
		return view;
	}

	private void onBackClicked(View v) {
		dismissAllowingStateLoss();
	}

	private void dismissErrorDialog(DialogInterface dialog, int which) {
		// Dismisses the fragment's own dialog held in the inherited field, which closes the whole
		// editor after the error alert.
		this.dialog.dismiss();
	}

	/**
	 * The click is always reported as handled. A failed validation leaves the warning text set by
	 * validateInput on screen and does not save.
	 */
	private boolean onSaveClicked(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			if (!validateInput()) {
				warningText.setVisibility(View.VISIBLE);
				return true;
			}

			user.setName(fullNameField.getText().toString());
			user.setPassword(passwordField.getText().toString());
			user.setNotificationEnabled(notifyCheckBox.isChecked());
			user.setEmail(emailField.getText().toString().trim());
			user.setCanShowHiddenFiles(hiddenFilesSwitch.isChecked());
			// The username and enabled flag are only written for a new account, because the
			// username field is locked in edit mode.
			if (createMode) {
				user.setUsername(usernameField.getText().toString().trim());
				user.setEnabled(true);
			}

			if (createMode) {
				UserDatabase.getInstance().insertUser(user);
			} else {
				UserDatabase.getInstance().updateUser(user);
			}

			if (callback != null) callback.onUserSaved(user);
			dialog.dismiss();
		}
		return true;
	}

	private static void setViewVisibility(View v, CompoundButton view, boolean checked) {
		v.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	/**
	 * Below Lollipop, or when all-files access is granted, the built-in picker is used. Otherwise
	 * the SAF intent is started with request code 100, which onActivityResult handles. When there
	 * is no intent, a toast is shown and the built-in picker opens instead.
	 */
	private void launchFolderPicker(boolean manageAllFilesPermissionGranted, Intent safReadUriIntent, View v) {
		boolean safPickerLaunched = false;
		if (AndroidVersions.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			if (manageAllFilesPermissionGranted) {
				safPickerLaunched = false;
			} else {
				safPickerLaunched = true;
				if (safReadUriIntent != null) {
					startActivityForResult(safReadUriIntent, 100);
				} else {
					safPickerLaunched = false;
					showToastResource(R.string.msg_saf_not_supported, Toast.LENGTH_LONG);
				}
			}
		}

		// Without SAF, or with all-files access granted, use the built-in folder picker
		if (!safPickerLaunched) {
			showFolderPicker();
		}
	}

	private static void closeAlert(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Adds every available app-specific external files directory as an access path. KitKat and
	 * later can report one per storage volume, and null entries for unavailable volumes are
	 * dropped.
	 */
	private void addAppDirectories(View view, View v) {
		final List<String> errorMessages = new ArrayList<>();
		final File[] dirs;
		if (AndroidVersions.isAtLeast(Build.VERSION_CODES.KITKAT)) {
			dirs = view.getContext().getExternalFilesDirs(null);
		} else {
			dirs = new File[]{view.getContext().getExternalFilesDir(null)};
		}

		final List<File> dirList = new ArrayList<>();
		if (dirs != null) {
			for (File f : dirs) {
				if (f != null) {
					dirList.add(f);
				}
			}
		}

		// When no directory is available, only a message dialog is shown and the list is left
		// unchanged.
		if (dirList.isEmpty()) {
			createMessageDialog(R.string.app_name, R.string.msg_add_access_path_app_dirs_not_available, UserEditDialog::closeAlert);
		} else {
			for (File f : dirList) {
				final String prefKeyUri = "Pref.UserAccessUri_" + System.currentTimeMillis();
				final String path = f.getPath();
				final String alias = f.getName();
				// The access path is writable for every user except the anonymous one.
				AccessPath accessPath = new AccessPath(path, alias, prefKeyUri, !user.isAnonymous());
				// A path equal to an existing entry is skipped silently. A different entry with
				// the same path string becomes an error message, and the rest of the directories
				// are still processed.
				if (!user.getAccessPaths().contains(accessPath)) {
					if (containsPath(user.getAccessPaths(), path)) {
						errorMessages.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
						continue;
					}
					assignUniqueAlias(user.getAccessPaths(), accessPath);
					// Directory paths carry no document URI, so null is saved under the generated
					// preference key.
					AccessPathPrefs.save(getContext(), prefKeyUri, null);
					user.getAccessPaths().add(accessPath);
				}
			}
			refreshAccessPathList();
			showErrorMessages(errorMessages);
		}
	}

	private static void closeHelpAlert(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void showTvHelp(View v) {
		createMessageDialog(R.string.app_name, R.string.msg_add_access_path_help_android_tv, UserEditDialog::closeHelpAlert)
				.setIcon(R.drawable.ic_mouse_black_24dp);
	}

	/**
	 * Receives the built-in picker's selection and adds each folder under the same rules as
	 * addAppDirectories. An empty selection changes nothing.
	 */
	private void onFilesPicked(List<File> files) {
		logger.debug("File picked");
		if (files.size() > 0) {
			List<String> errorMessages = new ArrayList<>();
			for (File file : files) {
				String prefKeyUri = "Pref.UserAccessUri_" + System.currentTimeMillis();
				String path = file.getPath();
				String alias = file.getName();
				AccessPath accessPath = new AccessPath(path, alias, prefKeyUri, !user.isAnonymous());
				if (!user.getAccessPaths().contains(accessPath)) {
					if (containsPath(user.getAccessPaths(), path)) {
						errorMessages.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
						continue;
					}
					assignUniqueAlias(user.getAccessPaths(), accessPath);
					AccessPathPrefs.save(getContext(), prefKeyUri, null);
					user.getAccessPaths().add(accessPath);
				}
			}
			refreshAccessPathList();
			showErrorMessages(errorMessages);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without a loaded user the view has no fields, so the editor is simply closed.
		if (user == null) {
			if (dialog != null) {
				dialog.dismiss();
			}
			return;
		}

		// Only the document picker launched by launchFolderPicker uses request code 100.
		if (requestCode == 100) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				Uri uri = data.getData();
				// The picked tree URI is turned into a file path. If the path or the URI is
				// missing, a pick error is shown instead.
				String path = UriPathResolver.resolve(getContext(), uri);
				if (path != null && uri != null) {
					logger.debug("result: " + path + ", " + uri.getPath());
					String prefKeyUri = "Pref.UserAccessUri_" + System.currentTimeMillis();

					List<String> errorMessages = new ArrayList<>();
					AccessPath accessPath = new AccessPath(path, prefKeyUri, !user.isAnonymous());
					if (!user.getAccessPaths().contains(accessPath)) {
						if (containsPath(user.getAccessPaths(), path)) {
							errorMessages.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
						} else {
							assignUniqueAlias(user.getAccessPaths(), accessPath);
							// A failure to keep the URI grant is ignored, and the path and URI are
							// still stored.
							try {
								activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							} catch (Exception e) {
							}
							AccessPathPrefs.save(getContext(), prefKeyUri, uri);
							user.getAccessPaths().add(accessPath);
						}
					} else {
						errorMessages.add(getString(R.string.msg_err_access_path_has_duplicated_name, path));
					}
					refreshAccessPathList();
					showErrorMessages(errorMessages);
				} else {
					createMessageDialog(R.string.error, R.string.msg_pick_access_path_error, null);
				}
			}
		}
	}

	private void onAliasClicked(AccessPath accessPath, View v) {
		showAliasDialog(user.getAccessPaths(), accessPath);
	}

	/**
	 * Null aliases compare equal to everything, so such entries keep their relative place in the
	 * stable sort used by refreshAccessPathList.
	 */
	private static int compareAliases(AccessPath o1, AccessPath o2) {
		String v1 = o1.getAlias();
		String v2 = o2.getAlias();
		if (v1 == null || v2 == null) {
			return 0;
		}
		return v1.compareTo(v2);
	}

	/**
	 * view is the row inflated in refreshAccessPathList, tagged with its AccessPath. Removing it
	 * updates both the list and the container without rebuilding.
	 */
	private void removeAccessPath(View view, View v) {
		AccessPath accessPath = (AccessPath) view.getTag();
		if (accessPath != null) {
			user.getAccessPaths().remove(accessPath);
			accessPathsContainer.removeView(view);
			// With one path left, its row is given an empty alias, matching how
			// refreshAccessPathList shows a single path.
			if (user.getAccessPaths().size() == 1) {
				View pathItem = accessPathsContainer.getChildAt(0);
				if (pathItem != null) {
					MaterialTextView alias = pathItem.findViewById(R.id.item_access_path_alias_value);
					if (alias != null) {
						alias.setText(getString(R.string.format_alias, ""));
					}
				}
			}
		}
	}

	/**
	 * Writes the checkbox state straight into the AccessPath, which is saved later with the user.
	 */
	private static void onWritableChanged(AccessPath accessPath, CompoundButton button, boolean isChecked) {
		accessPath.setWritable(isChecked);
	}

	private void showFolderPicker() {
		// Multiple directories can be chosen at once; the result arrives in onFilesPicked.
		final FilePickerDialog filePickerDialog = FilePickerDialog.create(getString(R.string.select_folder), SelectionMode.MULTIPLE, PickerType.DIR, this::onFilesPicked, true);
		filePickerDialog.setThemeColor(R.color.color_primary);
		filePickerDialog.show(fragmentManager, FilePickerDialog.class.getName());
	}

	/**
	 * Joins all messages with the line_separator resource, putting no separator before the first
	 * one, and shows them in one error dialog. An empty list shows nothing.
	 */
	private void showErrorMessages(List<String> messages) {
		if (!messages.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			final String lineSeparator = getString(R.string.line_separator);
			String spacing = "";
			for (String message : messages) {
				builder.append(spacing).append(message);
				spacing = lineSeparator;
			}
			createMessageDialogText(R.string.error, builder.toString(), null);
		}
	}

	/**
	 * Sorts the shared list by alias and recreates one row per path. Because every row is
	 * discarded, any change to paths or aliases must call this to show up.
	 */
	private void refreshAccessPathList() {
		Collections.sort(user.getAccessPaths(), UserEditDialog::compareAliases);
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		accessPathsHeader.setVisibility(user.getAccessPaths().isEmpty() ? View.GONE : View.VISIBLE);
		accessPathsContainer.removeAllViews();
		for (AccessPath accessPath : user.getAccessPaths()) {
			View item = inflater.inflate(R.layout.item_access_path, accessPathsContainer, false);
			final View alias = item.findViewById(R.id.item_access_path_alias);
			final View aliasEdit = item.findViewById(R.id.item_access_path_alias_edit);
			final TextView pathAlias = item.findViewById(R.id.item_access_path_alias_value);
			final TextView pathView = item.findViewById(R.id.item_access_path_path);
			pathView.setText(accessPath.getPath());
			String aliasText;
			// Aliases only matter with several paths, so only then are they shown and editable. An
			// empty alias is displayed as the directory name, for example "Music" for
			// "/storage/emulated/0/Music".
			if (user.getAccessPaths().size() > 1) {
				aliasText = accessPath.getAlias();
				if (TextUtils.isEmpty(aliasText)) {
					aliasText = new File(accessPath.getPath()).getName();
				}
				alias.setOnClickListener(v -> onAliasClicked(accessPath, v));
				aliasEdit.setOnClickListener(v -> onAliasClicked(accessPath, v));
			} else {
				alias.setBackgroundColor(Color.TRANSPARENT);
				aliasEdit.setVisibility(View.GONE);
				aliasText = "";
			}
			pathAlias.setText(getString(R.string.format_alias, aliasText));
			item.findViewById(R.id.item_access_path_delete).setOnClickListener(view -> removeAccessPath(item, view));
			final MaterialCheckBox writable = item.findViewById(R.id.item_access_path_writable);
			writable.setChecked(accessPath.isWritable());
			writable.setOnCheckedChangeListener((v, isChecked) -> onWritableChanged(accessPath, v, isChecked));
			item.setTag(accessPath);
			accessPathsContainer.addView(item);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, which sets the warning text and focuses
	 * the offending field. The username may contain only letters, digits, underscore, hyphen, at
	 * sign and dot, and must be unused only when creating. The password must be non-empty and free
	 * of spaces. The email is checked only when notifications are on.
	 */
	private boolean validateInput() {
		if (!user.isAnonymous()) {
			if (fullNameField.getText().toString().trim().isEmpty()) {
				warningText.setText(R.string.useredit_warn_name_empty);
				fullNameField.requestFocus();
				return false;
			}

			final String username = usernameField.getText().toString().trim();
			if (username.isEmpty()) {
				warningText.setText(R.string.useredit_warn_username_empty);
				usernameField.requestFocus();
				return false;
			}

			if (!username.matches("^[a-zA-Z\\d_\\-@.]+$")) {
				warningText.setText(R.string.useredit_warn_username_incorrect);
				usernameField.requestFocus();
				return false;
			}

			if (createMode && UserDatabase.getInstance().userExists(username)) {
				warningText.setText(R.string.useredit_warn_username_existed);
				usernameField.requestFocus();
				return false;
			}

			final String password = passwordField.getText().toString();
			if (password.isEmpty()) {
				warningText.setText(R.string.useredit_warn_password_empty);
				passwordField.requestFocus();
				return false;
			}

			if (password.contains(" ")) {
				warningText.setText(R.string.useredit_warn_password_incorrect);
				passwordField.requestFocus();
				return false;
			}

			if (notifyCheckBox.isChecked()) {
				final String email = emailField.getText().toString().trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					warningText.setText(R.string.useredit_warn_email_incorrect);
					emailField.requestFocus();
					return false;
				}
			}
		}

		return true;
	}

	private boolean containsPath(List<AccessPath> accessPaths, String path) {
		for (AccessPath accessPath : accessPaths) {
			if (accessPath.getPath().equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The entry itself is skipped by identity and null aliases never match, so a list holding one
	 * entry never reports a duplicate.
	 */
	private boolean hasDuplicateAlias(List<AccessPath> accessPaths, AccessPath accessPath) {
		for (AccessPath path : accessPaths) {
			if (path != accessPath && path.getAlias() != null && path.getAlias().equals(accessPath.getAlias())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The original alias is captured here and passed on, so applyAlias can restore it when the new
	 * value is rejected.
	 */
	private void showAliasDialog(List<AccessPath> accessPaths, AccessPath accessPath) {
		String alias = accessPath.getAlias();
		EditText editText = new EditText(activity);
		editText.setText(alias);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.msg_alias_for, accessPath.getPath()))
				.setView(editText)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> applyAlias(editText, accessPath, accessPaths, alias, dialog, which))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The new alias is set before the duplicate check because hasDuplicateAlias compares the
	 * entry's current alias. For example, if another path is already named "Music", entering
	 * "Music" restores the old alias and reports an error. On any error, confirming the error
	 * dialog reopens the alias dialog with the current alias.
	 */
	private void applyAlias(EditText editText, AccessPath accessPath, List<AccessPath> accessPaths, String alias, DialogInterface dialog, int which) {
		int msgErrId = -1;
		String value = editText.getText().toString().trim();
		Matcher m = namePattern.matcher(value);
		if (TextUtils.isEmpty(value) || !m.matches()) {
			msgErrId = R.string.msg_err_invalid_alias;
		} else {
			accessPath.setAlias(value);
			if (hasDuplicateAlias(accessPaths, accessPath)) {
				msgErrId = R.string.msg_err_alias_has_duplicated_name;
				accessPath.setAlias(alias);
			} else {
				refreshAccessPathList();
			}
		}

		if (msgErrId != -1) {
			new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(msgErrId)
					.setPositiveButton(android.R.string.ok, (d, w) -> reopenAliasDialog(accessPaths, accessPath, d, w)).show();
		}
	}

	private void reopenAliasDialog(List<AccessPath> accessPaths, AccessPath accessPath, DialogInterface d, int w) {
		this.showAliasDialog(accessPaths, accessPath);
	}

	/**
	 * A null alias becomes the directory name. A suffix is then added to that base until the alias
	 * is unique: with "DCIM" and "DCIM-1" taken, a new "/sdcard/DCIM" ends up as "DCIM-2".
	 */
	private void assignUniqueAlias(List<AccessPath> accessPaths, AccessPath accessPath) {
		String alias = accessPath.getAlias();
		if (alias == null) {
			alias = new File(accessPath.getPath()).getName();
			accessPath.setAlias(alias);
		}
		int suffix = 1;
		while (hasDuplicateAlias(accessPaths, accessPath)) {
			accessPath.setAlias(alias + "-" + (suffix++));
		}
	}
}
