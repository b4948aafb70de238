package club.galtebex.clicker;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The clicker: a large button, the assigned remote, and the way to the guide, statistics and
 * account.
 */
public final class MainActivity extends BaseScreen {
    /**
     * True while the clicker is in front; ButtonAccessService leaves keys to it then.
     */
    static volatile boolean resumed;
    /**
     * Each sound is read and written into its AudioTrack once, keyed by its raw resource.
     */
    static final Map<Integer, AudioTrack> sounds = new HashMap<>();
    private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
    private SettingsStore settings;
    private boolean learning, axisHeld;
    private TextView status;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new SettingsStore(this);
        if (!requireAccount()) return;
        show();
        SetupSupport.offer(this);
    }

    @Override protected void onResume() { super.onResume(); resumed = true; }
    @Override protected void onPause() { resumed = false; super.onPause(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != SetupSupport.REQUEST || result != RESULT_OK || data == null) return;
        String action = data.getStringExtra("guide_action");
        learning = "assign".equals(action);
        show();
        if ("test".equals(action)) status.setText(s(R.string.ready));
    }

    private void show() {
        screen(R.string.nav_clicker, false);
        Button button = action(R.string.click_upper, true, () -> click(this));
        button.setCompoundDrawables(null, new UiIcon(this, "click", 0xffffffff), null, null);
        button.setContentDescription(s(R.string.click));
        button.setMinHeight(dp(180));
        status = label(learning ? s(R.string.learning) : settings.remoteLabel(), 15, learning ? RUST : MUTED, 12);
        if (learning) action(R.string.cancel_assignment, false, () -> { learning = false; show(); });
        else action(R.string.assign, false, () -> { learning = true; show(); })
                .setCompoundDrawables(new UiIcon(this, "remote", INK), null, null, null);
        action(R.string.menu_setup, false, () -> SetupSupport.launch(this));
        action(R.string.statistics, false, () -> startActivity(new Intent(this, StatisticsActivity.class)));
        action(R.string.sign_in_again, false, () -> startActivity(new Intent(this, RegistrationActivity.class).putExtra("reauth", true)));
        language(this::recreate);
    }

    /**
     * While assigning, a key from an external device is learned; otherwise a press that is a click
     * clicks once, and holding it doesn't repeat.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        boolean press = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        if (learning && !SettingsStore.isPhone(event)) {
            if (press) { settings.learnKey(event); learning = false; show(); }
            return true;
        }
        if (learning) {
            if (press) status.setText(s(R.string.learning_phone_hint));
        } else if (isClick(settings, event)) {
            if (press) click(this);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        InputDevice device = event.getDevice();
        boolean button = event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS;
        if (learning && device != null && device.isExternal()) {
            if (button) settings.learnMouse(device, event.getActionButton());
            else {
                int strongest = -1;
                float largest = .5f;
                for (int axis : AXES)
                    if (Math.abs(event.getAxisValue(axis)) > largest) { largest = Math.abs(event.getAxisValue(axis)); strongest = axis; }
                if (strongest < 0) return true;
                settings.learnAxis(device, strongest, event.getAxisValue(strongest) > 0 ? 1 : -1);
            }
            learning = false;
            show();
            return true;
        }
        if (!learning && settings.deviceMatches(device)) {
            if (settings.kind().equals("mouse") && button && event.getActionButton() == settings.preferences.getInt("mouse", 0)) {
                click(this);
                return true;
            }
            if (settings.kind().equals("axis") && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                boolean held = event.getAxisValue(settings.preferences.getInt("axis", 0)) * settings.preferences.getInt("sign", 1) > .5f;
                if (held && !axisHeld) click(this);
                axisHeld = held;
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * The assigned remote key, the guide's phone button pressed on the phone itself, or a headset
     * media key while the headphone setting is on.
     */
    static boolean isClick(SettingsStore settings, KeyEvent event) {
        return settings.matchesKey(event)
                || settings.backup() != 0 && event.getKeyCode() == settings.backup() && SettingsStore.isPhone(event)
                || settings.media() && SettingsStore.isMedia(event.getKeyCode());
    }

    /**
     * Plays the click and records it; every trigger, in the app or through ButtonAccessService,
     * comes here.
     */
    static void click(Context context) {
        SettingsStore settings = new SettingsStore(context);
        boolean screenOff = !context.getSystemService(PowerManager.class).isInteractive();
        try {
            AudioTrack track = track(context, settings.pocketBoost() && screenOff ? R.raw.clicker_boost : R.raw.clicker);
            track.stop();
            track.reloadStaticData();
            track.setVolume(settings.gain());
            track.play();
        } catch (IOException error) {
            Toast.makeText(context, AppLanguage.text(context, R.string.sound_load_error), Toast.LENGTH_SHORT).show();
        }
        TrainingData.record(context);
    }

    private static synchronized AudioTrack track(Context context, int sound) throws IOException {
        AudioTrack track = sounds.get(sound);
        if (track != null) return track;
        WavData wav;
        try (InputStream input = context.getResources().openRawResource(sound)) {
            wav = WavData.read(input);
        }
        track = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(wav.sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                wav.pcm.length, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
        track.write(wav.pcm, 0, wav.pcm.length);
        sounds.put(sound, track);
        return track;
    }
}
