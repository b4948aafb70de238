/*
 * Draws one of a fixed set of line icons, picked by the kind string, on a 24-by-24 unit grid that
 * is stretched to the drawable's bounds. The constructor fixes a square intrinsic size of 24dp and
 * uses it as the default bounds. draw maps the grid onto the bounds, resets the shared paint, then
 * runs the branch for the kind. Any kind not matched falls back to a circle crossed by a
 * horizontal line and a narrow oval. The alpha given to setAlpha is kept in a field and combined
 * with the color's own alpha at each draw.
 */
package club.galtebex.clicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class UiIcon extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String kind;
	private final int color;
	private final int size;
	/**
	 * Ranges 0 to 255; the default of 255 leaves the color's own alpha unchanged.
	 */
	private int alpha = 255;

	UiIcon(Context context, String kind, int color) {
		this.kind = kind;
		this.color = color;
		// Converts 24dp to pixels, and the +.5 rounds to nearest: at density 2.75, 66.0 + .5
		// truncates to 66.
		size = (int) (24 * context.getResources().getDisplayMetrics().density + .5f);
		// Gives the icon its intrinsic size even if the caller never sets bounds.
		setBounds(0, 0, size, size);
	}

	@Override public int getIntrinsicWidth() { return size; }
	@Override public int getIntrinsicHeight() { return size; }

	@Override public void draw(Canvas canvas) {
		// The saved count is restored at the end so the translate and scale don't leak to later
		// drawing on the canvas.
		int count = canvas.save();
		canvas.translate(getBounds().left, getBounds().top);
		// Maps grid units to pixels: with 48x48 bounds the scale is 2, so the point (4, 6) lands
		// at (8, 12).
		canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
		// Color and style are reset on each draw because some branches change them and the paint
		// is shared between draws; the alpha given to setAlpha is applied over the color's own.
		paint.setColor(color);
		// With color alpha 255 and alpha 128 the result is 128; with both at 128 it is 64.
		paint.setAlpha(Color.alpha(color) * alpha / 255);
		paint.setStyle(Paint.Style.STROKE);
		// The width is in grid units, so it scales with the bounds like the shapes do.
		paint.setStrokeWidth(1.7f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if (kind.equals("menu")) {
			for (int y : new int[]{6, 12, 18}) canvas.drawLine(4, y, 20, y, paint);
		} else if (kind.equals("bluetooth")) {
			Path path = new Path();
			path.moveTo(7, 7); path.lineTo(17, 17); path.lineTo(12, 22);
			path.lineTo(12, 2); path.lineTo(17, 7); path.lineTo(7, 17);
			canvas.drawPath(path, paint);
		} else if (kind.equals("remote")) {
			canvas.drawRoundRect(6, 2, 18, 22, 3, 3, paint);
			canvas.drawCircle(12, 8, 2, paint);
			canvas.drawLine(10, 15, 14, 15, paint);
			canvas.drawLine(10, 18, 14, 18, paint);
		} else if (kind.equals("phone")) {
			canvas.drawRoundRect(6, 2, 18, 22, 2, 2, paint);
			canvas.drawLine(10, 5, 14, 5, paint);
			canvas.drawCircle(12, 18.5f, .6f, paint);
		} else if (kind.equals("arrow")) {
			Path path = new Path();
			path.moveTo(9, 6); path.lineTo(15, 12); path.lineTo(9, 18);
			canvas.drawPath(path, paint);
		} else if (kind.equals("click")) {
			canvas.drawCircle(12, 12, 9, paint);
			canvas.drawCircle(12, 12, 5, paint);
		} else if (kind.equals("controls")) {
			for (int x : new int[]{5, 12, 19}) {
				canvas.drawLine(x, 3, x, 21, paint);
				// The middle knob sits lower, at 15, and the outer two sit at 8.
				int y = x == 12 ? 15 : 8;
				// Only the knob is filled; the stroke style comes back before the next line is
				// drawn.
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, 3, paint);
				paint.setStyle(Paint.Style.STROKE);
			}
		} else if (kind.equals("paw")) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawOval(7, 11, 17, 21, paint); canvas.drawOval(2, 7, 7, 13, paint);
			canvas.drawOval(6, 2, 11, 9, paint); canvas.drawOval(13, 2, 18, 9, paint);
			canvas.drawOval(18, 7, 23, 13, paint);
		} else if (kind.equals("course")) {
			Path path = new Path();
			path.moveTo(2, 5); path.quadTo(7, 3, 12, 7); path.quadTo(17, 3, 22, 5);
			path.lineTo(22, 20); path.quadTo(17, 18, 12, 21); path.quadTo(7, 18, 2, 20); path.close();
			canvas.drawPath(path, paint); canvas.drawLine(12, 7, 12, 21, paint);
		} else if (kind.equals("video")) {
			canvas.drawRoundRect(2, 6, 16, 18, 2, 2, paint);
			Path path = new Path();
			path.moveTo(16, 10); path.lineTo(22, 6); path.lineTo(22, 18); path.lineTo(16, 14);
			canvas.drawPath(path, paint);
		} else if (kind.equals("home")) {
			Path path = new Path();
			path.moveTo(2, 11); path.lineTo(12, 3); path.lineTo(22, 11);
			path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(19, 21); path.lineTo(19, 9);
			path.moveTo(10, 21); path.lineTo(10, 14); path.lineTo(14, 14); path.lineTo(14, 21);
			canvas.drawPath(path, paint);
		} else if (kind.equals("youtube")) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(1, 4, 23, 20, 5, 5, paint);
			// setColor replaces the alpha, so only the drawable alpha applies to the white
			// triangle, not the tint's alpha.
			paint.setColor(0xffffffff);
			paint.setAlpha(alpha);
			Path path = new Path();
			path.moveTo(10, 8); path.lineTo(16, 12); path.lineTo(10, 16); path.close();
			canvas.drawPath(path, paint);
		} else if (kind.equals("report")) {
			canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
			canvas.drawLine(9, 8, 15, 8, paint); canvas.drawLine(9, 12, 15, 12, paint);
			canvas.drawLine(9, 16, 13, 16, paint);
		} else {
			canvas.drawCircle(12, 12, 9, paint);
			canvas.drawLine(3, 12, 21, 12, paint);
			canvas.drawOval(8, 3, 16, 21, paint);
		}
		canvas.restoreToCount(count);
	}

	/**
	 * Only stored; it takes effect on the next draw.
	 */
	@Override public void setAlpha(int alpha) { this.alpha = alpha; }
	@Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
	/**
	 * Reported as translucent because most of the grid is left transparent.
	 */
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
