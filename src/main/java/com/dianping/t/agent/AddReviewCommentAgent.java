/*
 * Text cell of the add-review screen where the user types the review body. On an unmarked update
 * it inflates the editor once, then loads the length limits and any existing content from the
 * shared review. Typing refreshes a counter that shows how many characters are still needed or how
 * many are left. When the titlebar broadcasts a post message, the text is validated and stored
 * trimmed in the review's Content. The same bundle is then sent to the titlebar agent with
 * postConfirm set, and that is what starts the upload.
 */
package com.dianping.t.agent;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

public class AddReviewCommentAgent extends AddReviewBaseAgent {

    private static final String CELL_COMMENT = "30Comment";
    
    private View rootView;
    private EditText editReviewText;
    private TextView numberTipText;
    /**
     * Limits start at 15 and 2000 and are replaced from the review in updateView. Both limits
     * count trimmed characters.
     */
    private int minTextLength = DEFAULT_MIN_LENGTH;
    private int maxTextLength = DEFAULT_MAX_LENGTH;
    private static final int DEFAULT_MIN_LENGTH = 15;
    private static final int DEFAULT_MAX_LENGTH = 2000;

    public AddReviewCommentAgent(Object host) {
        super(host);
    }

    @Override
    protected void onUpdateAgent(Bundle bundle) {
        super.onUpdateAgent(bundle);
        if (rootView == null) {
            initView();
        }
        updateView();
    }

    @Override
    protected boolean handleMessage(Bundle msg) {
        boolean handled = false;
        boolean needPublish = msg.getBoolean("post", false);
        // Any post message counts as handled even when validation fails, so a rejected post
        // neither uploads nor redraws this cell.
        if (needPublish) {
            String comment = editReviewText.getText().toString();
            if (checkTextNum(comment)) {
                // Content is stored trimmed, which matches the trimmed length that checkTextNum
                // measured.
                DPObject review = review().edit().putString("Content", editReviewText.getText().toString().trim()).generate();
                updateReview(review);
                // The incoming bundle is reused, so it still carries post and hasMsg. sendMessage
                // targets only the titlebar agent, whose handler checks postConfirm first.
                msg.putBoolean("postConfirm", true);
                sendMessage("tuanaddreview/titlebar", msg);
            }
            handled = true;
        } else {
            handled = super.handleMessage(msg);
        }

        return handled;
    }

    private void initView() {
        rootView = res.inflate(activity, R.layout.edittext_review, getParentView(), false);
        editReviewText = (EditText) rootView.findViewById(R.id.review_edt);
        numberTipText = (TextView) rootView.findViewById(R.id.number_tip);
        editReviewText.setHint("请写点评价吧，对其他网友帮助很大哦!");
        numberTipText.setText("还需" + minTextLength + "字");

        editReviewText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the scrolling parents from taking drags, so the multi-line editor can
                // scroll its own text. The tap handler in gestureDetector gives interception back.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        
        editReviewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After 100 ms, scrolls the page's ScrollView by its own measured height, moving
                // the page toward its bottom when the editor is tapped.
                editReviewText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrollview);
                        scroll.scrollTo(0, scroll.getMeasuredHeight());
                    }
                }, 100);
            }
        });
        
        editReviewText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setNumText(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        activity.findViewById(R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void updateView() {
        DPObject dpReview = review();
        if (dpReview != null) {
            minTextLength = dpReview.getInt("MinContentLength");
            // A non-positive MaxContentLength falls back to 2000. MinContentLength is used as
            // read, with no fallback.
            maxTextLength = dpReview.getInt("MaxContentLength") > 0 ? dpReview.getInt("MaxContentLength") : DEFAULT_MAX_LENGTH;
            editReviewText.setText(dpReview.getString("Content"));
            // Clearing and then re-adding keeps exactly one comment cell however often the agent
            // updates.
            removeAllCells();
            addCell(CELL_COMMENT, rootView);
        }
    }

    /**
     * Counts trimmed characters, capped at maxTextLength. With limits 15 and 2000, 6 characters
     * show 9 still needed, 20 show 1980 left, and 2100 show 0.
     */
    private void setNumText(String s) {
        int textNum = 0;
        if (s != null)
            if (s.trim().length() <= maxTextLength)
                textNum = s.trim().length();
            else
                textNum = maxTextLength;
        if (textNum >= minTextLength) {
            numberTipText.setText(String.valueOf(maxTextLength - textNum));

        } else if (textNum >= 0) {
            numberTipText.setText("还需" + (minTextLength - textNum) + "字");
        }
    }

    /**
     * Returns true only when the trimmed length lies between the limits, inclusive. Otherwise it
     * shows the error on the editor and as a toast.
     */
    private boolean checkTextNum(String text) {
        boolean flag = false;
        int length = text.trim().length();
        if (length < minTextLength) {
            showError("至少" + minTextLength + "个字");
        } else if (length > maxTextLength) {
            showError("已超过文字上限");
        } else {
            flag = true;
        }

        return flag;
    }

    private void showError(String error) {
        if (editReviewText != null) {
            editReviewText.setError(Html.fromHtml("<font color=#ff0000>" + error + "</font>"));
            editReviewText.requestFocus();
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Because onDown returns true, the content touch listener keeps receiving the rest of the
     * gesture. onSingleTapUp returns false, so the tap itself is not consumed.
     */
    private GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // The editor's grandparent may intercept touches again, which undoes the request
                // made when the editor was touched.
                editReviewText.getParent().getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        }
        
    });
}
