/*
 * Builds a movie strip, day tabs and a grid of show cells from a list of show blocks, keeping the
 * chosen movie and day as two indexes into that list. setMovieShowBlock fills the strip once and
 * picks the starting indexes. After that, onClick changes an index, and update rebuilds the name,
 * the day tabs, the tips and the grid from them. Strip items and day tabs share this view as click
 * listener and carry their index as tag; the clicked view's parent tells which kind was tapped.
 * Children must be found by onFinishInflate before any data is set.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.utils.DateUtils;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A cinema's show times. Each MovieShowBlock holds a Movie, its ShowDays (Date, MovieShowList of
 * MovieShow {ShowTime, Hall, Language, Price}, EmptyMsg) and its MovieTips. The strip on top picks
 * the movie, the day tabs pick the day; the day's shows are laid out showColumns to a row, and a
 * day without shows shows its EmptyMsg.
 */
public class MovieShowBlockListView extends LinearLayout implements View.OnClickListener {

    private LinearLayout layerMovies;
    private TextView movieName;
    private LinearLayout layerDays;
    private MovieTipsView movieTipsView;
    private LinearLayout layerMovieShows;
    private TextView emptyView;

    /**
     * Set by setMovieShowBlock and must hold at least one block, since update and days read
     * blocks.get(movieIndex).
     */
    private ArrayList<DPObject> blocks;
    private int showColumns;
    /**
     * movieIndex selects a block in blocks and its strip item; dayIndex selects a day in that
     * block's ShowDays and its day tab.
     */
    private int movieIndex;
    private int dayIndex;

    public MovieShowBlockListView(Context context) {
        this(context, null);
    }

    public MovieShowBlockListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        layerMovies = (LinearLayout) findViewById(R.id.layer_movies);
        movieName = (TextView) findViewById(R.id.movie_name);
        layerDays = (LinearLayout) findViewById(R.id.layer_days);
        movieTipsView = (MovieTipsView) findViewById(R.id.movie_tips_view);
        layerMovieShows = (LinearLayout) findViewById(R.id.layer_movieshows);
        emptyView = (TextView) findViewById(R.id.movieshow_empty);
    }

    /**
     * Shows the blocks, first on the movie movieId (else the first one) and on the day of
     * specifiedDate (else the first day).
     */
    public void setMovieShowBlock(ArrayList<DPObject> blocks, DPObject shop, int showColumns, Date specifiedDate,
            int movieId) {
        this.blocks = blocks;
        // Clamped so the modulo in update never divides by zero: a column count of 0 or less gives
        // one show per row.
        this.showColumns = Math.max(1, showColumns);
        movieIndex = 0;
        layerMovies.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < blocks.size(); i++) {
            DPObject movie = blocks.get(i).getObject("Movie");
            // There is no break, so if several blocks carry movieId the last one wins. If none
            // does, movieIndex stays 0.
            if (movie.getInt("ID") == movieId)
                movieIndex = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            // Sizes are given in dp and turned to pixels by the screen density, e.g. 60 dp at
            // density 2.0 is 120 px.
            item.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
            NetworkImageView poster = new NetworkImageView(getContext());
            poster.setImage(movie.getString("Image"));
            item.addView(poster, new LayoutParams((int) (60 * density), (int) (84 * density)));
            TextView name = new TextView(getContext());
            name.setText(movie.getString("Name"));
            name.setSingleLine();
            item.addView(name, new LayoutParams((int) (72 * density), LayoutParams.WRAP_CONTENT));
            // The tag is the block index that onClick reads back to pick the movie.
            item.setTag(i);
            item.setOnClickListener(this);
            layerMovies.addView(item);
        }
        dayIndex = 0;
        DPObject[] days = days();
        // With no specifiedDate, or no day on the same GMT+8 date, the first day is kept;
        // otherwise the first matching day wins.
        for (int i = 0; specifiedDate != null && i < days.length; i++) {
            if (sameDay(days[i].getTime("Date"), specifiedDate.getTime())) {
                dayIndex = i;
                break;
            }
        }
        update();
    }

    private DPObject[] days() {
        DPObject[] days = blocks.get(movieIndex).getArray("ShowDays");
        // A block without ShowDays is treated as having none, so callers can loop and test length
        // without a null check.
        return days == null ? new DPObject[0] : days;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        // Day tabs are the children of layerDays; any other clicked view is a strip item.
        if (v.getParent() == layerDays) {
            dayIndex = index;
        } else {
            // The day on show is read from the old movie's days before movieIndex changes, or 0
            // when it has none, so the new movie can open on the same calendar day.
            long day = days().length > dayIndex ? days()[dayIndex].getTime("Date") : 0;
            movieIndex = index;
            DPObject[] days = days();
            dayIndex = 0;
            // dayIndex falls back to 0 when the new movie has no show on that day.
            for (int i = 0; i < days.length; i++) {
                if (sameDay(days[i].getTime("Date"), day))
                    dayIndex = i;
            }
        }
        update();
    }

    private void update() {
        DPObject block = blocks.get(movieIndex);
        // Marks only the chosen strip item as selected, so the strip shows which movie is open.
        for (int i = 0; i < layerMovies.getChildCount(); i++)
            layerMovies.getChildAt(i).setSelected(i == movieIndex);
        DPObject movie = block.getObject("Movie");
        String grade = movie.getString("Grade");
        movieName.setText(movie.getString("Name")
                + (TextUtils.isEmpty(grade) || "0".equals(grade) ? "" : "  " + grade + "分"));

        DPObject[] days = days();
        layerDays.removeAllViews();
        for (int i = 0; i < days.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(dayName(days[i].getTime("Date")));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 12, 0, 12);
            tab.setSelected(i == dayIndex);
            tab.setTextColor(getResources().getColor(i == dayIndex ? R.color.light_orange : R.color.text_color_black));
            tab.setTag(i);
            tab.setOnClickListener(this);
            layerDays.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        layerMovieShows.removeAllViews();
        // With no days there is nothing to list: the tips get null and the current date, the grid
        // stays empty and the empty message is hidden.
        if (days.length == 0) {
            movieTipsView.setMovieTips(null, new Date());
            emptyView.setVisibility(View.GONE);
            return;
        }
        DPObject day = days[dayIndex];
        DPObject[] tips = block.getArray("MovieTips");
        // The tips go over as a fresh list, together with the chosen day's date.
        movieTipsView.setMovieTips(tips == null ? null : new ArrayList<DPObject>(Arrays.asList(tips)),
                new Date(day.getTime("Date")));
        DPObject[] shows = day.getArray("MovieShowList");
        // A day with no shows displays its own EmptyMsg instead of a grid.
        if (shows == null || shows.length == 0) {
            emptyView.setText(day.getString("EmptyMsg"));
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        LinearLayout row = null;
        for (int i = 0; i < shows.length; i++) {
            // A new row starts every showColumns cells, e.g. 7 shows at 3 columns give rows of 3,
            // 3 and 1.
            if (i % showColumns == 0) {
                row = new LinearLayout(getContext());
                layerMovieShows.addView(row);
            }
            DPObject show = shows[i];
            TextView cell = new TextView(getContext());
            cell.setText(DateUtils.formatDate2TimeZone(show.getTime("ShowTime"), "HH:mm", "GMT+8") + "\n"
                    + show.getString("Hall") + " " + show.getString("Language") + " ￥" + show.getString("Price"));
            cell.setPadding(12, 12, 12, 12);
            row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Pads the last short row with weighted blank views so its cells keep the same width as
        // full rows. For example, 7 shows at 3 columns leave a remainder of 1, so i runs 1 and 2
        // and adds two spacers. A full last row gives a remainder of 0 and adds none.
        for (int i = shows.length % showColumns; i > 0 && i < showColumns; i++)
            row.addView(new View(getContext()), new LayoutParams(0, 1, 1));
    }

    /** Days and times are China time (GMT+8), as the server gives them. */
    private static boolean sameDay(long a, long b) {
        // Two instants count as the same day when their yyyyMMdd forms in GMT+8 match, whatever
        // the device time zone.
        return DateUtils.formatDate2TimeZone(a, "yyyyMMdd", "GMT+8").equals(DateUtils.formatDate2TimeZone(b, "yyyyMMdd", "GMT+8"));
    }

    /** 今天/明天/后天 or the weekday, with MM-dd. */
    private static String dayName(long time) {
        long now = System.currentTimeMillis();
        int diff = 0;
        // Tries now plus 0, 1 and 2 days of 86400000 ms. When none matches, diff reaches 3 and the
        // weekday name is used instead, e.g. a date five days ahead gives its weekday followed by
        // MM-dd.
        while (diff < 3 && !sameDay(now + diff * 86400000L, time))
            diff++;
        String name = diff < 3 ? new String[] { "今天", "明天", "后天" }[diff]
                : DateUtils.formatDate2TimeZone(time, "E", "GMT+8");
        return name + " " + DateUtils.formatDate2TimeZone(time, "MM-dd", "GMT+8");
    }
}
