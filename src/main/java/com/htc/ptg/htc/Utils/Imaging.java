/*
 * Bitmap helpers for the UI, both drawing through Canvas with Porter-Duff modes. One masks a
 * bitmap to an oval filled with the app background color. The other decodes a resource and
 * recolors it while keeping its alpha. The background color is read once, when the class loads.
 */
package com.htc.ptg.htc.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.htc.ptg.R;
import com.htc.ptg.htc.PTGApplication;

public class Imaging {

    private static int BACKGROUND_COLOR = PTGApplication.getAppContext()
            .getResources().getColor(R.color.ap_background_color);

    /**
     * Recycles the input bitmap, so callers must not use it after the call. The oval fills the
     * full bounds, so a bitmap that is not square gives an ellipse.
     */
    public static Bitmap getCircleCroppedBitmap(Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectf = new RectF(rect);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        paint.setColor(BACKGROUND_COLOR);
        // Clears the new bitmap to transparent so everything outside the oval stays at alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(rectf, paint);
        // SRC_ATOP draws the source only where the oval already has alpha, so bitmap pixels
        // outside the oval are dropped.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();
        return output;
    }

    public static Bitmap getOverlayBitmap(int res_input, int overlay) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A mutable bitmap is needed because the Canvas draws into the decoded bitmap itself.
        opt.inMutable = true;
        Bitmap bm = BitmapFactory.decodeResource(PTGApplication
                .getAppContext().getResources(), res_input, opt);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // SRC_IN keeps each pixel's alpha and replaces its color, so the resource keeps its shape
        // but becomes a solid overlay color.
        canvas.drawColor(overlay, PorterDuff.Mode.SRC_IN);
        return bm;
    }

}
