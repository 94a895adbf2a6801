/*
 * Drives the hotel date picker under Robolectric. Each test starts it with check-in and check-out
 * times in the data's query, taps day cells in the month list and reads the two date fields. cell
 * finds a day by drawing its month row fresh from the list's adapter and searching that row with
 * find, while the last test searches the list as it is laid out. Confirming returns the dates as a
 * result, stores them in the "hotel_booking" preferences and sends a statistics event, whose night
 * count is checked across a year change.
 */
package com.dianping.booking.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.statistics.StatisticsTest;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.widget.CalendarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Hotel dates: check-in and check-out picked on the month calendars, and the calendar's date rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class HotelBookingPickTimeActivityTest {
	/**
	 * The format holds month and day only, so comparisons ignore the time of day the timestamps
	 * carry.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("MM月dd日");

	/** Started by its class (no address opens it) with the dates in the data's query. */
	private static HotelBookingPickTimeActivity start(String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotelBookingPickTimeActivity.class)
				.setData(Uri.parse("dptuan://hotelbookingpicktime" + query)).putExtra("pagefrom", "search");
		return Robolectric.buildActivity(HotelBookingPickTimeActivity.class, intent).setup().get();
	}

	/**
	 * Only the date moves and the current time of day is kept, so day(2) is two calendar days
	 * ahead.
	 */
	private static Calendar day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, fromToday);
		return c;
	}

	/** The cell of that day in its month's calendar, drawn as the list draws it now. */
	private static CalendarItem cell(Activity a, Calendar date) {
		ListView list = (ListView) a.findViewById(R.id.list);
		Calendar today = Calendar.getInstance();
		// The row offset counts whole months from today. With today in November and a date next
		// February, 1 * 12 + 1 - 10 gives 3, and that offset is added after the header rows.
		int month = (date.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 + date.get(Calendar.MONTH) - today.get(Calendar.MONTH);
		// A null convertView makes the adapter build a new view, so the cell shows the picker's
		// state at the moment of this call.
		return find(list.getAdapter().getView(list.getHeaderViewsCount() + month, null, list), date);
	}

	private static CalendarItem find(View v, Calendar date) {
		if (v.getTag() instanceof CalendarItem) {
			CalendarItem item = (CalendarItem) v.getTag();
			Calendar d = item.getDate();
			// An item matches only if isbIsActiveMonth is set and its year and day of year equal
			// the date's. A day drawn inside another month's grid is therefore not taken.
			return item.isbIsActiveMonth() && d.get(Calendar.YEAR) == date.get(Calendar.YEAR)
					&& d.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR) ? item : null;
		}
		// Searches the children depth-first; the first match wins, and null means the day is not
		// in this view.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CalendarItem item = find(((ViewGroup) v).getChildAt(i), date);
			if (item != null)
				return item;
		}
		return null;
	}

	private static String header(Activity a, int id) {
		return ((TextView) a.findViewById(id).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void pickedDatesReturnToTheCallerAndAreKept() {
		// Check-in is two days ahead and check-out four days ahead.
		HotelBookingPickTimeActivity a = start("?checkin_time=" + day(2).getTimeInMillis() + "&checkout_time=" + day(4).getTimeInMillis());
		assertEquals(SDF.format(day(2).getTime()), header(a, R.id.arrive_view));
		assertEquals(SDF.format(day(4).getTime()), header(a, R.id.leave_view));

		// The first pick is the check-in; one after the check-out moves the check-out to the next day.
		cell(a, day(5)).getView().performClick();
		assertEquals(SDF.format(day(5).getTime()), header(a, R.id.arrive_view));
		assertEquals(SDF.format(day(6).getTime()), header(a, R.id.leave_view));
		// The next pick is the check-out.
		cell(a, day(8)).getView().performClick();
		assertEquals(SDF.format(day(8).getTime()), header(a, R.id.leave_view));
		// Picked days show 入住 or 退房 at the end of their date text.
		assertTrue(cell(a, day(5)).getDateTextView().getText().toString().endsWith("入住"));
		assertTrue(cell(a, day(8)).getDateTextView().getText().toString().endsWith("退房"));

		// The title button confirms: the activity finishes with RESULT_OK and carries both times
		// as extras.
		a.findViewById(R.id.title_button).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		Calendar in = Calendar.getInstance(), out = Calendar.getInstance();
		in.setTimeInMillis(result.getLongExtra("checkin_time", 0));
		out.setTimeInMillis(result.getLongExtra("checkout_time", 0));
		assertEquals(SDF.format(day(5).getTime()), SDF.format(in.getTime()));
		assertEquals(SDF.format(day(8).getTime()), SDF.format(out.getTime()));
		SharedPreferences prefs = a.getSharedPreferences("hotel_booking", Context.MODE_PRIVATE);
		assertEquals(in.getTimeInMillis(), prefs.getLong("checkin_time", 0));
		assertEquals(out.getTimeInMillis(), prefs.getLong("checkout_time", 0));
	}

	@Test
	public void theNightsOfAStayOverNewYearAreCountedInWholeDays() throws Exception {
		Calendar in = Calendar.getInstance(), out = Calendar.getInstance();
		// Dec 30 09:00 to Jan 2 08:00 spans 71 hours, yet the expected event carries 3, the number
		// of calendar nights across the year change.
		in.set(2025, Calendar.DECEMBER, 30, 9, 0);
		out.set(2026, Calendar.JANUARY, 2, 8, 0);
		start("?checkin_time=" + in.getTimeInMillis() + "&checkout_time=" + out.getTimeInMillis()).findViewById(R.id.title_button).performClick();
		StatisticsTest.tracked("event tuan/tuan_hoteldate_donesearch/3/0");
	}

	@Test
	public void aCheckInOnTheCheckOutDayMovesTheCheckOutToTheNextDay() {
		// An empty query starts with today and tomorrow, so day(1) is the current check-out.
		HotelBookingPickTimeActivity a = start("");
		cell(a, day(1)).getView().performClick();
		assertEquals(SDF.format(day(1).getTime()), header(a, R.id.arrive_view));
		assertEquals(SDF.format(day(2).getTime()), header(a, R.id.leave_view));
	}

	@Test
	public void onlyDaysFromTodayToNinetyDaysOnAndAfterTheCheckInCanBePicked() {
		HotelBookingPickTimeActivity a = start("");
		assertEquals(SDF.format(day(0).getTime()), header(a, R.id.arrive_view));
		assertEquals(SDF.format(day(1).getTime()), header(a, R.id.leave_view));
		// Check-in: today up to today + 90.
		assertTrue(cell(a, day(0)).isEnable());
		assertTrue(cell(a, day(90)).isEnable());
		// When day 91 is in the same month as day 90, its cell is disabled, and tapping it leaves
		// the check-in at today.
		if (day(91).get(Calendar.MONTH) == day(90).get(Calendar.MONTH)) {
			assertFalse(cell(a, day(91)).isEnable());
			cell(a, day(91)).getView().performClick();
			assertEquals(SDF.format(day(0).getTime()), header(a, R.id.arrive_view));
		}

		// Check-out: only the days after the check-in.
		cell(a, day(3)).getView().performClick();
		assertFalse(cell(a, day(3)).isEnable());
		assertFalse(cell(a, day(1)).isEnable());
		assertTrue(cell(a, day(4)).isEnable());
		// A day that is not pickable changes nothing.
		cell(a, day(2)).getView().performClick();
		assertEquals(SDF.format(day(3).getTime()), header(a, R.id.arrive_view));

		// Tapping the check-in field picks the check-in again.
		long now = SystemClock.uptimeMillis();
		a.findViewById(R.id.arrive_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(cell(a, day(1)).isEnable());
		cell(a, day(1)).getView().performClick();
		assertEquals(SDF.format(day(1).getTime()), header(a, R.id.arrive_view));
		// The new check-in on day 1 falls before the check-out on day 4, so the check-out stays
		// where it was.
		assertEquals(SDF.format(day(4).getTime()), header(a, R.id.leave_view));
	}

	@Test
	public void afterTappingTheCheckOutFieldNoDayBeforeTheCheckInCanBePicked() {
		HotelBookingPickTimeActivity a = start("?checkin_time=" + day(3).getTimeInMillis() + "&checkout_time=" + day(5).getTimeInMillis());
		long now = SystemClock.uptimeMillis();
		a.findViewById(R.id.leave_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Runs the work the touch posted to the main looper before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The day as the list shows it now, not drawn anew.
		find(a.findViewById(R.id.list), day(1)).getView().performClick();
		// Day 1 falls before the check-in on day 3, so neither date moves.
		assertEquals(SDF.format(day(3).getTime()), header(a, R.id.arrive_view));
		assertEquals(SDF.format(day(5).getTime()), header(a, R.id.leave_view));
	}
}
