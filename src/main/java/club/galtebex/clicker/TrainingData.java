/*
 * Keeps per-day click counts in an SQLite table, one row per ISO date, split by screen state,
 * alongside a parallel set of shared_ counters for clicks made while analytics sharing is on.
 * record classifies a click on the caller's thread and queues the increment on the single-thread
 * WRITER, so all increments run one after another off the UI thread. The read methods feed the
 * statistics screen. export, markSent and stopSharing make up the upload cycle: dirty rows go out
 * with their revision, and markSent clears dirty only where the revision is unchanged.
 */
package club.galtebex.clicker;

import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.PowerManager;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrainingData extends SQLiteOpenHelper {
  /**
   * A lazily created singleton held for the whole process. It is built on the application context,
   * so it holds no reference to an activity.
   */
  private static TrainingData instance;
  static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

  static synchronized TrainingData get(Context context) {
    if (instance == null) {
      instance = new TrainingData(context.getApplicationContext());
    }
    return instance;
  }

  private TrainingData(Context context) {
    super(context, "training.db", null, 1);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // Days are stored as ISO yyyy-MM-dd text, so string comparison follows date order; series and
    // export rely on this in their day>=? and day<? filters.
    db.execSQL("CREATE TABLE daily("
        + "day TEXT PRIMARY KEY, clicks INTEGER NOT NULL DEFAULT 0,"
        + "foreground INTEGER NOT NULL DEFAULT 0,"
        + "background INTEGER NOT NULL DEFAULT 0,"
        + "locked INTEGER NOT NULL DEFAULT 0,"
        + "screen_off INTEGER NOT NULL DEFAULT 0,"
        + "shared_clicks INTEGER NOT NULL DEFAULT 0,"
        + "shared_foreground INTEGER NOT NULL DEFAULT 0,"
        + "shared_background INTEGER NOT NULL DEFAULT 0,"
        + "shared_locked INTEGER NOT NULL DEFAULT 0,"
        + "shared_screen_off INTEGER NOT NULL DEFAULT 0,"
        + "revision INTEGER NOT NULL DEFAULT 0,"
        + "dirty INTEGER NOT NULL DEFAULT 0)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

  static void record(Context context) {
    Context application = context.getApplicationContext();
    // The day is taken when the click happens, not when the queued write runs. A click just before
    // midnight therefore counts for that day.
    String day = LocalDate.now().toString();
    boolean on = application.getSystemService(PowerManager.class)
        .isInteractive();
    boolean locked = application.getSystemService(KeyguardManager.class)
        .isKeyguardLocked();
    // Precedence runs screen off, then locked, then whether MainActivity is resumed. For example,
    // a screen that is on and locked counts as locked even if MainActivity is resumed.
    String column = !on ? "screen_off" : locked ? "locked"
        : MainActivity.resumed ? "foreground" : "background";
    // Sharing is read here and again inside the task, and both must be true. Turning analytics off
    // before a queued write runs keeps that click local.
    boolean sharing = new AccountStore(application).analytics();
    WRITER.execute(() -> {
      try {
        get(application).increment(day, column,
            sharing && new AccountStore(application).analytics());
      } catch (SQLiteException ignored) {
      }
    });
  }

  private void increment(String day, String column, boolean shared) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // The first click of a day creates its row with all counters at their zero defaults, so the
      // UPDATE always finds a row. The transaction makes the insert and update happen together or
      // not at all.
      db.execSQL("INSERT OR IGNORE INTO daily(day) VALUES (?)", new Object[]{day});
      // The column name is concatenated into the SQL. It can only be one of the four fixed names
      // chosen in record. Every click bumps revision, and a shared click also sets dirty for
      // upload.
      db.execSQL("UPDATE daily SET clicks=clicks+1," + column + "=" + column
          + "+1,revision=revision+1"
          + (shared ? ",shared_clicks=shared_clicks+1,shared_" + column
          + "=shared_" + column + "+1,dirty=1" : "")
          + " WHERE day=?", new Object[]{day});
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  long total() {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT COALESCE(SUM(clicks),0) FROM daily", null)) {
      cursor.moveToFirst();
      return cursor.getLong(0);
    }
  }

  long count(String day) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT clicks FROM daily WHERE day=?", new String[]{day})) {
      // A day with no row has had no clicks, so it reads as 0.
      return cursor.moveToFirst() ? cursor.getLong(0) : 0;
    }
  }

  long activeDays() {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT COUNT(*) FROM daily WHERE clicks>0", null)) {
      cursor.moveToFirst();
      return cursor.getLong(0);
    }
  }

  /**
   * Index 0 is count-1 days ago and the last index is today. For count 7, first is six days back
   * and today's row lands at offset 6. Days without a row stay 0. The bounds check drops rows
   * dated after today, for example after the clock was moved back.
   */
  long[] series(int count) {
    long[] values = new long[count];
    LocalDate first = LocalDate.now().minusDays(count - 1L);
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT day,clicks FROM daily WHERE day>=? ORDER BY day",
        new String[]{first.toString()})) {
      while (cursor.moveToNext()) {
        long offset = ChronoUnit.DAYS.between(first,
            LocalDate.parse(cursor.getString(0)));
        if (offset >= 0 && offset < count) values[(int) offset] = cursor.getLong(1);
      }
    }
    return values;
  }

  JSONArray export(boolean upload) throws Exception {
    JSONArray result = new JSONArray();
    if (upload) {
      // Before an upload, rows older than 364 days are marked clean, so they are never selected
      // for upload.
      getWritableDatabase().execSQL(
          "UPDATE daily SET dirty=0 WHERE day<?",
          new Object[]{LocalDate.now().minusDays(364).toString()});
    }
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT * FROM daily" + (upload ? " WHERE dirty=1 ORDER BY day LIMIT 60"
            : " ORDER BY day"), null)) {
      while (cursor.moveToNext()) {
        JSONObject day = new JSONObject();
        day.put("day", cursor.getString(cursor.getColumnIndexOrThrow("day")));
        day.put("revision", cursor.getLong(cursor.getColumnIndexOrThrow("revision")));
        for (String name : new String[]{"clicks", "foreground", "background",
            "locked", "screen_off"}) {
          day.put(name, cursor.getLong(cursor.getColumnIndexOrThrow(
              (upload ? "shared_" : "") + name)));
        }
        result.put(day);
      }
    }
    return result;
  }

  void markSent(JSONArray days) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (int i = 0; i < days.length(); i++) {
        JSONObject day = days.getJSONObject(i);
        // The revision must still match the exported one, so a row that gained a click after
        // export stays dirty for the next upload.
        db.execSQL("UPDATE daily SET dirty=0 WHERE day=? AND revision=?",
            new Object[]{day.getString("day"), day.getLong("revision")});
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  void stopSharing() {
    // Zeroes every shared counter and clears dirty. The revision bump means a later markSent
    // carrying older revisions matches no row.
    getWritableDatabase().execSQL("UPDATE daily SET dirty=0,"
        + "shared_clicks=0,shared_foreground=0,shared_background=0,"
        + "shared_locked=0,shared_screen_off=0,revision=revision+1");
  }

  void deleteAll() {
    getWritableDatabase().delete("daily", null, null);
  }
}
