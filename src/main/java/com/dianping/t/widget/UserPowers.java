/*
 * Draws a user's power as a row of icons, rebuilt on every setPower: one icon per full ten points,
 * or a single level60 image from 60 upward.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dianping.t.R;

public class UserPowers extends LinearLayout {

    private int power;
    private Context mContext;

    public UserPowers(Context context) {
        this(context, null);
    }

    public UserPowers(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // 测试代码：在布局编辑器中显示一定的值
        if (isInEditMode()) {
            // Gives the layout editor a sample of five icons.
            setPower(50);
        }
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
        setViews(power);
    }

    private void setViews(int power) {
        // Clears the old icons first, so repeated calls replace the row rather than append to it.
        this.removeAllViews();
        // A power of 35 gives three icons; a negative value gives none because the loop never
        // runs.
        int integer = power / 10;

        if (integer >= 6) {
            ImageView image = new ImageView(mContext);
            image.setImageResource(R.drawable.level60);
            this.addView(image);
        } else {
            for (int i = 0; i < integer; i++) {
                ImageView image = new ImageView(mContext);
                image.setImageResource(R.drawable.user_power);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                // One pixel of right margin keeps neighbouring icons apart.
                params.setMargins(0, 0, 1, 0);

                this.addView(image, params);
            }
        }

    }

}
