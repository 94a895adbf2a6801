package com.dianping.dialog.filter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;

/**
 * A drop-down panel that opens under the filter-bar button that was tapped and holds one filter
 * view; the subclass reports the user's choice to the OnFilterListener. A touch outside closes it.
 * The tag tells the listener which button opened the panel.
 */
public class FilterDialog extends Dialog {

    public interface OnFilterListener {
        void onFilter(FilterDialog dlg, Object selected);
    }

    static final int SELECTED_COLOR = 0xFFFF6501;

    protected OnFilterListener listener;
    private final FrameLayout filterViewParent;
    private final Activity activity;
    private Object tag;

    public FilterDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterViewParent = new FrameLayout(activity);
        setContentView(filterViewParent);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setCanceledOnTouchOutside(true);
    }

    public void setOnFilterListener(OnFilterListener listener) {
        this.listener = listener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public ViewGroup getFilterViewParent() {
        return filterViewParent;
    }

    public void setFilterView(View view) {
        filterViewParent.removeAllViews();
        filterViewParent.addView(view);
    }

    /** Opens the panel right under fromButton, across the screen's width. */
    public void show(View fromButton) {
        int[] loc = new int[2];
        fromButton.getLocationOnScreen(loc);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.y = loc[1] + fromButton.getHeight() - frame.top;
        getWindow().setAttributes(lp);
        show();
    }

    /** Same choice: equal "ID"s, string IDs for Pair objects and int IDs for others. */
    static boolean sameItem(DPObject a, DPObject b) {
        if (a == null || b == null)
            return false;
        return a.isClass("Pair") ? String.valueOf(a.getString("ID")).equals(b.getString("ID")) : a.getInt("ID") == b.getInt("ID");
    }

    /** Rows of DPObjects in the given layout: "Name" in text1, a positive "Count" in text2. */
    abstract class ItemAdapter extends BaseAdapter {
        final int layout;

        ItemAdapter(int layout) {
            this.layout = layout;
        }

        @Override
        public abstract DPObject getItem(int position);

        abstract boolean isSelected(DPObject item);

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(layout, parent, false);
            DPObject item = getItem(position);
            TextView name = (TextView) convertView.findViewById(android.R.id.text1);
            TextView count = (TextView) convertView.findViewById(android.R.id.text2);
            name.setText(item.getString("Name"));
            int color = isSelected(item) ? SELECTED_COLOR : Color.BLACK;
            name.setTextColor(color);
            if (count != null) {
                count.setText(item.getInt("Count") > 0 ? String.valueOf(item.getInt("Count")) : "");
                count.setTextColor(color);
            }
            return convertView;
        }
    }
}
