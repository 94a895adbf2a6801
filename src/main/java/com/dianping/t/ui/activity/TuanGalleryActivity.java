/*
 * Shows a swipeable gallery of images, one fragment per page, with a "current/total" counter laid
 * over the content. Pages come from the inherited pageList; when that list is empty and the
 * launching intent carries an "imageurl" extra, a single page is built from it. The adapter passes
 * the inherited currentBitmap only to the fragment at the inherited currentPage index, which uses
 * it as a loading background. titleText is assigned only in setupTitleView, so onPageSelected
 * relies on onCreate having run it first.
 */
package com.dianping.t.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianping.app.DPFragment;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.app.ScreenSlidePagerActivity;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.util.Utils;
import com.dianping.widget.NetworkImageView;
import com.dianping.widget.loading.LoadingLayout;

public class TuanGalleryActivity extends ScreenSlidePagerActivity {
    private TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate so that pages already in the inherited list take priority
        // over the extra; the fragment later reads the "Url" field of each page.
        if (pageList.isEmpty() && getIntent().getStringExtra("imageurl") != null)
            pageList.add(new DPObject().edit().putString("Url", getIntent().getStringExtra("imageurl")).generate());
        setupTitleView();
    }

    private void setupTitleView() {
        final FrameLayout content = (FrameLayout) this.findViewById(android.R.id.content);

        // Passing content as parent with attachToRoot false only supplies layout params; the bar
        // is added at the end as the last child, so it draws above the earlier content.
        RelativeLayout panelTopBar = (RelativeLayout) getLayoutInflater().inflate(R.layout.double_line_title_bar_black,
                content, false);

        titleText = (TextView) panelTopBar.findViewById(android.R.id.title);

        // The counter is 1-based: currentPage() + 1 is integer addition before string
        // concatenation, so index 0 of 5 pages shows "1/5".
        titleText.setText(currentPage() + 1 + "/" + pageList().size());

        content.addView(panelTopBar);
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 2);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // The same 1-based format: position 2 of 5 pages shows "3/5".
        titleText.setText(position + 1 + "/" + pageList().size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected PagerAdapter pagerAdapter() {
        // Each call builds a new adapter and also stores it in the inherited mPagerAdapter field.
        this.mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        return this.mPagerAdapter;
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Compares against the inherited currentPage field at the moment the fragment is
            // built, so only that page gets currentBitmap.
            boolean isCurrent = position == currentPage ? true : false;
            return isCurrent ? ScreenSlidePageFragment.create(pageList.get(position), currentBitmap)
                    : ScreenSlidePageFragment.create(pageList.get(position));
        }

        @Override
        public int getCount() {
            return pageList.size();
        }
    }

    public static class ScreenSlidePageFragment extends DPFragment {
        public static final String ARG_PAGE = "page";
        public static final String ARG_CURRENT = "current";
        public static final String ARG_BITMAP = "bitmap";
        private DPObject pageObj;
        private boolean isBackgroud = false;
        private Bitmap bitmap;

        public static ScreenSlidePageFragment create(DPObject page) {
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_PAGE, page);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * ARG_CURRENT set to true is what later makes the fragment apply the bitmap as its loading
         * background.
         */
        public static ScreenSlidePageFragment create(DPObject page, Bitmap bitmap) {
            ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putParcelable(ARG_PAGE, page);
            args.putBoolean(ARG_CURRENT, true);
            args.putParcelable(ARG_BITMAP, bitmap);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pageObj = (DPObject) getArguments().getParcelable(ARG_PAGE);
            // getBoolean returns false when the key is absent, so fragments from the one-argument
            // create get isBackgroud false and no bitmap.
            isBackgroud = getArguments().getBoolean(ARG_CURRENT);
            bitmap = getArguments().getParcelable(ARG_BITMAP);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
            final View view = inflater.inflate(R.layout.checkin_photo_item, container, false);
            LoadingLayout loadingLayout = (LoadingLayout) view.findViewById(R.id.loadinglayout);
            loadingLayout.creatLoadingLayout(isBackgroud, true, true);
            loadingLayout.setImageUrl(pageObj.getString("Url"));
            view.findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The photo view is looked up at click time, so the save uses whatever image
                    // the view holds by then.
                    Utils.savePhotoToAlbum((NetworkImageView) view.findViewById(R.id.photo), view.getContext());
                    statisticsEvent("shopinfo5", "shopinfo5_photo_save", "", 0);

                }
            });
            // Only the fragment created with a bitmap sets it as the loading background.
            if (isBackgroud) {
                loadingLayout.setLoadingBackgruond(bitmap);
            }
            return view;
        }
    }
}
