/*
 * Runs a filter bar with three buttons (range, category and sort/filter), each of which opens a
 * dropdown panel over a translucent mask. setNavs splits the server's category array into
 * top-level and child categories keyed by parent ID, and setSelectedNavs writes the current
 * choices onto the button texts and tags. User picks in any list or the range group update the
 * three selection fields and report them through OnFilterItemClickListener. The buttons' tags hold
 * the remembered selections, and doubleListLayout's tag records which button last opened it.
 * Lifecycle order matters: views exist only after onCreateView and adapters only after
 * onActivityCreated, so setNavs must come after both, and setSelectedNavs after onCreateView.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealRangeGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment is its own click listener for the three buttons and the mask, the item listener for
 * all three lists, and the listener for range changes from DealRangeGroup.
 */
public class NearbyFilterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DealRangeGroup.OnRangeSelChangeListener {

    /**
     * Every call in this class passes the selected range pair as the first argument, then the
     * selected category, then the selected filter pair.
     */
    public static interface OnFilterItemClickListener {
        void onFilterItemClick(DPObject dpRegion, DPObject dpCategory, DPObject dpFilterPair);
    }

    /**
     * One adapter class serves all three lists. isMain switches between main-list styling
     * (backgrounds with or without an arrow) and sub or filter styling (text colour only). Items
     * are copied into the adapter's own list, so it shows new fragment data only after setDataSet
     * is called.
     */
    private class Adapter extends BaseAdapter {

        private ArrayList<DPObject> list = new ArrayList<DPObject>();
        /**
         * -1 means no row is highlighted, because getView compares it against real positions only.
         */
        private int selectedItem = -1;//选中item,若isMain为true则可设置背景
        private LayoutInflater layoutInflater;
        private int resId;//每项的对应的布局id
        private boolean isMain;

        public Adapter(ArrayList<? extends DPObject> list, int resId, boolean isMain) {
            super();
            if (list != null) {
                this.list.clear();
                this.list.addAll(list);
            }
            this.layoutInflater = LayoutInflater.from(getActivity());
            this.resId = resId;
            this.isMain = isMain;
        }

        public Adapter(int resId) {
            this(null, resId, true);
        }

        public Adapter(int resId, boolean isMain) {
            this(null, resId, isMain);
        }

        /**
         * The selection is found by Name rather than by reference, so objects rebuilt by setNavs
         * still match. With a null list the rows are cleared, but selectedItem keeps its previous
         * index.
         */
        public void setDataSet(ArrayList<? extends DPObject> list, DPObject selectedItem) {
            this.list.clear();
            if (list != null) {
                this.list.addAll(list);
                this.selectedItem = this.indexOf(selectedItem);
            }

            this.notifyDataSetChanged();
        }

        /**
         * Returns the first position whose displayed name equals the object's Name, or -1 when the
         * object is null or not present.
         */
        private int indexOf(DPObject dpObject) {
            int retcode = -1;

            if (dpObject != null) {
                String name = dpObject.getString("Name");

                for (int i = 0; i < this.list.size(); ++i) {
                    if (name.equals(this.getName(i))) {
                        retcode = i;
                        break;
                    }
                }
            }

            return retcode;
        }

        /**
         * 设置选中项
         * 
         * @param selectItem
         */
        public void setSelectItem(int selectItem) {
            this.selectedItem = selectItem;
        }

        @Override
        public int getCount() {
            return this.list == null ? 0 : this.list.size();
        }

        @Override
        public DPObject getItem(int position) {
            return this.list != null && position < this.list.size() ? this.list.get(position) : null;
        }

        /**
         * Category, Region and Pair objects show their Name field; any other object falls back to
         * toString, and a position past the end gives an empty string.
         */
        public String getName(int position) {

            DPObject obj = getItem(position);

            if (obj == null) {
                return "";
            } else {
                if (obj instanceof DPObject) {

                    DPObject tmp = obj;
                    if (tmp.isClass("Category")) {
                        return tmp.getString("Name");
                    } else if (tmp.isClass("Region")) {
                        return tmp.getString("Name");
                    } else if (tmp.isClass("Pair")) {
                        return tmp.getString("Name");
                    }

                }

                return obj.toString();
            }
        }

        /**
         * The int is turned into text by concatenation; a zero count becomes an empty string so
         * the count view stays blank. For example, Count 12 gives "12" and Count 0 gives "". Pair
         * items always give "".
         */
        public String getCount(int position) {
            String count = "";

            DPObject obj = getItem(position);

            if (isDPObjectof(obj, "Category")) {
                count += obj.getInt("Count");
            } else if (isDPObjectof(obj, "Region")) {
                count += obj.getInt("Count");
            }

            if ("0".equalsIgnoreCase(count)) {
                count = "";
            }

            return count;

        }

        /**
         * 获取子项个数
         * 
         * @param position
         * @return
         */
        private int getSubItemLength(int position) {

            DPObject obj = getItem(position);
            if (obj == null) {
                return 0;
            } else {
                if (isDPObjectof(obj, "Category") && subCategoryMapItems.get(obj.getInt("ID")) != null) {
                    return subCategoryMapItems.get(obj.getInt("ID")).size();
                }

                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }



        /**
         * Each styling branch sets the background and colour explicitly, because a recycled
         * convertView still carries the previous row's look. The highlighted row is styled last so
         * it overrides the plain style.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = this.layoutInflater.inflate(this.resId, parent, false);
            }

            // Every layout passed as resId must contain both text1 and text2, or these casts and
            // setText calls fail.
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(getName(position));
            TextView count = (TextView) convertView.findViewById(android.R.id.text2);
            count.setText(getCount(position));

            if (isMain) {
                if (this.getSubItemLength(position) > 0) {
                    convertView.setBackgroundResource(R.drawable.main_dropdown_second_list_rest);
                } else {
                    convertView.setBackgroundResource(R.drawable.main_dropdown_second_list_rest_no_arrow);
                }
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(getResources().getColorStateList(R.color.text_color_black_to_white));
            }

            if (this.selectedItem == position) {
                if (isMain) {
                    convertView.setBackgroundResource(R.drawable.main_dropdown_second_list_pressed);
                } else {
                    tv.setTextColor(getResources().getColorStateList(R.color.text_color_orange_to_white));
                }
            }

            return convertView;
        }
    }

    /**
     * Used wherever a null range is passed in, and also as the initial range.
     */
    public static final DPObject DEFAULT_RANGE = DealRangeGroup.rangeTypeToPair(DealRangeGroup.RANGE2K);

    /**
     * ID 0 with ParentID 0 makes this the first top-level entry. After setNavs with categories,
     * its child list is always empty, because every child has a non-zero ParentID.
     */
    public static final DPObject TOP_CATEGORY = new DPObject("Category").edit().putInt("ID", 0).putString("Name", "全部频道").putInt("ParentID", 0).putInt("Distance", 500).putInt("Count", 0).generate();
    /**
     * Has ID "1", so checkFilterable never blocks it.
     */
    public static final DPObject DEFAULT_FILTER = new DPObject("Pair").edit().putString("ID", "1").putString("Name", "默认排序").putInt("Type", 2).generate();

    private ArrayList<DPObject> dpFilterPairs = new ArrayList<DPObject>();
    public ArrayList<DPObject> dpMainCategorys = new ArrayList<DPObject>();//第一个为0值，表示 "全部频道"
    public ArrayList<DPObject> dpSubCategorys = new ArrayList<DPObject>();
    /**
     * Keyed by top-level category ID. After setNavs, every top-level category has an entry, and
     * each non-empty list starts with a copy of its parent renamed with a "全部" prefix.
     */
    public HashMap<Integer, ArrayList<DPObject>> subCategoryMapItems = new HashMap<Integer, ArrayList<DPObject>>();

    /**
     * The three current selections, passed together to the listener. setSelectedNavs replaces
     * nulls with the defaults.
     */
    private DPObject dpSelectedRangePair = DEFAULT_RANGE;
    private DPObject dpSelectedCategory = TOP_CATEGORY;
    private DPObject dpSelectedFilterPair = DEFAULT_FILTER;

    private View rangeLayout;
    /**
     * Hosts the main and sub category lists and also the filter list. Its tag records whether the
     * category button or the more-filter button opened it.
     */
    private View doubleListLayout;
    private View maskBgView;
    private Button btnRangeFilter;//按距离排序过滤器
    private Button btnCategoryFilter;//分类过滤器
    private Button btnMoreFilter;//更多过滤器
    private ListView mainItemListView;//主分类列表
    private ListView subItemListView;//二级分类列表
    private ListView filterPairListView;//过滤器列表
    private Adapter mainItemAdapter;
    private Adapter subItemAdapter;
    private Adapter filterPairAdapter;

    private Animation animPushTopIn;
    private Animation animPushTopOut;
    private DealRangeGroup dealRangeGroup;

    private OnFilterItemClickListener onFilterItemClickListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only finds views and wires click listeners; adapters and default texts are set up in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.nearby_filter_fragment, container, false);

        dealRangeGroup = (DealRangeGroup) view.findViewById(R.id.deal_range);
        dealRangeGroup.setOnRangeSelChangeListener(NearbyFilterFragment.this);

        this.rangeLayout = view.findViewById(R.id.range_layout);
        this.doubleListLayout = view.findViewById(R.id.dobule_list_layout);
        this.mainItemListView = (ListView) view.findViewById(R.id.list1);
        this.subItemListView = (ListView) view.findViewById(R.id.list2);
        this.filterPairListView = (ListView) view.findViewById(R.id.list3);

        this.btnRangeFilter = (Button) view.findViewById(R.id.btn_filter_range);
        this.btnRangeFilter.setOnClickListener(this);

        this.btnCategoryFilter = (Button) view.findViewById(R.id.btn_filter_category);
        this.btnCategoryFilter.setOnClickListener(this);

        this.btnMoreFilter = (Button) view.findViewById(R.id.btn_more_filter);
        this.btnMoreFilter.setOnClickListener(this);

        this.maskBgView = view.findViewById(R.id.mask_background);
        this.maskBgView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // dpMainCategorys is still empty here, because TOP_CATEGORY is added below, so this
        // adapter starts with no rows. Rows reach it through setDataSet when the dropdown opens.
        this.mainItemAdapter = new Adapter(this.dpMainCategorys, R.layout.filter_main_list_item, true);
        this.mainItemListView.setAdapter(this.mainItemAdapter);
        this.mainItemListView.setOnItemClickListener(this);

        this.subItemAdapter = new Adapter(R.layout.filter_sub_list_item, false);
        this.subItemListView.setAdapter(this.subItemAdapter);
        this.subItemListView.setOnItemClickListener(this);

        this.filterPairAdapter = new Adapter(R.layout.filter_sub_list_item, false);
        this.filterPairListView.setAdapter(this.filterPairAdapter);
        this.filterPairListView.setOnItemClickListener(this);

        // The range and category buttons keep their selections under keyed tags; the more-filter
        // button uses its plain tag.
        this.btnRangeFilter.setText(DEFAULT_RANGE.getString("Name"));
        this.btnRangeFilter.setTag(R.id.main_item_tag, DEFAULT_RANGE);
        dealRangeGroup.setRangeType(DEFAULT_RANGE.getInt("Type"));
        this.btnCategoryFilter.setText(TOP_CATEGORY.getString("Name"));
        this.btnCategoryFilter.setTag(R.id.main_item_tag, TOP_CATEGORY);
        this.btnMoreFilter.setText(DEFAULT_FILTER.getString("Name"));
        this.btnMoreFilter.setTag(DEFAULT_FILTER);

        // Seeds the lists so the dropdowns have an entry even if setNavs is never called.
        this.dpMainCategorys.add(TOP_CATEGORY);
        this.dpFilterPairs.add(DEFAULT_FILTER);

        // One pair of animations is shared by every panel.
        this.animPushTopIn = AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_in);
        this.animPushTopOut = AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_out);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        // Tapping the mask closes both panels; each dismiss method also hides the mask and clears
        // the button highlights.
        if (v == this.maskBgView) {
            this.dismissDoubleListLayout();
            this.dismissRange();
        } else {
            this.doubleListLayout.setFocusable(true);
            int vId = v.getId();
            if (vId == R.id.btn_filter_range) {
                if (this.rangeLayout.getVisibility() == View.VISIBLE) {
                    this.dismissRange();
                    resetFilterButtonDrawableBackground(v);
                } else {
                    setFilterButtonDrawableBackground(v);
                    this.showRange();
                }
            } else if (vId == R.id.btn_filter_category) {
                // The double list is shared with the more-filter button, so visibility alone
                // cannot tell whose panel is open. If the filter list is showing, a category tap
                // switches the content instead of closing it.
                if (this.doubleListLayout.getVisibility() == View.VISIBLE && this.doubleListLayout.getTag() == this.btnCategoryFilter) {
                    dismissDoubleListLayout();
                    resetFilterButtonDrawableBackground(v);
                } else {
                    setFilterButtonDrawableBackground(v);
                    this.doubleListLayout.setTag(this.btnCategoryFilter);
                    this.doubleListLayout.setVisibility(View.VISIBLE);
                    this.doubleListLayout.setBackgroundResource(R.drawable.main_dropdown_list_bkg_center);

                    // The sub tag is null until a child category has been chosen or set through
                    // setSelectedNavs.
                    DPObject selectedMainCategory = (DPObject) v.getTag(R.id.main_item_tag);
                    DPObject selectedSubCategory = (DPObject) v.getTag(R.id.sub_item_tag);
                    this.showMainItemDropdownList(this.dpMainCategorys, selectedMainCategory, selectedSubCategory);
                }
            } else if (vId == R.id.btn_more_filter) {
                // Toggles on the filter list itself, since the container may be open for
                // categories.
                if (this.filterPairListView.getVisibility() == View.VISIBLE) {
                    this.dismissFilterPairListView();
                    resetFilterButtonDrawableBackground(v);
                } else {
                    setFilterButtonDrawableBackground(v);
                    this.showFilterItemDropdownList(this.dpFilterPairs, (DPObject) v.getTag());
                }
            }
        }
    }

    /**
     * dismissRange hides the mask, so it must run before the mask is made visible again at the
     * end.
     */
    private void showMainItemDropdownList(ArrayList<? extends DPObject> list, DPObject selectedMainItem, DPObject selectedSubItem) {

        this.dismissRange();

        this.filterPairListView.setVisibility(View.GONE);

        this.mainItemListView.setVisibility(View.VISIBLE);
        this.mainItemAdapter.setDataSet(list, selectedMainItem);
        this.mainItemListView.startAnimation(this.animPushTopIn);

        // For a category main item, the children shown come from the map by ID. A missing entry
        // gives null, which empties the sub list through setDataSet.
        if (selectedMainItem != null) {
            if (this.isDPObjectof(selectedMainItem, "Category")) {
                this.showSubItemDropdownList(this.subCategoryMapItems.get(selectedMainItem.getInt("ID")), selectedSubItem);
            }
        } else {
            this.subItemListView.setVisibility(View.INVISIBLE);
        }


        this.doubleListLayout.startAnimation(this.animPushTopIn);

        this.maskBgView.setVisibility(View.VISIBLE);
    }

    private void showSubItemDropdownList(ArrayList<? extends DPObject> list, DPObject selectedItem) {
        this.subItemAdapter.setDataSet(list, selectedItem);

        this.subItemListView.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the category container with the right-aligned background, and marks it as owned by
     * the more-filter button so a later category tap rebuilds the category view.
     */
    private void showFilterItemDropdownList(ArrayList<? extends DPObject> list, DPObject selectedItem) {
        this.filterPairAdapter.setDataSet(list, selectedItem);

        this.doubleListLayout.setVisibility(View.VISIBLE);
        this.doubleListLayout.setBackgroundResource(R.drawable.main_dropdown_list_bkg_right);
        this.doubleListLayout.setTag(this.btnMoreFilter);

        // The main list is GONE so the filter list can take its place. The sub list is only
        // INVISIBLE.
        this.mainItemListView.setVisibility(View.GONE);
        this.subItemListView.setVisibility(View.INVISIBLE);

        this.filterPairListView.setVisibility(View.VISIBLE);
        this.filterPairListView.startAnimation(this.animPushTopIn);

        this.maskBgView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the category and filter container at once without its out animation.
     */
    private void showRange() {
        this.doubleListLayout.setVisibility(View.GONE);

        this.rangeLayout.setVisibility(View.VISIBLE);
        this.rangeLayout.startAnimation(this.animPushTopIn);

        this.maskBgView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the out animation even when the panel is already hidden. It always hides the mask and
     * clears the range button's selected state.
     */
    private void dismissRange() {
        this.rangeLayout.startAnimation(this.animPushTopOut);
        this.rangeLayout.setVisibility(View.GONE);

        this.maskBgView.setVisibility(View.GONE);
        resetFilterButtonDrawableBackground(this.btnRangeFilter);
    }

    /**
     * The out animation runs only if the container was visible. Passing null resets all three
     * buttons.
     */
    private void dismissDoubleListLayout() {
        if (this.doubleListLayout.getVisibility() == View.VISIBLE) {
            this.doubleListLayout.startAnimation(this.animPushTopOut);
        }

        this.filterPairListView.setVisibility(View.GONE);
        this.doubleListLayout.setVisibility(View.GONE);

        this.maskBgView.setVisibility(View.GONE);
        resetFilterButtonDrawableBackground(null);
    }

    /**
     * Leaves the button highlight alone; the caller in onClick resets it.
     */
    private void dismissFilterPairListView() {
        this.filterPairListView.startAnimation(this.animPushTopOut);
        this.filterPairListView.setVisibility(View.GONE);
        this.doubleListLayout.setVisibility(View.GONE);

        this.maskBgView.setVisibility(View.GONE);
    }

    /**
     * Example: A(ID 1, ParentID 0, Count 5), B(ID 2, ParentID 0, Count 3) and C(ID 10, ParentID 1)
     * give main list [TOP, A, B] and the map 0→[], 1→[全部A, C], 2→[]. TOP is then replaced by a
     * copy with Count 8. A child whose ParentID matches no top-level ID appears in no list.
     */
    public void setNavs(DPObject[] dpCategoryNavs, DPObject[] filterPairs) {

        this.dpMainCategorys.clear();
        this.dpMainCategorys.add(TOP_CATEGORY);
        this.dpSubCategorys.clear();
        this.subCategoryMapItems.clear();

        if (dpCategoryNavs != null) {

            for (DPObject dpCategory : dpCategoryNavs) {
                // ParentID 0 marks a top-level category; anything else is a child.
                if (dpCategory.getInt("ParentID") == 0) {
                    this.dpMainCategorys.add(dpCategory);
                } else {
                    this.dpSubCategorys.add(dpCategory);
                }
            }

            // Sums only top-level counts, including TOP_CATEGORY's own 0; child counts are not
            // added.
            int topCategoryCount = 0;
            for (DPObject mainCategory : this.dpMainCategorys) {
                topCategoryCount += mainCategory.getInt("Count");
                ArrayList<DPObject> subCategorys = new ArrayList<DPObject>();
                this.subCategoryMapItems.put(mainCategory.getInt("ID"), subCategorys);

                for (DPObject subCategory : this.dpSubCategorys) {
                    if (mainCategory.getInt("ID") == subCategory.getInt("ParentID")) {
                        subCategorys.add(subCategory);
                    }
                }

                if (subCategorys.size() > 0) {
                    // The copy keeps the parent's ID and ParentID 0, so picking it in the sub list
                    // selects the parent category itself under the "全部…" name.
                    DPObject obj = mainCategory.edit().putString("Name", "全部" + mainCategory.getString("Name")).generate();
                    subCategorys.add(0, obj);
                }
            }

            DPObject topCategory = NearbyFilterFragment.TOP_CATEGORY.edit().putInt("Count", topCategoryCount).generate();

            // Index 0 is always TOP_CATEGORY at this point, so this swaps in the copy carrying the
            // summed count.
            this.dpMainCategorys.remove(0);
            this.dpMainCategorys.add(0, topCategory);

        } else {
            // Without categories only TOP_CATEGORY remains, with an empty child list, so picking
            // it closes the panel at once.
            ArrayList<DPObject> emptyList = new ArrayList<DPObject>();
            this.subCategoryMapItems.put(TOP_CATEGORY.getInt("ID"), emptyList);
        }
        // The adapters hold copies, so this only redraws their old rows; the new lists reach them
        // through setDataSet on the next open.
        this.mainItemAdapter.notifyDataSetInvalidated();
        this.subItemAdapter.notifyDataSetInvalidated();

        // With a null filterPairs the list stays empty; DEFAULT_FILTER is not re-added.
        this.dpFilterPairs.clear();
        if (filterPairs != null) {
            for (DPObject pair : filterPairs) {
                this.dpFilterPairs.add(pair);
            }
        }
        this.filterPairAdapter.notifyDataSetInvalidated();

        // The main categories were just replaced by new objects. The main tag is re-pointed at the
        // new parent of the remembered child, so reopening the list shows the right children. A
        // top-level selection stored in the sub tag has ParentID 0 and is matched by its own ID.
        DPObject subCategory = (DPObject) this.btnCategoryFilter.getTag(R.id.sub_item_tag);
        if (subCategory != null) {
            // Example: a stored child C with ParentID 1 gives mainId 1, and the new A becomes the
            // main tag; a stored "全部A" copy has ParentID 0 and ID 1, so it gives the same result.
            // With no match the old main tag stays.
            int mainId = subCategory.getInt("ParentID") != 0 ? subCategory.getInt("ParentID") : subCategory.getInt("ID");
            for (DPObject mainCategory : this.dpMainCategorys) {
                if (mainCategory.getInt("ID") == mainId) {
                    this.btnCategoryFilter.setTag(R.id.main_item_tag, mainCategory);
                    break;
                }
            }
        }

    }

    /**
     * Needs the views from onCreateView. Nulls fall back to DEFAULT_RANGE, TOP_CATEGORY and
     * DEFAULT_FILTER.
     */
    public void setSelectedNavs(DPObject selectedRangePair, DPObject selectedCategory, DPObject selectedFilterPair) {

        this.dpSelectedRangePair = selectedRangePair;
        this.dpSelectedCategory = selectedCategory;
        this.dpSelectedFilterPair = selectedFilterPair;
        if (this.dpSelectedRangePair == null) {
            this.dpSelectedRangePair = DEFAULT_RANGE;
        }
        if (this.dpSelectedCategory == null) {
            this.dpSelectedCategory = TOP_CATEGORY;
        }
        if (this.dpSelectedFilterPair == null) {
            this.dpSelectedFilterPair = DEFAULT_FILTER;
        }

        this.btnRangeFilter.setText(this.dpSelectedRangePair.getString("Name"));
        this.btnRangeFilter.setTag(R.id.main_item_tag, this.dpSelectedRangePair);
        dealRangeGroup.setRangeType(this.dpSelectedRangePair.getInt("Type"));

        this.btnCategoryFilter.setText(this.dpSelectedCategory.getString("Name"));
        // A top-level category replaces only the main tag; a child replaces only the sub tag and
        // leaves the main tag as it was until setNavs or a list tap re-points it.
        if (this.dpSelectedCategory.getInt("ParentID") == 0) {
            this.btnCategoryFilter.setTag(R.id.main_item_tag, this.dpSelectedCategory);
        } else {
            this.btnCategoryFilter.setTag(R.id.sub_item_tag, this.dpSelectedCategory);
        }

        this.btnMoreFilter.setText(this.dpSelectedFilterPair.getString("Name"));
        this.btnMoreFilter.setTag(this.dpSelectedFilterPair);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);

        int parentId = parent.getId();

        // The main tag is set before the branch, so reopening the dropdown shows this item's
        // children even if none is picked yet.
        if (parentId == R.id.list1) {
            this.mainItemAdapter.setSelectItem(position);
            this.mainItemAdapter.notifyDataSetInvalidated();

            if (this.isDPObjectof(item, "Category")) {
                this.btnCategoryFilter.setTag(R.id.main_item_tag, item);
                // A category with no children counts as the final choice: it closes the panel and
                // notifies at once. Otherwise its children are shown with no row highlighted.
                if (this.subCategoryMapItems.get(((DPObject) item).getInt("ID")) == null || this.subCategoryMapItems.get(((DPObject) item).getInt("ID")).size() == 0) {
                    this.dpSelectedCategory = (DPObject) item;
                    this.btnCategoryFilter.setTag(R.id.sub_item_tag, item);
                    this.btnCategoryFilter.setText(this.dpSelectedCategory.getString("Name"));
                    this.dismissDoubleListLayout();
                    if (this.onFilterItemClickListener != null) {
                        this.onFilterItemClickListener.onFilterItemClick(this.dpSelectedRangePair, this.dpSelectedCategory, this.dpSelectedFilterPair);
                    }
                } else {
                    this.showSubItemDropdownList(this.subCategoryMapItems.get(((DPObject) item).getInt("ID")), null);
                }
            }
        } else if (parentId == R.id.list2) {
            // The main tag was already set by the main-list tap, so the sub tag completes the pair
            // the dropdown restores later.
            if (this.isDPObjectof(item, "Category")) {
                this.dpSelectedCategory = (DPObject) item;
                this.btnCategoryFilter.setTag(R.id.sub_item_tag, item);
                this.btnCategoryFilter.setText(this.dpSelectedCategory.getString("Name"));
            }
            this.dismissDoubleListLayout();
            if (this.onFilterItemClickListener != null) {
                this.onFilterItemClickListener.onFilterItemClick(this.dpSelectedRangePair, this.dpSelectedCategory, this.dpSelectedFilterPair);
            }
        } else if (parentId == R.id.list3) {
            // A blocked pair closes the panel without changing the selection or notifying the
            // listener.
            if (!this.checkFilterable((DPObject) item)) {
                this.filterPairListView.setVisibility(View.GONE);
                this.dismissDoubleListLayout();
                return;
            }

            this.dpSelectedFilterPair = (DPObject) item;
            this.btnMoreFilter.setTag(item);
            this.btnMoreFilter.setText(this.dpSelectedFilterPair.getString("Name"));

            this.filterPairListView.setVisibility(View.GONE);
            this.dismissDoubleListLayout();
            if (this.onFilterItemClickListener != null) {
                this.onFilterItemClickListener.onFilterItemClick(this.dpSelectedRangePair, this.dpSelectedCategory, this.dpSelectedFilterPair);
            }
        }
    }


    /**
     * Only a non-null pair with ID "2" can be blocked, and only while locationService() reports no
     * location. In that case, when status() is at most 0, it calls refresh() and calls
     * requestGpsSwitchOn() if Utils.isAllLocationServiceOpen returns false, then shows a toast.
     * Every other pair, including null, returns true.
     */
    private boolean checkFilterable(DPObject dpFilterIdPair) {
        boolean filterable = false;

        if (dpFilterIdPair != null && "2".equalsIgnoreCase(dpFilterIdPair.getString("ID")) && !locationService().hasLocation()) {
            if (locationService().status() <= 0) {
                locationService().refresh();

                if (!Utils.isAllLocationServiceOpen(getActivity())) requestGpsSwitchOn();
            }

            Toast.makeText(getActivity(), "正在定位,请稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            filterable = true;
        }

        return filterable;
    }

    private boolean isFilterDropDown() {
        return this.doubleListLayout.getVisibility() == View.VISIBLE || this.rangeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Lets the host close any open panel and learn whether one was open; it returns false and does
     * nothing when both panels are hidden.
     */
    public boolean dismissFilter() {
        boolean dismissed = false;

        if (isFilterDropDown()) {
            this.dismissRange();
            this.dismissDoubleListLayout();

            dismissed = true;
        }

        return dismissed;
    }

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        this.onFilterItemClickListener = listener;
    }

    /**
     * getView() is null before onCreateView or after the view is destroyed, so this only works
     * while the view exists.
     */
    public void setFilterBackground(int resid) {
        getView().findViewById(R.id.filter_panel).setBackgroundResource(resid);
    }

    /**
     * Marks exactly one of the three buttons as selected; any other view changes nothing.
     */
    public void setFilterButtonDrawableBackground(View view) {
        if (view == this.btnRangeFilter) {
            this.btnRangeFilter.setSelected(true);
            this.btnCategoryFilter.setSelected(false);
            this.btnMoreFilter.setSelected(false);
        } else if (view == this.btnCategoryFilter) {
            this.btnRangeFilter.setSelected(false);
            this.btnCategoryFilter.setSelected(true);
            this.btnMoreFilter.setSelected(false);
        } else if (view == this.btnMoreFilter) {
            this.btnRangeFilter.setSelected(false);
            this.btnCategoryFilter.setSelected(false);
            this.btnMoreFilter.setSelected(true);
        }
    }

    /**
     * A Button argument clears only that button; anything else, including null, clears all three.
     */
    public void resetFilterButtonDrawableBackground(View view) {
        if (view instanceof Button) {
            view.setSelected(false);
        } else {
            this.btnRangeFilter.setSelected(false);
            this.btnCategoryFilter.setSelected(false);
            this.btnMoreFilter.setSelected(false);
        }
    }

    /**
     * Affects only the buttons; a panel that is already open stays usable.
     */
    public void setEnable(boolean enable) {
        this.btnRangeFilter.setEnabled(enable);
        this.btnCategoryFilter.setEnabled(enable);
        this.btnMoreFilter.setEnabled(enable);
    }

    /**
     * Closes both panels first. setSelectedNavs then rewrites all three buttons from the current
     * fields, including the category tags, before the listener is told.
     */
    @Override
    public void onRangeSelChanged(int rangeType) {
        this.dismissDoubleListLayout();
        this.dismissRange();

        this.dpSelectedRangePair = DealRangeGroup.rangeTypeToPair(rangeType);
        this.setSelectedNavs(this.dpSelectedRangePair, this.dpSelectedCategory, this.dpSelectedFilterPair);

        if (this.onFilterItemClickListener != null) {
            this.onFilterItemClickListener.onFilterItemClick(this.dpSelectedRangePair, this.dpSelectedCategory, this.dpSelectedFilterPair);
        }
    }
}
