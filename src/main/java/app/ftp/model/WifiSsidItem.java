package app.ftp.model;

public class WifiSsidItem {

    private String name;
    private boolean enabled;
    private boolean locked;

    public WifiSsidItem(String name, boolean enabled, boolean locked) {
        this.name = name;
        this.enabled = enabled;
        this.locked = locked;
    }

    /**
     * With this constructor, locked keeps its default of false.
     */
    public WifiSsidItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Items are equal when their names match, and enabled and locked are ignored. Only the other
     * item's name is null-checked. A null name on this item therefore gives false rather than an
     * exception.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof WifiSsidItem && ((WifiSsidItem) obj).name != null && ((WifiSsidItem) obj).name.equals(name);
    }

}
