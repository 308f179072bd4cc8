/*
 * Copies an InputStream into a file in 4 KB chunks, either under the app's cache directory or at a
 * full path, and offers small helpers to create files and folders in that cache directory. The
 * cache path is a static field filled from the first context given to the constructor, and the
 * cache helpers rely on it being set.
 */
package net.telvavel.android.autoappsort.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Ends with "/" so names can be appended directly; it is set once and kept for later
     * instances.
     */
    private static String CACHEPATH;

    private static final String TAG = "FileUtils";
     private int BUFFER_SIZE = 4 * 1024;

    public FileUtils(Context context) {
        getCachePath(context);
    }

    protected static String getCachePath(Context context) {
        if (CACHEPATH == null) {
            CACHEPATH = context.getCacheDir().getAbsolutePath() + "/";
        }
        return CACHEPATH;
    }

    /**
     * 在缓存目录中创建文件
     *
     * @throws IOException
     */
    public File createCacheFile(String fileName) throws IOException {
        File file = new File(CACHEPATH + fileName);
        file.createNewFile();
        return file;
    }

    /**
     * createNewFile leaves an existing file in place, and the FileOutputStream the callers open
     * then truncates it, so a copy overwrites any file of the same name.
     */
    public File createFile(String fileName) throws IOException {
        File file = new File(fileName);
        file.createNewFile();
        return file;
    }
    /**
     * 在缓存目录中创建目录
     */
    public File createCacheDir(String dirName) {
        File dir = new File(CACHEPATH + dirName);
        dir.mkdir();
        return dir;
    }

    /**
     * 判断文件是否存在
     */
    public boolean isFileExist(String fileName) {
        File file = new File(CACHEPATH + fileName);
        return file.exists();
    }



    /**
     * path is relative to the cache directory and must end in "/", since it is joined to fileName
     * directly: "img/" and "a.png" give <cache>/img/a.png. Only one folder level is created.
     */
    public File write2CacheFromInput(String path, String fileName, InputStream input) {

        File createdFile = null;
        OutputStream output = null;
        try {
            createCacheDir(path);
            createdFile = createCacheFile(path + fileName);

            output = new FileOutputStream(createdFile);
            int count;
            byte buffer[] = new byte[BUFFER_SIZE];
            // read returns -1 at the end of the stream, which ends the loop; input is read to its
            // end but is not closed here.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy returns null; a partly written file stays on disk.
            createdFile = null;
        } finally {
            // If the file never opened, output is still null, and the exception from close is
            // caught and printed.
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return createdFile;
    }

    public File writeFromFileInputStream(String path, String fileName, InputStream input) {

        File createdFile = null;
        OutputStream output = null;
        try {
            // path is a full path here, not one under the cache directory.
            new File(path).mkdir();
            createdFile = createFile(path + fileName);

            output = new FileOutputStream(createdFile);
            int count;
            byte buffer[] = new byte[BUFFER_SIZE];
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy returns null; a partly written file stays on disk.
            createdFile = null;
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return createdFile;
    }
}
