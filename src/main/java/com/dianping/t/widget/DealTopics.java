package com.dianping.t.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.adapter.GridLinearyLayoutAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class DealTopics extends FrameLayout implements GridLinearLayout.OnItemClickListener {
	private GridLinearLayout customGridView;
	private Context mContext;
	/**
	 * This backing list is shared with Adapter. setTopics clears and refills it in place, so the
	 * adapter sees the new rows without being replaced.
	 */
	private ArrayList<DPObject> topicList = new ArrayList<DPObject>();
	private Adapter adapter;
	private TextView gridTitle;
	private View gridDivder;

	public DealTopics(Context context, AttributeSet arrts) {
		super(context, arrts);
		mContext = context;
		View view = inflate(context, R.layout.deal_topic_layout, this);
		gridTitle = (TextView) view.findViewById(R.id.topic_grid_title);
		gridDivder = view.findViewById(R.id.topic_grid_divder);
		setup();
	}

	public DealTopics(Context context) {
		this(context, null);
	}

	private void setup() {
		customGridView = (GridLinearLayout) findViewById(R.id.deal_topics_grid);
		customGridView.setDisplayDivider(true);
		customGridView.setOnItemClickListener(this);
		adapter = new Adapter();

	}

	/**
	 * Null input returns false and leaves the view unchanged. A missing or empty List clears the
	 * old topics, hides the whole view and returns false. A List of 3 topics makes the view
	 * visible, shows 3 rows and returns true.
	 */
	public boolean setTopics(DPObject dpDealList) {

		if (dpDealList == null) {
			return false;
		}
		topicList.clear();
		if (dpDealList.getArray("List") == null || dpDealList.getArray("List").length == 0) {
			setVisibility(View.GONE);
			return false;
		}
		setVisibility(View.VISIBLE);
		topicList.addAll(Arrays.asList(dpDealList.getArray("List")));
		// The first call attaches the adapter. Later calls keep the same adapter and only refresh,
		// because it already reads topicList.
		if (customGridView.getAdapter() == null) {
			customGridView.setAdapter(adapter);
		} else {
			customGridView.refresh();
		}
		return true;
	}

	class Adapter extends GridLinearyLayoutAdapter {

		@Override
		public int getCount() {
			return topicList.size();
		}

		@Override
		public Object getItem(int position) {
			return topicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DPObject dealTopic = (DPObject) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.deal_topic_item, parent, false);
			}

			// SubTitle is appended after a full-width colon only when it is present, so a Title of
			// "A" with a SubTitle of "B" shows "A：B".
			String subtitle = "";
			if (dealTopic.getString("SubTitle") != null) {
				subtitle = "：" + dealTopic.getString("SubTitle");
			}
			((TextView) convertView.findViewById(R.id.deal_topic_title)).setText(dealTopic.getString("Title") + subtitle);
			((TextView) convertView.findViewById(R.id.deal_topic_num)).setText(dealTopic.getString("Extra"));

			
			((NetworkThumbView) convertView.findViewById(R.id.deal_topic_icon)).setImage(dealTopic.getString("ImageUrl"));

			// These tags, keyed by view ids, carry the title and CellData through to onItemClick.
			convertView.setTag(R.id.deal_topic_title, dealTopic.getString("Title"));
			convertView.setTag(R.id.deal_topic_num, dealTopic.getString("CellData"));
			
			// The section title is shown and the divider hidden only once the last row has been
			// rendered.
			if(position == getCount()-1){
				gridTitle.setVisibility(VISIBLE);
				gridDivder.setVisibility(GONE);
			}
			return convertView;
		}

		@Override
		public int getColumnCount() {
			// There is one column, so each topic takes a full-width row.
			return 1;
		}
	}

	@Override
	public void onItemClick(GridLinearLayout parent, View view, int position) {
		// These tags were set in getView. CellData is appended to the url query parameter exactly
		// as stored, and the title goes into the statistics event.
		String url = (String) view.getTag(R.id.deal_topic_num);
		String title = (String) view.getTag(R.id.deal_topic_title);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuanweb?url=" + url));
		DPApplication.instance().statisticsEvent("home", "home_topic", title, 0);
		mContext.startActivity(intent);
	}

}
