/*
 * Shows a shop's photos full screen in a swipeable pager, one ShopPhotoDetailFragment per photo.
 * The photo list comes from the intent extra "shop_photo_list" or from saved state. An
 * ImageFetcher sized to the longer screen edge loads each photo's Url through
 * imageWorkerUrlsAdapter, and the fragments reach it through getImageWorker. The page count is
 * fixed when the adapter is built, and pages cancel their image work when destroyed. Tapping
 * toggles low-profile system UI.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.ShopPhotoDetailFragment;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageResizer;
import com.example.android.bitmapfun.util.ImageWorker;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ShopPhotoDetailActivity extends BaseActivity implements View.OnClickListener{

    public static final String EXTRA_IMAGE = "extra_image";

    private ImagePagerAdapter mAdapter;
    private ImageResizer mImageWorker;
    private ViewPager mPager;

    private static final String IMAGE_CACHE_DIR = "images";
    
    private ArrayList<DPObject> dpShopPhotos = new ArrayList<DPObject>();
    private int extraCurrentItem;
    
    
    /**
     * Maps a page index to that photo's "Url" string for the image worker; getSize reports 0 when
     * the list is null.
     */
    public final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return dpShopPhotos.get(num).getString("Url");
		}

		@Override
		public int getSize() {
	        return dpShopPhotos != null ? dpShopPhotos.size() : 0;
		}
	};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            extraCurrentItem = intent.getIntExtra("extraCurrentItem", 0);
            dpShopPhotos = intent.getParcelableArrayListExtra("shop_photo_list");
        } else {
            dpShopPhotos = savedInstanceState.getParcelableArrayList("shop_photo_list");
            extraCurrentItem = savedInstanceState.getInt("extraCurrentItem");
        }
        // Fetch screen height and width, to use as our max size when loading images as this
        // activity runs full screen
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int height = displayMetrics.heightPixels;
        final int width = displayMetrics.widthPixels;
        // E.g. a 480x800 display gives 800, so portrait and landscape share one size limit.
        final int longest = (height > width ? height : width);

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageWorker = new ImageFetcher(this, longest);
            mImageWorker.setAdapter(imageWorkerUrlsAdapter);
            final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
            // In-memory caching is turned off; the cache found or created under IMAGE_CACHE_DIR is
            // shared by every page's loads.
            cacheParams.memoryCacheEnabled = false;
            mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, cacheParams));
            mImageWorker.setImageFadeIn(true);
            mImageWorker.setLoadingImage(R.drawable.placeholder_large);
            mImageWorker.setLoadFailedImage(R.drawable.placeholder_large);

            // The size is read once here, so later changes to dpShopPhotos do not change the page
            // count.
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);
            mPager.setPageMargin((int) getResources().getDimension(R.dimen.deal_image_detail_pager_margin));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Replaces the index read above with the EXTRA_IMAGE extra; when that extra is absent,
            // it is -1 and the pager stays on page 0.
            this.extraCurrentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
            if (extraCurrentItem != -1) {
                mPager.setCurrentItem(extraCurrentItem);
            }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("shop_photo_list", dpShopPhotos);
        outState.putInt("extraCurrentItem", extraCurrentItem);
    }

    /**
     * Builds pages on demand, each fragment getting its index and that photo's DPObject.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return ShopPhotoDetailFragment.newInstance(position, dpShopPhotos.get(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast holds because getItem only creates ShopPhotoDetailFragment; cancelWork
            // stops that page's pending image load before it is removed.
            final ShopPhotoDetailFragment fragment = (ShopPhotoDetailFragment) object;
            fragment.cancelWork();
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles between low-profile and visible system UI based on the current low-profile bit.
        final int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
    
    @Override
    protected boolean swipeRight(MotionEvent e1) {
        return false;
    }

    public ImageWorker getImageWorker() {
        return mImageWorker;
    }
}
