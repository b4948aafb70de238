/*
 * Checks rules of the app's helper classes without screens: how SetupFlow clamps and restores the
 * guide's position, how SettingsStore matches a learned key and its device, how TrainingData
 * exports and marks sent its daily counts, and which WAV files WavData reads. Each test goes
 * through the class's own methods, writing preferences or SQL directly only to set up a case.
 */
package club.galtebex.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void setupFlowClampsPositionsAndRestartsAfterANewRevision() {
        // Position 9 clamps to 1, the last step of the two-step touch flow, and -1 clamps to 0; a
        // saved position survives only when its revision equals the current one.
        assertEquals(1, SetupFlow.position(9, SetupFlow.TOUCH));
        assertEquals(0, SetupFlow.position(-1, SetupFlow.REMOTE));
        assertEquals(4, SetupFlow.restorePosition(4, SetupFlow.REMOTE, SetupFlow.REVISION));
        assertEquals(0, SetupFlow.restorePosition(4, SetupFlow.REMOTE, SetupFlow.REVISION - 1));
    }

    @Test public void keyCodeZeroNeedsTheScanCodeAndDevicesMatchByDescriptorOrName() {
        SettingsStore settings = new SettingsStore(app);
        InputDevice pad = Drive.remote("Pad");
        // A key with code 0 is learned with scan code 200, so the same device with scan code 201
        // must not match.
        settings.learnKey(Drive.key(KeyEvent.ACTION_DOWN, 0, 0, pad, 200));
        assertTrue(settings.matchesKey(Drive.key(KeyEvent.ACTION_DOWN, 0, 0, pad, 200)));
        assertFalse(settings.matchesKey(Drive.key(KeyEvent.ACTION_DOWN, 0, 0, pad, 201)));
        // With the stored name changed the device still matches by descriptor; with the descriptor
        // emptied it falls back to the name, and a different name fails.
        settings.preferences.edit().putString("device", "Renamed").apply();
        assertTrue(settings.deviceMatches(pad));
        settings.preferences.edit().putString("descriptor", "").putString("device", "Pad").apply();
        assertTrue(settings.deviceMatches(pad));
        settings.preferences.edit().putString("device", "Other").apply();
        assertFalse(settings.deviceMatches(pad));
    }

    @Test public void markSentKeepsALaterClickDirtyAndDaysOlderThan364AreNotUploaded() throws Exception {
        Drive.freshData();
        new AccountStore(app).applyProfile(new JSONObject().put("analytics", true));
        TrainingData data = TrainingData.get(app);
        // A dirty day 365 days back with 4 clicks is inserted, and export(true) leaves it out, so
        // only today's row is sent.
        data.getWritableDatabase().execSQL("INSERT INTO daily(day, clicks, shared_clicks, dirty) VALUES (?, 4, 4, 1)",
                new Object[]{LocalDate.now().minusDays(365).toString()});
        TrainingData.record(app);
        Drive.settle();
        JSONArray sent = data.export(true);
        assertEquals(1, sent.length());
        // A second click lands after the export but before markSent, so today stays dirty and is
        // exported again with 2 clicks; marking that export sent leaves nothing to upload.
        TrainingData.record(app);
        Drive.settle();
        data.markSent(sent);
        JSONArray again = data.export(true);
        assertEquals(1, again.length());
        assertEquals(2, again.getJSONObject(0).getLong("clicks"));
        data.markSent(again);
        assertEquals(0, data.export(true).length());
    }

    /**
     * Builds a 44-byte header followed by actualData zero bytes, with the declared data length set
     * apart; byte rate and block align follow from channels and bits, so mono 16-bit gives 88200
     * and 2.
     */
    private static byte[] wav(int channels, int bits, int declaredData, int actualData) {
        ByteBuffer bytes = ByteBuffer.allocate(44 + actualData).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("RIFF".getBytes()).putInt(36 + actualData).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(44100).putInt(44100 * channels * bits / 8)
                .putShort((short) (channels * bits / 8)).putShort((short) bits).put("data".getBytes()).putInt(declaredData);
        return bytes.array();
    }

    @Test public void wavDataAcceptsMonoPcm16AndRefusesOtherFormatsAndTruncatedFiles() throws Exception {
        WavData mono = WavData.read(new ByteArrayInputStream(wav(1, 16, 8, 8)));
        assertEquals(44100, mono.sampleRate);
        assertEquals(8, mono.pcm.length);
        // Stereo, 8-bit, and a header that declares 80 data bytes over 8 present must each throw
        // IOException.
        for (byte[] bad : Arrays.asList(wav(2, 16, 8, 8), wav(1, 8, 8, 8), wav(1, 16, 80, 8)))
            assertThrows(IOException.class, () -> WavData.read(new ByteArrayInputStream(bad)));
    }
}
