/*
 * Builds the movie guide list. Each call to setMovieGuide clears the container, then adds one
 * MovieGuideItem per entry and a trailing MovieGuideAllMovie entry. Each item carries its array
 * index as a tag, and its click handler reads the index back to look up the entry in the stored
 * array. It then opens the cinema list or the movie detail page through dptuan URIs and logs a
 * statistics event. Handlers read the field when clicked, so they see whichever array was set
 * last.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.R;

public class MovieGuideView extends LinearLayout {

    /**
     * Cast to DPActivity in the click handlers to log statistics, so clicks need a DPActivity
     * context or the cast throws.
     */
    private Context context;

    private LinearLayout layerMovieGuide;

    /**
     * The array last passed to setMovieGuide; the click handlers index into it.
     */
    private DPObject[] dpMovieOnInfoList;

    public MovieGuideView(Context context) {
        this(context, null);
    }

    public MovieGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.movie_guide_view, this, true);
        layerMovieGuide = (LinearLayout) findViewById(R.id.layer_movieguide);
    }

    public void setMovieGuide(DPObject[] moiveOnInfoList) {
        dpMovieOnInfoList = moiveOnInfoList;

        // Clearing first makes repeated calls replace the items rather than append them; a null or
        // empty array leaves the container empty, without even the all-movies entry.
        layerMovieGuide.removeAllViews();

        if (dpMovieOnInfoList == null || dpMovieOnInfoList.length == 0)
            return;

        for (int i = 0; i < dpMovieOnInfoList.length; i++) {
            // Inflated with the container as parent but not attached, so it gets layout params
            // from the container; addView attaches it below.
            MovieGuideItem item = (MovieGuideItem) LayoutInflater.from(getContext()).inflate(
                    R.layout.movie_guide_item, layerMovieGuide, false);
            item.setMovieGuide(dpMovieOnInfoList[i]);
            // The index is kept as the tag so that one handler body can find its entry; for
            // example, the third item has tag 2 and reads dpMovieOnInfoList[2].
            item.setTag(i);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read back as an index; the event logged after the intent joins
                    // the movie ID and this index with |, for example ID 1203 at index 0 gives
                    // 1203|0.
                    int position = Integer.parseInt(v.getTag().toString());
                    DPObject dpMovieOnInfo = dpMovieOnInfoList[position];
                    boolean hasMovieShow = dpMovieOnInfo.getBoolean("HasMovieShow");
                    int flag = dpMovieOnInfo.getInt("Flag");
                    DPObject dpMovie = dpMovieOnInfo.getObject("Movie");
                    dpMovieOnInfo.getBoolean("IsGoToMovieDetail");

                    // Entries with HasMovieShow true open the cinema list and all others open the
                    // movie detail page; both intents carry the movie, the flag, and hasmovieshow
                    // as 1 or 0.
                    if (hasMovieShow) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("dptuan://cinemalist"));
                        intent.putExtra("movie", dpMovie);
                        intent.putExtra("hasmovieshow", hasMovieShow ? 1 : 0);
                        intent.putExtra("flag", flag);
                        getContext().startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("dptuan://moviedetail"));
                        intent.putExtra("movie", dpMovie);
                        intent.putExtra("hasmovieshow", hasMovieShow ? 1 : 0);
                        intent.putExtra("flag", flag);
                        getContext().startActivity(intent);
                    }
                    ((DPActivity) context).statisticsEvent("movie", "movie_main_movie",
                            dpMovieOnInfo.getObject("Movie").getInt("ID") + "|" + position, 0);
                }
            });
            layerMovieGuide.addView(item);
        }

        // Appended after the items whenever the array is non-empty; it opens the movie list and
        // logs its event with an empty label.
        MovieGuideAllMovie allMovie = (MovieGuideAllMovie) LayoutInflater.from(getContext())
                .inflate(R.layout.movie_guide_allmovie, layerMovieGuide, false);
        allMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://movielist"));
                getContext().startActivity(intent);
                ((DPActivity) context).statisticsEvent("movie", "movie_main_allmovies", "", 0);
            }
        });
        layerMovieGuide.addView(allMovie);

    }
}
