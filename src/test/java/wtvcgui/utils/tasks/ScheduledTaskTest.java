/*
 * Checks ScheduledTask.checkForConflictsWith with tasks dated relative to today, reading the
 * conflict count after one check for combinations of once, daily and weekly tasks.
 */
package wtvcgui.utils.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class ScheduledTaskTest {
	
	/** A task of that type (0 once, 1 weekly, 2 daily) from days from today on, at time for half an hour. */
	private static ScheduledTask task(int type, String days, int daysFromToday, String time) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, daysFromToday);
		ScheduledTask task = new ScheduledTask();
		task.setType(type);
		task.setDaysOfWeek(days);
		task.setStartDateString(ScheduledTask.ONLY_DATE_FORMAT.format(cal.getTime()));
		task.setStartTime(time);
		task.setDuration(1800);
		return task;
	}
	
	private static int conflicts(ScheduledTask task, ScheduledTask other) {
		task.checkForConflictsWith(other);
		return task.getConflictCount();
	}
	
	@Test
	void conflictsOnSharedDaysAndTimes() {
		// Calendar days run from 1 (Sunday) to 7, so (day + 2) % 7 indexes the letter three days
		// ahead: Friday, day 6, gives index 1, M (Monday).
		String inThreeDays = String.valueOf("UMTWRFA".charAt((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 2) % 7));
		String notInThreeDays = "UMTWRFA".replace(inThreeDays, "");
		
		assertEquals(1, conflicts(task(0, "", 1, "20:00"), task(0, "", 1, "20:29")));
		assertEquals(0, conflicts(task(0, "", 1, "20:00"), task(0, "", 1, "20:30")));
		assertEquals(0, conflicts(task(0, "", 1, "20:00"), task(0, "", 2, "20:00")));
		// The daily task from tomorrow runs at 20:15 on day 5, inside the once task's 20:00 to
		// 20:30; starting from day 6, it never meets that task.
		assertEquals(1, conflicts(task(2, "", 1, "20:15"), task(0, "", 5, "20:00")));
		assertEquals(0, conflicts(task(2, "", 6, "20:15"), task(0, "", 5, "20:00")));
		assertEquals(1, conflicts(task(0, "", 3, "20:00"), task(1, inThreeDays, 1, "20:10")));
		assertEquals(0, conflicts(task(0, "", 3, "20:00"), task(1, notInThreeDays, 1, "20:10")));
		assertEquals(1, conflicts(task(1, inThreeDays, 1, "23:50"), task(2, "", 20, "00:10")));
	}
}
