package club.galtebex.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Drive.Server server;

    @Before public void start() throws Exception {
        Drive.freshData();
        server = new Drive.Server();
    }

    @After public void stop() throws Exception {
        server.close();
    }

    private RegistrationActivity signUp(boolean analytics) throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        form.email.setText(" Ann@Example.com ");
        form.dog.setText("Rex");
        form.purpose.setSelection(2);
        form.analytics.setChecked(analytics);
        form.privacy.setChecked(true);
        Drive.tap(form, R.string.send_code);
        form.code.setText(server.code());
        Drive.tap(form, R.string.verify_continue);
        return form;
    }

    @Test public void signUpWithTheEmailedCodeStoresTheAccountSchedulesSyncAndOpensTheClicker() throws Exception {
        RegistrationActivity form = signUp(false);
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        AccountStore account = new AccountStore(app);
        assertTrue(account.registered());
        assertEquals("ann@example.com", account.profile().getString("email"));
        assertEquals("Rex", account.profile().getString("dog_name"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(41));
    }

    @Test public void accessCodeSignsInAndReauthLocksTheStoredEmail() throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Drive.tap(form, R.string.already_registered);
        form.email.setText("ben@example.com");
        form.privacy.setChecked(true);
        Drive.tap(form, R.string.access_code_login);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("letmein");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.settle();
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new AccountStore(app).registered());

        RegistrationActivity reauth = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(app, RegistrationActivity.class).putExtra("reauth", true)).setup().get();
        assertTrue(reauth.signingIn);
        assertEquals("ben@example.com", reauth.email.getText().toString());
        assertFalse(reauth.email.isEnabled());
    }

    @Test public void formChecksRestoredCodeStepWrongCodeAndNoServer() throws Exception {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity form = controller.get();
        form.email.setText("not-an-email");
        Drive.tap(form, R.string.send_code);
        assertEquals(form.getString(R.string.email_invalid), form.email.getError().toString());
        form.email.setText("cat@example.com");
        Drive.tap(form, R.string.send_code);
        assertEquals(form.getString(R.string.privacy_required), form.message.getText().toString());
        form.privacy.setChecked(true);
        Drive.tap(form, R.string.send_code);
        assertEquals(form.getString(R.string.purpose_required), form.message.getText().toString());
        assertNull(form.challenge);

        form.purpose.setSelection(1);
        Drive.tap(form, R.string.send_code);
        String code = server.code();
        form = controller.recreate().get();
        assertTrue(Drive.texts(form).contains(form.getString(R.string.code_sent, "cat@example.com")));
        form.code.setText("12345");
        Drive.tap(form, R.string.verify_continue);
        assertEquals(form.getString(R.string.auth_bad_code), form.code.getError().toString());
        form.code.setText(code.equals("000000") ? "111111" : "000000");
        Drive.tap(form, R.string.verify_continue);
        assertEquals(form.getString(R.string.auth_bad_code), form.message.getText().toString());
        assertTrue(form.submit.isEnabled());

        server.close();
        form.code.setText(code);
        Drive.tap(form, R.string.verify_continue);
        assertEquals(form.getString(R.string.auth_network), form.message.getText().toString());
        assertFalse(new AccountStore(app).registered());
    }

    @Test public void usageSyncSendsSharedCountsOnceAndNothingWithoutConsent() throws Exception {
        signUp(true);
        MainActivity.click(app);
        MainActivity.click(app);
        Drive.settle();
        UsageSyncJob job = Robolectric.setupService(UsageSyncJob.class);
        assertTrue(job.onStartJob(null));
        Drive.settle();
        assertTrue(server.next("usage for ann@example.com").contains("\"clicks\": 2"));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());

        job.onStartJob(null);
        new AccountStore(app).applyProfile(new JSONObject().put("email", "ann@example.com").put("analytics", false));
        MainActivity.click(app);
        Drive.settle();
        job.onStartJob(null);
        Drive.settle();
        assertNull(server.next("usage for"));
        assertEquals(3, Drive.today());
    }
}
