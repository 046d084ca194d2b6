/*
 * Runs self-checks of the host platform. testFileSystem checks that "." and ".." segments are
 * resolved, that FileUtils.isInside tells a path escaping through ".." from a real child, and that
 * a new file in the config directory can be created, back-dated, read back and deleted. testVm
 * checks that three platform classes can be loaded. Each check stops at the first failure, logs a
 * numbered message at level 6 and returns false. Unexpected exceptions are logged and rethrown.
 */
package lib;

import java.io.File;
import java.io.IOException;

public class EnvironmentTests
{
   public static boolean testFileSystem()
   throws IOException
   {
      try
      {
         String s = FileUtils.getClassLocation(EnvironmentTests.class);
         // file1 ends as s/a/../b and is never normalized, so file2 is s/a/../b/c, while file3 is
         // the equivalent s/b/./c.
         File file1 = new File(s, "a");
         file1 = new File(file1, "..");
         file1 = new File(file1, "b");
         File file2 = new File(file1, "c");
         File file3 = new File(FileUtils.join(File.separatorChar, s, "b", ".", "c"));

         // The absolute path keeps the "a/.." segment and the canonical path removes it, so equal
         // strings mean ".." was not resolved.
         if (file2.getCanonicalPath().equals(file2.getAbsolutePath()))
         {
            Log.log((byte)6, "testFile 1 fail", file2.getCanonicalPath(), file2.getAbsolutePath());
            return false;
         }
         else if (!file2.getCanonicalPath().equals(file3.getCanonicalPath()))
         {
            // Reached when s/a/../b/c and s/b/./c do not canonicalize to the same path.
            Log.log((byte)6, "testFile 2 fail", file2.getCanonicalPath(), file3.getCanonicalPath());
            return false;
         }
         else if (FileUtils.isInside(file2, new File(FileUtils.join(File.separatorChar, s, "b", "c", "..", "d"))))
         {
            // s/b/c/../d resolves to s/b/d, a sibling of s/b/c, so it must not count as inside.
            Log.log((byte)6, "testFile 3 fail");
            return false;
         }
         else if (!FileUtils.isInside(file2, new File(FileUtils.join(File.separatorChar, s, "b", "c", "d"))))
         {
            Log.log((byte)6, "testFile 4 fail");
            return false;
         }
         else
         {
            // The nanoTime suffix makes a fresh name, so createNewFile returning false means the
            // directory cannot be written.
            File file4 = new File(ConfigStore.getDirectory(), ".test_" + Long.toHexString(System.nanoTime()));

            if (!file4.createNewFile())
            {
               Log.log((byte)6, "testFile 5 fail");
               return false;
            }
            else
            {
               // One hour, 3,600,000 ms, before now.
               long i = System.currentTimeMillis() - 3600000L;

               if (!file4.setLastModified(i))
               {
                  // The probe file is deleted on every failure path after creation, so no test
                  // file is left behind.
                  file4.delete();
                  Log.log((byte)6, "testFile 6 fail");
                  return false;
               }
               else if (!MathUtils.inRange(file4.lastModified(), i - 2000L, i + 2000L))
               {
                  file4.delete();
                  Log.log((byte)6, "testFile 7 fail", i, file4.lastModified(), i - file4.lastModified());
                  return false;
               }
               else if (!file4.delete())
               {
                  Log.log((byte)6, "testFile 8 fail");
                  return false;
               }
               else
               {
                  return true;
               }
            }
         }
      }
      catch (Exception exception)
      {
         // Rethrown after logging so the caller still sees the original cause.
         Log.log((byte)6, exception, "testFile 0 fail");
         throw exception;
      }
   }

   public static boolean testVm()
   {
      try
      {
         try
         {
            // The null loader means the bootstrap loader, and initialize=false means static
            // initializers do not run, so only the class's presence is checked.
            Class.forName("java.nio.channels.SelectionKey", false, null);
         }
         catch (ClassNotFoundException classnotfoundexception)
         {
            Log.log((byte)6, classnotfoundexception, "testVM SelectionKey fail");
            return false;
         }

         try
         {
            Class.forName("java.util.concurrent.LinkedBlockingDeque", false, null);
         }
         catch (ClassNotFoundException classnotfoundexception1)
         {
            Log.log((byte)6, classnotfoundexception1, "testVM LinkedBlockingDeque fail");
            return false;
         }

         try
         {
            Class.forName("java.util.concurrent.ConcurrentHashMap", false, null);
         }
         catch (ClassNotFoundException classnotfoundexception2)
         {
            Log.log((byte)6, classnotfoundexception2, "testVM ConcurrentHashMap fail");
            return false;
         }

         return true;
      }
      catch (Exception exception)
      {
         Log.log((byte)6, exception, "testVM 0 fail");
         throw exception;
      }
   }
}
