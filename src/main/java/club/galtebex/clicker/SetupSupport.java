/*
 * Helpers for the setup guide. They remember in the "setup_guide" preferences whether the guide
 * was offered, start SetupActivity for a result, jump to system settings screens, and report
 * whether ButtonAccessService is enabled and connected. Every settings jump goes through open,
 * which shows a message dialog instead of crashing when no screen can handle the intent.
 * accessibility shows a disclosure dialog before the accessibility settings until SettingsStore
 * reports consent.
 */
package club.galtebex.clicker;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

final class SetupSupport {
  /**
   * Request code for the SetupActivity result. It lets the calling activity tell this result apart
   * from its other requests.
   */
  static final int REQUEST = 2401;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("setup_guide", Context.MODE_PRIVATE);
  }

  static void launch(Activity context) {
    // Launching directly also counts as offered, so the one-time welcome prompt in offer never
    // appears after the guide has been opened.
    prefs(context).edit().putBoolean("offered", true).apply();
    context.startActivityForResult(new Intent(context, SetupActivity.class), REQUEST);
  }

  static void offer(MainActivity context) {
    SharedPreferences preferences = prefs(context);
    if (preferences.getBoolean("offered", false)) return;
    // The flag is written before the dialog is shown. Declining, or dismissing the dialog some
    // other way, therefore still suppresses the prompt for good.
    preferences.edit().putBoolean("offered", true).apply();
    new AlertDialog.Builder(context)
        .setTitle(AppLanguage.text(context, R.string.guide_welcome))
        .setMessage(AppLanguage.text(context, R.string.guide_offer))
        .setPositiveButton(AppLanguage.text(context, R.string.guide_start),
            (d, i) -> launch(context))
        .setNegativeButton(AppLanguage.text(context, R.string.access_decline), null)
        .show();
  }

  static void open(Activity context, Intent intent) {
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException error) {
      new AlertDialog.Builder(context)
          .setMessage(AppLanguage.text(context,
              R.string.setup_settings_missing))
          .setPositiveButton(AppLanguage.text(context, R.string.done), null)
          .show();
    }
  }

  static void app(Activity context) {
    // The "package:" URI selects this app's own details page, rather than the list of all apps.
    open(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + context.getPackageName())));
  }

  static void bluetooth(Activity context) {
    open(context, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
  }

  static void accessibility(Activity context) {
    SettingsStore settings = new SettingsStore(context);
    if (settings.buttonConsent()) {
      open(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    } else {
      new AlertDialog.Builder(context)
          .setTitle(AppLanguage.text(context, R.string.access_title))
          .setMessage(AppLanguage.text(context, R.string.access_disclosure))
          .setPositiveButton(AppLanguage.text(context,
              R.string.access_consent), (dialog, which) -> {
            // Consent is stored before the settings screen opens, so it persists even if the user
            // comes back without enabling the service.
            settings.preferences.edit().putInt("buttonDisclosureVersion", 1).apply();
            open(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
          })
          .setNegativeButton(AppLanguage.text(context, R.string.access_decline), null)
          .show();
    }
  }

  static boolean enabled(Context context) {
    AccessibilityManager manager = context.getSystemService(AccessibilityManager.class);
    if (manager == null) return false;
    // FEEDBACK_ALL_MASK lists enabled services of every feedback type. A match needs both this
    // package name and the ButtonAccessService class name, so another app's service or another
    // service of this app does not count.
    for (AccessibilityServiceInfo service :
        manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
      ResolveInfo resolve = service.getResolveInfo();
      if (resolve != null && resolve.serviceInfo != null
          && context.getPackageName().equals(resolve.serviceInfo.packageName)
          && ButtonAccessService.class.getName().equals(resolve.serviceInfo.name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fills three on/off slots in this order: the system setting, the service's static connected
   * flag, and consent. The setting and the connected flag are read separately, so the status can
   * show the setting on while the service is not connected.
   */
  static String status(Context context) {
    SettingsStore settings = new SettingsStore(context);
    return AppLanguage.text(context, R.string.guide_status,
        AppLanguage.text(context, enabled(context) ? R.string.setup_on : R.string.setup_off),
        AppLanguage.text(context,
            ButtonAccessService.connected ? R.string.setup_on : R.string.setup_off),
        AppLanguage.text(context,
            settings.buttonConsent() ? R.string.setup_on : R.string.setup_off));
  }

  /**
   * Explains the auto-blocker. Its positive button leads to the security settings through open, so
   * a missing screen also ends in the message dialog.
   */
  static void autoBlocker(Activity context) {
    new AlertDialog.Builder(context)
        .setTitle(AppLanguage.text(context, R.string.guide_autoblocker))
        .setMessage(AppLanguage.text(context, R.string.guide_autoblocker_body))
        .setPositiveButton(AppLanguage.text(context,
            R.string.setup_security_settings), (dialog, which) ->
            open(context, new Intent(Settings.ACTION_SECURITY_SETTINGS)))
        .setNegativeButton(AppLanguage.text(context, R.string.done), null)
        .show();
  }
}
