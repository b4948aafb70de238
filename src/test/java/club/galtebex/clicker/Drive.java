package club.galtebex.clicker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app's screens as a user would, and runs the account server's stand-in.
 */
final class Drive {
    /**
     * The app keeps one TrainingData and its loaded sounds; each test has a new application and
     * data folder.
     */
    static void freshData() {
        // Closing before clearing the field releases the previous test's database; clearing it
        // makes the next TrainingData.get open one in this test's data folder.
        TrainingData data = ReflectionHelpers.getStaticField(TrainingData.class, "instance");
        if (data != null) data.close();
        ReflectionHelpers.setStaticField(TrainingData.class, "instance", null);
        // Sounds loaded for an earlier application would otherwise carry over.
        MainActivity.sounds.clear();
    }

    /**
     * Runs what is posted to the UI, lets the requests and database writes that it started finish,
     * then runs what they posted.
     */
    static void settle() throws Exception {
        // Idling first runs the UI posts that submit requests and writes; an empty task is then
        // queued behind that work, and its get returns once the executor reaches it.
        shadowOf(Looper.getMainLooper()).idle();
        ApiClient.NETWORK.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // The writer is waited on after the network because responses may queue writes.
        TrainingData.WRITER.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Runs what the finished requests and writes posted back to the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The clicker, with an account stored.
     */
    static ActivityController<MainActivity> clicker() {
        // The token is stored before setup so the activity sees an account when it is created.
        new AccountStore(RuntimeEnvironment.getApplication()).saveToken("token");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static long today() {
        return TrainingData.get(RuntimeEnvironment.getApplication()).count(java.time.LocalDate.now().toString());
    }

    static View find(View view, String text) {
        // Only clickable TextViews match, so a label with the same text as a button is skipped;
        // the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void tap(Activity activity, int text) throws Exception {
        tap(activity, activity.getString(text));
    }

    static void tap(Activity activity, String text) throws Exception {
        View view = find(activity.getWindow().getDecorView(), text);
        // The text is the failure message, so a failed tap names the missing button.
        assertNotNull(text, view);
        view.performClick();
        settle();
    }

    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Each text ends with '\n', so a test can match a whole line, such as "Step 2 of 7\n".
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * An external device, such as a Bluetooth remote.
     */
    static InputDevice remote(String name) {
        return new InputDevice.Builder().setId(7).setName(name).setDescriptor("descriptor-" + name)
                .setExternal(true).setSources(InputDevice.SOURCE_KEYBOARD).build();
    }

    /**
     * A key event from device; none is the phone itself.
     */
    static KeyEvent key(int action, int code, int repeat, InputDevice device, int scanCode) {
        // With no device, the event gets device id -1 and the shadow's device is null.
        KeyEvent event = new KeyEvent(0, 0, action, code, repeat, 0, device == null ? -1 : device.getId(), scanCode);
        shadowOf(event).setDevice(device);
        return event;
    }

    /**
     * The stand-in on the port that the manifest names, with the access code "letmein".
     */
    static final class Server implements AutoCloseable {
        final Process process;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        Server() throws Exception {
            // Port 8787 and the code "letmein" are passed as arguments; stderr is merged so error
            // output also reaches lines.
            process = new ProcessBuilder("python3", "stubs/account_server.py", "8787", "letmein").redirectErrorStream(true).start();
            // readLine returns null once the process ends, which stops the reader.
            Thread reader = new Thread(() -> {
                try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = input.readLine()) != null; ) lines.add(line);
                } catch (Exception ignored) {
                }
            });
            // A daemon thread does not keep the test JVM alive if close is never called.
            reader.setDaemon(true);
            reader.start();
            // Waits for the startup line, but returns after five seconds even if none comes.
            next("account server");
        }

        /**
         * The next line that the stand-in prints and that starts with prefix; null when none
         * comes within five seconds.
         */
        String next(String prefix) throws Exception {
            // Lines that do not start with prefix are consumed and dropped.
            for (String line; (line = lines.poll(5, TimeUnit.SECONDS)) != null; )
                if (line.startsWith(prefix)) return line;
            return null;
        }

        String code() throws Exception {
            String line = next("code for");
            // The code is the line's last six characters; with no matching line this throws
            // NullPointerException.
            return line.substring(line.length() - 6);
        }

        @Override public void close() throws Exception {
            process.destroy();
            process.waitFor();
        }
    }
}
