/*
 * Keeps the RadioButton children of a grid mutually exclusive. After every layout pass, build
 * collects the direct RadioButton children and attaches the grid as their click listener. onClick
 * checks the tapped button, unchecks the rest and reports the tap through the grid's own
 * OnItemClickListener.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import java.util.ArrayList;

public class RadioButtonGridView extends GridView
		implements View.OnClickListener {

	private ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
	private OnItemClickListener onItemClickListener;

	public RadioButtonGridView(Context context) {
		this(context, null, 0);
	}

	public RadioButtonGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadioButtonGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMyOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after each layout so that buttons added since the last pass are picked up.
		build();
	}

	/**
	 * Children that are not RadioButtons are skipped. When the grid has no children, the list from
	 * the previous pass is kept.
	 */
	private void build() {
		int count = getChildCount();
		if (count > 0) {
			radioButtons.clear();
			for (int i = 0; i < count; i++) {
				View view = getChildAt(i);

				if (!(view instanceof RadioButton)) {
					continue;
				}

				RadioButton radioButton = (RadioButton) view;

				radioButton.setOnClickListener(this);
				radioButtons.add(radioButton);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view instanceof RadioButton) {
			RadioButton selectedRaidoButton = (RadioButton) view;
			selectedRaidoButton.setChecked(true);

			// Buttons are compared by identity, so only the exact tapped instance stays checked.
			for (RadioButton radioButton : radioButtons ) {
				if (radioButton == selectedRaidoButton ) {
					continue;
				}

				radioButton.setChecked(false);
			}

			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(RadioButtonGridView.this, selectedRaidoButton);
			}
		}
	}

	public interface OnItemClickListener {

		public void onItemClick(RadioButtonGridView radioButtonGroup, RadioButton radioButton);
	}
}
