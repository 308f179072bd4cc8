/*
 * Posts a notification about one app, showing its icon with the given title and text, that opens
 * MainActivity on the app's category when tapped. The shared instance keeps the first non-null
 * context in a static field and refreshes the PackageManager from it on each getInstance call.
 * showNotification therefore needs getInstance to have succeeded first. Every post uses the same
 * id, so a new notification replaces the previous one.
 */
package net.telvavel.android.autoappsort.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;

import net.telvavel.android.autoappsort.MainActivity;
import net.telvavel.android.autoappsort.R;
import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.utils.MyLog;

public class NotificationManager {
    private static final String TAG = "NotificationManager";
    private static NotificationManager INSTANCE = new NotificationManager();
    private static Context mContext;
    private static PackageManager pm;

    public NotificationManager () {
    }

    /**
     * Once a context is stored, later ones are ignored; null comes back only while no context has
     * ever been given.
     */
    public static NotificationManager getInstance(Context context) {
        if (mContext == null && context != null) {
            mContext = context;
        } else if (mContext == null && context == null) {
            MyLog.e(TAG, "NotificationManager requires a valid context");
            return null;
        }

        pm = mContext.getPackageManager();
        return INSTANCE;

    }

    /**
     * The fixed id passed to notify, so at most one of these notifications shows at a time.
     */
    private final int mId = 20130506;
    public void showNotification(AppInfo appInfo, String title, String content) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        ActivityInfo activityInfo = appInfo.getActivityInfo();

        mBuilder.setSmallIcon(R.mipmap.ic_noti);
        mBuilder.setColor(mContext.getResources().getColor(R.color.primary));
        // The icon is drawn onto a bitmap, as it may be an adaptive or vector drawable.
        Drawable icon = activityInfo.loadIcon(pm);
        Bitmap largeIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, largeIcon.getWidth(), largeIcon.getHeight());
        icon.draw(new Canvas(largeIcon));
        mBuilder.setLargeIcon(largeIcon);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setAutoCancel(true);
        // Because the id is reused, sound or vibration comes only when the notification is not
        // already showing.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setTicker(content);

        Intent intent = new Intent(mContext, MainActivity.class);
        // MainActivity receives the category under the key CategoryManager.CATEGORY; a null
        // catalog is passed as a null extra.
        intent.putExtra(CategoryManager.CATEGORY, appInfo.getCatalog());
        // Every post uses request code 0, and FLAG_CANCEL_CURRENT cancels the earlier
        // PendingIntent so the new category extra is used instead of the old one.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, flags);

        mBuilder.setContentIntent(pIntent);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(mId, mBuilder.getNotification());

    }
}
