package app.ftp.model;

public class WifiSsidItem {

    private String ssid;
    public boolean checked;
    private boolean missing;

    public WifiSsidItem(String ssid, boolean checked, boolean missing) {
        this.ssid = ssid;
        this.checked = checked;
        this.missing = missing;
    }

    /**
     * With this constructor, missing keeps its default of false.
     */
    public WifiSsidItem(String ssid, boolean checked) {
        this.ssid = ssid;
        this.checked = checked;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Items are equal when their ssids match, and checked and missing are ignored. Only the other
     * item's ssid is null-checked. A null ssid on this item therefore gives false rather than an
     * exception.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof WifiSsidItem && ((WifiSsidItem) obj).ssid != null && ((WifiSsidItem) obj).ssid.equals(ssid);
    }

}
