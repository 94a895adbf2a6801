/*
 * Shows a dialog of extra filters built from navigation tags and returns the picks as a key:value
 * string. newInstance packs the tags and an initial string into arguments and shows the dialog at
 * once. onCreate parses that string into filterMap, and onCreateView builds one row per tag: a
 * toggle for a single option, or a three-column grid for several. Toggle and grid clicks edit
 * filterMap, keyed by each tag's EnName, and the submit button hands the sorted, joined map to the
 * listener before dismissing.
 */
package com.dianping.t.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.adapter.GridLinearyLayoutAdapter;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.GridLinearLayout;
import com.dianping.util.DPUtils;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtraFilterFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = ExtraFilterFragment.class.getSimpleName();
    private final static String INIT_PARAM = "initParam";
    private LinearLayout rootView;

    private ArrayList<DPObject> dpNaviTags;
    private Button submitButton;
    private ExtraFilterListener extraFilterListener;

    private LinearLayout contentView;
    /**
     * Maps a tag's EnName to the chosen option ID; seeded by initParam, edited by toggles and grid
     * clicks, and turned into the output by getFilterString.
     */
    private HashMap<String, String> filterMap = new HashMap<String, String>();
    /**
     * Rows added so far: one per toggle, plus each grid's row count.
     */
    private int rowCount;

    /**
     * Returns null and shows nothing when there are no navigations. Otherwise the dialog is
     * already shown on return; the listener is only read when submit is clicked, so setting it on
     * the returned fragment after this call still takes effect.
     */
    public static ExtraFilterFragment newInstance(FragmentActivity activity, DPObject[] navigations, String initParam) {
        if (navigations == null || navigations.length == 0)
            return null;

        ExtraFilterFragment fragment = new ExtraFilterFragment();

        Bundle args = new Bundle();
        args.putString(INIT_PARAM, initParam);

        ArrayList<DPObject> naviTags = new ArrayList<DPObject>();
        naviTags.addAll(Arrays.asList(navigations));
        args.putParcelableArrayList("naviTags", naviTags);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "extra_filter_dialog");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the list so that setupView's in-place reverse leaves the argument bundle's list
        // untouched.
        dpNaviTags = new ArrayList<DPObject>(getArguments().<DPObject>getParcelableArrayList("naviTags"));
        String initScreen = getArguments().getString(INIT_PARAM);
        // The initial string may carry a "screening=" prefix; e.g. "screening=a:1|b:2" becomes
        // "a:1|b:2".
        if (!TextUtils.isEmpty(initScreen) && initScreen.startsWith("screening=")) {
            initScreen = initScreen.substring("screening=".length());
        }
        initParam(initScreen);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.DialogFragment_Animation);
        getDialog().setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.extra_filter_layout, container, false);
        contentView = (LinearLayout) view.findViewById(R.id.content);

        // Content width is 400dp capped at 90% of the screen; e.g. on a 720px screen where 400dp
        // comes to 800px, the width is min(800, 648) = 648px.
        int width = Utils.dip2px(getActivity(), 400);
        int screenWidth = (int) (DPUtils.getScreenWidthPixels(getActivity()) * 0.9);
        int calcWidth = Math.min(width, screenWidth);

        contentView.getLayoutParams().width = calcWidth;

        rootView = (LinearLayout) view.findViewById(R.id.root_view);
        submitButton = (Button) view.findViewById(R.id.submit_extra);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit with no listener still dismisses the dialog.
                if (extraFilterListener != null) {
                    extraFilterListener.onSubmit(getFilterString());
                }
                dismiss();
            }
        });

        setupView();
        return view;
    }

    private void setupView() {
        // Tags are reversed and each row is inserted at index 0, so the rows end up in the
        // original order on screen.
        Collections.reverse(dpNaviTags);
        for (int i = 0; i < dpNaviTags.size(); i++) {
            DPObject naviTag = dpNaviTags.get(i);
            // Tags without options get no row.
            if (naviTag.getArray("Options") == null || naviTag.getArray("Options").length == 0) {
                continue;
            }
            // Inserts a divider above the row added just before, skipping the first tag processed
            // (the last in original order), so dividers sit between rows.
            if(i != 0) {
                rootView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.setting_item_divider_1, null, false), 0);
            }
            if (naviTag.getArray("Options").length == 1) {
                addSubToggleView(naviTag);
            } else {
                addSubTableView(naviTag);
            }
        }
    }

    private void addSubToggleView(DPObject naviTag) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.extra_filter_single_choice_item, rootView, false);
        ((ToggleButton) view.findViewById(R.id.toggle_switch)).setTag(naviTag);
        ((ToggleButton) view.findViewById(R.id.toggle_switch)).setOnCheckedChangeListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(naviTag.getArray("Options")[0].getString("Name"));
        // The listener is already set, so checking here fires onCheckedChanged, which rewrites the
        // map entry with the option's ID and replaces whatever value the initial string gave.
        if (filterMap.containsKey(naviTag.getString("EnName"))) {
            ((ToggleButton) view.findViewById(R.id.toggle_switch)).setChecked(true);
        }
        rootView.addView(view, 0);

        rowCount += 1;
    }

    private void addSubTableView(DPObject naviTag) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.extra_filter_table, rootView, false);
        ((TextView) view.findViewById(R.id.title)).setText(naviTag.getString("TagName"));
        // The grid starts with the tag's current map value highlighted, or "unlimited" when the
        // map has none.
        NaviTagAdapter naviTagAdapter = new NaviTagAdapter(naviTag, filterMap.get(naviTag.getString("EnName")));
        GridLinearLayout gridLinearLayout = ((GridLinearLayout) view.findViewById(R.id.navitag_table));
        gridLinearLayout.setAdapter(naviTagAdapter);
        rootView.addView(view, 0);

        rowCount += naviTagAdapter.getRowCounts();
    }


    /**
     * Logs the filter as it stands at dismissal, including after a cancel, without sending it to
     * the listener.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.i(TAG, "onDismiss screening = " + getFilterString());
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.i(TAG, "onCancel");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only toggles built by addSubToggleView carry a DPObject tag. Checking stores the single
        // option's ID under the tag's EnName; unchecking drops the key.
        if (buttonView.getTag() instanceof DPObject) {
            DPObject naviTag = (DPObject) buttonView.getTag();
            if (isChecked) {
                filterMap.put(naviTag.getString("EnName"), naviTag.getArray("Options")[0].getString("ID"));
            } else {
                filterMap.remove(naviTag.getString("EnName"));
            }
        }
    }


    /**
     * Feeds one tag's options into a three-column grid and keeps at most one button highlighted;
     * selectView holds the highlighted one.
     */
    private class NaviTagAdapter extends GridLinearyLayoutAdapter {
        private DPObject naviTag;
        private String defaultOption;
        private View selectView;

        public NaviTagAdapter(DPObject naviTag, String defaultOption) {
            this.naviTag = naviTag;

            this.defaultOption = defaultOption;
            // With no stored value, the option whose ID is "unlimited" (any case) starts
            // highlighted.
            if (TextUtils.isEmpty(defaultOption)) {
                this.defaultOption = "unlimited";
            }
        }

        @Override
        public int getCount() {
            return naviTag.getArray("Options").length;
        }

        @Override
        public Object getItem(int position) {
            return naviTag.getArray("Options")[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            DPObject pair = (DPObject) getItem(position);
            Button view = (Button) convertView;

            if (view == null) {
                view = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.extra_filter_table_item, parent, false);
            }

            view.setText(pair.getString("Name"));
            view.setTag(pair);
            // A recycled button may carry an old highlight, so it is cleared before the match
            // check below.
            view.setSelected(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DPObject pair = (DPObject) v.getTag();
                    defaultOption = pair.getString("ID");
                    // Picking "unlimited" removes the key, so this tag is left out of the output
                    // string.
                    if ("unlimited".equalsIgnoreCase(defaultOption)) {
                        filterMap.remove(naviTag.getString("EnName"));
                    } else {
                        filterMap.put(naviTag.getString("EnName"), defaultOption);
                    }

                    if (selectView != null) {
                        selectView.setSelected(false);
                    }
                    selectView = v;
                    selectView.setSelected(true);
                }
            });
            // Highlights the button matching the current choice and clears any earlier highlight.
            if (defaultOption.equalsIgnoreCase(pair.getString("ID"))) {
                if (selectView != null) {
                    selectView.setSelected(false);
                }
                selectView = view;
                selectView.setSelected(true);
            }
            return view;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public int getVerticalSpacing() {
            return 10;
        }

        @Override
        public int getHorizontalSpacing() {
            return 10;
        }

        /**
         * Rounds count/3 up: 7 options give 7/3 = 2, and 2*3 != 7, so 3 rows.
         */
        public int getRowCounts() {
            int rowCounts = getCount() / getColumnCount();
            if (getColumnCount() * rowCounts != getCount()) {
                rowCounts++;
            }
            return rowCounts;
        }
    }

    /**
     * Joins entries as key:value with '|' in key order and drops the trailing '|'; e.g. {b=2, a=1}
     * gives "a:1|b:2", and an empty map gives "".
     */
    private String getFilterString() {
        StringBuffer sf = new StringBuffer();
        for (Map.Entry<String, String> entry : sortFilterString()) {
            sf.append(entry.getKey()).append(":").append(entry.getValue()).append('|');
        }
        if (sf.length() > 0) {
            sf.deleteCharAt(sf.length() - 1);
        }
        return sf.toString();
    }

    /**
     * HashMap order is unspecified, so entries are sorted by key to keep the output stable.
     */
    private List<Map.Entry<String, String>> sortFilterString() {
        List<Map.Entry<String, String>> list =
                new ArrayList<Map.Entry<String, String>>(filterMap.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });
        return list;
    }

    /**
     * Splits the string at each '|' and each piece at ':', keeping only pieces with exactly two
     * parts; e.g. "a:1|b|c:3" stores a=1 and c=3.
     */
    private void initParam(String initParam) {
        if (TextUtils.isEmpty(initParam)) {
            return;
        }

        String[] arr = CollectionUtils.str2Array(initParam, "\\|");
        if (arr == null || arr.length == 0) {
            return;
        }
        for (String s : arr) {
            String[] subArr = CollectionUtils.str2Array(s, ":");
            if (subArr.length == 2) {
                filterMap.put(subArr[0], subArr[1]);
            }
        }
    }


    /**
     * Receives the joined filter string when submit is clicked.
     */
    public interface ExtraFilterListener {
        void onSubmit(String param);
    }

    public void setExtraFilterListener(ExtraFilterListener extraFilterListener) {
        this.extraFilterListener = extraFilterListener;
    }
}
