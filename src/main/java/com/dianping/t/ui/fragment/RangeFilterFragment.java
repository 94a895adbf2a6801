/*
 * Drives a three-item filter bar for range, category and rank: each tap opens a dialog seeded with
 * the fragment's nav arrays and current selections, and the shared filterListener stores the
 * picked DPObject, relabels the bar and reports all three selections. The string tags "range",
 * "category" and "rank" tie bar items, dialogs and listener branches together, so they must match
 * everywhere. setNavs supplies the option arrays, and until then range and category taps do
 * nothing. The dlg field keeps the last dialog opened, which dismissFilterDialog and
 * isFilterDialogShowing inspect.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.archive.DPObject;
import com.dianping.dialog.filter.FilterDialog;
import com.dianping.dialog.filter.ListFilterDialog;
import com.dianping.dialog.filter.RangeFilterDialog;
import com.dianping.dialog.filter.TwinListFilterDialog;
import com.dianping.t.R;
import com.dianping.t.widget.FilterBar;

public class RangeFilterFragment extends AbstractFilterFragment implements FilterBar.OnItemClickListener{
    
    /**
     * Replaced on every tap and not cleared after dismissal, so callers check isShowing rather
     * than null.
     */
    private FilterDialog dlg;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.filter_layout, container,false);
        filterBar = (FilterBar)v.findViewById(R.id.filterBar);
        
        // Labels start at the default names; updateNavs later swaps in the names of the chosen
        // objects.
        filterBar.addItem("range", DEFAULT_RANGE.getString("Name"));
        filterBar.addItem("category",ALL_CATEGORY.getString("Name"));
        filterBar.addItem("rank", "默认排序");
        
        filterBar.setOnItemClickListener(this);
        return v;
    }

    /**
     * A null argument keeps the stored value, so callers pass only what changed. All three labels
     * are then redrawn, each falling back to its default name while nothing is chosen. Requires
     * filterBar, which onCreateView sets.
     */
    @Override
    public void updateNavs(DPObject category,DPObject range,DPObject filter){
        if(range != null)
            currentRange = range;
        if(category != null)
            currentCategory = category;
        if(filter != null)
            currentFilter = filter;
        
        filterBar.setItem("range", (currentRange == null? DEFAULT_RANGE.getString("Name") : currentRange.getString("Name")));
        filterBar.setItem("category",(currentCategory == null? ALL_CATEGORY.getString("Name"): currentCategory.getString("Name")));
        filterBar.setItem("rank", (currentFilter == null? "默认排序" : currentFilter.getString("Name")));
    }
    
    @Override
    public void onClickItem(Object tag, View target) {

        // Range and category taps return early while their nav arrays are null, so no dialog opens
        // and onFilterBarClickListener is not told either.
        if ("range".equals(tag)) {
            if (rangeNavs == null) {
                return;
            }

            // Each dialog is preselected with the current choice or its default, so the user sees
            // what is active.
            dlg = new RangeFilterDialog(getActivity());
            dlg.setTag(tag);
            dlg.setOnFilterListener(filterListener);
            ((RangeFilterDialog)dlg).setRanges(rangeNavs);
            ((RangeFilterDialog)dlg).setSelectedRange(currentRange == null? DEFAULT_RANGE : currentRange);
            dlg.show(target);

        } else if ("category".equals(tag)) {
            if (categoryNavs == null) {
                return;
            }

            dlg = new TwinListFilterDialog(getActivity());
            dlg.setTag(tag);
            dlg.setOnFilterListener(filterListener);
            ((TwinListFilterDialog)dlg).setHeaderItem(ALL_CATEGORY);
            ((TwinListFilterDialog)dlg).setItems(categoryNavs);
            ((TwinListFilterDialog)dlg).setSelectedItem(currentCategory == null?ALL_CATEGORY: currentCategory);
            dlg.show(target);

        } else if ("rank".equals(tag)) {

            dlg = new ListFilterDialog(getActivity());
            dlg.setTag(tag);
            ((ListFilterDialog)dlg).setItems(filterNavs);
            ((ListFilterDialog)dlg).setSelectedItem(currentFilter == null? DEFAULT_FILTER : currentFilter);
            dlg.setOnFilterListener(filterListener);
            dlg.show(target);

        }
        
        // Fires after the dialog is shown, for any tag that got this far, including a tag that
        // matches no branch.
        if(onFilterBarClickListener != null){
            onFilterBarClickListener.onFilterBarClick(tag);
        }
        
    }
    
   
    
    /**
     * Stores the option arrays and reruns updateNavs with the current selections, which only
     * refreshes the labels.
     */
    @Override
    public void setNavs(DPObject[] categoryNavs,DPObject[] rangeNavs,DPObject[] filterNavs){
        this.categoryNavs = categoryNavs;
        this.rangeNavs = rangeNavs;
        this.filterNavs = filterNavs;
        updateNavs(currentCategory, currentRange, currentFilter);
    }
    
    public void setEnable(boolean enable){
        filterBar.setEnabled(enable);
    }
    
    final FilterDialog.OnFilterListener filterListener = new FilterDialog.OnFilterListener() {

        @Override
        public void onFilter(FilterDialog dlg, Object selected) {
            // A selection that is not a DPObject returns before dismiss, leaving the dialog open
            // and the stored value unchanged.
            if ("range".equals(dlg.getTag())) {
                if (rangeNavs == null) {
                    return;
                }
                
                if(selected instanceof DPObject){
                    currentRange = (DPObject)selected;
                }else{
                    return;
                }
                
                updateNavs(null, currentRange, null);
            }
            if ("category".equals(dlg.getTag())) {
                if (categoryNavs == null) {
                    return;
                }
                if(selected instanceof DPObject){
                    currentCategory = (DPObject)selected;
                }else{
                    return;
                }
                updateNavs(currentCategory, null,null);

            }
            if ("rank".equals(dlg.getTag())) {
                
                if (filterNavs == null) {
                    return;
                }
                if(!(selected instanceof DPObject)){
                    return;
                }
                
                // A rejected rank is dismissed without changing the stored value; the label is
                // not redrawn and no listener is told.
                if(!checkFilterable((DPObject)selected)){
                    dlg.dismiss();
                    return;
                }
                currentFilter = (DPObject)selected;
                
                updateNavs(null, null,currentFilter);
                
            }
            // Reached after a valid range or category pick or an accepted rank. For example,
            // choosing a range dismisses the dialog and reports (currentCategory, newRange,
            // currentFilter), so the listener receives the full current state.
            dlg.dismiss();
            if (onFilterItemClickListener != null) {
                onFilterItemClickListener.onFilterItemClick(currentCategory,currentRange,currentFilter);
            }
        }
    };
    
    /**
     * Cancels the last dialog only if it is showing, and reports whether anything was closed.
     */
    public boolean dismissFilterDialog(){
        if(dlg != null && dlg.isShowing()){
            dlg.cancel();
            return true;
        }
        return false;
    }
    
    public boolean isFilterDialogShowing(){
        return dlg != null && dlg.isShowing();
    }
}
