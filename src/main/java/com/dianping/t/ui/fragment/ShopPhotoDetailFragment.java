/*
 * Shows one shop photo as a single page. newInstance packs a page position and a photo record into
 * the arguments, and onCreate reads them back. onCreateView only inflates the layout and looks up
 * its views. onActivityCreated then loads the image through the host activity's shared ImageWorker
 * and fills in the star rating, uploader nickname, name, upload time and price. cancelWork stops
 * any pending image load and drops the image view.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.ui.activity.ShopPhotoDetailActivity;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.t.widget.ShopPower;
import com.dianping.util.DateUtil;
import com.example.android.bitmapfun.util.BitmapUtils;
import com.example.android.bitmapfun.util.ImageWorker;

import java.util.Date;

public class ShopPhotoDetailFragment extends Fragment {
    /**
     * Argument key for the page position; the photo record goes under the separate "shop_photo"
     * key.
     */
    private static final String IMAGE_DATA_EXTRA = "resId";
    private int mImageNum;
    private NetworkThumbView mImageView;
    private ImageWorker mImageWorker;
    private TextView photoTitle, price, user, time;
    private ShopPower power;
    private DPObject dpShopPhoto;

    /**
     * Both values go into the arguments bundle, which the framework hands back when it recreates
     * the fragment; onCreate reads them from there.
     */
    public static ShopPhotoDetailFragment newInstance(int imageNum,DPObject dpShopPhoto) {
        final ShopPhotoDetailFragment f = new ShopPhotoDetailFragment();
        final Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, imageNum);
        args.putParcelable("shop_photo", dpShopPhoto);
        f.setArguments(args);
        return f;
    }

    /**
     * Empty public constructor, so the framework can recreate the fragment; all data comes through
     * the arguments.
     */
    public ShopPhotoDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mImageNum stays 0 and dpShopPhoto stays null.
        if (getArguments() != null) {
            mImageNum = getArguments().getInt(IMAGE_DATA_EXTRA);
            dpShopPhoto = getArguments().getParcelable("shop_photo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (NetworkThumbView) v.findViewById(R.id.imageView);
        photoTitle = (TextView) v.findViewById(R.id.title);
        user = (TextView) v.findViewById(R.id.user);
        time = (TextView) v.findViewById(R.id.time);
        power = (ShopPower) v.findViewById(R.id.star);
        price = (TextView) v.findViewById(R.id.price);
        return v;
    }

    @Override
     public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Use the parent activity to load the image asynchronously into the ImageView (so a single
        // cache can be used over all pages in the ViewPager
        if (ShopPhotoDetailActivity.class.isInstance(getActivity())) {
            mImageWorker = ((ShopPhotoDetailActivity) getActivity()).getImageWorker();
            // The adapter maps the page position to an image reference, which String.valueOf turns
            // into the string passed to setImage; with no adapter or no item, the image is left
            // unset.
            if(mImageWorker.getAdapter() != null && mImageWorker.getAdapter().getItem(mImageNum) != null)
                mImageView.setImage(String.valueOf(mImageWorker.getAdapter().getItem(mImageNum)));
        }

        // Pass clicks on the ImageView to the parent activity to handle
        if (View.OnClickListener.class.isInstance(getActivity()) && BitmapUtils.isHoneycomb()) {
            ((ViewGroup)mImageView.getParent()).setOnClickListener((View.OnClickListener) getActivity());
        }
        
        // The record must already be set, so the fragment has to be built through newInstance
        // before this runs.
        power.setPower(dpShopPhoto.getInt("Star"));
        // A star value of 0 or less hides the rating with GONE, so it takes no space.
        power.setVisibility(dpShopPhoto.getInt("Star") > 0 ? View.VISIBLE : View.GONE);
        // When the record has no User object, the uploader text is blank rather than a failed
        // lookup.
        user.setText(dpShopPhoto.getObject("User") == null ? "": dpShopPhoto.getObject("User").getString("NickName"));
        photoTitle.setText(dpShopPhoto.getString("Name"));
        // getTime gives milliseconds, which are wrapped in a Date, formatted, and shown after the
        // upload-time prefix.
        time.setText("上传于" + DateUtil.format2t(new Date(dpShopPhoto.getTime("Time"))));
        // For example, a Price of 35 shows the label followed by 35, while a Price of 0 takes the
        // else branch.
        if(dpShopPhoto.getInt("Price") > 0){
            price.setVisibility(View.VISIBLE);
            price.setText("价格：￥"+ dpShopPhoto.getInt("Price"));
        } else{
            // INVISIBLE keeps the price's space in the layout, unlike the GONE used for the star
            // rating.
            price.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses mImageView, so it can only run after onCreateView; afterwards the field is null.
     */
    public void cancelWork(){
        ImageWorker.cancelWork(mImageView);
        mImageView.setImageDrawable(null);
        mImageView = null;
    }

}
