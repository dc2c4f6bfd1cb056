/*
 * Draws an animated on/off switch. The colour of the rounded track, the size of its two labels and
 * the position of its knob all follow one progress value, ofFloat, which runs from 0 (off) to 1
 * (on). setChecked either runs a linear ValueAnimator between the two ends, whose updates store
 * the value and redraw, or jumps straight to the end value when the view is not attached or not
 * VISIBLE. Colours and text size come from the MySwitch styleable attributes, with fixed defaults.
 */
package com.cydara.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cydara.tv.R;
import com.cydara.util.Utils;

public class MySwitch extends View implements ValueAnimator.AnimatorUpdateListener {

    private static final float SWITCH_OFF = 0;
    private static final float SWITCH_ON = 1;
    private float txtSize;

    private Paint paint;
    private ValueAnimator animator;
    private boolean isInWindow;
    private boolean checked;
    /**
     * Progress read by onDraw; the animator keeps it between 0 and 1.
     */
    private float ofFloat = SWITCH_OFF;
    /**
     * Animation length: the value that Utils.scaleForPlatform returns for 100.
     */
    private long duration;
    private int colorOn;
    private int colorOff;

    public MySwitch(Context context) {
        this(context, null);
    }

    public MySwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        duration = Utils.scaleForPlatform(100);
        colorOn = 0xff3fb4ff;
        // Indices 0, 1 and 2 of the styleable are read as the on colour, the off colour and the
        // text size; the read value replaces the colorOn set just above.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MySwitch);
        colorOff = array.getColor(1, 0xff0063a3);
        colorOn = array.getColor(0, 0xff3fb4ff);
        txtSize = array.getDimension(2, context.getResources().getDimension(R.dimen.x20));
        array.recycle();
        //这里我们设置开起动画和关闭动画
        // start-->ofFloat(0,1)   end--》ofFloat(1,0)
        animator = ValueAnimator.ofFloat(SWITCH_OFF, SWITCH_ON);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        animator.addUpdateListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 1绘制背景
        int h = canvas.getHeight();
        int w = canvas.getWidth();
        // Each channel moves linearly from the off colour to the on colour. With the defaults
        // 0063a3 and 3fb4ff at ofFloat 0.5, and after truncation, red is 0+31, green is 99+40 and
        // blue is 163+46.
        int curRed = (int) ((Color.red(colorOn) - Color.red(colorOff)) * ofFloat);
        int curGreen = (int) ((Color.green(colorOn) - Color.green(colorOff)) * ofFloat);
        int curBlue = (int) ((Color.blue(colorOn) - Color.blue(colorOff)) * ofFloat);
        int curColor = Color.rgb(Color.red(colorOff) + curRed
                , Color.green(colorOff) + curGreen, Color.blue(colorOff) + curBlue);
        paint.setColor(curColor);
        RectF rectF = new RectF(0, 0, w, h);
        canvas.drawRoundRect(rectF, h / 2.0f, h / 2.0f, paint);
        //画开字
        paint.setColor(Color.WHITE);
        // The on label grows with ofFloat while the off label shrinks, so at either end one label
        // is drawn at full size and the other at size 0.
        float openTxtSize = txtSize * ofFloat;
        paint.setTextSize(openTxtSize);
        canvas.drawText("开", w / 4.0f + 4, h / 2.0f + paint.getFontMetrics().bottom + 2, paint);
        //画关字
        float closeTxtSize = txtSize * (1 - ofFloat);
        paint.setTextSize(closeTxtSize);
        canvas.drawText("关", w * 3 / 4.0f - 4, h / 2.0f + paint.getFontMetrics().bottom + 2, paint);
        //画圆
        float radius = h / 2.0f;
        float cy = radius;
        // The knob centre slides from radius to w - radius; on a 100x40 view it moves from x 20
        // when off to x 80 when on. Its radius is 3 px less than half the height, so a ring of
        // track colour shows around it.
        float cx = radius + (w - radius * 2) * ofFloat;
        canvas.drawCircle(cx, cy, (h - 6) / 2.0f, paint);
    }

    /**
     * 设置是否开
     */
    public void setChecked(boolean but) {
        // Does nothing if the state is unchanged. When animating, ofFloat is first set to the
        // starting end, so drawing begins from that end rather than from any value left over from
        // an earlier animation.
        if (checked != but) {
            checked = but;
            if (isVisible() && checked) {
                ofFloat = SWITCH_OFF;
                animator.setFloatValues(SWITCH_OFF, SWITCH_ON);
                start();
            } else if (isVisible() && !checked) {
                ofFloat = SWITCH_ON;
                animator.setFloatValues(SWITCH_ON, SWITCH_OFF);
                start();
            } else {
                // When the view is not attached or not VISIBLE, no animation runs and the value
                // jumps straight to the end. This branch does not call invalidate, so the new
                // state appears on the next draw.
                if (checked) {
                    ofFloat = SWITCH_ON;
                } else {
                    ofFloat = SWITCH_OFF;
                }
            }
        }
    }

    /**
     * Needs both attachment and VISIBLE; only this view's own visibility is checked, not its
     * parents'.
     */
    private boolean isVisible() {
        return isInWindow && getVisibility() == VISIBLE;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isInWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isInWindow = false;
    }

    /*start,stop,isRunning 方法*/
    private void start() {
        animator.start();
    }

    private void stop() {
        animator.end();
    }

    private boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Stores the current value and requests a redraw; this is how animation frames reach
        // onDraw.
        ofFloat = (float) animation.getAnimatedValue();
        invalidate();
    }

}
