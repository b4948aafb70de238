/*
 * Wraps the private "clicker" SharedPreferences that hold setup choices and the one learned remote
 * input, and decides whether an incoming key event comes from that input. learnKey, learnAxis and
 * learnMouse each rewrite the device name, descriptor, kind and their own values in a single
 * apply. matchesKey and remoteLabel read those values back. Defaults without stored values: media
 * and speaker on, gain 0.85, pocketBoost on, no backup key.
 */
package club.galtebex.clicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;

public final class SettingsStore {
    public final SharedPreferences preferences;
    /**
     * Consent counts once the stored disclosure version is 1 or higher. 0 means none was given.
     */
    public boolean buttonConsent() { return preferences.getInt("buttonDisclosureVersion", 0) >= 1; }
    public int backup() { return preferences.getInt("backup", 0); }
    public boolean media() { return preferences.getBoolean("media", true); }
    public boolean speaker() { return preferences.getBoolean("speaker", true); }
    /**
     * Stored as a whole percentage, so the default 85 becomes 0.85f.
     */
    public float gain() { return preferences.getInt("gain", 85) / 100f; }
    public boolean pocketBoost() { return preferences.getBoolean("pocketBoost", true); }
    public String kind() { return preferences.getString("kind", ""); }
    public SettingsStore(Context c) { context = c; preferences = c.getSharedPreferences("clicker", Context.MODE_PRIVATE); }
    /**
     * A stored descriptor is tried first. Otherwise the device name is compared with "device",
     * which covers values saved with a name only.
     */
    public boolean deviceMatches(InputDevice d) {
        if (d == null) return false;
        String descriptor = d.getDescriptor();
        String saved = preferences.getString("descriptor", "");
        if (!saved.isEmpty() && saved.equals(descriptor)) return true;
        String legacy = preferences.getString("device", "");
        return legacy.equals(d.getName());
    }
    private SharedPreferences.Editor deviceEditor(InputDevice d) {
        return preferences.edit().putString("device", d.getName()).putString("descriptor", d.getDescriptor());
    }
    /**
     * The label drops the KEYCODE_ prefix, so KEYCODE_ENTER is stored as "ENTER".
     */
    public void learnKey(KeyEvent e) {
        deviceEditor(e.getDevice()).putString("kind", "key").putInt("key", e.getKeyCode()).putInt("scan", e.getScanCode()).putString("label", KeyEvent.keyCodeToString(e.getKeyCode()).replace("KEYCODE_", "")).apply();
    }
    public void learnAxis(InputDevice d, int axis, int sign) {
        // sign records which direction of the axis was learned together with the axis number.
        deviceEditor(d).putString("kind", "axis").putInt("axis", axis).putInt("sign", sign).putString("label", "Joystick / D-pad direction").apply();
    }
    public void learnMouse(InputDevice d, int button) {
        deviceEditor(d).putString("kind", "mouse").putInt("mouse", button).putString("label", "Mouse button").apply();
    }
    /**
     * Key code 0 (KEYCODE_UNKNOWN) says nothing alone, so the scan code must match too. A learned
     * key code of 66 matches on code alone.
     */
    public boolean matchesKey(KeyEvent e) {
        if (!kind().equals("key") || !deviceMatches(e.getDevice())) return false;
        int saved = preferences.getInt("key", -1);
        return saved == e.getKeyCode() && (saved != 0 || preferences.getInt("scan", -1) == e.getScanCode());
    }
    /**
     * Builds "device · action". Axis and mouse get localized names, and keys use the stored label.
     * Fallback text covers missing values.
     */
    public String remoteLabel() {
        if (kind().isEmpty()) return AppLanguage.text(context, R.string.choose_remote);
        String action = kind().equals("axis") ? AppLanguage.text(context, R.string.axis_label)
                : kind().equals("mouse") ? AppLanguage.text(context, R.string.mouse_label)
                : preferences.getString("label", AppLanguage.text(context, R.string.button));
        return preferences.getString("device", AppLanguage.text(context, R.string.remote)) + " · " + action;
    }
    public static boolean isMedia(int key) { return key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE; }
    /**
     * A null device or a non-external device counts as the phone's own buttons.
     */
    public static boolean isPhone(KeyEvent e) { return e.getDevice() == null || !e.getDevice().isExternal(); }
    private final Context context;
}
