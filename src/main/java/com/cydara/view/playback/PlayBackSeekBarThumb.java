/*
 * A Drawable used as the playback seek bar's thumb: it paints a marker centred on its bounds and
 * the current text below it. The constructor picks one of two looks from METV.isToC(): a bitmap
 * with 20-unit text, or a drawn triangle with 14-unit text. All offsets scale with the activity's
 * sizeRatio. setText must be called before the first draw, because draw passes the text straight
 * to drawText.
 */
package com.cydara.view.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

/**
 * 回看SeekBar拖动对象
 */

public class PlayBackSeekBarThumb extends Drawable {


    private Paint paint;

    private MainActivity activity;

    private String text;

    private float sizeRatio;
    private Bitmap thumbBitmap;
    private int bitmapWidth;
    private int bitmapHeight;

    public PlayBackSeekBarThumb(MainActivity activity) {
        this.activity = activity;
        sizeRatio = this.activity.getSizeRatio();

        // One Paint is shared by the bitmap, the triangle and the text. Centre alignment makes the
        // drawText x coordinate the middle of the text.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        if (METV.isToC()) {
            thumbBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.thumb);
            // The bitmap is drawn at these dimension-resource sizes rather than its own pixel
            // size.
            bitmapWidth = (int) this.activity.getResources().getDimension(R.dimen.x24);
            bitmapHeight = (int) this.activity.getResources().getDimension(R.dimen.y22);

            paint.setTextSize(20f * sizeRatio);
        } else {
            paint.setTextSize(14f * sizeRatio);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (METV.isToC()) {
            //画bitmap
            Rect r = new Rect(getBounds().centerX() - bitmapWidth / 2, getBounds().centerY() - bitmapHeight / 2, getBounds().centerX() + bitmapWidth / 2, getBounds().centerY() + bitmapHeight / 2);
            canvas.drawBitmap(thumbBitmap, null, r, paint);
        } else {
            //画一个三角形表示选中的位置
            Path path = new Path();
            // The upward triangle has its apex 43 units below the top and its base at 59 units, 26
            // units wide. At sizeRatio 1 the base runs from centreX-13 to centreX+13.
            path.moveTo(getBounds().centerX(), getBounds().top + 43f * sizeRatio);
            path.lineTo(getBounds().centerX() + 13f * sizeRatio, getBounds().top + 59f * sizeRatio);
            path.lineTo(getBounds().centerX() - 13f * sizeRatio, getBounds().top + 59f * sizeRatio);
            path.close();
            canvas.drawPath(path, paint);
        }

        //写入选中时间
        canvas.drawText(text, getBounds().centerX(), getBounds().top + 76f * sizeRatio, paint);
    }

    /**
     * Alpha and colour filters are ignored; the paint keeps its own settings.
     */
    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Only parts of the bounds are painted, so the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (80f * sizeRatio);
    }

    @Override
    public int getIntrinsicWidth() {
        // The fragment halves this width to centre the thumb; 100 units gives 150 pixels at
        // sizeRatio 1.5.
        return (int) (100f * sizeRatio);
    }

    public void setText(String text) {
        this.text = text;
    }
}
