package lib;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The update check (start page's update button): asks the server named in libjp.json, at most once a day. */
class AppUpdateCheckTest {
  @Test
  void updateCheckAsksTheConfiguredServerOnceADay(@TempDir Path dir) throws Exception {
    // The check writes update_server and version_check. A copy in the temp dir keeps the real
    // libjp.json unchanged.
    File copy = dir.resolve("libjp.json").toFile();
    Files.copy(new File("libjp.json").toPath(), copy.toPath());
    Path version = dir.resolve("ver.txt");
    Field file = ConfigStore.class.getDeclaredField("file");
    Field store = ConfigStore.class.getDeclaredField("store");
    file.setAccessible(true);
    store.setAccessible(true);
    // Restored in finally so later tests see the original file and store.
    Object oldFile = file.get(null), oldStore = store.get(null);
    // Port 0 lets the system pick a free port, which is read back below.
    HttpServer server = UpdateServer.start(0, version.toFile());
    try {
      file.set(null, copy);
      // Cleared so the next access loads the copy.
      store.set(null, null);
      ConfigStore.set("app", "update_server", "http://127.0.0.1:" + server.getAddress().getPort());

      // a newer version on the server: update available, and the next check is a day later
      Files.writeString(version, "1.99999999\n");
      long before = System.currentTimeMillis();
      assertTrue(AppSupport.isUpdateAvailable());
      // 86400000 ms = 24 h: the next check is stamped at least a day after the call.
      assertTrue((Long) ConfigStore.getOrDefault("app", "version_check", 0L) >= before + 86400000L);
      // Within that day the server is not asked, so this is false although the server still offers
      // a newer version.
      assertFalse(AppSupport.isUpdateAvailable());

      // the same version as this program: no update
      ConfigStore.set("app", "version_check", 0L);
      Files.writeString(version, AppSupport.getVersionMajor() + "." + AppSupport.getVersionCode() + "\n");
      assertFalse(AppSupport.isUpdateAvailable());

      // no version text on the server (404): no update
      ConfigStore.set("app", "version_check", 0L);
      Files.delete(version);
      assertFalse(AppSupport.isUpdateAvailable());
    } finally {
      server.stop(0);
      file.set(null, oldFile);
      store.set(null, oldStore);
    }
  }
}
