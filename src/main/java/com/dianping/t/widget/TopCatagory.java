/*
 * Shows a grid of top-level deal categories, four cells per row, and routes taps on them. The
 * cells come from one of two fills that share catagoryList: setCatagory copies the "List" array
 * out of a server object, and setDefaultCatagory builds eight fixed cells. The first fill attaches
 * the inner adapter, and later fills only notify it, because the adapter reads catagoryList
 * directly. A tap branches on the cell's CellType and then logs a statistics event with the cell's
 * Title. Each cell's icon is a bundled drawable when one matches the image file name, and
 * otherwise it is loaded from the ImageUrl.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.adapter.CustomGridViewAdapter;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Utils;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.Arrays;

public class TopCatagory extends FrameLayout implements CustomGridView.OnItemClickListener {

    private CustomGridView catagoryGridView;
    /**
     * Created in the constructor but attached to the grid only on the first fill, so the grid
     * stays empty until setCatagory or setDefaultCatagory runs.
     */
    private CatagoryAdapter catagoryAdapter;
    private View rootView;
    private Context mContext;
    /**
     * The adapter's only data source. It is cleared and refilled in place and never replaced, so
     * the adapter's getCount and getItem always see the current contents.
     */
    private ArrayList<DPObject> catagoryList = new ArrayList<DPObject>();

    public TopCatagory(Context context) {
        this(context, null);
    }

    public TopCatagory(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        // With this view as the root, inflate attaches the layout's children here and returns the
        // root, so rootView is this widget itself.
        rootView = inflate(context, R.layout.top_catagory_layout, this);

        catagoryGridView = (CustomGridView) rootView
                .findViewById(R.id.top_categroy_grid);
        // The widget handles its own cell clicks through onItemClick below.
        catagoryGridView.setOnItemClickListener(this);
        catagoryAdapter = new CatagoryAdapter();
    }

    /**
     * Looks up a drawable in the app's own package by its resource name and returns its id. It
     * returns 0 when no drawable has that name or when the context has no resources, and callers
     * treat 0 as "not bundled".
     */
    public int getDrawableResId(String drawName) {
        int resId = 0;
        if (mContext.getResources() != null) {
            resId = mContext.getResources().getIdentifier(drawName, "drawable",
                    mContext.getPackageName());
        }
        return resId;
    }

    @Override
    public void onItemClick(CustomGridView parent, View view, int position,
            long id) {
        // The cast assumes that the grid's items are DPObjects, which holds while CatagoryAdapter
        // backs the grid.
        DPObject dpObject = (DPObject) parent.getItemAtPosition(position);
        // Type 3 opens CellData as a web page and type 4 opens Extra as an in-app URI. Any other
        // type navigates nowhere but is still logged below.
        switch (dpObject.getInt("CellType")) {
        case 3:
            sendToWebUrl(dpObject);
            break;
        case 4:
            sendToUriScheme(dpObject);
            break;
        default:
            break;
        }
        // Logged for every tap, including types that did nothing and type-4 links that were
        // rejected.
        DPApplication.instance().statisticsEvent("tuan",
                "tuan_home_category", dpObject.getString("Title"), 0);
    }

    private void sendToUriScheme(DPObject dpObject) {
        String url = dpObject.getString("Extra");
        if (url != null && !"".equals(url) && url.startsWith("dptuan://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "非法链接", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendToWebUrl(DPObject dpObject) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("dptuan://tuanweb?url="
                        + dpObject.getString("CellData")));
        mContext.startActivity(intent);
    }

    /**
     * Replaces the grid's contents with the cells in the "List" array. If that array is absent,
     * the list stays cleared and the grid shows no cells.
     */
    public void setCatagory(DPObject dpcatagoryList) {
        catagoryList.clear();

        if (dpcatagoryList.getArray("List") != null)
            catagoryList.addAll(Arrays.asList(dpcatagoryList.getArray("List")));

        // The first fill attaches the adapter. Each later fill must notify it instead, or the grid
        // would keep drawing the old cells.
        if (catagoryGridView.getAdapter() == null) {
            catagoryGridView.setAdapter(catagoryAdapter);
        } else {
            catagoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built-in set of eight cells. All of them have CellType 4, so taps on them go through
     * sendToUriScheme and its scheme check.
     */
    public void setDefaultCatagory() {
        catagoryList.clear();

        // Each cell is created through edit() and generate() with the same fields that the click
        // and render code read: Title, ImageUrl, CellType and Extra. Every default ImageUrl ends
        // in "/thumb.jpg", so each default cell looks up a drawable named "thumb" in getItemView.
        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 0)
                        .putInt("CellID", 1)
                        .putString("Title", "景点门票")
                        .putString("SubTitle", null)
                        .putString(
                                "ImageUrl",
                                "http://img2.cdn.example/pc/tgzt/37b3badb8675903f67e55d1536db74fe(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString(
                                "Extra",
                                "dptuan://deallist?categoryid=2147483641&categoryenname=tickets&parentcategoryid=160&parentcategoryenname=trip")
                        .putString("CellData", null).generate());

        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 0)
                        .putInt("CellID", 2)
                        .putString("Title", "丽人")
                        .putString("SubTitle", null)
                        .putString("ImageUrl",
                                "http://img2.cdn.example/pc/tgzt/67e513fb1b3413349d2303253563fb11(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString("Extra", "dptuan://deallist?category=50")
                        .putString("CellData", null).generate());

        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 0)
                        .putInt("CellID", 3)
                        .putString("Title", "KTV")
                        .putString("SubTitle", null)
                        .putString("ImageUrl",
                                "http://img2.cdn.example/pc/tgzt/36df3db67ef8de036dd4171501723547(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString("Extra", "dptuan://deallist?category=2001")
                        .putString("CellData", null).generate());

        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 0)
                        .putInt("CellID", 4)
                        .putString("Title", "酒店")
                        .putString("SubTitle", null)
                        .putString("ImageUrl",
                                "http://img1.cdn.example/pc/tgzt/dc6ca83e7acfbb791d27f6bebccf0bc3(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString("Extra", "dptuan://deallist?category=60")
                        .putString("CellData", null).generate());

        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 0)
                        .putInt("CellID", 5)
                        .putString("Title", "电影")
                        .putString("SubTitle", null)
                        .putString("ImageUrl",
                                "http://img1.cdn.example/pc/tgzt/3cc40a3d4ddf42e2f5edeeae03c51e3a(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString("Extra", "dptuan://deallist?category=2002")
                        .putString("CellData", null).generate());

        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 0)
                        .putInt("CellID", 6)
                        .putString("Title", "美食")
                        .putString("SubTitle", null)
                        .putString("ImageUrl",
                                "http://img2.cdn.example/pc/tgzt/16e47f0dbaffa3c866d8ba81da11d820(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString("Extra", "dptuan://deallist?category=10")
                        .putString("CellData", null).generate());

        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 0)
                        .putInt("CellID", 7)
                        .putString("Title", "足疗按摩")
                        .putString("SubTitle", null)
                        .putString("ImageUrl",
                                "http://img1.cdn.example/pc/tgzt/3d86c6844d9fa59a92ba746608668e15(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString(
                                "Extra",
                                "dptuan://deallist?categoryid=2008&categoryenname=2008&parentcategoryid=play&parentcategoryenname=play")
                        .putString("CellData", null).generate());

        // The last cell opens the deal list with no query. Unlike the seven before it, it has ID 8
        // and CellID 0.
        catagoryList
                .add(new DPObject("Cell")
                        .edit()
                        .putInt("ID", 8)
                        .putInt("CellID", 0)
                        .putString("Title", "全部分类")
                        .putString("SubTitle", null)
                        .putString("ImageUrl",
                                "http://img2.cdn.example/pc/tgzt/0068e4e26fadd911ef35325f9aa30e88(1600c550)/thumb.jpg")
                        .putInt("CellType", 4)
                        .putString("Extra", "dptuan://deallist")
                        .putString("CellData", null).generate());

        // Same attach-or-notify step as in setCatagory.
        if (catagoryGridView.getAdapter() == null) {
            catagoryGridView.setAdapter(catagoryAdapter);
        } else {
            catagoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds a cell's icon and title views and is stored as the cell view's tag so that recycled
     * views skip the lookups.
     */
    static class ViewHolder {
        NetworkImageView icon;
        TextView title;

        /**
         * Clears the previous cell's picture and text before rebinding, so a recycled view shows
         * nothing stale.
         */
        void reset() {
            icon.setImageResource(0);
            title.setText("");
        }
    }

    /**
     * A non-static inner class, so it reads the enclosing widget's catagoryList and calls its
     * getDrawableResId.
     */
    class CatagoryAdapter extends CustomGridViewAdapter {

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            DPObject dpObject = getItem(position);
            // Only "Cell" objects are rendered. For any other object this method returns null.
            if (Utils.isDPObjectof(dpObject, "Cell")) {
                ViewHolder viewHolder = new ViewHolder();
                if (convertView == null) {
                    // Inflated with attachToRoot false, so the layout params come from the parent
                    // while the grid itself adds the view.
                    convertView = LayoutInflater
                            .from(TuanApplication.instance())
                            .inflate(R.layout.top_catagory_item, parent, false);
                    viewHolder.icon = (NetworkImageView) convertView
                            .findViewById(R.id.category_icon);
                    viewHolder.title = (TextView) convertView
                            .findViewById(R.id.category_name);
                    convertView.setTag(viewHolder);
                } else {
                    // A recycled view carries the holder that was set as its tag when it was first
                    // inflated.
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                viewHolder.reset();
                viewHolder.title.setText(dpObject.getString("Title"));
                String url = dpObject.getString("ImageUrl");
                // a bundled drawable named after the image file wins over loading the url
                int resId = 0;
                if (url != null && !"".equals(url)) {
                    // The drawable name is the text between the last slash and the last dot, e.g.
                    // ".../abc/thumb.jpg" gives "thumb". With no dot after the last slash, the
                    // name runs to the end of the url.
                    int nameStart = url.lastIndexOf("/") + 1;
                    int nameEnd = url.lastIndexOf(".");
                    resId = getDrawableResId(url.substring(
                            nameStart, nameEnd >= nameStart ? nameEnd : url.length()));
                }
                if (resId != 0) {
                    // On the bundled path the icon is set as a background and setImage is never
                    // called, so nothing is fetched for this cell.
                    viewHolder.icon.setPlaceholderEmpty(0);
                    viewHolder.icon.setPlaceholderError(0);
                    viewHolder.icon.setPlaceholderLoading(0);
                    viewHolder.icon.setBackgroundResource(resId);
                } else
                    viewHolder.icon.setImage(url);

                return convertView;
            }
            return null;
        }

        @Override
        public int getCount() {
            return catagoryList.size();
        }

        @Override
        public DPObject getItem(int position) {
            return catagoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getColumnCount() {
            // Four columns, so the eight default cells fill exactly two rows.
            return 4;
        }

    }

}
