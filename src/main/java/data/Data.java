package data;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.UIManager;

import utils.ErrorLogger;
import utils.InformationLogger;
import utils.Localizer;
import utils.LookAndFeelSetter;
import utils.StreamReader;
import wtvcgui.utils.tasks.ScheduledTask;

/**
 * The settings of WinTVCap GUI and what the scheduler asks of them.
 */
public class Data {
	
	/** The folder of the settings and the data files. */
	public static String PATH = System.getProperty("user.dir");
	
	private static Properties properties = new Properties();
	
	public static boolean htpc;
	public static Color black = Color.black;
	public static String target;
	public static boolean remote;
	
	public static String jre = System.getProperty("java.home") + "\\bin\\javaw.exe";
	public static Localizer localizer = new Localizer();
	
	private static final Pattern SECONDS = Pattern.compile("-seconds:(\\d+)");
	
	static {
		// Runs once, when the class is loaded. Code that changes PATH later has to call
		// reloadProperties itself.
		reloadProperties(new File(PATH, "WinTVCap_GUI.set").getPath(), PATH);
	}
	
	/**
	 * Loads file (relative to dir unless absolute) in place of the current settings.
	 */
	public static void reloadProperties(String file, String dir) {
		File settingsFile = new File(file);
		if (!settingsFile.isAbsolute()) {
			settingsFile = new File(dir, file);
		}
		// A fresh Properties object is used, so keys from an earlier file don't carry over. When
		// the file can't be read, every getter falls back to its default.
		properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(settingsFile);
			properties.load(in);
			in.close();
		} catch (IOException e) {
			// no settings: the scheduler reports a missing WinTVCap_GUI.set itself
		}
		// htpc is set only for the exact value "true".
		htpc = getProperty("htpc", "false").equals("true");
		target = getProperty("target", "");
		// Any target setting makes remote true.
		remote = target.length() > 0;
	}
	
	public static String getProperty(String key) {
		return properties.getProperty(key);
	}
	
	public static String getProperty(String key, String def) {
		return properties.getProperty(key, def);
	}
	
	public static Color invert(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
	}
	
	/**
	 * The start of a jt.exe command line: the machine the tasks are scheduled on.
	 */
	public static String getTarget(String tvBrowserId, boolean noGui) {
		// For example, target tv gives "/sm \\tv ". The trailing space lets the next switch follow
		// directly.
		return target == null || target.length() == 0 ? "" : "/sm \\\\" + target + " ";
	}
	
	/**
	 * The end of a jt.exe command line: the account the jobs run with.
	 */
	public static String getUser() {
		String user = getProperty("user", "");
		// The password follows the user even when it is unset, as in "/sc user pw".
		return user.length() == 0 ? "" : "/sc " + user + " " + getProperty("password", "");
	}
	
	/**
	 * prog, then the words of line split at spaces outside double quotes.
	 * A quote behind a backslash stays as text, other quotes are dropped.
	 */
	public static String[] getSplittedCmdLine(String prog, String line) {
		ArrayList<String> words = new ArrayList<String>();
		words.add(prog);
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// A quote behind a backslash is kept as text, and so is the backslash. For example, a
			// "b c" d gives prog, a, b c, d.
			if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\')) {
				quoted = !quoted;
			} else if (c == ' ' && !quoted) {
				// Repeated spaces and empty quotes add no word.
				if (word.length() > 0) {
					words.add(word.toString());
				}
				word.setLength(0);
			} else {
				word.append(c);
			}
		}
		if (word.length() > 0) {
			words.add(word.toString());
		}
		return words.toArray(new String[words.size()]);
	}
	
	public static void setLookAndFeel() {
		String look = getProperty("l&f");
		LookAndFeelSetter.setLookAndFeel(look == null ? UIManager.getSystemLookAndFeelClassName() : look);
	}
	
	/**
	 * The names of the week days in the default locale, from Sunday or from Monday on.
	 */
	public static String[] getDays(boolean mondayFirst) {
		String[] names = new DateFormatSymbols().getWeekdays();
		String[] days = new String[7];
		for (int i = 0; i < days.length; i++) {
			// getWeekdays() has eight entries with Sunday at index 1. With mondayFirst, i = 0
			// gives names[2] (Monday) and i = 6 gives (7 % 7) + 1 = 1 (Sunday).
			days[i] = names[(mondayFirst ? i + 1 : i) % 7 + 1];
		}
		return days;
	}
	
	/**
	 * The jobs of the task scheduler, as jt.exe /se lists them.
	 */
	public static ArrayList<ScheduledTask> getTaskList(boolean noGui) {
		ArrayList<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
		String[] pro = getSplittedCmdLine(getProperty("path") + "\\resources\\jt.exe", getTarget(null, noGui) + "/se");
		try {
			InformationLogger.log(pro);
			Process p = Runtime.getRuntime().exec(pro, null, new File(getProperty("path")));
			// The error stream is drained on its own thread, so jt.exe can't stall on a full pipe
			// while stdout is read.
			new StreamReader(p.getErrorStream()).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			ScheduledTask task = null;
			String line;
			while ((line = in.readLine()) != null) {
				int split = line.indexOf('=');
				// "[JOB] " is 6 characters, which is why the name is taken with substring(6).
				if (line.startsWith("[JOB] ")) {
					task = new ScheduledTask();
					task.setTaskName(line.substring(6).trim());
					tasks.add(task);
				} else if (task != null && split != -1) {
					String key = line.substring(0, split).trim().toLowerCase();
					String value = line.substring(split + 1).trim();
					Matcher seconds = SECONDS.matcher(value);
					if (key.equals("type")) {
						task.setType(value);
					} else if (key.equals("typearguments") && value.indexOf(',') != -1) {
						task.setDaysOfWeek(value.substring(value.indexOf(',') + 1));
					} else if (key.equals("startdate")) {
						task.setStartDateString(value);
					} else if (key.equals("starttime")) {
						task.setStartTime(value);
					} else if (key.equals("parameters") && seconds.find()) {
						task.setDuration(Integer.parseInt(seconds.group(1)));
					}
				}
			}
			in.close();
			p.waitFor();
		} catch (Exception e) {
			// On any failure the tasks read so far are still returned.
			ErrorLogger.log("JT Task List Error", e);
		}
		return tasks;
	}
	
	public static int getTunerCount() {
		return Integer.parseInt(getProperty("tunerCount", "1"));
	}
	
	public static int getWarnTunerCount() {
		// Defaults to the tuner count. A value that isn't a number throws NumberFormatException.
		return Integer.parseInt(getProperty("warnTunerCount", String.valueOf(getTunerCount())));
	}
	
	/**
	 * Logs each scheduled task that overlaps as many other tasks as the warning is set for, or more.
	 */
	public static void checkForTaskCollison() {
		ArrayList<ScheduledTask> tasks = getTaskList(false);
		for (ScheduledTask task : tasks) {
			for (ScheduledTask other : tasks) {
				// A task is never compared with itself. Each task counts the others separately, so
				// an overlapping pair is counted once on each side.
				if (task != other) {
					task.checkForConflictsWith(other);
				}
			}
			// With warnTunerCount 1, a single overlap is enough to log.
			if (task.getConflictCount() >= getWarnTunerCount()) {
				InformationLogger.log("TASK COLLISION: '" + task.getTaskName() + "' overlaps " + task.getConflictCount() + " other tasks");
			}
		}
	}
}
