package net.telvavel.android.autoappsort.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Set once from the first context's cache directory, with a trailing "/". Later contexts do
     * not change it.
     */
    private static String SDPATH;

    private static final String TAG = "FileUtils";
     /**
      * Copy buffer size in bytes (4 KiB).
      */
     private int FILESIZE = 4 * 1024;

    public FileUtils(Context context) {
        getSDPATH(context);
    }

    protected static String getSDPATH(Context context) {
        if (SDPATH == null) {
            SDPATH = context.getCacheDir().getAbsolutePath() + "/";
        }
        return SDPATH;
    }

    /**
     * 在缓存目录中创建文件
     *
     * @throws IOException
     */
    public File createSDFile(String fileName) throws IOException {
        File file = new File(SDPATH + fileName);
        file.createNewFile();
        return file;
    }

    public File createFile(String fileName) throws IOException {
        File file = new File(fileName);
        file.createNewFile();
        return file;
    }
    /**
     * 在缓存目录中创建目录
     */
    public File createSDDir(String dirName) {
        File dir = new File(SDPATH + dirName);
        dir.mkdir();
        return dir;
    }

    /**
     * 判断文件是否存在
     */
    public boolean isFileExist(String fileName) {
        File file = new File(SDPATH + fileName);
        return file.exists();
    }



    /**
     * Both path and fileName are joined under the cache directory, so path must end with a
     * separator.
     */
    public File write2SDFromInput(String path, String fileName, InputStream input) {

        File createdFile = null;
        OutputStream output = null;
        try {
            createSDDir(path);
            createdFile = createSDFile(path + fileName);

            output = new FileOutputStream(createdFile);
            int count;
            byte buffer[] = new byte[FILESIZE];
            // read returns -1 at end of stream. The loop also stops on a 0-byte read.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy gives null, not a missing or partly written file.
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

    /**
     * The file is created at path + fileName exactly as given, so path must end with a separator.
     */
    public File writeFromFileInputStrem(String path, String fileName, InputStream input) {

        File createdFile = null;
        OutputStream output = null;
        try {
            // path is a full path here, not one under the cache directory.
            new File(path).mkdir();
            createdFile = createFile(path + fileName);

            output = new FileOutputStream(createdFile);
            int count;
            byte buffer[] = new byte[FILESIZE];
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy gives null, not a missing or partly written file.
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
