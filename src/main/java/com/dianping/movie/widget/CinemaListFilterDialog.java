/*
 * Shows a list of DPObject filter options inside a FilterDialog, optionally led by a single header
 * entry, and reports the tapped option to the dialog's listener. The setters for header, items and
 * selection each call notifyDataSetChanged so the inner Adapter redraws. The adapter maps list
 * positions onto the header and items, and it highlights the row whose ID matches the selected
 * item.
 */
package com.dianping.movie.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dialog.filter.FilterDialog;
import com.dianping.t.R;

public class CinemaListFilterDialog extends FilterDialog {

    ListView list;
    Adapter adapter;
    DPObject headerItem;
    DPObject[] items;
    DPObject selectedItem;

    String fieldName = "Name";
    String countFieldName = "Count";
    boolean showCount;

    public CinemaListFilterDialog(Activity activity) {
        super(activity);
        // Inflated against the filter parent for layout params but not attached; setFilterView
        // installs it.
        list = (ListView) getLayoutInflater().inflate(R.layout.list_filter, this.getFilterViewParent(), false);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // Field initializers run before this constructor body, so handler is already non-null
        // here.
        list.setOnItemClickListener(handler);
        this.setFilterView(list);
    }

    public CinemaListFilterDialog(Activity activity, boolean show) {
        this(activity);
        // Count display is off by default and is only turned on through this constructor.
        showCount = show;
    }

    /**
     * @return the headerItem
     */
    public DPObject getHeaderItem() {
        return headerItem;
    }

    /**
     * @param header the headerItem to set
     */
    public void setHeaderItem(DPObject header) {
        this.headerItem = header;
        adapter.notifyDataSetChanged();
    }

    /**
     * @return the items
     */
    public DPObject[] getItems() {
        return items;
    }

    /**
     * @param items the items to set
     */
    public void setItems(DPObject[] items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * @return the selectedItem
     */
    public DPObject getSelectedItem() {
        return selectedItem;
    }

    /**
     * @param item the selectedItem to set
     */
    public void setSelectedItem(DPObject item) {
        this.selectedItem = item;
        adapter.notifyDataSetChanged();
    }

    final AdapterView.OnItemClickListener handler = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Taps are ignored while no listener is set; the tapped object is passed on, and
            // selectedItem is not changed here.
            if (listener != null) {
                listener.onFilter(CinemaListFilterDialog.this, adapter.getItem(position));
            }
        }
    };

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra row when a header is present, e.g. a header plus 3 items gives 4 rows.
            return (headerItem == null ? 0 : 1) + (items == null ? 0 : items.length);
        }

        @Override
        public DPObject getItem(int position) {
            // With a header, position 0 is the header and position 2 maps to items[1]; without
            // one, positions map straight to items.
            return headerItem == null ? items[position] : position == 0 ? headerItem : items[position - 1];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.cinema_filter_item, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            TextView countTv = (TextView) convertView.findViewById(android.R.id.text2);
            DPObject item = getItem(position);
            tv.setText(item.getString(fieldName));

            int count = item.getInt(countFieldName);
            // Counts are shown only when showCount is set and the count is zero or more; a
            // negative count gives blank text.
            if (count >= 0 && showCount) {
                countTv.setText(count + "");
            } else {
                countTv.setText("");
            }

            String selId, itemID;
            // Pair objects carry string IDs and others carry int IDs, so both are turned into
            // strings for one equality check; with no selection the check is against "".
            if (item.isClass("Pair")) {
                selId = selectedItem == null ? "" : selectedItem.getString("ID");
                itemID = item.getString("ID");
            } else {
                selId = selectedItem == null ? "" : selectedItem.getInt("ID") + "";
                itemID = item.getInt("ID") + "";
            }
            tv.setTextColor(itemID.equals(selId) ? 0xFFFF6501 : Color.BLACK);
            countTv.setTextColor(itemID.equals(selId) ? 0xFFFF6501 : Color.BLACK);
            convertView.setBackgroundDrawable(getContext().getResources().getDrawable(
                    itemID.equals(selId) ? R.drawable.filter_sub_selected : R.drawable.filter_sub_list_item));

            return convertView;
        }
    }
}
