/*
 * Shows an array of DPObjects as a one-column list in the panel FilterDialog opens. The row that
 * sameItem matches to selectedItem is coloured, and a tapped row's object goes to the listener.
 * setItems and setSelectedItem each refresh the adapter, so they can be called in either order,
 * before or after show.
 */
package com.dianping.dialog.filter;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

/**
 * A one-column list of choices (e.g. sort orders); the selected one is highlighted and a tapped
 * one is reported to the listener.
 */
public class ListFilterDialog extends FilterDialog {
    private DPObject[] items;
    private DPObject selectedItem;

    /**
     * The adapter reads items and selectedItem each time rows are drawn, so it always sees what
     * the setters last stored. While items is null the list has no rows.
     */
    private final ItemAdapter adapter = new ItemAdapter(R.layout.filter_sub_list_item) {
        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public DPObject getItem(int position) {
            return items[position];
        }

        @Override
        boolean isSelected(DPObject item) {
            return sameItem(item, selectedItem);
        }
    };

    public ListFilterDialog(Activity activity) {
        super(activity);
        ListView list = (ListView) getLayoutInflater().inflate(R.layout.list_filter, getFilterViewParent(), false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap does not close the panel here; closing is left to the listener.
                if (listener != null)
                    listener.onFilter(ListFilterDialog.this, adapter.getItem(position));
            }
        });
        setFilterView(list);
    }

    public void setItems(DPObject[] items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    public void setSelectedItem(DPObject item) {
        selectedItem = item;
        adapter.notifyDataSetChanged();
    }
}
