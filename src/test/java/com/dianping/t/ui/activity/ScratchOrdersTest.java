package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;

import android.view.View;
import android.view.ViewGroup;

import com.dianping.t.DebugTuanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class ScratchOrdersTest {
	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void scratch() throws Exception {
		login("token-1001");
		android.app.Activity c = open(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExpireDiscountListActivity.class));
		dump(c.getWindow().getDecorView(), "");
		System.out.println(texts(c));
	}
}
