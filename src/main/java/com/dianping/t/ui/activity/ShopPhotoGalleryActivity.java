/*
 * Shows a shop's photos in four tabs, each a ShopPhotoGalleryFragment given the shop id and a
 * filter code. The shop id comes from saved state, otherwise from the "shop" extra's ID, otherwise
 * from the "id" query parameter of the intent URI. A non-numeric id finishes the activity.
 * setupView must run after the id is known, since each tab's arguments copy it.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.ShopPhotoGalleryFragment;

public class ShopPhotoGalleryActivity extends FragmentTabsPager {
	
	private DPObject dpShop;
	private int shopId;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dpShop = savedInstanceState.getParcelable("shop");
            shopId = savedInstanceState.getInt("shopId");
        } else {
            Intent intent = getIntent();
            dpShop = intent.getParcelableExtra("shop");
            if (dpShop == null) {
                // With neither a shop extra nor URI data, shopId stays 0 and the tabs are still
                // built with it.
                if (intent.getData() != null) {
                    String id = intent.getData().getQueryParameter("id");
                    try {
                        shopId = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                        finish();
                        // Returning here skips tab setup for the finishing activity.
                        return;
                    }
                }
            } else {
                shopId = dpShop.getInt("ID");
            }
        }
        setTabWidgetBackground(R.drawable.filter_bar_bg);
        setupView();
    }

    @Override
    protected void setOnContentView() {
        setContentView(R.layout.shop_photo_fragment_tabs_pager);
    }
    
    
    /**
     * Each tab gets its own Bundle, so later tabs don't overwrite an earlier tab's shopId or
     * filter argument.
     */
    @SuppressWarnings("unchecked")
    public void setupView() {
        Bundle b = new Bundle();
        b.putInt("shopId", shopId);
        b.putInt("filter", 0);
        addTab("所有", R.layout.shop_photo_tab_indicator, ShopPhotoGalleryFragment.class, b);
        b = new Bundle();
        b.putInt("shopId", shopId);
        b.putInt("filter", 1);
        addTab("菜", R.layout.shop_photo_tab_indicator, ShopPhotoGalleryFragment.class, b);
        b = new Bundle();
        b.putInt("shopId", shopId);
        b.putInt("filter", 2);
        addTab("环境", R.layout.shop_photo_tab_indicator, ShopPhotoGalleryFragment.class, b);
        b = new Bundle();
        b.putInt("shopId", shopId);
        b.putInt("filter", 4);
        addTab("其他", R.layout.shop_photo_tab_indicator, ShopPhotoGalleryFragment.class, b);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("shop", dpShop);
        outState.putInt("shopId", shopId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
