/*
 * Runs ParseDownloadList and the store screen against a local BossServer that serves a temporary
 * content tree. It checks how the download list becomes database records, how later lists merge
 * with local state, and how status reports reach the server. Records are keyed by a name-based
 * UUID of each file's path, so a test can find the record for a served file without reading the
 * list. serve starts a fresh server before each test and stopBoss stops it after. The WebBrowser
 * tests rely on leaving the store to trigger the list update.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.HttpDownloader;
import com.quatetix.XMLParse.ParseDownloadList;
import com.sun.net.httpserver.HttpServer;
import com.xhrd.bsls.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.UUID;

import publisher.BossServer;

public class DownloadListTest extends HostSetup {
    private BossServer boss;

    /**
     * A name-based (type 3) UUID of the path bytes, so the same path such as 3/book.epub always
     * gives the same guid.
     */
    static String guid(String file) {
        return UUID.nameUUIDFromBytes(file.getBytes()).toString();
    }

    private ContentInfo get(String file) {
        return db.getContentRecordByGuid(guid(file)).get(0);
    }

    /**
     * Fetches and parses the list into db on the test thread and returns whether the update
     * succeeded.
     */
    private boolean update() {
        return new ParseDownloadList().xmlParse(ConfigInfo.getDownloadListUrl(), db);
    }

    private static void back(android.app.Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Before
    public void serve() throws Exception {
        String content = tmp.newFolder("content").getPath();
        // Files under folders 3, 5 and 6 end up in three different shelf folders, as the first
        // test checks.
        write(content + "/3/book.epub", "book");
        write(content + "/5/song.mp3", "song");
        write(content + "/6/clip.mp4", "clip");
        write(content + "/3/paper.pdf", "paper");
        ConfigInfo.setTerminalID("MAC01");
        // The account passed here is what the shelf greeting later shows; DownloadServiceTest
        // passes null.
        boss = new BossServer(7001, new File(content), "reader");
        boss.start();
    }

    @After
    public void stopBoss() {
        boss.stop();
    }

    @Test
    public void leavingTheStoreUpdatesTheListAndTheShelfStartsDownloads() throws Exception {
        WebBrowser store = launch(WebBrowser.class);
        WebView page = (WebView) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
        // The store opens the boss URL with JavaScript enabled.
        assertEquals(ConfigInfo.XHRD_BOSSURL, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // Leaving the store runs the list update before the activity finishes, so waiting on
        // isFinishing also waits for the records.
        back(store);
        waitFor(store::isFinishing);

        assertEquals(ContentInfo.DOWN_WAIT, get("3/book.epub").getStatus());
        assertEquals("妙笔生花", get("3/book.epub").getProductPath());
        assertEquals(".epub", get("3/book.epub").getOriginFileType());
        assertEquals("音乐", get("5/song.mp3").getProductPath());
        assertEquals("视频", get("6/clip.mp4").getProductPath());
        // The rights file is fetched during the list update, before any content download.
        assertTrue(new File(FileDirectory.getRoPath(home) + guid("6/clip.mp4") + ".ro").exists());
        // A stored update time marks a successful update; the unreachable-server test leaves it
        // empty.
        assertFalse(ConfigInfo.getLastUpdateDownlistTime().isEmpty());

        Main m = launch(Main.class);
        assertEquals("你好，reader", ((TextView) m.findViewById(R.id.TextViewUserName)).getText().toString());
        // Three records in three folders give three top-level rows, and the waiting records make
        // the launch start the service with tag 6.
        assertEquals(3, list(m).getCount());
        nextService("6");
    }

    @Test
    public void laterUpdatesKeepReplaceAndReportRecords() throws Exception {
        // This record's CoUrl, web/co/3/ plus its guid and .pdf, must be replaced by the listed
        // URL ending in paper.pdf.
        record(guid("3/paper.pdf"), null, ".pdf", ContentInfo.DOWN_WAIT);
        assertTrue(update());
        assertEquals("http://www.publisher.example:7001/web/co/3/paper.pdf", get("3/paper.pdf").getCoUrl());
        // Local states to merge: a paused book with progress 40, a song with a resource error, and
        // a finished clip.
        db.updateContentRecord(guid("3/book.epub"), "Status", ContentInfo.DOWN_PAUSE);
        db.updateContentRecord(guid("3/book.epub"), "Progress", 40);
        db.updateContentRecord(guid("5/song.mp3"), "Status", ContentInfo.DOWN_ERROR_RES);
        db.updateContentRecord(guid("6/clip.mp4"), "Status", ContentInfo.DOWN_DONE);

        // The second update keeps the book's progress and the finished clip, requeues the resource
        // error as DOWN_WAIT, and reports the clip as PLAT_DONE, after which the server stops
        // listing it.
        assertTrue(update());
        assertEquals(40, get("3/book.epub").getProgress());
        assertEquals(ContentInfo.DOWN_WAIT, get("5/song.mp3").getStatus());
        assertEquals(ContentInfo.DOWN_DONE, get("6/clip.mp4").getStatus());
        // Item IDs are DI plus the first eight characters of the guid.
        String clipItem = "DI" + guid("6/clip.mp4").substring(0, 8);
        assertEquals(ContentInfo.PLAT_DONE, (int) boss.getReport("MAC01", clipItem));
        // The \A delimiter makes next() return the whole body at once.
        String list = new Scanner(HttpDownloader.getInputStreamFromUrl(ConfigInfo.getDownloadListUrl()), "UTF-8").useDelimiter("\\A").next();
        assertFalse(list.contains(clipItem));
        assertTrue(list.contains("DI" + guid("3/book.epub").substring(0, 8)));
    }

    @Test
    public void deletingAnUnfinishedRecordReportsPlatFail() throws Exception {
        // Deleting the only record in the music folder while it is still waiting reports
        // PLAT_FAIL; the report is sent in the background, so it is polled with waitFor.
        assertTrue(update());
        Main m = launch(Main.class);
        clickRow(m, "音乐");
        m.findViewById(R.id.ImageButtonEdit).performClick();
        ((CheckBox) list(m).getChildAt(0).findViewById(R.id.CheckBoxEdit)).setChecked(true);
        m.findViewById(R.id.ImageButtonOK).performClick();
        String songItem = "DI" + guid("5/song.mp3").substring(0, 8);
        waitFor(() -> Integer.valueOf(ContentInfo.PLAT_FAIL).equals(boss.getReport("MAC01", songItem)));
        assertTrue(db.getContentRecordByGuid(guid("5/song.mp3")).isEmpty());
    }

    @Test
    public void anUnreachableServerFailsTheUpdateAndStillClosesTheStore() throws Exception {
        // With the server down the update returns false, yet leaving the store still finishes it,
        // and no update time is stored.
        boss.stop();
        assertFalse(update());
        WebBrowser store = launch(WebBrowser.class);
        back(store);
        waitFor(store::isFinishing);
        assertEquals("", ConfigInfo.getLastUpdateDownlistTime());
    }

    @Test
    public void emptyOrNonNumericFieldsSkipOnlyThemselves() throws Exception {
        // Each item has one faulty field: a non-numeric Priority with an empty DownloadStatus, an
        // empty CategoryId and OriginFileType, and a CategoryId that is not a number. All three
        // items must still be stored.
        String xml = "<XHRDBOSS><DownloadList>"
                + "<DownloadItem><ProductGuid>a</ProductGuid><CategoryId>3</CategoryId><Priority>high</Priority><DownloadStatus/></DownloadItem>"
                + "<DownloadItem><ProductGuid>b</ProductGuid><CategoryId/><OriginFileType/></DownloadItem>"
                + "<DownloadItem><ProductGuid>c</ProductGuid><CategoryId>x3</CategoryId></DownloadItem>"
                + "</DownloadList></XHRDBOSS>";
        HttpServer list = HttpServer.create(new InetSocketAddress("127.0.0.1", 7002), 0);
        list.createContext("/", ex -> {
            // Answers every path with the same XML, using its UTF-8 byte length as Content-Length.
            byte[] b = xml.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        list.start();
        try {
            assertTrue(new ParseDownloadList().xmlParse("http://www.publisher.example:7002/list", db));
        } finally {
            // stop(0) frees port 7002 at once, since DownloadServiceTest binds it too.
            list.stop(0);
        }
        // A bad or empty CategoryId becomes 0 while the item's other fields still apply. b still
        // gets a product path, and its empty OriginFileType becomes a lone dot.
        assertEquals(3, db.getContentRecordByGuid("a").get(0).getCategoryId());
        assertEquals(0, db.getContentRecordByGuid("b").get(0).getCategoryId());
        assertEquals("妙笔生花", db.getContentRecordByGuid("b").get(0).getProductPath());
        assertEquals(".", db.getContentRecordByGuid("b").get(0).getOriginFileType());
        assertEquals(0, db.getContentRecordByGuid("c").get(0).getCategoryId());
    }
}
