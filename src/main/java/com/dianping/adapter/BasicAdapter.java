/*
 * Builds the status rows that list adapters show in place of data. Each status row carries its
 * marker as tag, and a recycled convertView is reused only when its tag matches the wanted marker;
 * otherwise a new view is inflated or built. Both getFailedView overloads go through failedView,
 * which sets the message and shows the retry button only when a retry action exists. They then
 * wire the button.
 */
package com.dianping.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.widget.LoadingErrorView;

/**
 * Base of the app's list adapters. getItem may hand back one of the markers LOADING, ERROR, EMPTY
 * or HEAD in place of data; the helpers below build the matching status rows, reusing convertView
 * when it is already such a row (the row's tag is its marker).
 */
public abstract class BasicAdapter extends BaseAdapter {

    /**
     * Markers are compared by identity (==) with items and view tags; each new Object() is unique.
     */
    public static final Object LOADING = new Object();
    public static final Object ERROR = new Object();
    public static final Object EMPTY = new Object();
    public static final Object HEAD = new Object();

    protected View getLoadingView(ViewGroup parent, View convertView) {
        // The loading row holds no text, so a matching one is returned unchanged.
        if (convertView != null && convertView.getTag() == LOADING)
            return convertView;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
        view.setTag(LOADING);
        return view;
    }

    protected View getFailedView(String msg, final LoadingErrorView.LoadRetry retry, ViewGroup parent, View convertView) {
        // With retry null the button is hidden, not unwired, so a reused row's old listener stays
        // but cannot be tapped.
        View view = failedView(msg, retry != null, parent, convertView);
        if (retry != null) {
            view.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry.loadRetry(v);
                }
            });
        }
        return view;
    }

    protected View getFailedView(String msg, View.OnClickListener retry, ViewGroup parent, View convertView) {
        View view = failedView(msg, retry != null, parent, convertView);
        if (retry != null)
            view.findViewById(R.id.btn_retry).setOnClickListener(retry);
        return view;
    }

    private View failedView(String msg, boolean canRetry, ViewGroup parent, View convertView) {
        View view = convertView;
        // Only a view tagged ERROR is known to contain text1 and btn_retry; any other convertView
        // is replaced.
        if (view == null || view.getTag() != ERROR) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.error_item, parent, false);
            view.setTag(ERROR);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(msg);
        view.findViewById(R.id.btn_retry).setVisibility(canRetry ? View.VISIBLE : View.GONE);
        return view;
    }

    /** Shows emptyMsg, or defMsg when emptyMsg is empty. */
    protected TextView getEmptyView(String emptyMsg, String defMsg, ViewGroup parent, View convertView) {
        TextView view;
        // Both checks are needed: the tag alone would not make the cast hold.
        if (convertView instanceof TextView && convertView.getTag() == EMPTY) {
            view = (TextView) convertView;
        } else {
            view = new TextView(parent.getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 20 dp in pixels: at density 2.0, pad is 40.
            int pad = (int) (20 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.GRAY);
            view.setTag(EMPTY);
        }
        // isEmpty treats null and "" alike, so either falls back to defMsg.
        view.setText(TextUtils.isEmpty(emptyMsg) ? defMsg : emptyMsg);
        return view;
    }
}
