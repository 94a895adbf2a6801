/*
 * Holds the name of the app's MIPUSH_RECEIVE permission as a compile-time string constant.
 */
package com.dianping.t;

public final class Manifest {
	   public static final class permission {
		public static final java.lang.String MIPUSH_RECEIVE="com.dianping.t.permission.MIPUSH_RECEIVE";
	}
}
