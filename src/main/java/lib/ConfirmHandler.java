/*
 * Submits the ConvertOptions carried by an event through the parent's plan, but only when the
 * event source string equals the stored targetPath.
 */
package lib;

final class ConfirmHandler implements EventListener
{
	private OverwriteHandler parent;
	private final String targetPath;

	ConfirmHandler(final OverwriteHandler s, final String f)
	{
		this.parent = s;
		this.targetPath = f;
	}

	@Override
	public final void onEvent(final int eventId, final Object source, final Object data)
	{
		if (this.targetPath.equals((String) source)) this.parent.project.submitJob((ConvertOptions) data);
	}
}
