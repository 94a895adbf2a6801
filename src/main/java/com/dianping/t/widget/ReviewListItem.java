/*
 * Binds one review record into a list row showing the user's level, star rating, a name, a price,
 * the review body, its time and an expand indicator. onFinishInflate looks up and keeps the child
 * views by id, so setReview needs a completed inflation first. Both setReview overloads record the
 * expanded state and then fill each view from the record. The second row is hidden when it has
 * neither a star rating nor a price. After every layout pass, onLayout shows the more indicator
 * only when the body runs past 8 lines.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReviewListItem extends LinearLayout {
    
    /**
     * Formats the review time as a two-digit year, month and day followed by a 24-hour time.
     */
    static final SimpleDateFormat FMT = new SimpleDateFormat("yy-MM-dd HH:mm");
    
    private UserPowers power;
    private ShopPower star;

    private TextView text1;
    private TextView text2;
    private TextView text2_value;
    private TextView text3;
    private TextView text4;
    private View more;
    
    /**
     * Read again in onLayout, which decides whether a non-image more view may become visible.
     */
    private boolean expanded;
    
    private View line2;
    
    private DPObject dpReview;
    private int userId;

    public ReviewListItem(Context context) {
        super(context);
    }
    
    public ReviewListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Some of these views may be absent from a layout, which is why power, more, text3 and
        // text4 are null-checked before use.
        power = (UserPowers)findViewById(R.id.user_power);
        star = (ShopPower)findViewById(R.id.shop_power);
        text1 = (TextView)findViewById(android.R.id.text1);
        text2 = (TextView)findViewById(android.R.id.text2);
        text2_value = (TextView)findViewById(R.id.text2_value);
        text3 = (TextView)findViewById(R.id.text3);
        text4 = (TextView)findViewById(R.id.text4);
        more = findViewById(R.id.more);
        // The row that holds the star view; setReview hides the whole row when it would be empty.
        line2 = (View) star.getParent();
    }
    
    public void setReview(DPObject review, boolean expand, DPObject shop, int userId, double latitude, double longitude) {
    	this.expanded = expand;
    	this.dpReview = review;
    	this.userId = userId;
    	
    	DPObject dpUserProfile = review.getObject("User");
    	
    	if (power != null) {
    		power.setPower(dpUserProfile == null ? 0 : dpUserProfile.getInt("UserPower"));
    	}
        // A Star of 0 or below hides the rating, and the line2 check at the end reads that
        // visibility.
        if (review.getInt("Star") > 0) {
            star.setVisibility(View.VISIBLE);
            star.setPower(review.getInt("Star"));
        } else {
            star.setVisibility(View.GONE);
        }
    	
    	if (shop == null) {
    		text1.setText(dpUserProfile == null ? null : dpUserProfile.getString("NickName"));
			// A collapsed body is capped at 8 lines, the same threshold onLayout uses to show
			// more.
			text3.setMaxLines(expand ? Integer.MAX_VALUE : 8);
		}
		
        // Price precedence: an AvgPrice of 45 shows the label with "￥45". Otherwise a non-empty
        // PriceText is shown as given. Otherwise both views are cleared, leaving text2 empty for
        // the line2 check.
        if (review.getInt("AvgPrice") > 0) {
            text2.setText("人均");
            text2_value.setText("￥"+String.valueOf(review.getInt("AvgPrice")));
        }else if(TextUtils.isEmpty(review.getString("PriceText"))) {
            text2.setText("");
            text2_value.setText("");
        }else{
            text2.setText("人均");
            text2_value.setText(review.getString("PriceText"));
        }
    	
		// An image indicator points up when expanded and down when collapsed. Any other kind of
		// view starts out invisible until onLayout decides.
		if (more != null && more instanceof ImageView) {
			if (expanded) {
				((ImageView)more).setImageResource(R.drawable.arrow_up);
			} else {
				((ImageView)more).setImageResource(R.drawable.arrow_down);
			}
		} else if (more != null) {
			more.setVisibility(View.INVISIBLE);
		}
    	
    	if (text3 != null) {
    	    text3.setText(review.getString("ReviewBody"));
    	}
    	
    	if (text4 != null) {
    	    // The Time value goes to the Date(long) constructor, so it is taken as milliseconds
    	    // since the epoch.
    	    Date date = new Date(review.getTime("Time"));
    	    text4.setText(date == null ? null : FMT.format(date));
    	}
    	
        // hide the second row when it has neither a star rating nor a price
        if (line2 != null) {
            // Depends on the star visibility and the text2 contents set earlier in this method.
            line2.setVisibility(star.getVisibility() == View.GONE && text2.getText().length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
    
    /**
     * When shop is given, text1 shows the shop name with any branch in parentheses. Name "A" with
     * BranchName "B" gives "A(B)", and an empty or null branch gives just "A".
     */
    public void setReview(DPObject review, boolean expand, DPObject shop, int userId) {
    	this.expanded = expand;
    	this.dpReview = review;
    	this.userId = userId;
    	
    	DPObject dpUserProfile = review.getObject("User");
    	
    	if (power != null) {
    		power.setPower(dpUserProfile == null ? 0 : dpUserProfile.getInt("UserPower"));
    	}
    	if (review.getInt("Star") > 0) {
    		star.setVisibility(View.VISIBLE);
    		star.setPower(review.getInt("Star"));
    	} else {
    		star.setVisibility(View.GONE);
    	}
    	
    	if (shop == null) {
    		text1.setText(dpUserProfile == null ? null : dpUserProfile.getString("NickName"));
    		text3.setMaxLines(expand ? Integer.MAX_VALUE : 8);
    	}else{
    	    String branchName=shop.getString("BranchName");
    	    String shopName=shop.getString("Name") + (branchName==null||branchName.length()==0?"":"("+branchName+")");
    	    text1.setText(shopName);
    	}
    	
    	if (review.getInt("AvgPrice") > 0) {
    	    text2.setText("人均");
            text2_value.setText("￥"+String.valueOf(review.getInt("AvgPrice")));
    	}else if(TextUtils.isEmpty(review.getString("PriceText"))) {
    	    text2.setText("");
            text2_value.setText("");
    	}else{
    	    text2.setText("人均");
            text2_value.setText(review.getString("PriceText"));
    	}
    	
    	if (more != null && more instanceof ImageView) {
    		if (expanded) {
    			((ImageView)more).setImageResource(R.drawable.arrow_up);
    		} else {
    			((ImageView)more).setImageResource(R.drawable.arrow_down);
    		}
    	} else if (more != null) {
    		more.setVisibility(View.INVISIBLE);
    	}
    	
    	if (text3 != null) {
    		text3.setText(review.getString("ReviewBody"));
    	}
    	
    	if (text4 != null) {
    		Date date = new Date(review.getTime("Time"));
    		text4.setText(date == null ? null : FMT.format(date));
    	}
    	
    	if (line2 != null) {
    		line2.setVisibility(star.getVisibility() == View.GONE && text2.getText().length() == 0 ? View.GONE : View.VISIBLE);
    	}
    	
    }

    /**
     * A value of zero or below is ignored and the current line limit stays.
     */
    public void setReviewMaxLines(int max) {
        if (max > 0) {
            text3.setMaxLines(max);
        }
    }
    
    /**
     * The line count of text3 is only known after layout, so the more visibility is decided here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    
        if (more != null && more instanceof ImageView) {
    		// An image indicator stays visible whenever the body exceeds 8 lines, even when
    		// expanded, so the row can still be collapsed.
    		more.setVisibility(text3.getLineCount() > 8 ? View.VISIBLE : View.INVISIBLE);
    	} else if (more != null && !expanded) {
            // A non-image indicator is only updated while collapsed. When expanded, it keeps the
            // INVISIBLE state set in setReview.
            more.setVisibility(text3.getLineCount() > 8 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
