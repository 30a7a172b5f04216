package wtvcgui.utils.tasks;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One recording task of the task scheduler.
 */
public class ScheduledTask {
	
	/**
	 * These formats are shared. SimpleDateFormat keeps state, so use each from one thread at a
	 * time.
	 */
	public static final DateFormat ONLY_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	public static final DateFormat ONLY_TIME_FORMAT = new SimpleDateFormat("HH:mm");
	
	/**
	 * Indexes 0, 1 and 2 match setType(int) and isOnce, isWeekly and isDaily.
	 */
	private static final String[] TYPES = {"Once", "Weekly", "Daily"};
	/** The jt.exe letters of the days, in the order of Calendar's days (Sunday first). */
	private static final String DAY_LETTERS = "UMTWRFA";
	
	private String mTaskName = "", mApplicationName = "", mChannel = "", mStartTime = "", mStartDateString = "";
	private String mFileName = "", mQuality = "", mTvBrowserId = null, mTvBrowserTitle = "", mType = "", mDaysOfWeek = "";
	/**
	 * mDuration is in seconds. mPriority starts at 1.
	 */
	private int mDuration, mPriority = 1, mConflictCount;
	private boolean mUsingAutoChannel, mDemux, mHibernate, mShutdown, mReboot, mNoReboot, mNoExtraRun;
	
	public String getTaskName() {
		return mTaskName;
	}
	
	public void setTaskName(String taskName) {
		mTaskName = taskName;
	}
	
	public String getApplicationName() {
		return mApplicationName;
	}
	
	public void setApplicationString(String applicationName) {
		mApplicationName = applicationName;
	}
	
	public String getChannel() {
		return mChannel;
	}
	
	public void setChannelString(String channel) {
		mChannel = channel;
	}
	
	public void setChannelForAutoChannel(String channel) {
		mChannel = channel;
		mUsingAutoChannel = true;
	}
	
	public boolean isUsingAutoChannel() {
		return mUsingAutoChannel;
	}
	
	public String getStartTimeString() {
		return mStartTime;
	}
	
	public void setStartTime(String startTime) {
		mStartTime = startTime;
	}
	
	public String getStartDateString() {
		return mStartDateString;
	}
	
	public void setStartDateString(String startDate) {
		mStartDateString = startDate;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public void setFileName(String fileName) {
		mFileName = fileName;
	}
	
	public String getQuality() {
		return mQuality;
	}
	
	public void setQuality(String quality) {
		mQuality = quality;
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	/** The duration in seconds. */
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	public int getPriority() {
		return mPriority;
	}
	
	public void setPriority(int priority) {
		mPriority = priority;
	}
	
	public String getTvBrowserId() {
		return mTvBrowserId;
	}
	
	public void setTvBrowserId(String tvBrowserId) {
		mTvBrowserId = tvBrowserId;
	}
	
	public String getTvBrowserTitle() {
		return mTvBrowserTitle;
	}
	
	public void setTvBrowserTitle(String tvBrowserTitle) {
		mTvBrowserTitle = tvBrowserTitle;
	}
	
	/** The days as jt.exe letters: U Sunday, M, T, W, R Thursday, F, A Saturday. */
	public String getDaysOfWeek() {
		return mDaysOfWeek;
	}
	
	public void setDaysOfWeek(String daysOfWeek) {
		mDaysOfWeek = daysOfWeek;
	}
	
	public boolean isDemuxSet() {
		return mDemux;
	}
	
	public void setDemux(boolean demux) {
		mDemux = demux;
	}
	
	public boolean isHibernateSet() {
		return mHibernate;
	}
	
	public void setHibernate(boolean hibernate) {
		mHibernate = hibernate;
	}
	
	public boolean isShutdownSet() {
		return mShutdown;
	}
	
	public void setShutdown(boolean shutdown) {
		mShutdown = shutdown;
	}
	
	public boolean isRebootSet() {
		return mReboot;
	}
	
	public void setReboot(boolean reboot) {
		mReboot = reboot;
	}
	
	public boolean isNoRebootSet() {
		return mNoReboot;
	}
	
	public void setNoReboot(boolean noReboot) {
		mNoReboot = noReboot;
	}
	
	public boolean isNoExtraRunSet() {
		return mNoExtraRun;
	}
	
	public void setNoExtraRun(boolean noExtraRun) {
		mNoExtraRun = noExtraRun;
	}
	
	/** Once, Weekly or Daily, in any case; other values leave the type as it is. */
	public void setType(String type) {
		for (String name : TYPES) {
			if (name.equalsIgnoreCase(type)) {
				// At most one name can match ignoring case, so no break is needed.
				mType = name;
			}
		}
	}
	
	/** 0 once, 1 weekly, 2 daily. */
	public void setType(int type) {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		mType = TYPES[type];
	}
	
	/** Once, Weekly, Daily, or "" when unset. */
	public String getType() {
		return mType;
	}
	
	public boolean isOnce() {
		return mType.equals(TYPES[0]);
	}
	
	public boolean isWeekly() {
		return mType.equals(TYPES[1]);
	}
	
	public boolean isDaily() {
		return mType.equals(TYPES[2]);
	}
	
	public boolean isUnset() {
		return mType.length() == 0;
	}
	
	/** The start (date and time) in milliseconds. */
	public long getStartDateValue() throws ParseException {
		// Parses the date as MM/dd/yyyy and the time as HH:mm, in the default time zone. An unset
		// or malformed date or time throws ParseException.
		return new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(mStartDateString + " " + mStartTime).getTime();
	}
	
	/** [0]: the Calendar day of week of the start (today's when the start is no date). */
	public Integer[] getStartDay() {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTimeInMillis(getStartDateValue());
		} catch (ParseException e) {}
		return new Integer[]{cal.get(Calendar.DAY_OF_WEEK)};
	}
	
	/** The Calendar days of the days of week, or null when none are set. */
	public Integer[] getCalendarDaysOfWeek() {
		ArrayList<Integer> days = new ArrayList<Integer>();
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			if (isOnDay(day)) {
				days.add(day);
			}
		}
		return days.isEmpty() ? null : days.toArray(new Integer[days.size()]);
	}
	
	/** Whether the days of week hold that Calendar day. */
	private boolean isOnDay(int calendarDay) {
		// calendarDay runs from 1 (Sunday) to 7. For example, 5 gives 'R'.
		return mDaysOfWeek.indexOf(DAY_LETTERS.charAt(calendarDay - 1)) != -1;
	}
	
	public int getConflictCount() {
		return mConflictCount;
	}
	
	/**
	 * Counts other as a conflict when the recordings of the two tasks overlap on any day.
	 */
	public void checkForConflictsWith(ScheduledTask other) {
		try {
			// both repeat each week at the latest: a week after the later start holds any overlap
			long longest = Math.max(mDuration, other.mDuration) * 1000L;
			// The window starts one longest duration before the later start. That catches a run
			// that began earlier and is still going, such as a daily 23:50 start overlapping a
			// 00:10 start.
			long from = Math.max(getStartDateValue(), other.getStartDateValue()) - longest;
			// The window is 8 days plus twice the longest duration. With 30 minutes that is 8 days
			// and 60 minutes.
			long until = from + 8 * 24 * 3600000L + 2 * longest;
			for (long start : getStarts(from, until)) {
				for (long otherStart : other.getStarts(from, until)) {
					// The intervals are half-open: a run ending at 20:30 doesn't conflict with one
					// starting at 20:30.
					if (Math.max(start, otherStart) < Math.min(start + mDuration * 1000L, otherStart + other.mDuration * 1000L)) {
						mConflictCount++;
						// Each other task is counted at most once per call. Calling this again for
						// the same pair counts it again.
						return;
					}
				}
			}
		} catch (ParseException e) {}
	}
	
	/**
	 * The starts of the recordings of this task from from up to until.
	 */
	private ArrayList<Long> getStarts(long from, long until) throws ParseException {
		ArrayList<Long> starts = new ArrayList<Long>();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getStartDateValue());
		// Walks day by day from the task's own start. Starts before from are skipped, not added.
		while (cal.getTimeInMillis() <= until) {
			// Weekly tasks count only on their letters. Once and daily tasks count on every step.
			if (cal.getTimeInMillis() >= from && (!isWeekly() || isOnDay(cal.get(Calendar.DAY_OF_WEEK)))) {
				starts.add(cal.getTimeInMillis());
			}
			// A once task, or a task with no type, gives at most its own start.
			if (!isDaily() && !isWeekly()) {
				break;
			}
			// Adding a calendar day keeps the wall-clock time across daylight saving changes.
			cal.add(Calendar.DATE, 1);
		}
		return starts;
	}
}
