/*
 * Lists common problems with a status line at the top. Each problem opens a dialog with an
 * explanation and a button that reaches the relevant settings through SetupSupport. The screen is
 * rebuilt on every resume, so the status reflects settings changed elsewhere. Choosing the guide
 * returns RESULT_OK with guide_action "wizard" to the caller and closes this screen.
 */
package club.galtebex.clicker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public final class TroubleshootingActivity extends BaseScreen {
  @Override public void onCreate(Bundle state) { super.onCreate(state); }
  @Override protected void onResume() { super.onResume(); render(); }

  private void render() {
    screen(R.string.guide_troubleshooting, true);
    // A language change recreates the activity, and the new instance renders again through
    // onResume.
    language(this::recreate);
    label(SetupSupport.status(this), 14, MUTED, 16);
    action(R.string.guide_title, true, () -> {
      setResult(RESULT_OK, new Intent().putExtra("guide_action", "wizard"));
      finish();
    });
    topic(R.string.trouble_keys, R.string.trouble_keys_body,
        R.string.guide_open_access, () -> SetupSupport.accessibility(this));
    topic(R.string.guide_restricted, R.string.guide_restricted_body,
        R.string.app_settings, () -> SetupSupport.app(this));
    topic(R.string.trouble_delayed, R.string.guide_battery_body,
        R.string.app_settings, () -> SetupSupport.app(this));
    topic(R.string.trouble_remote, R.string.trouble_remote_body,
        R.string.bluetooth_settings, () -> SetupSupport.bluetooth(this));
    topic(R.string.trouble_headset, R.string.guide_media_body,
        R.string.bluetooth_settings, () -> SetupSupport.bluetooth(this));
    topic(R.string.trouble_sound, R.string.trouble_sound_body,
        R.string.phone_volume,
        () -> SetupSupport.open(this, new Intent(Settings.ACTION_SOUND_SETTINGS)));
    topic(R.string.trouble_overlay, R.string.trouble_overlay_body,
        R.string.app_settings, () -> SetupSupport.app(this));
    action(R.string.guide_autoblocker, false, () -> SetupSupport.autoBlocker(this));
    label(s(R.string.guide_menu_names), 12, MUTED, 18);
  }

  /**
   * Each topic button only opens an explanation dialog. The settings action runs from its positive
   * button, and for accessibility that may lead to a further consent dialog first.
   */
  private void topic(int title, int body, int button, Runnable action) {
    action(title, false, () -> new AlertDialog.Builder(this)
        .setTitle(s(title)).setMessage(s(body))
        .setPositiveButton(s(button), (d, i) -> action.run())
        .setNegativeButton(s(R.string.done), null).show());
  }
}
