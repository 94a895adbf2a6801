package com.dianping.t.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** With {@link ShadowRealTabHost}: a tab spec runs its real code. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
