/*
 * Drives the app end to end under Robolectric against a local content server: launches the
 * launcher activity, prints each screen's visible texts and saves a PNG of the start screen, then
 * opens and leaves the subscription screen so the download list is refreshed. It then opens the
 * bookshelf, runs the download service the bookshelf started, waits until no record is waiting or
 * downloading, and prints every folder of the list. Each step relies on the one before, since the
 * list update fills the table that the bookshelf and service read.
 */
package com.quatetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.Db.DBHelper;
import com.quatetix.industryservice.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import publisher.BossServer;

/**
 * The start: the host's part of launching the app (not part of the test run). Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the publisher's BOSS server stand-in, serving the sample content
        BossServer boss = new BossServer(7001, new File("stubs/boss/content"), "reader");
        // The server is stopped in finally, even when run throws.
        boss.start();
        try {
            run();
        } finally {
            boss.stop();
        }
    }

    private void run() throws Exception {
        // Storage is reported mounted and permissions granted before launch, so the app's checks
        // see them from the first screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android's launcher: the package's MAIN/LAUNCHER activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is loaded by name from the manifest, and setup() takes it through
        // create, start and resume.
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        // The first start wrote the config; the home dir now points at a folder of the build,
        // never at this machine's /sdcard.
        File homeDir = new File("target/start-home");
        // Set after the first start wrote the config; the trailing '/' matters because file paths
        // are built by plain concatenation, e.g. target/start-home/co/<category>/.
        ConfigInfo.setHomeDIr(homeDir.getAbsolutePath() + "/");

        View root = home.getWindow().getDecorView();
        System.out.println("Screen " + home.getClass().getSimpleName() + ", terminal "
                + ConfigInfo.getTerminalID() + ":");
        printTexts(root);
        // The view was laid out by setup(), and the NATIVE graphics mode lets draw produce real
        // pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // the store: leaving it updates the download list; then the bookshelf
        home.findViewById(com.xhrd.bsls.R.id.ImageButtonMySubscription).performClick();
        // performClick only records the intent, so the next screen is built from it here.
        Activity store = Robolectric.buildActivity(WebBrowser.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // On a WebView with no history the back key starts UpdateThread; the loop idles the main
        // looper up to 200 times 50 ms, about 10 s, so the posted finish() can run.
        store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        for (int i = 0; i < 200 && !store.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        home.findViewById(com.xhrd.bsls.R.id.ImageButtonMyBookshelf).performClick();
        Activity shelf = Robolectric.buildActivity(Main.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        System.out.println("Screen Main:");
        printTexts(shelf.getWindow().getDecorView());

        // the host runs the download service that the bookshelf started, then each folder shows
        Intent download = shadowOf(app).getNextStartedService();
        // The service gets one start command, startId 1, with the intent the bookshelf sent.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        DBHelper db = DBHelper.getInstance(app);
        // Waits at most 300 times 50 ms, about 15 s; failed, paused and error records do not hold
        // the loop.
        for (int i = 0; i < 300 && !(db.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_WAIT,
                ConfigInfo.getIndustryCode()).isEmpty() && db.getContentRecordByStatusAndIndustryCode(
                ContentInfo.DOWN_ING, ConfigInfo.getIndustryCode()).isEmpty()); i++)
            Thread.sleep(50);
        ListView list = (ListView) shelf.findViewById(com.xhrd.bsls.R.id.ListViewContents);
        // getCount is read on every pass, and each click is followed by idling the looper so
        // posted UI work runs before printing.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen Main, folder " + (i + 1) + ":");
            printTexts(list);
            shelf.findViewById(com.xhrd.bsls.R.id.ImageButtonBack).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void printTexts(View v) {
        // Invisible or gone views are skipped with all their children; non-empty TextViews,
        // buttons included, print depth first in child order.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
