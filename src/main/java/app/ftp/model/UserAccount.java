/*
 * Holds a server login account: credentials, display name, contact email, flags for being enabled,
 * for notifications and for hidden-file listing, a sort position, and the list of AccessPath
 * mounts it may reach. Callers outside the class have no setter for the anonymous flag. It follows
 * the username through applyUsername, which both the full constructor and setUsername call.
 * swapAppearOrder exchanges sort positions between two accounts.
 */
package app.ftp.model;

import java.util.ArrayList;
import java.util.List;

public class UserAccount {
    private long id;
    private String username;
    private String password;
    private boolean enabled;
    private String name;
    private boolean notificationEnabled = false;
    private String email;
    private boolean canShowHiddenFiles = false;
    private int appearOrder;
    private boolean anonymous = false;
    /**
     * Starts as an empty list, never null. getAccessPaths returns this live list, and
     * setAccessPaths replaces the reference without copying.
     */
    private List<AccessPath> accessPaths = new ArrayList<>();

    /**
     * Leaves username, password, name and email null and anonymous false, because applyUsername is
     * not called.
     */
    public UserAccount() {
    }

    /**
     * Created with id 0, disabled and with appearOrder 0. The username "anonymous" already sets
     * the flag through applyUsername.
     */
    public static UserAccount createAnonymous() {
        UserAccount anon = new UserAccount(0, "anonymous", "", false, "Anonymous", false, "", false, 0);
        anon.anonymous = true;
        return anon;
    }

    //自己特有的apply，让username和anonymous联动
    private void applyUsername(String username) {
        this.username = username;
        // The match is exact and case-sensitive, so "Anonymous" leaves the flag false. A null
        // username also gives false instead of throwing, because equals is called on the literal.
        this.anonymous = "anonymous".equals(username);
    }


    public UserAccount(long id, String username, String password, boolean enabled, String name, boolean notificationEnabled, String email, boolean canShowHiddenFiles, int appearOrder) {
        this.id = id;
        // Goes through applyUsername so that anonymous is derived from the username rather than
        // passed in as an argument.
        applyUsername(username);
        this.password = password;
        this.enabled = enabled;
        this.name = name;
        this.notificationEnabled = notificationEnabled;
        this.email = email;
        this.canShowHiddenFiles = canShowHiddenFiles;
        this.appearOrder = appearOrder;
    }

    /**
     * Exchanges the two appear orders through the setters. Passing the same account twice leaves it
     * unchanged.
     */
    public static void swapAppearOrder(UserAccount acc1, UserAccount acc2) {
        // acc1's order is read first. For example, orders 3 and 7 become 7 and 3.
        int tmp = acc1.getAppearOrder();
        acc1.setAppearOrder(acc2.getAppearOrder());
        acc2.setAppearOrder(tmp);
    }

    public boolean canShowHiddenFiles() {
        return canShowHiddenFiles;
    }

    public List<AccessPath> getAccessPaths() {
        return accessPaths;
    }

    public int getAppearOrder() {
        return appearOrder;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setAccessPaths(List<AccessPath> accessPaths) {
        this.accessPaths = accessPaths;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAppearOrder(int appearOrder) {
        this.appearOrder = appearOrder;
    }

    public void setCanShowHiddenFiles(boolean canShowHiddenFiles) {
        this.canShowHiddenFiles = canShowHiddenFiles;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Recomputes anonymous on every call. Renaming an anonymous account to anything else clears
     * the flag, and renaming any account to "anonymous" sets it.
     */
    public void setUsername(String username) {
        applyUsername(username);
    }
}
