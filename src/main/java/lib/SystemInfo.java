/*
 * Reports facts about the host. The processor count is read once at class load from the Linux
 * sysfs present-CPU list, falling back to Runtime.availableProcessors. It also gives integer codes
 * for the operating system and the architecture, the home directory and the line separator, and it
 * removes system properties by prefix. Both code methods return -1213 when reading the property
 * throws SecurityException, and -1229 when the property is empty or not recognised.
 */
package lib;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

public final class SystemInfo
{
   private static int processorCount = countProcessors();

   public static String getUserHome()
   {
      return System.getProperty("user.home");
   }

   private static int countProcessors()
   {
      try
      {
         String s = FileSelector.readTextWithCharset(new File("/sys/devices/system/cpu/present"), null);

         if (!StringUtils.isEmpty(s))
         {
            // A range like 0-7 gives 7 - 0 + 1 = 8 and a single 0 gives 1; a list such as 0-3,5
            // fails to parse and falls back through the catch.
            int i = s.lastIndexOf('-');

            if (i < 0)
            {
               return MathUtils.max(1, Integer.parseInt(s) + 1);
            }

            int j = Integer.parseInt(s.substring(0, i));
            int k = Integer.parseInt(s.substring(i + 1));
            return MathUtils.max(1, k - j + 1);
         }
      }
      catch (Exception exception)
      {
         ;
      }

      // Also reached when the file is missing or empty.
      return Runtime.getRuntime().availableProcessors();
   }

   public static int getProcessorCount()
   {
      return processorCount;
   }

   public static int getOsType()
   {
      String s;

      try
      {
         s = System.getProperty("os.name");
      }
      catch (SecurityException securityexception)
      {
         return -1213;
      }

      if (StringUtils.isEmpty(s))
      {
         return -1229;
      }

      // Windows and Mac OS match by prefix; the others match by exact lower-cased name.
      String s1 = StringUtils.toLowerCaseOrNull(s);

      if (s1.startsWith("windows"))
      {
         return 4;
      }

      if (s1.equals("freebsd"))
      {
         return 514;
      }

      if (s1.equals("openbsd"))
      {
         return 770;
      }

      if (s1.equals("netbsd"))
      {
         return 1026;
      }

      if (s1.startsWith("mac os"))
      {
         return 1538;
      }

      if (s1.equals("linux"))
      {
         // Linux on a Dalvik VM gets its own code.
         return StringUtils.equalsIgnoreCase("dalvik", System.getProperty("java.vm.name"))
                ? 2051 : 3;
      }

      if (s1.equals("hp-ux"))
      {
         return 1025;
      }

      if (s1.equals("aix"))
      {
         return 1281;
      }

      if (s1.equals("sunos") || s1.equals("solaris"))
      {
         return 1537;
      }

      return -1229;
   }

   public static int getArchType()
   {
      try
      {
         String s = System.getProperty("os.arch");

         if (StringUtils.isEmpty(s))
         {
            return -1229;
         }

         String s1 = StringUtils.toLowerCaseOrNull(s);

         // Exact names are checked first; the prefix and suffix checks then cover variants such as
         // armv7 or ppc64.
         if ("x86".equals(s1) || "i386".equals(s1))
         {
            return 2;
         }

         if ("amd64".equals(s1) || "x86_64".equals(s1))
         {
            return 3;
         }

         if (s1.startsWith("arm"))
         {
            return 1;
         }

         if (s1.startsWith("mips"))
         {
            return 4;
         }

         if (s1.startsWith("ppc"))
         {
            return 5;
         }

         if (s1.startsWith("sparc"))
         {
            return 6;
         }

         return s1.endsWith("risc") ? 7 : -1229;
      }
      catch (SecurityException securityexception)
      {
         return -1213;
      }
   }

   public static String getLineSeparator()
   {
      return System.lineSeparator();
   }

   public static void removePropertiesWithPrefix(String prefix)
   {
      Properties properties = System.getProperties();
      // Removing keys through the key-set iterator edits the live system properties table, which
      // setProperties then installs again. An empty prefix removes every key.
      Iterator iterator = properties.keySet().iterator();

      while (iterator.hasNext())
      {
         Object object = iterator.next();

         if (object.toString().startsWith(prefix))
         {
            iterator.remove();
         }
      }

      System.setProperties(properties);
   }
}
