package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class TextBadgeRenderer {
    private final float density;

    public TextBadgeRenderer(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns a copy of the bitmap with a red round badge in its top right corner, holding the
     * text in white at textSize dp.
     */
    public Bitmap drawBadgeText(Bitmap bitmap, String text, int textSize) {
        // Drawing happens on a mutable copy, so the caller's bitmap stays as it was.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        float size = textSize * density;
        // The circle has radius size and its centre is size in from the top and right, so it
        // touches both edges. For example, width 100 and size 20 put the centre at (80, 20).
        float x = result.getWidth() - size;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(x, size, size, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of ascent plus descent centres the text
        // vertically on the circle's centre.
        canvas.drawText(text, x, size - (paint.descent() + paint.ascent()) / 2, paint);
        return result;
    }
}
