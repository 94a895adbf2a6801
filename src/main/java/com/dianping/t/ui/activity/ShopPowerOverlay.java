/*
 * Maps a shop power value to a star drawable resource id, remembering the last value asked for so
 * getPower can return it.
 */
package com.dianping.t.ui.activity;

import android.content.Context;
import android.widget.ImageView;

import com.dianping.t.R;

class ShopPowerOverlay extends ImageView {

    private int power;
    
    public ShopPowerOverlay(Context context) {
        super(context);
    }
    
    public int getPower() {
        return power;
    }
    
    /**
     * Only multiples of 5 from 0 to 50 have a drawable, e.g. 35 gives star35 and 33 gives -1; the
     * value is stored either way.
     */
    public int getPowerDrawable(int power) {
        this.power = power;
        switch(power) {
        case 0:
            return R.drawable.star0;
        case 5:
            return R.drawable.star5;
        case 10:
            return R.drawable.star10;
        case 15:
            return R.drawable.star15;
        case 20:
            return R.drawable.star20;
        case 25:
            return R.drawable.star25;
        case 30:
            return R.drawable.star30;
        case 35:
            return R.drawable.star35;
        case 40:
            return R.drawable.star40;
        case 45:
            return R.drawable.star45;
        case 50:
            return R.drawable.star50;
        default:
            return -1;
        }
    }

}
