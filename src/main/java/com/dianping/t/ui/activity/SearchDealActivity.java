/*
 * Shows a deal search list set up from the launching intent. onHandleIntent reads region,
 * category, sort, screening and keyword from intent extras, then fills any still unset from the
 * query parameters of the intent's data URI. onCreate then pushes these values into the list
 * fragment declared in the layout, so the fields must be filled before the fragment is configured.
 */
package com.dianping.t.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.t.R;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.fragment.SearchDealListFragment;

public class SearchDealActivity extends BaseNovaActivity {

    private SearchDealListFragment searchDealListFragment;
    private String keyword;
    /**
     * -1 marks "not given"; any negative value lets the URI's region parameter fill it.
     */
    private int regionId = -1;
    private int categoryId = -1;
    private String screening;
    private String sortId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_deal_layout);
        onHandleIntent();
        // The fragment comes from the layout inflated just above, so setContentView must run
        // first.
        this.searchDealListFragment = (SearchDealListFragment) this.getSupportFragmentManager().findFragmentById(R.id.deal_list_fragment);
        searchDealListFragment.setSelectedNavs(categoryId, regionId, this.sortId, null);
        searchDealListFragment.setExtraFilterString(screening);
        searchDealListFragment.setKeyword(keyword);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the application singleton always holds the intent of the most
        // recently resumed instance.
        DPApplication.instance().setIntentAfterBuy(getIntent());
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 2) ;
    }

    private void onHandleIntent() {
        regionId = getIntent().getIntExtra("regionid", -1);
        categoryId = getIntent().getIntExtra("categoryid", -1);

        sortId = getIntent().getStringExtra("sortid");
        screening = getIntent().getStringExtra("screening"); // 筛选
        // An empty "screening" extra falls back to the "filter" extra.
        if (TextUtils.isEmpty(screening)) {
            screening = getIntent().getStringExtra("filter");
        }
        keyword = getIntent().getStringExtra("keyword");

        Uri uri = getIntent().getData();
        if (uri != null) {
            if (regionId < 0) {
                try {
                    // A missing or non-numeric parameter makes Integer.valueOf throw; the catch
                    // leaves regionId at -1, e.g. region=abc keeps -1.
                    regionId = Integer.valueOf(uri.getQueryParameter("region"));
                } catch (Exception e) {
                    // missing or invalid value: keep the default
                }
            }
            if (categoryId < 0) {
                try {
                    categoryId = Integer.valueOf(uri.getQueryParameter("category"));
                } catch (Exception e) {
                    // missing or invalid value: keep the default
                }
            }

            if (TextUtils.isEmpty(sortId)) {
                sortId = uri.getQueryParameter("sort");
            }
            if (TextUtils.isEmpty(sortId)) {
                // Here the URI's "filter" parameter feeds sortId, whereas the "filter" extra feeds
                // screening.
                sortId = uri.getQueryParameter("filter");
            }
            if (TextUtils.isEmpty(screening)) {
                screening = uri.getQueryParameter("screening");
            }
            if (TextUtils.isEmpty(keyword)) {
                keyword = uri.getQueryParameter("keyword");
            }
        }
    }

}
