/*
 * Builds a launcher shortcut for one category, given by the "category" extra, with a collage of
 * app icons as its image. onCreate queues a preview message right away and an icon message two
 * seconds later on a main-thread Handler. The preview fills three image views with icons of the
 * category's first apps, and the icon step captures the collage layout as a bitmap into
 * bmpCollage. The shortcut step then scales that bitmap and broadcasts an install-shortcut request
 * before finishing.
 */
package net.telvavel.android.autoappsort;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import net.telvavel.android.autoappsort.model.AppInfo;
import net.telvavel.android.autoappsort.model.AppInfoSorter;
import net.telvavel.android.autoappsort.utils.CategoryManager;
import net.telvavel.android.utils.MyLog;

public class CreateShortcutActivity extends Activity {

    private static final String TAG = "CreateShortcutActivity";

    protected CategoryManager cman;
    private Bitmap bmpCollage;

    private MessageHandler msgHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preparing_shortcut);

        cman = new CategoryManager(this);

        // The category name to put on the shortcut
        String label = getIntent().getStringExtra("category");

        msgHandler = new MessageHandler(this);
        msgHandler.sendMessage(msgHandler.obtainMessage(MessageHandler.MSG_GENERATE_PREVIEW, label));
        // The 2000 ms delay gives the collage views filled by the preview message time to be drawn
        // before their drawing cache is read.
        msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MessageHandler.MSG_GENERATE_ICON, label), 2000);
    }

    /**
     * Broadcasts a launcher install request whose shortcut opens DrawerActivity on the given
     * category; bmpCollage must already hold the captured collage.
     */
    void addShortcutToLauncher(String label) {
        Intent shortcutIntent = new Intent();

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                label);

        Intent targetIntent = new Intent(getBaseContext(), DrawerActivity.class);
        targetIntent.putExtra("category", label);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);

        float desiredSize = getResources().getDisplayMetrics().density * 48;
        Matrix mx = new Matrix();

        // The same factor is applied to both axes, so the aspect ratio is kept. At density 2.0 the
        // target is 96 px, and a 300 px wide collage gets scale 0.32.
        float scale = desiredSize / bmpCollage.getWidth();
        mx.postScale(scale, scale);

        MyLog.i(TAG, "w: " + bmpCollage.getWidth() + " h: " + bmpCollage.getHeight());

        Bitmap modBitmap = Bitmap.createBitmap(bmpCollage, 0, 0, bmpCollage.getWidth(), bmpCollage.getHeight(), mx, false);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, modBitmap);

        Toast.makeText(this, "Creating folder for " + label + " on desktop", Toast.LENGTH_LONG).show();

        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        sendBroadcast(shortcutIntent);
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep it alive; once it has been
     * collected, messages are ignored.
     */
    private static class MessageHandler extends Handler {
        public static final int MSG_GENERATE_PREVIEW = 1;
        public static final int MSG_GENERATE_ICON = 2;
        public static final int MSG_ADD_SHORTCUT = 3;

        private WeakReference<CreateShortcutActivity> parentActivity;

        public MessageHandler(CreateShortcutActivity parent) {
            parentActivity = new WeakReference<CreateShortcutActivity>(parent);
        }

        @Override
        public void handleMessage(Message msg) {

            final CreateShortcutActivity prnActivity = parentActivity.get();
            if (prnActivity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_GENERATE_PREVIEW:
                    // Enable Cache
                    RelativeLayout rlImgLayout = (RelativeLayout) prnActivity.findViewById(R.id.rlCollage);
                    rlImgLayout.setDrawingCacheEnabled(true);

                    ImageView ivImage1 = (ImageView) prnActivity.findViewById(R.id.ivCollage1);
                    ImageView ivImage2 = (ImageView) prnActivity.findViewById(R.id.ivCollage2);
                    ImageView ivImage3 = (ImageView) prnActivity.findViewById(R.id.ivCollage3);

                    String msgLabel = (String) msg.obj;
                    ArrayList<AppInfo> catContent = prnActivity.cman.getInfoByCategory(prnActivity, msgLabel);
                    PackageManager packageManager = prnActivity.getPackageManager();

                    // Apps are sorted first so the collage shows the first three in AppInfoSorter
                    // order. With fewer apps the unused second and third views are cleared, while
                    // an empty category leaves the first view as it was.
                    Collections.sort(catContent, new AppInfoSorter(prnActivity.getPackageManager()));

                    if (catContent.size() > 0) {
                        ivImage1.setImageDrawable(catContent.get(0).getActivityInfo().loadIcon(packageManager));
                    }
                    if (catContent.size() > 1) {
                        ivImage2.setImageDrawable(catContent.get(1).getActivityInfo().loadIcon(packageManager));
                    } else {
                        ivImage2.setImageDrawable(null);
                    }
                    if (catContent.size() > 2) {
                        ivImage3.setImageDrawable(catContent.get(2).getActivityInfo().loadIcon(packageManager));
                    } else {
                        ivImage3.setImageDrawable(null);
                    }

                    break;
                case MSG_GENERATE_ICON:
                    String icoLabel = (String) msg.obj;
                    RelativeLayout rlImgLayout2 = (RelativeLayout) prnActivity.findViewById(R.id.rlCollage);
                    rlImgLayout2.setDrawingCacheEnabled(true);
                    // The captured bitmap becomes the shortcut image in the next step, which is
                    // queued on the handler rather than called directly.
                    prnActivity.bmpCollage = rlImgLayout2.getDrawingCache(true);

                    sendMessage(obtainMessage(MSG_ADD_SHORTCUT, icoLabel));
                    break;

                case MSG_ADD_SHORTCUT:
                    prnActivity.addShortcutToLauncher((String) msg.obj);
                    // The activity closes right after the broadcast and returns no result to a
                    // caller.
                    prnActivity.finish();
                    break;

                default:
                    break;
            }
        }
    }
}
