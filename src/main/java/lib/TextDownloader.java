/*
 * Downloads a URL with a plain GET and no proxy, collecting the response headers into a map and
 * the body into a growable byte buffer. The body is then decoded with the charset named in
 * Content-Type, UTF-8 by default. fetch reports the status as 0 or a negative code. downloadText
 * returns null when that code is negative or no Content-Type came back. The instance side is a
 * float buffer with a position and a limit that reset rewinds.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class TextDownloader
{
   public final int capacity;
   public float[] data;
   public int position = 0;
   public int limit = 0;

   private static void create(HttpURLConnection connection, SortedMap headers)
   {
      // HttpURLConnection lists the status line under a null key, which is skipped.
      for (Map.Entry < String, List < String >> entry : connection.getHeaderFields().entrySet())
      {
         String s = entry.getKey();

         if (s != null)
         {
            ObjectList objectlist = new ObjectList();
            headers.put(s, objectlist.appendAll(entry.getValue()));
         }
      }
   }

   private static int fetch(String address, SortedMap headers, ByteSink sink, byte[] buffer)
   throws IOException
   {
      URL url = new URL(address);
      String s = "GET";
      HttpURLConnection httpurlconnection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
      httpurlconnection.setUseCaches(false);
      httpurlconnection.setInstanceFollowRedirects(true);
      httpurlconnection.setRequestMethod(s);
      httpurlconnection.setDoOutput("POST".equals(s));
      httpurlconnection.setDoInput(true);
      httpurlconnection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Connect and read each time out after 8000 ms, which surfaces as an IOException.
      httpurlconnection.setConnectTimeout(8000);
      httpurlconnection.setReadTimeout(8000);

      try
      {
         switch (httpurlconnection.getResponseCode())
         {
            case 200:
               create(httpurlconnection, headers);
               // A positive Content-Length copies exactly that many bytes; an unknown length of -1
               // reads until the end of the stream.
               int i = httpurlconnection.getContentLength();
               InputStream inputstream = httpurlconnection.getInputStream();

               try
               {
                  if (i > 0)
                  {
                     StreamCopier.copyExactlyToSink(inputstream, sink, buffer, i);
                  }
                  else
                  {
                     StreamCopier.copyToSink(inputstream, sink, buffer, false);
                  }
               }
               finally
               {
                  inputstream.close();
               }

               return 0;

            // 400, 403 and 404 each get their own negative code, and every other status gets the
            // generic one; the connection is disconnected on every path.
            case 400:
               return -1209;

            case 403:
               return -1213;

            case 404:
               return -1224;

            default:
               return -1204;
         }
      }
      finally
      {
         httpurlconnection.disconnect();
      }
   }

   public static String downloadText(String address)
   throws IOException
   {
      byte[] buffer = new byte[2048];
      String s = address;
      GrowableByteBuffer growablebytebuffer = new GrowableByteBuffer();
      FlexMap flexmap = new FlexMap();
      String s8;

      if (fetch(s, flexmap, growablebytebuffer, buffer) < 0 || (s8 = StringTable.lookup(
            flexmap, "Content-Type", 2)) == null)
      {
         return null;
      }
      else
      {
         String[] parts = StringUtils.split(s8, ';', 24);
         String s9 = "UTF-8";

         // Parameters are examined only when the header has more than one part, so a bare
         // text/plain keeps UTF-8.
         if (parts.length > 1)
         {
            String s10 = "charset=";

            for (String s11 : parts)
            {
               if (s11 != null) s11 = s11.trim();
               if (s11 != null && s10.length() != 0 && s11.length() >= s10.length()
                     && StringUtils.regionMatches(s10, s10.length(), s11, s10.length(), false))
               {
                  // Drops the first eight characters, the length of charset=, so text/html;
                  // charset=ISO-8859-1 yields ISO-8859-1.
                  s9 = s11.substring(8);
                  break;
               }
            }
         }

         // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
         return new String(growablebytebuffer.data, 0, growablebytebuffer.count, s9);
      }
   }

   public TextDownloader(int capacity)
   {
      this.capacity = capacity;
      this.limit = capacity;
      this.data = new float[capacity];
   }

   public TextDownloader()
   {
      this(512);
   }

   /**
    * Rewinds to the start and reopens the whole array, whose length can differ from capacity if
    * data was replaced.
    */
   public final TextDownloader reset()
   {
      this.position = 0;
      this.limit = this.data.length;
      return this;
   }
}
