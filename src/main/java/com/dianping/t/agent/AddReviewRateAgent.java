/*
 * Star-rating cell of the add-review screen. It inflates once, then on each update shows the
 * review's TotalStar and rebuilds one score bar for each entry of the review's Items array. Each
 * entry's ID string holds that item's score. Moving the main bar writes TotalStar back and shows
 * the matching StarText label. Moving a score bar rewrites that item's ID and stores the whole
 * array back, so the titlebar agent later reads every score from the shared review.
 */
package com.dianping.t.agent;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.TuanRatingBar;
import com.dianping.t.widget.TuanScoreBar;

public class AddReviewRateAgent extends AddReviewBaseAgent {

    private static final String CELL_RATE = "20Rate";
    private View contentView;

    private TextView goodTag;
    private TuanRatingBar ratingBar;
    private LinearLayout scoreLayout;
    private DPObject[] scores;

    public AddReviewRateAgent(Object fragment) {
        super(fragment);
    }

    @Override
    protected void onUpdateAgent(Bundle bundle) {
        super.onUpdateAgent(bundle);
        if (contentView == null) {
            setupView();
        }

        updateView();
    }

    private void setupView() {
        contentView = res.inflate(activity, R.layout.tuan_add_review_rating, getParentView(), false);

        ratingBar = (TuanRatingBar) contentView.findViewById(R.id.ratingbar);
        scoreLayout = (LinearLayout) contentView.findViewById(R.id.score_container);
        goodTag = (TextView) contentView.findViewById(R.id.good_tag);
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // This is the screen width in density-independent units.
        // Screens narrower than 350 get 32 dp stars.
        float widthDp = metrics.widthPixels / metrics.density;
        if (widthDp < 350)
            ratingBar.setStarSize(Utils.dip2px(activity, 32));

        ratingBar.setOnRatingChangedListener(new TuanRatingBar.OnRatingChangedListener() {

            @Override
            public void afterRatingChanged(int rating) {
            }

            @Override
            public void onRatingChanged(int rating) {
                if (review() != null) {
                    String[] titles = review().getStringArray("StarText");
                    // A label appears only when StarText has at least five entries and a star is
                    // chosen. For example, rating 3 shows titles[2].
                    if (titles != null && titles.length > 4 && rating > 0) {
                        goodTag.setText(titles[rating - 1]);
                    } else {
                        goodTag.setText("");
                    }

                    // Ratings of 3 and above also get an icon placed 8 dp to the left of the
                    // label.
                    if (rating >= 3) {
                        goodTag.setCompoundDrawablePadding(Utils.dip2px(activity, 8));
                        goodTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_icon_grey, 0, 0, 0);
                    } else {
                        goodTag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    
                    // Every rating change rebuilds the review, so the shared object always holds
                    // the current star count.
                    DPObject review = review().edit().putInt("TotalStar",rating).generate();
                    updateReview(review);
                }
            }
        });

    }

    private void updateView() {
        DPObject dpReview = review();
        if (dpReview != null) {
            int rate = dpReview.getInt("TotalStar");
            ratingBar.setStar(rate);
            // 更新分数
            updateScoreViews(dpReview);
            removeAllCells();
            addCell(CELL_RATE, contentView);
        }
    }

    private void updateScoreViews(final DPObject dpReview) {
        // Old rows are removed first because this runs on every update.
        scoreLayout.removeAllViews();
        scores = dpReview.getArray("Items");
        if (scores != null) {
            for (int i = 0; i < scores.length; i++) {
                DPObject item = scores[i];
                String name = item.getString("Name");

                // An ID that is missing or not an integer leaves -1, which means not yet scored.
                // The titlebar agent's checkCommitStatus refuses to post while any ID is negative.
                int rate = -1;
                try {
                    rate = Integer.parseInt(item.getString("ID"));
                } catch (Exception e) {
                }
                View view = res.inflate(activity, R.layout.tuan_score_view, scoreLayout, false);
                final TuanScoreBar scoreBar = (TuanScoreBar) view.findViewById(R.id.scorebar);
                // The tag keeps the row's index, so the listener updates the matching scores
                // entry.
                scoreBar.setTag(i);
                TextView scoreNameView = (TextView) view.findViewById(R.id.score_name);
                if (rate >= 0) {
                    scoreBar.setScore(rate);
                } else {
                    // Unparseable IDs are normalised to "-1" and written back at once, so the
                    // review holds a parseable value.
                    item = item.edit().putString("ID", "-1").generate();
                    scores[i] = item;
                    DPObject obj = review().edit().putArray("Items", scores).generate();
                    updateReview(obj);
                }

                scoreBar.setOnRatingChangedListener(new TuanScoreBar.OnRatingChangedListener() {

                    @Override
                    public void afterRatingChanged() {
                    }

                    @Override
                    public void onRatingChanged() {
                        // The index is looked up in the scores field, which is replaced on each
                        // rebuild. The bar's score() is stored as a string.
                        int index = (Integer) scoreBar.getTag();
                        scores[index] = scores[index].edit().putString("ID", String.valueOf(scoreBar.score())).generate();
                        DPObject obj = review().edit().putArray("Items", scores).generate();
                        updateReview(obj);
                    }
                });
                scoreNameView.setText(name);
                scoreLayout.addView(view);
            }
        }
    }
}
