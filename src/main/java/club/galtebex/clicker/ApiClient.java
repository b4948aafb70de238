package club.galtebex.clicker;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the account server, whose address is the manifest's meta-data "server".
 */
final class ApiClient {
    /**
     * Runs every request off the UI thread, one at a time.
     */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    /**
     * An answer that isn't a success; error is the server's word for why.
     */
    static final class Failure extends Exception {
        final String error;

        Failure(int status, String error) {
            super(status + " " + error);
            this.error = error;
        }
    }

    static JSONObject request(Context context, String path, JSONObject body, boolean authorised) throws Exception {
        String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("server");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (authorised) connection.setRequestProperty("Authorization", "Bearer " + new AccountStore(context).token());
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (input != null) try (InputStream in = input) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) answer.write(buffer, 0, count);
            }
            String text = answer.toString("UTF-8");
            if (status / 100 != 2) {
                String error = "";
                try { error = new JSONObject(text).optString("error"); } catch (Exception ignored) { }
                throw new Failure(status, error);
            }
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } finally {
            connection.disconnect();
        }
    }

    static String error(Context context, Exception exception) {
        int id = R.string.unknown_error;
        if (exception instanceof Failure) {
            switch (((Failure) exception).error) {
                case "invalid_code": id = R.string.auth_bad_code; break;
                case "too_many_attempts": id = R.string.auth_rate; break;
                case "invalid_token": id = R.string.auth_expired; break;
                case "invalid_access_code": id = R.string.access_code_invalid; break;
                case "not_registered": id = R.string.not_registered; break;
            }
        } else if (exception instanceof IOException) {
            id = R.string.auth_network;
        }
        return AppLanguage.text(context, id);
    }

    /**
     * Sends the counts shared for analytics that the server hasn't had, then marks them sent.
     */
    static void sync(Context context) throws Exception {
        TrainingData data = TrainingData.get(context);
        JSONArray days = data.export(true);
        if (days.length() == 0) return;
        request(context, "usage", new JSONObject().put("days", days), true);
        data.markSent(days);
    }
}
