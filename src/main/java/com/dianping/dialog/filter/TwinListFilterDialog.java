/*
 * Builds both columns from one flat array. rebuild puts the header and every item whose ParentID
 * is 0 into mains, then calls open. open fills subs with the children of one main item, led by
 * that item, and stores it as openItem. Each setter calls rebuild, which reopens the branch of
 * selectedItem, so the columns follow the latest header, items and selection. A tap on the left
 * goes through open, and the child count it returns decides whether the tap is reported or only
 * shows the right list.
 */
package com.dianping.dialog.filter;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

import java.util.ArrayList;

/**
 * Two lists for a two-level choice (categories, regions): on the left the header item ("all") and
 * the items with ParentID 0, on the right the children of the left item in view, led by that item
 * itself. A left item without children, or any right item, is reported to the listener; a left
 * item with children only opens them. It opens on the branch of the selected item.
 */
public class TwinListFilterDialog extends FilterDialog {
    /**
     * openItem is the left item whose branch is shown and the one the left list highlights. It is
     * not the user's choice, which is selectedItem.
     */
    private DPObject headerItem, selectedItem, openItem;
    private DPObject[] items;
    private final ArrayList<DPObject> mains = new ArrayList<DPObject>();
    private final ArrayList<DPObject> subs = new ArrayList<DPObject>();
    private final ListView subList;

    private final ItemAdapter mainAdapter = new ItemAdapter(R.layout.filter_main_list_item) {
        @Override
        public int getCount() {
            return mains.size();
        }

        @Override
        public DPObject getItem(int position) {
            return mains.get(position);
        }

        @Override
        boolean isSelected(DPObject item) {
            // The left column highlights the open branch rather than the selection, so a parent
            // stays coloured while one of its children is the choice.
            return sameItem(item, openItem);
        }
    };

    private final ItemAdapter subAdapter = new ItemAdapter(R.layout.filter_sub_list_item) {
        @Override
        public int getCount() {
            return subs.size();
        }

        @Override
        public DPObject getItem(int position) {
            return subs.get(position);
        }

        @Override
        boolean isSelected(DPObject item) {
            // ParentID must match too, because the right list's first row is the parent itself. If
            // the parent (ID 5, ParentID 0) is chosen, only that head row lights up, not a child
            // carrying ID 5 under ParentID 5. sameItem is false for a null selectedItem, so the
            // second test never reads null.
            return sameItem(item, selectedItem) && (item.getInt("ParentID") == selectedItem.getInt("ParentID"));
        }
    };

    public TwinListFilterDialog(Activity activity) {
        super(activity);
        LinearLayout lists = new LinearLayout(activity);
        ListView mainList = new ListView(activity);
        subList = new ListView(activity);
        lists.addView(mainList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        lists.addView(subList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mainList.setAdapter(mainAdapter);
        subList.setAdapter(subAdapter);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DPObject item = mainAdapter.getItem(position);
                // open runs before the listener, so only a leaf is reported. The header opens no
                // children and returns 0, so it is reported too.
                if (open(item) == 0 && listener != null)
                    listener.onFilter(TwinListFilterDialog.this, item);
            }
        });
        subList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onFilter(TwinListFilterDialog.this, subAdapter.getItem(position));
            }
        });
        setFilterView(lists);
    }

    public void setHeaderItem(DPObject header) {
        headerItem = header;
        rebuild();
    }

    public void setItems(DPObject[] items) {
        this.items = items;
        rebuild();
    }

    public void setSelectedItem(DPObject item) {
        selectedItem = item;
        rebuild();
    }

    private void rebuild() {
        mains.clear();
        if (headerItem != null)
            mains.add(headerItem);
        if (items != null)
            for (DPObject item : items)
                if (item.getInt("ParentID") == 0)
                    mains.add(item);
        // A child selection opens its parent's branch, and a top-level or header selection opens
        // itself. If parentOf finds no parent, open(null) empties the right list.
        open(selectedItem != null && selectedItem.getInt("ParentID") != 0 ? parentOf(selectedItem) : selectedItem);
    }

    private DPObject parentOf(DPObject child) {
        for (DPObject main : mains)
            if (main != headerItem && main.getInt("ID") == child.getInt("ParentID"))
                return main;
        return null;
    }

    /** Shows the children of main on the right; returns how many it has. */
    private int open(DPObject main) {
        openItem = main;
        subs.clear();
        if (main != null && main != headerItem && items != null) {
            for (DPObject item : items)
                if (item.getInt("ParentID") != 0 && item.getInt("ParentID") == main.getInt("ID"))
                    subs.add(item);
            // The parent heads the list only when it has children, so the whole branch can be
            // picked. A leaf leaves subs empty and open returns 0.
            if (!subs.isEmpty())
                subs.add(0, main);
        }
        // INVISIBLE keeps the right half's space, so the left list keeps half the width.
        subList.setVisibility(subs.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        subAdapter.notifyDataSetChanged();
        // The left list is refreshed as well, because its highlight follows openItem.
        mainAdapter.notifyDataSetChanged();
        return subs.size();
    }
}
