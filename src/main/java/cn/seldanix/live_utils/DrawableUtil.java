package cn.seldanix.live_utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtil {

	/**
	 * 创建圆角矩形
	 * 
	 * @param radius
	 *            边框圆角
	 * @param color
	 *            圆角矩形填充色
	 * @return drawable对象
	 */
	public static Drawable createCornerDrawable(int radius, int color) {

		// A stroke size of -1 leaves the stroke unset, so only the filled rounded rectangle is
		// drawn.
		return createShapeDrawable(-1, radius, -1, color);
	}

	/**
	 * 新建一个Drawable
	 * 
	 * @param strokeSize
	 *            边框宽度
	 * @param radius
	 *            边框圆角
	 * @param strokeColor
	 *            边框颜色
	 * @param fillColor
	 *            填充颜色
	 * 
	 * @return drawable对象
	 */
	public static Drawable createShapeDrawable(int strokeSize, int radius,
			int strokeColor, int fillColor) {
		// -1 means "not set" for every argument. -1 is also opaque white (0xFFFFFFFF), so that
		// color cannot be chosen here.
		GradientDrawable gd = new GradientDrawable();

		if (fillColor != -1)
			gd.setColor(fillColor);
		if (radius != -1)
			gd.setCornerRadius(radius);

		if (strokeSize != -1 && strokeColor != -1) {
			gd.setStroke(strokeSize, strokeColor);
		}

		return gd;
	}

}
