/*
 * Shows a rotating banner of DPObject cells and opens a cell's link on tap. setBanner stores the
 * cells, resets the index and posts the view itself as a Runnable. run() then advances the index
 * and reposts, so turning repeats until setBanner is called again or the view is detached. onClick
 * reads the same index through currentCell, so a tap acts on whichever cell is on show, and the
 * optional OnBannerClickGA hook hears of it before the link is opened.
 */
package com.dianping.t.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.widget.NetworkImageView;

import java.net.URLEncoder;

/**
 * Operation banner: shows the image of one "Cell" at a time, turning to the next every few
 * seconds. A tap opens the cell's link (CellType 3: a web page, otherwise a dptuan address); the
 * close button is shown on demand.
 */
public class BannerView extends FrameLayout implements View.OnClickListener, Runnable {

    /**
     * Told of the tapped cell before its link is opened, and only for cells whose Extra is not
     * empty.
     */
    public interface OnBannerClickGA {
        void onBannerClick(DPObject cell);
    }

    /**
     * Milliseconds between turns, used both for the first post in setBanner and for each repost in
     * run().
     */
    static final int TURN_DELAY = 5000;

    private final NetworkImageView image;
    private final ImageView btnClose;
    /**
     * The cells to rotate through and the index of the one on show. The index stays below
     * cells.length because setBanner resets it to 0 and run() wraps it.
     */
    private DPObject[] cells;
    private int index;
    private OnBannerClickGA clickGA;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new NetworkImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setOnClickListener(this);
        // The image is 80dp tall: the dp count times the screen density gives pixels, e.g. 80 ×
        // 2.0 = 160 px.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (80 * getResources().getDisplayMetrics().density)));
        btnClose = new ImageView(context);
        btnClose.setImageResource(R.drawable.announcement_close);
        btnClose.setVisibility(View.GONE);
        // The close button sits over the top-right corner of the image and stays hidden until
        // showCloseBtn.
        addView(btnClose, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void setBtnOnCloseListener(View.OnClickListener listener) {
        btnClose.setOnClickListener(listener);
    }

    public void setOnBannerClickGA(OnBannerClickGA l) {
        clickGA = l;
    }

    public void showCloseBtn() {
        btnClose.setVisibility(View.VISIBLE);
    }

    public void setBanner(DPObject[] cells) {
        this.cells = cells;
        index = 0;
        // Any pending turn is dropped first, so a second setBanner neither leaves two rotations
        // running nor lets a turn index into the old array.
        removeCallbacks(this);
        if (cells == null || cells.length == 0)
            return;
        image.setImage(cells[0].getString("ImageUrl"));
        // A single cell never rotates; only two or more start the timer.
        if (cells.length > 1)
            postDelayed(this, TURN_DELAY);
    }

    /** The cell on show, or null. */
    private DPObject currentCell() {
        return cells == null || cells.length == 0 ? null : cells[index];
    }

    @Override
    public void run() {
        // Wraps around: with 3 cells the index goes 0, 1, 2, 0 and so on.
        index = (index + 1) % cells.length;
        image.setImage(cells[index].getString("ImageUrl"));
        // Reposting keeps the cycle alive; nothing but removeCallbacks stops it.
        postDelayed(this, TURN_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the cycle so the posted Runnable no longer fires for a detached view.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        DPObject cell = currentCell();
        // A cell with no Extra ignores the tap, and the hook is not called.
        if (cell == null || TextUtils.isEmpty(cell.getString("Extra")))
            return;
        if (clickGA != null)
            clickGA.onBannerClick(cell);
        String url = cell.getString("Extra").trim();
        try {
            if (cell.getInt("CellType") == 3)
                url = "dptuan://web?url=" + URLEncoder.encode(url, "utf-8");
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No activity handles the address, so a short toast appears instead of a crash.
            Toast.makeText(getContext(), "非法链接", Toast.LENGTH_SHORT).show();
        } catch (java.io.UnsupportedEncodingException e) {
        }
    }
}
