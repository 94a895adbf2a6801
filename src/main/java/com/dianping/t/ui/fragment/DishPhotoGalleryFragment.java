/*
 * Shows a shop's dishes as a paged thumbnail grid and opens a photo viewer when one is tapped. The
 * base grid calls onShouldLoadNextPage, which sends at most one request at a time, starting from
 * the saved start index. Each response adds the dishes that have a default picture to dpDishList
 * and updates the cursor and end flag. The adapter reads thumbnail URLs from that list. The list,
 * cursor, end flag and messages survive recreation through the saved-state bundle.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.fragment.base.ImageGridFragment;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;
import com.example.android.bitmapfun.util.ImageWorker;

import java.util.ArrayList;

public class DishPhotoGalleryFragment extends ImageGridFragment implements RequestHandler<MApiRequest, MApiResponse>, ImageGridFragment.OnShouldLoadNextPageListener {

    /**
     * Start offset the server returned, sent as start on the next request; until the first
     * response it is the int default, so the first page asks for start=0.
     */
    private int nextStartIndex;
    private boolean isEnd = false;
    private ArrayList<DPObject> dpDishList = new ArrayList<DPObject>();
    private int shopId;
    private MApiRequest dishListRequest;
    private String errorMsg;
    private String emptyMsg;
    /**
     * Static, so it is built once from the first instance's display metrics and then shared by all
     * instances; it is appended to every request query.
     */
    private static String screenInfo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().setTitle("网友推荐");
        ((ActionBarActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TextUtils.isEmpty(DishPhotoGalleryFragment.screenInfo)) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // For example, 1080 by 1920 pixels at density 3.0 gives
            // "screenwidth=1080&screenheight=1920&screendensity=3.0".
            DishPhotoGalleryFragment.screenInfo = "screenwidth=" + dm.widthPixels + "&screenheight=" + dm.heightPixels + "&screendensity=" + dm.density;
        }

        if (savedInstanceState != null) {
            shopId = getArguments().getInt("shopId");
            nextStartIndex = savedInstanceState.getInt("nextStartIndex");
            isEnd = savedInstanceState.getBoolean("isEnd");
            // The "urls" key holds the dish objects themselves, not URLs; it must match the key
            // written in onSaveInstanceState.
            dpDishList = savedInstanceState.getParcelableArrayList("urls");
            errorMsg = savedInstanceState.getString("errorMsg");
            emptyMsg = savedInstanceState.getString("emptyMsg");
        } else {
            shopId = getArguments().getInt("shopId");
            recordPageView("dptuan://dishlist?shopid=" + shopId);
        }

        // The adapter is a field initializer, so it already exists when onCreate runs.
        setImageWorker(imageThumbWorkerUrlsAdapter);
        setOnShouldLoadNextPageListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFastScrollEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("nextStartIndex", nextStartIndex);
        outState.putBoolean("isEnd", isEnd);
        outState.putParcelableArrayList("urls", dpDishList);
        outState.putString("errorMsg", errorMsg);
        outState.putString("emptyMsg", emptyMsg);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (dishListRequest != null) {
            // Aborting here keeps a late response from reaching this fragment once it is detached.
            mapiService().abort(dishListRequest, this, true);
        }
    }

    private void loadNewPage(int start) {
        // A non-null request means a page is still in flight; it is cleared only in
        // onRequestFinish or onRequestFailed, so scroll-triggered calls in between are dropped.
        if (dishListRequest != null) {
            Log.i("ImageGridFragment", "allready runing..");
            return;
        }

        StringBuilder url = new StringBuilder("http://app.tuan.example/shopdishgn.bin?");
        url.append("shopid=").append(shopId);
        url.append("&start=").append(start);
        url.append("&").append(screenInfo);

        dishListRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.NORMAL);

        mapiService().exec(dishListRequest, this);
        recordPageView(url.toString());

    }

    @Override
    public void onRequestStart(MApiRequest request) {

    }

    @Override
    public void onRequestProgress(MApiRequest request, int value, int total) {

    }

    ArrayList<DPObject> dpShopPhotoList = new ArrayList<DPObject>();

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {

        // When detached, the response is ignored and no state changes.
        if (getActivity() == null)
            return;

        DPObject result = (DPObject) response.result();

        nextStartIndex = result.getInt("NextStartIndex");
        isEnd = result.getBoolean("IsEnd");
        // Copies the end flag onto the adapter as well as keeping it here.
        imageThumbWorkerUrlsAdapter.isEnd = isEnd;
        DPObject[] dish = result.getArray("List");
        // Dishes without a DefaultPic are skipped, which lets getItem and onItemClick read
        // DefaultPic without a null check. For example, 10 returned with 2 lacking a picture grows
        // the list by 8.
        for (int i = 0; i < dish.length; i++) {
            if (dish[i].getObject("DefaultPic") != null) {
                dpDishList.add(dish[i]);
            }
        }

        notifyDatasetChanged();

        // Cleared last, so the next page can be requested only after this one has been added.
        dishListRequest = null;
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {

        if (getActivity() == null)
            return;

        // Clearing the request lets a later scroll retry the same start index, because
        // nextStartIndex was not changed.
        dishListRequest = null;
        SimpleMsg simpleMsg = response.message();
        if (simpleMsg != null) {
            Toast.makeText(getActivity(), simpleMsg.content(), Toast.LENGTH_LONG).show();
        }

    }

    private final ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(final int num) {
            return dpDishList.get(num).getObject("DefaultPic").getString("ThumbUrl");
        }

        @Override
        public int getSize() {
            return dpDishList.size();
        }
    };

    @Override
    public void onShouldLoadNextPage() {
        loadNewPage(nextStartIndex);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

        // A tap past the loaded dishes does nothing.
        if (dpDishList.size() <= position) {
            return;
        }

        // The item id is sent as the dish id and also, cast to int, as extra_image, so the viewer
        // gets the same value twice.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("dptuan://showphoto?shopid=" + shopId + "&dishid=" + id));

        // Rebuilt whenever more dishes have been loaded since it was last built, so later pages
        // are included.
        if (dpShopPhotoList.size() != dpDishList.size()) {
            // Each entry is a dish's DefaultPic object, in list order, so index N of the extra
            // matches grid position N.
            dpShopPhotoList.clear();
            for (DPObject dish : dpDishList) {
                dpShopPhotoList.add(dish.getObject("DefaultPic"));
            }
        }

        i.putExtra("title", "网友推荐");
        i.putExtra("shop_photo_list", dpShopPhotoList);
        i.putExtra("extra_image", (int) id);

        startActivity(i);
    }

}
