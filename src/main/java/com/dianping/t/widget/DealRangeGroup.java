/*
 * A radio group for picking a distance range (500, 1000, 2000 or 5000 metres, or 0 for the whole
 * city), plus static helpers that convert between that int and DPObject "Pair" records with ID,
 * Name and Type fields. onFinishInflate finds the five buttons, makes this view their click
 * listener, loads the normal and selected top drawables and then applies any type stored before
 * inflation. A click goes through setRangeType, which moves the selected drawable from the
 * previous button to the new one, and then tells the listener the current type. The static helpers
 * touch no views and can be called without an instance.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.util.DPUtils;

public class DealRangeGroup extends RadioGroup implements View.OnClickListener {

	/**
	 * Each constant is also its distance in metres. The 0 value is the default of mCurRangeType,
	 * so a group that is never given a type starts on rangeAll.
	 */
	public static final int RANGEALL = 0;
	public static final int RANGE500 = 500;
	public static final int RANGE1K = 1000;
	public static final int RANGE2K = 2000;
	public static final int RANGE5K = 5000;

	private int mCurRangeType;
	private OnRangeSelChangeListener mListener;
	/**
	 * This is the button that currently shows mSelected as its top drawable. setRangeType puts
	 * mNormal back on it before it picks another button.
	 */
	private RadioButton mLastSel;
	private Drawable mNormal;
	private Drawable mSelected;
	private RadioButton range500;
	private RadioButton range1k;
	private RadioButton range2k;
	private RadioButton range5k;
	private RadioButton rangeAll;
	private View lastDivider;

	public DealRangeGroup(Context context) {
		super(context);
	}

	public DealRangeGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		range500 = (RadioButton) findViewById(R.id.range_500);
		range500.setOnClickListener(this);
		range1k = (RadioButton) findViewById(R.id.range_1k);
		range1k.setOnClickListener(this);
		range2k = (RadioButton) findViewById(R.id.range_2k);
		range2k.setOnClickListener(this);
		range5k = (RadioButton) findViewById(R.id.range_5k);
		range5k.setOnClickListener(this);
		rangeAll = (RadioButton) findViewById(R.id.range_all);
		rangeAll.setOnClickListener(this);
		lastDivider = findViewById(R.id.last_divider);
		
		// setCompoundDrawables uses whatever bounds a drawable already has, so both drawables are
		// sized once here to their intrinsic width and height.
		mNormal = getContext().getResources().getDrawable(R.drawable.range_radio_normal);
		mNormal.setBounds(0, 0, mNormal.getIntrinsicWidth(), mNormal.getIntrinsicHeight());
		mSelected = getContext().getResources().getDrawable(R.drawable.range_radio_pressed);
		mSelected.setBounds(0, 0, mSelected.getIntrinsicWidth(), mSelected.getIntrinsicHeight());

		// This applies a type that was set through setRangeType before inflation, while the
		// buttons were still null.
		setRangeType(mCurRangeType);
	}

	/**
	 * The null checks make this a no-op before inflation. Afterwards it hides the whole-city
	 * button and its divider, and re-pads range5k to 20dp at top and bottom and 10dp on the right.
	 */
	public void disableAllCity() {
		if (lastDivider != null) {
			lastDivider.setVisibility(View.GONE);
		}
		if (rangeAll != null) {
			rangeAll.setVisibility(View.GONE);
		}
		
		if (range5k != null) {
			range5k.setPadding(0, DPUtils.dip2px(getContext(), 20), DPUtils.dip2px(getContext(), 10), DPUtils.dip2px(getContext(), 20));
		}
	}

	/**
	 * The type is stored even when range500 is still null, so onFinishInflate can apply it later.
	 * setChecked on a child lets RadioGroup uncheck the other buttons. For a value outside the
	 * constants, such as 300, the type is stored and the old button drops its selected drawable,
	 * but no new button is checked and mLastSel stays on the old button.
	 */
	public void setRangeType(int type) {
		mCurRangeType = type;
		if (range500 == null) {
			return;
		}

		if (mLastSel != null) {
			mLastSel.setCompoundDrawables(null, mNormal, null, null);
		}
		if (mCurRangeType == RANGE500) {
			range500.setChecked(true);
			mLastSel = range500;
		} else if (mCurRangeType == RANGE1K) {
			range1k.setChecked(true);
			mLastSel = range1k;
		} else if (mCurRangeType == RANGE2K) {
			range2k.setChecked(true);
			mLastSel = range2k;
		} else if (mCurRangeType == RANGE5K) {
			range5k.setChecked(true);
			mLastSel = range5k;
		} else if (mCurRangeType == RANGEALL) {
			rangeAll.setChecked(true);
			mLastSel = rangeAll;
		} else {
			return;
		}
		if (mLastSel != null) {
			mLastSel.setCompoundDrawables(null, mSelected, null, null);
		}
	}

	public int getRangeType() {
		return mCurRangeType;
	}

	public void setOnRangeSelChangeListener(OnRangeSelChangeListener l) {
		mListener = l;
	}

	/**
	 * The listener fires on every click, even when the already selected range is clicked again. It
	 * receives mCurRangeType after the update.
	 */
	@Override
	public void onClick(View v) {

		if (v == range500) {
			setRangeType(RANGE500);

		} else if (v == range1k) {
			setRangeType(RANGE1K);

		} else if (v == range2k) {
			setRangeType(RANGE2K);

		} else if (v == range5k) {
			setRangeType(RANGE5K);

		} else if (v == rangeAll) {
			setRangeType(RANGEALL);

		}
		if (mListener != null) {
			mListener.onRangeSelChanged(mCurRangeType);
		}
	}

	public interface OnRangeSelChangeListener {
		public void onRangeSelChanged(int rangeType);
	}

	/**
	 * The ID is the metre value as a string and Name is the display label. Any type outside the
	 * five constants falls back to the 2 km pair, so -1 gives ID "2000" and Type RANGE2K.
	 */
	public static DPObject rangeTypeToPair(int rangeType) {
		DPObject dpPair = new DPObject("Pair");
		if (rangeType == RANGE500) {
			return dpPair.edit().putString("ID", "500").putString("Name", "500m").putInt("Type", RANGE500).generate();
		} else if (rangeType == RANGE1K) {
			return dpPair.edit().putString("ID", "1000").putString("Name", "1km").putInt("Type", RANGE1K).generate();
		} else if (rangeType == RANGE2K) {
			return dpPair.edit().putString("ID", "2000").putString("Name", "2km").putInt("Type", RANGE2K).generate();
		} else if (rangeType == RANGE5K) {
			return dpPair.edit().putString("ID", "5000").putString("Name", "5km").putInt("Type", RANGE5K).generate();
		} else if (rangeType == RANGEALL) {
			return dpPair.edit().putString("ID", "0").putString("Name", "全城").putInt("Type", RANGEALL).generate();
		} else {
			return dpPair.edit().putString("ID", "2000").putString("Name", "2km").putInt("Type", RANGE2K).generate();
		}
	}

	/**
	 * Pairs are ordered by ascending distance with the whole city last. Each call builds five new
	 * objects.
	 */
	public static DPObject[] getRangePairs() {
		DPObject[] dpPairs = new DPObject[5];
		dpPairs[0] = new DPObject("Pair").edit().putString("ID", "500").putString("Name", "500m").putInt("Type", RANGE500).generate();
		dpPairs[1] = new DPObject("Pair").edit().putString("ID", "1000").putString("Name", "1km").putInt("Type", RANGE1K).generate();
		dpPairs[2] = new DPObject("Pair").edit().putString("ID", "2000").putString("Name", "2km").putInt("Type", RANGE2K).generate();
		dpPairs[3] = new DPObject("Pair").edit().putString("ID", "5000").putString("Name", "5km").putInt("Type", RANGE5K).generate();
		dpPairs[4] = new DPObject("Pair").edit().putString("ID", "0").putString("Name", "全城").putInt("Type", RANGEALL).generate();
		return dpPairs;
	}

	/**
	 * Returns -1 for a null pair. Otherwise the ID is rounded up to the next bucket: for example,
	 * 700 gives RANGE1K and 5000 gives RANGE5K. Anything above 5000, zero or negative gives RANGEALL.
	 */
	public static int pairToRangeType(DPObject pair) {
		if (pair == null) {
			return -1;
		}
		String id = pair.getString("ID");
		// An ID that cannot be parsed stays 0, which the chain below maps to RANGEALL.
		int rangeType = 0;
		// A null ID also makes parseInt throw NumberFormatException, so a missing ID ends as
		// RANGEALL too.
		try {
			rangeType = Integer.parseInt(id);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		if (rangeType <= 0) {
			return RANGEALL;
		} else if (rangeType <= 500) {
			return RANGE500;
		} else if (rangeType <= 1000) {
			return RANGE1K;
		} else if (rangeType <= 2000) {
			return RANGE2K;
		} else if (rangeType <= 5000) {
			return RANGE5K;
		} else {
			return RANGEALL;
		}
	}
}
