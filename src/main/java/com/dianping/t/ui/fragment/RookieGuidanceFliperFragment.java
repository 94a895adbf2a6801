/*
 * Shows a full-screen, swipeable sequence of guide images over the activity content and removes
 * itself once the user flips past the last one. newInstance both creates the fragment and commits
 * it onto the back stack. onCreate turns the int-array argument into guideDrawableIdList plus a
 * trailing transparent page, which the adapter renders and the page listener treats as the exit
 * signal. Auto-flipping runs only between onResume and onPause.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dianping.app.DPActivity;
import com.dianping.widget.FlipPager;

import java.util.ArrayList;

public class RookieGuidanceFliperFragment extends Fragment {

    private FlipPager flipper;
    private RookieGuidanceAdapter adapter;
    private ArrayList<Integer> guideDrawableIdList = new ArrayList<Integer>();
    
    /**
     * Adds the fragment on top of android.R.id.content and commits at once, with a back stack
     * entry so that a pop or the back key removes it; the returned fragment is already committed.
     */
    public static RookieGuidanceFliperFragment newInstance(FragmentActivity activity,int[] guideDrawableIds){
        RookieGuidanceFliperFragment fragment = new RookieGuidanceFliperFragment();
        Bundle args = new Bundle();
        args.putIntArray("guideDrawableIds", guideDrawableIds);
        fragment.setArguments(args);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();    
                ft.add(android.R.id.content ,fragment );
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.addToBackStack(null) ;
                ft.commit();
        return fragment;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] guideDrawableIds = getArguments().getIntArray("guideDrawableIds");
        // With no ids the fragment pops itself and the list stays empty, so the adapter reports
        // zero pages.
        if(guideDrawableIds == null){
            //no fliper,if invoker forget to send flipper ids. 
            getFragmentManager().popBackStack();
        }else{
            for(int id : guideDrawableIds){
                guideDrawableIdList.add(id);
            }
            // This transparent page is not meant to stay visible, because selecting it closes the
            // guide. For example, three ids give four pages, and reaching position 3 pops the
            // fragment.
            guideDrawableIdList.add(android.R.color.transparent);
        }
        
        // The page view is recorded only on first creation, not on restore from saved state, and
        // only inside a DPActivity.
        if(savedInstanceState == null &&  getActivity() instanceof DPActivity){
            ((DPActivity)getActivity()).recordPageView("dptuan://rookieguidance");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        flipper = new FlipPager(getActivity());
        flipper.hasTitle(false);
        
        adapter = new RookieGuidanceAdapter();
        flipper.setAdapter(adapter);
        flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                if(position == guideDrawableIdList.size() - 1){
                    // The immediate pop removes the fragment synchronously, inside the page change
                    // callback.
                    getFragmentManager().popBackStackImmediate();
                }
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });
        
        return flipper;
    }
    

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Auto flip with a 3000 interval runs only while resumed; onPause stops it, so the two
        // calls must stay paired.
        flipper.startAutoFlip(3000);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        flipper.stopAutoFlip();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    

    public class RookieGuidanceAdapter extends FlipPager.FlipperPagerAdapter{

        @Override
        public int getCount() {
            return guideDrawableIdList.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page is a new ImageView stretched with FIT_XY. The view itself is the page key,
            // which is why isViewFromObject compares identity and destroyItem removes that same
            // view.
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(guideDrawableIdList.get(position));
            ((ViewPager)container).addView(iv, 0);
            return iv;
        }

        @Override
        public void destroyItem(View container, int position, Object viewObj) {
            ((ViewPager)container).removeView((View)viewObj);
        }
    }
   
}
