/*
 * Shows a shop's photos as a thumbnail grid that loads more pages on demand. When the grid needs
 * more data it calls onShouldLoadNextPage, and loadNewPage builds a request from shopId, the next
 * start index, filter and the screen metrics. Each finished response appends its records to
 * dpShopPhotos and updates nextStartIndex and isEnd, and the adapter serves thumbnail URLs from
 * that list. The fragment saves and restores this state when it is recreated. Tapping an item
 * opens a photo-viewer intent that carries the whole list.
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
import java.util.Arrays;

public class ShopPhotoGalleryFragment extends ImageGridFragment implements RequestHandler<MApiRequest, MApiResponse>,ImageGridFragment.OnShouldLoadNextPageListener{
    /**
     * Set from each response's IsEnd flag and copied into the adapter.
     */
    private boolean isEnd = false;
    /**
     * Non-null while a page request is in flight, which keeps page requests to one at a time.
     */
    private MApiRequest photoRequest;
    private int shopId;
    /**
     * Start offset for the next page, taken from the server's NextStartIndex; it starts at 0.
     */
    private int nextStartIndex;
    private int filter;
    /**
     * Static, so it is worked out once and shared by every instance.
     */
    private static String screenInfo;

    private String emptyMsg;
    private String errorMsg;
    private ArrayList<DPObject> dpShopPhotos = new ArrayList<DPObject>();

    /**
     * Maps a grid position to that record's ThumbUrl; getSize follows the list, so the grid grows
     * as pages are appended.
     */
    private final ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter(){

        @Override
        public Object getItem(int num) {
            return dpShopPhotos.get(num).getString("ThumbUrl");
        }

        @Override
        public int getSize() {
            return dpShopPhotos.size();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host activity is an ActionBarActivity.
        getActivity().setTitle("商户图片");
        ((ActionBarActivity)getActivity()).invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        
        // For example, 720x1280 pixels at density 2.0 gives
        // "screenwidth=720&screenheight=1280&screendensity=2.0".
        if (TextUtils.isEmpty(screenInfo)) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenInfo = "screenwidth=" + dm.widthPixels + "&screenheight=" + dm.heightPixels + "&screendensity=" + dm.density;
        }

        // Restored state includes shopId and filter, so later page requests after recreation are
        // built with the same values.
        if (state != null) {
            shopId = state.getInt("shopId");
            filter = state.getInt("filter");
            nextStartIndex = state.getInt("nextStartIndex");
            isEnd = state.getBoolean("isEnd");
            // Replaces the list with the saved one; the adapter reads this field on each call, so
            // it sees the restored list.
            dpShopPhotos = state.getParcelableArrayList("urls");
            errorMsg = state.getString("errorMsg");
            emptyMsg = state.getString("emptyMsg");
        } else {
            // On first creation, the arguments must supply shopId and filter.
            final Bundle args = getArguments();
            shopId = args.getInt("shopId");
            filter = args.getInt("filter");
        }
        
        // Registered after the state is restored, so the grid starts from the restored list and
        // offset.
        setImageWorker(imageThumbWorkerUrlsAdapter);
        setOnShouldLoadNextPageListener(ShopPhotoGalleryFragment.this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFastScrollEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("shopId", shopId);
        outState.putInt("filter", filter);
        outState.putInt("nextStartIndex", nextStartIndex);
        outState.putBoolean("isEnd", isEnd);
        outState.putParcelableArrayList("urls", dpShopPhotos);
        outState.putString("errorMsg", errorMsg);
        outState.putString("emptyMsg", emptyMsg);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Aborts an unfinished request so its callbacks do not arrive after the fragment leaves
        // the activity.
        if(photoRequest != null){
            mapiService().abort(photoRequest, null, true);
        }
    }

    private void loadNewPage(final int start){
        // A second call while a request is running only logs and returns.
        if (photoRequest != null) {
            Log.i("ImageGridFragment", "allready runing..");
        } else {
            final StringBuilder url = new StringBuilder(
                    "http://app.example/shopphotolistgn.bin?");
            url.append("shopid=").append(shopId);
            url.append("&start=").append(start);
            url.append("&filter=").append(filter);
            url.append("&").append(screenInfo);
            photoRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.NORMAL);
            mapiService().exec(photoRequest, this);
            // The same URL that was sent is recorded as a page view.
            recordPageView(url.toString());
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // When the fragment is detached, the result is ignored.
        if (getActivity() != null) {
            try {
                final DPObject dpShopPhotoList = (DPObject)resp.result();
                nextStartIndex = dpShopPhotoList.getInt("NextStartIndex");
                isEnd = dpShopPhotoList.getBoolean("IsEnd");
                imageThumbWorkerUrlsAdapter.isEnd = isEnd;
                final DPObject[] shopPhoto = dpShopPhotoList.getArray("List");
                // Appends and never clears; for example, a first page requested with start=0 that
                // returns 20 items and a NextStartIndex of 20 makes the next request use start=20.
                dpShopPhotos.addAll(Arrays.asList(shopPhoto));
                notifyDatasetChanged();
            } catch (Exception e) {
                // A malformed response leaves the list unchanged, but the guard below is still
                // cleared so another page can be requested.
                e.printStackTrace();
            }
            photoRequest = null;
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (getActivity() != null) {
            // Clearing the guard lets the next scroll try again; the server's message, if any, is
            // shown as a toast.
            photoRequest = null;
            final SimpleMsg simpleMsg = resp.message();
            if (simpleMsg != null) {
                Toast.makeText(getActivity(), simpleMsg.content(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onShouldLoadNextPage() {        
        // Continues from the offset of the last successful response.
        loadNewPage(nextStartIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        // Positions past the loaded list are ignored; the intent carries the full list, with id as
        // the starting index.
        if (dpShopPhotos.size() > position) {
            final Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("dptuan://showphoto?shopid=" + shopId + "&index=" + id));
            i.putExtra("shop_photo_list", dpShopPhotos);
            i.putExtra("extra_image", (int) id);
            startActivity(i);
        }
    }
}
