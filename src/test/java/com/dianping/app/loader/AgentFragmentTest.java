/*
 * Runs a fragment with two cell agents under Robolectric and reads the order of the views in its
 * container after each kind of dispatch. Page makes a LinearLayout the agent container and maps
 * two agent names to Late and Early. Late adds two cells whose text carries a redraw count; Early
 * clears its cells and adds one unless its bundle asks to hide it. cells reads the container's
 * TextViews in view order, so each assertion checks what is actually drawn.
 */
package com.dianping.app.loader;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.t.DebugTuanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The cells of a page's agents: ordered by name, replaced by name, removed by agent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class AgentFragmentTest {

	public static class Page extends AgentFragment {
		LinearLayout container;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
			container = new LinearLayout(getActivity());
			setAgentContainerView(container);
			return container;
		}

		@Override
		protected Map<String, Class<? extends CellAgent>> generaterDefaultAgent() {
			// A HashMap keeps no insertion order, so the sorted agentList asserted at the end does
			// not come from this map.
			Map<String, Class<? extends CellAgent>> m = new HashMap<String, Class<? extends CellAgent>>();
			m.put("page/late", Late.class);
			m.put("page/early", Early.class);
			return m;
		}
	}

	/** Adds its cells out of order. */
	public static class Late extends CellAgent {
		int draws;

		public Late(Object host) {
			super(host);
		}

		@Override
		public void onAgentChanged(Bundle bundle) {
			draws++;
			// The 30 cell is added before the 10 cell, yet the first assertion expects "10 1"
			// first, so cells are placed by name. A second call with the same names replaces those
			// cells instead of adding more.
			addCell("30Late", text("30 " + draws));
			addCell("10Late", text("10 " + draws));
		}

		TextView text(String s) {
			TextView t = new TextView(getContext());
			t.setText(s);
			return t;
		}
	}

	public static class Early extends Late {
		public Early(Object host) {
			super(host);
		}

		@Override
		public void onAgentChanged(Bundle bundle) {
			// Clearing first is what lets a hide bundle take the 20 cell away. A null bundle, as
			// on the first draw, shows the cell.
			removeAllCells();
			if (bundle == null || !bundle.getBoolean("hide"))
				addCell("20Early", text("20"));
		}
	}

	private static List<String> cells(Page page) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < page.container.getChildCount(); i++)
			out.add(((TextView) page.container.getChildAt(i)).getText().toString());
		return out;
	}

	@Test
	public void cellsAreOrderedByNameAndReplacedByName() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Page page = new Page();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		// Late draws once (draws is 1) and Early draws once, giving 10 1, 20, 30 1.
		assertEquals("[10 1, 20, 30 1]", cells(page).toString());

		// Only Late redraws, so draws becomes 2 and Early's cell stays as it was.
		page.agents.get("page/late").dispatchAgentChanged(false);
		assertEquals("[10 2, 20, 30 2]", cells(page).toString());

		Bundle hide = new Bundle();
		hide.putBoolean("hide", true);
		// The dispatch is sent from Late but addressed to page/early, so only Early runs and drops
		// its cell. Late's count stays at 2.
		page.agents.get("page/late").dispatchAgentChanged("page/early", hide);
		assertEquals("[10 2, 30 2]", cells(page).toString());

		// A null name redraws every agent: Late reaches 3, and Early, given a null bundle, shows
		// 20 again.
		page.dispatchCellChanged(null);
		assertEquals("[10 3, 20, 30 3]", cells(page).toString());
		assertEquals("[page/early, page/late]", page.agentList.toString());
	}
}
