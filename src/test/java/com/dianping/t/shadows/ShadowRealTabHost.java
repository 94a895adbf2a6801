package com.dianping.t.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's own TabHost shadow, which keeps tab specs in a list of its own and puts
 * the tab indicators into the TabHost instead of its TabWidget: with this one TabHost runs its real
 * code. Set for all tests in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
