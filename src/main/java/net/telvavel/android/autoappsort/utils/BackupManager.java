/*
 * Copies the app's category database to a folder on external storage and restores it from such a
 * copy. The single shared instance uses a static context that getInstance must have received at
 * least once. createBackup writes a file named with the backup prefix plus a timestamp,
 * getBackupFiles lists the files carrying that prefix, and recoverFromBackup copies a chosen one
 * over the database file. The byte copying is done by FileUtils.writeFromFileInputStream.
 */
package net.telvavel.android.autoappsort.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.telvavel.android.autoappsort.R;
import net.telvavel.android.utils.MyLog;

public class BackupManager {
    private static final String TAG = "BackupManager";
    private static Context context;
    private static BackupManager ourInstance = new BackupManager();

    /**
     * A non-null argument replaces the stored context; a null argument reuses the last one, and
     * null comes back only while no context has ever been given.
     */
    public static BackupManager getInstance(Context mContext) {
        if (mContext != null) {
            context = mContext;
        }
        if (context == null) {
            return null;
        }
        return ourInstance;
    }

    private BackupManager() {

    }

    /**
     * java.io.File drops the trailing separator, so the returned path ends in the folder name
     * without a "/".
     */
    public String getBackupDirectory() {
        File sdpath = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/TelvavelAutoAppSort/");
        return sdpath.getPath();
    }

    public boolean createBackup() {
        // Backups go only to mounted external storage; otherwise nothing is written and false is
        // returned.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            MyLog.w(TAG, "SDCard needed!");
            return false;
        }

        File sdpath = new File(Environment.getExternalStorageDirectory().getPath()
                + "/TelvavelAutoAppSort/");
        MyLog.d(TAG, "sdpath: " + sdpath.getPath());

        File dbpath = context.getDatabasePath(CategoryManager.DATABASE_NAME);
        MyLog.d(TAG, "dbpath: " + dbpath.getPath());

        // mkdir creates only the last folder and returns quietly if it already exists, so the
        // isDirectory check is what decides whether to go on.
        sdpath.mkdir();
        if (sdpath.isDirectory()) {
            MyLog.d(TAG, "isDirectory");
            FileUtils fileUtils = new FileUtils(context);
            try {
                MyLog.d(TAG, "Trying to copy");
                FileInputStream fileInputStream = new FileInputStream(dbpath);
                Date date = Calendar.getInstance().getTime();
                // The timestamp has 14 digits (year, month, day, hour, minute, second), so backups
                // made in different seconds get different names.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                MyLog.d(TAG, "Filename: " + "DB_BAK_" + sdf.format(date));

                // The trailing "/" is required because the copy joins path and file name directly.
                // A failed copy gives no file.
                if (fileUtils.writeFromFileInputStream(
                        sdpath.getPath()+"/",
                        context.getString(R.string.bkfile_prefix) + sdf.format(date),
                        fileInputStream) == null) {
                    return false;
                }
            } catch (FileNotFoundException e) {
                MyLog.e(TAG, e.getMessage());
                return false;
            }
        }
        // Without the folder nothing was copied.
        return sdpath.isDirectory();
    }

    public ArrayList<File> getBackupFiles() {
        File file = new File(getBackupDirectory());
        ArrayList<File> fileList = new ArrayList<>();
        try {
            // Keeps only names that start with the backup prefix resource, the same prefix
            // createBackup writes.
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    MyLog.i(TAG, "Trying to filter " + s);
                    if (s.startsWith(context.getString(R.string.bkfile_prefix))) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // When the folder does not exist, listFiles returns null and this loop throws, so the
            // catch below yields an empty list. The order is whatever listFiles gives, unsorted.
            for (File f: files) {
                fileList.add(f);
            }
        } catch (NullPointerException e) {
            MyLog.w(TAG, "Path do not exist.");
        }

        return fileList;
    }


    public void  recoverFromBackup(String path) {
        MyLog.i(TAG, "Recovering from : " + path);
        File dbpath = context.getDatabasePath(CategoryManager.DATABASE_NAME);
        // Ends in "/" because writeFromFileInputStream joins path and name directly.
        String parent = dbpath.getParentFile().getAbsolutePath() + "/";
        MyLog.d(TAG, "dbpath: " + parent);

        //copy
        FileInputStream fileInputStream;
        try {
            // A path that cannot be opened returns here, before the current database file is
            // touched.
            fileInputStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return;
        }
        // The current database file is removed only once the backup is open, then the backup is
        // copied into its place.
        dbpath.delete();
        MyLog.i(TAG, "Recovering to : " + parent + CategoryManager.DATABASE_NAME);
        FileUtils fileUtils = new FileUtils(context);
        fileUtils.writeFromFileInputStream(
                parent,
                CategoryManager.DATABASE_NAME,
                fileInputStream);

    }
}
