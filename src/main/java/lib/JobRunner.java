package lib;

/**
 * Thread that restores the jobs saved in the job folder into the job queue, reporting errors to the window.
 */
final class JobRunner extends Thread
{
	private final JobQueue queue;
	private final GameCanvas canvas;

	JobRunner(JobQueue queue, GameCanvas canvas)
	{
		super(JobRunner.class.getSimpleName());
		this.queue = queue;
		this.canvas = canvas;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		try
		{
			JobQueue.loadJobs(queue, queue.owner.resources);
		}
		catch (Exception ex)
		{
			canvas.reportError(ex);
		}
	}
}
