package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

import java.util.ArrayList;

/**
 * The text form of a shop's "网友推荐" dishes, shown instead of the dish photos where images are
 * not loaded: one row per dish of the shop's DishTags ("name,count|…"), with its recommend count.
 */
public class DishTextFragment extends BaseFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setTitle("网友推荐");
    }

    @Override
    protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
        DPObject shop = getArguments().getParcelable("shop");
        ArrayList<String> rows = new ArrayList<String>();
        for (String tag : shop.getString("DishTags").split("\\|")) {
            int comma = tag.lastIndexOf(',');
            if (comma > 0)
                rows.add(tag.substring(0, comma) + "  " + tag.substring(comma + 1) + "人推荐");
            else if (tag.trim().length() > 0)
                rows.add(tag.trim());
        }
        ListView list = new ListView(inflater.getContext());
        list.setBackgroundResource(R.drawable.common_main_bg);
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), R.layout.simple_list_item_18, android.R.id.text1, rows));
        return list;
    }
}
