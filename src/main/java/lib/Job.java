package lib;

import java.io.File;
import java.io.IOException;

/**
 * A job run in the background by the {@link JobQueue}: its arguments are saved to a job file
 * ({@link #writeArgs}) and read back ({@link #readArgs}) before {@link #execute} runs it.
 */
public abstract class Job
{
	/** Number of the job in this run of the program. */
	public int jobId;
	/** Title shown in the job list. */
	public String label;
	/** What the job works on (the project file). */
	public String summary;
	/** Size shown in the job list. */
	public long size;
	/** Paused by the user. */
	public boolean retained;
	/** False once cancelled: the queue then counts the job as failed. */
	public boolean valid = true;
	/** The job file. */
	public File outputFile;
	/** Cleared while the job is paused. */
	protected volatile boolean running = true;
	/** Set when the job is cancelled. */
	protected volatile boolean cancelled;

	/** Sets what the queue knows of a job before it is saved or after it is read. */
	public static void initialize(Job job, int id, long timestamp, String label, String summary, File file)
	{
		job.jobId = id;
		job.label = label;
		job.summary = summary;
		job.outputFile = file;
	}

	/** A second progress in percent for the job list, or -1 where the job has none. */
	public long getEndTime()
	{
		return -1L;
	}

	/** Progress in percent. */
	public abstract int getProgress();

	/** The file the job writes. */
	public abstract String getDetails();

	/** Writes the job's arguments to its job file. */
	public abstract void writeArgs(ValueWriter out, Object... args);

	/** Reads the arguments that {@link #writeArgs} wrote. */
	public abstract void readArgs(ValueReader in);

	/** Does the work; false when it stopped before the end. */
	public abstract boolean execute(StringTable strings) throws IOException;

	public void pause()
	{
		retained = true;
		running = false;
	}

	public void resume()
	{
		retained = false;
		running = true;
	}

	public void cancel()
	{
		cancelled = true;
		valid = false;
	}
}
