/*
 * Names the result codes a response can carry: 100 to 105 for specific outcomes, and 200 for
 * failure.
 */
package com.ralmevex.me.define;

public class Response {

	public static final int OK = 100;
	public static final int Unknown = 101;
	public static final int Invalid_UID = 102;
	public static final int Timeout = 103;
	public static final int RF_Busy = 104;
	public static final int Internal_Error = 105;
	
	
	public static final int FAILED = 200;
}
