/*
 * Sends page views and events to a GoogleAnalyticsHandler as messages, and keeps records in a list
 * until flush turns each one into an event. record and flush are synchronized on this instance, so
 * a flush drains a queue that no concurrent record can change halfway.
 */
package com.dianping.statistics.impl;

import android.content.Context;

import com.dianping.statistics.StatisticsService;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics through Google Analytics: page views and events go to the tracker at once; records
 * are queued and go to it as "record" events on flush().
 */
public class GAStatisticsService implements StatisticsService {
	private final GoogleAnalyticsHandler handler;
	private final ArrayList<List<NameValuePair>> queue = new ArrayList<List<NameValuePair>>();

	public GAStatisticsService(Context context) {
		handler = new GoogleAnalyticsHandler(context);
	}

	@Override
	public synchronized void record(List<NameValuePair> params) {
		// The pairs are copied, so later changes to the caller's list don't alter the queued
		// record.
		queue.add(new ArrayList<NameValuePair>(params));
	}

	@Override
	public synchronized void flush() {
		for (List<NameValuePair> params : queue)
			event("record", "record", URLEncodedUtils.format(params, "UTF-8"), 0, null);
		queue.clear();
	}

	@Override
	public void event(String category, String action, String label, int value, List<NameValuePair> extra) {
		// Extra pairs are appended to the label after a "?", with a null label treated as empty.
		if (extra != null && !extra.isEmpty())
			label = (label == null ? "" : label) + "?" + URLEncodedUtils.format(extra, "UTF-8");
		handler.obtainMessage(GoogleAnalyticsHandler.EVENT, new Object[] { category, action, label, value }).sendToTarget();
	}

	@Override
	public void pageView(String url) {
		handler.obtainMessage(GoogleAnalyticsHandler.PAGE_VIEW, url).sendToTarget();
	}
}
