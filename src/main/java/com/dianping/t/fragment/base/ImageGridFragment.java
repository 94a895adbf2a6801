/*
 * Pairs a GridView with a private adapter that takes counts and items from the ImageWorkerAdapter
 * and lets an ImageFetcher fill each thumbnail by position. The worker adapter can be set before
 * or after onCreate: onCreate hands over whatever was set earlier, and setImageWorker passes it on
 * once the fetcher exists. The background id follows the same pattern, kept until the grid exists
 * and applied in onCreateView. The loading cell is a second view type, so recycled progress bars
 * and image views never mix.
 */
package com.dianping.t.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dianping.t.R;
import com.dianping.t.ui.fragment.BaseFragment;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;

/**
 * A grid of square thumbnails that an ImageFetcher loads by the URLs of the image worker adapter.
 * While the adapter is not at its end (isEnd), the grid ends in a loading cell, and showing that
 * cell asks the OnShouldLoadNextPageListener for the next page; a tap goes to onItemClick with the
 * thumbnail's index as id.
 */
public class ImageGridFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public interface OnShouldLoadNextPageListener {
        void onShouldLoadNextPage();
    }

    private ImageFetcher imageFetcher;
    private ImageWorker.ImageWorkerAdapter workerAdapter;
    private OnShouldLoadNextPageListener nextPageListener;
    private GridView gridView;
    private final ThumbAdapter adapter = new ThumbAdapter();
    private int backgroundResId;
    private int thumbSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Thumbnails are 100 dp in pixels, e.g. 200 px at density 2.0. The fetcher, the column
        // width and the cell height all use this size.
        thumbSize = (int) (100 * getResources().getDisplayMetrics().density);
        imageFetcher = new ImageFetcher(getActivity(), thumbSize);
        imageFetcher.setLoadingImage(R.drawable.placeholder_large);
        imageFetcher.setImageCache(ImageCache.findOrCreateCache(getActivity(), new ImageCache.ImageCacheParams("thumbs")));
        // workerAdapter is still null here if setImageWorker has not been called yet;
        // setImageWorker passes it on later.
        imageFetcher.setAdapter(workerAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new GridView(inflater.getContext());
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(thumbSize);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        if (backgroundResId != 0)
            gridView.setBackgroundResource(backgroundResId);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return gridView;
    }

    public void setImageWorker(ImageWorker.ImageWorkerAdapter workerAdapter) {
        this.workerAdapter = workerAdapter;
        if (imageFetcher != null)
            imageFetcher.setAdapter(workerAdapter);
        adapter.notifyDataSetChanged();
    }

    public void setOnShouldLoadNextPageListener(OnShouldLoadNextPageListener listener) {
        nextPageListener = listener;
    }

    public void setFastScrollEnabled(boolean enabled) {
        gridView.setFastScrollEnabled(enabled);
    }

    /** The grid's background, for a grid shown over another screen's content. */
    public void setBackgroundResourceId(int resId) {
        backgroundResId = resId;
        if (gridView != null)
            gridView.setBackgroundResource(resId);
    }

    public void notifyDatasetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private int size() {
        return workerAdapter == null ? 0 : workerAdapter.getSize();
    }

    private class ThumbAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra cell is counted while more pages remain, e.g. 20 thumbnails with isEnd
            // false give 21. With no worker adapter the count is 0.
            return workerAdapter == null ? 0 : workerAdapter.isEnd ? size() : size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < size() ? workerAdapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the loading cell and the thumbnail cells apart when views are
            // recycled, so the ImageView cast below only ever gets ImageViews.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < size() ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only thumbnails take taps; the loading cell ignores them.
            return position < size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= size()) {
                // The listener is called each time the loading cell is bound, which happens
                // whenever it comes into view.
                if (nextPageListener != null)
                    nextPageListener.onShouldLoadNextPage();
                // convertView here can only be a ProgressBar, since recycling follows
                // getItemViewType.
                return convertView != null ? convertView : new ProgressBar(parent.getContext());
            }
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Cells are as tall as thumbSize and as wide as the stretched column.
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize));
            }
            imageFetcher.loadImage(position, imageView);
            return imageView;
        }
    }
}
