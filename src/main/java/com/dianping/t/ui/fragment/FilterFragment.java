/*
 * Drives a three-button filter bar (region, category, and a sort-style "pair" list) above a
 * dropdown panel. setNavs takes the raw DPObject arrays, splits them into top-level items
 * (ParentID 0) and children grouped by parent ID, and applies any pending IDs from the int
 * overload of setSelectedNavs. A button click opens the main/sub list pair or the pair list,
 * filled through one shared Adapter class. Picking a leaf item updates the selected objects and
 * the button text, closes the panel and passes all three selections to OnFilterItemClickListener.
 * Each button's tags hold the currently selected main item and sub item, which re-highlight rows
 * the next time the panel opens.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for the three buttons and the mask, and as the item-click listener
 * for all three lists; handlers branch on view identity or view ID.
 */
public class FilterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

  private ListView mainItemListView;
  private ListView subItemListView;

  private ListView filterPairListView;
  private Adapter mainItemAdapter;
  private Adapter subItemAdapter;
  private Adapter filterPairAdapter;
  private Button btnRegionFilter;
  private Button btnCategoryFilter;
  private Button btnMoreFilter;

  /**
   * Placeholder entries with ID 0 that head the region and category main lists and act as the
   * selection whenever nothing else is chosen.
   */
  public static final DPObject TOP_REGION = new DPObject("Region").edit().putInt("ID", 0).putString("Name", "全部地区").putInt("ParentID", 0).putInt("Count", 0).generate();
  public static final DPObject TOP_CATEGORY = new DPObject("Category").edit().putInt("ID", 0).putString("Name", "全部频道").putInt("ParentID", 0).putInt("Distance", 500).putInt("Count", 0).generate();
  /**
   * The pair ID is a string, so adapter matching and the filterId lookup compare it as a string,
   * not an int.
   */
  public static final DPObject DEFAULT_FILTER = new DPObject("Pair").edit().putString("ID", "1").putString("Name", "默认排序").putInt("Type", 2).generate();
  
  /**
   * Master data rebuilt by setNavs. The sub maps are keyed by parent ID and hold that parent's
   * children, led by an "all" entry built from the parent.
   */
  private ArrayList<DPObject> dpFilterPairList = new ArrayList<DPObject>();
  public ArrayList<DPObject> mainRegionItems = new ArrayList<DPObject>();
  public ArrayList<DPObject> subRegionItems = new ArrayList<DPObject>();
  public HashMap<Integer, ArrayList<DPObject>> subRegionMapItems = new HashMap<Integer, ArrayList<DPObject>>();
  public ArrayList<DPObject> mainCategoryItems = new ArrayList<DPObject>();
  public ArrayList<DPObject> subCategoryItems = new ArrayList<DPObject>();
  public HashMap<Integer, ArrayList<DPObject>> subCategoryMapItems = new HashMap<Integer, ArrayList<DPObject>>();

  /**
   * Never left null: both setSelectedNavs overloads and reset fall back to these defaults.
   */
  private DPObject dpSelectedCategory = TOP_CATEGORY;
  private DPObject dpSelectedRegion = TOP_REGION;
  private DPObject dpSelectedFilterPair = DEFAULT_FILTER;
  
  /**
   * Pending IDs from setSelectedNavs(int, int, String). -1 means none, and setNavs clears them
   * once it has applied them.
   */
  private int regionId = -1;
  private int categoryId = -1;
  /**
   * Margins the view had before setMargin overrode them. They are saved in the instance state so
   * restoreMargin still works after recreation.
   */
  private int leftMargin;
  private int rightMargin;
  private int topMargin;
  private int bottomMargin;
  private View dividerView;
  /**
   * Pending pair ID, matched against pair IDs in the next setNavs call that supplies pairs.
   */
  private String filterId;

  @Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View view = inflater.inflate(R.layout.fliter_fragment, container, false);
      // Default panel background. setFilterBackground can replace it later.
      view.findViewById(R.id.filter_panel).setBackgroundResource(R.drawable.ic_filter_button_bg_normal);
      dblListLayout = view.findViewById(R.id.dobule_list_layout);
      mainItemListView = (ListView) view.findViewById(R.id.list1);
      subItemListView = (ListView) view.findViewById(R.id.list2);
      filterPairListView = (ListView) view.findViewById(R.id.list3);
      btnRegionFilter = (Button) view.findViewById(R.id.btn_filter_region);
      btnRegionFilter.setOnClickListener(this);
      btnCategoryFilter = (Button) view.findViewById(R.id.btn_filter_category);
      btnCategoryFilter.setOnClickListener(this);
      
      btnMoreFilter = (Button) view.findViewById(R.id.btn_more_filter);
      btnMoreFilter.setOnClickListener(this);
      
      dividerView = view.findViewById(R.id.divider);
      
      maskBgView = view.findViewById(R.id.mask_background);
      maskBgView.setOnClickListener(this);
      return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Restores only the saved margins. Selections and lists are rebuilt from the defaults below.
    if(savedInstanceState != null) {
      leftMargin = savedInstanceState.getInt("leftMargin");
      rightMargin = savedInstanceState.getInt("rightMargin");
      topMargin = savedInstanceState.getInt("topMargin");
      bottomMargin = savedInstanceState.getInt("bottomMargin");
    }
    
    // The adapter copies mainRegionItems into its own list. Later changes to the field reach the
    // screen only through setDataSet.
    mainItemAdapter = new Adapter(mainRegionItems, R.layout.filter_main_list_item, true);
    mainItemListView.setAdapter(mainItemAdapter);
    mainItemListView.setOnItemClickListener(this);
    
    subItemAdapter = new Adapter(R.layout.filter_sub_list_item, false);
    subItemListView.setAdapter(subItemAdapter);
    subItemListView.setOnItemClickListener(this);
    
    filterPairAdapter = new Adapter(R.layout.filter_sub_list_item);
    filterPairListView.setAdapter(filterPairAdapter);
    filterPairListView.setOnItemClickListener(this);
    
    // Region and category store their selection under keyed tags (main_item_tag, sub_item_tag).
    // The more button uses the plain tag, which onClick reads back.
    btnRegionFilter.setText(dpSelectedRegion.getString("Name"));
    btnRegionFilter.setTag(R.id.main_item_tag, dpSelectedRegion);
    btnCategoryFilter.setText(dpSelectedCategory.getString("Name"));
    btnCategoryFilter.setTag(R.id.main_item_tag, dpSelectedCategory);
    btnMoreFilter.setText(dpSelectedFilterPair.getString("Name"));
    btnMoreFilter.setTag(dpSelectedFilterPair);

    // Seeds each list with its top entry so a dropdown opened before setNavs is not empty. setNavs
    // clears the lists and re-adds these entries.
    mainRegionItems.add(TOP_REGION);
    mainCategoryItems.add(TOP_CATEGORY);
    
    dpFilterPairList.add(DEFAULT_FILTER);
    
    // Both animations must exist before any show or dismiss method runs, so this setup has to
    // finish before the first button click.
    animPushTopIn = AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_in);
    animPushTopOut = AnimationUtils.loadAnimation(getActivity(), R.anim.push_top_out);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("leftMargin", leftMargin);
    outState.putInt("rightMargin", rightMargin);
    outState.putInt("topMargin", topMargin);
    outState.putInt("bottomMargin", bottomMargin);
  }

  @Override
  public void onResume() {
    super.onResume();
    
  }

  /**
   * Row adapter for all three lists. isMain switches between arrowed main-list rows and plain
   * sub/pair rows, and selectedItem marks the highlighted row.
   */
  private class Adapter extends BaseAdapter {
      private LayoutInflater layoutInflater;
      private ArrayList<DPObject> list = new ArrayList<DPObject>();
      /**
       * Index of the highlighted row. -1 means none, so no position matches it in getView.
       */
      private int selectedItem = -1;
      private int resId;
      private boolean isMain;
      public Adapter(ArrayList<? extends DPObject> list, int resId, boolean isMain) {
          if(list != null) {
            this.list.clear();
            this.list.addAll(list);
          }
          this.layoutInflater = LayoutInflater.from(getActivity());
          this.resId = resId;
          this.isMain = isMain;
      }

      public Adapter(int resId) {
            this(null, resId, false);
      }
      
      public Adapter(int resId, boolean isMain) {
          this(null, resId, isMain);
      }
      
      /**
       * Looks up the new selection index in the new data. If list is null, the rows are cleared
       * but selectedItem keeps its previous value.
       */
      public void setDataSet(ArrayList<? extends DPObject> list, DPObject selectedDPObj) {
          this.list.clear();
          if(list != null) {
            this.list.addAll(list);
            selectedItem = indexOf(selectedDPObj);
          }
          notifyDataSetChanged();
      }
      
      /**
       * Returns the first row whose key from getId equals the target's key, or -1 when the target
       * is null or absent.
       */
      private int indexOf(DPObject dpObject) {
        if(dpObject != null) {
          int id = getId(dpObject);
          for(int i=0; i<list.size(); i++) {
            if(id == getId(getItem(i))) {
              return i;
            }
          }
        }
        return -1;
      }
      
      /**
       * Builds the comparison key: the int ID for Category and Region, and the hash of the string
       * ID for Pair. For example, a Pair with ID "1" gives "1".hashCode(), which is 49. A null
       * object gives -1.
       */
      private int getId(DPObject dpObject) {
        return dpObject == null? -1 : (dpObject.isClass("Category") || dpObject.isClass("Region"))? dpObject.getInt("ID") : dpObject.isClass("Pair")? dpObject.getString("ID").hashCode():dpObject.getInt("ID");
      }
      
      public void setSelectItem(int targetItem) {
          selectedItem = targetItem;
      }
      
      public int getSelectItemIndex() {
          return selectedItem;
      }

      public int getCount() {
          return list == null ? 0 : list.size();
      }

      /**
       * Positions past the end return null rather than throwing, and getName and getCount then
       * render such a row as empty.
       */
      public DPObject getItem(int position) {
          return (list != null && position < list.size()) ? list.get(position) : null;
      }

      public String getName(int position) {
          DPObject obj = getItem(position);
          return obj == null? "" : isDPObjectof(obj, "Category")? obj.getString("Name") : isDPObjectof(obj, "Region")? obj.getString("Name") : isDPObjectof(obj, "Pair")? obj.getString("Name") : obj.toString();
      }

      /**
       * Builds the count text only for Category and Region. A Count of 12 gives "12", while a
       * Count of 0 gives "0", which is blanked to "". Pair rows always give "".
       */
      public String getCount(int position) {
          String result = "";
          DPObject obj = getItem(position);
          if(isDPObjectof(obj, "Category")) {
            result += obj.getInt("Count");
          } else if(isDPObjectof(obj, "Region")) {
            result += obj.getInt("Count");
          }
          if("0".equalsIgnoreCase(result)) {
            result = "";
          }
          return result;
      }
      
      /**
       * Number of children the map holds for this row's ID. 0 when the row is null, is not
       * Category or Region, or has no map entry. getView uses it to decide whether a main row
       * shows an arrow.
       */
      private int getSubItemLength(int position) {
          DPObject obj = getItem(position);
          return obj == null? 0 : isDPObjectof(obj, "Category") && subCategoryMapItems.get(obj.getInt("ID")) != null? subCategoryMapItems.get(obj.getInt("ID")).size() : isDPObjectof(obj, "Region") && subRegionMapItems.get(obj.getInt("ID")) != null? subRegionMapItems.get(obj.getInt("ID")).size() : 0;
      }

      public long getItemId(int position) {
          return position;
      }

      /**
       * Recycled views keep the background and text colour of their last row, so every branch sets
       * both again before the selection highlight is applied.
       */
      public View getView(int position, View convertView, ViewGroup parent) {
          if (convertView == null) {
              convertView = layoutInflater.inflate(resId, parent, false);
          }
          TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
          tv.setText(getName(position));
          TextView count = (TextView)convertView.findViewById(android.R.id.text2);
          count.setText(getCount(position));
          if(isMain) {
            if(getSubItemLength(position) > 0) {
              convertView.setBackgroundResource(R.drawable.main_dropdown_second_list_rest);
            } else {
              convertView.setBackgroundResource(R.drawable.main_dropdown_second_list_rest_no_arrow);
            }
          } else {
            // Resets the text colour first so a recycled row that was highlighted does not stay
            // orange.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            tv.setTextColor(FilterFragment.this.getResources().getColorStateList(R.color.text_color_black_to_white));
          }
          if(selectedItem == position) {
            if(isMain) {
              convertView.setBackgroundResource(R.drawable.main_dropdown_second_list_pressed);
            } else {
              tv.setTextColor(FilterFragment.this.getResources().getColorStateList(R.color.text_color_orange_to_white));
            }
          }
          return convertView;
      }
  }

  
  private View dblListLayout;
  private View maskBgView;
  private Animation animPushTopIn;
  private Animation animPushTopOut;
  @Override
  public void onClick(View v) {
    if(v == maskBgView) {
      dismissDoubleListLayout();
    } else {
      dblListLayout.setFocusable(true);
      int vId = v.getId();
      if (vId == R.id.btn_filter_region) {
              // The panel's tag records which button opened it. This lets a click on the other
              // button switch the content instead of closing the panel.
              if(dblListLayout.getVisibility() == View.VISIBLE && dblListLayout.getTag() == btnRegionFilter) {
                  dismissDoubleListLayout();
                  resetFilterButtonDrawableBackground(v);
              } else {
                  setFilterButtonDrawableBackground(v);
                  dblListLayout.setTag(btnRegionFilter);
                  dblListLayout.setVisibility(View.VISIBLE);
                  dblListLayout.setBackgroundResource(R.drawable.main_dropdown_list_bkg_center);
                  // Either tag may be null. A null main item makes showMainItemDropdownList hide
                  // the sub list.
                  DPObject selectedMainRegion = (DPObject) v.getTag(R.id.main_item_tag);
                  DPObject selectedSubRegion = (DPObject) v.getTag(R.id.sub_item_tag);
                  showMainItemDropdownList(mainRegionItems, selectedMainRegion, selectedSubRegion);
              }
      } else if (vId == R.id.btn_filter_category) {
              if(dblListLayout.getVisibility() == View.VISIBLE && dblListLayout.getTag() == btnCategoryFilter) {
                  dismissDoubleListLayout();
                  resetFilterButtonDrawableBackground(v);
              } else {
                  setFilterButtonDrawableBackground(v);
                  dblListLayout.setTag(btnCategoryFilter);
                  dblListLayout.setVisibility(View.VISIBLE);
                  dblListLayout.setBackgroundResource(R.drawable.main_dropdown_list_bkg_left);
                  DPObject selectedMainCategory = (DPObject) v.getTag(R.id.main_item_tag);
                  DPObject selectedSubCategory = (DPObject) v.getTag(R.id.sub_item_tag);
                  showMainItemDropdownList(mainCategoryItems, selectedMainCategory, selectedSubCategory);
              }
      } else if (vId == R.id.btn_more_filter) {
              // Checks the pair list's own visibility rather than the panel tag, because
              // showFilterItemDropdownList makes that list visible.
              if(filterPairListView.getVisibility() == View.VISIBLE) {
                  dismissFilterPairListView();
                  resetFilterButtonDrawableBackground(v);
              } else {
                  setFilterButtonDrawableBackground(v);
                  showFilterItemDropdownList(dpFilterPairList, (DPObject)v.getTag());
              }
      }
    }
  }

  /**
   * setDataSet must run before setSelection because it computes the selection index. The sub list
   * is chosen by the class of the selected main item. A missing map entry gives null, which
   * setDataSet turns into an empty sub list.
   */
  private void showMainItemDropdownList(ArrayList<? extends DPObject> mainItems, DPObject selectMainItem, DPObject selectSubItem) {
    filterPairListView.setVisibility(View.GONE);
    mainItemListView.setVisibility(View.VISIBLE);
    mainItemAdapter.setDataSet(mainItems, selectMainItem);
    mainItemListView.setSelection(mainItemAdapter.getSelectItemIndex());
    mainItemListView.startAnimation(animPushTopIn);
    if(selectMainItem != null) {
      Log.i("FilterFragment", "showMainItemDropdownList = " + selectMainItem.getString("Name"));
      if(isDPObjectof(selectMainItem, "Region")) {
        showSubItemDropdownList(subRegionMapItems.get(selectMainItem.getInt("ID")), selectSubItem);
      } else if(isDPObjectof(selectMainItem, "Category")) {
        showSubItemDropdownList(subCategoryMapItems.get(selectMainItem.getInt("ID")), selectSubItem);
      }
    } else {
      // INVISIBLE rather than GONE keeps the sub list's space in the layout.
      subItemListView.setVisibility(View.INVISIBLE);
    }
    dblListLayout.startAnimation(animPushTopIn);
    maskBgView.setVisibility(View.VISIBLE);
  }

  /**
   * A null selectSubItem leaves no row highlighted, because indexOf returns -1.
   */
  private void showSubItemDropdownList(ArrayList<? extends DPObject> subItems, DPObject selectSubItem) {
    if(selectSubItem != null)
      Log.i("FilterFragment", "showSubItemDropdownList = " + selectSubItem.getString("Name"));
    subItemAdapter.setDataSet(subItems, selectSubItem);
    subItemListView.setSelection(subItemAdapter.getSelectItemIndex());
    subItemListView.setVisibility(View.VISIBLE);
  }
  
  /**
   * Shares the double-list panel but hides both region/category lists. Tagging the panel with
   * btnMoreFilter makes a later region or category click reopen the panel rather than close it.
   */
  private void showFilterItemDropdownList(ArrayList<? extends DPObject> dpFilterPairList, DPObject selectMore) {
    filterPairAdapter.setDataSet(dpFilterPairList, selectMore);
    dblListLayout.setVisibility(View.VISIBLE);
    dblListLayout.setBackgroundResource(R.drawable.main_dropdown_list_bkg_right);
    dblListLayout.setTag(btnMoreFilter);
    mainItemListView.setVisibility(View.GONE);
    subItemListView.setVisibility(View.INVISIBLE);
    filterPairListView.setVisibility(View.VISIBLE);
    filterPairListView.startAnimation(animPushTopIn);
    maskBgView.setVisibility(View.VISIBLE);
  }

  /**
   * Animates only if the panel was showing, then hides the panel, the pair list and the mask.
   * Passing null to resetFilterButtonDrawableBackground deselects all three buttons.
   */
  public void dismissDoubleListLayout() {
    if(dblListLayout.getVisibility() == View.VISIBLE) {
      dblListLayout.startAnimation(animPushTopOut);
    }
    filterPairListView.setVisibility(View.GONE);
    dblListLayout.setVisibility(View.GONE);
    maskBgView.setVisibility(View.GONE);
    resetFilterButtonDrawableBackground(null);
  }
  
  /**
   * Leaves button states alone; onClick deselects the more button right after this call.
   */
  private void dismissFilterPairListView() {
    filterPairListView.startAnimation(animPushTopOut);
    filterPairListView.setVisibility(View.GONE);
    dblListLayout.setVisibility(View.GONE);
    maskBgView.setVisibility(View.GONE);
  }
  
  /**
   * setNavs runs first with null arrays, so it also consumes any pending IDs and leaves only the
   * top entries and an empty pair list. The defaults are then reapplied to the button texts and
   * main tags.
   */
  public void reset() {
    setNavs(null, null, null);
    dpSelectedCategory = TOP_CATEGORY;
    dpSelectedRegion = TOP_REGION;
    dpSelectedFilterPair = DEFAULT_FILTER;
    btnRegionFilter.setText(dpSelectedRegion.getString("Name"));
    btnRegionFilter.setTag(R.id.main_item_tag, dpSelectedRegion);
    btnCategoryFilter.setText(dpSelectedCategory.getString("Name"));
    btnCategoryFilter.setTag(R.id.main_item_tag, dpSelectedCategory);
    btnMoreFilter.setText(dpSelectedFilterPair.getString("Name"));
    btnMoreFilter.setTag(dpSelectedFilterPair);
  }
  
  /**
   * Order matters. Pending region and category IDs are matched while the arrays are split, pairs
   * are matched against filterId, and finally a matched child's parent becomes the button's main
   * tag so the dropdown opens on the right parent.
   */
  public void setNavs(DPObject[] dpCategoryNavs, DPObject[] dpRegionNavs, DPObject[] filterParis) {
    mainRegionItems.clear();
    mainRegionItems.add(TOP_REGION);
    subRegionItems.clear();
    subRegionMapItems.clear();

    if (dpRegionNavs != null) {
      for (DPObject obj : dpRegionNavs) {
        // A pending ID can match a top-level or child entry. The match decides which tag slot
        // receives it.
        if(regionId == obj.getInt("ID")) {
          dpSelectedRegion = obj;
          btnRegionFilter.setText(obj.getString("Name"));
          if(obj.getInt("ParentID") == 0) {
            btnRegionFilter.setTag(R.id.main_item_tag, obj);
          } else {
            btnRegionFilter.setTag(R.id.sub_item_tag, obj);
          }
        }
        if(obj.getInt("ParentID") == 0)
          mainRegionItems.add(obj);
        else
          subRegionItems.add(obj);
      }
      // Groups children under every main item, including TOP_REGION. Parents with ID 5 and
      // children with ParentID 5 give the list [renamed parent, child, child]. A parent without
      // children keeps an empty list, which onItemClick treats as a leaf.
      for(DPObject parentObj: mainRegionItems) {
        ArrayList<DPObject> subItems = new ArrayList<DPObject>();
        subRegionMapItems.put(parentObj.getInt("ID"), subItems);
        for(DPObject childObj : subRegionItems) {
          if(parentObj.getInt("ID") == childObj.getInt("ParentID")) {
            subItems.add(childObj);
          }
        }
        if(subItems.size() > 0) {
          // The first child row is the parent built through edit() with a prefixed Name. Choosing
          // it in the sub list selects the parent itself.
          subItems.add(0,parentObj.edit().putString("Name", "全部" + parentObj.getString("Name")).generate());
        }
      }
    } else {
      // With no region data, only the top ID 0 maps to an empty list.
      ArrayList<DPObject> subItems = new ArrayList<DPObject>();
      subRegionMapItems.put(TOP_REGION.getInt("ID"), subItems);
    }

    mainCategoryItems.clear();
    mainCategoryItems.add(TOP_CATEGORY);
    subCategoryItems.clear();
    subCategoryMapItems.clear();

    if (dpCategoryNavs != null) {
      for (DPObject obj : dpCategoryNavs) {
        if(categoryId == obj.getInt("ID")) {
          dpSelectedCategory = obj;
          btnCategoryFilter.setText(obj.getString("Name"));
          if(obj.getInt("ParentID") == 0) {
            btnCategoryFilter.setTag(R.id.main_item_tag, obj);
          } else {
            btnCategoryFilter.setTag(R.id.sub_item_tag, obj);
          }
        }
        if(obj.getInt("ParentID") == 0) {
          mainCategoryItems.add(obj);
        } else {
          subCategoryItems.add(obj);
        }
      }
      // Sums Count over all main categories. TOP_CATEGORY still has Count 0 here, so counts 3 and
      // 4 give 7. That total then replaces the top entry at index 0.
      int topCategoryCount = 0;
      for(DPObject parentObj: mainCategoryItems) {
        topCategoryCount += parentObj.getInt("Count");
        ArrayList<DPObject> subItems = new ArrayList<DPObject>();
        subCategoryMapItems.put(parentObj.getInt("ID"), subItems);
        for(DPObject childObj : subCategoryItems) {
          if(parentObj.getInt("ID") == childObj.getInt("ParentID")) {
            subItems.add(childObj);
          }
        }
        if(subItems.size() > 0) {
          subItems.add(0, parentObj.edit().putString("Name", "全部" + parentObj.getString("Name")).generate());
        }
      }
      DPObject topcate = TOP_CATEGORY.edit().putInt("Count", topCategoryCount).generate();
      mainCategoryItems.remove(0);
      mainCategoryItems.add(0, topcate);
    } else {
      ArrayList<DPObject> subItems = new ArrayList<DPObject>();
      subCategoryMapItems.put(TOP_CATEGORY.getInt("ID"), subItems);
    }
    // The adapters hold their own copies, so the rebuilt lists reach the screen when
    // showMainItemDropdownList or showSubItemDropdownList next calls setDataSet.
    mainItemAdapter.notifyDataSetInvalidated();
    subItemAdapter.notifyDataSetInvalidated();

    // The pair list is rebuilt from scratch, so a null array leaves it empty. filterId is consumed
    // only when pairs are supplied.
    dpFilterPairList.clear();
    if(filterParis != null) {
      for(DPObject obj : filterParis) {
        dpFilterPairList.add(obj);
        if(obj.getString("ID").equals(filterId)) {
          dpSelectedFilterPair = obj;
          btnMoreFilter.setText(obj.getString("Name"));
          btnMoreFilter.setTag(obj);
        }
      }
      filterId = null;
    }
    filterPairAdapter.notifyDataSetInvalidated();
    
    // If the pending region matched a child, the main tag is pointed at its parent from the new
    // main list. The ID is then cleared so later setNavs calls do not reapply it.
    if(regionId >= 0) {
      DPObject regionObj = (DPObject) btnRegionFilter.getTag(R.id.sub_item_tag);
      if(regionObj != null && regionObj.getInt("ID") == regionId) {
        for(DPObject obj : mainRegionItems) {
          if(obj.getInt("ID") == regionObj.getInt("ParentID")) {
            btnRegionFilter.setTag(R.id.main_item_tag, obj);
            break;
          }
        }
      }
      regionId = -1;
    }
    
    if(categoryId >= 0) {
      DPObject categoryObj = (DPObject) btnCategoryFilter.getTag(R.id.sub_item_tag);
      if(categoryObj != null && categoryObj.getInt("ID") == categoryId) {
        for(DPObject obj : mainCategoryItems) {
          if(obj.getInt("ID") == categoryObj.getInt("ParentID")) {
            btnCategoryFilter.setTag(R.id.main_item_tag, obj);
            break;
          }
        }
      }
      categoryId = -1;
    }
  }
  
  /**
   * Applies the selections directly and updates button text and tags without notifying the
   * listener. The ParentID decides whether each object goes into the main or the sub tag.
   */
  public void setSelectedNavs(DPObject category, DPObject region, DPObject filter) {
    dpSelectedCategory = category;
    dpSelectedRegion = region;
    dpSelectedFilterPair = filter;
    if(dpSelectedCategory == null) 
      dpSelectedCategory = TOP_CATEGORY;
    if(dpSelectedRegion == null)
      dpSelectedRegion = TOP_REGION;
    
    if(dpSelectedFilterPair == null)
      dpSelectedFilterPair = DEFAULT_FILTER;

    btnRegionFilter.setText(dpSelectedRegion.getString("Name"));
    if(dpSelectedRegion.getInt("ParentID") == 0) {
      btnRegionFilter.setTag(R.id.main_item_tag, dpSelectedRegion);
    } else {
      btnRegionFilter.setTag(R.id.sub_item_tag, dpSelectedRegion);
    }
    btnCategoryFilter.setText(dpSelectedCategory.getString("Name"));
    if(dpSelectedCategory.getInt("ParentID") == 0) {
      btnCategoryFilter.setTag(R.id.main_item_tag, dpSelectedCategory);
    } else {
      btnCategoryFilter.setTag(R.id.sub_item_tag, dpSelectedCategory);
    }
    
    btnMoreFilter.setText(dpSelectedFilterPair.getString("Name"));
    btnMoreFilter.setTag(dpSelectedFilterPair);
  }
  
  /**
   * Only stores pending IDs for the next setNavs call. A negative ID or an empty filterId is
   * ignored, so any earlier pending value stays.
   */
  public void setSelectedNavs(int categoryId, int regionId, String filterId) {
    if(categoryId >= 0)
      this.categoryId = categoryId;
    if(regionId >= 0)
      this.regionId = regionId;
    if(!TextUtils.isEmpty(filterId))
      this.filterId = filterId;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      Object item = adapterView.getItemAtPosition(position);
      if(isDPObjectof(item)) {
        Log.i("FilterFragment", "onItemClick = " + ((DPObject)item).getString("Name"));
      }
      int parentId = adapterView.getId();
      if (parentId == R.id.list1) {
              // The row is highlighted even when it only opens children. The main tag is set at
              // once, so reopening the panel shows this parent's children.
              mainItemAdapter.setSelectItem(position);
              mainItemAdapter.notifyDataSetInvalidated();
              if(isDPObjectof(item, "Region")) {
                btnRegionFilter.setTag(R.id.main_item_tag, item);
                // A missing or empty child list makes the main item a leaf: it becomes the
                // selection, the panel closes and the listener fires. Otherwise its children are
                // shown with nothing highlighted.
                if(subRegionMapItems.get(((DPObject)item).getInt("ID")) == null || subRegionMapItems.get(((DPObject)item).getInt("ID")).size() == 0) {
                    dpSelectedRegion = (DPObject)item;
                    btnRegionFilter.setText(((DPObject)item).getString("Name"));
                    dismissDoubleListLayout();
                    if(onFilterItemClickListener != null)
                      onFilterItemClickListener.onFilterItemClick(dpSelectedCategory, dpSelectedRegion, dpSelectedFilterPair);
                } else {
                    showSubItemDropdownList(subRegionMapItems.get(((DPObject)item).getInt("ID")), null); 
                }
              } else if(isDPObjectof(item, "Category")) {
                btnCategoryFilter.setTag(R.id.main_item_tag, item);
                if(subCategoryMapItems.get(((DPObject)item).getInt("ID")) == null || subCategoryMapItems.get(((DPObject)item).getInt("ID")).size() == 0) {
                    dpSelectedCategory = (DPObject)item;
                    btnCategoryFilter.setText(((DPObject)item).getString("Name"));
                    dismissDoubleListLayout();
                    if(onFilterItemClickListener != null)
                      onFilterItemClickListener.onFilterItemClick(dpSelectedCategory, dpSelectedRegion, dpSelectedFilterPair);
                } else {
                  showSubItemDropdownList(subCategoryMapItems.get(((DPObject)item).getInt("ID")), null); 
                }
              }
      } else if (parentId == R.id.list2) {
              // A child pick always completes the selection. Only the sub tag and the text change,
              // since the main tag was set when the parent was clicked.
              if(isDPObjectof(item, "Region")) {
                dpSelectedRegion = (DPObject)item;
                btnRegionFilter.setTag(R.id.sub_item_tag, item);
                btnRegionFilter.setText(((DPObject)item).getString("Name"));
                
              } else if(isDPObjectof(item, "Category")) {
                dpSelectedCategory = (DPObject)item;
                btnCategoryFilter.setTag(R.id.sub_item_tag, item);
                btnCategoryFilter.setText(((DPObject)item).getString("Name"));
              }
              dismissDoubleListLayout();
              if(onFilterItemClickListener != null)
                onFilterItemClickListener.onFilterItemClick(dpSelectedCategory, dpSelectedRegion, dpSelectedFilterPair);
      } else if (parentId == R.id.list3) {
              // checkFilterable can refuse the pair. The panel still closes, but the previous
              // selection stays and the listener is not called.
              if(checkFilterable((DPObject)item)) {
                dpSelectedFilterPair = (DPObject)item;
                btnMoreFilter.setTag(item);
                btnMoreFilter.setText(((DPObject)item).getString("Name"));
                
                filterPairListView.setVisibility(View.GONE);
                dismissDoubleListLayout();
                if(onFilterItemClickListener != null)
                  onFilterItemClickListener.onFilterItemClick(dpSelectedCategory, dpSelectedRegion, dpSelectedFilterPair);
              } else {
                filterPairListView.setVisibility(View.GONE);
                dismissDoubleListLayout();
              }
      }
  }

  /**
   * Only the pair whose ID is the string "2" needs a known location; every other pair, and null,
   * passes. Without a location it refreshes the service when its status is 0 or below, asks to
   * turn on GPS if not all location services are open, shows a toast and returns false.
   */
  private boolean checkFilterable(DPObject filterItem) {
    boolean result = false;
    if(filterItem != null && "2".equalsIgnoreCase(filterItem.getString("ID"))) {
      if(!locationService().hasLocation()) {
        if(locationService().status() <= 0) {
          locationService().refresh();
          if(!Utils.isAllLocationServiceOpen(getActivity())) {
            requestGpsSwitchOn();
          }
        }
        Toast.makeText(getActivity(), "正在定位,请稍后再试", Toast.LENGTH_SHORT).show();
      } else {
        result = true;
      }
    } else {
      result = true;
    }
    return result;
  }
  
  @Override
  protected void onRequestGpsSetting() {
    super.onRequestGpsSetting();
    if(locationService().status() <= 0)
      locationService().refresh();
  }

  public boolean isDoubleListLayoutVisible() {
    return dblListLayout.getVisibility() == View.VISIBLE;
  }

  /**
   * Receives all three current selections on every change, not just the one that changed.
   */
  public interface OnFilterItemClickListener {
    public void onFilterItemClick(DPObject category, DPObject region, DPObject filterPair);
  }

  private OnFilterItemClickListener onFilterItemClickListener;
  
  public void setOnFilterItemClickListener(OnFilterItemClickListener onFilterItemClickListener) {
    this.onFilterItemClickListener = onFilterItemClickListener;
  }

  /**
   * Saves the current margins before overwriting them, so restoreMargin can put them back. Calling
   * this twice saves the first call's values, not the originals. getView() must be non-null here.
   */
  public void setMargin(int left, int top, int right, int bottom) {
    ViewGroup.LayoutParams lps = getView().getLayoutParams();
    if(lps instanceof ViewGroup.MarginLayoutParams) {
      leftMargin = ((ViewGroup.MarginLayoutParams)lps).leftMargin;
      rightMargin = ((ViewGroup.MarginLayoutParams)lps).rightMargin;
      topMargin = ((ViewGroup.MarginLayoutParams)lps).topMargin;
      bottomMargin = ((ViewGroup.MarginLayoutParams)lps).bottomMargin;
      ((ViewGroup.MarginLayoutParams)lps).leftMargin = left;
      ((ViewGroup.MarginLayoutParams)lps).rightMargin = right;
      ((ViewGroup.MarginLayoutParams)lps).topMargin = top;
      ((ViewGroup.MarginLayoutParams)lps).bottomMargin = bottom;
    }
    getView().setLayoutParams(lps);
    dividerView.setBackgroundResource(R.drawable.filter_fragment_bottom_big_photo_mode_divider);
  }

  /**
   * Does nothing once the view is gone. Otherwise it restores the saved margins and the normal
   * divider.
   */
  public void restoreMargin() {
    if(getView() != null) {
      ViewGroup.LayoutParams lps = getView().getLayoutParams();
      if(lps instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams)lps).leftMargin = leftMargin;
        ((ViewGroup.MarginLayoutParams)lps).rightMargin = rightMargin;
        ((ViewGroup.MarginLayoutParams)lps).topMargin = topMargin;
        ((ViewGroup.MarginLayoutParams)lps).bottomMargin = bottomMargin;
        getView().setLayoutParams(lps);
      }
      dividerView.setBackgroundResource(R.drawable.filter_fragment_bottom_divider);
    }
  }

  public void setFilterBackground(int filterBackground) {
    getView().findViewById(R.id.filter_panel).setBackgroundResource(filterBackground);
  }
  
  /**
   * Marks exactly one of the three buttons as selected. Any other view leaves all states
   * unchanged.
   */
  public void setFilterButtonDrawableBackground(View v) {
    if(v == btnRegionFilter) {
      btnRegionFilter.setSelected(true);
      btnCategoryFilter.setSelected(false);
      btnMoreFilter.setSelected(false);
    } else if(v == btnCategoryFilter) {
      btnRegionFilter.setSelected(false);
      btnCategoryFilter.setSelected(true);
      btnMoreFilter.setSelected(false);
    } else if(v == btnMoreFilter) {
      btnRegionFilter.setSelected(false);
      btnCategoryFilter.setSelected(false);
      btnMoreFilter.setSelected(true);
    }
  }
  
  /**
   * A Button argument deselects only that button. Any other value, including null, deselects all
   * three.
   */
  public void resetFilterButtonDrawableBackground(View v) {
    if(v instanceof Button) {
      v.setSelected(false);
    } else {
      btnRegionFilter.setSelected(false);
      btnCategoryFilter.setSelected(false);
      btnMoreFilter.setSelected(false);
    }
  }
  
  /**
   * Only enables or disables the buttons. A panel that is already open stays open and clickable.
   */
  public void setEnable(boolean isEnable) {
    btnRegionFilter.setEnabled(isEnable);
    btnCategoryFilter.setEnabled(isEnable);
    btnMoreFilter.setEnabled(isEnable);
  }
  
}
