package data;

/**
 * The recording applications that are set up in the settings (key applications).
 */
public class ApplicationManager {
	
	private static ApplicationManager instance = new ApplicationManager();
	
	private ApplicationManager() {}
	
	public static ApplicationManager getInstance() {
		return instance;
	}
	
	/**
	 * The application of that name, in any case, or null when none is set up.
	 */
	public Application getApplicationForName(String name) {
		for (String application : Data.getProperty("applications", "").split(",")) {
			if (application.trim().equalsIgnoreCase(name)) {
				// Returns the trimmed name as written in the settings, not the case of the name
				// that was asked for.
				return new Application(application.trim());
			}
		}
		return null;
	}
}
