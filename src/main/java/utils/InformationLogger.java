/*
 * Writes timestamped lines to log files in the Data.PATH folder. Both log overloads and
 * ErrorLogger end in append, which is synchronized so lines from concurrent threads are written
 * one at a time.
 */
package utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import data.Data;

/**
 * Appends dated lines to info.log in Data.PATH.
 */
public class InformationLogger {
	
	public static void log(String message) {
		append("info.log", message);
	}
	
	public static void log(String[] words) {
		StringBuilder line = new StringBuilder();
		for (String word : words) {
			// Words are joined with single spaces, so {"a", "b"} gives "a b"; an empty array logs
			// just the timestamp.
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		log(line.toString());
	}
	
	static synchronized void append(String logFile, String message) {
		try {
			FileWriter out = new FileWriter(new File(Data.PATH, logFile), true);
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + System.getProperty("line.separator"));
			out.close();
		} catch (IOException e) {
			// no log where Data.PATH can't be written
		}
	}
}
