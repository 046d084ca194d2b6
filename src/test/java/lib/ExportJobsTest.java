package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The export jobs, each queued the way the export pages queue it: its arguments written to a job
 * file and read back into a new job, which then runs and writes its output file.
 * The test clip is 3 s of 64x48 video at 10 fps with an audio and a subtitle stream.
 */
class ExportJobsTest
{
	/**
	 * Shared by every test and set once in setUp; the tests only read these.
	 */
	static File clip;
	static StringTable strings;

	@BeforeAll
	static void setUp() throws Exception
	{
		clip = new File(ExportJobsTest.class.getResource("/media/clip.mkv").toURI());
		// Relative to the working directory, so the tests must run from the project root.
		strings = new StringTable(new File("text/en_US.txt"));
		// as the program's main does
		PictureLoader.register(new AwtImageFactory());
	}

	/** The job as the queue runs it: a new instance reading the arguments that another instance wrote. */
	static <T extends Job> T viaJobFile(Class<T> type, Object... args) throws Exception
	{
		// Two separate instances are made, so the running job holds only what writeArgs put into
		// the bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ValueWriter w = new ValueWriter(bytes);
		type.getDeclaredConstructor().newInstance().writeArgs(w, args);
		// Without the flush, buffered values might not reach the array before it is read back.
		w.flush();
		T job = type.getDeclaredConstructor().newInstance();
		job.readArgs(new ValueReader(new ByteArrayInputStream(bytes.toByteArray())));
		return job;
	}

	static SortedMap marks(long a, long b)
	{
		// Each mark key maps to a list of times, one per mark; splitAtMarkPairs appends a second
		// time to each list.
		SortedMap m = new FlexMap();
		m.put(Integer.valueOf(-5452717), new ObjectList().add(Long.valueOf(a)));
		m.put(Integer.valueOf(-13792021), new ObjectList().add(Long.valueOf(b)));
		return m;
	}

	static File only(Path dir, String suffix)
	{
		// Asserts there is exactly one match; on failure the message lists everything in the
		// directory.
		File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(suffix));
		assertEquals(1, files.length, dir + " " + String.join(",", dir.toFile().list()));
		return files[0];
	}

	static long lengthMs(File f) throws Exception
	{
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(f))
		{
			g.start();
			// FFmpegFrameGrabber reports length in microseconds, so 3000000 becomes 3000 ms.
			return g.getLengthInTime() / 1000L;
		}
	}

	@Test
	void framesAtMarksAAndBToPng(@TempDir Path dir) throws Exception
	{
		// One still per mark, at 0.5 s and 2 s, so exactly two PNGs are expected.
		FileExporter job = viaJobFile(FileExporter.class, new ExportJob(marks(500L, 2000L), null, "png", 10102, 90,
				dir.resolve("out").toFile(), clip, 0));
		assertTrue(job.execute(strings));
		File[] frames = dir.toFile().listFiles((d, n) -> n.endsWith(".png"));
		assertEquals(2, frames.length, String.join(",", dir.toFile().list()));
		// listFiles gives no order, but both frames share the clip's 64x48 size, so either one
		// will do.
		BufferedImage image = ImageIO.read(frames[1]);
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertEquals(100, job.getProgress());
	}

	@Test
	void rangeToAnimatedGif(@TempDir Path dir) throws Exception
	{
		// 5 pictures a second from 0.5 s to 1.5 s
		VideoEncoder job = viaJobFile(VideoEncoder.class, new ExportParams(marks(1500L, 500L), null, "gif", 10102, 0,
				dir.resolve("out").toFile(), clip, 0, 5.0, 10));
		// The marks are passed as 1500 then 500. The job still exports the 1 s between them: 5
		// pictures at 5 fps, allowing one more or one fewer at the edges.
		assertTrue(job.execute(strings));
		try (ImageInputStream in = ImageIO.createImageInputStream(only(dir, ".gif")))
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			// Passing true makes the reader count every image in the file.
			int n = reader.getNumImages(true);
			assertTrue(n >= 4 && n <= 6, "frames " + n);
			assertEquals(64, reader.read(0).getWidth());
		}
	}

	static ConvertOptions cut(Path dir, int mode, long a, long b)
	{
		ConvertOptions o = new ConvertOptions();
		// The first entry carries the mode, and the two after it pick the video and audio streams
		// with their encoders.
		o.streams.add(new TripleEntry(Integer.valueOf(mode), Integer.valueOf(0), null));
		o.streams.add(new TripleEntry(Integer.valueOf(0), Integer.valueOf(118), "mpeg4"));
		o.streams.add(new TripleEntry(Integer.valueOf(1), Integer.valueOf(97), "mp2"));
		o.inputFile = clip;
		o.outputFile = dir.resolve("cut").toFile();
		o.codec = "mkv";
		o.metadata = marks(a, b);
		// The clip's full length in ms.
		o.duration = 3000L;
		return o;
	}

	@Test
	void copyRangeWithMarkAAfterB(@TempDir Path dir) throws Exception
	{
		// The marks are passed later one first; 1.5 s lies between them, and the bounds leave room
		// for where a copied range can start and end.
		ClipExporter job = viaJobFile(ClipExporter.class, cut(dir, 10901, 2500L, 1000L));
		assertTrue(job.execute(strings));
		long ms = lengthMs(only(dir, ".mkv"));
		assertTrue(ms >= 1000L && ms <= 2100L, "length " + ms);
	}

	@Test
	void splitAtMarkPairs(@TempDir Path dir) throws Exception
	{
		// Marks at 0 and 1000 here, plus 1500 and 2500 added below, give two pairs and so two
		// parts.
		ConvertOptions o = cut(dir, 10903, 0L, 1000L);
		((ObjectList2) o.metadata.get(Integer.valueOf(-5452717))).add(Long.valueOf(1500L));
		((ObjectList2) o.metadata.get(Integer.valueOf(-13792021))).add(Long.valueOf(2500L));
		// not joined: one file per part
		o.extra = false;
		ClipExporter job = viaJobFile(ClipExporter.class, o);
		assertTrue(job.execute(strings));
		File[] parts = dir.toFile().listFiles((d, n) -> n.endsWith(".mkv"));
		assertEquals(2, parts.length, String.join(",", dir.toFile().list()));
		for (File part : parts) assertTrue(lengthMs(part) > 0L);
	}

	@Test
	void reverseReencodesTheVideo(@TempDir Path dir) throws Exception
	{
		ConvertOptions o = cut(dir, 10902, 0L, 1000L);
		// This field holds an FFmpeg codec id here, as sceneOptions sets it too.
		o.threads = Integer.valueOf(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4);
		ClipExporter job = viaJobFile(ClipExporter.class, o);
		assertTrue(job.execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mkv")))
		{
			g.start();
			int frames = 0;
			while (g.grabImage() != null) frames++;
			// 0 to 1 s at 10 fps is about 10 pictures, with slack of two either way.
			assertTrue(frames >= 8 && frames <= 12, "frames " + frames);
		}
		// Working files named .temp must be gone once the job ends.
		assertFalse(dir.toFile().list((d, n) -> n.endsWith(".temp")).length > 0);
	}

	@Test
	void extractAudioStream(@TempDir Path dir) throws Exception
	{
		ConvertOptions o = new ConvertOptions();
		o.streams.add(new TripleEntry(Integer.valueOf(1), Integer.valueOf(97), "mp2"));
		o.inputFile = clip;
		o.outputFile = dir.resolve("audio").toFile();
		o.codec = "mka";
		MediaConverter job = viaJobFile(MediaConverter.class, o);
		assertTrue(job.execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mka")))
		{
			g.start();
			// Gives 0 when the file has no video stream, so a stream with no width passes as well.
			assertEquals(0, g.getVideoStream() < 0 ? 0 : g.getImageWidth());
			assertTrue(g.getAudioChannels() > 0);
			// Microseconds: the audio must last more than 2 s of the 3 s clip.
			assertTrue(g.getLengthInTime() > 2_000_000L, "length " + g.getLengthInTime());
		}
	}

	@Test
	void frameGridImage(@TempDir Path dir) throws Exception
	{
		SpectrogramParams ps = new SpectrogramParams();
		ps.width = 400;
		// The job writes the grid under inputFile and reads the clip from outputFile.
		ps.inputFile = dir.resolve("grid").toFile();
		ps.codec = "png";
		ps.height = 90;
		ps.columns = 3;
		ps.rows = 2;
		ps.margin = 4;
		ps.padding = 4;
		ps.showFileName = true;
		ps.showStreams = true;
		ps.fontName = "Monospaced";
		ps.fontSize = 12;
		ps.xOffset = 0xFFFFFFFF;
		ps.yOffset = 0xFF000000;
		ps.outputFile = clip;
		SpectrogramExporter job = viaJobFile(SpectrogramExporter.class, ps);
		assertTrue(job.execute(strings));
		BufferedImage image = ImageIO.read(only(dir, ".png"));
		assertEquals(400, image.getWidth());
		// Two rows, each at least the clip's 48-pixel height.
		assertTrue(image.getHeight() > 2 * 48, "height " + image.getHeight());
	}

	@Test
	void textExport(@TempDir Path dir) throws Exception
	{
		String path = dir.resolve("info.txt").toString();
		TextExporter.writeInfo(clip, strings, true, path);
		String text = new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
		assertTrue(text.contains("clip.mkv") && text.contains("64x48"), text);
	}

	/** A video clip of the test file on the timeline, as a saved project holds it. */
	static MediaItem timelineClip(long start, long trimStart, long limit, Effect... effects)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ValueWriter w = new ValueWriter(bytes);
		// The fields are written in the order MediaItem reads them back: 118 is 'v' for a video
		// clip, then start, trim start, limit and the 3000 ms source length, with path, size and
		// effect count after.
		w.writeInt(0).writeInt(118).writeLong(start).writeLong(trimStart).writeLong(limit).writeLong(3000L);
		w.writeString(clip.getAbsolutePath()).writeInt(64).writeInt(48).writeInt(effects.length);
		for (Effect effect : effects) Effect.writeEffect(effect, w);
		w.flush();
		return new MediaItem(new ValueReader(new ByteArrayInputStream(bytes.toByteArray())));
	}

	/** Timeline export options: an MPEG-4 .mkv of the given size and frame rate named "scene" in dir. */
	private static ConvertOptions sceneOptions(Path dir, int width, int height, double frameRate)
	{
		ConvertOptions o = new ConvertOptions();
		o.outputFile = dir.resolve("scene").toFile();
		o.codec = "mkv";
		o.width = width;
		o.height = height;
		o.frameRate = frameRate;
		o.threads = Integer.valueOf(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4);
		return o;
	}

	@Test
	void timelineExportShowsProgressAndCancels(@TempDir Path dir) throws Exception
	{
		// 640x480 at 100 fps makes the export slow enough to be caught partway through.
		ConvertOptions o = sceneOptions(dir, 640, 480, 100.0);
		SceneExporter job = viaJobFile(SceneExporter.class, o, new ObjectList().add(timelineClip(0L, 0L, 3000L)), Boolean.FALSE, Integer.valueOf(0xFF000000));
		boolean[] result = new boolean[1];
		Thread runner = new Thread(() -> {
			try
			{
				result[0] = job.execute(strings);
			}
			catch (Exception e)
			{
				// Runnable cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		});
		runner.start();
		// Polls for up to 4 s until some progress is reported.
		for (int i = 0; i < 400 && job.getProgress() == 0; i++) Thread.sleep(10);
		int progress = job.getProgress();
		job.cancel();
		runner.join(20000);
		assertTrue(progress > 0 && progress < 100, "progress " + progress);
		// A cancelled job still returns true; valid set to false is what marks it as cancelled.
		assertTrue(result[0] && !job.valid, "the queue lists it as cancelled");
		// A cancelled export leaves no output file behind.
		assertEquals(0, dir.toFile().list().length, String.join(",", dir.toFile().list()));
	}

	@Test
	void timelineToVideoFile(@TempDir Path dir) throws Exception
	{
		// one video clip: 1 s of the file from 0.5 s on, placed at 0.5 s of the timeline, with an FFmpeg filter effect that paints it blue
		LabelledEffect paint = new LabelledEffect(); // the raw -vf text effect (StringOption is the decoder choice)
		paint.value = "drawbox=c=blue:t=fill";
		MediaItem item = timelineClip(500L, 500L, 1500L, paint);
		ConvertOptions o = sceneOptions(dir, 32, 24, 10.0);
		SceneExporter job = viaJobFile(SceneExporter.class, o, new ObjectList().add(item), Boolean.FALSE, Integer.valueOf(0xFFFF0000));
		assertTrue(job.execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mkv")))
		{
			g.setPixelFormat(org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24);
			g.start();
			assertEquals(32, g.getImageWidth());
			int frames = 0;
			int[][] bgr = new int[2][];
			org.bytedeco.javacv.Frame f;
			while ((f = g.grabImage()) != null)
			{
				// frame 0 is before the clip, frame 10 (1 s) inside it
				if (frames == 0 || frames == 10)
				{
					java.nio.ByteBuffer b = (java.nio.ByteBuffer) f.image[0];
					// Row 12, column 16 of 32x24: BGR24 takes 3 bytes per pixel, so the offset is
					// 12 * stride + 48.
					int at = 12 * f.imageStride + 16 * 3;
					// frames / 10 maps frame 0 to slot 0 and frame 10 to slot 1.
					bgr[frames / 10] = new int[] {b.get(at) & 0xFF, b.get(at + 1) & 0xFF, b.get(at + 2) & 0xFF};
				}
				frames++;
			}
			// The clip ends at 1.5 s on the timeline, so there are about 15 pictures at 10 fps.
			assertTrue(frames >= 14 && frames <= 16, "frames " + frames);
			// the red background, then the clip painted blue by its effect
			assertTrue(bgr[0][2] > 200 && bgr[0][0] < 60, java.util.Arrays.toString(bgr[0]));
			assertTrue(bgr[1][0] > 200 && bgr[1][2] < 60, java.util.Arrays.toString(bgr[1]));
		}
	}

	@Test
	void timelineAudioMixed(@TempDir Path dir) throws Exception
	{
		// the clip's audio as an audio clip ('a'): 1 s of it placed at 0.5 s, after 1 s of video
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ValueWriter w = new ValueWriter(bytes);
		// 97 is 'a' for an audio clip: at 0.5 s, no trim, 1000 ms long. It has no size and no
		// effects.
		w.writeInt(0).writeInt(97).writeLong(500L).writeLong(0L).writeLong(1000L).writeLong(3000L);
		w.writeString(clip.getAbsolutePath()).writeInt(0).writeInt(0).writeInt(0);
		w.flush();
		MediaItem sound = new MediaItem(new ValueReader(new ByteArrayInputStream(bytes.toByteArray())));
		ConvertOptions o = sceneOptions(dir, 32, 24, 10.0);
		// the dialog's audio rows: Channels 1, Sample rate 48000, Bit rate 128K
		o.startFrame = 1;
		o.endFrame = 48000;
		// 128K as 128 * 1024.
		o.sampleRate = 131072;
		SceneExporter job = viaJobFile(SceneExporter.class, o, new ObjectList().add(timelineClip(0L, 0L, 1000L)).add(sound), Boolean.TRUE, Integer.valueOf(0xFF000000));
		assertTrue(job.execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mkv")))
		{
			g.setSampleFormat(org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLT);
			g.start();
			assertEquals(1, g.getAudioChannels());
			assertEquals(48000, g.getSampleRate());
			// peak per 100 ms of the timeline
			float[] peak = new float[20];
			long samples = 0;
			org.bytedeco.javacv.Frame f;
			while ((f = g.grabSamples()) != null)
			{
				java.nio.FloatBuffer b = (java.nio.FloatBuffer) f.samples[0];
				for (int i = b.position(); i < b.limit(); i++, samples++)
				{
					// 4800 samples are 100 ms at 48000 Hz.
					int slot = (int) (samples / 4800);
					if (slot < peak.length) peak[slot] = Math.max(peak[slot], Math.abs(b.get(i)));
				}
			}
			// the timeline ends with the audio clip at 1.5 s
			assertTrue(Math.abs(samples - 72000) < 4800, "samples " + samples);
			// Slot 2 (0.2 s) comes before the audio clip starts at 0.5 s; slots 8 and 12 fall
			// inside it.
			assertTrue(peak[2] < 0.01F && peak[8] > 0.02F && peak[12] > 0.02F, java.util.Arrays.toString(peak));
		}
	}

	@Test
	void textExportChannelLayoutIsText(@TempDir Path dir) throws Exception
	{
		String path = dir.resolve("info.txt").toString();
		TextExporter.writeInfo(clip, strings, false, path);
		String text = new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
		assertTrue(text.contains(strings.getString(6037, null) + ": mono " + strings.getString(6038, null)), text);
	}

	@Test
	void firstCodecGroupIsNotCopyStream()
	{
		ValueAttribute codecs = AppSupport.buildCodecMenu(new GrabberBase("a"), true, 0, new ValueAttribute(), strings, true);
		codecs.setSelectedName("H.264 / MPEG-4");
		// Integer.MIN_VALUE as a key would mean the selected entry is not a real codec.
		assertNotEquals(Integer.MIN_VALUE, ((TripleEntry) codecs.getCurrentValue()).key);
	}

	/** The main window's objects, as the program's main joins them, with the test clip imported to the timeline. */
	static Container mainWindow(ActionDispatcher app)
	{
		Container root = new FocusContainer();
		root.layout = new StackLayout();
		root.add(app.session.setPreferredSize(-100, -100, true), -1);
		root.add(app.listPanel, -1);
		app.session.getWorkspace().getEditorPane().getPreviewView().getTrack().importFile(clip, 3, new TextButton());
		return root;
	}

	@Test
	void gifPageWritesAtATypedDecimalFrameRate(@TempDir Path dir) throws Exception
	{
		ActionDispatcher app = new ActionDispatcher(strings);
		Container root = mainWindow(app);
		MediaTrack track = app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
		// The import adds a video and an audio item in either order, so the test picks the one
		// whose clip has type 'v'.
		Layer video = track.getItem(0).getBody().getClip(0).getTypeCode() == 'v' ? track.getItem(0).getBody().getClip(0) : track.getItem(1).getBody().getClip(0);
		MarkerBar marks = app.session.getWorkspace().getPanelOne().getTrackView().getMarkerBar();
		marks.setValueNow(500);
		marks.addCurrentValue(Integer.valueOf(-5452717));
		marks.setValueNow(1500);
		marks.addCurrentValue(Integer.valueOf(-13792021));
		TextButton anchor = new TextButton();
		root.add(anchor, -1);
		PanelBuilder.buildPanel(anchor, video, app, new ObjectList().add(new GifExportStep()));
		PopupMenu popup = (PopupMenu) root.getChild(root.childCount() - 1);
		Container page = (Container) ((Container) ((TabGroup) ((Container) popup.getChild(0)).getChild(1)).getChild(0)).getChild(2);
		((TextField) ((GridLayout) page.layout).getItem(1, 3)).setTextAndRefresh("4.0", true, true);
		((FileChooserField) ViewHelper.getDescendant(popup, new int[] {2, 0, 1})).chooseFile(dir.resolve("out").toFile());
		// The queue writes its job file here, so the directory must exist before the export button
		// fires.
		new File(JobQueue.getTempDir(strings), "job").mkdirs();
		((Button) ViewHelper.getDescendant(popup, new int[] {2, 1, 0})).fire(0, -1, -1);
		// The job runs elsewhere: wait up to 10 s for the file to appear, then a further 2 s for
		// it to be fully written.
		for (int i = 0; i < 100 && dir.toFile().list().length == 0; i++) Thread.sleep(100);
		Thread.sleep(2000);
		// The page names the file with an upper-case extension.
		try (ImageInputStream in = ImageIO.createImageInputStream(only(dir, ".GIF")))
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			assertEquals(4, reader.getNumImages(true));
		}
	}

	@Test
	void copyRangeStartsAtAKeyframeWhenNoneFollowsA(@TempDir Path dir) throws Exception
	{
		// the clip's keyframes are at 0, 1.2 and 2.4 s: none between A and B
		ClipExporter job = viaJobFile(ClipExporter.class, cut(dir, 10901, 1300L, 2300L));
		assertTrue(job.execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mkv")))
		{
			g.start();
			org.bytedeco.ffmpeg.avcodec.AVPacket p;
			while ((p = g.grabPacket()).stream_index() != g.getVideoStream()) ;
			assertTrue((p.flags() & org.bytedeco.ffmpeg.global.avcodec.AV_PKT_FLAG_KEY) != 0);
		}
	}

	@Test
	void timelineExportPopupClosesByItsCancelButton() throws Exception
	{
		ActionDispatcher app = new ActionDispatcher(strings);
		Container root = mainWindow(app);
		TextButton anchor = new TextButton();
		root.add(anchor, -1);
		app.session.getWorkspace().getEditorPane().getPreviewView().getOverlay().getLastView().dispatch(308, null, anchor);
		PopupMenu popup = (PopupMenu) root.getChild(root.childCount() - 1);
		UiWidgetsTest.Window window = new UiWidgetsTest.Window();
		new GameCanvas(root).setBackend(window);
		root.layout(window.measure, 0, 0, 1024, (byte) 3, 819, (byte) 3);
		BaseWidget cancel = ViewHelper.getDescendant(popup, new int[] {2, 1, 1});
		// Centre of the button relative to its parent. The loop adds each ancestor's offset, but
		// not the root's, to reach root coordinates.
		int x = cancel.bounds.x + cancel.bounds.width / 2, y = cancel.bounds.y + cancel.bounds.height / 2;
		for (Container p = cancel.parent; p != null && p.parent != null; p = p.parent)
		{
			x += p.paddedBounds.x;
			y += p.paddedBounds.y;
		}
		// Press, then release, at the same point; the popup closing detaches it from its parent.
		root.isInside(1, x, y);
		root.canJump(1, x, y);
		assertNull(popup.parent);
	}

	@Test
	void effectsInScenePictureAndExport(@TempDir Path dir) throws Exception
	{
		// the clip see-through by its opacity effect from 0.5 s on, and the sound of an audio clip muted by an FFmpeg audio filter
		AlphaBlendEffect clear = new AlphaBlendEffect();
		// Fully see-through from 0.5 s on.
		clear.startFrame = 500L;
		MediaItem item = timelineClip(0L, 0L, 1000L, clear);
		// the scene: a red layer over black, as the scene player hands the clip's picture and effects over
		ScenePlayerPanel scene = new ScenePlayerPanel();
		scene.setFrameSize(64, 48, 0xFF000000);
		int[] red = new int[64 * 48];
		java.util.Arrays.fill(red, 0xFFFF0000);
		scene.overlayTable.put(Integer.valueOf(0), new Record7(new int[] {0, 0, 64, 48, 0, 0, 64, 48, 64, 48, 0, 0, 0, 0},
				PictureLoader.create(64, 48, 256, true).fromPixels(red), null, Boolean.FALSE, Integer.valueOf(0), item.children, item));
		scene.syncTo(200L);
		// At 0.2 s the red layer covers the black background.
		assertEquals(0xFFFF0000, scene.getOverlay().image.getPixel(32, 24));
		scene.syncTo(800L);
		// At 0.8 s the effect has cleared the layer and the black shows through.
		assertEquals(0xFF000000, scene.getOverlay().image.getPixel(32, 24));
		// the export over a red background
		FFmpegArgFilter mute = new FFmpegArgFilter();
		mute.filterName = "volume=0";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ValueWriter w = new ValueWriter(bytes);
		w.writeInt(0).writeInt(97).writeLong(0L).writeLong(0L).writeLong(1000L).writeLong(3000L);
		w.writeString(clip.getAbsolutePath()).writeInt(0).writeInt(0).writeInt(1);
		Effect.writeEffect(mute, w);
		w.flush();
		MediaItem sound = new MediaItem(new ValueReader(new ByteArrayInputStream(bytes.toByteArray())));
		ConvertOptions o = sceneOptions(dir, 64, 48, 10.0);
		o.sampleRate = 48000;
		assertTrue(viaJobFile(SceneExporter.class, o, new ObjectList().add(item).add(sound), Boolean.TRUE, Integer.valueOf(0xFFFF0000)).execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mkv")))
		{
			g.setPixelFormat(org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24);
			g.setSampleFormat(org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLT);
			g.start();
			// green of the centre pixel per picture, and the loudest sample
			int[] green = new int[10];
			float peak = 0;
			int frames = 0;
			org.bytedeco.javacv.Frame f;
			while ((f = g.grabFrame()) != null)
			{
				// Byte 1 of a BGR24 pixel is green. The red background has none, so a high value
				// means the clip shows.
				if (f.image != null && frames < 10) green[frames++] = ((java.nio.ByteBuffer) f.image[0]).get(24 * f.imageStride + 32 * 3 + 1) & 0xFF;
				for (int i = 0; f.samples != null && i < f.samples[0].limit(); i++) peak = Math.max(peak, Math.abs(((java.nio.FloatBuffer) f.samples[0]).get(i)));
			}
			// Picture 2 (0.2 s) shows the clip; by picture 8 (0.8 s) it has cleared to the red
			// background.
			assertTrue(green[8] < 40 && green[2] > 80, java.util.Arrays.toString(green));
			// volume=0 silences the audio clip, and no other audio is on the timeline.
			assertTrue(peak < 0.001F, "peak " + peak);
		}
	}
}
