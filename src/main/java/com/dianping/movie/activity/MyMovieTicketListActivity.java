/*
 * Shows the signed-in user's movie ticket orders in a pull-to-refresh list that is paged from a
 * remote API and filtered by two tabs. The adapter drives loading: when it renders the trailing
 * loading row it calls loadNewPage, which sends one request at a time. onRequestFinish passes the
 * response to appendTicketOrders, which adds the page, advances nextStartIndex and isEnd, and
 * shows an empty layer when nothing is left. movieTicketRequest marks the request in flight: while
 * it is non-null no new request starts, and reset, refresh and onDestroy abort it and clear it. A
 * broadcast about a changed order removes that order from the list in memory.
 */
package com.dianping.movie.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.movie.widget.MovieTicketItem;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseNovaListActivity;
import com.dianping.t.util.Utils;
import com.dianping.util.DateUtil;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;
import com.dianping.movie.constant.MovieConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

public class MyMovieTicketListActivity extends BaseNovaListActivity implements MApiRequestHandler {

	/**
	 * 订单列表
	 */
	private MApiRequest movieTicketRequest;
    /**
     * Assigned in setEmptyView, not here; onCreate uses it right after super.onCreate, so it must
     * already be set by then.
     */
    private PullToRefreshListView listView;
    private IntentFilter mIntentFilter;
    private MovieTicketAdapter movieTicketadapter;
    /**
     * Set from the server's IsEnd; while false, getCount adds one trailing loading or error row.
     */
    private boolean isEnd;
    private int recordCount;
    private String emptyMsg;
    private String errorMsg;
    private Button movieTicketStatusToBeUsed,movieTicketStatusClosed,emptySelectSeat;
    // 1：待使用 2 已关闭
    private int ticketFilter;
    /**
     * Page size sent as the limit query parameter.
     */
    static final int LIMIT = 25;
    /**
     * Offset sent as start; a response whose StartIndex differs from it is ignored by
     * appendTicketOrders.
     */
    private int nextStartIndex;
    private LinearLayout emptyLayer = null;
    
    /**
     * Backing list shared by the adapter, the broadcast receiver and appendTicketOrders.
     */
    private ArrayList<DPObject> movieTicketList = new ArrayList<DPObject>();
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    "com.dianping.movie.TICKET_ORDER_CHANGE")) {
                DPObject order = intent.getParcelableExtra("order");
                // Linear search by ID that removes only the first match and then stops; if no ID
                // matches, the list is unchanged but still redrawn.
                for(int i=0; i<movieTicketList.size(); i++){
                	if(movieTicketList.get(i).getInt("ID") == order.getInt("ID") ){
                		movieTicketList.remove(movieTicketList.get(i));
                		break;
                	}
                }
                movieTicketadapter.notifyDataSetChanged();
            }
        }
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        movieTicketStatusToBeUsed = (Button)findViewById(R.id.movieticket_status_tobeused);
        movieTicketStatusClosed = (Button)findViewById(R.id.movieticket_status_closed);
        
        movieTicketStatusToBeUsed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only when the tab changes, so tapping the tab already selected neither
				// clears nor reloads the list.
				if (ticketFilter != MovieConstant.TICKETSTATUS_TOBEUSED) {
					ticketFilter = MovieConstant.TICKETSTATUS_TOBEUSED;
					movieTicketStatusToBeUsed.setSelected(true);
					movieTicketStatusClosed.setSelected(false);
					// reset empties the list, so the adapter shows only a loading row, and
					// rendering that row fetches page 0 with the new filter.
					movieTicketadapter.reset();
					statisticsEvent("movie", "movie_myticket_tobeused", "", 0);
				}
			}
		});
        
        movieTicketStatusClosed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (ticketFilter != MovieConstant.TICKETSTATUS_CLOSED) {
					ticketFilter = MovieConstant.TICKETSTATUS_CLOSED;
					movieTicketStatusToBeUsed.setSelected(false);
					movieTicketStatusClosed.setSelected(true);
					movieTicketadapter.reset();
					statisticsEvent("movie", "movie_myticket_closed", "", 0);
				}
			}
		});
        
        // The first page is not requested here; it loads when the adapter first renders its
        // loading row.
        ticketFilter = MovieConstant.TICKETSTATUS_TOBEUSED;
        movieTicketStatusToBeUsed.setSelected(true);
        movieTicketStatusClosed.setSelected(false);
        
        movieTicketadapter = new MovieTicketAdapter();
        listView.setAdapter(movieTicketadapter);
        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.moviechannel_listview_divider_right_inset));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			      // List positions run one ahead of adapter indexes here, so position 0 is skipped
			      // and position 3 reads getItem(2).
			      if (position > 0) {
			          Object item = movieTicketadapter.getItem(position-1);
			          // Loading and error rows are not orders, so clicks on them do nothing.
			          if (!Utils.isDPObjectof(item, "MovieTicketOrder")) {
			               return;
			          }
			          DPObject order = (DPObject) item;
			          int oStatus = order.getInt("OrderStatus");
			          int tStatus = order.getInt("TicketStatus");
			          
			          // TicketStatus 2 always opens the detail page, TicketStatus 1 opens it only
			          // when OrderStatus is 1, and any other combination does nothing.
			          if(tStatus == MovieConstant.TICKETSTATUS_TOBEUSED){
			        	  if(oStatus == MovieConstant.ORDERSTATUS_PAID){
			        		  Intent it = new Intent("android.intent.action.VIEW", Uri.parse("dptuan://movieticketdetail"));
			        		  it.putExtra("movieticketorder", order);
			        		  startActivity(it);
			        		  statisticsEvent("movie", "movie_myticket_detail", order.getInt("ID")+"|"+position, 0);
			        	  }
			          }else if(tStatus == MovieConstant.TICKETSTATUS_CLOSED){
			        	  Intent it = new Intent("android.intent.action.VIEW", Uri.parse("dptuan://movieticketdetail"));
			        	  it.putExtra("movieticketorder", order);
			        	  startActivity(it);
			        	  statisticsEvent("movie", "movie_myticket_detail", order.getInt("ID")+"|"+position, 0);
			          }
			          
				}
			}
		});
        
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Unlike reset, the current rows stay visible until the new page arrives; page 0
            	// then replaces them.
            	movieTicketadapter.refresh();
            }
        });

		mIntentFilter = new IntentFilter("com.dianping.movie.TICKET_ORDER_CHANGE");
		registerReceiver(mReceiver, mIntentFilter);
	}
    
    @Override
    protected void onDestroy() {
    	if(mReceiver != null)
    		unregisterReceiver(mReceiver);
    	// Aborting here ensures a late response is not delivered to a destroyed activity.
    	if (movieTicketRequest != null) {
    		mapiService().abort(movieTicketRequest, this, true);
    		movieTicketRequest = null;
    	}
    	super.onDestroy();
    }
    
    class MovieTicketAdapter extends BasicAdapter {
    	/**
    	 * Clears the rows at once and relies on the redraw to start loading; refresh instead
    	 * fetches directly and keeps the old rows until the reply arrives.
    	 */
    	public void reset() {
    		if (movieTicketRequest != null) {
				mapiService().abort(movieTicketRequest, null, true);
				movieTicketRequest = null;
			}
    		movieTicketList.clear();
    		isEnd = false;
    		recordCount = 0;
    		nextStartIndex = 0;
  		    errorMsg = null;
  		    emptyMsg = null;
  		    notifyDataSetChanged();
    	}

    	public void refresh() {
    		if (movieTicketRequest != null) {
    			mapiService().abort(movieTicketRequest, null, true);
    			movieTicketRequest = null;
    		}
    		isEnd = false;
    		recordCount = 0;
    		nextStartIndex = 0;
    		errorMsg = null;
    		emptyMsg = null;
    		loadNewPage();
    	}

    	@Override
   		public int getCount() {
   			// With 25 orders and isEnd false this returns 26; the last row is the loading or error
   			// placeholder.
   			return isEnd ? movieTicketList.size() : movieTicketList.size() + 1;
   		}

    	@Override
    	public Object getItem(int position) {
    		// Past the end of the list, the placeholder is LOADING unless errorMsg is set, in
    		// which case it is ERROR.
    		return position < movieTicketList.size() ? movieTicketList.get(position) : errorMsg == null ? LOADING : ERROR;
    	}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MovieTicketItem mMovieTicketItem = null;
			View convertViewObject = null;
			Object obj = getItem(position);
			if(Utils.isDPObjectof(obj, "MovieTicketOrder")) {
				// A recycled view is reused only if it is already a MovieTicketItem; a recycled
				// loading or error view is replaced.
				if (convertView instanceof MovieTicketItem) {
					convertViewObject = mMovieTicketItem = (MovieTicketItem)convertView;
				}else {
					convertViewObject = null;
				}

				if (convertViewObject == null) {
					convertViewObject = mMovieTicketItem = new MovieTicketItem(MyMovieTicketListActivity.this);
				}
				
				if (obj != null) {
					mMovieTicketItem.setMovieTicket((DPObject)obj);
				}
				
			}else if(obj == LOADING) {
				// Rendering the loading row is what requests the next page; loadNewPage ignores
				// repeated calls while a request is in flight.
				if (errorMsg == null) {
					loadNewPage();
				}
				convertViewObject = getLoadingView(parent, convertView);
			}else {
				convertViewObject = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {
                    @Override
                    public void loadRetry(View v) {
                        // Clearing the error turns the placeholder back into LOADING, so the
                        // redraw requests the page again.
                        errorMsg = null;
                        notifyDataSetChanged();
                    }
                }, parent, convertView);
			}
			
			return convertViewObject;
		}
    	
    }
    
    @Override
    protected void setupView() {
    	setContentView(R.layout.my_movie_ticket_list_activity);
    }

    @Override
    protected void setEmptyView() {
    	listView = (PullToRefreshListView) findViewById(R.id.list_view);
    	emptyView = (FrameLayout) findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

    }
    
    private void requestMovieTicketList() {
        // Sends nothing while a request is in flight or when there is no account token; without a
        // token the loading row simply stays.
        if (movieTicketRequest == null && !TextUtils.isEmpty(accountService().token()) ) {
            String tokenQuery = "?token=" + accountService().token();
            String startQuery = "&start=" + nextStartIndex;
            String filterQuery = "&filter=" + ticketFilter;
            // For page 0 of the to-be-used tab, the query is ?token=…&start=0&limit=25&filter=1,
            // and caching is disabled.
            movieTicketRequest = BasicMApiRequest.mapiGet("https://app.movie.dianping.com/movieticketlistmv.bin"+tokenQuery+startQuery+"&limit="+LIMIT+filterQuery, CacheType.DISABLED);
            mapiService().exec(movieTicketRequest, this);
        }

    }
    
    /**
     * Returns true when isEnd and the in-flight check allow a load, even if requestMovieTicketList
     * then sends nothing.
     */
    private boolean loadNewPage() {
        boolean requested = false;
        if (!isEnd && movieTicketRequest == null) {
            errorMsg = null;
            requestMovieTicketList();
            requested = true;
        }
        return requested;
    }
    
    private void appendTicketOrders(DPObject d){
    	DPObject[] orders = d.getArray("List");
    	int mStartIndex = d.getInt("StartIndex");
    	// Drops a null list or a page whose StartIndex does not match the offset asked for, so
    	// stale or repeated pages are not added twice, and ends the list, since asking again
    	// would bring the same answer.
    	if (orders != null && mStartIndex == nextStartIndex) {
	        // Page 0 replaces the list, which is how a pull-to-refresh swaps out the old rows.
	        if (nextStartIndex == 0) {
	        	movieTicketList.clear();
	        	movieTicketList.addAll(Arrays.asList(orders));
	        } else {
	        	movieTicketList.addAll(Arrays.asList(orders));
	        }

        	// The next offset comes from the server rather than being computed as start plus
        	// LIMIT.
        	nextStartIndex = d.getInt("NextStartIndex");
        	isEnd = d.getBoolean("IsEnd");
        	emptyMsg = d.getString("EmptyMsg");
        	recordCount = d.getInt("RecordCount");
    	} else {
    		isEnd = true;
    	}
    	
    	// Both known filters show the same empty layer; any other filter value clears the empty
    	// view instead.
    	if(isEnd && movieTicketList.size() <= 0){
    		if (ticketFilter == MovieConstant.TICKETSTATUS_TOBEUSED) {
    			showEmptyView();
    		} else if (ticketFilter == MovieConstant.TICKETSTATUS_CLOSED) { 
    			showEmptyView();
    		} else {
    			if (emptyView != null) {
    				emptyView.removeAllViews();
    			}
    		}
    	}
    	
    	// Redraws even when the page was dropped, so the placeholder row reflects the current
    	// state.
    	movieTicketadapter.notifyDataSetChanged();
    }
    
    /**
     * 展示空状态
     */
    private void showEmptyView(){
      // The empty layer is inflated once and reused for later empty results.
      if (emptyLayer == null) {
    	  emptyLayer = (LinearLayout)getLayoutInflater().inflate(R.layout.movieticket_empty_layer, emptyView,false);
    	  emptySelectSeat = (Button)emptyLayer.findViewById(R.id.movieticket_empty_selectseat);
    	  emptySelectSeat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("dptuan://movielist"));
                    startActivity(intent);
                    statisticsEvent("movie", "movie_myticket_go", "", 0);
				}
			});
      }
  	  // The layer is re-added only when it is not already the first child, which avoids stacking
  	  // duplicates.
  	  if (emptyView.getChildAt(0) != emptyLayer) {
  		  emptyView.removeAllViews();
  		emptyView.addView(emptyLayer);
	  }
    }
    
	@Override
	public void onRequestStart(MApiRequest req) {
		
	}

	@Override
	public void onRequestProgress(MApiRequest req, int curLen, int totLen) {
		
	}

	@Override
	public void onRequestFinish(MApiRequest mApiRequest, MApiResponse response) {
		if (mApiRequest == movieTicketRequest) {
			try {
				// The response Date header is passed to DateUtil; any exception while reading
				// headers is swallowed so the list still updates.
				List<NameValuePair> headers = response.headers();
				for (NameValuePair header : headers) {
					if ("Date".equalsIgnoreCase(header.getName())) {
						DateUtil.setHttpResponseDate(header.getValue());
						break;
					}
				}
			} catch (Exception ex) {

			}
			// A result that is not a DPObject leaves the list unchanged and does not end the
			// refresh indicator, but the request is still cleared below.
			if (response.result() instanceof DPObject) {
				listView.onRefreshComplete();
				appendTicketOrders((DPObject) response.result());
				
			}
			// Clearing the marker is what allows the next loadNewPage call to send a request.
			movieTicketRequest = null;
		}
	}

	@Override
	public void onRequestFailed(MApiRequest mApiRequest, MApiResponse response) {
		if (mApiRequest == movieTicketRequest) {
			listView.onRefreshComplete();
			// A non-null errorMsg turns the trailing row into the error view and stops automatic
			// loading until retry clears it.
			errorMsg = response.message().toString();
			movieTicketadapter.notifyDataSetChanged();
			movieTicketRequest = null;
		}
	}
	
	@Override
	protected boolean swipeRight(MotionEvent e) {
		return false;
	}
}
