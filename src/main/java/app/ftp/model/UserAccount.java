package app.ftp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A server login account. The anonymous flag follows username, because the constructor and
 * setUsername both go through applyUsername.
 */
public class UserAccount {
    private long id;
    private String username;
    private String displayName;
    private boolean enabled;
    private String homeDir;
    private boolean writable = false;
    private String rootDir;
    private boolean readOnly = false;
    private int maxConnections;
    private boolean anonymous = false;
    /**
     * Starts as an empty list, never null. getRoots returns this live list, and setRoots replaces
     * the reference without copying.
     */
    private List<AccessPath> roots = new ArrayList<>();

    public UserAccount() {
    }

    /**
     * Created with id 0, disabled and with maxConnections 0. The username "anonymous" already sets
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
        this.anonymous = "anonymous".equals(username);
    }


    public UserAccount(long id, String username, String displayName, boolean enabled, String homeDir, boolean writable, String rootDir, boolean readOnly, int maxConnections) {
        this.id = id;
        applyUsername(username);
        this.displayName = displayName;
        this.enabled = enabled;
        this.homeDir = homeDir;
        this.writable = writable;
        this.rootDir = rootDir;
        this.readOnly = readOnly;
        this.maxConnections = maxConnections;
    }

    /**
     * Exchanges the two limits through the setters. Passing the same account twice leaves it
     * unchanged.
     */
    public static void swapMaxConnections(UserAccount acc1, UserAccount acc2) {
        int tmp = acc1.getMaxConnections();
        acc1.setMaxConnections(acc2.getMaxConnections());
        acc2.setMaxConnections(tmp);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public List<AccessPath> getRoots() {
        return roots;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public String getRootDir() {
        return rootDir;
    }

    public long getId() {
        return id;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public String getDisplayName() {
        return displayName;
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

    public boolean isWritable() {
        return writable;
    }

    public void setRoots(List<AccessPath> roots) {
        this.roots = roots;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUsername(String username) {
        applyUsername(username);
    }
}
