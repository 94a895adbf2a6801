/*
 * A horizontal bar of tappable filter items, each either an inflated text item or an image item,
 * with a divider image placed between neighbours. Every item carries a caller-supplied tag, and
 * one shared click handler reports that tag and the clicked view to the single registered
 * listener. Text item titles can be changed later by looking them up with the same tag.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.t.R;

public class FilterBar extends LinearLayout {

    public interface OnItemClickListener {
        void onClickItem(Object tag, View v);
    }

    OnItemClickListener listener;

    public FilterBar(Context context) {
        this(context, null);
    }

    public FilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.filter_bar_bg);
        setOrientation(HORIZONTAL);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    /**
     * A divider goes in only when the bar already has children, so the first item has none and
     * each later item gets one in front of it.
     */
    public void addItem(Object tag, String title) {
        if (getChildCount() > 0) {
            ImageView iv = new ImageView(getContext());
            iv.setImageDrawable(getResources().getDrawable(R.drawable.filter_bar_divider));
            LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 2, 0, 5);
            iv.setLayoutParams(lp);
            addView(iv);
        }

        // The item is inflated with attachToRoot false so that this bar's layout params are
        // applied, and it is then added by hand after the divider.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.filter_bar_item, this, false);
        v.setTag(tag);
        v.setOnClickListener(handler);
        addView(v);
        // The title is set after addView because setItem finds the item by searching this bar's
        // children for the tag.
        setItem(tag, title);
    }

    /**
     * Image items get a divider in the same way, but without the margins that the text variant
     * sets.
     */
    public void addItem(Object tag, int drawableRes) {
        if (getChildCount() > 0) {
            ImageView divider = new ImageView(getContext());
            divider.setImageDrawable(getResources().getDrawable(R.drawable.filter_bar_divider));
            divider.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            addView(divider);
        }
        ImageView item = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.filter_bar_image_item, this, false);
        item.setTag(tag);
        item.setImageResource(drawableRes);
        item.setOnClickListener(handler);
        addView(item);
    }

    /**
     * The lookup matches tags with equals and takes the first view found, so two items with equal
     * tags share one title update; an unknown tag changes nothing.
     */
    public void setItem(Object tag, String title) {
        View v = findViewWithTag(tag);
        if (v != null) {
            ((TextView) v.findViewById(android.R.id.text1)).setText(title);
        }
    }

    /**
     * A single listener instance serves every item, and the listener field is read at click time,
     * so a listener set after items were added still receives their clicks.
     */
    protected final View.OnClickListener handler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onClickItem(v.getTag(), v);
        }
    };

}
