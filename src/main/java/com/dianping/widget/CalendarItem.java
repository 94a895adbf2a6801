package com.dianping.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One day cell of a CalendarView: the date it shows, its flags (today, in the month on show,
 * selected, pickable) and the view that draws it. The view's tag is the item.
 */
public class CalendarItem {

    private final FrameLayout view;
    private final TextView dateTextView;
    private int iDateYear;
    private int iDateMonth;
    private int iDateDay;
    private boolean bToday;
    private boolean bIsActiveMonth;
    private boolean bSelected;
    private boolean enable;

    public CalendarItem(Context context) {
        view = new FrameLayout(context);
        view.setTag(this);
        dateTextView = new TextView(context);
        dateTextView.setGravity(Gravity.CENTER);
        view.addView(dateTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density), Gravity.CENTER));
    }

    /** month is 0-based, as in Calendar; the day is in the active month when month == activeMonth. */
    public void setDate(int year, int month, int day, boolean today, int activeMonth, boolean enable) {
        iDateYear = year;
        iDateMonth = month;
        iDateDay = day;
        bToday = today;
        bIsActiveMonth = month == activeMonth;
        this.enable = enable;
    }

    /** The day at midnight. */
    public Calendar getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(iDateYear, iDateMonth, iDateDay);
        return c;
    }

    public View getView() {
        return view;
    }

    public TextView getDateTextView() {
        return dateTextView;
    }

    public int getiDateDay() {
        return iDateDay;
    }

    public boolean isToday() {
        return bToday;
    }

    public boolean isbIsActiveMonth() {
        return bIsActiveMonth;
    }

    public boolean isbSelected() {
        return bSelected;
    }

    public void setbSelected(boolean selected) {
        bSelected = selected;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isWeekend() {
        int w = getDate().get(Calendar.DAY_OF_WEEK);
        return w == Calendar.SATURDAY || w == Calendar.SUNDAY;
    }
}
