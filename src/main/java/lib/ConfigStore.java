/*
 * Reads and writes settings kept in the JSON file libjp.json in the working directory, one object
 * per section key. The first successful load parses the file into the static store, which later
 * loads reuse; when the file is unreadable, a root classpath resource of that name is parsed
 * instead. Load failures are logged and answered with the caller's default.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class ConfigStore
{

	private static JsonObject store;
	private static File file = new File("libjp.json").getAbsoluteFile();

	public static boolean exists()
	{
		return file.canRead();
	}

	public static void set(String _package, String name, Object value)
	{
		// Nothing is written unless the file is readable; a missing section is created before the
		// value is set and the file saved.
		if (!file.canRead()) return;
		FileJsonObject config = new FileJsonObject(new FlexMap(4), file);
		JsonObject section = (JsonObject)config.get(_package);
		if (section == null)
		{
			section = new JsonObject(new FlexMap(4));
			config.put(_package, section);
		}
		section.set(name, value);
		config.save(0);
		if (store == null) store = new JsonObject();
		ConfigStore.store.copy().mergeObject(config);
	}

	public static File getDirectory()
	{
		return file.getParentFile();
	}

	public static Object load(Class cls, String _package, String name, Class type, Object _default, boolean compare, boolean globals)
	{
		try
		{
			if (store == null)
			{
				if (file.canRead())
				{
					try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
					{
						store = new JsonObject(reader);
					}
				}
				else
				{
					InputStream in = cls.getResourceAsStream("/" + file.getName());
					// With no resource the default is returned and store stays null, so the next
					// call tries again.
					if (in == null) return _default;
					try (Reader reader = new InputStreamReader(in, "UTF-8"))
					{
						store = new JsonObject(reader);
					}
				}
			}

			JsonObject section = (JsonObject)store.get(_package);

			if (section == null)
			{
				return _default;
			}

			if (globals)
			{
				Object value = section.get(name);
				return JsonObject.coerce(null, null, value, type, _default, false);
			}
			else
			{
				return section.getAs(name, type, _default, compare);
			}
		}
		catch (Exception e)
		{
			// Parse, cast and conversion failures all end here, logged at level 4.
			Log.log((byte)4, e);
			return _default;
		}
	}

	public static Object getOrDefault(String _package, String name, Object _default)
	{
		// A null default asks for a String.
		if (_default == null)
		{
			return load(ConfigStore.class, _package, name, String.class, _default, true, false);
		}
		else
		{
			return load(ConfigStore.class, _package, name, _default.getClass(), _default, true, false);
		}
	}

	public static Object get(String _package, String name)
	{
		return load(ConfigStore.class, _package, name, String.class, null, true, true);
	}
}
