/*
 * Copies a URL's body into a local file in 4 KB chunks and reports 0 for success or -1 for
 * failure.
 */
package com.quatetix.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    public static InputStream getInputStreamFromUrl(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Connecting may take up to 15 s and each read up to 30 s; past that an IOException ends
        // the download with -1.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // HttpURLConnection.getInputStream throws for error responses, so 4xx and 5xx answers also
        // end as -1.
        return conn.getInputStream();
    }

    /**
     * 下载到 path + fileName，目录不存在时创建，已有文件被覆盖。
     * 返回 0 表示成功，-1 表示失败。
     */
    public static int downFile(String urlStr, String path, String fileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getInputStreamFromUrl(urlStr);
            // The folder is created only after the connection succeeded, and FileOutputStream
            // truncates an existing file.
            new File(path).mkdirs();
            out = new FileOutputStream(path + fileName);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Both streams are closed whatever happened; an error while closing is printed and
            // leaves the returned value unchanged.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
