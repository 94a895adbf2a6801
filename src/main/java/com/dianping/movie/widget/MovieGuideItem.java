/*
 * Renders one movie entry in the guide: poster, an optional flag icon, the name and a hint line.
 * Child views are found in onFinishInflate, so the item must be inflated from XML before
 * setMovieGuide is called. MovieGuideView inflates it and passes one list entry, whose Flag picks
 * the icon and hint, and whose nested Movie object supplies the image, name, show date and grade.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.utils.DateUtils;
import com.dianping.widget.NetworkImageView;
import com.dianping.movie.constant.MovieConstant;

public class MovieGuideItem extends LinearLayout {

    private DPObject dpMovieOnInfo;

    private NetworkImageView movieImage;
    private RelativeLayout layerIcon;
    private ImageView movieOnInfoFlagIcon;
    private TextView movieName;
    private TextView movieHint;

    public MovieGuideItem(Context context) {
        this(context, null);
    }

    public MovieGuideItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once the XML children are attached; until then every view field is null and
     * setMovieGuide would fail.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        movieImage = (NetworkImageView) findViewById(R.id.movie_image);
        layerIcon = (RelativeLayout) findViewById(R.id.layer_icon);
        movieOnInfoFlagIcon = (ImageView) findViewById(R.id.movieoninfo_flag_icon);
        movieName = (TextView) findViewById(R.id.movie_name);
        movieHint = (TextView) findViewById(R.id.movie_hint);
    }

    /**
     * The argument must be non-null and carry a Movie object, since both are dereferenced without
     * a check.
     */
    public void setMovieGuide(DPObject movieOnInfo) {
        dpMovieOnInfo = movieOnInfo;

        DPObject dpMovie = dpMovieOnInfo.getObject("Movie");
        movieImage.setImage(dpMovie.getString("Image"));
        int movieOnInfoFlag = dpMovieOnInfo.getInt("Flag");
        // Only Flag values 2 and 4 have an icon; any other value leaves the icon and its layer at
        // their inflated visibility.
        boolean showMovieOnInfoFlag = movieOnInfoFlag == MovieConstant.MOVIEONINFOFLAG_PRESALE || movieOnInfoFlag == MovieConstant.MOVIEONINFOFLAG_SPECIALDISCOUNT;

        if (showMovieOnInfoFlag) {
            if (movieOnInfoFlag == MovieConstant.MOVIEONINFOFLAG_PRESALE) {
                movieOnInfoFlagIcon.setImageDrawable(getResources().getDrawable(
                                                             R.drawable.movieoninfo_flag_presale_new));
            } else if (movieOnInfoFlag == MovieConstant.MOVIEONINFOFLAG_SPECIALDISCOUNT) {
                movieOnInfoFlagIcon
                        .setImageDrawable(getResources().getDrawable(
                                                R.drawable.movieoninfo_flag_specialdiscount_new));
            }
            movieOnInfoFlagIcon.setVisibility(View.VISIBLE);
        }

        // The layer that holds the icon is shown under the same condition as the icon itself.
        if (showMovieOnInfoFlag) {
            layerIcon.setVisibility(View.VISIBLE);
        }

        movieName.setText(dpMovie.getString("Name"));

        // Flag 2 shows the ShowDate formatted as MM-dd in GMT+8 followed by 上映, in gray text,
        // instead of a grade.
        if (movieOnInfoFlag == MovieConstant.MOVIEONINFOFLAG_PRESALE) {
            movieHint.setText(DateUtils
                                      .formatDate2TimeZone(dpMovie.getTime("ShowDate"), "MM-dd",
                                                           "GMT+8") + "上映");
            movieHint.setTextColor(getResources().getColor(R.color.text_color_gray));
        } else {
            String grade = dpMovie.getString("Grade");
            // Every other flag shows the grade string; a null, empty or "0" grade shows 暂无评分
            // instead, so a zero score is never shown as a number.
            if (!TextUtils.isEmpty(grade) && !"0".equals(grade)) {
                movieHint.setText(grade);
            } else {
                movieHint.setText("暂无评分");
            }
        }
    }
}
