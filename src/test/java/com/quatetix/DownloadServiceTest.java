/*
 * Runs DownloadService under Robolectric against a local BossServer, and against a throttled
 * HttpServer for the breakpoint case. It checks that waiting records are downloaded, reported and
 * opened, that a paused download resumes with an HTTP Range request, and that a missing resource
 * and an unreachable server end in different states. The app only queues service Intents, so
 * runStartedService takes each one and runs it on a single ServiceController, letting the test
 * choose when each start happens. Progress is watched through the database with waitFor.
 */
package com.quatetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quatetix.XMLParse.ParseDownloadList;
import com.quatetix.industryservice.DownloadService;
import com.sun.net.httpserver.HttpServer;
import com.xhrd.bsls.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import publisher.BossServer;

public class DownloadServiceTest extends HostSetup {
    private BossServer boss;
    private File content;
    private ServiceController<DownloadService> service;

    @Before
    public void serve() throws Exception {
        content = tmp.newFolder("content");
        write(content + "/5/song.mp3", "a song of some bytes");
        write(content + "/3/book.epub", "a book of some more bytes");
        ConfigInfo.setTerminalID("MAC01");
        boss = new BossServer(7001, content, null);
        boss.start();
    }

    @After
    public void stopBoss() {
        boss.stop();
    }

    /** The host's part: run the service Intent that the app started. */
    private void runStartedService() {
        // Pops the oldest queued service Intent. The service is built and created only once, so
        // later starts reach the same instance.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(DownloadService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private int status(String guid) {
        return db.getContentRecordByGuid(guid).get(0).getStatus();
    }

    /**
     * Renders the record's row through a fresh adapter, so its status text can be read without
     * launching Main.
     */
    private String row(String guid) {
        ArrayList<ContentInfo> rows = db.getContentRecordByGuid(guid);
        View v = new ContentItemAdapter(app, rows).getView(0, null, null);
        return ((android.widget.TextView) v.findViewById(R.id.TextViewDownloadStatus)).getText().toString();
    }

    @Test
    public void waitingRecordsAreDownloadedReportedAndOpened() throws Exception {
        // The list update stores both served files as waiting, so the launch queues a service
        // Intent.
        new ParseDownloadList().xmlParse(ConfigInfo.getDownloadListUrl(), db);
        Main m = launch(Main.class);
        runStartedService();
        String song = DownloadListTest.guid("5/song.mp3"), book = DownloadListTest.guid("3/book.epub");
        waitFor(() -> status(song) == ContentInfo.DOWN_DONE && status(book) == ContentInfo.DOWN_DONE);
        // The downloaded song must match the served bytes and be saved under co/ by its category,
        // 5.
        assertArrayEquals(Files.readAllBytes(new File(content, "5/song.mp3").toPath()),
                Files.readAllBytes(new File(home + "co/5/song.mp3").toPath()));
        assertEquals(100, db.getContentRecordByGuid(book).get(0).getProgress());
        assertEquals(ContentInfo.PLAT_DONE, (int) boss.getReport("MAC01", "DI" + song.substring(0, 8)));
        assertEquals(ContentInfo.PLAT_DONE, (int) boss.getReport("MAC01", "DI" + book.substring(0, 8)));
        clickRow(m, "音乐");
        // Inside the music folder the song row is matched by its guid.
        clickRow(m, song);
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals("audio/mpeg", open.getType());
        assertEquals(home + "co/5/song.mp3", open.getData().getPath());
    }

    @Test
    public void pauseKeepsTheBreakPointAndResumeCompletesTheFile() throws Exception {
        // 1000 bytes each equal to its index mod 256, so joining the two parts at the wrong offset
        // would show up as wrong content.
        byte[] body = new byte[1000];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        CountDownLatch release = new CountDownLatch(1);
        List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 7002), 0);
        // A thread pool lets a second request be handled while the first is still held.
        slow.setExecutor(Executors.newCachedThreadPool());
        // With no Range header it answers 200 but sends only 500 of the 1000 bytes and holds the
        // connection until released. Given bytes=500-, stripping the non-digits leaves 500, and it
        // answers 206 with the remaining 500 bytes.
        slow.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            // the first answer stops half way until the test has paused it
            ex.getResponseBody().write(body, from, range == null ? 500 : body.length - from);
            ex.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.close();
        });
        slow.start();
        try {
            ContentInfo c = record("big", null, ".pdf", ContentInfo.DOWN_PAUSE);
            // Points the record at the slow server; plain SQL is used because record already
            // stored the default CoUrl.
            db.getWritableDatabase().execSQL("UPDATE ContentInfo SET CoUrl=? WHERE ProductGuid=?",
                    new Object[] { "http://www.publisher.example:7002/big.pdf", "big" });
            Main m = launch(Main.class);
            // Clicking the paused row resumes it and queues a service Intent, which
            // runStartedService then runs.
            clickRow(m, "big");
            runStartedService();
            // A breakpoint of 500 out of 1000 bytes gives progress 50.
            waitFor(() -> db.getContentRecordByGuid("big").get(0).getBreakPoint() == 500);
            assertEquals(50, db.getContentRecordByGuid("big").get(0).getProgress());
            // A second click pauses the download, and the pause Intent runs before the held
            // response is released, so the status stays paused and the breakpoint stays at 500.
            clickRow(m, "big");
            runStartedService();
            release.countDown();
            assertEquals(ContentInfo.DOWN_PAUSE, status("big"));
            assertEquals(500, db.getContentRecordByGuid("big").get(0).getBreakPoint());

            // A third click resumes the download from the breakpoint, and the two parts must join
            // into the full body.
            clickRow(m, "big");
            runStartedService();
            waitFor(() -> status("big") == ContentInfo.DOWN_DONE);
            // Exactly two requests: the first without a Range header, which String.valueOf
            // recorded as null, and the second resuming at 500.
            assertEquals("[null, bytes=500-]", ranges.toString());
            assertArrayEquals(body, Files.readAllBytes(new File(home + "co/3/big.pdf").toPath()));
        } finally {
            // Released again in case an assertion failed while the handler was still waiting, so
            // its thread is not left blocked.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void aMissingResourceAndAnUnreachableServerEndDifferently() throws Exception {
        // gone keeps its default CoUrl on BossServer, which serves no such file, while away points
        // at port 7003, where no server is started. The first must end as DOWN_ERROR_RES and the
        // second as DOWN_FAIL.
        record("gone", null, ".pdf", ContentInfo.DOWN_WAIT);
        record("away", null, ".pdf", ContentInfo.DOWN_WAIT);
        db.getWritableDatabase().execSQL("UPDATE ContentInfo SET CoUrl=? WHERE ProductGuid=?",
                new Object[] { "http://www.publisher.example:7003/away.pdf", "away" });
        launch(Main.class);
        runStartedService();
        waitFor(() -> status("gone") == ContentInfo.DOWN_ERROR_RES && status("away") == ContentInfo.DOWN_FAIL);
        assertEquals("资源错误", row("gone"));
        assertEquals("下载失败", row("away"));
    }
}
