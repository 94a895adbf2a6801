/*
 * Declares an empty main method that does nothing when run.
 */
package com.alipay.android.app.pay;

public class UselessClass {
	public static void main(String args[]) {
		
	}
}
