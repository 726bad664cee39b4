/*
 * Shared string keys plus a global login flag, isLogin, which starts false and any class can
 * change.
 */
package com.cyvolio.remotedownload.util;

public class Constant {
	public static final String USER_NAME = "userName";
	public static final String FROM_REG_PAGE = "fromRegPage";
	public static boolean isLogin = false;
}
