package club.galtebex.clicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The language chosen in the app, stored in its preferences; none chosen means the system's.
 */
final class AppLanguage {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("clicker", Context.MODE_PRIVATE);
    }

    static Context wrap(Context context) {
        String tag = prefs(context).getString("language", "");
        if (tag.isEmpty()) return context;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration);
    }

    static String text(Context context, int id, Object... args) {
        return wrap(context).getString(id, args);
    }

    static void choose(Context context, String tag) {
        prefs(context).edit().putString("language", tag).apply();
    }

    /**
     * The language tags that xml/locales_config lists.
     */
    static List<String> locales(Context context) {
        List<String> tags = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.locales_config)) {
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next())
                if (event == XmlResourceParser.START_TAG && parser.getName().equals("locale"))
                    tags.add(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
        } catch (Exception ignored) {
        }
        return tags;
    }
}
