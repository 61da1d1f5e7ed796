/*
 * Draws a two-colour horizontal bar: setProgress stores the value and invalidates the view, and
 * onDraw fills that share of the width.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tc.ys.sanya.R;

/**
 * A flat bar filled to a percentage.
 */
public class TCProgressBar extends View {
	private final Paint backgroundPaint = new Paint();
	private final Paint progressPaint = new Paint();
	/**
	 * Starts at 0, so a new bar shows only the background.
	 */
	private float percent;

	public TCProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(getResources().getColor(R.color.progress_background));
		progressPaint.setColor(getResources().getColor(R.color.progress_foreground));
	}

	/** 0 to 100. */
	public void setProgress(float percent) {
		this.percent = percent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		// Example: width 200 and percent 35 fill pixels 0 to 70.
		canvas.drawRect(0, 0, getWidth() * percent / 100, getHeight(), progressPaint);
	}
}
