/*
 * Keeps a SQLite table, on top of SQLiteOpenHelper, that maps each launchable activity (package
 * plus activity name) to a category name. Every method opens the database itself and closes it
 * before returning, so calls never share an open handle. Rows are written by addInfo,
 * changeAppCategory and mergeCategory and removed by removePackage, removeActivity and clear. The
 * readers return distinct categories in CategorySorter order, component names for a category, or
 * AppInfo objects resolved through PackageManager.
 */
package net.telvavel.android.autoappsort.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;

import net.telvavel.android.autoappsort.MyApplication;
import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.model.CategorySorter;
import net.telvavel.android.utils.MyLog;

public class CategoryManager extends SQLiteOpenHelper {
    /**
     * Not final, and read by BackupManager to locate the database file, so changing it moves both
     * the live database and what backups copy.
     */
    public static String DATABASE_NAME = "APPCATEGORY";
    private static final int DATABASE_VERSION = 3;
    private static final String TABLE = "INFO";
    private static final String TAG = "CategoryManager";
    private static final String _ID = "_id";
    public static final String PACKAGENAME = "packagename";
    public static final String ACTIVITYNAME = "activityname";
    public static final String CATEGORY = "category";

    public CategoryManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(
                "create table if not exists " + TABLE + "("
                + _ID + " integer primary key autoincrement,"
                + PACKAGENAME +" varchar,"
                + ACTIVITYNAME + " varchar,"
                + CATEGORY + " varchar)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A version change only clears the cache; no table change is made here.
        if (newVersion != oldVersion) {
            MyLog.w(TAG, "Upgraded! clearing cache!");
            CacheManager.getInstance().clearCache();
        }
    }

    public void addInfo(AppInfo appInfo) {
        String packageName = appInfo.getActivityInfo().packageName;
        String activityName = appInfo.getActivityInfo().name;
        // Deleting any row for this package and activity first keeps one row per pair for rows
        // that go in through here.
        removeActivity(packageName, activityName);

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PACKAGENAME, appInfo.getActivityInfo().packageName);
        values.put(ACTIVITYNAME, appInfo.getActivityInfo().name);
        values.put(CATEGORY, appInfo.getCatalog());
        sqLiteDatabase.insert(TABLE, null, values);
        sqLiteDatabase.close();

    }

    public void clear() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.delete(TABLE, null, null);
        sqLiteDatabase.close();
    }

    public ArrayList<String> getCategories() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // The column text "distinct category" goes straight into the SELECT list, so each category
        // comes back once, with a single null entry when some rows have none.
        Cursor c = sqLiteDatabase.query(TABLE,
                new String[] {"distinct " + CATEGORY},
                null, null, null, null, null);

        ArrayList<String> categories = new ArrayList<String>();
        while (c.moveToNext()) {
            categories.add(c.getString(c.getColumnIndex(CATEGORY)));
        }
        c.close();
        sqLiteDatabase.close();
        // CategorySorter then puts that null entry first, the all-apps and new-category labels
        // next, and uncategorized and ignore at the end.
        Collections.sort(categories, new CategorySorter(MyApplication.appContext));
        return categories;
    }

    public ArrayList<ComponentName> getComponentNamesByCategory(String category) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // A null category matches the rows stored with SQL NULL.
        Cursor cursor = sqLiteDatabase.query(TABLE,
                new String[] { PACKAGENAME, ACTIVITYNAME },
                category == null ? CATEGORY + " is null" : CATEGORY + " = ?",
                category == null ? null : new String[] { category }, null, null, null);
        ArrayList<ComponentName> componentNames = new ArrayList<ComponentName>();

        while (cursor.moveToNext()) {
            String packageName = cursor.getString(cursor.getColumnIndex(PACKAGENAME));
            String activityName = cursor.getString(cursor.getColumnIndex(ACTIVITYNAME));
            componentNames.add(new ComponentName(packageName, activityName));
        }

        cursor.close();
        sqLiteDatabase.close();
        return componentNames;
    }

    public ArrayList<AppInfo> getInfoByCategory(Context context, String category) {
        ArrayList<AppInfo> result = new ArrayList<AppInfo>();
        ArrayList<ComponentName> componentNames;
        componentNames = getComponentNamesByCategory(category);
        // Entries whose activity no longer resolves, such as an uninstalled app, are logged and
        // left out, so the result can be shorter than the stored rows.
        PackageManager pm = context.getPackageManager();
        for (ComponentName componentName: componentNames) {
            ActivityInfo activityInfo = null;
            try {
                activityInfo = pm.getActivityInfo(componentName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                MyLog.w(TAG, componentName.getPackageName() + "/"
                        + componentName.getClassName() + " Not Found!");
            }
            if (activityInfo != null) {
                AppInfo.Builder builder = new AppInfo.Builder();
                // Each AppInfo is given the requested category, not one read back from its row,
                // since every row matched that category.
                builder.setActivityInfo(activityInfo).setCatalog(category);
                result.add(builder.get());
            }
        }

        return result;
    }

    /**
     * A package may have several rows, one per activity; this returns the category of the first
     * row the query gives, or null when there is none.
     */
    public String getCategoryByPackageName(String packageName) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor c = sqLiteDatabase.query(TABLE,
                new String[]{CATEGORY},
                PACKAGENAME + "=?",
                new String[]{String.valueOf(packageName)}, null, null, null);

        // The count check below is what handles a package with no rows.
        if (c == null) {
            sqLiteDatabase.close();
            return null;
        }
        if (c.getCount() == 0) {
            MyLog.i(TAG, packageName + " not found in db");
            c.close();
            sqLiteDatabase.close();
            return null;
        }
        c.moveToFirst();
        String result = c.getString(c.getColumnIndex(CATEGORY));
        c.close();
        sqLiteDatabase.close();
        MyLog.i(TAG, packageName + " belongs to " + result);
        return result;
    }

    /**
     * Updates the row for this package and activity, or inserts one when no row matched, so the
     * pair ends up with the given category; both paths return true.
     */
    public boolean changeAppCategory(String packageName, String activityName, String category) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        String strWhere = PACKAGENAME + "=? AND " + ACTIVITYNAME + "=?";
        String[] whereArgs = { packageName, activityName };

        ContentValues values = new ContentValues();
        values.put(CATEGORY, category);
        int result = sqLiteDatabase.update(TABLE, values, strWhere, whereArgs);
        sqLiteDatabase.close();
        // result counts the updated rows; 0 means the pair was not stored yet.
        if (result < 1) {
            // Package not exist in database, insert new row.
            sqLiteDatabase = this.getWritableDatabase();
            ContentValues values2 = new ContentValues();
            values2.put(PACKAGENAME, packageName);
            values2.put(ACTIVITYNAME, activityName);
            values2.put(CATEGORY, category);
            sqLiteDatabase.insert(TABLE, null, values2);
            sqLiteDatabase.close();
            return true;
        } else {
            return true;
        }

    }

    /**
     * Renames every row whose category is one of fromCategories to targetCategory in one UPDATE,
     * and returns whether any row changed.
     */
    public boolean mergeCategory(ArrayList<String> fromCategories, String targetCategory) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CATEGORY, targetCategory);

        String strWhere = "";
        ArrayList<String> whereArgs = new ArrayList<String>();
        // Example: for ["A", "B"] the clause becomes "category=?  OR category=?  OR 0=1" with args
        // A, B. String.valueOf turns a null entry into the text "null", which matches that text
        // rather than SQL NULL.
        for (String fromCategory: fromCategories) {
            strWhere += CATEGORY + "=?" + "  OR ";
            whereArgs.add(String.valueOf(fromCategory));
        }

        // One last false clause to get rid of the "OR"
        strWhere += "0=1";

        int result = sqLiteDatabase.update(TABLE, values, strWhere,
                whereArgs.toArray(new String[0]));
        sqLiteDatabase.close();


        // An empty list leaves only "0=1", which matches nothing, so false comes back, just as
        // when no row held any of the names.
        if (result < 1) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Deletes every row of the package, that is all its activities, and returns whether at least
     * one row went.
     */
    public boolean removePackage(String packageName) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        String strWhere = PACKAGENAME + "=?";
        int result = sqLiteDatabase.delete(TABLE, strWhere,
                new String[] { String.valueOf(packageName) });
        sqLiteDatabase.close();
        if (result < 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes the one package and activity pair; addInfo calls this before inserting.
     */
    public boolean removeActivity(String packageName, String activityName) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        String strWhere = PACKAGENAME + "=?"
                + " AND "
                + ACTIVITYNAME + "=?";
        int result = sqLiteDatabase.delete(TABLE, strWhere,
                new String[] { String.valueOf(packageName), String.valueOf(activityName) });
        sqLiteDatabase.close();
        if (result < 1) {
            return false;
        } else {
            return true;
        }
    }
}
