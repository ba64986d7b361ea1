/*
 * Groups integer error codes as public static fields, each named after its own value.
 */
package com.sdk.impression;

public final class ErrorCodes {
	public static int CODE_1300 = 1300;
	public static int CODE_1304 = 1304;
	public static int CODE_1305 = 1305;
	public static int CODE_1306 = 1306;
	public static int CODE_1307 = 1307;
	public static int CODE_1308 = 1308;
	public static int CODE_1309 = 1309;
	public static int CODE_1400 = 1400;
}
