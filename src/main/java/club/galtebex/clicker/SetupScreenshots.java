/*
 * Adds a captioned row of small screenshot thumbnails to a BaseScreen; tapping one opens that
 * screenshot at full size in a scrolling dialog. add pairs images[i] with labels[i] by index, so
 * labels must be at least as long as images. The label string is used as both the thumbnail's
 * accessibility description and the dialog's title. show is reached only through a thumbnail's
 * click listener.
 */
package club.galtebex.clicker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class SetupScreenshots {
  static void add(BaseScreen screen, int[] images, int[] labels) {
    screen.label(screen.s(R.string.guide_thumbnails), 12,
        BaseScreen.MUTED, 10);
    LinearLayout row = new LinearLayout(screen);
    screen.add(row, 4);
    for (int i = 0; i < images.length; i++) {
      // The image and label are copied into per-iteration locals so that each click lambda
      // captures its own pair rather than the loop index.
      int image = images[i];
      int label = labels[i];
      ImageView preview = new ImageView(screen);
      preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
      preview.setContentDescription(screen.s(label));
      preview.setFocusable(true);
      preview.setSoundEffectsEnabled(false);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decodes at a quarter of each dimension, so a 1080x1920 screenshot becomes a 270x480
      // bitmap, about one sixteenth of the memory. That is ample for a 72x120 dp thumbnail.
      options.inSampleSize = 4;
      Bitmap bitmap = BitmapFactory.decodeResource(screen.getResources(),
          image, options);
      preview.setImageBitmap(bitmap);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          screen.dp(72), screen.dp(120));
      params.rightMargin = screen.dp(10);
      row.addView(preview, params);
      preview.setOnClickListener(v -> show(screen, image, label));
    }
  }

  private static void show(BaseScreen screen, int image, int label) {
    ScrollView scroll = new ScrollView(screen);
    ImageView full = new ImageView(screen);
    full.setAdjustViewBounds(true);
    full.setScaleType(ImageView.ScaleType.FIT_CENTER);
    full.setContentDescription(screen.s(label));
    // The full dialog loads the resource without downsampling. adjustViewBounds together with
    // WRAP_CONTENT height lets a tall screenshot keep its aspect ratio and scroll inside the
    // ScrollView.
    full.setImageResource(image);
    scroll.addView(full, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    new AlertDialog.Builder(screen).setTitle(screen.s(label))
        .setView(scroll).setPositiveButton(screen.s(R.string.done), null).show();
  }
}
