/*
 * Back presses walk the WebView history first; only on its first page does a back press start
 * UpdateThread, which parses the download list into the database, stores the update time on
 * success, and then finishes the screen on the UI thread.
 */
package com.quatetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatetix.Db.DBHelper;
import com.quatetix.XMLParse.ParseDownloadList;

/**
 * 订阅器：在 WebView 中打开平台的订阅页面。离开订阅器时更新下载清单，
 * 书架（Main.onResume）随后为新的等待记录启动下载服务。
 */
public class WebBrowser extends Activity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(ConfigInfo.XHRD_BOSSURL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                new UpdateThread().start();
            }
            // Returning true consumes the key, so the screen stays open until UpdateThread
            // finishes it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * UI 线程不能访问网络，所以在后台更新下载清单；更新失败也关闭订阅器。
     */
    class UpdateThread extends Thread {
        @Override
        public void run() {
            boolean ok = new ParseDownloadList().xmlParse(ConfigInfo.getDownloadListUrl(),
                    DBHelper.getInstance(WebBrowser.this));
            System.out.println("[WebBrowser:]---->download list updated: " + ok);
            // The time is stored only after a successful parse, as milliseconds in a string.
            if (ok) {
                ConfigInfo.setLastUpdateDownlistTime(String.valueOf(System.currentTimeMillis()));
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    }
}
