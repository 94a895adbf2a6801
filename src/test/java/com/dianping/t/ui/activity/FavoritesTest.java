/*
 * Checks the favourite-deal list of the logged-in user against the server's stored favourites: a
 * long-press delete, a batch delete in edit mode, the empty-list message, and a reload after a
 * favourite-change broadcast. Rows are matched by the ID of each DPObject item, so assertions
 * compare id lists with what RemindRoutes.favorites() holds for user 1001.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.RemindRoutes;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** My favourite deals: list, delete one or several, the empty list, reload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class FavoritesTest {
	private static ListView list(FavoriteDealListActivity f) {
		// The pull-to-refresh widget wraps a ListView; items and clicks go through
		// getRefreshableView().
		return ((PullToRefreshListView) f.findViewById(R.id.deal_list)).getRefreshableView();
	}

	/** The deal ids shown, and the list position of each. */
	private static List<Integer> ids(ListView l, List<Integer> positions) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < l.getCount(); i++) {
			if (l.getItemAtPosition(i) instanceof DPObject) {
				ids.add(((DPObject) l.getItemAtPosition(i)).getInt("ID"));
				// positions receives the list position of each id in the same order, so a caller
				// can click exactly the deal rows and skip headers and footers.
				positions.add(i);
			}
		}
		return ids;
	}

	private static List<Integer> ids(ListView l) {
		return ids(l, new ArrayList<Integer>());
	}

	@Test
	public void favouritesAreListedDeletedOneOrSeveralAndTheEmptyListSaysSo() throws Exception {
		login("token-1001");
		FavoriteDealListActivity f = open("dptuan://favoritelist");
		ListView l = list(f);
		List<Integer> at = new ArrayList<Integer>();
		assertEquals("[101, 103, 105]", ids(l, at).toString());

		// The long-click listener is called with the first deal's position and must raise a delete
		// confirmation.
		l.getOnItemLongClickListener().onItemLongClick(l, null, at.get(0), 0);
		assertTrue(dialogTexts().contains("确定要删除这单吗？"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("删除成功", toast());
		assertEquals("[103, 105]", ids(l).toString());
		// kept is checked again below without a new read, so those checks rely on favorites()
		// returning the list the server changes.
		List<Integer> kept = RemindRoutes.favorites(DebugTuanApplication.server(), 1001);
		assertEquals("[103, 105]", kept.toString());

		// The title button enters selection mode; each deal row is then clicked to check it, and
		// the right title button deletes every checked row after confirming.
		tap(f.findViewById(R.id.title_button));
		at.clear();
		ids(l, at);
		for (int p : at)
			l.performItemClick(null, p, p);
		tap(f.findViewById(R.id.right_title_text_button));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[]", kept.toString());
		assertEquals("[]", ids(l).toString());
		assertTrue(texts(f).contains("你还没有收藏过团购，点击团购详情页右上角的五角星按钮，即可体验。"));
	}

	@Test
	public void aChangeOfFavouritesReloadsTheListWithoutRepeatingIt() throws Exception {
		login("token-1001");
		FavoriteDealListActivity f = open("dptuan://favoritelist");
		// Deal 107 is put first on the server directly, then the broadcast makes the list reload;
		// four ids, not seven, show the old rows were replaced rather than appended.
		RemindRoutes.favorites(DebugTuanApplication.server(), 1001).add(0, 107);
		f.sendBroadcast(new Intent("com.dianping.t.action.FAVORITE_DEAL_COLLECTION"));
		settle();
		assertEquals("[107, 101, 103, 105]", ids(list(f)).toString());
	}
}
