/*
 * Tests the setup guide, its troubleshooting screen and the statistics screen under Robolectric,
 * driving each screen with Drive's tap and settle helpers and reading what it shows through
 * Drive.texts. An activity that one screen starts is built by hand from the intent its shadow
 * recorded, and its result is handed back with receiveResult, so each test walks the screens in
 * the order a user would. One test seeds the guide's saved choice and position in its preferences
 * instead of tapping there.
 */
package club.galtebex.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideAndStatisticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void guideStepsStoreThePhoneButtonAndTheLastReturnsTestToTheClicker() throws Exception {
        MainActivity main = Drive.clicker().get();
        Drive.tap(main, R.string.menu_setup);
        Intent started = shadowOf(main).getNextStartedActivity();
        SetupActivity guide = Robolectric.buildActivity(SetupActivity.class, started).setup().get();
        assertTrue(Drive.texts(guide).contains("Step 1 of 7"));
        Drive.tap(guide, R.string.guide_next);
        Drive.tap(guide, R.string.choose_phone);
        // Item 1 of the phone-button list stores volume up as the backup key, as the next
        // assertion shows; settle then runs the work the choice posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Drive.settle();
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, new SettingsStore(app).backup());
        // The trailing newline is the one Drive.texts adds after each TextView, so only a view
        // whose whole text is "Step 2 of 7" matches.
        assertTrue(Drive.texts(guide).contains("Step 2 of 7\n"));
        assertTrue(Drive.texts(guide).contains(guide.getString(R.string.guide_selected_phone, guide.getString(R.string.volume_up))));
        Drive.tap(guide, R.string.guide_previous);
        assertTrue(Drive.texts(guide).contains("Step 1 of 7"));

        // From step 1, six taps of next reach step 7, the last one, where the test-now button is
        // shown.
        for (int step = 1; step < 7; step++) Drive.tap(guide, R.string.guide_next);
        Drive.tap(guide, R.string.guide_test_now);
        assertTrue(guide.isFinishing());
        assertEquals("test", shadowOf(guide).getResultIntent().getStringExtra("guide_action"));
        // The guide's result is delivered to the clicker by hand, and the "test" action has to
        // leave the clicker showing its ready text.
        shadowOf(main).receiveResult(started, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        assertTrue(Drive.texts(main).contains(main.getString(R.string.ready)));
    }

    @Test public void troubleshootingStartGuideReturnsTheGuideToItsFirstStep() throws Exception {
        // The current revision keeps the saved position, since an older one restores to 0;
        // position 1 of the two-step touch flow shows as "Step 2 of 2".
        SetupSupport.prefs(app).edit().putInt("choice", SetupFlow.TOUCH).putInt("position", 1)
                .putInt("flow_revision", SetupFlow.REVISION).apply();
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity guide = controller.get();
        assertTrue(Drive.texts(guide).contains("Step 2 of 2"));
        Drive.tap(guide, R.string.guide_troubleshooting);
        Intent started = shadowOf(guide).getNextStartedActivity();
        TroubleshootingActivity trouble = Robolectric.buildActivity(TroubleshootingActivity.class, started).setup().get();
        Drive.tap(trouble, R.string.guide_title);
        shadowOf(guide).receiveResult(started, shadowOf(trouble).getResultCode(), shadowOf(trouble).getResultIntent());
        // The result is followed by a pause and resume, as on returning to the guide, before the
        // shown step is checked.
        controller.pause().resume();
        assertTrue(Drive.texts(guide).contains("Step 1 of 2"));
    }

    /**
     * Counts lines that hold nothing but a date such as a one or two digit day, a month word and a
     * four digit year; (?m) lets ^ and $ match at each newline that Drive.texts puts after every
     * TextView.
     */
    private static int dates(String texts) {
        Matcher matcher = Pattern.compile("(?m)^\\d{1,2} \\S+ \\d{4}$").matcher(texts);
        int count = 0;
        while (matcher.find()) count++;
        return count;
    }

    @Test public void statisticsShowTotalActiveDaysTodayAndSwitchBetween7And30Days() throws Exception {
        Drive.freshData();
        MainActivity main = Drive.clicker().get();
        // Three clicks on a fresh database give the summary 3 clicks over 1 active day and 3
        // today.
        for (int click = 0; click < 3; click++) Drive.tap(main, R.string.click_upper);
        Drive.tap(main, R.string.statistics);
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Drive.settle();
        String shown = Drive.texts(statistics);
        assertTrue(shown.contains(statistics.getString(R.string.stats_summary, 3, 1)));
        assertTrue(shown.contains(statistics.getString(R.string.stats_today, 3)));
        // The default range lists one dated line for each of 7 days, and the 30-day button
        // switches it to 30.
        assertEquals(7, dates(shown));
        Drive.tap(statistics, statistics.getString(R.string.stats_days, 30));
        assertEquals(30, dates(Drive.texts(statistics)));
    }
}
