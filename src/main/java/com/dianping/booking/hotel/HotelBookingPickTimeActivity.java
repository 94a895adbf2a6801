/*
 * Lets the user pick hotel check-in and check-out dates from a vertical list of month calendars
 * that runs from today to 90 days ahead. The header holds two touch targets that choose whether
 * the next tapped day sets check-in or check-out. CalendarAdapter builds the month rows and
 * receives every date tap through onDateChange. It writes the outer calendars and flags, which
 * each HotelBookingCalendarView reads to enable, highlight and label its days. On finish both
 * dates go back as milliseconds in the result intent and are also stored in the "hotel_booking"
 * preferences.
 */
package com.dianping.booking.hotel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseListActivity;
import com.dianping.t.util.Utils;
import com.dianping.widget.CalendarItem;
import com.dianping.widget.CalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HotelBookingPickTimeActivity extends BaseListActivity {

    public static final int TYPE_FULL = 1;
    public static final int TYPE_TENSION = 2;
    public static final int TYPE_CUTPRICE = 3;
    public static final int TYPE_REBATE = 4;

    /**
     * Renders a date as two-digit month and day; for example, March 5 becomes 03月05日.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("MM月dd日");
    private CalendarAdapter calendarAdapter;
    private View headerView;
    private View checkinTimeView;
    private View checkoutTimeView;

    private Calendar checkinCalendar;
    private Calendar checkoutCalendar;

    private boolean isCheckinTimeSetted; // 第一次操作是否为选择入住日
    private boolean isCheckoutTimeSettedByUser; // 是否选择过退房日
    private boolean isFirstLodad = true; // 第一次打开页面
    /**
     * Set by the CalendarAdapter constructor to 90 days after it runs; updateCalendar disables
     * every day after it.
     */
    private Calendar deadlineCalendar;

    private String pageFrom;
    /**
     * Set true after a check-out pick and false after a check-in pick; together with isFirstLodad
     * it decides whether the days from check-in to check-out are highlighted.
     */
    private boolean isRest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chooses the statistics category and event reported when Done is tapped.
        pageFrom = getIntent().getStringExtra("pagefrom");

        setTitleButton("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The nights are the whole days from check-in to check-out, over New Year too.
                int diffDays = 0;
                Calendar day = (Calendar) checkinCalendar.clone();
                while (CalendarView.compareTwoDays(day, checkoutCalendar) < 0) {
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    diffDays++;
                }
                // The night count goes out as the event label, so a stay from the 3rd to the 6th
                // reports "3".
                if ("nearby".equalsIgnoreCase(pageFrom)) {
                    statisticsEvent("nearby", "nearby_hoteldate_done", diffDays + "", 0);
                } else if ("search".equalsIgnoreCase(pageFrom)) {
                    statisticsEvent("tuan", "tuan_hoteldate_donesearch", diffDays + "", 0);
                } else {
                    statisticsEvent("tuan", "tuan_hoteldate_donelist", diffDays + "", 0);
                }
            }
        });

        // Both start at the current moment; with no saved state and no check-in query, check-out
        // moves one day on, giving a default stay of one night from today.
        checkinCalendar = Calendar.getInstance();
        checkoutCalendar = Calendar.getInstance();
        if (savedInstanceState == null) {

            // The launching intent must carry a data Uri; when checkin_time is non-empty,
            // checkout_time must also parse as a millisecond count.
            if (!TextUtils.isEmpty(getIntent().getData().getQueryParameter("checkin_time"))) {
                checkinCalendar.setTimeInMillis(Long.valueOf(getIntent().getData().getQueryParameter(
                        "checkin_time")));
                checkoutCalendar.setTimeInMillis(Long.valueOf(getIntent().getData().getQueryParameter(
                        "checkout_time")));
                // With both flags set, isFirstLodad still being true makes the first render
                // highlight the whole passed-in stay, and the first tap still sets check-in.
                isCheckinTimeSetted = true;
                isCheckoutTimeSettedByUser = true;
            } else {
                checkoutCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }

        } else {
            // Reads back the keys written in onSaveInstanceState; isFirstLodad is not saved and
            // starts true again.
            isCheckinTimeSetted = savedInstanceState.getBoolean("isCheckinTimeSetted");
            isCheckoutTimeSettedByUser = savedInstanceState.getBoolean("isCheckoutTimeSettedByUser");
            checkinCalendar.setTimeInMillis(savedInstanceState.getLong("checkin_time"));
            checkoutCalendar.setTimeInMillis(savedInstanceState.getLong("checkout_time"));
        }

        // Removes dividers and the selection highlight so the month grids stack as one flat
        // calendar.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(android.R.color.transparent);
        headerView = getLayoutInflater().inflate(R.layout.hotel_booking_pick_time_header, listView, false);
        checkinTimeView = headerView.findViewById(R.id.arrive_view);
        checkoutTimeView = headerView.findViewById(R.id.leave_view);

        // Check-in is the target the user sees as active when the page opens.
        checkinTimeView.setPressed(true);

        // Returning true consumes every motion event, so only these handlers set the pressed
        // states; the handler runs on each event of a touch, which is harmless because it only
        // assigns fixed values.
        checkinTimeView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clearing this flag sends the next tapped day down the check-in branch of
                // onDateChange and enables every day from today in updateCalendar.
                isCheckinTimeSetted = false;
                checkinTimeView.setPressed(true);
                checkoutTimeView.setPressed(false);
                calendarAdapter.notifyDataSetChanged();
                return true;
            }
        });
        checkoutTimeView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Setting this flag and clearing isFirstLodad send the next tap to the check-out
                // branch, and updateCalendar then enables only days after check-in.
                isCheckinTimeSetted = true;
                isFirstLodad = false;
                checkinTimeView.setPressed(false);
                checkoutTimeView.setPressed(true);
                calendarAdapter.notifyDataSetChanged();
                return true;
            }
        });

        // The header goes in before setAdapter, which older Android list views require.
        listView.addHeaderView(headerView);
        calendarAdapter = new CalendarAdapter();
        listView.setAdapter(calendarAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes both header labels from the calendars, including values restored in onCreate.
        updateTimeView((TextView) checkinTimeView.findViewById(android.R.id.text1), checkinCalendar);
        updateTimeView((TextView) checkoutTimeView.findViewById(android.R.id.text1), checkoutCalendar);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stores the current pair whenever the page leaves the screen, not only on Done.
        savaData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreate reads when savedInstanceState is not null.
        outState.putBoolean("isCheckinTimeSetted", isCheckinTimeSetted);
        outState.putBoolean("isCheckoutTimeSettedByUser", isCheckoutTimeSettedByUser);
        outState.putLong("checkin_time", checkinCalendar.getTimeInMillis());
        outState.putLong("checkout_time", checkoutCalendar.getTimeInMillis());
    }

    /**
     * 存储上次点击的时间
     */
    private void savaData() {
        // commit writes synchronously, so the stored pair is in place before the activity goes
        // away.
        getSharedPreferences("hotel_booking", Context.MODE_PRIVATE).edit()
                .putLong("checkin_time", checkinCalendar.getTimeInMillis()).
                putLong("checkout_time", checkoutCalendar.getTimeInMillis()).commit();
    }

    private void updateTimeView(TextView timeView, Calendar calendar) {
        timeView.setText(SDF.format(calendar.getTime()));
    }

    @Override
    public void finish() {

        // Every path through finish, including the Done button, stores the dates and returns
        // RESULT_OK with both times.
        savaData();

        Intent intent = new Intent();
        intent.putExtra("checkin_time", checkinCalendar.getTimeInMillis());
        intent.putExtra("checkout_time", checkoutCalendar.getTimeInMillis());
        setResult(Activity.RESULT_OK, intent);

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Pops the fragment back stack before the default back handling runs.
        getSupportFragmentManager().popBackStack();
        super.onBackPressed();
    }

    /**
     * Serves one row per month and listens for date taps on every row's calendar.
     */
    private class CalendarAdapter extends BasicAdapter implements CalendarView.OnDateChangeListener {

        /**
         * Holds today first, then the first day of each later month up to the deadline's month.
         */
        private ArrayList<Calendar> arrayList = new ArrayList<Calendar>();
        private Calendar todayCalendar;

        public CalendarAdapter() {
            todayCalendar = Calendar.getInstance();

            deadlineCalendar = Calendar.getInstance();
            deadlineCalendar.add(Calendar.DAY_OF_YEAR, 90);

            arrayList.add(todayCalendar);

            Calendar tmpCalendar = Calendar.getInstance();
            // Example: opened on Jan 15 of a non-leap year, the deadline is Apr 15, and the rows
            // are Jan 15, Feb 1, Mar 1 and Apr 1; the April row matches the deadline month and
            // breaks the loop.
            do {
                // Calendar is lenient, so month+1 from December rolls into January of the next
                // year; the day is then pinned to 1.
                tmpCalendar.set(Calendar.MONTH, tmpCalendar.get(Calendar.MONTH) + 1);
                tmpCalendar.set(Calendar.DAY_OF_MONTH, 1);

                // Each row gets its own copy taken through milliseconds, because tmpCalendar keeps
                // moving.
                Calendar tmp = Calendar.getInstance();
                tmp.setTimeInMillis(tmpCalendar.getTimeInMillis());
                arrayList.add(tmp);

                if (tmp.get(Calendar.YEAR) == deadlineCalendar.get(Calendar.YEAR)
                        && tmp.get(Calendar.MONTH) == deadlineCalendar.get(Calendar.MONTH))
                    break;
            } while (tmpCalendar.compareTo(deadlineCalendar) < 0);
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled views come only from this adapter, so the cast holds; a null view means a
            // new one must be built.
            HotelBookingCalendarView calendarView = (HotelBookingCalendarView) view;

            if (view == null) {
                calendarView = new HotelBookingCalendarView(parent.getContext());
                AbsListView.LayoutParams lps = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                calendarView.setLayoutParams(lps);
                calendarView.setPadding(Utils.dip2px(parent.getContext(), 10), 0,
                        Utils.dip2px(parent.getContext(), 10), 0);
                calendarView.setGravity(Gravity.CENTER_HORIZONTAL);
                // Stretches the grid, the first child, to the full width of the row.
                calendarView.getChildAt(0).setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.FILL_PARENT));
                calendarView.setOnDateChangeListener(this);
            }

            // Redraws on every bind, so a recycled view shows this position's month and the latest
            // selection.
            calendarView.setDate(todayCalendar, arrayList.get(position));
            return calendarView;
        }

        @Override
        public void onDateChange(Calendar calendar) {
            // A tap sets check-out only after check-in is set and the first-load state is over.
            // Example: a tap on Mar 3 sets check-in; a later tap on Mar 6 sets check-out, and Mar
            // 4 to 6 are highlighted with 退房 on Mar 6.
            if (isCheckinTimeSetted && !isFirstLodad) {
                isRest = true;
                isCheckoutTimeSettedByUser = true;
                checkinTimeView.setPressed(false);
                checkoutTimeView.setPressed(true);
                // No ordering check is made here; in this state updateCalendar enables only days
                // after check-in and up to the deadline.
                checkoutCalendar.setTimeInMillis(calendar.getTimeInMillis());
                updateTimeView((TextView) checkoutTimeView.findViewById(android.R.id.text1), calendar);
            } else {// 如果选择入住日期
                isFirstLodad = false;
                isRest = false;
                isCheckinTimeSetted = true;
                checkinTimeView.setPressed(false);
                checkoutTimeView.setPressed(true);
                checkinCalendar.setTimeInMillis(calendar.getTimeInMillis());
                // A check-in on or after the check-out day pushes check-out to the next day
                // (86,400,000 ms on), so the stay keeps a night. An earlier check-in keeps the
                // old check-out.
                if (CalendarView.compareTwoDays(checkinCalendar, checkoutCalendar) >= 0) {
                    checkoutCalendar.setTimeInMillis(checkinCalendar.getTimeInMillis()
                            + 24L * 60L * 60L * 1000L);
                }
                updateTimeView((TextView) checkinTimeView.findViewById(android.R.id.text1),
                        checkinCalendar);
                updateTimeView((TextView) checkoutTimeView.findViewById(android.R.id.text1),
                        checkoutCalendar);
            }

            // Redraws every month so that highlights and enabled days follow the new state.
            calendarAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws one fixed month per list row, with this screen's rules for enabling, highlighting and
     * labelling days.
     */
    private class HotelBookingCalendarView extends CalendarView {

        public HotelBookingCalendarView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HotelBookingCalendarView(Context context) {
            this(context, null);
        }

        @Override
        protected void updateCurrentMonthDisplay() {
            super.updateCurrentMonthDisplay();
            // Month stepping is hidden because each list row already shows its own month.
            preMonth.setVisibility(View.GONE);
            nextMonth.setVisibility(View.GONE);
        }

        /**
         * @param today 今天
         * @param startDate 显示日历时，显示月
         */
        public void setDate(Calendar today, Calendar startDate) {
            // Turns on the status rules in updateCalendar.
            isAfterEnable = true;
            isList = false;

            calToday.setTimeInMillis(today.getTimeInMillis());

            // calStartDate must be set before updateStartDateForMonth and updateCalendar read it.
            calStartDate.setTimeInMillis(startDate.getTimeInMillis());
            updateStartDateForMonth();

            updateCalendar();
        }

        @Override
        protected void updateCalendar() {
            // Walks the grid cells in order, giving each cell the next day from calStartDate.
            calCalendar.setTimeInMillis(calStartDate.getTimeInMillis());
            calCalendar.setFirstDayOfWeek(iFirstDayOfWeek);

            for (int i = 0; i < days.size(); i++) {
                int iYear = calCalendar.get(Calendar.YEAR);
                int iMonth = calCalendar.get(Calendar.MONTH);
                int iDay = calCalendar.get(Calendar.DAY_OF_MONTH);

                CalendarItem dayCell = days.get(i);

                boolean bToday = false;
                if (calToday.get(Calendar.YEAR) == iYear && calToday.get(Calendar.MONTH) == iMonth
                        && calToday.get(Calendar.DAY_OF_MONTH) == iDay) {
                    bToday = true;
                }

                boolean status = false;
                // Days past the deadline are disabled. In check-out mode only days strictly after
                // check-in are enabled; otherwise it is today and later days.
                if (isAfterEnable) {
                    if (compareTwoDays(calCalendar, deadlineCalendar) > 0) {
                        status = false;
                    } else if (isCheckinTimeSetted && !isFirstLodad) {
                        if (compareTwoDays(calCalendar, checkinCalendar) > 0) {
                            status = true;
                        }
                    } else {// 如果选择入住日期
                        if (compareTwoDays(calCalendar, calToday) >= 0) {
                            status = true;
                        } else {
                            status = false;
                        }
                    }
                }
                dayCell.setDate(iYear, iMonth, iDay, bToday, iMonthViewCurrentMonth, status);

                TextView tv = days.get(i).getDateTextView();
                tv.setText(String.valueOf(dayCell.getiDateDay()));

                View itemView = days.get(i).getView();

                if (dayCell.isbIsActiveMonth()) {
                    // The check-in day is highlighted and gets 入住 on a second line, whatever mode
                    // is active.
                    if (compareTwoDays(calCalendar, checkinCalendar) == 0) {
                        itemView.setSelected(true);
                        dayCell.setbSelected(true);
                        tv.setTextColor(Color.WHITE);
                        itemView.setBackgroundResource(R.drawable.calendar_item_bg);
                        tv.append("\n入住");
                    } else if (isCheckoutTimeSettedByUser
                            && compareTwoDays(calCalendar, checkinCalendar) > 0
                            && compareTwoDays(calCalendar, checkoutCalendar) <= 0
                            && (isFirstLodad || isRest)) {
                        if (isFirstLodad || isRest) {
                            itemView.setSelected(true);
                            dayCell.setbSelected(true);
                            tv.setTextColor(Color.WHITE);
                            itemView.setBackgroundResource(R.drawable.calendar_item_bg);
                            if (compareTwoDays(calCalendar, checkoutCalendar) == 0) {
                                tv.append("\n退房");
                            }
                        }
                    } else {
                        itemView.setSelected(false);
                        dayCell.setbSelected(false);
                        // Enabled days show weekends in red and weekdays in black; disabled days
                        // are grey on the rest background.
                        if (dayCell.isEnable()) {
                            if (dayCell.isWeekend()) {
                                tv.setTextColor(Color.RED);
                            } else {
                                tv.setTextColor(Color.BLACK);
                            }
                            itemView.setBackgroundResource(R.drawable.calendar_item_bg);
                        } else {
                            tv.setTextColor(Color.GRAY);
                            itemView.setBackgroundResource(R.drawable.yy_calendar_rest);
                        }
                    }
                    // Today's cell always gets the today background and white text, overriding any
                    // selection styling above.
                    if (bToday) {
                        itemView.setBackgroundResource(R.drawable.calendar_item_bg_today);
                        tv.setTextColor(Color.WHITE);
                    }
                } else {
                    // Cells outside this row's month are left blank and inactive.
                    tv.setText("");
                    itemView.setBackgroundResource(R.drawable.yy_calendar_rest);
                    tv.setTextColor(Color.GRAY);
                }

                // Moves to the next day for the next cell.
                calCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }
}
