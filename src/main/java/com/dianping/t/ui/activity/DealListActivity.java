/*
 * Shows a deal list narrowed by category, region, sort and an extra screening string, and hands
 * these to the DealListFragmentWithThreeFilter declared in the layout. onHandleIntent first reads
 * the filters from parcelable extras, then puts defaults in any that are missing, then lets query
 * parameters of the data URI override them. It must therefore run before the fragment gets
 * setSelectedNavs. The title bar has a search button that opens the search screen and a back
 * button that finishes the activity.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.business.DealBuyResultHelper;
import com.dianping.t.ui.fragment.AbstractFilterFragment;
import com.dianping.t.ui.fragment.DealListFragmentWithFilter;
import com.dianping.t.ui.fragment.DealListFragmentWithThreeFilter;
import com.dianping.widget.ButtonSearchBar;

public class DealListActivity extends BaseNovaActivity {

    private ButtonSearchBar searchBar;
    private DPObject category;
    private DPObject region;
    private DPObject sort;
    private String screening;

    private DealListFragmentWithThreeFilter dealListFragmentWithThreeFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_list_layout);

        setupCustomTitleBar();

        // Must run before the calls below, because they read the fields this method fills.
        onHandleIntent();

        // The fragment comes from the layout set just above, so it can only be looked up after
        // setContentView.
        dealListFragmentWithThreeFilter = (DealListFragmentWithThreeFilter) getSupportFragmentManager().findFragmentById(R.id.deal_list_fragment);
        dealListFragmentWithThreeFilter.hideFragmentTitleBar();
        // The fourth filter slot is passed as null.
        dealListFragmentWithThreeFilter.setSelectedNavs(category, region, sort, null);
        dealListFragmentWithThreeFilter.setExtraFilterString(screening);
    }

    private void setupCustomTitleBar() {
        searchBar = (ButtonSearchBar) findViewById(R.id.button_search_bar);
        searchBar.setHint("搜索团购...");
        searchBar.setButtonSearchBarListener(new ButtonSearchBar.ButtonSearchBarListener() {

            @Override
            public void onSearchRequested() {
                startActivity("dptuan://search");
            }

            @Override
            public void onSearchRequested(String query) {

            }
        });

        findViewById(R.id.left_title_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is set on each resume rather than once, so the after-purchase destination is the
        // home screen again whenever this screen comes to the front.
        DealBuyResultHelper.instance().setIntentAfterBuy(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://home")));
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 2);
    }

    /**
     * Order matters: extras first, then defaults, then URI overrides, so a URI value wins over an
     * extra.
     */
    private void onHandleIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("category")) {
                category = (DPObject) bundle.getParcelable("category");
            }

            if (bundle.containsKey("region")) {
                region = (DPObject) bundle.getParcelable("region");
            }

            if (bundle.containsKey("sort")) {
                sort = (DPObject) bundle.getParcelable("sort");
            }

            if (bundle.containsKey("screening")) {
                screening = bundle.getString("screening");
            }
        }

        //初始化默认值
        if (category == null) {
            // The defaults also guarantee non-null objects for the edit() calls in the URI branch
            // below.
            category = AbstractFilterFragment.ALL_CATEGORY;
        }
        if (region == null) {
            region = AbstractFilterFragment.ALL_REGION;
        }
        if (sort == null) {
            sort = DealListFragmentWithFilter.DEFAULT_SORT;
        }


        Uri uri = getIntent().getData();
        if (uri != null) {
            if (uri.toString().contains("categoryid=") || uri.toString().contains("category=")) {
                int categoryid = 0;
                try {
                    // "categoryid" wins. If it is missing or not a number, Integer.valueOf throws,
                    // and "category" is tried next. If both fail, the ID stays 0; for
                    // "?category=5" the first call throws on null and the ID becomes 5.
                    categoryid = Integer.valueOf(uri.getQueryParameter("categoryid"));
                } catch (Exception e) {
                    try {
                        categoryid = Integer.valueOf(uri.getQueryParameter("category"));
                    } catch (Exception e2) {
                    }
                }
                int parentcategoryid = 0;
                try {
                    parentcategoryid = Integer.valueOf(uri.getQueryParameter("parentcategoryid"));
                } catch (Exception e) {
                }
                // Edits whatever category was set above, replacing ID, ParentID and both English
                // names; an absent name parameter stores null.
                category = category.edit()
                        .putInt("ID", categoryid)
                        .putInt("ParentID", parentcategoryid)
                        .putString("EnName", uri.getQueryParameter("categoryenname"))
                        .putString("ParentEnName", uri.getQueryParameter("parentcategoryenname"))
                        .generate();
            }
            if (uri.toString().contains("regionid=") || uri.toString().contains("region=")) {
                int regionid = 0;
                try {
                    regionid = Integer.valueOf(uri.getQueryParameter("regionid"));
                } catch (Exception e) {
                    try {
                        regionid = Integer.valueOf(uri.getQueryParameter("region"));
                    } catch (Exception e2) {
                    }
                }
                int parentregionid = 0;
                try {
                    parentregionid = Integer.valueOf(uri.getQueryParameter("parentregionid"));
                } catch (Exception e) {
                }
                int regiontype = 0;
                try {
                    regiontype = Integer.valueOf(uri.getQueryParameter("regiontype"));
                } catch (Exception e) {
                }
                // Same pattern as for category, plus RegionType, which falls back to 0 when absent
                // or not numeric.
                region = region.edit()
                        .putInt("ID", regionid)
                        .putInt("ParentID", parentregionid)
                        .putString("EnName", uri.getQueryParameter("regionenname"))
                        .putString("ParentEnName", uri.getQueryParameter("parentregionenname"))
                        .putInt("RegionType", regiontype)
                        .generate();

            }
            // "sort" is read first and "filter" second; the value is kept as a string ID, so
            // "?filter=2" sets the sort ID to "2".
            String sortId = uri.getQueryParameter("sort");
            if (TextUtils.isEmpty(sortId)) {
                sortId = uri.getQueryParameter("filter");
            }
            if (!TextUtils.isEmpty(sortId)) {
                sort = sort.edit().putString("ID", sortId).generate();
            }
            // The URI value replaces any screening from the extras only when the key appears, even
            // if its value is empty.
            if (uri.toString().contains("screening=")) {
                screening = uri.getQueryParameter("screening");
            }
        }
    }
}
