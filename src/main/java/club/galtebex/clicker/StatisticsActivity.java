/*
 * Shows the locally stored click statistics: a summary, today's count, a 7- or 30-day bar graph, a
 * date picker for checking any single day, and a per-day list with the newest day first. show
 * rebuilds the whole screen each time. It is called from onCreate, after every resume, and
 * whenever a range button changes days. On resume the rebuild is queued on TrainingData.WRITER so
 * it runs after clicks already queued there, then moves to the UI thread.
 */
package club.galtebex.clicker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public final class StatisticsActivity extends BaseScreen {
  /**
   * Number of days shown in both the graph and the list; the range buttons set it to 7 or 30.
   */
  int days = 7;
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The first build happens only when requireAccount returns true.
    if (requireAccount()) show();
  }

  @Override protected void onResume() {
    super.onResume();
    // WRITER is single-threaded, so this task runs after every record increment queued before it,
    // and the redraw includes those clicks. The finishing and destroyed checks stop a rebuild of
    // an activity that closed while the task waited.
    TrainingData.WRITER.execute(() -> runOnUiThread(() -> {
      if (!isFinishing() && !isDestroyed()) show();
    }));
  }

  private void show() {
    screen(R.string.statistics, true);
    TrainingData data = TrainingData.get(this);
    label(s(R.string.stats_summary, data.total(), data.activeDays()),
        18, INK, 14);
    label(s(R.string.stats_today,
        data.count(LocalDate.now().toString())), 16, RUST, 8);
    label(s(R.string.stats_local_hint), 13, MUTED, 10);
    LinearLayout range = new LinearLayout(this);
    add(range, 14);
    // The highlighted (RUST) button is the one matching the current days value. Tapping a button
    // stores its value and rebuilds the screen.
    for (int candidate : new int[]{7, 30}) {
      Button button = new Button(this);
      button.setAllCaps(false);
      button.setText(s(R.string.stats_days, candidate));
      button.setTextColor(days == candidate ? RUST : INK);
      // Zero width with weight 1 makes the two buttons share the row equally.
      range.addView(button, new LinearLayout.LayoutParams(0, dp(52), 1));
      button.setOnClickListener(v -> {
        days = candidate;
        show();
      });
    }
    // values[0] is the oldest day in the range and the last element is today.
    long[] values = data.series(days);
    Graph graph = new Graph(this, values);
    content.addView(graph, new LinearLayout.LayoutParams(MATCH_PARENT, dp(230)));
    if (data.total() == 0) label(s(R.string.stats_empty), 15, MUTED, 10);
    action(R.string.stats_pick_date, false, () -> {
      LocalDate today = LocalDate.now();
      new DatePickerDialog(this, (picker, year, month, day) -> {
        // DatePickerDialog months are zero-based, hence the +1 here and the -1 when seeding it
        // with today.
        LocalDate date = LocalDate.of(year, month + 1, day);
        new AlertDialog.Builder(this)
            .setTitle(format(date))
            .setMessage(s(R.string.click_count, data.count(date.toString())))
            .setPositiveButton(s(R.string.done), null).show();
      }, today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth()).show();
    });
    label(s(R.string.stats_dates), 18, INK, 18);
    // Walks from the last index down, so today's row comes first. The date is today minus (length
    // - 1 - offset): with 7 values, offset 6 is today and offset 0 is six days ago.
    for (int offset = values.length - 1; offset >= 0; offset--) {
      LinearLayout row = new LinearLayout(this);
      row.setPadding(0, dp(9), 0, dp(9));
      TextView date = new TextView(this);
      date.setText(format(LocalDate.now().minusDays(values.length - 1L - offset)));
      date.setTextSize(15);
      date.setTextColor(INK);
      TextView count = new TextView(this);
      count.setText(Long.toString(values[offset]));
      count.setTextSize(15);
      count.setTextColor(RUST);
      count.setGravity(Gravity.END);
      row.addView(date, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      row.addView(count, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
      add(row, 0);
    }
  }

  private String format(LocalDate date) {
    // Formats as day, abbreviated month and year, using the first locale of the app's chosen
    // language from AppLanguage.wrap rather than the device default.
    return date.format(DateTimeFormatter.ofPattern("d MMM yyyy",
        AppLanguage.wrap(this).getResources().getConfiguration()
            .getLocales().get(0)));
  }

  private final class Graph extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final long[] values;
    final long max;
    Graph(Context context, long[] values) {
      super(context);
      this.values = values;
      // The scale starts at 2, so an all-zero series still gives distinct axis labels 0, 1, 2 and
      // a nonzero divisor for the bar heights.
      long m = 2;
      for (long x : values) m = Math.max(m, x);
      max = m;
      setContentDescription(s(R.string.stats_graph, days));
    }
    @Override protected void onDraw(Canvas c) {
      float left = dp(38), right = getWidth() - dp(8), top = dp(28);
      float bottom = getHeight() - dp(38), h = bottom - top;
      paint.setTextSize(dp(12));
      paint.setTypeface(Typeface.DEFAULT);
      paint.setTextAlign(Paint.Align.RIGHT);
      for (int i = 0; i <= 2; i++) {
        // Draws three gridlines: the baseline, the halfway line and the top line. Their labels are
        // max*i/2 rounded; for max 5 they read 0, 3 (from 2.5) and 5.
        float y = bottom - h * i / 2;
        paint.setColor(Color.rgb(221, 224, 217));
        paint.setStrokeWidth(dp(1));
        c.drawLine(left, y, right, y, paint);
        paint.setColor(MUTED);
        c.drawText(Long.toString(Math.round(max * i / 2.0)), left - dp(6), y + dp(4), paint);
      }
      // Each day gets an equal slice of the plot width. The bar fills the middle 70% of its slice,
      // leaving a 15% gap on each side.
      float step = (right - left) / values.length;
      for (int i = 0; i < values.length; i++) {
        float x = left + i * step + step * 0.15f;
        paint.setColor(RUST);
        // Bar height is value/max of the plot height. Since max is at least the largest value, no
        // bar rises above the top line.
        c.drawRect(x, bottom - h * values[i] / max, x + step * 0.7f, bottom, paint);
      }
      paint.setColor(MUTED);
      paint.setTextAlign(Paint.Align.LEFT);
      // The x axis is labelled only at its two ends, with the first day on the left and today on
      // the right, in dd.MM form.
      c.drawText(LocalDate.now().minusDays(values.length - 1L)
          .format(DateTimeFormatter.ofPattern("dd.MM")), left, bottom + dp(24), paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM")),
          right, bottom + dp(24), paint);
    }
  }
}
