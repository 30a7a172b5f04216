package data;

/**
 * A recording application that is set up in the settings.
 */
public class Application {
	
	private String mName;
	
	Application(String name) {
		mName = name;
	}
	
	/**
	 * Whether the recordings of this application are found by number.
	 */
	public boolean isFindFileNames() {
		// findFileNames is a comma-separated list; entries are trimmed and compared ignoring case.
		for (String name : Data.getProperty("findFileNames", "").split(",")) {
			if (name.trim().equalsIgnoreCase(mName)) {
				return true;
			}
		}
		return false;
	}
}
