package data;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One record of TV-Browser-Tasks.dat: the program that TV-Browser scheduled a task for.
 */
public class ScheduledProgram {
	
	/** The bytes behind the task name: the date, its flags and times, start and end. */
	private static final int TAIL_LENGTH = 4 * 4 + 1 + 4 * 4 + 8 * 2;
	
	private String mTaskFileName;
	private byte[] mRecord;
	
	/**
	 * Reads one record (version 2) from the position of file.
	 */
	public ScheduledProgram(RandomAccessFile file, int version) throws IOException {
		long start = file.getFilePointer();
		file.readShort(); // type
		file.readUTF(); // title
		file.readUTF(); // id
		mTaskFileName = file.readUTF();
		// The record length is the header read so far plus TAIL_LENGTH. The header is a short and
		// three UTF strings, each with its 2-byte length. TAIL_LENGTH is 16 + 1 + 16 + 16 = 49.
		mRecord = new byte[(int) (file.getFilePointer() - start) + TAIL_LENGTH];
		// The record is read again from its start, so writeToFile copies header and tail byte for
		// byte. The pointer ends up at the next record.
		file.seek(start);
		file.readFully(mRecord);
	}
	
	public String getTaskFileName() {
		return mTaskFileName;
	}
	
	/**
	 * Writes the record as it was read.
	 */
	public void writeToFile(RandomAccessFile file) throws IOException {
		file.write(mRecord);
	}
}
