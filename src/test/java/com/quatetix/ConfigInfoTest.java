/*
 * Checks ConfigInfo's static settings under Robolectric: the choice of terminal ID, the current
 * path that Main consumes on launch, the user greeting, the request URLs it builds, the stored
 * update time and private certificate files. The settings are static and persist between calls, so
 * each test sets every value it reads before asserting.
 */
package com.quatetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.xhrd.bsls.R;

import org.junit.Test;

public class ConfigInfoTest extends HostSetup {

    @Test
    public void terminalIdPrefersTheImeiThenTheMac() {
        // An IMEI wins over a MAC, and each is prefixed with its kind; with neither available the
        // result is null.
        assertEquals("IMEI861234567", ConfigInfo.getTerminalIDfrom2("861234567", "aa:bb"));
        assertEquals("MACaa:bb", ConfigInfo.getTerminalIDfrom2(null, "aa:bb"));
        assertNull(ConfigInfo.getTerminalIDfrom2(null, null));
        // the host has no IMEI, so the first terminal ID comes from the Wi-Fi MAC
        assertNull(ConfigInfo.getIMEI());
        assertEquals("MAC02:00:00:00:00:00", ConfigInfo.getFirstTerminalID());
    }

    @Test
    public void currentPathIsReadOnceAndMainOpensThere() {
        record("v1", "视频", ".mp4", ContentInfo.DOWN_DONE);
        record("top", null, ".pdf", ContentInfo.DOWN_DONE);
        // Main consumes the current path: it opens that folder, so only v1 is listed, and clears
        // the setting, so a later read is null.
        ConfigInfo.setCurrentPath("视频");
        Main m = launch(Main.class);
        ListView lv = (ListView) m.findViewById(R.id.ListViewContents);
        assertEquals(1, lv.getCount());
        assertEquals("v1", ((ContentInfo) lv.getItemAtPosition(0)).getProductGuid());
        assertNull(ConfigInfo.getCurrentPath());
    }

    @Test
    public void userInfoUrlsAndPrivateFiles() {
        // Without user info the title is empty.
        assertEquals("", ConfigInfo.getMainTitle());
        ConfigInfo.setUserInfo("u1", "p1");
        assertArrayEquals(new String[] { "u1", "p1" }, ConfigInfo.getUserInfo());
        assertEquals("你好，u1", ConfigInfo.getMainTitle());
        ConfigInfo.setTerminalID("MAC01");
        ConfigInfo.setSpecID("S1");
        // The list URL joins the spec ID, the terminal ID and the industry code.
        assertEquals("http://www.publisher.example:7001/web/boss/downloadList.do?TerminalSpecID=S1&TerminalID=MAC01&IndustryCode=demoind",
                ConfigInfo.getDownloadListUrl());
        ContentInfo c = record("g", null, ".pdf", ContentInfo.DOWN_DONE);
        // The status report adds the record's download item ID and the platform status; here
        // PLAT_FAIL gives DownloadStatus=2.
        assertEquals("http://www.publisher.example:7001/web/boss/downloadTaskSts.do?TerminalSpecID=S1&TerminalID=MAC01&DownloadItemID=item-g&DownloadStatus=2&IndustryCode=demoind",
                ConfigInfo.getResUrl(c, ContentInfo.PLAT_FAIL));
        ConfigInfo.setLastUpdateDownlistTime("123");
        assertEquals("123", ConfigInfo.getLastUpdateDownlistTime());
        // No platform cert can be read until writePrivateFile stores one under sPlatformFile.
        assertNull(ConfigInfo.readPlatformCert());
        ConfigInfo.writePrivateFile("platform".getBytes(), ConfigInfo.sPlatformFile);
        assertEquals("platform", new String(ConfigInfo.readPlatformCert()));
        assertEquals(ConfigInfo.getAppFilePath() + "PlatformCert.der", ConfigInfo.getCertFile());
        assertEquals("com.xhrd.main", ConfigInfo.getPackageNameByApkType(ConfigInfo.getMainApkType()));
        assertEquals("com.xhrd.bsls", ConfigInfo.getPackageNameByApkType(ConfigInfo.getApkType()));
    }
}
