/*
 * Binds a movie object to four children found after inflation: the poster from its Image URL, the
 * name, an optional grade line, and one text block of labelled lines. Each info line is added only
 * when its value is non-empty, so a missing field leaves no bare label behind. The editions line
 * is built from the bits of EditionFlag.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.movie.constant.MovieConstant;
import com.dianping.t.R;
import com.dianping.utils.DateUtils;
import com.dianping.widget.NetworkImageView;

/**
 * A movie's facts: poster, name, grade (when asked for), editions (3D, IMAX …), category,
 * region, length, director, cast and release day. Its children come from the layout it sits in.
 */
public class MovieInfoView extends LinearLayout {

    public static final int FROM_MOVIEDETAIL = 1;

    /**
     * EDITION_FLAGS and EDITION_NAMES are parallel arrays: the name at index i is shown when the
     * flag at index i is set, so they must keep the same length and order.
     */
    private static final int[] EDITION_FLAGS = { MovieConstant.MOVIEEDITIONFLAG_3D, MovieConstant.MOVIEEDITIONFLAG_IMAX,
            MovieConstant.MOVIEEDITIONFLAG_IMAX3D, MovieConstant.MOVIEEDITIONFLAG_4D };
    private static final String[] EDITION_NAMES = { "3D", "IMAX", "IMAX3D", "4D" };

    private NetworkImageView movieImage;
    private TextView movieName;
    private TextView movieGrade;
    private TextView movieInfo;

    public MovieInfoView(Context context) {
        this(context, null);
    }

    public MovieInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        movieImage = (NetworkImageView) findViewById(R.id.movie_image);
        movieName = (TextView) findViewById(R.id.movie_name);
        movieGrade = (TextView) findViewById(R.id.movie_grade);
        movieInfo = (TextView) findViewById(R.id.movie_info);
    }

    public void setMovieInfo(DPObject movie, boolean showGrade, int from) {
        movieImage.setImage(movie.getString("Image"));
        movieName.setText(movie.getString("Name"));

        String grade = movie.getString("Grade");
        if (showGrade) {
            // An empty or "0" grade counts as no grade and shows the no-grade text. Any other
            // grade follows the score label, e.g. 8.5 becomes 评分 8.5.
            movieGrade.setText(!TextUtils.isEmpty(grade) && !"0".equals(grade) ? "评分 " + grade : "暂无评分");
            movieGrade.setVisibility(View.VISIBLE);
        } else {
            movieGrade.setVisibility(View.GONE);
        }

        StringBuilder editions = new StringBuilder();
        int editionFlag = movie.getInt("EditionFlag");
        for (int i = 0; i < EDITION_FLAGS.length; i++) {
            // Names are joined by single spaces in array order, e.g. a flag with both the 3D and
            // IMAX bits set gives "3D IMAX". With no bit set, the empty result makes line skip the
            // editions entry.
            if ((editionFlag & EDITION_FLAGS[i]) != 0)
                editions.append(editions.length() > 0 ? " " : "").append(EDITION_NAMES[i]);
        }
        StringBuilder sb = new StringBuilder();
        line(sb, "版本：", editions.toString());
        line(sb, "类型：", movie.getString("Category"));
        line(sb, "地区：", movie.getString("Region"));
        // A duration of 0 or less passes null, so line leaves the length out.
        line(sb, "片长：", movie.getInt("Duration") > 0 ? movie.getInt("Duration") + "分钟" : null);
        line(sb, "导演：", movie.getString("Director"));
        line(sb, "主演：", movie.getString("Actors"));
        // A ShowDate of 0 or less is left out. Any other value is shown as yyyy-MM-dd in GMT+8,
        // whatever the device time zone.
        line(sb, "上映：", movie.getTime("ShowDate") > 0
                ? DateUtils.formatDate2TimeZone(movie.getTime("ShowDate"), "yyyy-MM-dd", "GMT+8") : null);
        movieInfo.setText(sb.toString());
    }

    /**
     * Appends label and value, putting a newline first only when something is already written, so
     * the text never starts or ends with a blank line.
     */
    private static void line(StringBuilder sb, String label, String value) {
        if (!TextUtils.isEmpty(value))
            sb.append(sb.length() > 0 ? "\n" : "").append(label).append(value);
    }
}
