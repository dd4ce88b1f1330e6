/*
 * Draws the touchpad pointer bitmap at one or two positions. Each call replaces the position array
 * and calls invalidate, and onDraw paints one bitmap per x,y pair with its top-left at that point;
 * remove empties the array so nothing is drawn.
 */
package chois.xpresenter.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import chois.xpresenter.R;

/**
 * Finger pointer of the touchpad. Each moveBitmap call places the pointer image with its top-left
 * at the given points and redraws; remove() clears it.
 */
public class CustomView extends View {

	private Bitmap pointer;
	/**
	 * Flat x,y pairs, replaced whole on each call rather than changed in place; an empty array
	 * draws nothing.
	 */
	private float[] points = new float[0];

	public CustomView(Context context) {
		super(context);
		pointer = BitmapFactory.decodeResource(getResources(), R.drawable.pt_touch);
	}

	public void moveBitmap(float x, float y) {
		points = new float[] { x, y };
		invalidate();
	}

	public void moveBitmap(float x0, float y0, float x1, float y1) {
		points = new float[] { x0, y0, x1, y1 };
		invalidate();
	}

	public void remove() {
		points = new float[0];
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Steps through pairs; the i + 1 bound skips a lone trailing value. With four values the
		// bitmap is drawn at (x0, y0) and at (x1, y1).
		for (int i = 0; i + 1 < points.length; i += 2) {
			canvas.drawBitmap(pointer, points[i], points[i + 1], null);
		}
	}
}
