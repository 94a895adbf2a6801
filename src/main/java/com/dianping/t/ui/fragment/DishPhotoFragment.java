/*
 * Shows a shop's dishes in a grid and loads more pages from the network as the grid reaches its
 * end. While isEnd is false, the adapter adds one trailing cell that is either LOADING or ERROR.
 * Drawing LOADING starts photoTask at nextStartIndex unless isTaskRunning is set. onRequestFinish
 * appends the page, moves nextStartIndex and isEnd forward and redraws, while a failure stores
 * errorMsg so the trailing cell offers a retry. The page state is saved in onSaveInstanceState and
 * restored in onCreateView, and tapping a dish that has a picture opens a photo view through an
 * intent.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.t.R;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.util.ArrayList;

public class DishPhotoFragment extends BaseFragment implements AdapterView.OnItemClickListener, MApiRequestHandler {

    protected GridView gridView;
    private DPObject dpShop;
    private MApiRequest shopDishRequest;
    private String emptyMsg;
    /**
     * Returned by the getView override instead of the framework's stored view.
     */
    View rootView;
    private TextView emptyTV;
    private ArrayList<DPObject> dpDishs;

    private ImageAdapter adapter;

    private String errorMsg;
    /**
     * Offset of the next page as reported by the server; it starts at 0.
     */
    private int nextStartIndex;
    private boolean isEnd = false;
    /**
     * Guards against duplicate requests, since the loading cell may be drawn many times while one
     * page is in flight.
     */
    private boolean isTaskRunning = false;
    private int dishId;
    private String dishName;

    public DishPhotoFragment() {
        // Created here so the adapter always has a list before any restore replaces it.
        dpDishs = new ArrayList<DPObject>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().setTitle("网友推荐");
        ((ActionBarActivity) getActivity()).invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.photo_gallery, container, false);
        // The shop's ID is sent with every page request and retry, so the "shop" argument must be
        // present.
        dpShop = getArguments().getParcelable("shop");

        adapter = new ImageAdapter();
        rootView.findViewById(R.id.group).setVisibility(View.GONE);
        gridView = (GridView) rootView.findViewById(R.id.gallery_gridview);
        setupEmptyView();
        if (savedInstanceState != null) {
            emptyMsg = savedInstanceState.getString("emptyMsg");
            dishId = savedInstanceState.getInt("dishId");
            dishName = savedInstanceState.getString("dishName");
            errorMsg = savedInstanceState.getString("errorMsg");
            nextStartIndex = savedInstanceState.getInt("nextStartIndex");
            isEnd = savedInstanceState.getBoolean("isEnd");
            dpDishs = savedInstanceState.getParcelableArrayList("urls");
            // The saved isTaskRunning is not used, because no request survives recreation; the
            // loading cell will request the page again.
            isTaskRunning = false;
        }
        // With server set to false, this default only fills in when no message exists, so a
        // restored server message is kept.
        setEmptyMsg("没有数据", false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        adapter.refresh();

        return rootView;
    }

    private void setupEmptyView() {
        emptyTV = (TextView) rootView.findViewById(R.id.gallery_empty);

        Drawable d = getResources().getDrawable(R.drawable.speaker);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Padding in pixels between the icon and the text.
        emptyTV.setCompoundDrawablePadding( 8 );
        emptyTV.setCompoundDrawables(d, null, null, null);
        // Makes links inside the HTML empty message clickable.
        emptyTV.setMovementMethod(LinkMovementMethod.getInstance());

        // The grid shows this view only at count 0, which happens only when isEnd is true and no
        // dishes were loaded.
        gridView.setEmptyView(emptyTV);
    }

    @Override
    public void onDestroyView() {
        // Aborting stops callbacks from reaching a dead view, and clearing the flag lets a new
        // view load again.
        if (shopDishRequest != null) {
            ((MApiService) getService("mapi")).abort(shopDishRequest, this, true);
            shopDishRequest = null;
            isTaskRunning = false;
        }
        super.onDestroyView();
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * A non-empty server message always replaces the current one. Any other value only fills an
     * empty message, so an empty server string keeps the previous text. The text is rendered as
     * HTML.
     */
    private void setEmptyMsg(String empty, boolean server) {
        if (server && !TextUtils.isEmpty(empty))
            emptyMsg = empty;
        else if (TextUtils.isEmpty(emptyMsg))
            emptyMsg = empty;
        emptyTV.setText(Html.fromHtml(emptyMsg));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dishId", dishId);
        outState.putString("dishName", dishName);
        outState.putString("errorMsg", errorMsg);
        outState.putInt("nextStartIndex", nextStartIndex);
        outState.putBoolean("isEnd", isEnd);
        outState.putParcelableArrayList("urls", dpDishs);
        outState.putBoolean("isTaskRunning", isTaskRunning);
        outState.putString("emptyMsg", emptyMsg);
    }

    public class ImageAdapter extends BasicAdapter {

        @Override
        public int getCount() {
            // Adds one trailing cell until the end is reached. For example, 20 dishes with isEnd
            // false give 21 cells, and position 20 is LOADING or ERROR.
            return isEnd ? dpDishs.size() : dpDishs.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The trailing cell is ERROR while errorMsg is set, and LOADING otherwise.
            return position < dpDishs.size() ? dpDishs.get(position) : errorMsg == null ? LOADING : ERROR;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // An ERROR cell returns -1, Android's ignore type, so its view is not recycled.
            Object item = getItem(position);
            if (item instanceof DPObject && ((DPObject)item).isClass("Dish"))
                return 0;
            else if (item == LOADING)
                return 1;
            else
                return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof DPObject && ((DPObject)item).isClass("Dish")) {
                View view;
                // A recycled view is reused only if its id matches the dish cell's root;
                // otherwise, for example with a loading view, a new cell is inflated.
                if (convertView != null && convertView.getId() == R.id.photogallert_item_layout) {
                    view = convertView;
                } else {
                    view = getActivity().getLayoutInflater().inflate(R.layout.dish_item, parent, false);
                }
                NetworkThumbView imageView = (NetworkThumbView) view.findViewById(R.id.photogallery_img_icon);
                TextView textView = (TextView) view.findViewById(R.id.dish_name);
                DPObject object = dpDishs.get(position);
                // A dish without DefaultPic gets an empty image URL.
                imageView.setImage(object.getObject("DefaultPic") == null ? "" : object.getObject("DefaultPic").getString("ThumbUrl"));
                textView.setText(object.getString("Name"));
                return view;
            } else if (item == ERROR) {
                if (errorMsg != null) {
                    return getFailedView(errorMsg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry starts the same page again, then clears the error so the
                            // trailing cell redraws as LOADING.
                            if (!isTaskRunning) {
                                isTaskRunning = true;
                                photoTask(dpShop.getInt("ID"), nextStartIndex);
                            }
                            errorMsg = null;
                            notifyDataSetChanged();
                        }
                    }, parent, convertView);
                } else {
                    return null;
                }
            } else if (item == LOADING) {
                // Drawing this cell is what triggers the next page load, so scrolling to the end
                // of the grid loads more.
                if (!isTaskRunning) {
                    isTaskRunning = true;
                    photoTask(dpShop.getInt("ID"), nextStartIndex);
                }
                return getLoadingView(parent, convertView);
            } else {
                return null;
            }
        }

        /**
         * Appends the page in server order to the fragment's shared list.
         */
        public void addDish(DPObject[] dpDishs) {
            for (int i = 0; i < dpDishs.length; i++) {
                DishPhotoFragment.this.dpDishs.add(dpDishs[i]);
            }
            return;
        }

        public void addDish(DPObject dpDish) {
            DishPhotoFragment.this.dpDishs.add(dpDish);
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        public void setError(String errorMsg) {
            DishPhotoFragment.this.errorMsg = errorMsg;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on the trailing loading or error cell fall outside the list and are ignored.
        if (dpDishs.size() > position) {
            if (dpDishs.get(position).getObject("DefaultPic") == null) {
                // A dish without a picture opens nothing; its ID and name are only remembered and
                // saved with the instance state.
                dishId = dpDishs.get(position).getInt("ID");
                dishName = dpDishs.get(position).getString("Name");
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://showdishphoto"));
                i.putExtra("shop", dpShop);
                i.putExtra("dishId", dpDishs.get(position).getInt("ID"));
                i.putExtra("dishName", dpDishs.get(position).getString("Name"));
                i.putExtra("prePhoto", dpDishs.get(position).getObject("DefaultPic"));
                startActivity(i);
            }
        }
    }

    private void photoTask(int shopId, int start) {
        MApiService mapi = (MApiService) getService("mapi");
        StringBuffer url = new StringBuffer("http://app.t.dianping.com/shopdishgn.bin?");
        url.append("shopid=").append(shopId);
        url.append("&start=").append(start);
        // The screen width, height and density are sent with the shop ID and start offset.
        url.append("&").append(getScreenInfo());
        shopDishRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.NORMAL);
        mapi.exec(shopDishRequest, this);
    }

    private String getScreenInfo() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return "screenwidth=" + dm.widthPixels + "&screenheight=" + dm.heightPixels + "&screendensity=" + dm.density;
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int done) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Responses for any other request are ignored.
        if (req == shopDishRequest) {
            isTaskRunning = false;
            DPObject result = (DPObject) resp.result();
            // A null result is handled the same as a failed request.
            if (result == null) {
                onRequestFailed(req, resp);
            } else {
                setEmptyMsg(result.getString("EmptyMsg"), true);
                nextStartIndex = result.getInt("NextStartIndex");
                isEnd = result.getBoolean("IsEnd");
                // Appends only when List exists and either has items or earlier dishes exist. For
                // example, an empty first page with IsEnd true adds nothing, so the count drops to
                // 0 and the empty view shows.
                if (result.getArray("List") != null && (result.getArray("List").length != 0
                        || (dpDishs != null && dpDishs.size() != 0)))
                    adapter.addDish(result.getArray("List"));
                adapter.refresh();
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == shopDishRequest) {
            isTaskRunning = false;
            // Stores the server's message content, which turns the trailing cell into a retry
            // view.
            adapter.setError(resp.message().content());
        }
    }
}
