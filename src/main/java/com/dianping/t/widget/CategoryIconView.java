/*
 * Shows a bundled icon picked from a category keyword and turns touches into a press animation
 * followed by a release animation that ends in a click callback. A down event plays the press-down
 * animation. A release, or a drag of more than 20 pixels from the down point, asks for the release
 * animation. The touch handler and the animation callbacks share three flags. A release that
 * arrives while the down animation runs is only recorded, and onAnimationEnd starts the release
 * animation afterwards.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dianping.t.R;
import com.dianping.widget.NetworkImageView;

public class CategoryIconView extends NetworkImageView implements Animation.AnimationListener {

  private Context mContext;

  private OnClickListener listener;

  /**
   * This is separate from View.OnClickListener. onTouchEvent never calls super, so this listener,
   * fired from onAnimationEnd, is how taps reach callers.
   */
  public interface OnClickListener {
    public void onClick(final View button);
  }

  private Animation animationDown;
  private Animation animationUp;

  private boolean downAnimating;
  private boolean upAnimationg;
  /**
   * Set once a release has been requested for the current gesture, so a later up or further moves
   * do not request it again; each down clears it.
   */
  private boolean upTriggered;

  private double startX;
  private double startY;

  public CategoryIconView(final Context context) {
    this(context, null, 0);
  }

  public CategoryIconView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CategoryIconView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    mContext = context;

    animationDown = AnimationUtils.loadAnimation(context, R.anim.nearby_deal_down);
    animationDown.setAnimationListener(this);
    animationUp = AnimationUtils.loadAnimation(context, R.anim.nearby_deal_up);
    animationUp.setAnimationListener(this);
  }

  @Override
  public void setImage(final String category) {
    // Null or empty keeps the current image, and an unmatched keyword leaves id at 0 and keeps it
    // too. Matching ignores case, so "Food" picks the food icon.
    if (TextUtils.isEmpty(category)) {
      return;
    }

    int id = 0;
    if ("food".equalsIgnoreCase(category)) {
      id = R.drawable.nearby_main_button_food;
    } else if ("movie".equalsIgnoreCase(category)) {
      id = R.drawable.nearby_main_button_movie;
    } else if ("dessert".equalsIgnoreCase(category)) {
      id = R.drawable.nearby_main_button_dessert;
    } else if ("chafingdish".equalsIgnoreCase(category)) {
      id = R.drawable.nearby_main_button_chafingdish;
    } else if ("ktv".equalsIgnoreCase(category)) {
      id = R.drawable.nearby_main_button_ktv;
    } else if ("all".equalsIgnoreCase(category)) {
      id = R.drawable.nearby_main_button_all;
    }

    if (id > 0) {
      Drawable drawable = mContext.getResources().getDrawable(id);
      setImageDrawable(drawable);
    }
  }

  public void setOnClickListener(final OnClickListener l) {
    this.listener = l;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (!downAnimating && !upAnimationg) {
          startAnimation(animationDown);
        }
        startX = event.getX();
        startY = event.getY();
        upTriggered = false;
        return true;
      case MotionEvent.ACTION_UP:
        if (upTriggered) {
          return true;
        }
        // If the down animation is still running, only the flag is set, and onAnimationEnd then
        // chains the release animation.
        if (!downAnimating && !upAnimationg) {
          startAnimation(animationUp);
        }
        upAnimationg = true;
        upTriggered = true;
        return true;
      case MotionEvent.ACTION_MOVE:
        double dx = event.getX() - startX;
        double dy = event.getY() - startY;
        // Example: a move of 12 px across and 16 px down gives a distance of exactly 20, which
        // does not trigger; anything beyond 20 does.
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > 20 && !upTriggered) {
          if (!downAnimating && !upAnimationg) {
            startAnimation(animationUp);
          }
          upAnimationg = true;
          upTriggered = true;
        }
        break;
    }
    return true;
  }

  @Override
  public void onAnimationEnd(final Animation animation) {
    if (animation == animationDown) {
      downAnimating = false;
      if (upAnimationg) {
        startAnimation(animationUp);
      }
    }

    if (animation == animationUp) {
      upAnimationg = false;
      if (listener != null) {
        listener.onClick(CategoryIconView.this);
      }
    }
  }

  @Override
  public void onAnimationRepeat(final Animation animation) {

  }

  @Override
  public void onAnimationStart(final Animation animation) {
    if (animation == animationDown) {
      downAnimating = true;
    }

    if (animation == animationUp) {
      upAnimationg = true;
    }
  }
}
