package com.dianping.app.loader;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.t.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A page made of cell agents: it creates the agents that generaterDefaultAgent() names (through
 * their (Object host) constructor) and keeps their cells in its container, ordered by cell name.
 */
public abstract class AgentFragment extends BaseFragment {

	/** The agents' names, in order. */
	protected List<String> agentList = new ArrayList<String>();
	protected Map<String, CellAgent> agents = new HashMap<String, CellAgent>();
	private final TreeMap<String, Cell> cells = new TreeMap<String, Cell>();
	private ViewGroup agentContainerView;
	private Bundle savedState;

	protected abstract Map<String, Class<? extends CellAgent>> generaterDefaultAgent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dispatchCellChanged(null);
	}

	/** Cells go into this view; those added before are put in at once. */
	public void setAgentContainerView(ViewGroup view) {
		agentContainerView = view;
		for (Cell c : cells.values())
			placeCell(c);
	}

	public ViewGroup agentContainerView() {
		return agentContainerView;
	}

	/** Creates the agents on first call, then lets every agent redraw with the bundle. */
	public void dispatchCellChanged(Bundle bundle) {
		if (agents.isEmpty())
			setupAgents();
		dispatchAgentChanged(null, bundle);
	}

	private void setupAgents() {
		Map<String, Class<? extends CellAgent>> classes = generaterDefaultAgent();
		agentList.clear();
		agentList.addAll(new TreeMap<String, Class<? extends CellAgent>>(classes).keySet());
		for (String name : agentList) {
			try {
				agents.put(name, classes.get(name).getConstructor(Object.class).newInstance(this));
			} catch (Exception e) {
				throw new RuntimeException("cannot create agent " + name, e);
			}
		}
		for (String name : agentList)
			agents.get(name).onCreate(savedState == null ? null : savedState.getBundle("agent/" + name));
	}

	/** To the named agent, or to all (in order) when agentName is null. */
	public void dispatchAgentChanged(String agentName, Bundle bundle) {
		if (agentName != null) {
			if (agents.get(agentName) != null)
				agents.get(agentName).onAgentChanged(bundle);
			return;
		}
		for (String name : new ArrayList<String>(agentList))
			agents.get(name).onAgentChanged(bundle);
	}

	void addCell(CellAgent owner, String name, View view) {
		Cell old = cells.remove(name);
		if (old != null && agentContainerView != null)
			agentContainerView.removeView(old.view);
		Cell cell = new Cell();
		cell.name = name;
		cell.view = view;
		cell.owner = owner;
		cells.put(name, cell);
		placeCell(cell);
	}

	private void placeCell(Cell cell) {
		if (agentContainerView == null)
			return;
		if (cell.view.getParent() instanceof ViewGroup)
			((ViewGroup) cell.view.getParent()).removeView(cell.view);
		agentContainerView.addView(cell.view, Math.min(cells.headMap(cell.name).size(), agentContainerView.getChildCount()));
	}

	void removeAllCells(CellAgent owner) {
		for (Cell c : new ArrayList<Cell>(cells.values())) {
			if (c.owner == owner) {
				cells.remove(c.name);
				if (agentContainerView != null)
					agentContainerView.removeView(c.view);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (String name : agentList) {
			Bundle b = agents.get(name).saveInstanceState();
			if (b != null)
				outState.putBundle("agent/" + name, b);
		}
	}

	@Override
	public void onDestroy() {
		for (String name : agentList)
			agents.get(name).onDestory();
		agents.clear();
		agentList.clear();
		cells.clear();
		super.onDestroy();
	}
}
