/*
 * Runs at most one worker thread, which takes records one at a time from next() and streams each
 * into its category folder with download(), resuming by HTTP Range. The table is the shared state:
 * Main pauses or deletes a record by changing or removing its row, and the worker checks Status
 * after every read. next() and onStartCommand share the service lock, so a resume queued while the
 * worker decides to stop is either taken by it or starts a new worker.
 */
package com.quatetix.industryservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;
import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 下载服务，一次下载一个内容文件。Main 以 "tag" 启动它：
 * "6" 依次下载等待中的记录（下载时间早的先下）；"2" 从断点继续（或重试）"cInfo" 这条记录，
 * 正在下载别的记录时排队；"1" 暂停：Main 已把状态写为暂停，正在进行的下载读到后停止，保留断点。
 */
public class DownloadService extends Service {
    private static final String TAG = "[DownloadService:]";
    private DBHelper mDB;
    /**
     * Guids queued by tag "2", taken in arrival order and guarded by the service lock.
     */
    private final LinkedList<String> resumeGuids = new LinkedList<String>();
    /**
     * Non-null while a DownloadThread runs; next() clears it under the same lock before stopping
     * the service.
     */
    private Thread worker = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDB = DBHelper.getInstance(this);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent == null ? null : intent.getStringExtra("tag");
        System.out.println(TAG + "on start, tag:" + tag);
        if ("2".equals(tag)) {
            // Only the guid is kept; the row is read again when its turn comes, so later changes
            // to it are seen.
            resumeGuids.add(((ContentInfo) intent.getSerializableExtra("cInfo")).getProductGuid());
        }
        // Tag "1" and unknown tags start nothing; a pause travels through the Status column alone.
        if (("2".equals(tag) || "6".equals(tag)) && worker == null) {
            worker = new DownloadThread();
            worker.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * 下一条要下载的记录（置为下载中）：先是继续下载的，它在排队时又被暂停或删除的除外
     * （前一次下载在它继续之后才断开时，会把它记为失败）；再是最早等待的。没有时结束服务，返回 null。
     */
    private synchronized ContentInfo next() {
        ContentInfo cInfo = null;
        // Example: with queue [g1, g2], g1 paused and g2 failed, g1 is dropped and g2 is taken.
        while (cInfo == null && !resumeGuids.isEmpty()) {
            ArrayList<ContentInfo> list = mDB.getContentRecordByGuid(resumeGuids.removeFirst());
            if (!list.isEmpty() && (list.get(0).getStatus() == ContentInfo.DOWN_ING
                    || list.get(0).getStatus() == ContentInfo.DOWN_FAIL))
                cInfo = list.get(0);
        }
        if (cInfo == null) {
            ArrayList<ContentInfo> wait = mDB.getContentRecordByStatusAndIndustryCode(
                    ContentInfo.DOWN_WAIT, ConfigInfo.getIndustryCode());
            if (wait.isEmpty()) {
                // Cleared before stopSelf so a later start command creates a new worker.
                worker = null;
                stopSelf();
                return null;
            }
            cInfo = wait.get(0);
        }
        // Marked DOWN_ING first, because download keeps reading only while this status stays in
        // the table.
        mDB.updateContentRecord(cInfo.getProductGuid(), "Status", ContentInfo.DOWN_ING);
        return cInfo;
    }

    private boolean isDownloading(String guid) {
        ArrayList<ContentInfo> list = mDB.getContentRecordByGuid(guid);
        return !list.isEmpty() && list.get(0).getStatus() == ContentInfo.DOWN_ING;
    }

    class DownloadThread extends Thread {
        @Override
        public void run() {
            ContentInfo cInfo;
            while ((cInfo = next()) != null) {
                download(cInfo);
            }
        }
    }

    /**
     * 下载到分类目录，断点大于 0 时用 Range 续传。数据库中的状态不再是下载中（暂停或删除）时停止，
     * 保留断点；服务器对该资源回答 4xx 时为资源错误，其他失败为下载失败。
     */
    private void download(ContentInfo cInfo) {
        String guid = cInfo.getProductGuid();
        String path = FileDirectory.getCOPath(ConfigInfo.getHomeDir(), cInfo.getCategoryId());
        File file = new File(path + FileDirectory.getFileNameByURL(cInfo.getCoUrl()));
        // A missing file restarts from 0, and a file shorter than the stored breakpoint wins, e.g.
        // stored 5000 with a 3000-byte file resumes from 3000.
        long breakPoint = file.exists() ? Math.min(cInfo.getBreakPoint(), file.length()) : 0;
        int status = ContentInfo.DOWN_FAIL;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(cInfo.getCoUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // "bytes=3000-" asks for the rest of the file from byte 3000.
            if (breakPoint > 0)
                conn.setRequestProperty("Range", "bytes=" + breakPoint + "-");
            int code = conn.getResponseCode();
            System.out.println(TAG + guid + " response " + code + ", from " + breakPoint);
            if (code >= 400 && code < 500) {
                status = ContentInfo.DOWN_ERROR_RES;
            } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                // 200 means the server sent the whole file, so writing starts over at 0.
                if (code == HttpURLConnection.HTTP_OK)
                    breakPoint = 0;
                long length = conn.getContentLength();
                // Total size is the offset plus the remaining length, e.g. 3000 + 7000 = 10000, or
                // -1 when no length is given.
                long size = length < 0 ? -1 : breakPoint + length;
                mDB.updateContentRecord(guid, "ContentSize", size);
                new File(path).mkdirs();
                InputStream in = conn.getInputStream();
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                // setLength cuts off anything beyond the offset, so a restart from 0 empties the
                // old file.
                out.setLength(breakPoint);
                out.seek(breakPoint);
                byte[] buffer = new byte[8192];
                int n;
                // Status is checked after each read, so a pause or delete stops within one 8 KB
                // chunk; that chunk is not written and BreakPoint stays at the bytes written.
                while ((n = in.read(buffer)) != -1 && isDownloading(guid)) {
                    out.write(buffer, 0, n);
                    breakPoint += n;
                    mDB.updateContentRecord(guid, "BreakPoint", breakPoint);
                    // Example: 5000 of 10000 bytes gives 50; with unknown size progress stays 0
                    // until completion.
                    mDB.updateContentRecord(guid, "Progress", size > 0 ? (int) (breakPoint * 100 / size) : 0);
                }
                out.close();
                in.close();
                // n is -1 only when the stream ended, not when the status check stopped the loop;
                // a byte count that misses a known size stays DOWN_FAIL.
                if (n == -1 && (size < 0 || breakPoint == size))
                    status = ContentInfo.DOWN_DONE;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(TAG + guid + " ends with " + status + " at " + breakPoint);
        // Other answers such as 3xx or 5xx, and any IOException, keep DOWN_FAIL.
        if (status == ContentInfo.DOWN_DONE) {
            mDB.updateContentRecord(guid, "Progress", 100);
            mDB.updateContentRecord(guid, "Status", ContentInfo.DOWN_DONE);
            // The report follows the DOWN_DONE write, so a failed report leaves the record done.
            report(cInfo);
        } else if (isDownloading(guid)) {
            // 暂停或删除的记录保持原样
            mDB.updateContentRecord(guid, "Status", status);
        }
    }

    /** 告诉平台下载完成，与 ParseDownloadList 的做法相同。 */
    private void report(ContentInfo cInfo) {
        String reponseUrl = ConfigInfo.getResUrl(cInfo, ContentInfo.PLAT_DONE);
        System.out.println("the responseUrl is " + reponseUrl);
        try {
            HttpURLConnection conRespon = (HttpURLConnection) new URL(reponseUrl).openConnection();
            try {
                // Reading the response code sends the request; the code is only printed, and
                // errors are printed without a retry.
                int responnum = conRespon.getResponseCode();
                System.out.println("the responseCode of the updateDownloadTask is  " + responnum);
            } finally {
                conRespon.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
