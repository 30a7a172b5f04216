/*
 * Runs ScheduleRecordTasks.scheduleTask and scheduleRebootTask end to end. Each test gets a fresh
 * folder prepared by stubs/setup.sh, and Data.PATH and the settings point at that folder. The
 * tests check the code in result[0], the message in result[1], and the job files, tasks .dat file
 * or registry.txt the run leaves behind. Dialog tests call scheduleTask on a background thread and
 * press buttons by their localized text while it waits.
 */
package schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import data.Data;
import wtvcgui.utils.tasks.ScheduledTask;

/**
 * Runs the scheduler in a new folder laid out by stubs/setup.sh, with the jt.exe and reg.exe stand-ins.
 */
class ScheduleRecordTasksTest {
	
	private Path dir;
	
	@BeforeEach
	void layOut() throws Exception {
		// under target/, not deleted after the test: a prestart job's jt.exe may still run when it ends
		dir = Files.createTempDirectory(Paths.get("target"), "run").toAbsolutePath();
		// The script must exit with 0; inheritIO passes its output to the test's output.
		assertEquals(0, new ProcessBuilder("bash", "stubs/setup.sh", dir.toString()).inheritIO().start().waitFor());
		// Set before reloading, since the loggers and the files read back resolve against
		// Data.PATH.
		Data.PATH = dir.toString();
		Data.reloadProperties("WinTVCap_GUI.set", Data.PATH);
	}
	
	/**
	 * Negative values give past dates, which the expired-time refusal needs.
	 */
	private static String day(int daysFromToday) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, daysFromToday);
		return ScheduledTask.ONLY_DATE_FORMAT.format(cal.getTime());
	}
	
	/** /create of a recording of half an hour tomorrow, with more arguments behind. */
	private static Object[] create(String name, String startTime, String... more) {
		// The task name also serves as the file name; the job is saved with underscores for
		// spaces, so Evening News becomes Evening_News.job.
		List<String> args = new ArrayList<String>(Arrays.asList("/create", "/taskname", name, "/application", "wintv2k",
				"/channel", "5", "/startdate", day(1), "/starttime", startTime, "/seconds", "1800", "/filename", name, "/quality", "high"));
		args.addAll(Arrays.asList(more));
		return ScheduleRecordTasks.scheduleTask(args.toArray(new String[0]));
	}
	
	private List<String> job(String name) throws Exception {
		return Files.readAllLines(dir.resolve("Tasks").resolve(name));
	}
	
	@Test
	void createWithoutDialogs() throws Exception {
		// With /nogui no dialog opens, so the call returns directly. The parameters line carries
		// priority 1 because no priority is given.
		Object[] result = create("Evening News", "20:15", "/nogui", "/type", "once");
		
		assertEquals(0, result[0]);
		assertTrue(result[1].toString().startsWith("[TRACE] Job 'Evening_News.job' saved"), result[1].toString());
		List<String> lines = job("Evening_News.job");
		assertTrue(lines.contains("parameters=-jar C:\\ReDeMPG_Starter.jar -application wintv2k -p 5 -startr:Evening_News -profile:high -seconds:1800 -pri 1"), lines.toString());
		assertTrue(lines.containsAll(Arrays.asList("type=Once", "startdate=" + day(1), "starttime=20:15")), lines.toString());
	}
	
	@Test
	void createWeeklyThroughTheDialogs() throws Exception {
		// Without /nogui the call waits on dialogs, so it runs on another thread while this one
		// presses the buttons in this order.
		CompletableFuture<Object[]> result = CompletableFuture.supplyAsync(() -> create("Evening News", "20:15"));
		click(Data.localizer.msg("schedule.shutdown"));
		click(Data.localizer.msg("schedule.hibernate"));
		click(Data.localizer.msg("schedule.weekly"));
		click("OK");
		click(Data.localizer.msg("schedule.std"));
		
		assertEquals(0, result.get(30, TimeUnit.SECONDS)[0]);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		List<String> lines = job("Evening_News.job");
		// The weekly job takes tomorrow's weekday letter; for example, Calendar day 3 (Tuesday)
		// gives index 2, T.
		assertTrue(lines.contains("typearguments=1," + "UMTWRFA".charAt(tomorrow.get(Calendar.DAY_OF_WEEK) - 1)), lines.toString());
		assertTrue(lines.contains("parameters=-jar C:\\ReDeMPG_Starter.jar -application wintv2k -p 5 -startr:Evening_News -profile:high -seconds:1800 /h -pri 1"), lines.toString());
	}
	
	/** Clicks the button of that text as soon as a dialog shows it. */
	private static void click(String text) throws Exception {
		// Polls up to 200 times, 100 ms apart (about 20 seconds), and clicks on the event thread
		// before failing the test.
		for (int tries = 0; tries < 200; tries++) {
			for (Window window : Window.getWindows()) {
				AbstractButton button = window.isShowing() ? find(window, text) : null;
				if (button != null) {
					SwingUtilities.invokeAndWait(button::doClick);
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("No dialog shows " + text);
	}
	
	/**
	 * Depth-first: a matching button wins before its children or later siblings are searched.
	 */
	private static AbstractButton find(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			AbstractButton button = c instanceof Container ? find((Container) c, text) : null;
			if (button != null) {
				return button;
			}
		}
		return null;
	}
	
	@Test
	void refusals() throws Exception {
		// With a non-numeric additionalWaitTime, a create that carries TV listing arguments
		// returns 1 and writes no tasks .dat file.
		Files.write(dir.resolve("WinTVCap_GUI.set"), "additionalWaitTime=abc\n".getBytes(), StandardOpenOption.APPEND);
		Data.reloadProperties("WinTVCap_GUI.set", Data.PATH);
		assertEquals(1, create("News", "20:15", "/nogui", "/id", "4711", "/tvbtitle", "News", "/tvbdate", day(1))[0]);
		assertFalse(Files.exists(dir.resolve("TV-Browser-Tasks.dat")));
		
		// Each refusal repeats one argument with a bad value. It must return 1, start with the
		// localized message, and save no job.
		assertRefused(create("News", "20:15", "/nogui", "/channel", "ARD"), "error.noNumber");
		assertRefused(create("News", "20:15", "/nogui", "/startdate", day(-1)), "error.timeExpired");
		assertRefused(create("News", "20:15", "/nogui", "/application", "vlc"), "error.noApp");
		
		Files.move(dir.resolve("WinTVCap_GUI.set"), dir.resolve("other.set"));
		assertRefused(create("News", "20:15", "/nogui", "/settings", dir.resolve("other.set").toString()), "error.noCfg");
		
		Files.delete(dir.resolve("C:\\resources\\jt.exe"));
		assertRefused(create("News", "20:15", "/nogui"), "error.nojt");
	}
	
	/**
	 * list gives null when Tasks does not exist; both null and an empty list mean no job was
	 * saved.
	 */
	private void assertRefused(Object[] result, String message) {
		assertEquals(1, result[0], message);
		assertTrue(result[1].toString().startsWith(Data.localizer.msg(message)), result[1].toString());
		String[] jobs = dir.resolve("Tasks").toFile().list();
		assertTrue(jobs == null || jobs.length == 0, message);
	}
	
	@Test
	void deleteWithoutDialogs() throws Exception {
		create("Evening News", "20:15", "/nogui", "/type", "once");
		Object[] result = ScheduleRecordTasks.scheduleTask(new String[]{"/delete", "/taskname", "Evening News", "/nogui"});
		
		assertEquals(0, result[0], result[1].toString());
		assertFalse(Files.exists(dir.resolve("Tasks").resolve("Evening_News.job")));
	}
	
	@Test
	void tvBrowserTasksFileKeepsTheOtherRecord() throws Exception {
		create("Noon News", "12:00", "/nogui", "/type", "once", "/id", "4710", "/tvbtitle", "Noon News");
		// Only the create carrying /tvbdate is checked here; it must return 128.
		assertEquals(128, create("Evening News", "20:15", "/nogui", "/type", "once", "/id", "4711", "/tvbtitle", "Evening News", "/tvbdate", day(1))[0]);
		// another process holds the lock on the file for two seconds
		Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
				ScheduleRecordTasksTest.class.getName(), new File(Data.PATH, "TV-Browser-Tasks.dat").toString()).start();
		// Reading 'l' waits until the child holds the lock, so this create meets a locked file and
		// must return 256.
		assertEquals('l', holder.getInputStream().read());
		assertEquals(256, create("Late Show", "23:00", "/nogui", "/type", "daily", "/id", "4712", "/tvbtitle", "Late Show", "/tvbdate", day(1))[0]);
		ScheduleRecordTasks.scheduleTask(new String[]{"/delete", "/taskname", "Evening News", "/nogui"});
		
		// The file must start with the ints 2 and 1, then hold only the Late Show record, in the
		// field order ScheduledProgram reads: the short, title, id and task file name.
		DataInputStream in = new DataInputStream(new FileInputStream(new File(Data.PATH, "TV-Browser-Tasks.dat")));
		assertEquals(2, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(256, in.readShort());
		assertEquals(Arrays.asList("Late Show", "4712", "Late_Show"), Arrays.asList(in.readUTF(), in.readUTF(), in.readUTF()));
		in.close();
	}
	
	/** Locks the file args[0] for two seconds, if it can. */
	public static void main(String[] args) throws Exception {
		// Runs in a second JVM so that another process owns the lock. tryLock returns null when
		// another program holds an overlapping lock; the lock ends when the file closes.
		RandomAccessFile file = new RandomAccessFile(args[0], "rw");
		System.out.println(file.getChannel().tryLock() != null ? "locked" : "busy");
		Thread.sleep(2000);
		file.close();
	}
	
	@Test
	void overlappingCreateWithoutDialogsReturnsFive() throws Exception {
		// Tomorrow the two tasks overlap from 20:30 to 20:45; the second task is still saved, with
		// code 5.
		create("Evening News", "20:15", "/nogui", "/type", "once");
		Object[] result = create("Late News", "20:30", "/nogui", "/type", "once");
		
		assertEquals(5, result[0]);
		assertTrue(Files.exists(dir.resolve("Tasks").resolve("Late_News.job")));
	}
	
	@Test
	void rebootTaskGoesToRunOnce() throws Exception {
		System.setProperty("os.version", "6.1");
		Object[] result = ScheduleRecordTasks.scheduleRebootTask(new String[]{"/reboottask", "/n", "2",
				"-application", "wintv2k", "-p", "5", "-startr:News", "-seconds:600"}, 7);
		
		assertEquals(0, result[0]);
		// The arguments after /n 2 pass unchanged into a single RunOnce line behind the quoted
		// Data.jre.
		assertEquals(Arrays.asList("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce\\runAfterReboot_72=\"" + Data.jre
				+ "\" -jar C:\\ReDeMPG_Starter.jar -application wintv2k -p 5 -startr:News -seconds:600"),
				Files.readAllLines(dir.resolve("C:").resolve("resources").resolve("registry.txt")));
	}
}
