/*
 * Drives the Main shelf screen and ContentItemAdapter under Robolectric against records seeded
 * into the shared DBHelper. It covers the greeting, folder navigation, row states, edit-mode
 * deletion, opening finished items by type, opening failures, and pausing and resuming downloads.
 * Each test seeds rows with the inherited record helper, and sometimes files under home with
 * write, then launches Main so its list is built from those rows. Rows are found by guid, or by
 * name for folders, through position. Started activities and services are popped from the shadow
 * queues one per assertion, so the order of clicks and checks matters.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.Db.DBHelper;
import com.xhrd.bsls.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class BookshelfTest extends HostSetup {

    /**
     * Reads a TextView inside the rendered row for key. getChildAt counts only visible children,
     * so the adapter position is shifted by getFirstVisiblePosition: position 5 with first visible
     * 3 is child 2.
     */
    static String text(Main m, String key, int id) {
        int i = position(m, key);
        ListView lv = list(m);
        return ((TextView) lv.getChildAt(i - lv.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    /**
     * Message of the most recently shown AlertDialog, so it must be read right after the click
     * that should raise it.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Status of the first stored record with that guid; record stores one row per guid here.
     */
    private int status(String guid) {
        return db.getContentRecordByGuid(guid).get(0).getStatus();
    }

    @Test
    public void shelfShowsTheGreetingFoldersAndRecords() {
        // g1 has no path, so it sits at the top level, while g2's path makes a folder row: two
        // top-level rows in all.
        record("g1", null, ".pdf", ContentInfo.DOWN_DONE);
        record("g2", "视频", ".mp4", ContentInfo.DOWN_DONE);
        // The account is set before launch because the greeting is read as the screen is created.
        ConfigInfo.setMemberAccount("reader");
        Main m = launch(Main.class);
        assertEquals("你好，reader", ((TextView) m.findViewById(R.id.TextViewUserName)).getText().toString());
        assertEquals(2, list(m).getCount());
        assertEquals("视频", text(m, "视频", R.id.TextViewContentName));
        // Non-folder rows show the content name, which record builds as name- plus the guid.
        assertEquals("name-g1", text(m, "g1", R.id.TextViewContentName));
        // A non-empty shelf must not redirect anywhere, unlike the empty shelf in the next test.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyShelfOpensTheStoreAndNoCardShowsTheDialog() {
        // With no records, launching Main is expected to start WebBrowser.
        Main m = launch(Main.class);
        assertEquals(WebBrowser.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        // A second launch with the card removed must show the no-card dialog and start nothing,
        // and the dialog's positive button must then finish the activity.
        ConfigInfo.setHomeDIr("/sdcard/xhrd4/");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Main noCard = launch(Main.class);
        assertEquals("没有插入SD存储卡，无法下载或阅读本地内容，请检查安装后重试！", dialogMessage());
        assertNull(shadowOf(noCard).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect runs through the main looper, so it is idled before isFinishing is
        // checked.
        idle();
        assertTrue(noCard.isFinishing());
    }

    @Test
    public void statusRowsShowEachState() {
        // Expected status text and progress bar visibility, indexed by status. Because s serves as
        // both row index and status, the constants must run consecutively from DOWN_WAIT at 0;
        // index 3 is DOWN_DONE, which shows no text and no bar.
        String[] texts = { "等待中", "下载中...", "下载暂停", "", "下载失败", "资源错误" };
        int[] bars = { View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE };
        ArrayList<ContentInfo> rows = new ArrayList<ContentInfo>();
        // One record per status, six in all, at positions 0 to 5.
        for (int s = ContentInfo.DOWN_WAIT; s <= ContentInfo.DOWN_ERROR_RES; s++)
            rows.add(record("s" + s, null, ".pdf", s));
        // A hand-built folder row appended at position 6; it is never stored in the database.
        ContentInfo dir = new ContentInfo();
        dir.setIsDirectory(true);
        dir.setProductName("音乐");
        rows.add(dir);
        ContentItemAdapter adapter = new ContentItemAdapter(app, rows);
        // The folder view is built first, so later getView calls run after a folder row has
        // already been rendered.
        View folder = adapter.getView(6, null, null);
        for (int s = 0; s < texts.length; s++) {
            View v = adapter.getView(s, null, null);
            assertEquals(texts[s], ((TextView) v.findViewById(R.id.TextViewDownloadStatus)).getText().toString());
            assertEquals(bars[s], v.findViewById(R.id.ProgressBarDownload).getVisibility());
            // The read button shows only on finished rows.
            assertEquals(s == ContentInfo.DOWN_DONE ? View.VISIBLE : View.GONE, v.findViewById(R.id.ImageButtonRead).getVisibility());
        }
        assertEquals("音乐", ((TextView) folder.findViewById(R.id.TextViewContentName)).getText().toString());
        assertEquals(View.GONE, folder.findViewById(R.id.ProgressBarDownload).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.ImageButtonRead).getVisibility());
        // Turning on the checkbox flag for the finished row shows its edit checkbox and hides the
        // read button that DOWN_DONE would otherwise show.
        rows.get(3).setisShowCheckBox(true);
        View managed = adapter.getView(3, null, null);
        assertEquals(View.VISIBLE, managed.findViewById(R.id.CheckBoxEdit).getVisibility());
        assertEquals(View.GONE, managed.findViewById(R.id.ImageButtonRead).getVisibility());
        // Eight getView calls but seven holders: the second view for position 3 replaces the
        // first, as the next assertion checks.
        assertEquals(7, adapter.getHolders().size());
        assertEquals(managed, adapter.getHolders().get(3).view);
    }

    @Test
    public void foldersOpenGoBackAndRefresh() {
        // Paths use % between levels. inA lives in a and inB in a%b, so the top level lists top
        // and folder a, and folder a lists folder b and inA.
        record("top", null, ".pdf", ContentInfo.DOWN_DONE);
        record("inA", "a", ".pdf", ContentInfo.DOWN_DONE);
        record("inB", "a%b", ".pdf", ContentInfo.DOWN_DONE);
        // getDirectoryName gives the folder one level below the current path: current a with a%b%c
        // gives a%b, and no current path gives the first level, a.
        assertEquals("a%b", DBHelper.getDirectoryName("a", "a%b%c"));
        assertEquals("a", DBHelper.getDirectoryName(null, "a%b"));
        Main m = launch(Main.class);
        assertEquals(2, list(m).getCount());
        assertEquals(View.GONE, m.findViewById(R.id.ImageButtonBack).getVisibility());

        // Entering a folder shows the back button, which is hidden at the top level.
        clickRow(m, "a");
        assertEquals(2, list(m).getCount());
        position(m, "b");
        position(m, "inA");
        assertEquals(View.VISIBLE, m.findViewById(R.id.ImageButtonBack).getVisibility());
        clickRow(m, "b");
        assertEquals(1, list(m).getCount());
        position(m, "inB");
        // A record added while inside a%b shows only after the refresh button reads the database
        // again.
        record("inB2", "a%b", ".pdf", ContentInfo.DOWN_DONE);
        m.findViewById(R.id.ImageButtonRefresh).performClick();
        assertEquals(2, list(m).getCount());

        // The back button goes up one level to a, where back stays visible.
        m.findViewById(R.id.ImageButtonBack).performClick();
        position(m, "inA");
        assertEquals(View.VISIBLE, m.findViewById(R.id.ImageButtonBack).getVisibility());
        // At a, the back key only goes up to the top level; a second press at the top finishes the
        // activity.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        position(m, "top");
        assertFalse(m.isFinishing());
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(m.isFinishing());
    }

    @Test
    public void manageEditsSelectsAllDeletesAndCancels() throws Exception {
        // Both records sit in one folder. done's content and rights files lie where category 3 and
        // its guid place them: co/3/done.mp4 and ro/done.ro.
        record("done", "视频", ".mp4", ContentInfo.DOWN_DONE);
        record("wait", "视频", ".mp4", ContentInfo.DOWN_PAUSE);
        File coFile = write(home + "co/3/done.mp4", "x"), roFile = write(home + "ro/done.ro", "r");
        Main m = launch(Main.class);
        clickRow(m, "视频");
        // Edit mode swaps in the OK button and shows checkboxes on every row.
        m.findViewById(R.id.ImageButtonEdit).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.ImageButtonOK).getVisibility());
        ListView lv = list(m);
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.CheckBoxEdit).getVisibility());
        ((CheckBox) lv.getChildAt(position(m, "done")).findViewById(R.id.CheckBoxEdit)).setChecked(true);
        // OK deletes only the checked row, removing its record, its content file and its rights
        // file, and leaves one row in the folder.
        m.findViewById(R.id.ImageButtonOK).performClick();
        assertTrue(db.getContentRecordByGuid("done").isEmpty());
        assertFalse(coFile.exists());
        assertFalse(roFile.exists());
        assertEquals(1, list(m).getCount());

        // Select all checks the remaining row. Cancel then leaves edit mode without deleting, so
        // wait survives.
        m.findViewById(R.id.ButtonSelectAll).performClick();
        assertTrue(((CheckBox) list(m).getChildAt(0).findViewById(R.id.CheckBoxEdit)).isChecked());
        m.findViewById(R.id.ImageButtonCancel).performClick();
        assertEquals(View.GONE, list(m).getChildAt(0).findViewById(R.id.CheckBoxEdit).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.ImageButtonEdit).getVisibility());
        assertFalse(db.getContentRecordByGuid("wait").isEmpty());
    }

    @Test
    public void finishedItemsOpenByType() throws Exception {
        // Every type gets a finished record with both a content and a rights file, so opening gets
        // past the file checks to the choice by type. The guid is f plus the extension without its
        // dot, for example fpdf.
        for (String t : new String[] { ".pdf", ".epub", ".mp4", ".mp3", ".txt" }) {
            record("f" + t.substring(1), null, t, ContentInfo.DOWN_DONE);
            write(home + "co/3/f" + t.substring(1) + t, "content");
            write(home + "ro/f" + t.substring(1) + ".ro", "rights");
        }
        Main m = launch(Main.class);
        clickRow(m, "fpdf");
        // Each click queues at most one activity Intent, popped here in click order.
        Intent pdf = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals(home + "co/3/fpdf.pdf", pdf.getData().getPath());
        clickRow(m, "fepub");
        Intent epub = shadowOf(m).getNextStartedActivity();
        // .epub opens an in-app reader component with the file as data, not a MIME-typed view
        // Intent.
        assertEquals("com.quatetix.org.xhrd.android.fbreader.FBReader", epub.getComponent().getClassName());
        assertEquals(home + "co/3/fepub.epub", epub.getData().getPath());
        clickRow(m, "fmp4");
        assertEquals("video/mp4", shadowOf(m).getNextStartedActivity().getType());
        clickRow(m, "fmp3");
        assertEquals("audio/mpeg", shadowOf(m).getNextStartedActivity().getType());
        // .txt starts nothing and shows a toast naming the type.
        clickRow(m, "ftxt");
        assertNull(shadowOf(m).getNextStartedActivity());
        assertEquals("文件格式暂不支持（格式为.txt）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingFailsWithoutRightsPlayerOrLicence() throws Exception {
        // nort has no rights file; drm and pdf do. For drm, the dialog's error code changes from
        // -1 to -2 once a DeviceKey file exists under the cert path, and neither case starts an
        // activity.
        record("nort", null, ".pdf", ContentInfo.DOWN_DONE);
        record("drm", null, ".dcf", ContentInfo.DOWN_DONE);
        record("pdf", null, ".pdf", ContentInfo.DOWN_DONE);
        write(home + "ro/drm.ro", "rights");
        write(home + "ro/pdf.ro", "rights");
        Main m = launch(Main.class);
        clickRow(m, "nort");
        assertEquals("文件损坏或不完整，请删除后重新下载...", dialogMessage());
        clickRow(m, "drm");
        assertEquals("系统错误码-1, 请联系客服解决...", dialogMessage());
        write(ConfigInfo.getCertBasePath() + "DeviceKey", "key");
        clickRow(m, "drm");
        assertEquals("系统错误码-2, 请联系客服解决...", dialogMessage());
        assertNull(shadowOf(m).getNextStartedActivity());
        // checkActivities(true) makes Robolectric refuse to start an Intent that no activity
        // resolves, so opening the pdf falls into the no-reader dialog.
        shadowOf(app).checkActivities(true);
        clickRow(m, "pdf");
        assertEquals("您尚未安装pdf阅读器，无法开启该文档，请您安装后再试", dialogMessage());
    }

    @Test
    public void downloadsArePausedAndResumedFromTheList() throws Exception {
        record("wait", null, ".pdf", ContentInfo.DOWN_WAIT);
        record("ing", null, ".pdf", ContentInfo.DOWN_ING);
        record("pause", null, ".pdf", ContentInfo.DOWN_PAUSE);
        Main m = launch(Main.class);
        // Launch starts no service here, unlike the launch with a failed record in the last test.
        assertNull(shadowOf(app).getNextStartedService());
        clickRow(m, "wait");
        assertEquals(ContentInfo.DOWN_PAUSE, status("wait"));
        // A click toggles a download: a waiting or running row goes to DOWN_PAUSE, and a paused
        // row goes to DOWN_ING. Pausing a waiting row sends nothing, while pausing a running one
        // sends a tag 1 Intent carrying the record as cInfo.
        assertNull(shadowOf(app).getNextStartedService());
        clickRow(m, "ing");
        assertEquals(ContentInfo.DOWN_PAUSE, status("ing"));
        assertEquals("ing", ((ContentInfo) nextService("1").getSerializableExtra("cInfo")).getProductGuid());
        // Resuming sends a tag 2 Intent.
        clickRow(m, "pause");
        assertEquals(ContentInfo.DOWN_ING, status("pause"));
        nextService("2");

        // the service fails the download: the 3-second poll shows it, and a click retries it
        db.updateContentRecord("pause", "Status", ContentInfo.DOWN_FAIL);
        waitFor(() -> "下载失败".equals(text(m, "pause", R.id.TextViewDownloadStatus)));
        clickRow(m, "pause");
        assertEquals(ContentInfo.DOWN_ING, status("pause"));
        assertEquals("pause", ((ContentInfo) nextService("2").getSerializableExtra("cInfo")).getProductGuid());
    }

    @Test
    public void resumeRequeuesFailuresAndStartsTheService() {
        // Launching with a failed record is expected to requeue it as DOWN_WAIT and start the
        // service with tag 6, without any click.
        record("fail", null, ".pdf", ContentInfo.DOWN_FAIL);
        launch(Main.class);
        assertEquals(ContentInfo.DOWN_WAIT, status("fail"));
        nextService("6");
    }
}
