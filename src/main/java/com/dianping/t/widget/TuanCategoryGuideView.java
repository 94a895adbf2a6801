/*
 * Shows one parent category's icon and name above its subcategories, laid out in rows of three
 * equal-width text cells built in code. The child views are found in onFinishInflate, so the view
 * must come from a layout containing those ids, and setCategory must run only after inflation.
 * setCategory cuts the subcategory list into chunks of three, and each chunk becomes a horizontal
 * row. A short last row is padded with blank cells. Rows are added to whatever the container
 * already holds. Tapping a cell opens the deal list filtered by that subcategory's IDs and English
 * names.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class TuanCategoryGuideView extends LinearLayout {
    private LinearLayout layerCategoryContainer;
    private NetworkImageView categoryIcon;
    private TextView categoryName;

    /**
     * Cells per row. It is used both to cut the list into chunks and to count the blank padding
     * cells.
     */
    private static final int COLUMN_COUNT = 3;

    public TuanCategoryGuideView(Context context) {
        this(context, null);
    }

    /**
     * Builds no children. The view fields stay null until onFinishInflate runs.
     */
    public TuanCategoryGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        categoryIcon = (NetworkImageView) findViewById(R.id.category_icon);
        categoryName = (TextView) findViewById(R.id.category_name);
        layerCategoryContainer = (LinearLayout) findViewById(R.id.layer_category_container);
    }

    public void setCategory(DPObject category,
            ArrayList<DPObject> secondCategory) {
        categoryIcon.setImage(category.getString("FavIcon"));
        categoryName.setText(category.getString("Name"));

        // For example, seven subcategories give i = 0, 3 and 6 and the ranges [0,3), [3,6) and
        // [6,7). That makes three rows, the last with one item and two blanks. An empty list adds
        // no rows.
        for (int i = 0; i < secondCategory.size(); i += COLUMN_COUNT) {
            List<DPObject> subList = secondCategory.subList(i,
                    (i + COLUMN_COUNT) > secondCategory.size() ? secondCategory
                            .size() : i + COLUMN_COUNT);
            layerCategoryContainer.addView(createCategoryRow(subList));
        }
    }

    private LinearLayout createCategoryRow(List<DPObject> list) {
        LinearLayout layout = new LinearLayout(getContext());
        // LayoutParams here is LinearLayout.LayoutParams, inherited because this class extends
        // LinearLayout.
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundResource(R.color.transparent);
        layout.setPadding(Utils.dip2px(getContext(), 6), 0,
                Utils.dip2px(getContext(), 6), 0);
        for (int i = 0; i < list.size(); i++) {
            layout.addView(createCategoryItem(list.get(i)));
        }
        // pad the last row with blank cells so items keep their width
        for (int i = 0; i < COLUMN_COUNT - list.size(); i++) {
            layout.addView(createEmptyItem());
        }
        return layout;
    }

    private TextView createCategoryItem(DPObject category) {
        // Width 0 with weight 1 makes the three cells in a row split its width equally. The height
        // is fixed at 40dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                Utils.dip2px(getContext(), 40));
        lp.weight = 1;
        lp.leftMargin = Utils.dip2px(getContext(), 4);
        lp.rightMargin = Utils.dip2px(getContext(), 4);
        lp.topMargin = Utils.dip2px(getContext(), 4);
        lp.bottomMargin = Utils.dip2px(getContext(), 4);
        lp.gravity = Gravity.CENTER;

        TextView subCategory = new TextView(getContext());
        subCategory.setLayoutParams(lp);
        subCategory.setBackgroundResource(R.drawable.tuan_categroy_guide_bkg);
        subCategory.setGravity(Gravity.CENTER);
        // getDimension already returns pixels, so the PX unit keeps the size from being scaled a
        // second time.
        subCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.text_medium));
        subCategory.setText(category.getString("Name"));
        subCategory.setSingleLine();
        subCategory.setEllipsize(TextUtils.TruncateAt.END);
        // The category is stored on the view itself so that the click handler reads it back from
        // the clicked view.
        subCategory.setTag(category);
        subCategory.setClickable(true);
        subCategory.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DPObject tag = (DPObject) v.getTag();
                String categoryQuery = "?categoryid=" + tag.getInt("ID");
                String parentQuery = "&parentcategoryid="
                        + tag.getInt("ParentID");
                String enNameQuery = "&categoryenname=" + tag.getString("EnName");
                String parentEnNameQuery = "&parentcategoryenname=" + tag.getString("ParentEnName");
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("dptuan://deallist" + categoryQuery
                                + parentQuery + enNameQuery + parentEnNameQuery));
                getContext().startActivity(intent);
            }
        });
        return subCategory;
    }

    /**
     * Uses the same size and margins as a real cell but has no background, text or click listener,
     * so it only takes up its share of the row.
     */
    private TextView createEmptyItem() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                Utils.dip2px(getContext(), 40));
        lp.weight = 1;
        lp.leftMargin = Utils.dip2px(getContext(), 4);
        lp.rightMargin = Utils.dip2px(getContext(), 4);
        lp.topMargin = Utils.dip2px(getContext(), 4);
        lp.bottomMargin = Utils.dip2px(getContext(), 4);
        lp.gravity = Gravity.CENTER;
        
        TextView subCategory = new TextView(getContext());
        subCategory.setLayoutParams(lp);
        subCategory.setGravity(Gravity.CENTER);
        subCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.text_medium));
        
        return subCategory;
    }
}
