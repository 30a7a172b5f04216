/*
 * Turns command-line switches into a ScheduledTask and creates or deletes a Windows scheduled job
 * that runs the starter jar on the system drive. When a GUI is allowed, it first walks the user
 * through modal Swing dialogs. The call path is schedule, then the type/priority dialog, then
 * setPriority, then nextStep, which leads to the days dialog, the restart dialog or straight to
 * runJt. Each modal dialog blocks until an action handler or a cancel sets mGoOn and disposes it.
 * After a successful run, runJt updates the shared task data file under a file lock, touches a
 * change marker and creates or deletes the optional prestart job. Results travel in mExitValue and
 * mExitText, which the static entry points return and the public constructors print before
 * exiting.
 */
package schedule;

import data.Application;
import data.ApplicationManager;
import data.Data;
import data.ScheduledProgram;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import utils.ErrorLogger;
import utils.InformationLogger;
import utils.LookAndFeelSetter;
import utils.StreamReader;
import utils.WinPower;

import wtvcgui.utils.tasks.ScheduledTask;

/**
 * Serves as its own window, action and focus listener, so dialog buttons, window closing and focus
 * changes all write back into this instance's task and result fields.
 */
public class ScheduleRecordTasks extends WindowAdapter implements ActionListener, FocusListener {
	
	/**
	 * Values of mScheduleType; because the field starts at 0, a command line with neither /create
	 * nor /delete is treated as CREATE.
	 */
	private static final int CREATE = 0;
    private static final int DELETE = 1;
    
	/**
	 * Result code: 0 while nothing failed, 1 on errors, 3 when the user cancels, 5 when the tuner
	 * warning is hit without a GUI; calculateType may later rewrite it.
	 */
	private int mExitValue = 0;
	private JDialog dialog;
	private JCheckBox[] days;
	private Dimension screenSize;
	private JCheckBox demuxBox, hibernateBox, shutdownBox;
	private JRadioButton[] typeButtons, restartButtons;
	private JCheckBox[] priorityBoxes;
	/**
	 * target is the prefix placed before scheduler commands; tvbdate holds the /tvbdate value,
	 * split on "/" as month, day, year.
	 */
	private String target = "", tvbdate = "";
	/**
	 * no_gui comes from /nogui and suppresses all dialogs; mRunning is cleared by the output
	 * reader thread in runJt once the helper's output ends.
	 */
	private boolean no_gui = false, mRunning;
	
	/**
	 * Millisecond budget runJt waits for the helper's output before it reads the exit code.
	 */
	long waittime;
	private StringBuffer mExitText = new StringBuffer();
	private ScheduledTask mTask;
	private int mScheduleType;
	
	/**
	 * Set false before a modal dialog is shown and set true only by a handler that accepts a
	 * choice, so code after setVisible can tell an accepted dialog from a cancel; end() also
	 * clears it.
	 */
	private boolean mGoOn = true;
	/**
	 * Lock on the task data file, filled by the lock thread in runJt; it stays null if every
	 * attempt fails.
	 */
	private FileLock mLock = null;
	
	/**
	 * Instances come only from the static factories, the public constructors or main.
	 */
	private ScheduleRecordTasks() {}
	
    /**
     * Runs the whole create/delete flow on a fresh instance and returns {Integer exit value,
     * String message text}; internal=true also applies the configured look and feel.
     */
    public static Object[] scheduleTask(String[] args, boolean internal) {
    	ScheduleRecordTasks instance = new ScheduleRecordTasks();
    	instance.schedule(args, internal);
		return new Object[]{instance.mExitValue, instance.mExitText.toString()};
    }
    
    public static Object[] scheduleTask(String[] args) {
    	return scheduleTask(args, false);
    }
    
    /**
     * Same result shape as scheduleTask, but registers a job that runs the starter once after
     * reboot, under a name built from board.
     */
    public static Object[] scheduleRebootTask(String[] args, int board) {
    	ScheduleRecordTasks instance = new ScheduleRecordTasks();
    	instance.scheduleReboot(args, board);
    	return new Object[]{instance.mExitValue, instance.mExitText.toString()};
    } 
    
    /**
     * Builds a one-time after-reboot entry from the remaining arguments. With args
     * {"/reboottask","/n","7","x"}, start is 3, appli gets " x" and the entry name ends with board
     * followed by "7".
     */
    private void scheduleReboot(String[] args, int board) {
    	
    	String appli = "";
        String systemDrive = null;
        
        try {
        	// getenv returns null when the variable is missing; trim then throws, and the empty
        	// catch leaves systemDrive null for the fallback below.
        	systemDrive = System.getenv("SystemDrive").trim();
        } catch (Exception e) {}
        
        // Remote mode always uses C: even if the local system drive differs.
        if(systemDrive == null || systemDrive.length() < 1 || Data.remote)
        	systemDrive = "C:";
        
        target = Data.getTarget(null,no_gui);
		appli = "\"-jar "+systemDrive+"\\ReDeMPG_Starter.jar";
		
		// Requires at least two arguments. With "/n", args[1] and args[2] are skipped and args[2]
		// becomes part of the entry name; otherwise everything from index 1 is passed on.
		int start = args[1].toLowerCase().compareTo("/n") == 0 ? 3 : 1;
		
		for (int i = start; i < args.length; i++) appli += " " + args[i];
		
		String pstring = null;
		
		String prog = null;
	
		// os.version is parsed as a decimal number, so "6.1" takes the registry branch and "5.1"
		// takes the helper branch.
		if(Double.parseDouble(System.getProperty("os.version")) > 5.1){
			// Drops the leading quote of appli, because this branch adds its own quoting around
			// the JRE path and arguments.
			appli = appli.substring(1);
			prog = "reg.exe";
			pstring = "add HKCU\\Software\\Microsoft\\Windows\\" +
				"CurrentVersion\\RunOnce /t REG_SZ /v runAfterReboot_" +
				board + (args[1].toLowerCase().compareTo("/n") == 0 ? args[2] : "") + " /d ";
			// Produces the /d value "\"<jre>\" -jar ...", keeping a JRE path with spaces quoted
			// inside the RunOnce registry value.
			pstring += "\"\\\"";
			pstring += Data.jre;
			pstring += "\\\" " + appli + "\"";
		}else{
			// Older systems get an at-logon job from the helper executable instead; it deletes
			// itself after running.
			prog = Data.getProperty("path") + "\\resources\\jt.exe";
			pstring = target + "/sj applicationname= \"" + Data.jre;
			pstring += "\" parameters= " + appli + "\" DeleteWhenDone= 1 SystemRequired= 1" + 
				" RunOnlyIfLoggedOn= "+(Data.getProperty("runOnlyIfLoggedOn","false").equals("true") ? "1" : "0")+" /ctj type=ATLOGON";
			pstring += " Disabled=0 /saj \"runAfterReboot_" + board + 
				(args[1].toLowerCase().compareTo("/n") == 0 ? args[2] : "") + ".job\"";
			pstring += " " + Data.getUser();
		}
		
		// The program and argument string are split into an argument array for Runtime.exec.
		String[] pro = Data.getSplittedCmdLine(prog, pstring); 
		
		try {
			InformationLogger.log(pro);
			Process p = Runtime.getRuntime().exec(pro, null,
					new File(Data.getProperty("path",System.getProperty("user.dir")),
							"resources"));
			StreamReader output = new StreamReader(p.getInputStream());
			StreamReader error  = new StreamReader(p.getErrorStream());
			output.start();
			error.start();
			// The exit code is read after a fixed one-second wait; if the process is still
			// running, exitValue throws IllegalThreadStateException and the catch records 1.
			Thread.sleep(1000);
			end(p.exitValue());
			
		} catch (Exception e) {
			ErrorLogger.log("JT Create Reboot Task Error", e);
			end(1);
		}
    }
    
    /**
     * Records the result and clears mGoOn. Any later `if (mGoOn)` check after a dialog returns
     * therefore skips the remaining steps.
     */
    private void end(int exitValue) {
    	mGoOn = false;
    	mExitValue = exitValue;
    }
		
	/**
	 * Parses the arguments, checks that the helper, the settings file and the inputs are present,
	 * shows the first dialog when a GUI is allowed, and in no-GUI create mode runs the helper
	 * directly.
	 */
	private void schedule(String[] args, boolean internal){

		if(internal) {
			Data.setLookAndFeel();
		}
		
		mTask = new ScheduledTask();
		boolean reboot = false, noReboot = false; 
		// Switches are matched case-insensitively. Switches that take a value consume the next
		// argument through ++i, so a value switch at the very end of args throws
		// ArrayIndexOutOfBoundsException.
		for (int i=0; i < args.length; i++) {
			if (args[i].toLowerCase().equals("/create")) {
				mScheduleType = CREATE;
			} else
				if (args[i].toLowerCase().equals("/delete")) {
					mScheduleType = DELETE;
				} else
					if (args[i].toLowerCase().equals("/taskname") || args[i].toLowerCase().equals("-taskname")) {
						mTask.setTaskName(args[++i]);
					} else
						if (args[i].toLowerCase().equals("/application") || args[i].toLowerCase().equals("-application")) {
							mTask.setApplicationString(args[++i]);
						} else
							if (args[i].toLowerCase().equals("/channel") || args[i].toLowerCase().equals("-channel")) {
								mTask.setChannelString(args[++i]);
							} else
								if (args[i].toLowerCase().equals("/autochannel") || args[i].toLowerCase().equals("-autochannel")) {
									mTask.setChannelForAutoChannel(args[++i]);
								} else
									if (args[i].toLowerCase().equals("/starttime") || args[i].toLowerCase().equals("-starttime")) {
										mTask.setStartTime(args[++i]);
									} else
										if (args[i].toLowerCase().equals("/startdate") || args[i].toLowerCase().equals("-startdate")) {
											mTask.setStartDateString(args[++i]);
										} else
											if (args[i].toLowerCase().equals("/filename") || args[i].toLowerCase().equals("-filename")) {
												mTask.setFileName(args[i+1]);
												// Removes surrounding quotes, so "\"My Show\"" is
												// stored as My Show.
												if ((mTask.getFileName().indexOf("\"") == 0) && mTask.getFileName().lastIndexOf("\"") == mTask.getFileName().length()-1)
													mTask.setFileName(mTask.getFileName().substring(1, mTask.getFileName().length()-1));
											} else
												if (args[i].toLowerCase().equals("/quality") || args[i].toLowerCase().equals("-quality")) {
													mTask.setQuality(args[++i]);
												} else
													if (args[i].toLowerCase().equals("/seconds") || args[i].toLowerCase().equals("-seconds")) {
														mTask.setDuration(Integer.parseInt(args[++i]));
														
													} else
														if (args[i].toLowerCase().equals("/demux")) {
															mTask.setDemux(true);
														} else
															if ((args[i].toLowerCase().equals("/hibernate") || args[i].toLowerCase().equals("/standby")) && (!mTask.isShutdownSet())) {
																mTask.setHibernate(true);
															} else
																if (args[i].toLowerCase().equals("/shutdown") && !mTask.isHibernateSet()) {
																	mTask.setShutdown(true);
																}else
																	if (args[i].equalsIgnoreCase("/id")) {
																		mTask.setTvBrowserId(args[++i]);
																	}else
																			if(args[i].toLowerCase().equals("/nogui")) {
																				no_gui = true;
																			}else
																				if(args[i].toLowerCase().equals("/priority") || args[i].toLowerCase().equals("-priority")) {
																					mTask.setPriority(Integer.parseInt(args[++i]));
																				}else
																					if(args[i].toLowerCase().equals("/type") || args[i].toLowerCase().equals("-type")) {
																						mTask.setType(args[++i]);
																					} else
																						if(args[i].toLowerCase().equals("/days") || args[i].toLowerCase().equals("-days")) {
																							mTask.setDaysOfWeek(args[++i]);
																						}else
																							if(args[i].toLowerCase().equals("/tvbdate")) {
																								tvbdate = args[++i];
																							}else
																								if(args[i].toLowerCase().equals("/settings")) {
																									Data.reloadProperties(args[++i],System.getProperty("user.dir"));
																								}else
																									if(args[i].toLowerCase().equals("/target")) {
																										Data.target = args[++i];
																									}else
																										if(args[i].toLowerCase().equals("/reboot")) {
																											reboot = true;
																											mTask.setReboot(true);
																										}else
																											if(args[i].toLowerCase().equals("/noreboot")) {
																												noReboot = true;
																												mTask.setNoReboot(true);
																											}else
																												if(args[i].toLowerCase().equals("/tvbtitle")) {
																													mTask.setTvBrowserTitle(args[++i]);
																												}else
																													if(args[i].toLowerCase().equals("/noextrarun")) {
																														mTask.setNoExtraRun(true);
																													}
		}
		
		// /noreboot takes precedence over /reboot whatever their order on the command line.
		if(noReboot && reboot) {
			mTask.setReboot(false);
		}
		
		// Cleans the file name: punctuation becomes spaces, runs of whitespace become one
		// underscore, and one trailing underscore is dropped. "News: 20:00!" becomes "News  20 00
		// ", then "News_20_00_", then "News_20_00". Delete requests leave the file name untouched.
		if ( ((mScheduleType != DELETE) && (Data.getProperty("replaceInFileName", "true").equals("true")))) {
			mTask.setFileName(mTask.getFileName().replaceAll("\\p{Punct}", " "));
			mTask.setFileName(mTask.getFileName().replaceAll("\\s+", "_"));
			if (mTask.getFileName().endsWith("_"))
				mTask.setFileName(mTask.getFileName().substring(0, mTask.getFileName().length()-1));
		}
		// The task name is cleaned in both modes, so a delete request given the same raw name
		// matches the name used at creation.
		if ( Data.getProperty("replaceInTaskName", "true").equals("true")) {
			mTask.setTaskName(mTask.getTaskName().replaceAll("\\p{Punct}", " "));
			mTask.setTaskName(mTask.getTaskName().replaceAll("\\s+", "_"));
			if (mTask.getTaskName().endsWith("_"))
				mTask.setTaskName(mTask.getTaskName().substring(0, mTask.getTaskName().length()-1));
		}
		
		// Stored for centering each dialog later.
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		String path = Data.getProperty("path") + "\\resources";
		File test = new File(path + "\\" + "jt.exe");
		
		// Without the helper executable nothing can be scheduled. A message box appears only in
		// interactive mode without /id; the exit value is 1 either way.
		if (!test.isFile()) {
			if (mTask.getTvBrowserId() == null && !no_gui) {
				JOptionPane.showMessageDialog(new JDialog(), Data.localizer.msg("error.nojt"), Data.localizer.msg("error.error"), JOptionPane.ERROR_MESSAGE);
				end(1);
				return;
			}
			mExitText.append(Data.localizer.msg("error.nojt"));
			end(1);
			return;
		}
		
		test = new File(Data.PATH, "WinTVCap_GUI.set");
		
		// Also requires the settings file and a path property containing a drive colon.
		if (!test.isFile() || Data.getProperty("path", "").indexOf(":") == -1) {
			if (mTask.getTvBrowserId() == null && !no_gui)
				JOptionPane.showMessageDialog(new JDialog(), Data.localizer.msg("error.noCfg"), Data.localizer.msg("error.error"), JOptionPane.ERROR_MESSAGE);
			mExitText.append(Data.localizer.msg("error.noCfg")+"\n"+Data.localizer.msg("error.noTask"));
			end(1);
			return;
		}
		
		if (internal){
			String look = Data.getProperty("l&f");
			LookAndFeelSetter.setLookAndFeel(look == null ? UIManager.getSystemLookAndFeelClassName() : look);
		}
		
		// For these two application names, the channel must be an integer and the start must lie
		// in the future; exceptions from reading the start date are ignored and the task proceeds.
		if ((mScheduleType == CREATE) &&
				((mTask.getApplicationName().equalsIgnoreCase("wintv2k")) ||
						(mTask.getApplicationName().equalsIgnoreCase("gbrecord")))) {
			try {
				Integer.parseInt(mTask.getChannel());
			} catch (NumberFormatException nfe) {
				if (mTask.getTvBrowserId() == null && !no_gui)
					JOptionPane.showMessageDialog(new JDialog(), Data.localizer.msg("error.noNumber"), Data.localizer.msg("error.error"), JOptionPane.ERROR_MESSAGE);
				mExitText.append(Data.localizer.msg("error.noNumber"));
				end(1);
				return;
			}
			try {
				long currentTime = System.currentTimeMillis();
				if (mTask.getStartDateValue() < currentTime) {
					if (mTask.getTvBrowserId() == null && !no_gui)
						JOptionPane.showMessageDialog(new JDialog(), Data.localizer.msg("error.timeExpired")+Data.localizer.msg("error.noTask"), Data.localizer.msg("error.error"), JOptionPane.ERROR_MESSAGE);
					mExitText.append(Data.localizer.msg("error.timeExpired")+Data.localizer.msg("error.noTask"));
					end(1);
					return;
				}
			} catch (Exception parseEx) {}
		}
		
        try {
        	// Builds a 3x3 grid: each column holds one type radio button and one priority box in
        	// rows one and two, and the demux, hibernate and shutdown boxes in row three.
        	if (mScheduleType == CREATE && !no_gui) {
        	JPanel m,leftColumn,middleColumn,rightColumn;
        	m = new JPanel();
        	m.setLayout(new BoxLayout(m, BoxLayout.X_AXIS));
        	m.setBorder(BorderFactory.createEtchedBorder());
       	
        	leftColumn = new JPanel();
        	leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
    		leftColumn.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 1));

    		middleColumn = new JPanel();
    		middleColumn.setLayout(new BoxLayout(middleColumn, BoxLayout.Y_AXIS));
    		middleColumn.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 1));
    		
    		rightColumn = new JPanel();
    		rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
    		rightColumn.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 7));
    		
    		typeButtons = new JRadioButton[3];
    		priorityBoxes = new JCheckBox[3];
    		
			String priorityNames[] = {"Prio: 1", "Prio: 5", "Prio: 10"};
			String typeNames[] = {Data.localizer.msg("schedule.once"), Data.localizer.msg("schedule.weekly"), Data.localizer.msg("schedule.daily")};
			// The group holds the priority boxes, so only one priority can be selected. The type
			// buttons are ungrouped, because clicking any one of them closes the dialog at once.
			ButtonGroup group = new ButtonGroup();
			
			for (int i=0;i<typeButtons.length;i++) {
				typeButtons[i] = new JRadioButton(typeNames[i]);
				priorityBoxes[i] = new JCheckBox(priorityNames[i]);
				
				if(Data.htpc){
					typeButtons[i].setForeground(Data.black);
					typeButtons[i].addFocusListener(this);
					
					priorityBoxes[i].setForeground(Data.black);
					priorityBoxes[i].addFocusListener(this);
				}
				
				// Priority 1 is preselected; setPriority maps the three boxes to 1, 5 and 10.
				if(i == 0) {
					priorityBoxes[i].setSelected(true);
				}
				
				group.add(priorityBoxes[i]);
				
				 switch (i) {
				 case 0:
					 leftColumn.add(typeButtons[i]);
					 leftColumn.add(priorityBoxes[i]);
					 break;
				 case 1:
					 typeButtons[i].setAlignmentX(JRadioButton.CENTER_ALIGNMENT);
					 priorityBoxes[i].setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
					 middleColumn.add(typeButtons[i]);
					 middleColumn.add(priorityBoxes[i]);
					 break;
				 case 2: 
					 rightColumn.add(typeButtons[i]);
					 rightColumn.add(priorityBoxes[i]);
					 
					 typeButtons[i].setAlignmentX(JRadioButton.CENTER_ALIGNMENT);
					 priorityBoxes[i].setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
					 break;
				 }		
				 typeButtons[i].addActionListener(this);
			}
			
			leftColumn.add(Box.createRigidArea(new Dimension(0,4)));
			middleColumn.add(Box.createRigidArea(new Dimension(0,4)));
			rightColumn.add(Box.createRigidArea(new Dimension(0,4)));
			
			m.add(leftColumn);
			m.add(middleColumn);
			m.add(rightColumn);

				
				demuxBox = new JCheckBox("Demux", mTask.isDemuxSet());
				demuxBox.addActionListener(this);
				demuxBox.setBounds(10, 63, 70, 15);
								
				// Demux is offered only when the pvastrumento property contains a drive path
				// (":\"); otherwise the box and the task flag are both cleared.
				if(Data.getProperty("pvastrumento") == null || Data.getProperty("pvastrumento").indexOf(":\\") == -1){
					demuxBox.setSelected(false);
					demuxBox.setEnabled(false);
					mTask.setDemux(false);
				}
				
				hibernateBox = new JCheckBox(Data.localizer.msg("schedule.hibernate"), mTask.isHibernateSet());
				
				hibernateBox.setActionCommand("Hibernate");
				hibernateBox.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
				hibernateBox.setBounds(92, 63, 90, 15);	
				hibernateBox.addActionListener(this);
				
				// Only the label changes for standby; the action command stays "Hibernate", so
				// both modes take the same handler branch.
				if (Data.getProperty("standby") != null && Data.getProperty("standby").equals("true")) {
					hibernateBox.setText("Standby");
					hibernateBox.setActionCommand("Hibernate");
				}
				
                shutdownBox = new JCheckBox(Data.localizer.msg("schedule.shutdown"), mTask.isShutdownSet());
                        
                shutdownBox.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
                shutdownBox.setBounds(185, 63, 90, 15);
                shutdownBox.addActionListener(this);
                
                shutdownBox.setActionCommand("Shutdown");
                
                // When power state changes are not allowed, both boxes are unchecked and disabled
                // here; setRestartOption later clears the matching task flags.
                if(!WinPower.isPowerStateChangeEnabled()) {
                	hibernateBox.setSelected(false);
                	hibernateBox.setEnabled(false);
                	shutdownBox.setSelected(false);
                	shutdownBox.setEnabled(false);
                }
                
                if(Data.htpc){
					hibernateBox.setForeground(Data.black);
					hibernateBox.addFocusListener(this);
					
					shutdownBox.setForeground(Data.black);
					shutdownBox.addFocusListener(this);
					
					demuxBox.setForeground(Data.black);
					demuxBox.addFocusListener(this);
				}
				
				// Also disables demux when the property holds "null" or fewer than three
				// characters.
				if(	Data.getProperty("pvastrumento") == null ||
					( Data.getProperty("pvastrumento", "null").equals("null") || 
					 (Data.getProperty("pvastrumento").length()<3)) ) {
					demuxBox.setEnabled(false);
				}
				
				leftColumn.add(demuxBox);
				middleColumn.add(hibernateBox);
				rightColumn.add(shutdownBox);
				
				dialog = new JDialog();
				dialog.setModal(true);
				
				JComponent[] thirdRow = new JComponent[3];
				
				thirdRow[0] = demuxBox;
				thirdRow[1] = hibernateBox;
				thirdRow[2] = shutdownBox;
								
				// Gives the navigator the same 3x3 layout the user sees, so arrow keys move
				// between the visual rows and columns.
				ComponentNavigator cn = new ComponentNavigator(dialog, typeButtons, priorityBoxes, thirdRow);
				
				// DO_NOTHING_ON_CLOSE sends a close attempt to windowClosing, which records exit
				// value 3 instead of disposing the dialog.
				dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				dialog.addWindowListener(this);
				m.addKeyListener(cn);
								
				dialog.getContentPane().add(m);
				dialog.setUndecorated(true);
				dialog.setAlwaysOnTop(true);
				dialog.pack();
				dialog.setLocation((screenSize.width - dialog.getWidth()) / 2, (screenSize.height - dialog.getHeight()) / 2);
				// setVisible blocks because the dialog is modal. Only a type button sets mGoOn
				// true before disposing, so Escape or Ctrl+B leave it false and the method returns
				// without scheduling.
				mGoOn = false;
				dialog.setVisible(true);
				if(!mGoOn) {
					return;
				}
				setPriority();
        	}else{
        		// A delete request always goes through nextStep, which leads straight to runJt;
        		// no-GUI create requests are handled further below.
        		if(!no_gui || mScheduleType == DELETE)
        			nextStep();
        	}
        } catch (Exception e) {
        	// Any exception while building or handling the dialogs ends with the generic error
        	// text and exit value 1.
        	ErrorLogger.log("ScheduleRecordTasks Error ",e);
        	mExitText.append(Data.localizer.msg("error.error"));
        	end(1);
        	return;
        }
		
		// For this application only the last path segment is kept: "D:\\rec\\show" becomes "show".
		if (mTask.getApplicationName() != null && 
				mTask.getApplicationName().toLowerCase().equals("wintv2k") &&
				mTask.getFileName().indexOf("\\") != -1) {
			mTask.setFileName(mTask.getFileName().substring(mTask.getFileName().lastIndexOf("\\")+1));
		}
		
		// Without a GUI, a weekly task with no days defaults to all seven letters, Sunday first,
		// and is scheduled directly.
		if (no_gui && mScheduleType == CREATE){
			if(mTask.isWeekly() && mTask.getCalendarDaysOfWeek() == null)
				mTask.setDaysOfWeek("UMTWRFA");
			runJt();
		}
	}

	/**
	 * Closing a dialog window counts as a cancel with exit value 3; end also clears mGoOn, so the
	 * pending steps are skipped.
	 */
	public void windowClosing(WindowEvent e) {
		end(3);
	}
	
	/**
	 * Reboot entry point. The unused Object parameter only separates this overload from the
	 * one-argument constructor; the result is printed and the process exits with its code.
	 */
	public ScheduleRecordTasks(String[] args, Object unused, int board) {
		// schedule reboot task
		scheduleReboot(args, board);
		System.out.print(mExitText.toString());
		System.exit(mExitValue);
	}
	
	/**
	 * Entry point for creating or deleting a recording task.
	 * Prints the result text and exits with the result value.
	 */
	public ScheduleRecordTasks(String[] args) {
		// internal=true makes schedule apply the look and feel before any dialog appears.
		schedule(args, true);
		System.out.print(mExitText.toString());
		System.exit(mExitValue);
	}
	
	/**
	 * Provides the gui.
	 *
	 */
	private void nextStep() {
		// Weekly creation first asks for days, delete goes straight to the helper, and any other
		// creation asks for the restart option.
		if ( (mTask.isWeekly()) && mScheduleType == CREATE)
			showDaysDialog();
		else 
			if (mScheduleType == DELETE) runJt(); 
			else setRestartOption();
	}
	/**
	 * This handles the ReStart Option
	 *
	 */
	private void setRestartOption() {
		// Without permission to change the power state, all power and restart flags are cleared
		// and the job is created without asking.
		if(!WinPower.isPowerStateChangeEnabled()) {
			mTask.setHibernate(false);
			mTask.setShutdown(false);
			mTask.setReboot(false);
			mTask.setNoReboot(false);
			runJt();
			return;
		}
		
		// The showReboot property (default true) decides whether the three-choice restart dialog
		// is shown.
		if( Data.getProperty("showReboot", "true").equalsIgnoreCase("true") ) {
			JPanel m = new JPanel();
			m.setBorder(BorderFactory.createEtchedBorder());
			
			restartButtons = new JRadioButton[3];
			String[] restartNames = {Data.localizer.msg("schedule.std"),
					Data.localizer.msg("schedule.rst"),
					Data.localizer.msg("schedule.norst")};
			
			for (int i=0;i<restartButtons.length;i++) {
				restartButtons[i] = new JRadioButton(restartNames[i]);
				restartButtons[i].addActionListener(this);
				if(Data.htpc){
					restartButtons[i].setForeground(Data.black);
					restartButtons[i].addFocusListener(this);
				}
				
				m.add(restartButtons[i]);
			}
			
			dialog = new JDialog();
			dialog.setModal(true);
			
			// A single row, so the up and down keys also move left and right.
			ComponentNavigator cn = new ComponentNavigator(dialog, new JComponent[][]{restartButtons});
			m.addKeyListener(cn);
			
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(this);
		
			dialog.getContentPane().add(m);
			
			dialog.setUndecorated(true);
			
			dialog.pack();
			dialog.setAlwaysOnTop(true);
			dialog.setLocation((screenSize.width - dialog.getWidth()) / 2, (screenSize.height - dialog.getHeight()) / 2);
			dialog.setVisible(true);
			
			// Only a restart choice sets mGoOn, through setRestart; Escape, Ctrl+B or closing the
			// window schedule nothing.
			if(mGoOn) {
				runJt();
			}
		}else{
			runJt();
			return;
		}
		
	}

	/*
	 * Initialisation of GUI - if running weekly.
	 */
	private void showDaysDialog() {
		// Shows seven day boxes plus an OK button, preselects the task's start day, and continues
		// to the restart option only if OK was pressed.
		days=new JCheckBox[7];
		JPanel daysPanel=new JPanel(), panel=new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		daysPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		daysPanel.setLayout(new BoxLayout(daysPanel, BoxLayout.Y_AXIS));
		daysPanel.setBorder(BorderFactory.createEmptyBorder(5,5,10,5));
		panel.setBorder(BorderFactory.createEtchedBorder());
		JButton ok=new JButton("OK");
		ok.setAlignmentX(Component.CENTER_ALIGNMENT);
		if(Data.htpc){
			ok.setForeground(Data.black);
			
		}else
			ok.setMaximumSize(new Dimension(70,20));
		
		ok.setVisible(true);
		ok.addActionListener(this);
		
		// The index order follows actionPerformed and dayLetter: indexes 0 to 5 are Monday to
		// Saturday and index 6 is Sunday.
		String dayNames[] = Data.getDays(true);
		for (int i=0; i < days.length; i++) {
			// With issamstag=true, the one alternative Saturday name is shown as "Samstag".
			if (Data.getProperty("issamstag", "false").equals("true") && dayNames[i].equals("Sonnabend")) {
				days[i] = new JCheckBox("Samstag");
			} else {
				days[i] = new JCheckBox(dayNames[i]);
			}
			if(Data.htpc){
				days[i].setForeground(Data.black);
				days[i].addFocusListener(this);
			}
			daysPanel.add(days[i]);
		}
		// The start day number is mapped onto box indexes: 1 selects index 6 (Sunday), and 2 to 7
		// select indexes 0 to 5, so 4 selects index 2 (Wednesday).
		if (mTask.getStartDay()[0].intValue()>1) {
			days[mTask.getStartDay()[0].intValue()-2].setSelected(true);
		} else {
			days[6].setSelected(true);
		}
		
		panel.add(daysPanel);
		panel.add(ok);
		panel.add(Box.createRigidArea(new Dimension(0,10)));
		
		dialog=new JDialog();
		dialog.setModal(true);
		
		ComponentNavigator cn = new ComponentNavigator(dialog, new JComponent[][]{days});

		daysPanel.addKeyListener(cn);
		panel.addKeyListener(cn);
		ok.addKeyListener(cn);
		
		// Pressing Enter fires OK, which collects the day letters.
		dialog.getRootPane().setDefaultButton(ok);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(this);
		
		dialog.getContentPane().add(panel);
		dialog.setUndecorated(true);
		
		dialog.pack();
		dialog.setAlwaysOnTop(true);
		dialog.setLocation((screenSize.width - dialog.getWidth()) / 2, (screenSize.height - dialog.getHeight()) / 2);
		mGoOn = false;
		dialog.setVisible(true);
		if(mGoOn) {
			setRestartOption();
		}
	}
	
	/*
	 * This runs the command line for task scheduling.
	 */
	private void runJt() {
		
		// Builds and runs the helper command line, waits for its output, then on success updates
		// the task data file, the older plain-text task file and the prestart job.
		String pstring = "";
		String prog    = Data.getProperty("path") +"\\resources\\jt.exe";
		String[] pro   = null;
		String appli   = "";
		String systemDrive = null;
        
        try {
        	systemDrive = System.getenv("SystemDrive").trim();
        } catch (Exception e) {}
        
        if(systemDrive == null || systemDrive.length() < 1 || Data.remote)
        	systemDrive = "C:";
        
		// The target is recomputed with the program id, so it can differ from the prefix used by
		// the reboot path.
		target = Data.getTarget(mTask.getTvBrowserId(),no_gui);

		if (mScheduleType == CREATE) {

			// Collapses doubled backslashes in the file name before it is placed on the command
			// line.
			mTask.setFileName(mTask.getFileName().replace("\\\\", "\\"));
			pstring = "";
			// Appends the new task last, so it is compared with every existing task. The index
			// check skips it when collecting the names of existing jobs.
			ArrayList<ScheduledTask> taskList = Data.getTaskList(false);
			Vector<String> jobs = new Vector<String>();
			
			taskList.add(mTask);
			for (int i = 0; i < taskList.size(); i++) {
				if (i < taskList.size() - 1) {
					String task = taskList.get(i).getTaskName().toLowerCase();
					// Strips four characters (the ".job" extension) from existing names unless the
					// new name itself ends in .job: "news.job" becomes "news".
					if(!mTask.getTaskName().toLowerCase().endsWith(".job"))
						task = task.substring(0, task.length() - 4);
					
					jobs.add(task);
				}
				// Calls checkForConflictsWith on every ordered pair of distinct tasks, including
				// both directions for the new task; mTask.getConflictCount is read afterwards.
				if (Data.getProperty("tunerWarning", "true").equalsIgnoreCase("true")) {
					for (int j = 0; j < taskList.size(); j++) {
						if (i != j) {
							taskList.get(i).checkForConflictsWith(taskList.get(j));
						}
						
					}
				}
			}
			// Removes the new task again, leaving the list as it was before the conflict count.
			taskList.remove(mTask);
			InformationLogger.log("TASK CREATION INFO: '" + mTask.getTaskName() + 
					"' tunerWarning: " + Data.getProperty("tunerWarning", "true") +
					" warnTunerCount: " + Data.getWarnTunerCount() + 
					" conflicts: " + mTask.getConflictCount() +
					" nogui: " + no_gui);
			
			// Warns when conflicts reach the warning count. In the GUI, anything other than
			// "schedule anyway" cancels with 3; without a GUI the value 5 is recorded and
			// scheduling continues.
			if (	(Data.getProperty("tunerWarning", "true").equalsIgnoreCase("true"))	&&
					(mTask.getConflictCount() >= Data.getWarnTunerCount()) ) {
				if(!no_gui) {
					JOptionPane pane = new JOptionPane();
					String okButton   = Data.localizer.msg("Warning.scheduleAnyway");
					
					pane.setMessageType(JOptionPane.WARNING_MESSAGE);
					pane.setMessage(Data.localizer.msg("warning.toMannyRecording", String.valueOf(mTask.getConflictCount()), String.valueOf(Data.getTunerCount())));
					pane.setOptions(new String[]{okButton, Data.localizer.msg("cancel")});
					pane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
					JDialog d = pane.createDialog(null, Data.localizer.msg("warning.warning"));
					d.setModal(true);
					d.setLocationRelativeTo(null);
					d.setVisible(true);
					if (pane.getValue() == null || !pane.getValue().equals(okButton)) {
						end(3);
						return;
					}
				}else
					mExitValue = 5;
			}

			int i = 0;
			// On a name clash, "_<random 0-9999>" is appended, up to 1000 times, and each suffix
			// stacks: "news" may become "news_4821", then "news_4821_77". A name still taken
			// afterwards ends with exit value 1.
			while(jobs.contains(mTask.getTaskName().toLowerCase()) && i != 1000) {
				i++;
				int value = (int) (Math.random() * 10000);
				mTask.setTaskName(mTask.getTaskName()+"_" + value);
			}
			if (jobs.contains(mTask.getTaskName().toLowerCase())) {
				mExitText.append(Data.localizer.msg("error.taskNameExists"));
				end(1);
				return;
			}
			// Options forwarded to the starter jar, which receives them in its parameters.
			String ext = "";
			if (mTask.isDemuxSet()) ext = ext + " /d";
			if (mTask.isHibernateSet()) ext = ext + " /h";
			if (mTask.isShutdownSet()) ext = ext + " /s";
			if (mTask.isRebootSet()) ext = ext + " /r";
			if (mTask.isNoRebootSet()) ext = ext + " /nr";
			if (mTask.isNoExtraRunSet()) ext = ext + " /nxr";
			
			Application app = ApplicationManager.getInstance().getApplicationForName(mTask.getApplicationName());
			
			if(app == null) {
				if (mTask.getTvBrowserId() == null && !no_gui)
					JOptionPane.showMessageDialog(new JDialog(), Data.localizer.msg("error.noApp")+mTask.getApplicationName()+"\n"+Data.localizer.msg("error.noTask"), Data.localizer.msg("error.error"), JOptionPane.ERROR_MESSAGE);
				mExitText.append(Data.localizer.msg("error.noApp")+mTask.getApplicationName()+"\n"+Data.localizer.msg("error.noTask"));
				end(1);
				return;
			}
			
			// Applications with isFindFileNames get "_###" appended to the file name; everything
			// else in the starter line is the same in both branches.
			if(app.isFindFileNames()) { 
				appli = "\"-jar "+systemDrive+"\\ReDeMPG_Starter.jar -application "+mTask.getApplicationName()+
					(mTask.isUsingAutoChannel() ? " -ap " : " -p ") + mTask.getChannel() +
					" -startr:" + mTask.getFileName() + "_### -profile:" + 
					mTask.getQuality() + " -seconds:" + mTask.getDuration() + ext + " -pri "+mTask.getPriority()+"\"";
			}else {
				appli = "\"-jar "+systemDrive+"\\ReDeMPG_Starter.jar -application "+mTask.getApplicationName()+
					(mTask.isUsingAutoChannel() ? " -ap " : " -p ") + mTask.getChannel() +
					" -startr:" + mTask.getFileName() + " -profile:" + 
					mTask.getQuality() + " -seconds:" + mTask.getDuration() + ext + " -pri "+mTask.getPriority()+"\"";
			}
			// The job runs the JRE with appli as its parameters, and appli carries its own opening
			// and closing quotes. It is set to delete itself when done and to keep the system
			// awake.
			pstring = target + "/sj applicationname= \"" + Data.jre;
			pstring += "\" parameters= " + appli + " DeleteWhenDone= 1 SystemRequired= 1 RunOnlyIfLoggedOn= "+(Data.getProperty("runOnlyIfLoggedOn", "false").equals("true") ? "1" : "0")+" /ctj type= ";
			// One-time and unset tasks wait 2000 ms, repeating tasks wait 2500 ms and deletes wait
			// 1800 ms; remote mode overrides this with 3000 ms before additionalWaitTime seconds
			// are added. For example, remote mode with additionalWaitTime 2 gives 5000 ms.
			if (mTask.isDaily())
				pstring += "Daily" + " typearguments=" + " 1";
			if (mTask.isWeekly())
				pstring += "Weekly" + " typearguments= 1,"+mTask.getDaysOfWeek();
			if (mTask.isOnce() || mTask.isUnset()) {
			    pstring += "Once";
			    waittime = 2000;
			} else {
				waittime = 2500;
			}
			pstring += " startdate= " + mTask.getStartDateString() + " starttime= " + mTask.getStartTimeString() + " Disabled=0 /saj \""+mTask.getTaskName()+".job\"";
			pstring += " " + Data.getUser();
			pro = Data.getSplittedCmdLine(prog, pstring);
		} else {
			waittime = 1800;
			// A delete removes the job by its task name.
			pstring = target + "/sd " + mTask.getTaskName() + " " + Data.getUser();
			pstring.replace("\\\\", "\\");
			pro = Data.getSplittedCmdLine(prog, pstring);
		}
		try {
			if (Data.remote) waittime = 3000;
			waittime += Integer.parseInt(Data.getProperty("additionalWaitTime", "0")) * 1000;
			InformationLogger.log(pro);
			Process p = Runtime.getRuntime().exec(pro, null,
					new File(Data.getProperty("path")));
			
			// A reader thread copies the helper's standard output line by line into mExitText and
			// clears mRunning at end of stream.
			final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			final StreamReader errors = new StreamReader(p.getErrorStream());
			errors.start();
			mRunning = true;
			
			new Thread() { 
				public void run() {
					try {
						String s;
						while ((s = in.readLine()) != null) {
							mExitText.append(s).append("\n");
						}
						mRunning = false;
					} catch (Exception e) {
						StackTraceElement[] stacktrace = e.getStackTrace();
						for (int i = 0; i < stacktrace.length; i++) {
					    	mExitText.append(stacktrace[i].toString()+"\n");
					    }
					}
				}
			}.start();
			
			// The poll thread sleeps in 10 ms steps until the output ends or waittime has passed;
			// join blocks the caller for that time.
			Thread t = new Thread() { 
				public void run() {
					setPriority(Thread.MIN_PRIORITY);
					int count = 0;
					while (mRunning && count < waittime) {
						try {
							Thread.sleep(10);
						} catch (Exception e) {}
						count += 10;
					}
				}
			};
			t.start();
			t.join();

			try {
				// The result is the larger of the current value and either 1 (output contains
				// "fail") or the process exit code; with mExitValue 5 and exit code 0 the result
				// stays 5. A process still running throws, is recorded as 1 and is destroyed.
				end(Math.max(mExitValue, ((mExitText.toString().toLowerCase().contains("fail")) ? 1 : p.exitValue())));
			} catch (IllegalThreadStateException illegalState) {
				end(1);
				p.destroy();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			end(1);
		}
		
		// The follow-up updates run only for 0 (success) or 5 (scheduled despite the tuner
		// warning).
		if (mExitValue == 0 || mExitValue == 5) {
			Data.checkForTaskCollison();
			File tasksFile = new File(Data.PATH, "TV-Browser-Tasks.dat");
			// For a task without an id but with a title, readNameFromOldTvBrowserPluginData looks
			// up the id by task name in the older plain-text file.
			if (mTask.getTvBrowserId() == null && mTask.getTvBrowserTitle().trim().length() > 0 && new File(Data.PATH, "TV-Browser.tasks").isFile()) {
				readNameFromOldTvBrowserPluginData();
			}
			if (mTask.getTvBrowserId() != null && mTask.getTvBrowserId().trim().length() > 0 && new File(Data.PATH, "TV-Browser.tasks").isFile()) {
				handleOldTvBrowserPluginData();
			}
            try {
                // Data file layout: an int version at offset 0, an int record count at offset 4,
                // then the records.
                final RandomAccessFile write = new RandomAccessFile(tasksFile, "rw");
                
                Thread lockThread = new Thread("Lock Thread") { 
        			public void run() {
        				int waitCount = 1;
        				// Up to 100 lock attempts, 100 ms apart, so roughly ten seconds before
        				// giving up; an IOException counts as a failed attempt.
        				while (mLock == null && waitCount++ <= 100) {
		        			try {
		        				mLock = write.getChannel().tryLock();				
		        			} catch (IOException e) {
		        				InformationLogger.log("INFO: Lock attempt of task file failed for '" + mTask.getTaskName() + "'");
		        			}
		        			if (mLock == null) {
		        				try {
		        					Thread.sleep(100);
		        				} catch (Exception e) {}
		        			}
        				}
        			}
        		};
            	        		
        		lockThread.start();
        		lockThread.join();
        		
        		// Without a lock nothing is written, but the file is still closed.
        		if (mLock != null) {
                    int version = 2;
                    // Rewrites the version at offset 0, which leaves the pointer at the count
                    // field (offset 4).
                    write.writeInt(version);
                    
                    if (mScheduleType == CREATE && mTask.getTvBrowserId() != null && mTask.getTvBrowserId().trim().length() > 0) {
                        String[] date = tvbdate.split("/");
                        // tvbdate is read as month/day/year; a missing or malformed value throws
                        // and ends in the Throwable handler.
                        int year = Integer.parseInt(date[2]), month = Integer.parseInt(date[0]), day = Integer.parseInt(date[1]);
                        long position = write.getFilePointer();
                        int count = 1;
                        // A file longer than 8 bytes already holds a count, which is incremented;
                        // otherwise the count starts at 1. The new record is then appended at the
                        // end.
                        if (tasksFile.isFile() && tasksFile.length() > 8) {
                            count = write.readInt() + 1;
                        }
                        write.seek(position);
                        write.writeInt(count);
                        write.seek(write.length());
                        // calculateType also rewrites mExitValue to (previous value << 10) + type
                        // bits before the record is written.
                        write.writeShort(calculateType());
                        write.writeUTF(mTask.getTvBrowserTitle());
                        write.writeUTF(mTask.getTvBrowserId());
                        write.writeUTF(mTask.getTaskName());
                        write.writeInt(2);
                        write.writeInt(year); // Year
                        write.writeInt(month); // Month
                        write.writeInt(day); // Day
                        write.writeBoolean(false);
                        write.writeInt(2);
                        write.writeInt(0);
                        write.writeInt(0);
                        write.writeInt(0);
                        
                        write.writeLong(mTask.getStartDateValue());
                        // The end time is the start plus the duration in seconds: a duration of
                        // 3600 adds 3,600,000 ms.
                        write.writeLong(mTask.getStartDateValue() + (mTask.getDuration() * 1000));
                    } else if (mScheduleType == DELETE) {
	                    // Reads every record, keeps those whose task file name differs from this
	                    // task's name, then rewrites the count at offset 4 followed by the kept
	                    // records.
	                    ArrayList<ScheduledProgram> programs = new ArrayList<ScheduledProgram>();
	                    long countPos = write.getFilePointer();
	                    int count = 0;
	                    if (tasksFile.isFile() && tasksFile.length() > 8) {
	                        count = write.readInt();
	                    }
	                    
	                    for (int i = 0; i < count; i++) {
	                        ScheduledProgram program = new ScheduledProgram(write, version);
	                        if (!program.getTaskFileName().equals(mTask.getTaskName())) {
	                            programs.add(program);
	                        }
	                    }
	                    
	                    write.seek(countPos);
	                    write.writeInt(programs.size());
	                    
	                    for (ScheduledProgram program: programs) {
	                        program.writeToFile(write);
	                    }
	                    
	                    // Truncates at the write position so that the tail of the longer old
	                    // content is removed.
	                    write.setLength(write.getFilePointer());
	                }
        		}
        		write.close();
            }catch(Throwable t){
            	ErrorLogger.log("Task file writing error.", t);
            	// On failure, closing the lock's channel releases the lock.
            	try { mLock.channel().close(); } catch (Exception e) {}
            }
            
            try{
	            // Creates a change marker file; the result is ignored if the file already exists.
	            File update = new File(Data.PATH, "task.change");
	            update.createNewFile();
            }catch(Exception e){}
            
            if(mScheduleType == CREATE) {
				// prestarttime gives minutes. A second job with the same recurrence runs the
				// prestarter jar that many minutes earlier: a 20:00 start with 10 gives 19:50.
				// Non-numeric values and failures are silently ignored.
				String prestarttime = Data.getProperty("prestarttime", "");
				if (prestarttime.length() > 0) {
					try{
						int prestartTime = Integer.parseInt(prestarttime);
						
						if (prestartTime > 0) {
				        	String cli = target + "/sj applicationname= \"" + Data.jre;
					        cli += "\" parameters= \"-jar "+systemDrive+"\\ReDeMPG_Prestarter.jar " + mTask.getFileName() + 
					        	       "\" DeleteWhenDone= 1 SystemRequired= 1 RunOnlyIfLoggedOn= "+(Data.getProperty("runOnlyIfLoggedOn", "false").equals("true") ? "1" : "0")+" /ctj type= ";
					        cli = cli.replace("\\\\", "\\");
							if (mTask.isDaily())
								cli += "Daily typearguments= 1";
							if (mTask.isWeekly())
								cli += "Weekly typearguments= 1,"+mTask.getDaysOfWeek();
							if (mTask.isOnce()) 
								cli += "Once";
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(mTask.getStartDateValue());
							// Subtracting minutes through Calendar also rolls the date back when
							// the shift crosses midnight.
							cal.add(Calendar.MINUTE, prestartTime*-1);
							cli += " startdate= " + ScheduledTask.ONLY_DATE_FORMAT.format(cal.getTime()) + " starttime= " + ScheduledTask.ONLY_TIME_FORMAT.format(cal.getTime())+" Disabled=0 /saj \""+mTask.getTaskName()+"_PreStarter.job\"";
							cli += " " + Data.getUser();
							pro = Data.getSplittedCmdLine(Data.getProperty("path") + "\\resources\\jt.exe", cli);
							
							InformationLogger.log(pro);
							Process p = Runtime.getRuntime().exec(pro, null, new File(Data.getProperty("path")));
							StreamReader errors = new StreamReader(p.getErrorStream());
							errors.start();
							StreamReader out = new StreamReader(p.getInputStream());
							out.start();
						}
					}catch(Exception ci) { }
				}
			}else{
				// A delete also removes the matching _PreStarter job; its outcome is not awaited
				// or checked.
				String temp = target + "/sd "+ mTask.getTaskName() + "_PreStarter"+ " " +Data.getUser();				
				temp.replace("\\\\", "\\");
				pro = Data.getSplittedCmdLine(Data.getProperty("path") + "\\resources\\jt.exe", temp);
				
				try{
					InformationLogger.log(pro);
					Process p = Runtime.getRuntime().exec(pro, null, new File(Data.getProperty("path")));
					StreamReader errors = new StreamReader(p.getErrorStream());
					errors.start();
					StreamReader out = new StreamReader(p.getInputStream());
					out.start();
				}catch(Exception ci) {}
			}
		}
		// Also clears mGoOn, so no later step runs.
		end(mExitValue);
		return;
	}
	
	/**
	 * Encodes the schedule type as bits: 128 once, 256 daily, 512 weekly, with weekday bits U=64,
	 * A=32, F=16, R=8, W=4, T=2, M=1. Weekly "UMF" gives 512+64+16+1=593. The value is also folded
	 * into mExitValue as (old << 10) + value, so 0 becomes 593.
	 */
	private short calculateType() {
		mExitValue = mExitValue<<10;
		short value = 0;
		if (mTask.isOnce()) 
			value += 128;
		else if (mTask.isDaily()) 
			value += 256;
		else {
			value += 512; // weekly
			if (mTask.getDaysOfWeek().contains("U")) value += 64;
			if (mTask.getDaysOfWeek().contains("A")) value += 32;
			if (mTask.getDaysOfWeek().contains("F")) value += 16;
			if (mTask.getDaysOfWeek().contains("R")) value += 8;
			if (mTask.getDaysOfWeek().contains("W")) value += 4;
			if (mTask.getDaysOfWeek().contains("T")) value += 2;
			if (mTask.getDaysOfWeek().contains("M")) value += 1;			
		}
		end(mExitValue + value);
		return value;
	}
	
	/**
	 * Maps box indexes 0 to 5 to M, T, W, R, F, A; any other index yields "", and Sunday ("U") is
	 * handled by the caller.
	 */
	private String dayLetter(int day) {
		String letter = "";
		switch (day) {
			case 0: letter = "M";break;
			case 1: letter = "T";break;
			case 2: letter = "W";break; 
			case 3: letter = "R";break;
			case 4: letter = "F";break;
			case 5: letter = "A";break;
		}
		return letter;
	}
	
	/**
	 * Read and set the reboot options.
	 * Will be called from GUI application.
	 *
	 */
	private void setRestart(boolean restart, boolean norestart) {
		// Setting mGoOn before dispose lets setRestartOption go on to runJt once the modal dialog
		// returns.
		mTask.setReboot(restart);
		mTask.setNoReboot(norestart);
		mGoOn=true;
		removeWindow();
	}
	
	/**
	 * Each branch is checked independently. Type choices set the type and close the dialog; the
	 * power boxes only update the task; OK collects the day letters.
	 */
	public void actionPerformed(ActionEvent e){
		if (e.getActionCommand() == Data.localizer.msg("schedule.std")) {
			setRestart(false, false);
		}
		if (e.getActionCommand() == Data.localizer.msg("schedule.rst")) {
			setRestart(true, false);
		}
		if (e.getActionCommand() == Data.localizer.msg("schedule.norst")) {
			setRestart(false, true);
		}
		
		// Hibernate and shutdown exclude each other: ticking one unticks the other and clears its
		// task flag.
		if (e.getActionCommand() == "Hibernate"){
			shutdownBox.setSelected(false);
			mTask.setShutdown(false);
			mTask.setHibernate(hibernateBox.isSelected());
		}
		
		if (e.getActionCommand() == "Shutdown"){
			hibernateBox.setSelected(false);
			mTask.setHibernate(false);
			mTask.setShutdown(shutdownBox.isSelected());
		}
		
		if (e.getActionCommand() == "Demux") {
			mTask.setDemux(demuxBox.isSelected());
		}
		
		if ((e.getActionCommand() == Data.localizer.msg("schedule.once"))) {
			mTask.setType(0); // once
			mGoOn = true;
			removeWindow();
		} else
			if ((e.getActionCommand() == Data.localizer.msg("schedule.weekly"))) {
				mTask.setType(1); // weekly
				mGoOn = true;
				removeWindow();
			} else
				if ((e.getActionCommand() == Data.localizer.msg("schedule.daily"))) {
					mTask.setType(2); // daily
					mGoOn = true;
					removeWindow();
				}
				
		// Builds the day string with Sunday first, then Monday to Saturday in order: Sunday,
		// Monday and Friday give "UMF".
		if ((e.getActionCommand() == "OK")) {
			String dayValue = "";
			if (days[days.length-1].isSelected()) dayValue += "U";
			for (int i=0; i < days.length-1;i++) { 
				if(days[i].isSelected()){
					dayValue += dayLetter(i);
				}
			}
			mTask.setDaysOfWeek(dayValue);
			mGoOn = true;
			removeWindow();
		}
	}

	/**
	 * This sets the priority of a task.
	 * This will be executed while using the GUI application.
	 */
	private void setPriority() {
		// If no box is selected, the priority parsed from the command line is kept.
		if (priorityBoxes[0].isSelected())
			mTask.setPriority(1);
		else if (priorityBoxes[1].isSelected())
			mTask.setPriority(5);
		else if (priorityBoxes[2].isSelected())
			mTask.setPriority(10);
		nextStep();
	}
	
	private void removeWindow() {
		// Disposing the modal dialog is what lets the blocked setVisible call return.
		dialog.dispose();
	}
	
	/**
	 * This will start the normal entry point or the reboot entry point.
	 */
	public static void main(String[] args){
		// With no arguments nothing happens. For /reboottask, a random board number from 0 to 4999
		// keeps repeated reboot entries apart.
		if(args.length > 0) {
			if(args[0].toLowerCase().compareTo("/reboottask") != 0)
				new ScheduleRecordTasks(args);
			else
				new ScheduleRecordTasks(args, null,(int)(Math.random()*5000));
		}
	}
	
	/**
	 * Moves focus through a grid of rows with the arrow keys, wrapping at the edges and skipping
	 * disabled components; Escape or Ctrl+B cancel the dialog.
	 */
	private class ComponentNavigator implements KeyListener {
		JComponent[][] components = null;
		JDialog window = null;
		
		ComponentNavigator(JDialog window, JComponent[]... rows) {
			this.window = window;
			
			if (this.window != null) {
				this.window.addKeyListener(this);
			}
			
			components = rows;
			
			for (JComponent[] row : rows) {
				for (JComponent c : row) {
					c.addKeyListener(this);
				}
			}
		}
		
		public void keyPressed(KeyEvent e) {
			// Cancelling records exit value 3 and disposes the dialog, so the mGoOn check after
			// setVisible stops the flow.
			if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) || ((e.getKeyCode() == KeyEvent.VK_B) && (e.getModifiers() == KeyEvent.CTRL_MASK))) {
				if (window != null) {
					end(3);
					window.dispose();
					return;
				}
			}
			
			switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT  : 
					navigate(-1, 0); 
					break;
				case KeyEvent.VK_RIGHT : 
					navigate(1, 0);  
					break;
				case KeyEvent.VK_UP    : 
					navigate(0, -1); 
					break;
				case KeyEvent.VK_DOWN  : 
					navigate(0, 1);  
					break;
			}
		}
		
		/**
		 * Finds the focused cell, defaulting to row 0, column 0, and moves by x,y with wraparound.
		 * In a 3x3 grid, right from column 2 goes to column 0; up from row 0 goes to row 2.
		 */
		private void navigate(int x, int y) {
			int curX = 0, curY = 0;

			for (int yi = 0; yi < components.length; yi++) {
				JComponent[] row = components[yi];
				for (int xi = 0; xi < row.length; xi++) {
					if (row[xi].hasFocus()) {
						curX = xi;
						curY = yi;
					}
				}
			}
			
			// A grid with only one row has nowhere to go vertically, so up and down become left
			// and right.
			if (x == 0 && y != 0 && components.length == 1) {
				x = y;
				y = 0;
			}
			
			// In a row with a single component, horizontal keys become vertical moves.
			if (components[curY].length == 1) {
				y = x;
				x = 0;
			}
			
			int targetY = (curY + y + components.length) % components.length;
			int targetX = (curX + x + components[targetY].length) % components[targetY].length;

			// Keeps stepping in the same direction until an enabled component is found, so
			// disabled boxes such as demux are skipped.
			while (!components[targetY][targetX].isEnabled()) {
				targetY = (targetY + Math.round(Math.signum(y)) + components.length) % components.length;
				targetX = (targetX + Math.round(Math.signum(x)) + components[targetY].length) % components[targetY].length;
			}
			
			components[targetY][targetX].grabFocus();
		}

		public void keyTyped(KeyEvent e) {}
		
		public void keyReleased(KeyEvent e) {}
	}

	/**
	 * Registered only in htpc mode. Focus gain and loss both invert the colours, so each pair of
	 * events restores the original colours.
	 */
	public void focusGained(FocusEvent e) {
		if(e.getComponent() != null){
			Component c = e.getComponent();
			c.setBackground(Data.invert(c.getBackground()));
			c.setForeground(Data.invert(c.getForeground()));
			
		}
	}

	public void focusLost(FocusEvent e) {
		if(e.getComponent() != null){
			Component c = e.getComponent();
			c.setBackground(Data.invert(c.getBackground()));
			c.setForeground(Data.invert(c.getForeground()));
		}		
	}
	
	/**
	 * Updates the older plain-text task file with lines of the form "id year month day taskname
	 * type[days]". Creation appends one line; deletion drops this task's line and any line dated
	 * more than a day ago. IOExceptions are ignored.
	 */
	private void handleOldTvBrowserPluginData() {
		try {
			RandomAccessFile write = new RandomAccessFile(Data.PATH + "\\TV-Browser.tasks", "rw");
			if (mScheduleType == CREATE) {
				// Default date parts come from the start date string, read as month/day/year; they
				// are replaced below by tvbdate, or by the start time shifted by the "pre" minutes
				// when tvbdate is empty.
				String[] temp =  mTask.getStartDateString().split("/");
				try {
					long time = mTask.getStartDateValue();
					Properties settings = new Properties();
					// The "pre" value is read from the schedule settings file and counts as 0 if
					// missing or non-numeric; failing to read the file keeps the default date
					// parts.
					FileInputStream in = new FileInputStream(Data.PATH + "\\wtvcg_sched.set");
					settings.load(in);
					in.close();
					int pre = 0;
					
					try{
						pre = Integer.parseInt(settings.getProperty("pre"));
					}catch(Exception ci){}
					
					time += (pre * 60000);
					DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
					String formatted = dateFormat.format(new Date(time));
					if(tvbdate.length()==0)
						temp = formatted.split("/");
					else
						temp = tvbdate.split("/");
				} catch (Exception readEx) {}
				
				int year = Integer.parseInt(temp[2]);
				int month = Integer.parseInt(temp[0]);
				int day = Integer.parseInt(temp[1]);
				
				write.seek(write.length());
				// Weekly tasks append their day letters directly after the type: "weeklyUMF".
				write.writeBytes(mTask.getTvBrowserId() + " " + year + " " + month + " " + day + " " + mTask.getTaskName() + " " + mTask.getType().toLowerCase() + ((mTask.isWeekly() ? mTask.getDaysOfWeek() : "")) + "\r\n");
			} else {
				long lineStart = 0;
				long lineEnd = 1;
				Vector<String> kept = new Vector<String>();
				Calendar cal = Calendar.getInstance();
				// The loop ends when readLine no longer moves the file pointer, which happens at
				// end of file.
				do {
					lineStart = write.getFilePointer();
					String line = write.readLine();
					lineEnd = write.getFilePointer();
					if (line != null && !line.equalsIgnoreCase("null") && line.indexOf(mTask.getTaskName()) == -1) {
						String[] temp = line.split(" ");
						cal.set(Calendar.YEAR, Integer.parseInt(temp[1]));
						// stored month is 1-based, Calendar months are 0-based
						cal.set(Calendar.MONTH, Integer.parseInt(temp[2]) - 1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(temp[3]));
						// A line is kept while its date plus one day is not yet past, so an entry
						// survives through the following day.
						cal.add(Calendar.DATE, 1);
						if (cal.getTime().compareTo(new Date()) >= 0) 
							kept.addElement(line);
					}
				} while (lineStart != lineEnd);

				// The file is truncated and rebuilt from the kept lines, each followed by CRLF.
				write.setLength(0);
				for (int i = 0; i < kept.size(); i++) write.writeBytes(kept.elementAt(i) + "\r\n");
			}
			write.close();
		} catch(IOException ioEx) {}				              
	}
	
	/**
	 * Takes the first whitespace-separated token of the first line containing the task name as the
	 * program id; a missing file or a read error leaves the id unchanged.
	 */
	private void readNameFromOldTvBrowserPluginData() {
		try {
			RandomAccessFile read = new RandomAccessFile(Data.PATH + "\\TV-Browser.tasks", "r");
	
			long lineStart = 0;
			long lineEnd = 0;
			do {
				lineStart = read.getFilePointer();
				String line=read.readLine();
				lineEnd = read.getFilePointer();
				if (line != null && !line.equals("null")) {
					if(line.indexOf(mTask.getTaskName()) != -1) {
						String[] tokens = line.split(" ");
						mTask.setTvBrowserId(tokens[0]);
						break;
					}
				}
			}while (lineStart != lineEnd);
			read.close();
		} catch (Exception ex) {}
	}
}
