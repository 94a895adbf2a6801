/*
 * Drives the movie screens under Robolectric against the test server's data: the main page, the
 * movie list, a movie's detail, a cinema's show times and the signed-in user's tickets. open
 * resolves an address to its activity through the package manager, and until polls a condition
 * while moving the main looper forward. rows, names and ids read a list's DPObject items, and
 * header and row draw views from a list's adapter. texts flattens the visible text of a view tree,
 * so a whole screen can be matched as one string.
 */
package com.dianping.movie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dialog.filter.ListFilterDialog;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.ui.activity.Screens;
import com.dianping.t.ui.fragment.MainTabsTest;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Movies: the main page, the movie list, a movie's detail, a cinema's show times and the user's tickets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class MovieTest {

	/** Starts the screen the address resolves to through the manifest. */
	static Activity open(String address) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		// resolveActivity finds the activity declared for the address. That class is then loaded
		// and built with the same intent, so it sees the address as its data.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Runs up to 300 rounds; each moves the main looper 50 ms forward and sleeps 10 ms for
		// background work. The final assert fails with "timed out" if the condition never held.
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue("timed out", done.call());
	}

	/** The DPObjects of the given class in the list, in order. */
	static List<DPObject> rows(ListView list, String className) {
		List<DPObject> rows = new ArrayList<DPObject>();
		// getItemAtPosition counts header and footer positions too, so any item that is not a
		// DPObject of the given class is skipped.
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof DPObject && ((DPObject) o).isClass(className))
				rows.add((DPObject) o);
		}
		return rows;
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A visible TextView, including Button and other subclasses, adds its text followed by a
		// '|'. A view that is not visible hides its whole subtree. For example, a title and a
		// score give "深海迷踪|暂无评分|".
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Picks the second choice of the filter dialog on show. */
	static void pickSecondChoice() {
		((ListView) ((ListFilterDialog) ShadowDialog.getLatestDialog()).getFilterViewParent().getChildAt(0)).performItemClick(null, 1, 1);
	}

	static String names(List<DPObject> rows, String object) {
		StringBuilder sb = new StringBuilder();
		for (DPObject r : rows)
			sb.append(object == null ? r.getString("Name") : r.getObject(object).getString("Name")).append(',');
		return sb.toString();
	}

	@Test
	public void mainPageShowsTheCitysBannerMoviesAndCinemasAndFiltersThem() throws Exception {
		final Activity a = Robolectric.buildActivity(MovieMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MovieMainActivity.class)).setup().get();
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.moviemain_cinemalist_ptr)).getRefreshableView();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until three cinema rows are loaded and both the banner and the movie guide
				// headers are visible.
				return rows(list, "Cinema").size() == 3 && header(list, R.id.moviemain_bannerview).getVisibility() == View.VISIBLE
						&& header(list, R.id.moviemain_movieguide_view).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("星光影城,环球影院,老城剧场影厅,", names(rows(list, "Cinema"), "Shop"));
		String guide = texts(header(list, R.id.moviemain_movieguide_view));
		assertTrue(guide, guide.contains("星际远航|8.6|") && guide.contains("深海迷踪|") && guide.contains("上映|"));

		// The fixed filter bar is not shown at this scroll position, so the floating bar in the
		// list header is tapped.
		assertFalse(a.findViewById(R.id.moviemain_cinemalist_filterbar_fix).isShown());
		View bar = header(list, R.id.moviemain_cinemalist_filterbar_float);
		bar.findViewWithTag("filter").performClick();
		pickSecondChoice();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, "Cinema").size() == 2;
			}
		});
		// The second filter choice keeps two of the three cinemas, and the filter shows that
		// choice's label.
		assertEquals("星光影城,老城剧场影厅,", names(rows(list, "Cinema"), "Shop"));
		assertEquals("团购影院", ((TextView) bar.findViewWithTag("filter").findViewById(android.R.id.text1)).getText().toString());
		// The second data row is the third cinema, which moves to second place after the filter.
		String row = texts(row(list, 1));
		assertTrue(row, row.startsWith("老城剧场影厅|") && row.contains("￥19.9|"));
	}

	@Test
	public void movieListShowsHotMoviesThenUpcomingOnes() throws Exception {
		final Activity a = open("dptuan://movielist");
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.movieoninfo_list)).getRefreshableView();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, "MovieOnInfo").size() == 4;
			}
		});
		assertEquals("星际远航,老街往事,熊猫总动员,深海迷踪,", names(rows(list, "MovieOnInfo"), "Movie"));
		// The upcoming tab reloads the list with its own movies.
		a.findViewById(R.id.movieoninfo_status_upcoming).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, "MovieOnInfo").size() == 3;
			}
		});
		assertEquals("深海迷踪,雪山来信,城市之光,", names(rows(list, "MovieOnInfo"), "Movie"));
		String row = texts(row(list, 1));
		// The release date varies, so only its MM-dd shape is matched.
		assertTrue(row, row.matches("雪山来信\\|\\d\\d-\\d\\d上映\\|主演：许晴川、叶知秋\\|"));
	}

	@Test
	public void detailShowsTheMovieAndAnUnknownOneGivesTheServersMessage() throws Exception {
		final Activity a = open("dptuan://moviedetail?id=104&hasmovieshow=1&flag=1");
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Either the title or the info view may show the movie's name first.
				return "深海迷踪".equals(a.getTitle() + "") || texts(a.findViewById(R.id.movie_info_view)).startsWith("深海迷踪");
			}
		});
		String info = texts(a.findViewById(R.id.movie_info_view));
		assertTrue(info, info.startsWith("深海迷踪|暂无评分|版本：IMAX IMAX3D\n类型：悬疑\n地区：英国\n片长：126分钟\n导演：海岚"));
		assertTrue(texts(a.findViewById(R.id.movie_desc_view)).contains("深海科考站失去联络"));

		// An unknown id ends with the server's message shown as a toast.
		open("dptuan://moviedetail?id=9");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "影片不存在".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void cinemaShowsItsShowTimesByMovieAndDayAndAnEmptyDaysText() throws Exception {
		// A specifieddate of now makes the first day tab today.
		final Activity a = open("dptuan://cinema?shopid=201&movieid=103&specifieddate=" + System.currentTimeMillis());
		final View shows = a.findViewById(R.id.layer_movieshowblock);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) shows).getChildCount() > 0 && ((ViewGroup) a.findViewById(R.id.layer_cinema_nearby_deal)).getChildCount() > 0;
			}
		});
		assertTrue(texts(a.findViewById(R.id.layer_cinema_info)).startsWith("星光影城(徐家汇店)|"));
		// The deal layer's first child holds the deals; the count is 0 when that child is not a
		// ViewGroup.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.layer_cinema_deal)).getChildAt(0) instanceof ViewGroup
				? ((ViewGroup) ((ViewGroup) a.findViewById(R.id.layer_cinema_deal)).getChildAt(0)).getChildCount() : 0);
		assertTrue(texts(a.findViewById(R.id.layer_cinema_nearby_deal)).contains("老城剧场影厅 经典老片场电影票"));
		// 熊猫总动员 shows from tomorrow on: today is an empty day.
		assertEquals("熊猫总动员", texts(shows.findViewById(R.id.movie_name)).replace("|", ""));
		assertEquals("该日暂无场次|", texts(shows.findViewById(R.id.movieshow_empty)));
		ViewGroup days = (ViewGroup) shows.findViewById(R.id.layer_days);
		assertTrue(((TextView) days.getChildAt(0)).getText().toString().startsWith("今天"));
		// The second day tab is tomorrow, when 熊猫总动员 starts showing.
		days.getChildAt(1).performClick();
		assertEquals(View.GONE, shows.findViewById(R.id.movieshow_empty).getVisibility());
		assertEquals("09:50\n3号厅 国语 ￥35|13:20\n3号厅 国语 ￥35|16:40\n3号厅 国语 ￥35|",
				texts(shows.findViewById(R.id.layer_movieshows)));
		// The day after: the premiere of 深海迷踪 with the cinema's tip.
		((ViewGroup) shows.findViewById(R.id.layer_movies)).getChildAt(2).performClick();
		// With the third movie picked, the third day tab is its premiere day.
		days.getChildAt(2).performClick();
		assertEquals("18:00\nIMAX厅 英语IMAX ￥80|20:30\nIMAX厅 英语IMAX ￥80|", texts(shows.findViewById(R.id.layer_movieshows)));
		assertTrue(texts(shows.findViewById(R.id.movie_tips_view)).contains("首映日"));
	}

	@Test
	public void ticketsOfTheSignedInUserByTabWithAnExpiredUnpaidOrderClosed() throws Exception {
		// Signs in by updating the account with a profile that carries a token.
		DPApplication.instance().accountService().update(new DPObject("UserProfile").edit().putInt("UserID", 1001)
				.putString("NickName", "小明").putString("Token", "token-1001").generate());
		final Activity a = open("dptuan://mymovieticket");
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.list_view)).getRefreshableView();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, "MovieTicketOrder").size() == 3;
			}
		});
		assertEquals("5001,5002,5003,", ids(rows(list, "MovieTicketOrder")));
		String unpaid = texts(row(list, 1));
		assertTrue(unpaid, unpaid.startsWith("熊猫总动员: 1张|星光影城(徐家汇店)|") && unpaid.contains("待支付|剩余1") && unpaid.contains("立即支付"));
		// The closed tab lists the closed orders, and its second row shows 已关闭.
		a.findViewById(R.id.movieticket_status_closed).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, "MovieTicketOrder").size() == 2;
			}
		});
		assertEquals("5004,5005,", ids(rows(list, "MovieTicketOrder")));
		assertTrue(texts(row(list, 1)).contains("已关闭"));
	}

	@Test
	public void fromTheHomeTabAMoviesCinemasNarrowedByTheFilterLeadToItsShowTimes() throws Exception {
		Activity home = Screens.open("dptuan://home");
		while (Screens.started() != null)
			;
		MainTabsTest.tap(Screens.withText(home.getWindow().getDecorView(), "电影"));
		Activity movies = Screens.follow();
		final ListView list = ((PullToRefreshListView) movies.findViewById(R.id.movieoninfo_list)).getRefreshableView();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, "MovieOnInfo").size() == 4;
			}
		});
		// The position equal to the header count is the first movie, and clicking it opens that
		// movie's cinemas.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		final Activity a = Screens.follow();
		final ListView cinemas = ((PullToRefreshListView) a.findViewById(R.id.moviemain_cinemalist_ptr)).getRefreshableView();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cinemas, "Cinema").size() == 2;
			}
		});
		assertEquals("星光影城,环球影院,", names(rows(cinemas, "Cinema"), "Shop"));
		String screen = texts(a.getWindow().getDecorView());
		// The whole screen starts with the movie's name and the default labels of the three
		// filters.
		assertTrue(screen, screen.startsWith("星际远航|全部地区|默认排序|全部影院|") && screen.contains("|环球影院|上映影片2部|￥40|"));
		View sort = a.findViewById(R.id.moviemain_cinemalist_filterbar_fix).findViewWithTag("sort");
		sort.performClick();
		pickSecondChoice();
		// The second sort choice needs a location that is still pending, so a toast appears and
		// the label stays the same.
		assertEquals("正在定位，此功能暂不可用", ShadowToast.getTextOfLatestToast());
		assertEquals("默认排序", ((TextView) sort.findViewById(android.R.id.text1)).getText().toString());

		a.findViewById(R.id.moviemain_cinemalist_filterbar_fix).findViewWithTag("filter").performClick();
		pickSecondChoice();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(cinemas, "Cinema").size() == 1;
			}
		});
		assertTrue(texts(row(cinemas, 0)).startsWith("星光影城(徐家汇店)|"));
		cinemas.performItemClick(null, cinemas.getHeaderViewsCount(), 0);
		// The intent the tap started carries the movie's id, 101, on to the cinema screen.
		Intent show = Screens.started();
		assertEquals(101, show.getIntExtra("movieid", 0));
		final Activity cinema = Screens.open(show);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) cinema.findViewById(R.id.layer_movieshowblock)).getChildCount() > 0;
			}
		});
		assertTrue(texts(cinema.findViewById(R.id.layer_movieshowblock).findViewById(R.id.movie_name)).startsWith("星际远航"));
		assertTrue(texts(cinema.findViewById(R.id.layer_cinema_info)).contains("徐汇区虹桥路1号5楼"));
	}

	@Test
	public void aTicketOpensItsDetailWithItsCodes() throws Exception {
		Screens.login("token-1001");
		Activity a = open("dptuan://mymovieticket");
		final ListView list = ((PullToRefreshListView) a.findViewById(R.id.list_view)).getRefreshableView();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, "MovieTicketOrder").size() == 3;
			}
		});
		// Tapping the first order opens its detail, which lists both pickup codes.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		String detail = texts(Screens.follow().getWindow().getDecorView());
		assertTrue(detail, detail.contains("星际远航: 2张|星光影城(徐家汇店)|") && detail.contains("出票成功|")
				&& detail.contains("取票码：58120463  58120464|"));
	}

	/** The view with this id in the list's header views. */
	static View header(ListView list, int id) {
		for (int i = 0; i < list.getHeaderViewsCount(); i++) {
			// A null convertView draws each header afresh; the first header containing the id
			// wins, and null is returned if none does.
			View v = list.getAdapter().getView(i, null, list).findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The view of the i-th data row. */
	static View row(ListView list, int i) {
		// Data rows start after the header rows, and each view is drawn afresh.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	static String ids(List<DPObject> rows) {
		StringBuilder sb = new StringBuilder();
		for (DPObject r : rows)
			sb.append(r.getInt("ID")).append(',');
		return sb.toString();
	}

	@Test
	public void myTicketsOpenOnTheirTapAndNotAgainOnALaterAccountSwitch() throws Exception {
		Screens.login("token-1001");
		Activity a = Robolectric.buildActivity(MovieMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MovieMainActivity.class)).setup().get();
		MainTabsTest.tap(Screens.withText(a.getWindow().getDecorView(), "我的电影票"));
		// Tapping the tickets entry starts the ticket list by its address.
		assertEquals("dptuan://mymovieticket", shadowOf(a).getNextStartedActivity().getDataString());
		// Switching to another account afterwards must start no further screen.
		Screens.login("token-1002");
		Screens.settle();
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
