package com.dianping.statistics;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * The "statistics" and "push_statistics" services.
 */
public interface StatisticsService {
	/** Queues one record of name/value pairs until the next flush. */
	void record(List<NameValuePair> params);

	/** Sends the queued records. */
	void flush();

	/** One user event; extra may be null. */
	void event(String category, String action, String label, int value, List<NameValuePair> extra);

	void pageView(String url);
}
