package com.dianping.util.animation;

/** Hears the steps of an AnimationHelper animation. */
public interface AnimatorListener {

	void onAnimationStart();

	void onAnimationEnd();

	void onAnimationCancel();

	void onAnimationRepeat();
}
