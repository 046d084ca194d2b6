/*
 * JSON object bound to a file. The constructor loads the file when it exists, detecting its
 * charset from the content; otherwise it starts empty with UTF-8. save writes the object back in
 * that same charset, preceded by its byte order mark, or deletes the file when the object is
 * empty.
 */
package lib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import lombok.SneakyThrows;

public final class FileJsonObject extends JsonObject
{
	private final File file;
	private String charset;
	
	public FileJsonObject(ObjectMap store, File file)
	{
		super(store);
		this.file = file;
		if (file.exists())
		{
			load();
		}
		else
		{
			// A new file still needs a charset, so that save can write it.
			charset = "UTF-8";
		}
	}
	
	public FileJsonObject(File file)
	{
		this(null, file);
	}
	
	@SneakyThrows
	private FileJsonObject load()
	{
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 1024);
		charset = FileUtils.detectEncoding(bis, "UTF-8");
		// closing the reader also closes the underlying stream
		try (Reader reader = new InputStreamReader(bis, charset))
		{
			readFrom(reader);
		}
		return this;
	}
	
	@SneakyThrows
	public final synchronized void save(int indents)
	{
		// An empty object removes the file instead of writing an empty document.
		if (isEmpty())
		{
			file.delete();
			return;
		}
		FileOutputStream fos = new FileOutputStream(file);
		// The byte order mark goes out before the writer is created, so it comes before any JSON
		// text.
		FileUtils.writeBom(charset, fos);
		try (Writer writer = new OutputStreamWriter(fos, charset))
		{
			writeTo(writer, true, indents);
		}
	}
}
