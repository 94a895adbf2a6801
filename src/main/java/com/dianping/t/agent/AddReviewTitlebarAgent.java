/*
 * Title-bar cell that starts and carries out posting of a review. Its post button first checks the
 * shared review for a star count and a score on every item, then broadcasts a post message. The
 * comment agent validates the text and answers with postConfirm. Only then does handleMessage
 * upload star, scores, content and rate id with the account token. The response handlers clear the
 * pending request and log a statistics event; on success they also close the screen and open a
 * result page.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.factory.WidgetFactory;

public class AddReviewTitlebarAgent extends AddReviewBaseAgent implements View.OnClickListener, MApiRequestHandler {

    private static final String POST_BTN = "Post";

    private MApiRequest postReviewRequest;

    public AddReviewTitlebarAgent(Object fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rightButton = WidgetFactory.createTitleText(activity, "发表");
        // The button registers this agent as its click listener under the key Post.
        getFragment().getTitleBar().addRightViewItem(rightButton, POST_BTN, this);
    }

    @Override
    public void onClick(View v) {
        DPObject review = review();
        if (review != null) {
            if (checkCommitStatus(review) == true) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("post", true);
                // A null target broadcasts to every agent, and the comment agent picks up the post
                // flag.
                dispatchMessage(bundle);
            }
        }
    }

    private boolean checkCommitStatus(DPObject dpReview) {
        boolean flag = false;
        int star = dpReview.getInt("TotalStar");
        if (star > 0) {
            // A null Items array passes. Any item whose ID is not a non-negative integer stops the
            // check with a toast naming that item.
            DPObject scores[] = dpReview.getArray("Items");
            if (scores != null) {
                for (DPObject group : scores) {
                    int score = -1;
                    try {
                        score = Integer.parseInt(group.getString("ID"));
                    } catch (Exception e) {
                    }
                    if (score < 0) {
                        Toast.makeText(getContext(), "请给商户的" + group.getString("Name") + "打分", Toast.LENGTH_SHORT).show();
                        return flag;
                    }
                }
            }
            flag = true;
        } else {
            Toast.makeText(getContext(), "请选择星级", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    @Override
    protected boolean handleMessage(Bundle msg) {
        boolean handled = false;
        boolean needPost = msg.getBoolean("postConfirm", false);

        // postConfirm arrives only through the comment agent's reply, after its length check
        // passed.
        if (needPost) {
            if (review() != null)
                postReview(review());
            handled = true;
        } else {
            handled = super.handleMessage(msg);
        }

        return handled;
    }

    private void postReview(DPObject review) {

        // A pending request blocks a second upload until a response clears it, so repeated taps
        // send only once.
        if (postReviewRequest == null) {
            String star = review.getInt("TotalStar") + "";
            String score = "";
            DPObject[] scores = review.getArray("Items");
            if (scores != null && scores.length > 0) {
                // IDs are joined with commas in item order: scores 4, 5 and 3 give "4,5,3", and no
                // items give an empty string.
                for (int i = 0; i < scores.length; i++) {
                    DPObject item = scores[i];
                    score += item.getString("ID");
                    if (i != scores.length - 1) {
                        score += ",";
                    }
                }
            }

            String content = review.getString("Content");
            String rateId = review.getInt("RateId") + "";

            String token = getAccount().token();
            postReviewRequest = mapiPost(this, "https://app.t.review-service.example/submitreviewgn.bin", "token", token, "star", star, "score", score, "content", content, "rateid", rateId);
            mapiService().exec(postReviewRequest, this);
            showProgressDialog("正在上传");
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        dismissDialog();
        // Only the pending post is handled. The request is cleared so the user can post again.
        if (request == postReviewRequest) {
            if (getContext() != null) {
                if (response.message() != null) {
                    Toast.makeText(getContext(), response.message().content(), Toast.LENGTH_SHORT).show();
                }
            }
            postReviewRequest = null;
            statisticsEvent("tuan", "tuan_review_publish", "失败", 0);
        }
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        dismissDialog();
        if (request == postReviewRequest) {
            postReviewRequest = null;
            statisticsEvent("tuan", "tuan_review_publish", "成功", 0);
            if (response.message() != null) {
                Toast.makeText(activity, response.message().content(), Toast.LENGTH_SHORT).show();
            }

            // The screen finishes before the result page starts. Any exception while building or
            // starting that intent is swallowed, so the finish still stands.
            activity.finish();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuanreviewresult"));
                intent.putExtra("dealtitle", review().getString("Title"));
                intent.putExtra("successmsg", ((DPObject) response.result()).getString("Content"));
                startActivity(intent);
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void onRequestProgress(MApiRequest request, int progress, int total) {
    }

    @Override
    public void onRequestStart(MApiRequest request) {
    }
}
