/*
 * Shows network speed as a gauge. onDraw draws a scale bitmap at the centre, and a separate
 * pointer child view is rotated around that same centre; optional speed labels and a caption under
 * the scale are drawn as well. setNetSpeed maps 0 to 8 MiB onto a 236-degree sweep from -118 to
 * +118 degrees and animates the pointer to that angle, while setText changes the caption and
 * redraws. Sizes come from dimension resources: one set when METV.isToC() is true, another
 * otherwise, and only the second set also draws the five MB/s labels.
 */
package com.cydara.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydara.tv.METV;
import com.cydara.tv.R;

public class NetSpeedView extends RelativeLayout {

    /**
     * Speed at which the pointer reaches the right end of the sweep: 8 * 1024 * 1024 = 8388608, in
     * the same unit as the value passed to setNetSpeed.
     */
    private static final long MAX_SPEED = 8 * 1024 * 1024;//8M

    private float _PointerWidth;
    private float _PointerHeight;
    private int _DefaultWidth;
    private int _DefaultHeight;
    private float _ScaleWidth;

    private float _ScaleHeight;
    /**
     * Height of the visible part of the scale, measured from its top; used to place the 0 and 8
     * labels and the caption.
     */
    private float _ScaleRealHeight;

    private Paint _Paint;
    private Bitmap _Scale;
    private View _Pointer;
    private long _NetSpeed;
    private String _Text;

    public NetSpeedView(Context context) {
        this(context, null, 0);
    }

    public NetSpeedView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetSpeedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (METV.isToC()) {
            _PointerWidth = getResources().getDimension(R.dimen.x256);
            _PointerHeight = getResources().getDimension(R.dimen.x256);
            _DefaultWidth = (int) getResources().getDimension(R.dimen.x256);
            _DefaultHeight = (int) getResources().getDimension(R.dimen.x256);
            _ScaleWidth = getResources().getDimension(R.dimen.x256);
            _ScaleHeight = getResources().getDimension(R.dimen.x256);
            _ScaleRealHeight = getResources().getDimension(R.dimen.x191);
        } else {
            _PointerWidth = getResources().getDimension(R.dimen.x184);
            _PointerHeight = getResources().getDimension(R.dimen.x184);
            _DefaultWidth = (int) getResources().getDimension(R.dimen.x382);
            _DefaultHeight = (int) getResources().getDimension(R.dimen.x328);
            _ScaleWidth =  getResources().getDimension(R.dimen.x258);
            _ScaleHeight = getResources().getDimension(R.dimen.x258);
            _ScaleRealHeight = getResources().getDimension(R.dimen.x191);
        }

        // 画笔
        _Paint = new Paint();
        _Paint.setAntiAlias(true);
        _Paint.setTextSize(getResources().getDimension(R.dimen.x20));

        // 指针
        _Pointer = new View(context);
        _Pointer.setBackgroundResource(R.mipmap.net_zhizhen);
        LayoutParams params = new LayoutParams((int) _PointerWidth, (int) _PointerHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(_Pointer, params);
        // 指针默认指向0
        _Pointer.setRotation(-118);

        // 刻度
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = (int) _ScaleHeight;
        options.outWidth = (int) _ScaleWidth;
        _Scale = BitmapFactory.decodeResource(getResources(), R.mipmap.net_kedu, options);

        // If the decoded bitmap is not _ScaleHeight tall, a matrix rescales it to about
        // _ScaleWidth by _ScaleHeight, so onDraw can centre it using those sizes.
        if (_Scale.getHeight() != (int) _ScaleHeight) {

            float scaleWidth = _ScaleWidth / _Scale.getWidth();// 缩放比例
            float scaleHeight = _ScaleHeight / _Scale.getHeight();// 缩放比例

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            _Scale = Bitmap.createBitmap(_Scale, 0, 0, _Scale.getWidth(), _Scale.getHeight(), matrix, true);
        }

        // 最终显示
        setWillNotDraw(false);

        // 设置最小宽高
        setMinimumWidth(_DefaultWidth);
        setMinimumHeight(_DefaultHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre of the clip bounds is used as the gauge centre, which lines up with the
        // pointer placed by CENTER_IN_PARENT.
        int x = canvas.getClipBounds().centerX();
        int y = canvas.getClipBounds().centerY();

        float top = y - _ScaleHeight / 2;
        float left = x - _ScaleWidth / 2;
        canvas.drawBitmap(_Scale, left, top, _Paint);

        //画数字
        if (!METV.isToC()) {
            _Paint.setTextAlign(Paint.Align.CENTER);
            _Paint.setColor(0x99ffffff);
            //top
            canvas.drawText("4MB/s", x, y - _ScaleHeight / 2 - 10, _Paint);
            //left
            left = x - _ScaleWidth / 2;
            // Baseline for the 0 and 8 labels: the scale's top plus _ScaleRealHeight, which is the
            // bottom of its visible part.
            float bottom =  (y + _ScaleRealHeight - _ScaleHeight / 2);
            // Right-aligned text ends at the scale's left edge; the left-aligned 8MB/s label below
            // starts at its right edge.
            _Paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("0MB/s", left, bottom, _Paint);
            //leftTop
            top = y - _ScaleHeight / 4;
            // The 2 and 6 labels sit 30 degrees above the horizontal on a circle of radius
            // _ScaleWidth/2. Their x offset is r*cos30 = (_ScaleWidth/4)*sqrt(3), and their y
            // offset is r*sin30, which the code takes as _ScaleHeight/4.
            float leftTopX = (float) (x - _ScaleWidth / 4 * Math.sqrt(3));
            canvas.drawText("2MB/s", leftTopX, top, _Paint);
            //right
            _Paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("8MB/s", x + _ScaleWidth / 2, bottom, _Paint);
            //rightTop
            float rightTopX = (float) (x + _ScaleWidth / 4 * Math.sqrt(3));
            canvas.drawText("6MB/s", rightTopX, top, _Paint);
        }
        //画文本
        if (null != _Text) {
            _Paint.setTextAlign(Paint.Align.CENTER);
            _Paint.setColor(0xffffffff);
            // The top of the font metrics is negative, so subtracting it moves the baseline down
            // by the ascent. This puts the top of the text about 5 px below the visible scale.
            float baseLine = y + (_ScaleRealHeight - _ScaleHeight / 2) - _Paint.getFontMetrics().top + 5;
            canvas.drawText(_Text, x, baseLine, _Paint);
        }
    }

    /**
     * 设置文本
     */
    public void setText(String text) {
        _Text = text;
        invalidate();
    }

    /***
     * 设置刻度显示
     *
     * @param speed 网络速度
     */
    public void setNetSpeed(long speed) {
        _NetSpeed = speed;

        // 刻度旋转角度(0-8M)，按整数计算
        float scalePer;

        // At or above MAX_SPEED the pointer is held at 236; below that, long division gives whole
        // degrees. For example, 4194304 (4 MiB) gives 236*4194304/8388608 = 118, which after the
        // -118 offset points straight up at the 4MB/s label; 2 MiB gives 59, a rotation of -59.
        if (_NetSpeed >= MAX_SPEED) {
            scalePer = 236;
        } else {
            scalePer = 236L * speed / MAX_SPEED;
        }

        // 旋转
        _Pointer.animate().rotation(scalePer - 118).setDuration(1000).start();
    }
}
