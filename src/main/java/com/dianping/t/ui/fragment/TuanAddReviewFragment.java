/*
 * Shows a form for writing a review, built from cell agents that read a review profile object. The
 * profile comes from saved state, from the "review" argument, or else is fetched from the server
 * using the "rateid" argument. A missing or zero rateid closes the activity instead. While the
 * fetch runs, a loading view appears only if it takes over a second, and a failure shows a retry
 * view. Once the profile is present, dispatchCellChanged(null) lets the agents render it.
 */
package com.dianping.t.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.loader.CellAgent;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.agent.AddReviewCommentAgent;
import com.dianping.t.agent.AddReviewRateAgent;
import com.dianping.t.agent.AddReviewTagAgent;
import com.dianping.t.agent.AddReviewTitleAgent;
import com.dianping.t.agent.AddReviewTitlebarAgent;
import com.dianping.t.util.Utils;
import com.dianping.widget.LoadingErrorView;

import java.util.HashMap;
import java.util.Map;

public class TuanAddReviewFragment extends TuanAgentFragment implements MApiRequestHandler {

    /**
     * The review profile the agents display; null until it is restored, passed in or fetched.
     */
    private DPObject dpReviewProfile;
    /**
     * The pending fetch. It is non-null only while a request is outstanding, which blocks
     * duplicate requests and lets the callbacks ignore any other request.
     */
    private MApiRequest loadReviewRequest;
    private View loadingView;
    private View errorView;
    /**
     * Set once a profile is present, so onResume stops starting the fetch.
     */
    private boolean reviewRetrived;
    private int rateId;
    private LinearLayout rootView;

    /**
     * Posted with a one-second delay so fast responses never flash the loading view. It is removed
     * when the request ends or the fragment is destroyed.
     */
    private Runnable showLoadRunnable = new Runnable() {

        @Override
        public void run() {
            if (loadingView != null)
                loadingView.setVisibility(View.VISIBLE);
        }

    };

    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lookup order is saved state first, then the "review" argument, then a fetch by rateid.
        if (savedInstanceState != null) {
            dpReviewProfile = savedInstanceState.getParcelable("review");
        }
        if (dpReviewProfile == null) {
            dpReviewProfile = getObjectParam("review");
        }
        if (dpReviewProfile == null) {
            rateId = getIntParam("rateid", 0);
            // getIntParam is given 0 as its default, so an absent rateid and an explicit 0 both
            // end here.
            if (rateId == 0) {
                Toast.makeText(getActivity(), "参数传递有误", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                loadReviewProfile(rateId);
            }
        } else {
            reviewRetrived = true;
        }
    }

    private void loadReviewProfile(int rateId) {
        // onCreate starts the fetch and onResume calls this again before it completes, so this
        // guard lets only the first call send a request.
        if (loadReviewRequest == null) {
            String url = "https://api.example/createreviewgn.bin?";
            StringBuilder param = new StringBuilder();
            param.append("rateid=").append(rateId);
            param.append("&cityid=").append(cityId());
            String token = accountService().token();
            // The token is appended only when present; rateid 12 in city 1 without a token gives
            // "rateid=12&cityid=1".
            if (token != null) {
                param.append("&token=").append(token);
            }
            url = url + param.toString();
            // Caching is disabled, so each attempt, including a retry, goes to the server.
            loadReviewRequest = BasicMApiRequest.mapiGet(url, CacheType.DISABLED);
            mapiService().exec(loadReviewRequest, this);
            handler.postDelayed(showLoadRunnable, 1000);
        }
    }

    public DPObject review() {
        return dpReviewProfile;
    }

    public void setReview(DPObject review) {
        // A value that is not a "ReviewProfile" object is ignored, leaving the current profile
        // unchanged.
        if (Utils.isDPObjectof(review, "ReviewProfile")) {
            dpReviewProfile = review;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_agent_container, container, false);
        rootView = (LinearLayout) view.findViewById(R.id.content);
        rootView.setBackgroundResource(R.drawable.main_background);
        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        // Agents add their cells into this content layout.
        setAgentContainerView(rootView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the profile is already known the agents render now; otherwise onRequestFinish
        // triggers the render.
        if (dpReviewProfile != null) {
            dispatchCellChanged(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!reviewRetrived) {
            loadReviewProfile(rateId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(showLoadRunnable);
        // Clearing the request makes any late callback fail the identity check and do nothing.
        loadReviewRequest = null;
    }

    @Override
    protected Map<String, Class<? extends CellAgent>> generaterDefaultAgent() {
        // Each key names one section of the form and maps it to the agent class that builds that
        // section.
        Map<String, Class<? extends CellAgent>> agents = new HashMap<String, Class<? extends CellAgent>>();
        agents.put("tuanaddreview/titlebar", AddReviewTitlebarAgent.class);
        agents.put("tuanaddreview/title", AddReviewTitleAgent.class);
        // 评级
        agents.put("tuanaddreview/rate", AddReviewRateAgent.class);
        agents.put("tuanaddreview/comment", AddReviewCommentAgent.class);
        // 标签
        agents.put("tuanaddreview/tag", AddReviewTagAgent.class);
        return agents;
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (req == loadReviewRequest) {
            // Clearing the request lets the retry callback pass the guard in loadReviewProfile and
            // send a new request.
            loadReviewRequest = null;
            String errorMsg = "请求失败，请稍后再试";
            // The server's message replaces the default text only while attached and when the
            // response carries one.
            if (getActivity() != null && resp.message() != null) {
                errorMsg = resp.message().content();
            }
            handler.removeCallbacks(showLoadRunnable);
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            if (errorView instanceof LoadingErrorView) {
                LoadingErrorView lev = (LoadingErrorView) errorView;
                lev.setCallBack(new LoadingErrorView.LoadRetry() {
                    @Override
                    public void loadRetry(View v) {
                        errorView.setVisibility(View.GONE);
                        loadReviewProfile(rateId);
                    }
                });
            }
            TextView tv = (TextView) errorView.findViewById(android.R.id.text1);
            tv.setText(errorMsg);
        }
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        if (req == loadReviewRequest) {
            handler.removeCallbacks(showLoadRunnable);
            loadingView.setVisibility(View.GONE);
            dpReviewProfile = (DPObject) resp.result();
            loadReviewRequest = null;
            // Marking the profile as retrieved stops later onResume calls from fetching again.
            reviewRetrived = true;
            dispatchCellChanged(null);
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int done, int total) {
    }

}
