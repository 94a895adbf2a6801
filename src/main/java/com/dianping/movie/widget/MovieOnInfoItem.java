/*
 * Binds one movie-list entry. The wrapper object supplies the Flag that picks the corner icon, and
 * its nested Movie supplies poster, name, grade, release day and cast. The filter decides what the
 * hint line shows and in which colour. Children are looked up after inflation, so setMovieOnInfo
 * only works on an inflated view.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.movie.constant.MovieConstant;
import com.dianping.t.R;
import com.dianping.utils.DateUtils;
import com.dianping.widget.NetworkImageView;

/**
 * A row of the movie list (layout movie_on_info_item): poster, name, the presale or discount flag,
 * the grade for hot movies or the release day for upcoming ones, and the cast.
 */
public class MovieOnInfoItem extends LinearLayout {

    private NetworkImageView movieImage;
    private ImageView flagIcon;
    private TextView movieName;
    private TextView movieHint;
    private TextView movieInfo;

    public MovieOnInfoItem(Context context) {
        this(context, null);
    }

    public MovieOnInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        movieImage = (NetworkImageView) findViewById(R.id.movie_image);
        flagIcon = (ImageView) findViewById(R.id.movieoninfo_flag_icon);
        movieName = (TextView) findViewById(R.id.movie_name);
        movieHint = (TextView) findViewById(R.id.movie_hint);
        movieInfo = (TextView) findViewById(R.id.movie_info);
    }

    /** filter: MovieConstant.MOVIEONINFOFILTER_HOT or _UPCOMING; position: the row's index. */
    public void setMovieOnInfo(DPObject movieOnInfo, int filter, int position) {
        DPObject movie = movieOnInfo.getObject("Movie");
        movieImage.setImage(movie.getString("Image"));
        movieName.setText(movie.getString("Name"));

        // Only the presale and special-discount flags show an icon; any other value hides it, so a
        // reused row never keeps an old icon.
        int flag = movieOnInfo.getInt("Flag");
        if (flag == MovieConstant.MOVIEONINFOFLAG_PRESALE) {
            flagIcon.setImageResource(R.drawable.movieoninfo_flag_presale_new);
            flagIcon.setVisibility(View.VISIBLE);
        } else if (flag == MovieConstant.MOVIEONINFOFLAG_SPECIALDISCOUNT) {
            flagIcon.setImageResource(R.drawable.movieoninfo_flag_specialdiscount_new);
            flagIcon.setVisibility(View.VISIBLE);
        } else {
            flagIcon.setVisibility(View.GONE);
        }

        String grade = movie.getString("Grade");
        if (filter == MovieConstant.MOVIEONINFOFILTER_UPCOMING) {
            // Upcoming movies show their release day as MM-dd in GMT+8, followed by the release
            // word, in gray.
            movieHint.setText(DateUtils.formatDate2TimeZone(movie.getTime("ShowDate"), "MM-dd", "GMT+8") + "上映");
            movieHint.setTextColor(getResources().getColor(R.color.text_color_gray));
        } else {
            // Any other filter shows the grade in orange, with an empty or "0" grade shown as the
            // no-grade text.
            movieHint.setText(!TextUtils.isEmpty(grade) && !"0".equals(grade) ? grade + "分" : "暂无评分");
            movieHint.setTextColor(getResources().getColor(R.color.text_color_orange));
        }

        String actors = movie.getString("Actors");
        // Without actors, the line falls back to the category alone, with no label.
        movieInfo.setText(TextUtils.isEmpty(actors) ? movie.getString("Category") : "主演：" + actors);
    }
}
