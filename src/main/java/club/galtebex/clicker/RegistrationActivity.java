/*
 * Collects an email address and consents, asks the server to email a six-digit code, then checks
 * that code and stores the returned token and profile before opening the main clicker screen.
 * showForm builds a sign-up or sign-in form, and start sends a "start" request. The challenge that
 * comes back switches the screen to showCode, where verify posts the saved draft together with the
 * challenge and the typed code. In sign-in mode an access-code dialog skips the emailed code and
 * posts straight to "access". Requests run on ApiClient.NETWORK and report back through
 * runOnUiThread, and the busy flag refuses new requests while one is pending.
 */
package club.galtebex.clicker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public final class RegistrationActivity extends BaseScreen {
    /**
     * Indexed by the spinner position, so its order must match the labels array built in showForm.
     * Index 0 is the "choose" prompt, and start rejects position 0 in sign-up mode, so the empty
     * entry is never sent.
     */
    static final String[] PURPOSES = {"", "home", "puppy", "behaviour", "professional", "explore"};
    /**
     * True gives the shorter sign-in form (email and privacy only) and sends mode "signin" instead
     * of "signup".
     */
    boolean signingIn;
    /**
     * Non-null means the code screen is shown. It is set from the start response and reset to null
     * by "change email".
     */
    String challenge;
    /**
     * Fields built by start. verify copies them into its request body, and showForm uses them to
     * refill the inputs.
     */
    JSONObject draft;
    EditText email, owner, dog, code;
    Spinner purpose;
    CheckBox privacy, marketing, analytics;
    Button submit;
    TextView message;
    /**
     * Set before each background request and cleared on the UI thread when it ends, so repeated
     * taps send only one request.
     */
    boolean busy;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // An already registered user goes straight to the clicker unless the intent carries the
        // "reauth" extra. The return skips building any UI.
        if (new AccountStore(this).registered() && !getIntent().getBooleanExtra("reauth", false)) { openClicker(); return; }
        signingIn = getIntent().getBooleanExtra("reauth", false);
        // Saved state overrides the intent values. If the saved draft does not parse, draft stays
        // null and the form starts empty.
        if (state != null) { challenge = state.getString("challenge"); signingIn = state.getBoolean("signingIn"); try { draft = new JSONObject(state.getString("draft", "{}")); } catch (Exception ignored) { } }
        // A restored challenge means a code was already requested, so the screen reopens on code
        // entry and not on the form.
        if (challenge == null) showForm(); else showCode();
    }

    /**
     * Saving challenge, signingIn and draft lets the code screen survive recreation, including the
     * recreate triggered by the language switcher.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("challenge", challenge); state.putBoolean("signingIn", signingIn); if (draft != null) state.putString("draft", draft.toString()); }

    private void showForm() {
        screen(signingIn ? R.string.sign_in : R.string.register_title, false);
        language(this::recreate);
        label(s(signingIn ? R.string.signin_intro_short : R.string.registration_intro), 15, MUTED, 12);
        // In reauth mode the address comes from the stored profile, and the next line disables the
        // field. Otherwise the field is refilled from the draft, or left empty. Input is capped at
        // 254 characters.
        email = field(R.string.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, getIntent().getBooleanExtra("reauth", false) ? new AccountStore(this).profile().optString("email") : draft == null ? "" : draft.optString("email"), 254);
        if (getIntent().getBooleanExtra("reauth", false)) email.setEnabled(false);
        if (!signingIn) {
            owner = field(R.string.owner_optional, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, draft == null ? "" : draft.optString("owner_name"), 80);
            dog = field(R.string.dog_optional, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, draft == null ? "" : draft.optString("dog_name"), 80);
            label(s(R.string.purpose), 14, INK, 14);
            purpose = new Spinner(this);
            // Same order as PURPOSES: position 2 shows the puppy label and sends "puppy".
            String[] labels = new String[]{s(R.string.purpose_choose), s(R.string.purpose_home), s(R.string.purpose_puppy), s(R.string.purpose_behaviour), s(R.string.purpose_pro), s(R.string.purpose_explore)};
            purpose.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            add(purpose, 6);
            marketing = check(R.string.marketing_opt_in, false);
            analytics = check(R.string.analytics_opt_in, false);
            label(s(R.string.optional_consents_hint), 13, MUTED, 8);
        }
        privacy = check(R.string.privacy_ack, false);
        action(R.string.privacy, false, () -> notice(R.string.privacy, R.string.privacy_body));
        message = label("", 14, RUST, 12);
        submit = action(R.string.send_code, true, this::start);
        // Switching between sign-in and sign-up drops the draft and rebuilds the form for the new
        // mode.
        action(signingIn ? R.string.create_account : R.string.already_registered, false, () -> { signingIn = !signingIn; draft = null; showForm(); });
        if (signingIn) action(R.string.access_code_login, false, this::accessCode);
    }

    private void start() {
        if (busy) return;
        // Locale.ROOT keeps lowercasing the same on every device locale, so an address typed in
        // capitals is sent in one fixed form.
        String address = email.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) { email.setError(s(R.string.email_invalid)); return; }
        if (!privacy.isChecked()) { message.setText(s(R.string.privacy_required)); return; }
        // Checks run in this order: email format, then privacy, then purpose (sign-up only). Only
        // the first failure is shown.
        if (!signingIn && purpose.getSelectedItemPosition() == 0) { message.setText(s(R.string.purpose_required)); return; }
        try {
            // In sign-in mode the draft holds only email, mode and privacy version. verify later
            // sends these back with the code.
            draft = new JSONObject().put("email", address).put("mode", signingIn ? "signin" : "signup").put("privacy_version", "2026-09-12");
            // Breed and age are sent empty, and the update and push-marketing consents are always
            // false. Only the two checkboxes set opt-ins.
            if (!signingIn) draft.put("owner_name", owner.getText().toString().trim()).put("dog_name", dog.getText().toString().trim()).put("dog_breed", "").put("dog_age", "").put("purpose", PURPOSES[purpose.getSelectedItemPosition()]).put("marketing", marketing.isChecked()).put("analytics", analytics.isChecked()).put("updates", false).put("push_marketing", false);
            // The start body carries only email, language and mode. The language is the first
            // locale of the context returned by AppLanguage.wrap.
            JSONObject body = new JSONObject().put("email", address).put("language", AppLanguage.wrap(this).getResources().getConfiguration().getLocales().get(0).getLanguage()).put("mode", signingIn ? "signin" : "signup");
            busy = true; submit.setEnabled(false); message.setText(s(R.string.sending_code));
            ApiClient.NETWORK.execute(() -> {
                // optString returns "" when the response has no challenge, so showCode is still
                // reached. busy is cleared before the finishing check so the flag never stays set.
                try { JSONObject r = ApiClient.request(this, "start", body, false); runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; challenge = r.optString("challenge"); showCode(); }); }
                catch (Exception e) { runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; submit.setEnabled(true); message.setText(ApiClient.error(this, e)); }); }
            });
        } catch (Exception ignored) { message.setText(s(R.string.auth_network)); }
    }

    /**
     * Applies the same email and privacy checks as start but no purpose check. The code is typed
     * into a password-style dialog field limited to 128 characters.
     */
    private void accessCode() {
        if (busy) return;
        String address = email.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) { email.setError(s(R.string.email_invalid)); return; }
        if (!privacy.isChecked()) { message.setText(s(R.string.privacy_required)); return; }
        EditText entry = new EditText(this);
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        entry.setSingleLine(true);
        entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        new AlertDialog.Builder(this).setTitle(s(R.string.access_code)).setMessage(s(R.string.access_code_hint)).setView(entry)
                .setNegativeButton(s(R.string.cancel), null)
                .setPositiveButton(s(R.string.verify_continue), (d, w) -> {
                    // busy is set only once the dialog is confirmed. Cancelling leaves the screen
                    // free for another attempt.
                    busy = true; message.setText(s(R.string.verifying));
                    String code = entry.getText().toString();
                    // The code is read into a local and then cleared from the dialog field before
                    // the request runs.
                    entry.setText("");
                    ApiClient.NETWORK.execute(() -> {
                        try {
                            // The body is built on the background thread, so a JSON failure falls
                            // into the same catch and is shown as an error message.
                            JSONObject body = new JSONObject().put("email", address).put("access_code", code).put("client_id", new AccountStore(this).clientId()).put("privacy_version", "2026-09-12");
                            JSONObject response = ApiClient.request(this, "access", body, false);
                            AccountStore store = new AccountStore(this);
                            // getString and getJSONObject throw if token or account is missing. In
                            // that case the error path runs and the clicker is not opened.
                            store.saveToken(response.getString("token"));
                            store.applyProfile(response.getJSONObject("account"));
                            UsageSyncJob.schedule(this);
                            runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) openClicker(); });
                        } catch (Exception e) { runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) message.setText(ApiClient.error(this, e)); }); }
                    });
                }).show();
    }

    private void showCode() {
        screen(R.string.verify_email, false);
        // Uses the draft email from start. After recreation it is the draft restored from saved
        // state.
        label(s(R.string.code_sent, draft.optString("email")), 15, MUTED, 12);
        // The numeric field is capped at 6 characters, matching the exact six-digit check in
        // verify.
        code = field(R.string.email_code, InputType.TYPE_CLASS_NUMBER, "", 6);
        message = label("", 14, RUST, 8);
        submit = action(R.string.verify_continue, true, this::verify);
        // Clearing the challenge returns to the form, which is refilled from the draft still held.
        action(R.string.change_email, false, () -> { challenge = null; showForm(); });
        action(R.string.privacy, false, () -> notice(R.string.privacy, R.string.privacy_body));
    }

    private void verify() {
        if (busy) return;
        String value = code.getText().toString().trim();
        // Requires exactly six ASCII digits, so "12345" or "12 345" is rejected locally without a
        // request.
        if (!value.matches("[0-9]{6}")) { code.setError(s(R.string.auth_bad_code)); return; }
        try {
            // The draft is copied through toString so challenge, code and client_id go only into
            // this body. The draft itself is left unchanged for retries or a later change of
            // email.
            JSONObject body = new JSONObject(draft.toString()).put("challenge", challenge).put("code", value).put("client_id", new AccountStore(this).clientId());
            busy = true; submit.setEnabled(false); message.setText(s(R.string.verifying));
            ApiClient.NETWORK.execute(() -> {
                // Same success sequence as the access-code path: save the token, apply the
                // profile, schedule usage sync, then open the clicker on the UI thread.
                try { JSONObject response = ApiClient.request(this, "verify", body, false); AccountStore store = new AccountStore(this); store.saveToken(response.getString("token")); store.applyProfile(response.getJSONObject("account")); UsageSyncJob.schedule(this); runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) openClicker(); }); }
                catch (Exception e) { runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) { submit.setEnabled(true); message.setText(ApiClient.error(this, e)); } }); }
            });
        } catch (Exception ignored) { message.setText(s(R.string.auth_network)); }
    }

    /**
     * CLEAR_TOP together with finish removes this screen, so Back from the clicker does not return
     * here.
     */
    private void openClicker() { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish(); }
}
