package com.dianping.t;

/**
 * 直接使用该类中的DEBUG字段
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
