package com.dianping.movie.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A cinema row of the movie main page (layout moviemain_cinema_item): the cinema list row, bound
 * with setCinema(cinema, latitude, longitude, filterId).
 */
public class MovieMainCinemaItem extends CinemaListCinemaItem {

    public MovieMainCinemaItem(Context context) {
        super(context);
    }

    public MovieMainCinemaItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
