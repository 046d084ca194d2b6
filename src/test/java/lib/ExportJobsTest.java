package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
	static File clip;
	static StringTable strings;

	@BeforeAll
	static void setUp() throws Exception
	{
		clip = new File(ExportJobsTest.class.getResource("/media/clip.mkv").toURI());
		strings = new StringTable(new File("text/en_US.txt"));
		// as the program's main does
		PictureLoader.register(new AwtImageFactory());
	}

	/** The program's start with the command-line flags, as the main class runs it. */
	public static void main(String[] args) throws Exception
	{
		PictureLoader.register(new AwtImageFactory());
		Launcher.start(args);
	}

	/** The job as the queue runs it: a new instance reading the arguments that another instance wrote. */
	static <T extends Job> T viaJobFile(Class<T> type, Object... args) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ValueWriter w = new ValueWriter(bytes);
		type.getDeclaredConstructor().newInstance().writeArgs(w, args);
		w.flush();
		T job = type.getDeclaredConstructor().newInstance();
		job.readArgs(new ValueReader(new ByteArrayInputStream(bytes.toByteArray())));
		return job;
	}

	static SortedMap marks(long a, long b)
	{
		SortedMap m = new FlexMap();
		m.put(Integer.valueOf(-5452717), new ObjectList().add(Long.valueOf(a)));
		m.put(Integer.valueOf(-13792021), new ObjectList().add(Long.valueOf(b)));
		return m;
	}

	static File only(Path dir, String suffix)
	{
		File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(suffix));
		assertEquals(1, files.length, dir + " " + String.join(",", dir.toFile().list()));
		return files[0];
	}

	static long lengthMs(File f) throws Exception
	{
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(f))
		{
			g.start();
			return g.getLengthInTime() / 1000L;
		}
	}

	@Test
	void framesAtMarksAToPng(@TempDir Path dir) throws Exception
	{
		FileExporter job = viaJobFile(FileExporter.class, new ExportJob(marks(500L, 2000L), null, "png", 10103, 90,
				dir.resolve("out").toFile(), clip, 0));
		assertTrue(job.execute(strings));
		BufferedImage image = ImageIO.read(only(dir, ".png"));
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertEquals(100, job.getProgress());
	}

	@Test
	void currentFrameToJpg(@TempDir Path dir) throws Exception
	{
		SortedMap store = new FlexMap();
		store.put(Integer.valueOf(0), new ObjectList().add(Long.valueOf(1000L)));
		FileExporter job = viaJobFile(FileExporter.class, new ExportJob(store, null, "jpg", 10101, 80, dir.resolve("out").toFile(), clip, 0));
		assertTrue(job.execute(strings));
		assertEquals(64, ImageIO.read(only(dir, ".jpg")).getWidth());
	}

	@Test
	void rangeToAnimatedGif(@TempDir Path dir) throws Exception
	{
		// 5 pictures a second from 0.5 s to 1.5 s
		VideoEncoder job = viaJobFile(VideoEncoder.class, new ExportParams(marks(1500L, 500L), null, "gif", 10102, 0,
				dir.resolve("out").toFile(), clip, 0, 5.0, 10));
		assertTrue(job.execute(strings));
		try (ImageInputStream in = ImageIO.createImageInputStream(only(dir, ".gif")))
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			reader.setInput(in);
			int n = reader.getNumImages(true);
			assertTrue(n >= 4 && n <= 6, "frames " + n);
			assertEquals(64, reader.read(0).getWidth());
		}
	}

	static ConvertOptions cut(Path dir, int mode, long a, long b)
	{
		ConvertOptions o = new ConvertOptions();
		o.streams.add(new TripleEntry(Integer.valueOf(mode), Integer.valueOf(0), null));
		o.streams.add(new TripleEntry(Integer.valueOf(0), Integer.valueOf(118), "mpeg4"));
		o.streams.add(new TripleEntry(Integer.valueOf(1), Integer.valueOf(97), "mp2"));
		o.inputFile = clip;
		o.outputFile = dir.resolve("cut").toFile();
		o.codec = "mkv";
		o.metadata = marks(a, b);
		o.duration = 3000L;
		return o;
	}

	@Test
	void copyRangeWithMarkAAfterB(@TempDir Path dir) throws Exception
	{
		ClipExporter job = viaJobFile(ClipExporter.class, cut(dir, 10901, 2500L, 1000L));
		assertTrue(job.execute(strings));
		long ms = lengthMs(only(dir, ".mkv"));
		assertTrue(ms >= 1000L && ms <= 2100L, "length " + ms);
	}

	@Test
	void splitAtMarkPairs(@TempDir Path dir) throws Exception
	{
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
		o.threads = Integer.valueOf(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4);
		ClipExporter job = viaJobFile(ClipExporter.class, o);
		assertTrue(job.execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mkv")))
		{
			g.start();
			int frames = 0;
			while (g.grabImage() != null) frames++;
			assertTrue(frames >= 8 && frames <= 12, "frames " + frames);
		}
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
			assertEquals(0, g.getVideoStream() < 0 ? 0 : g.getImageWidth());
			assertTrue(g.getAudioChannels() > 0);
			assertTrue(g.getLengthInTime() > 2_000_000L, "length " + g.getLengthInTime());
		}
	}

	@Test
	void frameGridImage(@TempDir Path dir) throws Exception
	{
		SpectrogramParams ps = new SpectrogramParams();
		ps.width = 400;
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
				throw new RuntimeException(e);
			}
		});
		runner.start();
		for (int i = 0; i < 400 && job.getProgress() == 0; i++) Thread.sleep(10);
		int progress = job.getProgress();
		job.cancel();
		runner.join(20000);
		assertTrue(progress > 0 && progress < 100, "progress " + progress);
		assertTrue(result[0] && !job.valid, "the queue lists it as cancelled");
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
					int at = 12 * f.imageStride + 16 * 3;
					bgr[frames / 10] = new int[] {b.get(at) & 0xFF, b.get(at + 1) & 0xFF, b.get(at + 2) & 0xFF};
				}
				frames++;
			}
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
		w.writeInt(0).writeInt(97).writeLong(500L).writeLong(0L).writeLong(1000L).writeLong(3000L);
		w.writeString(clip.getAbsolutePath()).writeInt(0).writeInt(0).writeInt(0);
		w.flush();
		MediaItem sound = new MediaItem(new ValueReader(new ByteArrayInputStream(bytes.toByteArray())));
		ConvertOptions o = sceneOptions(dir, 32, 24, 10.0);
		o.sampleRate = 48000;
		SceneExporter job = viaJobFile(SceneExporter.class, o, new ObjectList().add(timelineClip(0L, 0L, 1000L)).add(sound), Boolean.TRUE, Integer.valueOf(0xFF000000));
		assertTrue(job.execute(strings));
		try (FFmpegFrameGrabber g = new FFmpegFrameGrabber(only(dir, ".mkv")))
		{
			g.setSampleFormat(org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLT);
			g.start();
			assertEquals(2, g.getAudioChannels());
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
					int slot = (int) (samples / 2 / 4800);
					if (slot < peak.length) peak[slot] = Math.max(peak[slot], Math.abs(b.get(i)));
				}
			}
			// the timeline ends with the audio clip at 1.5 s
			assertTrue(Math.abs(samples / 2 - 72000) < 4800, "samples " + samples / 2);
			assertTrue(peak[2] < 0.01F && peak[8] > 0.02F && peak[12] > 0.02F, java.util.Arrays.toString(peak));
		}
	}

	@Test
	void jobFileRunByJobFlag(@TempDir Path dir) throws Exception
	{
		File jobFile = dir.resolve("1.job").toFile();
		// the job file as JobQueue.enqueue writes it
		ValueWriter out = new ValueWriter(new java.io.FileOutputStream(jobFile));
		out.writeInt(AppSupport.getVersionMajor()).writeLong(System.currentTimeMillis());
		out.writeString("frames").writeString("project.v2mx").writeString(FileExporter.class.getName());
		new FileExporter().writeArgs(out, new ExportJob(marks(500L, 2000L), null, "png", 10102, 90, dir.resolve("out").toFile(), clip, 0));
		out.close();
		// -job runs the job and ends the program: run it in its own process
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), ExportJobsTest.class.getName(), "-job", jobFile.getPath()).redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), log);
		assertEquals(2, dir.toFile().list((d, n) -> n.endsWith(".png")).length, String.join(",", dir.toFile().list()));
	}

	@Test
	void effectsInScenePictureAndExport(@TempDir Path dir) throws Exception
	{
		// the clip see-through by its opacity effect from 0.5 s on, and the sound of an audio clip muted by an FFmpeg audio filter
		AlphaBlendEffect clear = new AlphaBlendEffect();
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
		assertEquals(0xFFFF0000, scene.getOverlay().image.getPixel(32, 24));
		scene.syncTo(800L);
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
				if (f.image != null && frames < 10) green[frames++] = ((java.nio.ByteBuffer) f.image[0]).get(24 * f.imageStride + 32 * 3 + 1) & 0xFF;
				for (int i = 0; f.samples != null && i < f.samples[0].limit(); i++) peak = Math.max(peak, Math.abs(((java.nio.FloatBuffer) f.samples[0]).get(i)));
			}
			assertTrue(green[8] < 40 && green[2] > 80, java.util.Arrays.toString(green));
			assertTrue(peak < 0.001F, "peak " + peak);
		}
	}
}
