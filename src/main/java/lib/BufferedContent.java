/*
 * Renders the inherited GameCanvas content into an off-screen picture through painter, then copies
 * that picture onto the target canvas, repeating until a copy is made while the picture is not
 * planar. resize creates the picture and painter, and must run before render, since both fields
 * start null; onStop flushes the painter.
 */
package lib;

public final
class BufferedContent extends GameCanvas
{
private Picture buffer;
private Canvas painter;

public
BufferedContent(Container container)
{
	super(container);
}

private void
drawUntilReady(Canvas canvas)
{
	// Each pass redraws into the buffer; the loop ends only when isPlanar is false both before and
	// after the copy to canvas.
	while (true)
	{
		super.render(painter, false);
		if (!(buffer.isPlanar()))
		{
			canvas.drawPicture(buffer, 0,0);
			if (!(buffer.isPlanar()))
			{
				return;
			}
		}
	}
}

public final void
render(Canvas canvas, boolean locked)
{
	if (locked)
	{
		RectMerger lock = super.getPending();
		synchronized (lock)
		{
			canvas.attach(lock);
			painter.attach(lock);
		}

		super.render(painter, false);
		if (buffer.isPlanar())
		{
			painter.setStroke(null);
			drawUntilReady(canvas);
		}
		else
		{
			canvas.drawPicture(buffer, 0,0);
			if (buffer.isPlanar())
			{
				drawUntilReady(canvas);
			}
		}
		return;
	}
	canvas.setStroke(null);
	painter.setStroke(null);
	drawUntilReady(canvas);
}

private static Canvas
createGraphics(Picture buffer)
{
	Canvas canvas = buffer.getCanvas();
	canvas.setColor(18);  return canvas;
}

public final void
resize(int width, int height)
{
	super.resize(width, height);
	if (buffer == null)
	{
		buffer = PictureLoader.createPicture(width, height, 0, null);
		painter = createGraphics(buffer);
	}
	else
	{
		// The buffer is replaced only when getRemaining or getFlags differ from the new width and
		// height, and the old painter and picture are flushed before the replacement.
		if ((buffer.getRemaining() != width) || (buffer.getFlags() != height))
		{
			painter.flush2();  buffer.flush();
			buffer = PictureLoader.createPicture(width, height, 0, null);
			painter = createGraphics(buffer);
		}
	}
}

public final void
onStop()
{
	super.onStop();
	if (painter != null)
	{
		painter.flush2();
	}
}

}
