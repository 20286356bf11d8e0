/*
 * Base class for every test. Before each test it replaces the DBHelper singleton and points
 * ConfigInfo at a fresh home; after each test it pauses every activity launched through launch. It
 * also offers shared helpers: idling or polling the main looper, finding and clicking list rows by
 * key, checking the next service Intent, inserting records and writing files.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.quatetix.Db.DBHelper;
import com.xhrd.bsls.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

/** What the host does for every test: a mounted card, the manifest's permissions, a home dir of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostSetup {
    /**
     * A new folder for each test, deleted afterwards; home lives inside it, so files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected DBHelper db;
    protected String home;
    /**
     * Static, so download times stay distinct and increasing across every test in the run.
     */
    private static long seq;
    /**
     * Controllers for the activities this test launched, paused in stopTimers.
     */
    private final ArrayList<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void host() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the database singleton outlives the Application of the test before
        java.lang.reflect.Field f = DBHelper.class.getDeclaredField("mInstance");
        // The old instance is closed before the field is cleared so its database stays closed;
        // getInstance then builds a new one on this test's Application.
        f.setAccessible(true);
        if (f.get(null) != null)
            ((DBHelper) f.get(null)).close();
        f.set(null, null);
        db = DBHelper.getInstance(app);
        home = tmp.getRoot().getAbsolutePath() + "/";
        // Home ends with a slash because paths are built by appending, as in home + co/3/...
        ConfigInfo.setHomeDIr(home);
    }

    @After
    public void stopTimers() {
        // Pausing stops the activities' periodic work, such as the list's status poll, so it does
        // not run on into the next test.
        for (ActivityController<?> c : started)
            c.pause();
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully built
        // when this returns.
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        started.add(c);
        return c.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, 15 s at most. */
    protected static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and idles the looper each time so posted work and timers run. The
        // final assertion makes a timeout fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    protected static ListView list(Main m) {
        // Idling first lets pending list updates land before the view is read.
        idle();
        return (ListView) m.findViewById(R.id.ListViewContents);
    }

    protected static int position(Main m, String key) {
        ListView lv = list(m);
        for (int i = 0; i < lv.getCount(); i++) {
            ContentInfo c = (ContentInfo) lv.getItemAtPosition(i);
            // Folders are matched by product name and records by guid.
            if (key.equals(c.getIsDirectory() ? c.getProductName() : c.getProductGuid()))
                return i;
        }
        throw new AssertionError(key + " not listed");
    }

    protected static void clickRow(Main m, String key) {
        int i = position(m, key);
        // No view is passed, and the position doubles as the row id.
        list(m).performItemClick(null, i, i);
    }

    /**
     * Pops the next started service Intent and checks that it names DownloadService by action,
     * within this package, with the given tag.
     */
    protected Intent nextService(String tag) {
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals("com.quatetix.industryservice.DownloadService", s.getAction());
        assertEquals(app.getPackageName(), s.getPackage());
        assertEquals(tag, s.getStringExtra("tag"));
        return s;
    }

    protected ContentInfo record(String guid, String path, String type, int status) {
        ContentInfo c = new ContentInfo();
        c.setProductGuid(guid);
        c.setContentName("name-" + guid);
        c.setProductPath(path);
        c.setOriginFileType(type);
        c.setCategoryId(3);
        // The default CoUrl is web/co/3/ plus guid and type, which DownloadServiceTest uses to
        // reach a file BossServer does not have.
        c.setCoUrl("http://www.publisher.example:7001/web/co/3/" + guid + type);
        c.setRoUrl("http://www.publisher.example:7001/web/ro/" + guid + ".ro");
        c.setDownloadItemId("item-" + guid);
        c.setIndustryCode(ConfigInfo.getIndustryCode());
        c.setStatus(status);
        // Adding seq keeps download times distinct even when two records are made in the same
        // millisecond.
        c.setDownloadTime(System.currentTimeMillis() + seq++);
        db.insertContentRecord(c);
        return c;
    }

    protected static File write(String path, String text) throws Exception {
        File f = new File(path);
        // Creates the parent folders so deep paths like co/3/x.pdf can be written directly;
        // Files.write replaces any existing file.
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
}
