/*
 * Checks review lists reached from a deal's rating block and from a shop's info list, comparing
 * review ids in order. ids forces paging by building the list's rows twice, with a settle after
 * each, then keeps only DPObject items. ShopsTest's listOf and rows, together with the Screens
 * helpers, do the rest.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static com.dianping.t.ui.activity.ShopsTest.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Reviews of a deal and of a shop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class ReviewsTest {
	/** The review ids of the list, loading further pages as the list's last row asks for them. */
	static List<Integer> ids(ListView l) {
		List<Integer> ids = new ArrayList<Integer>();
		// Two rounds of building rows and settling let up to two further pages arrive; a list that
		// needs more pages comes back short.
		rows(l);
		settle();
		rows(l);
		settle();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Only DPObject items are counted as reviews; any other adapter item is skipped.
			if (l.getAdapter().getItem(i) instanceof DPObject)
				ids.add(((DPObject) l.getAdapter().getItem(i)).getInt("ID"));
		}
		return ids;
	}

	@Test
	public void aDealsRatingOpensItsReviews() throws Exception {
		DealDetailInfoActivity deal = open("dptuan://tuandeal?id=101");
		DealDetailTest.item(deal, 2);
		settle();
		String texts = all(DealDetailTest.item(deal, 2).findViewById(R.id.deal_review_info));
		assertTrue(texts, texts.contains("4.2") && texts.contains("5人评价") && texts.contains("好评率80%"));
		ListView list = (ListView) deal.findViewById(android.R.id.list);
		// Scrolling by one list height, then reach, brings the more-rate link fully on screen;
		// reach fails the test if the link stays clipped.
		list.scrollListBy(list.getHeight());
		settle();
		reach(DealDetailTest.item(deal, 2).findViewById(R.id.more_rate));
		tap(DealDetailTest.item(deal, 2).findViewById(R.id.more_rate));
		DealReviewListActivity reviews = follow();
		ListView l = (ListView) reviews.findViewById(R.id.list);
		assertEquals("[501, 502, 504, 507, 513]", ids(l).toString());
		assertTrue(rows(l).contains("团购很划算"));
	}

	@Test
	public void aShopsReviewsArePagedByTypeWithTheUsersOwnFirst() throws Exception {
		login("token-1001");
		ShopInfoActivity shop = open("dptuan://shopinfo?shopId=1010");
		ListView info = listOf(shop);
		info.performItemClick(info.getAdapter().getView(2, null, info), 2, 2);
		ReviewListActivity reviews = follow();
		assertEquals("小肥羊(人民广场店)", ((android.widget.TextView) reviews.getTitleBar().findViewById(android.R.id.title)).getText().toString());
		ListView l = (ListView) reviews.findViewById(R.id.list);
		// The first list holds one type of review. The full list is expected to put the user's own
		// review, 512, ahead of 501 to 511.
		assertEquals("[501, 502, 504, 507]", ids(l).toString());
		tap(reviews.findViewById(R.id.all_review));
		assertEquals("[512, 501, 502, 503, 504, 505, 506, 507, 508, 509, 510, 511]", ids(l).toString());
	}
}
