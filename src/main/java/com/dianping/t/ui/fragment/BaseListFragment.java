/*
 * Builds its view in code: a full-size list with a centred progress bar stacked over it in a
 * frame, the bar hidden at first so the list shows. Subclasses fill the list through
 * setListAdapter, switch between list and bar with setListShown, and override onListItemClick for
 * row taps. The list and bar exist only after onSetContentView has run, so these calls need the
 * view first.
 */
package com.dianping.t.ui.fragment;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A BaseFragment showing a list (android:id/list), or a progress indicator while the list is not
 * shown; a tap on a row goes to onListItemClick.
 */
public class BaseListFragment extends BaseFragment {

    private ListView listView;
    private View progress;

    @Override
    protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        listView = new ListView(inflater.getContext());
        // The id android:id/list lets code that looks the list up by that id find it.
        listView.setId(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent is the list itself, so the cast holds.
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        progress = new ProgressBar(inflater.getContext());
        progress.setVisibility(View.GONE);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the list, so in the frame it draws on top, centred.
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /** false: the progress indicator instead of the list. */
    public void setListShown(boolean shown) {
        // After each call exactly one of the two is visible.
        listView.setVisibility(shown ? View.VISIBLE : View.GONE);
        progress.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
