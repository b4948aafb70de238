package club.galtebex.clicker;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Lets the remote click while the clicker isn't in front: a key that clicks is played and
 * consumed, every other key passes on.
 */
public final class ButtonAccessService extends AccessibilityService {
    static volatile boolean connected;

    @Override protected void onServiceConnected() { super.onServiceConnected(); connected = true; }
    @Override public boolean onUnbind(Intent intent) { connected = false; return super.onUnbind(intent); }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }
    @Override public void onInterrupt() { }

    @Override protected boolean onKeyEvent(KeyEvent event) {
        if (MainActivity.resumed || !MainActivity.isClick(new SettingsStore(this), event)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) MainActivity.click(this);
        return true;
    }
}
