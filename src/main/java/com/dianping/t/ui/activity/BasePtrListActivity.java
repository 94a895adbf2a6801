package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dianping.widget.pulltorefresh.PullToRefreshListView;

/**
 * A screen that is one pull-to-refresh list under the title bar; a tap on a row comes to onItemClick.
 */
public class BasePtrListActivity extends BaseNovaActivity implements AdapterView.OnItemClickListener {

    protected PullToRefreshListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new PullToRefreshListView(this);
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
