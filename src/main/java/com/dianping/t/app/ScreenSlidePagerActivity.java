/*
 * Base activity for a full-screen image pager. onCreate takes the page list and index from saved
 * state, or else from intent extras along with an optional encoded bitmap for the starting page.
 * It then builds a black ViewPager in code and, on API 11+, gives it a zoom-out transformer.
 * onPostCreate attaches the adapter from pagerAdapter() and jumps to the stored index. Each page
 * is a fragment that loads its object's "Url" into a LoadingLayout. The activity and adapter share
 * pageList, currentPage and currentBitmap, which the adapter reads every time it builds a
 * fragment.
 */
package com.dianping.t.app;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.widget.loading.LoadingLayout;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public abstract class ScreenSlidePagerActivity extends BaseNovaActivity implements ViewPager.OnPageChangeListener {

    protected ViewPager viewPager;

    protected PagerAdapter mPagerAdapter;

    public int currentPage;

    public Bitmap currentBitmap;

    public ArrayList<DPObject> pageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved state wins over the intent, and the bitmap is not saved, so after recreation
            // currentBitmap stays null.
            currentPage = savedInstanceState.getInt("currentPage");
            pageList = savedInstanceState.getParcelableArrayList("pageList");
        } else if (getIntent() != null) {
            pageList = getIntent().getParcelableArrayListExtra("pageList");
            currentPage = getIntent().getIntExtra("position", 0);
            byte[] bitmapByte = getIntent().getByteArrayExtra("currentbitmap");
            if (bitmapByte != null) {
                ByteArrayInputStream isBm = new ByteArrayInputStream(bitmapByte);
                // decodeStream returns null for bytes it cannot decode, leaving the starting page
                // without a background bitmap.
                currentBitmap = BitmapFactory.decodeStream(isBm, null, null);
            }
        }
        // Missing list extras fall back to an empty list, so later size() and get() calls never
        // see a null list.
        if (pageList == null) {
            pageList = new ArrayList<DPObject>();
        }
        // Clamps the index to the last page, e.g. position 5 with 3 pages becomes 2. An empty list
        // gives -1, which is why onPostCreate skips setCurrentItem when there are no pages.
        currentPage = currentPage > (pageList.size() - 1) ? (pageList.size() - 1) : currentPage;
        // Swallows IllegalArgumentException from touch interception and returns false, so the
        // gesture is not intercepted instead of crashing the activity.
        viewPager = new ViewPager(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                try {
                    return super.onInterceptTouchEvent(ev);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
        viewPager.setBackgroundResource(android.R.color.black);
        // Fragment pager adapters tag their fragments with the container id, so a pager created in
        // code needs a fixed id to reattach restored fragments.
        viewPager.setId(R.id.pager);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(viewPager);
        viewPager.setOnPageChangeListener(this);

        // Page transformers rely on the View translation, scale and alpha properties from API 11,
        // so older devices get a plain slide.
        if (Build.VERSION.SDK_INT >= 11)
            viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
    }

    @Override
    public void finish() {
        super.finish();
        // Runs no enter animation and plays activity_exit on the closing activity.
        overridePendingTransition(0, R.anim.activity_exit);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The adapter is attached here rather than in onCreate, so a subclass's onCreate completes
        // before its pagerAdapter() override runs.
        viewPager.setAdapter(pagerAdapter());
        if (pageList.size() > 0)
            viewPager.setCurrentItem(currentPage, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setBackgroundResource(int resId) {
        viewPager.setBackgroundResource(resId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPage", currentPage);
        outState.putParcelableArrayList("pageList", pageList);
    }

    public ArrayList<DPObject> pageList() {
        return pageList;
    }

    public int currentPageIndex() {
        return currentPage;
    }

    public int currentPage() {
        return viewPager.getCurrentItem();
    }

    public DPObject currentPageItem() {
        // Uses the stored index, not the pager's live position returned by currentPage(). With an
        // empty list the index is -1 and get throws.
        return pageList.get(currentPage);
    }

    public void notifyDataSetChanged() {
        // Falls back to the pager's own adapter when an overriding pagerAdapter() did not assign
        // mPagerAdapter. This must run after onPostCreate, because before that both are null.
        if (mPagerAdapter == null)
            mPagerAdapter = viewPager.getAdapter();
        mPagerAdapter.notifyDataSetChanged();
    }

    public ViewPager viewPager() {
        return viewPager;
    }

    protected PagerAdapter pagerAdapter() {
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        return mPagerAdapter;
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the page at the stored index receives currentBitmap. The state adapter rebuilds
            // fragments it has dropped, so that page gets the bitmap again each time it is
            // recreated.
            boolean isCurrent = (position == currentPage);
            return isCurrent ? ScreenSlidePageFragment.create(pageList.get(position), currentBitmap)
                    : ScreenSlidePageFragment.create(pageList.get(position));
        }

        @Override
        public int getCount() {
            return pageList.size();
        }
    }

    public static class ScreenSlidePageFragment extends Fragment {
        public static final String ARG_PAGE = "page";

        public static final String ARG_CURRENT = "current";

        public static final String ARG_BITMAP = "bitmap";

        private DPObject pageObj;

        /**
         * True only for fragments built by the two-argument create. The one-argument create never
         * sets ARG_CURRENT, so getBoolean falls back to false.
         */
        private boolean isBackground = false;

        private Bitmap bitmap;

        public static ScreenSlidePageFragment create(DPObject obj) {
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_PAGE, obj);
            fragment.setArguments(args);
            return fragment;
        }

        public static ScreenSlidePageFragment create(DPObject obj, Bitmap bitmap) {
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_PAGE, obj);
            args.putBoolean(ARG_CURRENT, true);
            args.putParcelable(ARG_BITMAP, bitmap);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pageObj = (DPObject) getArguments().getParcelable(ARG_PAGE);
            isBackground = getArguments().getBoolean(ARG_CURRENT);
            // Null for every page built without a bitmap.
            bitmap = (Bitmap) getArguments().getParcelable(ARG_BITMAP);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LoadingLayout layout = new LoadingLayout(container.getContext());
            layout.creatLoadingLayout(isBackground, true, true);
            layout.setImageUrl(pageObj.getString("Url"));
            // The starting page passes its bitmap here, which can still be null if the intent
            // carried none.
            if (isBackground) {
                layout.setLoadingBackgruond(bitmap);
            }
            return layout;
        }
    }

    @TargetApi(11)
    static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        /**
         * Pages shrink to at most 85% size and fade to at most 50% opacity while sliding.
         */
        private static float MIN_SCALE = 0.85f;

        private static float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // position is the page's offset from the centre in page widths: 0 is centred, and -1
            // or 1 is one full page to either side.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as
                // well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example with a 1000×2000 page at position 0.1: scale 0.9, vertMargin 100,
                // horzMargin 50, so the translation is -50 + 50 = 0.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // Left pages move right and right pages move left, pulling the shrunken pages back
                // toward the centre.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // Example: scale 0.9 gives alpha 0.5 + (0.05 / 0.15) × 0.5 ≈ 0.67. Scale 0.85
                // gives exactly 0.5.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
