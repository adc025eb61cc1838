package listener;

import app.ftp.model.UserAccount;

/**
 * Told about a user after the edit dialog has saved it.
 */
public interface UserEditCallback {
    /**
     * Receives the user as the edit dialog saved it.
     */
    void onUserSaved(UserAccount user);
}
