package utils;

import javax.swing.UIManager;

/**
 * Sets the look and feel of the dialogs.
 */
public class LookAndFeelSetter {
	
	public static void setLookAndFeel(String className) {
		try {
			// A failure is only logged, and the current look and feel stays.
			UIManager.setLookAndFeel(className);
		} catch (Exception e) {
			ErrorLogger.log("Look and feel '" + className + "' could not be set", e);
		}
	}
}
