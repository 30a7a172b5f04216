package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream of a started program to its end, logging each line.
 */
public class StreamReader extends Thread {
	
	private InputStream mStream;
	
	public StreamReader(InputStream stream) {
		mStream = stream;
	}
	
	/**
	 * Runs until the program closes the stream, so that program doesn't block on a full pipe.
	 */
	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mStream));
			String line;
			while ((line = in.readLine()) != null) {
				InformationLogger.log(line);
			}
			in.close();
		} catch (IOException e) {
			ErrorLogger.log("Stream reading error", e);
		}
	}
}
