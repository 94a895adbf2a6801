/*
 * Shows every item of an Adapter stacked in a vertical LinearLayout inside a pull-to-refresh
 * scroll view, without the row recycling of a ListView. Adapter changes are coalesced: the
 * observer drops any pending rebuild message and posts a new one 100 ms later. The handler then
 * clears the container and either shows the empty view or builds all item views afresh, passing no
 * convertView.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.dianping.t.util.Utils;
import com.dianping.widget.pulltorefresh.PullToRefreshScrollView;

public class AdapterPullToRefreshScrollView extends PullToRefreshScrollView {

    private LinearLayout innerContentView;
    
    private Adapter adapter;

    private View emptyView;
    
    /**
     * Message 1 is the rebuild request; with no adapter the container is just emptied, and with an
     * empty adapter only the optional empty view is shown.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if(adapter==null){
            		contentView().removeAllViews();
    			}else
			 	if (adapter.isEmpty()) {
	        		contentView().removeAllViews();
					if (emptyView != null) {
						contentView().addView(emptyView);
					}
	        	}else{
	        		contentView().removeAllViews();
		    		for(int i=0;i<adapter.getCount();i++){
		    			View view = adapter.getView(i, null, contentView());
		    			contentView().addView(view);
		    		}
	        	}
            }
        }
    };
    
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Removing the pending message first means a burst of changes, e.g. three
            // notifyDataSetChanged calls within 100 ms, produces a single rebuild 100 ms after the
            // last one.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 100);
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

	public AdapterPullToRefreshScrollView(Context context) {
		this(context,null);
	}
    
    public AdapterPullToRefreshScrollView(Context context,AttributeSet attrs) {
    	super(context,attrs);
    	// fillViewport lets the content stretch to the scroll view's height, so a short list or
    	// the empty view fills the visible area.
    	getRefreshableView().setFillViewport(true);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);
        }
        // Schedules a rebuild even when the new adapter is null, which empties the container.
        observer.onChanged();
    }
    
    public void setEmptyView(View empView) {
		// The empty view is read only when a rebuild message is handled, so it must be set before
		// that for an empty adapter to show it.
		this.emptyView = empView;
	}
	
	private LinearLayout contentView(){
		// The container is created lazily on first use and added once to the scroll view, filling
		// it, with 10 dp of bottom padding.
		if(innerContentView==null){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			innerContentView = new LinearLayout(getContext());
			innerContentView.setPadding(0, 0, 0, Utils.dip2px(getContext(), 10));
			innerContentView.setOrientation(LinearLayout.VERTICAL);
			getRefreshableView().addView(innerContentView,layoutParams);
		}
		return innerContentView;
	}
    
}
