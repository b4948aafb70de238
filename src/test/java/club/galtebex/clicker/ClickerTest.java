package club.galtebex.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClickerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() {
        Drive.freshData();
    }

    private static KeyEvent down(int code, InputDevice device) {
        return Drive.key(KeyEvent.ACTION_DOWN, code, 0, device, 0);
    }

    @Test public void startOpensRegistrationThenTheClickerWithTheGuideOfferedOnce() {
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fresh.isFinishing());

        MainActivity main = Drive.clicker().get();
        assertTrue(Drive.texts(main).contains(main.getString(R.string.choose_remote)));
        assertEquals(main.getString(R.string.guide_offer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Drive.clicker();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void tapPlaysTheClickAndRecordsIt() throws Exception {
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        MainActivity main = Drive.clicker().get();
        Drive.tap(main, R.string.click_upper);
        assertEquals(1, written.size());
        assertTrue(written.get(0).length > 0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, MainActivity.sounds.get(R.raw.clicker).getPlayState());
        assertEquals(1, Drive.today());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        Drive.tap(main, R.string.click_upper);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, MainActivity.sounds.get(R.raw.clicker_boost).getPlayState());
        assertEquals(2, Drive.today());
    }

    @Test public void assignedRemoteKeyPhoneButtonAndHeadsetClickButOtherKeysDont() throws Exception {
        MainActivity main = Drive.clicker().get();
        InputDevice remote = Drive.remote("Shutter");
        Drive.tap(main, R.string.assign);
        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(Drive.texts(main).contains(main.getString(R.string.learning_phone_hint)));
        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_ENTER, remote));
        assertTrue(Drive.texts(main).contains("Shutter · "));

        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_ENTER, remote));
        main.dispatchKeyEvent(Drive.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1, remote, 0));
        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_A, remote));
        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP, null));
        Drive.settle();
        assertEquals(1, Drive.today());

        SettingsStore settings = new SettingsStore(app);
        settings.preferences.edit().putInt("backup", KeyEvent.KEYCODE_VOLUME_UP).apply();
        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP, null));
        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
        settings.preferences.edit().putBoolean("media", false).apply();
        main.dispatchKeyEvent(down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null));
        Drive.settle();
        assertEquals(3, Drive.today());
    }

    @Test public void serviceConsumesAClickKeyOnlyWhileTheClickerIsNotInFront() throws Exception {
        new SettingsStore(app).preferences.edit().putInt("backup", KeyEvent.KEYCODE_VOLUME_UP).apply();
        ActivityController<MainActivity> clicker = Drive.clicker();
        ButtonAccessService service = Robolectric.setupService(ButtonAccessService.class);
        assertFalse(service.onKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP, null)));
        clicker.pause();
        assertTrue(service.onKeyEvent(down(KeyEvent.KEYCODE_VOLUME_UP, null)));
        assertFalse(service.onKeyEvent(down(KeyEvent.KEYCODE_A, null)));
        Drive.settle();
        assertEquals(1, Drive.today());
    }

    @Test @Config(qualifiers = "de")
    public void languageChoiceRecreatesTheScreenWithTheChosenLocale() throws Exception {
        ActivityController<MainActivity> clicker = Drive.clicker();
        MainActivity before = clicker.get();
        Drive.tap(before, R.string.language);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Drive.settle();
        assertNotSame(before, clicker.get());
        assertEquals("en", AppLanguage.wrap(clicker.get()).getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", clicker.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
