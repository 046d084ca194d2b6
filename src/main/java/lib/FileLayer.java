/*
 * Wraps an image file as a layer that can report its pixel size and, on command -34, show the
 * image in the view's overlay; every other command is ignored.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;

import lombok.SneakyThrows;

public final class FileLayer extends Layer {

	public FileLayer(final File file, final int width) {
		super(file, width, -1, null, -1);
	}

	protected FileLayer(final ValueReader reader, final IntList map, final String trackTag,
			final File file) {
		super(reader, map, trackTag, file);
	}

	@SneakyThrows
	public final Dimension2 loadImage(final Dimension2 size) {
		if (StringUtils.equalsIgnoreCase("png", FileUtils.getExtension(super.getFile().getName()))) {
			try (FileInputStream in = new FileInputStream(super.getFile())) {
				final PngReader pr = new PngReader(in, true);
				return size.set(pr.getWidth(), pr.getHeight());
			}
		}

		final PictureLoader bm = PictureLoader.createFromFile(super.getFile());
		size.set(bm.getWidth(), bm.getHeight());
		bm.flush();
		return size;
	}

	@Override
	public final int getTypeCode() {
		return 105;
	}

	@Override
	public final boolean supportsKind(final int msgType) {
		if (((118 != msgType) && !super.supportsKind(msgType))) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean isHidden() {
		return false;
	}

	@Override
	public final boolean isFixed() {
		return false;
	}

	@Override
	public final boolean isVisible() {
		return false;
	}

	@Override
	public final void accumulate(final int id, final PlayerView caption, final Button alt) {
		switch (id) {
		// Sets overlay scale type 5 and opacity 33, then loads the picture from the file and
		// refreshes the overlay.
		case -34: {
			final OverlayLayer v2 = caption.createLayout();
			v2.scaleType = 5;
			v2.opacity = 33;
			final File a2 = this.getFile();
			final OverlayLayer imageView = v2;
			final PictureLoader bm = PictureLoader.createFromFile(a2);
			imageView.setImage(bm);
			imageView.refresh3();
			break;
		}
		default:
			break;
		}
	}
}
