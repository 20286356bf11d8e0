/*
 * Keeps the terminal's settings in a private SharedPreferences file named "cfgInfo", works out
 * where the device certificates live, derives a terminal ID and builds request URLs for the
 * publisher server from these values. The certificate directory is chosen by getCertBasePath, and
 * that choice also decides how the terminal ID is found. If the directory is CONFIG_CERT_PATH_1,
 * the ID comes from the device certificate through DRMAgent. Otherwise it comes from the stored
 * "TerminalID", or on first use from the IMEI or the Wi-Fi MAC. Every setter gets a fresh editor
 * and commits synchronously, returning the commit result, and every getter reads the preferences
 * again on each call.
 */
package com.quatetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quatetix.DRMAgent.DRMAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本类为配置信息类，提供了相关配置信息获取接口。
 */
public class ConfigInfo {
    public static final String CONFIG_HOME_DIR_1 = "/sdcard/xhrd4/";
    public static final String CONFIG_HOME_DIR_2 = "/MH900/xhrd4/";
    public static final String CONFIG_CERT_PATH_1 = "/data/xhrd/";
    public static final String CURRENTPATH_TAG = "currentPath";
    private static final String INDUSTRY_CODE = "demoind";
    private static final String SUBJECT_ID = "demoind";
    public static final String FACTORY_CODE = "demoindm-market";
    public static final String XHRD_BOSSURL = "http://www.publisher.example:7001/web/";
    public static final String JS_QUOTEDMAK = "IPad";
    /**
     * Both fields are overwritten at the start of every method that uses them, so they carry no
     * state from one call to the next.
     */
    private static SharedPreferences cfg;
    private static SharedPreferences.Editor cfgEdit;
    public static String LOGTAG = "ConfigInfo";
    public static String sPlatformFile = "PlatformCert.der";
    private static final String MAIN_APK_PACKAGE = "com.xhrd.main";
    /**
     * Built from INDUSTRY_CODE, so it is INDUSTRY_CODE followed by "-IndustryCodeApk".
     */
    private static final String APK_TYPE = INDUSTRY_CODE + "-IndustryCodeApk";
    private static final String MAIN_APK_TYPE = "MajorApk";

    public static String getIndustryCode() {
        return INDUSTRY_CODE;
    }

    public static boolean setCurrentPath(String currentPath) {
        cfgEdit = getEditor();
        cfgEdit.putString(CURRENTPATH_TAG, currentPath);
        return cfgEdit.commit();
    }

    public static String getSpecID() {
        // The model "MH900" gives "SMP_XHPM_MH900". Any other model has all whitespace removed, so
        // "Nexus 5" gives "Nexus5".
        return "MH900".equals(Build.MODEL)?"SMP_XHPM_"+Build.MODEL:Build.MODEL.replaceAll("\\s", "");
    }

    public static String getTerminalID() {
        String terminalid;
        // getCertBasePath checks the file system on every call. When the certificates sit under
        // CONFIG_CERT_PATH_1, the ID is the certificate ID, which is null if DRMAgent fails.
        // Otherwise it is the stored value, or "" if none was ever stored.
        if (CONFIG_CERT_PATH_1.equals(getCertBasePath())) {
            terminalid = getCertificateId();
        } else {
            cfg = getcfg();
            terminalid = cfg.getString("TerminalID", "");
        }
        return terminalid;
    }

    public static boolean isCfgExist() {
        // Points at the XML file Android keeps for the "cfgInfo" preferences, next to the files
        // directory. It only exists after the first successful commit.
        String cfgpath = MyApplication.getInstance().getFilesDir().getParent() + "/shared_prefs/cfgInfo.xml";
        System.out.println("the cfgpath is " + cfgpath);
        File file = new File(cfgpath);
        return file.exists();
    }

    public static String getHomeDirFromModel() {
        return "MH900".equals(Build.MODEL)?CONFIG_HOME_DIR_2:CONFIG_HOME_DIR_1;
    }

    private static SharedPreferences getcfg() {
        return MyApplication.getInstance().getSharedPreferences("cfgInfo", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor() {
        return getcfg().edit();
    }

    /**
     * Stores spec ID, terminal ID and home directory in one commit, so either all three are
     * written or none are.
     */
    public static boolean CreatCfgfile(String TerminalId) {
        boolean y;
        cfgEdit = getEditor();
        cfgEdit.putString("TerminalSpecID", getSpecID());
        cfgEdit.putString("TerminalID", TerminalId);
        cfgEdit.putString("HomeDir", getHomeDirFromModel());
        y = cfgEdit.commit();
        System.out.println("[ConfigInfo Create:]--TerminalID---" + TerminalId);
        return y;
    }

    public static boolean setUserInfo(String userId, String userPassword) {
        cfgEdit = getEditor();
        cfgEdit.putString("MemberAccount", userId);
        cfgEdit.putString("MemberPassword", userPassword);
        return cfgEdit.commit();
    }

    public static String getMemberAccount() {
        String memacc;
        cfg = getcfg();
        // Returns "" rather than null when no account is stored.
        memacc = cfg.getString("MemberAccount", "");
        if (memacc == null)
            memacc = "";
        else {
            System.out.println("the memacc is " + memacc);
        }
        return memacc;
    }

    public static boolean setMemberAccount(String sMemberAccount) {
        boolean y;
        cfgEdit = getEditor();
        cfgEdit.putString("MemberAccount", sMemberAccount);
        y = cfgEdit.commit();
        System.out.println("setmemacc is " + sMemberAccount);
        return y;
    }

    public static boolean setSpecID(String sSpecID) {
        cfgEdit = getEditor();
        cfgEdit.putString("TerminalSpecID", sSpecID);
        return cfgEdit.commit();
    }


    public static String getTerminalSpecID() {
        cfg = getcfg();
        // Until a spec ID is stored, the value is computed from the device model on each call.
        return cfg.getString("TerminalSpecID", getSpecID());
    }


    public static String[] getUserInfo() {
        String[] sUserInfo = new String[2];
        cfg = getcfg();
        // Index 0 holds the account and index 1 the password. Either one is null when it was never
        // stored.
        sUserInfo[0] = cfg.getString("MemberAccount", null);
        sUserInfo[1] = cfg.getString("MemberPassword", null);
        return sUserInfo;
    }

    public static String getHomeDir() {
        cfg = getcfg();
        // Falls back to the model-based home directory when none has been stored.
        return cfg.getString("HomeDir", getHomeDirFromModel());
    }

    public static boolean setHomeDIr(String sHomeDir) {
        cfgEdit = getEditor();
        cfgEdit.putString("HomeDir", sHomeDir);
        return cfgEdit.commit();
    }

    public static boolean setTerminalID(String sTerminalID) {
        cfgEdit = getEditor();
        cfgEdit.putString("TerminalID", sTerminalID);
        return cfgEdit.commit();
    }

    public static String getLastUpdateDownlistTime() {
        cfg = getcfg();
        return cfg.getString("LastUPTime", "");
    }

    public static boolean setLastUpdateDownlistTime(String sUPTime) {
        cfgEdit = getEditor();
        cfgEdit.putString("LastUPTime", sUPTime);
        return cfgEdit.commit();
    }

    public static String getCertFile() {
        // Both this path and the certificate directory follow whatever getCertBasePath chooses at
        // the time of the call.
        return getCertBasePath() + sPlatformFile;
    }

    public static String getCurrentPath() {
        String currentPString;
        cfg = getcfg();
        // The value can be read only once: clearing it right after reading means a second call
        // returns null until setCurrentPath is called again.
        currentPString = cfg.getString(CURRENTPATH_TAG, null);
        setCurrentPath(null);
        return currentPString;
    }

    public static byte[] readPlatformCert() {
        byte[] sPlatformCertBuffer = null;

        try {
            // Reads from the app's private files directory, not from getCertBasePath. The buffer
            // is sized from in.available() and filled by a single read, and any exception makes
            // the method return null.
            File fPlatformCert = new File(MyApplication.getInstance().getFileStreamPath(sPlatformFile).getAbsolutePath());

            InputStream in = new FileInputStream(fPlatformCert);

            sPlatformCertBuffer = new byte[in.available()];

            in.read(sPlatformCertBuffer);

            in.close();


        } catch (Exception e) {
            EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "read platform cert exception");
            e.printStackTrace();
            sPlatformCertBuffer = null;
        }
        return sPlatformCertBuffer;
    }

    public static void writePrivateFile(InputStream is, String out) {
        try {

            // Mode 0 is a private file that replaces any earlier content. Data is copied in
            // 4096-byte chunks, and the input stream is closed here on success. Exceptions are
            // only logged.
            OutputStream oo = MyApplication.getInstance().openFileOutput(out, 0);
            byte[] buffer = new byte[4096];
            int temp = -1;

            while ((temp = is.read(buffer)) != -1) {
                oo.write(buffer, 0, temp);
            }
            oo.flush();
            is.close();

            oo.close();


        } catch (Exception e) {
            EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "writeCertFile exception");
            e.printStackTrace();
        }

    }

    //write private file
    public static void writePrivateFile(String sFileName, String out) {
        try {
            InputStream is = null;
            is = MyApplication.getInstance().getAssets().open(sFileName);
            writePrivateFile(is, out);
        } catch (Exception e) {
            EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "writeCertFile exception");
            e.printStackTrace();
        }
    }

    public static void writePrivateFile(byte[] buffer, String out) {
        ByteArrayInputStream is = null;
        // If the buffer or the file name is null, only an error is logged and no file is written.
        if (buffer != null && out != null) {
            is = new ByteArrayInputStream(buffer);
            writePrivateFile(is, out);
        } else {
            EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "writeCertFile parameters null");
        }
    }

    public static String getIMEI() {
        //获取IMEI
        TelephonyManager tm = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

        String sIMEI;
        EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "IMEI:" + tm.getDeviceId());

        sIMEI = tm.getDeviceId();

        // An IMEI that is null, shorter than six characters or starts with six zeros is rejected,
        // so "000000123" gives null.
        if (sIMEI == null || sIMEI.length() < 6 || sIMEI.substring(0, 6).equals("000000"))
            sIMEI = null;

        return sIMEI;
    }

    public static String getMacAddress() {

        //获取MAC
        WifiManager wifi = (WifiManager) MyApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "MAC:" + info.getMacAddress());

        // Returns the MAC exactly as WifiInfo reports it. It may be null.
        return info.getMacAddress();
    }


    public static String getCertBasePath() {
        // Candidate directories in priority order. Both end in "/" so file names can be appended
        // directly.
        String[] sPath = new String[2];
        sPath[0] = CONFIG_CERT_PATH_1;
        sPath[1] = getAppFilePath();
        // 证书文件在/data/xhrd优先于在files目录下
        // 如果证书在两个目录下都不全，直接指向files目录
        String[] sFile = new String[4];
        sFile[0] = new String("DeviceKey");// device private key
        sFile[1] = new String("DeviceCert");// device cert
        sFile[2] = new String(sPlatformFile);// platform cert
        sFile[3] = new String("Root.der");// Root cert
        // A directory is accepted only if it exists and holds all four files. For example, if
        // CONFIG_CERT_PATH_1 lacks "Root.der", the files directory is tried next.
        for (int i = 0; i < sPath.length; i++) {
            boolean bLackFile = false;
            File path = new File(sPath[i]);
            if (path.exists()) {
                for (int j = 0; j < sFile.length; j++) {
                    File file = new File(sPath[i] + sFile[j]);
                    if (!file.exists()) {
                        bLackFile = true;
                    }
                }
                if (!bLackFile) {// the base path could be used.
                    Log.i("XHREADER", "ConfigInfo.getCertBasePath() return : " + sPath[i]);
                    return sPath[i];
                }
            }
        }
        // Reached when neither candidate is complete, so the files directory is returned even when
        // files are missing there.
        return getAppFilePath();
    }


    public static String getFirstTerminalID() {
        String terminalid;
        if (CONFIG_CERT_PATH_1.equals(getCertBasePath())) {
            terminalid = getCertificateId();
        } else {
            String sIMEI;
            sIMEI = getIMEI();

            String sMAC;
            sMAC = getMacAddress();

            // A valid IMEI takes precedence: the MAC is dropped so that getTerminalIDfrom2 builds
            // the ID from the IMEI.
            if (sIMEI != null)
                sMAC = null;

            terminalid = getTerminalIDfrom2(sIMEI, sMAC);
        }
        return terminalid;
    }

    public static String getCertificateId() {
        String sCertificateId = null;
        // getCertBasePath is evaluated once for the certificate path and once for the key path.
        DRMAgent drmAgent = new DRMAgent(getCertBasePath() + "DeviceCert", getCertBasePath() + "DeviceKey");
        try {
            // The PIN must be verified before the certificate ID is read. Any exception leaves the
            // result null.
            drmAgent.DRM_VerifyPIN("123456".getBytes());
            sCertificateId = drmAgent.DRM_GetCertID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sCertificateId;
    }

    public static String getTerminalIDfrom2(String sIMEI, String sMAC) {

        String ret = null;

        // ("12345678", "aa:bb") gives "IMEI12345678", (null, "aa:bb") gives "MACaa:bb", and two
        // nulls give null.
        if (sIMEI == null && sMAC == null) {
            //do nothing
        } else if (sIMEI != null) {
            ret = "IMEI" + sIMEI;
        } else if (sMAC != null) {
            ret = "MAC" + sMAC;
        } else {
            //do nothing
        }
        return ret;

    }


    public static String getDownloadListUrl() {
        System.out.println("ConfigInfo:--->the down url is " + getIndustryCode());
        // Values are appended exactly as they are, and the spec ID and terminal ID are read fresh
        // from the preferences each time.
        String info = "boss/downloadList.do?";
        info += "TerminalSpecID=" + getTerminalSpecID();
        info += "&TerminalID=" + getTerminalID();
        info += "&IndustryCode=" + getIndustryCode();
        info = XHRD_BOSSURL + info;
        return info;
    }

    public static String getResUrl(ContentInfo cInfo, int downStatus) {
        String info = "boss/downloadTaskSts.do?";
        info += "TerminalSpecID=" + getTerminalSpecID();
        info += "&TerminalID=" + getTerminalID();
        info += "&DownloadItemID=" + cInfo.getDownloadItemId();
        info += "&DownloadStatus=" + downStatus;
        // The industry code comes from the content item, not from INDUSTRY_CODE.
        info += "&IndustryCode=" + cInfo.getIndustryCode();
        info = XHRD_BOSSURL + info;
        return info;
    }

    public static String getVersionUrl(String sApkType) {
        String info = "boss/versionInfos.do?";
        // The manufacturer code is fixed. Only the spec ID and the APK type change between calls.
        info += "SoftFacCode=SanWei";
        info += "&TerminalSpecID=" + getTerminalSpecID();
        info += "&ApkType=" + sApkType;
        info = XHRD_BOSSURL + info;
        return info;
    }

    public static String getApkType() {
        return APK_TYPE;
    }

    public static String getMainApkType() {
        return MAIN_APK_TYPE;
    }

    public static String getAppFilePath() {
        // The trailing "/" lets callers append file names directly, as getCertBasePath and
        // getCertFile do.
        return MyApplication.getInstance().getFilesDir().getAbsolutePath() + "/";
    }

    public static String getMainPackage() {
        return MAIN_APK_PACKAGE;
    }

    /**
     * Only MAIN_APK_TYPE maps to the main package. Any other value, null included, maps to this
     * app's own package.
     */
    public static String getPackageNameByApkType(String sApkType) {
        if (MAIN_APK_TYPE.equals(sApkType))
            return MAIN_APK_PACKAGE;
        else
            return MyApplication.getInstance().getPackageName();
    }

    public static String getMainTitle() {
        String retString = "";
        // getMemberAccount never returns null and is read up to three times here. With no account
        // stored the title is "".
        if (null != ConfigInfo.getMemberAccount() && !("".equals(ConfigInfo.getMemberAccount())))
            retString += "你好，" + ConfigInfo.getMemberAccount();
        return retString;
    }
}
