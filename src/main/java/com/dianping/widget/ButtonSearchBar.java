/*
 * Styles a single-line white TextView with a grey hint and a leading search icon, and turns every
 * tap into a no-argument onSearchRequested call on whatever listener is set at that moment.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A search box that is really a button: it shows its hint and, when tapped, asks its listener to
 * open the search screen (onSearchRequested()).
 */
public class ButtonSearchBar extends TextView {

    public interface ButtonSearchBarListener {
        void onSearchRequested();

        void onSearchRequested(String keyword);
    }

    private ButtonSearchBarListener listener;

    public ButtonSearchBar(Context context) {
        this(context, null);
    }

    public ButtonSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine();
        setBackgroundColor(Color.WHITE);
        setHintTextColor(Color.GRAY);
        // Only the left slot gets the icon; the zeros leave top, right and bottom empty, and
        // intrinsic bounds keep the drawable's own size.
        setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_search, 0, 0, 0);
        // The handler reads the listener field at tap time, so a listener set or replaced after
        // construction still gets the call; with none set, a tap does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSearchRequested();
            }
        });
    }

    public void setButtonSearchBarListener(ButtonSearchBarListener listener) {
        this.listener = listener;
    }
}
