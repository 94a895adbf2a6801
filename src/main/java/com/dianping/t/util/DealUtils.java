package com.dianping.t.util;

/** The same deal helpers under the name some screens use. */
public class DealUtils extends DealTypeUtils {
}
