/*
 * Runs a deal search screen: a search box drives a suggestion list, and a chosen keyword loads a
 * filtered deal list. While the box is empty, SuggestAdapter shows the search history kept in
 * preferences. Typing sends a suggestion request, and its response replaces the list's rows.
 * Pressing Enter or tapping a row records the keyword in history, hides the suggestions and resets
 * the deal adapter. loadDealList builds the search request from region, category, sort, location,
 * keyword and extra filters. onRequestFinish routes each response by request identity and appends
 * recommended deals behind a title row. The field keyword is read by both adapters and both
 * request builders.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * 搜索团购页
 * 
 */
public class SearchDealListFragment extends DealListFragmentWithThreeFilter implements
		AdapterView.OnItemClickListener {

	/**
	 * Cap on stored history entries; updateHistory drops whatever is pushed to index 20, so at
	 * most 20 remain.
	 */
	private static final int SEARCHSIZELIMIT = 20;
	/**
	 * The suggestion request in flight. Callbacks compare against it by identity to tell
	 * suggestion responses from search responses. It is nulled on finish, on failure and on
	 * destroy.
	 */
	private MApiRequest mSearchSuggestRequest;

	/**
	 * Identity-compared sentinel rows of SuggestAdapter: NOHISTORY is the single row when history
	 * is empty, CLEARHISTORY is the last row after history entries, and NOSUGGEST is the single
	 * row when a keyword has no suggestions.
	 */
	private static final Object NOHISTORY = new Object();
	private static final Object CLEARHISTORY = new Object();
	private static final Object NOSUGGEST = new Object();

	private EditText searchEditText;
	private ListView suggestListView;

	/**
	 * Trimmed text of the search box, or null once the box is emptied; a non-empty value switches
	 * SuggestAdapter from history mode to suggestion mode.
	 */
	private String keyword;

	private SuggestAdapter suggestAdapter;

	/**
	 * Makes the first loadDealList call return without a request, so no search runs before a
	 * keyword is chosen; startSearchDeal clears it.
	 */
	private boolean isFirstShowing = true;

	private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only gaining focus shows the list; losing focus leaves it alone, and hiding is done
			// by startSearchDeal.
			if (hasFocus) {
				setSuggestListHidden(false);
			}
		}
	};

	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Text of only spaces passes this check but trims to an empty keyword, which the
			// adapters treat as no keyword; a suggestion request is still sent.
			if (!TextUtils.isEmpty(s)) {
				keyword = s.toString().trim();
				startSearchSuggest();
			} else {
				// Null keyword puts SuggestAdapter back into history mode, and showing the list
				// also refreshes it.
				keyword = null;
				setSuggestListHidden(false);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The restored keyword is replayed by onViewCreated, which fills the box and searches
			// again.
			keyword = savedInstanceState.getString("keyword");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		suggestListView = (ListView) view.findViewById(R.id.suggest_list);
		// The fragment also handles clicks on the deal list through the base class, so onItemClick
		// checks the parent to tell the two lists apart.
		suggestListView.setOnItemClickListener(this);
		suggestAdapter = new SuggestAdapter();
		suggestListView.setAdapter(suggestAdapter);

		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text fires the watcher with empty text, which nulls keyword and
				// shows the history.
				searchEditText.setText("");
			}

		});

		searchEditText = (EditText) view.findViewById(R.id.search_edit);
		searchEditText.addTextChangedListener(textWatcher);
		searchEditText.setOnFocusChangeListener(onFocusChangeListener);
		searchEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the Enter key's up event starts a search and is consumed; every other
				// event, including Enter's down event, returns false so the EditText handles it.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					resetExtraFilter();
					startSearchDeal();
					statisticsEvent("tuan", "tuan_home_search", keyword, 0);
				} else {
					return false;
				}
				return true;
			}
		});

		// 如果设置了搜索关键字，则显示关键字并搜索
		if (!TextUtils.isEmpty(keyword)) {
			// setText runs the text watcher synchronously, which updates keyword and sends a
			// suggestion request before startSearchDeal hides the list.
			searchEditText.setText(keyword);
			searchEditText.setSelection((null != keyword) ? keyword.length() : 0);
			resetExtraFilter();
			startSearchDeal();
		}

	}

	// 仅供外界调用，UI中无法Setkeyword
	public void setKeyword(String keyword) {
		// Compares references, not contents, so an equal string held in a different instance still
		// triggers a new search.
		if (this.keyword != keyword) {
			this.keyword = keyword;
			// searchEditText不为空，已经加载Fragment布局
			if (searchEditText != null) {
				searchEditText.setText(keyword);
				searchEditText.setSelection((null != keyword) ? keyword.length() : 0);
				// Fragment已添加时才进行搜索
				if (isAdded()) {
					// Without a view only the field is set, and onViewCreated later shows it and
					// searches.
					startSearchDeal();
				}
			}
		}
	}

	@Override
	protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.search_deal_list_fragment, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("keyword", keyword);
	}

	@Override
	public void onDestroy() {
		if (mSearchSuggestRequest != null) {
			// Aborts a pending suggestion so its callback cannot touch views after destruction.
			mapiService().abort(mSearchSuggestRequest, this, true);
			mSearchSuggestRequest = null;
		}
		super.onDestroy();
	}

	@Override
	public ListType listType() {
		return ListType.SEARCH;
	}

	@Override
	protected DealAdapter createDealAdapter() {
		return new SearchDealListAdapter();
	}

	@Override
	public void loadDealList(int startIndex) {
		// The first call returns without a request and only clears the flag.
		if (isFirstShowing) {
			isFirstShowing = false;
			return;
		}
		// 如果有请求已经发送了，需要先中断那个请求
		if (null != searchRequest) {
			mapiService().abort(searchRequest, this, true);
			searchRequest = null;
		}
		// A start index of 0 means a new first page; clearing recommendTitlePosition makes
		// isRecommendDeal false until a title row is drawn again.
		if (startIndex == 0) {
			isFirstPage = true;
			((SearchDealListAdapter) dealAdapter).recommendTitlePosition = -1;
		}
		StringBuilder sb = new StringBuilder("http://mapi.service.example/");
		sb.append("searchdealgn.bin?");
		sb.append("cityid=").append(city().id());
		sb.append("&regionid=").append(getCurrentRegion().getInt("ID"));
		sb.append("&regionenname=").append(getCurrentRegion().getString("EnName"));
		sb.append("&parentregionid=").append(getCurrentRegion().getInt("ParentID"));
		sb.append("&parentregionenname=").append(getCurrentRegion().getString("ParentEnName"));
		sb.append("&categoryid=").append(getCurrentCategory().getInt("ID"));
		sb.append("&categoryenname=").append(getCurrentCategory().getString("EnName"));
		sb.append("&parentcategoryid=").append(getCurrentCategory().getInt("ParentID"));
		sb.append("&parentcategoryenname=").append(getCurrentCategory().getString("ParentEnName"));
		sb.append("&filter=").append(getCurrentSort().getString("ID"));
		// Zero latitude, longitude or accuracy is treated as unknown and left out of the query.
		if (latitude != 0) {
			sb.append("&lat=" + FMT.format(latitude));
		}
		if (longitude != 0) {
			sb.append("&lng=" + FMT.format(longitude));
		}
		if (accuracy != 0) {
			sb.append("&accuracy=" + accuracy);
		}
		sb.append("&start=" + startIndex);
		if (!TextUtils.isEmpty(keyword)) {
			setSearchEmpty(keyword);
			try {
				// Keyword is URL-encoded as UTF-8, so "a b" is sent as "a+b"; on an encoding
				// failure the keyword parameter is dropped.
				sb.append("&keyword=").append(URLEncoder.encode(keyword, "utf-8"));
			} catch (Exception e) {}
		} else {
			// 排序为今日发布时，更换默认提示
			if ("16".equals(getCurrentSort().getString("ID"))) {
				setEmpty("此条件下没有今日发布的团购哦，换个地区或分类看看吧。");
			} else {
				setEmpty("此条件下没有团购哦，换个地区或分类看看吧。");
			}
		}
		// 更多筛选条件
		String moreFilterStr = getExtraFilterStr();
		if (!TextUtils.isEmpty(moreFilterStr)) {
			try {
				sb.append("&screening=").append(URLEncoder.encode(moreFilterStr, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// 头部视图参数
		String headerViewParam = getHeaderViewParam();
		if (!TextUtils.isEmpty(headerViewParam)) {
			sb.append("&").append(headerViewParam);
		}
		// 添加网络类型参数
		if (Utils.isWifi(TuanApplication.instance())) {
			sb.append("&network=wifi");
		} else {
			sb.append("&network=mobile");
		}
		// A fresh UUID is made only for a first page, so later pages of the same search reuse the
		// same requestid.
		if (isFirstPage) {
			callId = UUID.randomUUID().toString();
		}
		sb.append("&requestid=").append(callId);

		// Caching is disabled so every search goes to the server.
		searchRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
		mapiService().exec(searchRequest, this);
		filterBar.setEnabled(false);

	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse response) {

		// 搜索下拉框
		if (req == mSearchSuggestRequest) {

			// Clearing the field first means a later abort in startSearchSuggest will not target a
			// finished request.
			mSearchSuggestRequest = null;
			suggestAdapter.appendSuggest((DPObject) response.result());

    // 搜索结果
		} else if (req == searchRequest) {
		    
			// The result count below is read after the base handler runs. Any rows then present
			// choose the RecommendDealTitle header, and none chooses the NoSearchDealTitle header.
			super.onRequestFinish(req, response);
			searchRequest = null;
			DPObject dpResult = (DPObject) response.result();

			ArrayList<DPObject> recommendDealList = new ArrayList<DPObject>();

			boolean hasSearchResult = false;
			if (dealAdapter.getDPCount() > 0) {
				hasSearchResult = true;
			}

			DPObject dpRecommendDeals = dpResult.getObject("RecommendDeals");
			// Recommendations are added only when RecommendList is non-empty. A title row goes
			// first, so three recommended deals append four rows; otherwise an empty list is
			// appended.
			if (dpRecommendDeals != null && dpRecommendDeals.getArray("RecommendList") != null
					&& dpRecommendDeals.getArray("RecommendList").length > 0) {
				if (hasSearchResult) {
					DPObject dpObject = new DPObject("RecommendDealTitle").edit()
							.putString("Title", dpRecommendDeals.getString("RecommendDescription")).generate();
					recommendDealList.add(dpObject);
				} else {
					DPObject dpObject = new DPObject("NoSearchDealTitle").edit()
							.putString("Title", "搜索无结果，为您推荐以下团购").generate();
					recommendDealList.add(dpObject);
				}
				recommendDealList.addAll(Arrays.asList(dpRecommendDeals.getArray("RecommendList")));
			}

			dealAdapter.appendDPObject(recommendDealList);
	
		}

	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse response) {
		// A failed suggestion request is absorbed here and never reaches the base class.
		if (req == mSearchSuggestRequest) {
			mSearchSuggestRequest = null;
		} else {
			super.onRequestFailed(req, response);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The base handler runs for every click, including clicks on the suggestion list.
		super.onItemClick(parent, view, position, id);
		if (parent == suggestListView) {

		    // suggest框条目点击
			Object item = parent.getItemAtPosition(position);
			if (isDPObjectof(item, "Suggest")) {
				DPObject suggest = (DPObject) item;
				searchEditText.setText(suggest.getString("Keyword"));
				// setText has already updated keyword through the watcher, so the cursor goes to
				// the end of the new, trimmed keyword.
				searchEditText.setSelection((null != keyword) ? keyword.length() : 0);
				resetExtraFilter();
				startSearchDeal();
				statisticsEvent("tuan", "tuan_search_suggest", keyword, 0);
				
		    // 历史记录框点击
			} else if (item == CLEARHISTORY) {

				// Clears both the stored preference and the in-memory list, leaving the single
				// NOHISTORY row.
				suggestAdapter.clearHistory();
			} else if (item == NOSUGGEST) {

				// No suggestions matched, so the search runs with the typed keyword as it stands.
				resetExtraFilter();
				startSearchDeal();
				statisticsEvent("tuan", "tuan_home_search", keyword, 0);
			} else if (item == NOHISTORY) {

			} else {

				// Any other item is a history string.
				searchEditText.setText((String) item);
				searchEditText.setSelection((null != keyword) ? keyword.length() : 0);
				resetExtraFilter();
				startSearchDeal();
				statisticsEvent("tuan", "tuan_home_search", keyword, 0);
			}
		}

	}

	@Override
	protected void statisticsItemClickEvent(AdapterView<?> parent, DPObject dpDeal, int position, long id) {
    // Converts a list position into a zero-based rank. For example, with one header, position 5
    // gives 4, or 3 for a recommended deal, whose title row is also skipped.
    int headerCount = listView.getRefreshableView().getHeaderViewsCount();
    int index = position - headerCount;
    boolean isRecommendDeal = ((SearchDealListAdapter) dealAdapter).isRecommendDeal(position);
    if (isRecommendDeal) {
      index--;
    }
      
    if (isRecommendDeal) {
      statisticsEvent("tuan", "tuan_searchrec_item", dpDeal.getInt("ID") + "|" + index, 0);
    } else {
      statisticsEvent("tuan", "tuan_searchlist_item", dpDeal.getInt("ID") + "|" + index, 0);
    }
	}

	private void startSearchDeal() {
		// Order matters: clearing isFirstShowing first means the next loadDealList is not skipped,
		// and history is updated from keyword before the list is hidden.
		isFirstShowing = false;
		suggestAdapter.updateHistory();
		searchEditText.clearFocus();
		Utils.hideKeyboard(searchEditText);
		setSuggestListHidden(true);
		dealAdapter.reset();

	}

	private void startSearchSuggest() {
		// Aborting the old request keeps only the latest keyword's suggestions, since responses
		// are matched to this field by identity.
		if (null != mSearchSuggestRequest) {
			mapiService().abort(mSearchSuggestRequest, this, true);
		}
		StringBuffer bf = new StringBuffer("http://mapi.service.example/");

		bf.append("searchsuggestgn.bin?").append("cityid=").append(city().id()).append("&keyword=");
		try {
			bf.append(URLEncoder.encode(keyword, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is unsupported, the raw keyword is appended unencoded.
			bf.append(keyword);
		}
		mSearchSuggestRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
		mapiService().exec(mSearchSuggestRequest, this);
	}

	private void setSuggestListHidden(boolean hidden) {
		suggestListView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		// Refreshing on every show or hide keeps rows in step with the current keyword mode.
		suggestAdapter.notifyDataChanged();
	}

	/**
	 * 搜索团购列表
	 * 
	 */
	class SearchDealListAdapter extends DealAdapter {
    
	  /**
	   * -1 means no title row has been drawn. getDPItemView sets it when a title row is rendered,
	   * so isRecommendDeal depends on what has been drawn.
	   */
	  private int recommendTitlePosition = -1;
    
	  public boolean isRecommendDeal(int position) {
	    // True only for positions past a rendered title row.
	    return recommendTitlePosition >= 0 && position > recommendTitlePosition;
    }

    // TITLE
    @Override
    public View getDPItemView(int position, View convertView, ViewGroup parent) {
      
    	Object item = getItem(position);
    	
			if (isDPObjectof(item, "NoSearchDealTitle")) {	  // 无搜索结果

			  recommendTitlePosition = position;
			  DPObject obj = (DPObject) item;
			  View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_deal_empty_view, parent, false);
			  ((TextView) view.findViewById(R.id.title)).setText(obj.getString("Title"));
			  convertView = view;
      } else if (isDPObjectof(item, "RecommendDealTitle")) { // 推荐团购
			  
        recommendTitlePosition = position;
			  DPObject obj = (DPObject) item;
			  TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.search_deal_recommend_view, parent, false);
			  textView.setText(obj.getString("Title"));
			  convertView = textView;
			} else {
			  
			  convertView = super.getDPItemView(position, convertView, parent);
			}
			return convertView;
    }
    
	}

	/**
	 * Rows depend on keyword: with a keyword, server suggestions or NOSUGGEST; without one,
	 * history strings plus CLEARHISTORY, or NOHISTORY.
	 */
	class SuggestAdapter extends BasicAdapter {

		private ArrayList<DPObject> dpSuggestions = new ArrayList<DPObject>();
		private ArrayList<String> mSearchHistoryList = new ArrayList<String>();

		public SuggestAdapter() {
			initHistoryList();
		}

		@Override
		public int getCount() {
			if (!TextUtils.isEmpty(keyword)) {
				// For example, three history entries give four rows with CLEARHISTORY last; no
				// suggestions with a keyword gives the single NOSUGGEST row.
				return dpSuggestions.size() > 0 ? dpSuggestions.size() : 1;
			} else {
				return mSearchHistoryList.size() > 0 ? mSearchHistoryList.size() + 1 : 1;
			}
		}

		@Override
		public Object getItem(int position) {
			if (!TextUtils.isEmpty(keyword)) {
				return dpSuggestions.size() > 0 ? dpSuggestions.get(position) : NOSUGGEST;
			} else {
				return mSearchHistoryList.size() > 0 ? (position < mSearchHistoryList.size() ? mSearchHistoryList
						.get(position) : CLEARHISTORY) : NOHISTORY;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// Sentinel rows return -1, AdapterView's ignore type, so their views are not recycled.
			return isDPObjectof(item, "Suggest") ? 0 : (item instanceof String ? 1 : -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			if (isDPObjectof(item, "Suggest")) {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.two_line_text, parent, false);
					viewHolder.suggestionView = (TextView) convertView.findViewById(android.R.id.text1);
					viewHolder.suggestionCountView = (TextView) convertView.findViewById(android.R.id.text2);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				viewHolder.suggestionView.setText(((DPObject) item).getString("Keyword"));
				viewHolder.suggestionCountView.setText("约" + ((DPObject) item).getInt("Count") + "个结果");
			} else {
				// Plain rows may come recycled from either style, so height, gravity and padding
				// are set again on every call.
				TextView view = (TextView) convertView;
				if (view == null) {
					view = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1,
							parent, false);
				}
				if (item == CLEARHISTORY) {
					// CLEARHISTORY is a centered 60dp row; history and other plain rows are 50dp,
					// left-aligned with 20px padding.
					view.setHeight(Utils.dip2px(TuanApplication.instance(), 60));
					view.setGravity(Gravity.CENTER);
					view.setPadding(0, 0, 0, 0);
				} else {
					view.setHeight(Utils.dip2px(TuanApplication.instance(), 50));
					view.setPadding(20, 0, 0, 0);
					view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				}
				if (item == NOSUGGEST) {
					// Uses the box's live, untrimmed text rather than keyword.
					view.setText("查找\"" + searchEditText.getText() + "\"");
				} else if (item == NOHISTORY) {
					view.setText("无搜索记录");
				} else if (item == CLEARHISTORY) {
					view.setText("清除搜索记录");
				} else {
					view.setText(item.toString());
				}

				convertView = view;
			}
			return convertView;
		}

		public void appendSuggest(DPObject dpResultList) {

			// A response without a List array keeps the previous suggestions.
			if (Utils.isDPObjectof(dpResultList) && dpResultList.getArray("List") != null) {
				dpSuggestions.clear();
				dpSuggestions.addAll(Arrays.asList(dpResultList.getArray("List")));
				notifyDataChanged();
			}
		}

		public void updateHistory() {

			if (!TextUtils.isEmpty(keyword)) {
				// Removing then inserting at 0 moves a repeated keyword to the front: history [a,
				// b] searched with b becomes [b, a].
				mSearchHistoryList.remove(keyword);
				mSearchHistoryList.add(0, keyword);
				if (mSearchHistoryList.size() > SEARCHSIZELIMIT) {
					mSearchHistoryList.remove(SEARCHSIZELIMIT);
				}
				notifyDataChanged();
				// The list is saved as one comma-joined string, which initHistoryList splits on
				// commas.
				preferences().edit().putString("search_history", CollectionUtils.list2Str(mSearchHistoryList, ","))
						.commit();
			}

		}

		public void clearHistory() {
			preferences().edit().putString("search_history", null).commit();
			mSearchHistoryList.clear();
			notifyDataChanged();
		}

		// 初始化历史记录数组
		private void initHistoryList() {
			// Called from the constructor, so history loads when onViewCreated creates the
			// adapter.
			mSearchHistoryList.clear();
			String history = preferences().getString("search_history", null);
			if (!TextUtils.isEmpty(history)) {
				mSearchHistoryList.addAll(CollectionUtils.str2ArrayList(history, ","));
			}
			notifyDataChanged();
		}

		public void notifyDataChanged() {
			// Skipped while detached, since getActivity is needed; the notify is posted to the UI
			// thread so network callbacks can call this.
			if (isAdded()) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}

	}

	/**
	 * Caches the two text views of a suggestion row so recycled rows skip findViewById.
	 */
	public static final class ViewHolder {
		public TextView suggestionView;
		public TextView suggestionCountView;
	}
}
