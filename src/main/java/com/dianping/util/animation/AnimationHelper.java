/*
 * Runs the swap as two chained half turns of the Turn animation. The first half turns the shown
 * fragment's view away. When it ends, a transaction hides that fragment and shows the other, and
 * the second half turns the new view in. The listener hears onAnimationStart before the first half
 * and onAnimationEnd after the second; onAnimationCancel and onAnimationRepeat are never called
 * here.
 */
package com.dianping.util.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Swaps two fragments of one activity with a turn about the vertical axis: the shown one turns
 * away, then the hidden one is shown and turns in.
 */
public class AnimationHelper {

	/**
	 * Each half lasts 250 ms, so a full swap takes 500 ms.
	 */
	private static final int HALF_TURN_MS = 250;

	private final FragmentActivity activity;

	private AnimationHelper(FragmentActivity activity) {
		this.activity = activity;
	}

	public static AnimationHelper createInstance(FragmentActivity activity) {
		return new AnimationHelper(activity);
	}

	public void rotate3dFragment(final Fragment from, final Fragment to, final AnimatorListener listener) {
		// Ends at 90 degrees, where the view is edge-on and so invisible.
		Animation out = new Turn(0, 90, from.getView());
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation a) {
				// commitAllowingStateLoss avoids an exception if state was already saved.
				// executePendingTransactions shows the fragment before its turn starts.
				activity.getSupportFragmentManager().beginTransaction().hide(from).show(to).commitAllowingStateLoss();
				activity.getSupportFragmentManager().executePendingTransactions();
				// Starts edge-on from the opposite side, so the new view seems to be the other
				// face of the old.
				Animation in = new Turn(-90, 0, to.getView());
				in.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationEnd(Animation a) {
						listener.onAnimationEnd();
					}
				});
				to.getView().startAnimation(in);
			}
		});
		listener.onAnimationStart();
		from.getView().startAnimation(out);
	}

	/** Turns a view about its vertical centre line from one angle to another. */
	private static class Turn extends Animation {

		private final float fromDegrees, toDegrees;
		private final View view;
		private final Camera camera = new Camera();

		Turn(float fromDegrees, float toDegrees, View view) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.view = view;
			setDuration(HALF_TURN_MS);
		}

		@Override
		protected void applyTransformation(float t, Transformation tr) {
			// The centre is read each frame, so it follows the view's current size.
			float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
			Matrix m = tr.getMatrix();
			camera.save();
			// The angle is interpolated linearly: at t = 0.5 from 0 to 90 it is 45 degrees.
			camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * t);
			camera.getMatrix(m);
			camera.restore();
			// Camera rotation pivots at the origin; shifting before and after moves the pivot to
			// the view's centre.
			m.preTranslate(-cx, -cy);
			m.postTranslate(cx, cy);
		}
	}
}
