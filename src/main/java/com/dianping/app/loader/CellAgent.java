package com.dianping.app.loader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.accountservice.AccountService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.loader.MyResources;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * One part of an AgentFragment's page: it adds its views as named cells to the fragment's
 * container, and redraws them in onAgentChanged.
 */
public class CellAgent {

	protected AgentFragment fragment;
	protected MyResources res;

	public CellAgent(Object host) {
		fragment = (AgentFragment) host;
		res = MyResources.getResource(getClass());
	}

	public AgentFragment getFragment() {
		return fragment;
	}

	public Context getContext() {
		return fragment.getActivity();
	}

	public Resources getResources() {
		return getContext().getResources();
	}

	/** The fragment's cell container. */
	public ViewGroup getParentView() {
		return fragment.agentContainerView();
	}

	/** savedInstanceState: what saveInstanceState() gave before the fragment was recreated. */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onAgentChanged(Bundle bundle) {
	}

	public Bundle saveInstanceState() {
		return null;
	}

	public void onDestory() {
	}

	/** Adds the cell, or replaces the view of the cell of that name. */
	public void addCell(String name, View view) {
		fragment.addCell(this, name, view);
	}

	/** Removes this agent's cells. */
	public void removeAllCells() {
		fragment.removeAllCells(this);
	}

	public View createLoadingCell() {
		return res.inflate(getContext(), R.layout.loading_item, getParentView(), false);
	}

	/** all: every agent of the fragment redraws, else this one. */
	public void dispatchAgentChanged(boolean all) {
		if (all)
			fragment.dispatchAgentChanged(null, null);
		else
			onAgentChanged(null);
	}

	/** To the named agent, or to all when agentName is null. */
	public void dispatchAgentChanged(String agentName, Bundle bundle) {
		fragment.dispatchAgentChanged(agentName, bundle);
	}

	public MApiService mapiService() {
		return fragment.mapiService();
	}

	public AccountService accountService() {
		return fragment.accountService();
	}

	public UserProfile getAccount() {
		return fragment.getAccount();
	}

	public Location location() {
		return fragment.location();
	}

	public int cityId() {
		return fragment.cityId();
	}

	public SharedPreferences preferences() {
		return fragment.preferences();
	}

	public void startActivity(Intent intent) {
		fragment.startActivity(intent);
	}

	public void startActivity(String url) {
		fragment.startActivity(url);
	}

	public void showProgressDialog(String message) {
		fragment.showProgressDialog(message);
	}

	public void dismissDialog() {
		fragment.dismissDialog();
	}

	public void showToast(String message) {
		fragment.showToast(message);
	}

	public void statisticsEvent(String category, String action, String label, int value) {
		fragment.statisticsEvent(category, action, label, value);
	}

	public void statisticsEvent(String category, String action, String label, int value, List<NameValuePair> extra) {
		fragment.statisticsEvent(category, action, label, value, extra);
	}
}
