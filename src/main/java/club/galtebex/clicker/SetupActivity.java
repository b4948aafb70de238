/*
 * A step-by-step setup guide whose steps depend on the input method chosen on its first page,
 * taken from SetupFlow. choice and position are saved in SetupSupport prefs together with the flow
 * revision, so reopening the guide resumes where it was left. render rebuilds the whole screen on
 * every resume and every move. The guide finishes with RESULT_OK and a "guide_action" extra of
 * "assign" or "test" for the caller.
 */
package club.galtebex.clicker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public final class SetupActivity extends BaseScreen {
    /**
     * Read for the current backup key, learned remote and media options. Step actions also write
     * to its preferences directly.
     */
    private SettingsStore settings;
    private int choice, position;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new SettingsStore(this);
        // Without a saved choice, defaults to PHONE when a backup key is set or no remote was
        // learned, and otherwise to REMOTE.
        choice = SetupSupport.prefs(this).getInt("choice", settings.backup() != 0 || settings.kind().isEmpty() ? SetupFlow.PHONE : SetupFlow.REMOTE);
        // An out-of-range saved choice falls back to PHONE, so SetupFlow.steps always gets a known
        // flow.
        if (choice < 0 || choice > SetupFlow.TOUCH) choice = SetupFlow.PHONE;
        int revision = SetupSupport.prefs(this).getInt("flow_revision", 0);
        // A position saved under another flow revision is discarded, and the guide restarts.
        position = SetupFlow.restorePosition(SetupSupport.prefs(this).getInt("position", 0), choice, revision);
    }

    /**
     * Rendering in onResume refreshes status text after the user returns from system settings
     * pages opened by the steps.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The troubleshooting screen is opened with the same request code; its "wizard" answer
        // restarts the guide at the first step.
        if (request == SetupSupport.REQUEST && result == RESULT_OK && data != null && "wizard".equals(data.getStringExtra("guide_action"))) { position = 0; save(); }
    }

    /**
     * Always records the current REVISION, so restorePosition later trusts this saved position.
     */
    private void save() { SetupSupport.prefs(this).edit().putInt("choice", choice).putInt("position", position).putInt("flow_revision", SetupFlow.REVISION).apply(); }
    /**
     * position clamps the result: Previous on step 0 stays at 0, and a move past the last step
     * stays on it.
     */
    private void move(int direction) { position = SetupFlow.position(position + direction, choice); save(); render(); }

    private void render() {
        screen(R.string.guide_title, true);
        language(this::recreate);
        int[] steps = SetupFlow.steps(choice);
        // Clamped again because choice may have changed since position was saved, for example 6
        // under PHONE but only 2 steps under TOUCH.
        position = SetupFlow.position(position, choice);
        int step = steps[position];
        // Kept in a variable so the choice listener can update the step count without a full
        // render.
        TextView progress = label(s(R.string.guide_progress, position + 1, steps.length), 12, MUTED, 16);

        if (step == SetupFlow.CHOOSE) {
            label(s(R.string.guide_choose), 22, INK, 12);
            label(s(R.string.guide_choose_body), 14, MUTED, 8);
            RadioGroup group = new RadioGroup(this);
            int[] labels = {R.string.guide_phone, R.string.guide_remote, R.string.guide_headset, R.string.guide_touch};
            for (int i = 0; i < labels.length; i++) {
                RadioButton item = new RadioButton(this);
                // Ids start at 100 so each button id maps directly to a choice index, for example
                // 102 for the headset choice.
                item.setId(100 + i); item.setText(s(labels[i])); item.setTextColor(INK); item.setTextSize(16);
                item.setMinHeight(dp(52));
                group.addView(item);
            }
            // Checks the saved choice, whose index matches the label order above.
            group.check(100 + choice);
            // Radio ids are 100 plus the choice index, so subtracting 100 gives the choice;
            // position goes back to 0 and the progress restarts at step 1.
            group.setOnCheckedChangeListener((g, id) -> { choice = id - 100; position = 0; save(); progress.setText(s(R.string.guide_progress, 1, SetupFlow.steps(choice).length)); });
            // The screen is not rebuilt on selection. The next move uses the step list of the new
            // choice.
            add(group, 12);
        } else if (step == SetupFlow.PHONE_BUTTON) {
            label(s(R.string.guide_phone), 22, INK, 12);
            label(s(R.string.guide_phone_body), 14, MUTED, 8);
            String current = settings.backup() == KeyEvent.KEYCODE_VOLUME_UP ? s(R.string.volume_up)
                    : settings.backup() == KeyEvent.KEYCODE_VOLUME_DOWN ? s(R.string.volume_down) : s(R.string.backup_off);
            label(s(R.string.guide_selected_phone, current), 14, INK, 12);
            action(R.string.choose_phone, true, () -> {
                // Maps the stored key code to the dialog row: 1 for volume up, 2 for volume down,
                // 0 for off.
                int selected = settings.backup() == KeyEvent.KEYCODE_VOLUME_UP ? 1 : settings.backup() == KeyEvent.KEYCODE_VOLUME_DOWN ? 2 : 0;
                new AlertDialog.Builder(this).setTitle(s(R.string.phone_button_title))
                        .setSingleChoiceItems(new String[]{s(R.string.backup_off), s(R.string.volume_up), s(R.string.volume_down)}, selected, (dialog, value) -> {
                            // Converts the row back to a key code (0 means off), then renders
                            // again so the "selected" label shows the new value.
                            settings.preferences.edit().putInt("backup", value == 1 ? KeyEvent.KEYCODE_VOLUME_UP : value == 2 ? KeyEvent.KEYCODE_VOLUME_DOWN : 0).apply(); dialog.dismiss(); render();
                        }).setNegativeButton(s(R.string.cancel), null).show();
            });
        } else if (step == SetupFlow.PAIR) {
            label(s(R.string.guide_pair), 22, INK, 12);
            label(s(R.string.guide_pair_body), 14, MUTED, 8);
            action(R.string.bluetooth_settings, true, () -> SetupSupport.bluetooth(this));
        } else if (step == SetupFlow.RESTRICTED) {
            label(s(R.string.guide_restricted), 22, INK, 12);
            label(s(R.string.guide_restricted_body), 14, MUTED, 8);
            SetupScreenshots.add(this, new int[]{R.drawable.guide_app_info, R.drawable.guide_allow_restricted},
                    new int[]{R.string.guide_image_app_info, R.string.guide_image_allow});
            action(R.string.guide_phone_settings, true, () -> SetupSupport.open(this, new Intent(Settings.ACTION_SETTINGS)));
            action(R.string.guide_autoblocker, false, () -> SetupSupport.autoBlocker(this));
        } else if (step == SetupFlow.ACCESS) {
            label(s(R.string.background_buttons), 22, INK, 12);
            label(s(R.string.guide_access_body), 14, MUTED, 8);
            SetupScreenshots.add(this, new int[]{R.drawable.guide_installed_apps}, new int[]{R.string.guide_image_installed});
            action(R.string.guide_open_access, true, () -> SetupSupport.accessibility(this));
        } else if (step == SetupFlow.ACCESS_CONFIRM) {
            label(s(R.string.guide_enable_buttons), 22, INK, 12);
            label(s(R.string.guide_enable_body), 14, MUTED, 8);
            SetupScreenshots.add(this, new int[]{R.drawable.guide_installed_apps, R.drawable.guide_button_switch},
                    new int[]{R.string.guide_image_installed, R.string.guide_image_enable});
            label(SetupSupport.status(this), 14, INK, 14);
            action(R.string.guide_open_access, true, () -> SetupSupport.accessibility(this));
        } else if (step == SetupFlow.ASSIGN) {
            label(s(R.string.guide_assign), 22, INK, 12);
            label(s(R.string.guide_assign_body), 14, MUTED, 8);
            label(settings.remoteLabel(), 14, INK, 14);
            // Saves before finishing so the guide reopens on this step after assigning.
            action(R.string.assign, true, () -> { save(); setResult(RESULT_OK, new Intent().putExtra("guide_action", "assign")); finish(); });
        } else if (step == SetupFlow.MEDIA) {
            label(s(R.string.guide_headset), 22, INK, 12);
            label(s(R.string.guide_media_body), 14, MUTED, 8);
            // Unlike the phone-button dialog, the toggle only writes the preference and does not
            // re-render.
            check(R.string.headphones, settings.media()).setOnCheckedChangeListener((b, checked) -> settings.preferences.edit().putBoolean("media", checked).apply());
            // The speaker preference selects which audio explanation appears here.
            label(s(settings.speaker() ? R.string.guide_audio_speaker : R.string.guide_audio_headphones), 14, INK, 12);
        } else if (step == SetupFlow.BATTERY) {
            label(s(R.string.setup_battery), 22, INK, 12);
            label(s(R.string.guide_battery_body), 14, MUTED, 8);
            action(R.string.app_settings, true, () -> SetupSupport.app(this));
            action(R.string.setup_battery_list, false, () -> SetupSupport.open(this, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
            action(R.string.setup_notifications, false, () -> SetupSupport.open(this, new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        } else if (step == SetupFlow.TEST) {
            label(s(R.string.guide_test), 22, INK, 12);
            label(s(choice == SetupFlow.TOUCH ? R.string.guide_test_touch_body : R.string.guide_test_body), 14, MUTED, 8);
            // The extra note appears only for the remote flow when the learned input is an axis or
            // mouse button.
            if (choice == SetupFlow.REMOTE && ("axis".equals(settings.kind()) || "mouse".equals(settings.kind())))
                label(s(R.string.guide_motion_limit), 14, INK, 12);
            // Sharing SetupSupport.REQUEST lets onActivityResult pick up a "wizard" answer from
            // troubleshooting.
            action(R.string.guide_troubleshooting, false, () -> startActivityForResult(new Intent(this, TroubleshootingActivity.class), SetupSupport.REQUEST));
        }

        // The last step marks the guide completed and resets the saved position to 0, so a later
        // visit starts from the beginning.
        if (position == steps.length - 1) action(R.string.guide_test_now, true, () -> {
            SetupSupport.prefs(this).edit().putBoolean("completed", true).putInt("position", 0).apply();
            setResult(RESULT_OK, new Intent().putExtra("guide_action", "test"));
            finish();
        });
        else action(R.string.guide_next, true, () -> move(1));
        // No Previous button on the first step.
        if (position > 0) action(R.string.guide_previous, false, () -> move(-1));
    }
}
