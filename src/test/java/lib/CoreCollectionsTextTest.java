package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Text helpers used by the subtitle, file, text-table and download readers. */
class CoreCollectionsTextTest {

  /** trimAll trims every word, also after a blank one, and keeps the last visible character. */
  @Test
  void trimAllWords() {
    // The blank second word sits between visible ones, so trimming must go on past a word that
    // trims to nothing.
    char[][] words = { "  a b  ".toCharArray(), "   ".toCharArray(), " c ".toCharArray(), "d".toCharArray() };
    StringUtils.trimAll(words, words.length);
    assertEquals("a b", new String(words[0]));
    assertEquals("", new String(words[1]));
    assertEquals("c", new String(words[2]));
    assertEquals("d", new String(words[3]));
    assertTrue(StringUtils.isBlank(" \t"));
    assertTrue(StringUtils.isBlank(null));
    assertFalse(StringUtils.isBlank(" x "));
  }

  /** The update check downloads the server's text and decodes it in the charset its Content-Type names. */
  @Test
  void downloadTextUsesCharset() throws Exception {
    // Port 0 lets the system pick a free port on the loopback address.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/ver.txt", exchange -> {
      // In ISO-8859-1 the é is the single byte 0xE9, which is not valid UTF-8 on its own, so only
      // the named charset gives the string back.
      byte[] body = "1.2 \u00e9".getBytes(StandardCharsets.ISO_8859_1);
      exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      assertEquals("1.2 \u00e9", TextDownloader.downloadText("http://localhost:" + server.getAddress().getPort() + "/ver.txt"));
    } finally {
      server.stop(0);
    }
  }

  /** A char reader hands out what is left when fewer chars remain than asked for, then the end. */
  @Test
  void charReaderShortRead() throws Exception {
    CharArrayReader r = new CharArrayReader("abc".toCharArray());
    char[] buf = new char[8];
    // Eight chars are asked for but only three remain, so 3 comes back.
    assertEquals(3, r.read(buf, 0, 8));
    assertEquals("abc", new String(buf, 0, 3));
    assertEquals(-1, r.read(buf, 0, 8));
  }

  /** A text file shorter than a byte order mark (like /sys/.../cpu/present = "0\n") keeps its content when read. */
  @Test
  void shortFileKeepsContent() throws Exception {
    File f = File.createTempFile("cpu", ".txt");
    try {
      // Two bytes, fewer than the three of a UTF-8 byte order mark; the trailing newline is
      // expected to be dropped.
      Files.write(f.toPath(), "0\n".getBytes(StandardCharsets.US_ASCII));
      assertEquals("0", FileSelector.readTextWithCharset(f, null));
    } finally {
      f.delete();
    }
  }
}
