/*
 * Drives the deal-review form: first the pending-review list, then TuanAddReviewActivity with its
 * star bar, per-aspect score bars and text box. The local open builds the form directly from a
 * rateid extra, and post taps the first view in the title bar's right container. Validation is
 * checked in order: stars, then scores, then minimum text length, and each rejected post leaves
 * only a toast. A valid post stores the review on the server, finishes the form and starts the
 * result screen.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.SettingsRoutes;
import com.dianping.t.widget.TuanRatingBar;
import com.dianping.t.widget.TuanScoreBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Writing a review of a bought deal (TuanAddReviewActivity with its agents). */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class ReviewTest {
	/**
	 * Starts the form by explicit class rather than by address, with rateid as an int extra. This
	 * local open hides Screens.open, so the first test names Screens.open in full.
	 */
	private static TuanAddReviewActivity open(int rateId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TuanAddReviewActivity.class).putExtra("rateid", rateId);
		TuanAddReviewActivity a = Robolectric.buildActivity(TuanAddReviewActivity.class, i).setup().get();
		settle();
		return a;
	}

	private static void post(TuanAddReviewActivity a) {
		// The post button is taken as the first child of the title bar's right container.
		ViewGroup right = (ViewGroup) a.getTitleBar().findViewById(R.id.title_bar_right_view_container);
		tap(right.getChildAt(0));
	}

	@Test
	public void dealsToReviewAreListedAfterLoginAndAReviewedOneLeavesTheList() throws Exception {
		RecommendDealReviewActivity r = Screens.open("dptuan://recommenddealreview");
		// Without a login, the list first starts the login screen; logging in and settling is then
		// expected to fill the same activity.
		assertEquals("dptuan://login", started().getDataString());
		login("token-1001");
		settle();
		String shown = texts(r);
		assertTrue(shown, shown.contains("小肥羊双人火锅套餐，节假日通用\n评价后可获得积分\n评价\n人民影城2D电影票1张，节假日通用\n"));
		// withText returns the first shown text view that reads exactly this label, so the tap
		// lands on the first deal's button.
		tap(withText(r.getWindow().getDecorView(), "评价"));
		Intent review = started();
		TuanAddReviewActivity a = Screens.open(review);
		((TuanRatingBar) a.findViewById(R.id.ratingbar)).setStar(5);
		ViewGroup scores = (ViewGroup) a.findViewById(R.id.score_container);
		for (int i = 0; i < scores.getChildCount(); i++)
			((TuanScoreBar) scores.getChildAt(i).findViewById(R.id.scorebar)).setScore(3);
		((EditText) a.findViewById(R.id.review_edt)).setText("汤底浓郁，菜品新鲜，环境干净，值得再来一次。");
		post(a);
		TuanReviewResultActivity result = follow();
		assertEquals("双人火锅套餐\n评价成功，感谢您的分享\n", texts(result));
		// RESULT_CANCELED is handed back for the review request, and that alone is expected to
		// make the list drop the reviewed deal.
		shadowOf(r).receiveResult(review, Activity.RESULT_CANCELED, null);
		settle();
		assertFalse(texts(r).contains("小肥羊"));
		assertTrue(texts(r).contains("人民影城2D电影票1张"));
	}

	@Test
	public void aReviewWithStarsScoresAndEnoughTextIsSentAndTheScreenCloses() throws Exception {
		login("token-1001");
		TuanAddReviewActivity a = open(501);
		String shown = texts(a);
		// Before any text is typed, the counter starts at 15, the minimum length.
		assertTrue(shown, shown.contains("双人火锅套餐") && shown.contains("评价后可获得积分") && shown.contains("服务") && shown.contains("还需15字"));

		post(a);
		assertEquals("请选择星级", toast());
		((TuanRatingBar) a.findViewById(R.id.ratingbar)).setStar(4);
		assertTrue(texts(a).contains("推荐"));
		post(a);
		assertEquals("请给商户的口味打分", toast());
		ViewGroup scores = (ViewGroup) a.findViewById(R.id.score_container);
		for (int i = 0; i < scores.getChildCount(); i++)
			((TuanScoreBar) scores.getChildAt(i).findViewById(R.id.scorebar)).setScore(4 - i);
		EditText text = (EditText) a.findViewById(R.id.review_edt);
		text.setText("锅底很香");
		post(a);
		assertEquals("至少15个字", toast());
		text.setText("锅底很香，羊肉新鲜，服务员很热情，下次还会再来。");
		post(a);

		DPObject sent = SettingsRoutes.reviews(DebugTuanApplication.server()).get(501);
		assertEquals(4, sent.getInt("Star"));
		assertEquals("4,3,2", sent.getString("Score"));
		assertEquals("锅底很香，羊肉新鲜，服务员很热情，下次还会再来。", sent.getString("Content"));
		assertTrue(a.isFinishing());
		Intent result = started();
		assertEquals("dptuan://tuanreviewresult", result.getDataString());
		assertEquals("评价成功，感谢您的分享", result.getStringExtra("successmsg"));

		// Opening rateid 501 again is expected to show the error view, since the server now holds
		// a review for it.
		a = open(501);
		assertEquals(View.VISIBLE, a.findViewById(R.id.error).getVisibility());
		assertTrue(texts(a).contains("该团购已评价过了"));
	}
}
