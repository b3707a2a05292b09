/*
 * Sends messages to three native log methods. The Exception overloads tag each message with the
 * name of the method that called them, and log the exception's message and its full stack trace as
 * two separate entries.
 */
package com.dorberia.library;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Log {
	public native static void FYI(String msg);
	public native static void WTF(String msg);
	public native static void OMG(String msg);
	
	private static String nameOfInvokingFunction() {
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		// The name at index 4 is the right one only when an Exception overload is called directly
		// by the code being logged; any extra wrapper in between shifts which frame's name comes
		// back.
		return ste[4].getMethodName();
	}
	
	private static String exceptionStackTrace(Exception e) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		e.printStackTrace(ps);
		return baos.toString();
	}
	
	public static void FYI(Exception e) {
		String function = Log.nameOfInvokingFunction();
		Log.FYI("("+function+") "+e.getMessage());
		Log.FYI("("+function+") "+Log.exceptionStackTrace(e));
	}
	public static void WTF(Exception e) {
		String function = Log.nameOfInvokingFunction();
		Log.WTF("("+function+") "+e.getMessage());
		Log.WTF("("+function+") "+Log.exceptionStackTrace(e));
	}
	public static void OMG(Exception e) {
		String function = Log.nameOfInvokingFunction();
		Log.OMG("("+function+") "+e.getMessage());
		Log.OMG("("+function+") "+Log.exceptionStackTrace(e));
	}
}
