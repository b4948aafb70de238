package club.galtebex.clicker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The account that the server confirmed: its token and profile, kept in the app's preferences.
 */
final class AccountStore {
    private final SharedPreferences p;

    AccountStore(Context context) {
        p = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    boolean registered() { return !token().isEmpty(); }
    String token() { return p.getString("token", ""); }
    void saveToken(String token) { p.edit().putString("token", token).apply(); }
    void applyProfile(JSONObject account) { p.edit().putString("profile", account.toString()).apply(); }

    JSONObject profile() {
        try {
            return new JSONObject(p.getString("profile", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Made once per install and kept.
     */
    String clientId() {
        String id = p.getString("clientId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            p.edit().putString("clientId", id).apply();
        }
        return id;
    }

    boolean analytics() { return profile().optBoolean("analytics"); }
}
