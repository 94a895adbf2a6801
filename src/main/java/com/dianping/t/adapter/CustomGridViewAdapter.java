package com.dianping.t.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a CustomGridView: its items are laid out getColumnCount() to a row, each cell made by
 * getItemView.
 */
public abstract class CustomGridViewAdapter extends BaseAdapter {

    public abstract int getColumnCount();

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }
}
