/*
 * Shows a pull-to-refresh scroll view over a fixed two-item list and ends each refresh one second
 * after it starts, through a delayed handler message.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.dianping.t.R;

public class HomeFragment extends BaseAdapterPtrScrollViewFragment {
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 marks the end of a refresh.
            if (msg.what == 1) {
                scrollView.onRefreshComplete();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        scrollView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_18, android.R.id.text1, new String[]{"dd", "cc"}) {

        });
    }

    @Override
    protected void onPullToRefresh() {
        super.onPullToRefresh();
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onDestroyView() {
        // Drops any pending message so that no refresh completion runs after the view is gone.
        handler.removeMessages(1);
        super.onDestroyView();
    }
}
