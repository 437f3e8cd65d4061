/*
 * Bitmap helpers for the app's images: converting drawables, grayscale, rounded corners, raw pixel
 * bytes, and stamping a text mark. Both the "FREE" mark and the choice of custom logo depend on
 * KeyGen.get().llave_activa(), and logo() loads the file FileManager.logo() points to. Methods
 * that change pixels draw into a new or copied bitmap and return it, leaving the input unchanged.
 */
package com.belviria.movil.movilpost.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Clase que define todas las operaciones de las imagenes
 *
 */
public class ImageUtils {

    /**
     * A BitmapDrawable returns its own bitmap, not a copy, so edits to the result also affect the
     * drawable. Any other drawable is drawn into a new ARGB_8888 bitmap of the given size, or 1x1
     * when either dimension is not positive, as with drawables that report no intrinsic size (-1).
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if(width > 0 && height > 0)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        else
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Saturation 0 in a colour matrix removes colour while keeping alpha; the output has the
     * source's size.
     */
    public static Bitmap toGrayscale(Bitmap srcBmp){
        int height = srcBmp.getHeight();
        int width = srcBmp.getWidth();
        Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(srcBmp, 0, 0,paint);
        return dstBmp;
    }

    public static Bitmap free(Bitmap bitmap) {
        // The "FREE" mark is added only when KeyGen.get().llave_activa() is false.
        if (KeyGen.get().llave_activa())
            return bitmap;
        return drawTextToBitmap(bitmap, "FREE");
    }

    /**
     * The bitmap is copied as mutable because a Canvas needs a mutable bitmap, and a null config
     * falls back to ARGB_8888. Text size is 18 scaled by screen density. x places the text's
     * measured width against the right edge, and the baseline sits a third of the text height
     * above the bottom, e.g. a 300 px tall bitmap with 36 px text bounds gets y = 288.
     */
    public static Bitmap drawTextToBitmap(Bitmap bitmap, String text) {
        Resources resources = App.getAppResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = bitmap.getConfig();

        if (bitmapConfig == null)
            bitmapConfig = Bitmap.Config.ARGB_8888;

        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFakeBoldText(true);
        paint.setColor(Color.parseColor("#EF5350"));
        paint.setTextSize((int) (18 * scale));
        paint.setShadowLayer(2f, 0f, 2f, Color.BLACK);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        float x = (bitmap.getWidth() - bounds.width());
        float y = (bitmap.getHeight() - bounds.height()/3);

        canvas.drawText(text, x, y, paint);

        return bitmap;
    }

    public static void logo(ImageView imageView) {
        File imagen = FileManager.logo();
        // The custom logo is shown only when its file exists and the key is active; otherwise the
        // bundled splash logo is used.
        if (imagen.exists() && KeyGen.get().llave_activa()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagen.getAbsolutePath()));
        } else {
            imageView.setImageResource(R.mipmap.splash_logo);
        }
    }

    /**
     * A rounded rectangle is drawn first as an opaque mask, then SRC_IN keeps the bitmap's pixels
     * only where the mask is; the paint colour matters only for its alpha.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static byte[] resToByteArray(int id) {
        return bitmapToByteArray(bitmap(id));
    }

    public static Bitmap bitmap(int id) {
        return BitmapFactory.decodeResource(App.getAppResources(), id);
    }

    /**
     * Returns the raw pixels in the bitmap's own config, with no header or compression; the buffer
     * holds rowBytes times height, so any row padding is included.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
