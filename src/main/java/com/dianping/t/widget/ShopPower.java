/*
 * Draws a row of star images for a score. setPower stores the score, and refresh rebuilds the
 * stars from max, step and the PowerType weights, where a full star is worth two steps and a half
 * star one.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dianping.t.R;
import com.dianping.util.DPUtils;

public class ShopPower extends LinearLayout {

	private int max = 50;
	private int step = 5;
	private int power;

	public ShopPower(Context context) {
		this(context, null, 0);
	}

	public ShopPower(Context context, int power) {
		this(context, null, power);
	}

	public ShopPower(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShopPower(Context context, AttributeSet attrs, int power) {
		super(context, attrs);
		this.power = power;
		refresh();
	}

	private void refresh() {
		// With the defaults, 50 / 5 / 2 gives five stars. Power is counted in steps, so power 35
		// is 7 steps: three full stars use 6, one half star uses 1 and the last star is empty.
		// Power above max still draws only five stars, and zero or negative power draws all empty
		// stars.
		int total = this.max / this.step / PowerType.FULL_STAR.getValue();
		int leftPower = this.power / this.step;

		// Old stars are removed first, so repeated setPower calls do not stack images.
		this.removeAllViews();
		PowerType currentPowerType;

		for (int i = 0; i < total; i++) {
			if (leftPower >= PowerType.FULL_STAR.getValue()) {
				currentPowerType = PowerType.FULL_STAR;
				leftPower -= PowerType.FULL_STAR.getValue();
			} else if (leftPower >= PowerType.HALF_STAR.getValue()) {
				currentPowerType = PowerType.HALF_STAR;
				leftPower -= PowerType.HALF_STAR.getValue();
			} else {
				currentPowerType = PowerType.EMPTY_STAR;
				leftPower -= PowerType.EMPTY_STAR.getValue();
			}

			ImageView image = getStarView(currentPowerType);
			if (image != null)
				this.addView(image);
		}
	}

	public ImageView getStarView(PowerType type) {
		ImageView view = new ImageView(getContext());
		Drawable drawable;
		if (type == PowerType.FULL_STAR)
			drawable = getResources().getDrawable(R.drawable.power_full_star);
		else if (type == PowerType.HALF_STAR)
			drawable = getResources().getDrawable(R.drawable.power_half_star);
		else
			drawable = getResources().getDrawable(R.drawable.power_empty_star);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, DPUtils.dip2px(getContext(), 1), 0);
		view.setLayoutParams(lp);
		view.setImageDrawable(drawable);
		return view;
	}

	public int getMax() {
		return max;
	}

	/**
	 * New max or step values take effect only at the next setPower, since these setters do not
	 * call refresh.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
		refresh();
	}

	public static enum PowerType {
		FULL_STAR(2), HALF_STAR(1), EMPTY_STAR(0);
		int value;

		private PowerType(int power) {
			this.value = power;
		}

		public int getValue() {
			return this.value;
		}
	}
}
