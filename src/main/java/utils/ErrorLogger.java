package utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Appends dated lines, with the stack trace of the error, to error.log in Data.PATH.
 */
public class ErrorLogger {
	
	public static void log(String message, Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		// Goes to error.log with the same timestamp format and lock as info.log.
		InformationLogger.append("error.log", message + " " + trace);
	}
}
