/*
 * Pairs a display name with a night Mode and a separate int nightModeValue.
 */
package app.ftp.model;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;

public class NightModeOption {
    public String name;

    public Mode mode;
    public int nightModeValue;

    /**
     * nightModeValue is stored as given and is not checked against mode.value.
     */
    public NightModeOption(String name, Mode mode, int nightModeValue) {
        this.name = name;
        this.mode = mode;
        this.nightModeValue = nightModeValue;
    }
    /**
     * Each constant holds, in value, the AppCompatDelegate night-mode constant with the same
     * meaning.
     */
    public enum Mode {
        NOT_NIGHT(MODE_NIGHT_NO),
        NIGHT(MODE_NIGHT_YES),
        FOLLOW_SYSTEM(MODE_NIGHT_FOLLOW_SYSTEM),
        AUTO_BATTERY(MODE_NIGHT_AUTO_BATTERY);
        public int value;
        Mode(int value) {
            this.value = value;
        }
    }
}
