package utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gives the texts of the program from messages.properties.
 */
public class Localizer {
	
	private Properties mMessages = new Properties();
	
	public Localizer() {
		try {
			// The resource name is relative to the utils package.
			InputStream in = Localizer.class.getResourceAsStream("messages.properties");
			mMessages.load(in);
			in.close();
		} catch (IOException e) {
			ErrorLogger.log("Messages could not be read", e);
		}
	}
	
	/**
	 * The text of key, the very same String object at each call.
	 */
	public String msg(String key) {
		return mMessages.getProperty(key);
	}
	
	/**
	 * The text of key with {0}, {1}, ... filled in with args.
	 */
	public String msg(String key, String... args) {
		String text = msg(key);
		for (int i = 0; i < args.length; i++) {
			// Every occurrence is replaced. For example, "{0} of {1}" with a, b gives "a of b".
			text = text.replace("{" + i + "}", args[i]);
		}
		return text;
	}
}
