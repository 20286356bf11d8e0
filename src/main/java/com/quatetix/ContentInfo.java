/*
 * Carries one content record between the database, the download service and the screens. It is a
 * plain bean whose fields are set one by one: read from the table by DBHelper.query, built as a
 * directory row by DBHelper.getContentRecordByCat, or deserialized from the "cInfo" Intent extra.
 * The DOWN constants are the values written to the Status column, and the PLAT constants are
 * results reported to the platform.
 */
package com.quatetix;

import java.io.Serializable;

/**
 * 内容记录：下载清单中的一项，或书架上的一个目录行（isDirectory）。
 * Main 把它放进启动下载服务的 Intent，所以可序列化。
 */
public class ContentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    // 下载状态（数据库中的 Status）
    public static final int DOWN_WAIT = 0;
    /**
     * DownloadService takes DOWN_WAIT records oldest first and marks them DOWN_ING; a download
     * keeps reading only while the row stays DOWN_ING, so writing any other status, such as
     * DOWN_PAUSE, stops it.
     */
    public static final int DOWN_ING = 1;
    public static final int DOWN_PAUSE = 2;
    public static final int DOWN_DONE = 3;
    /**
     * DOWN_FAIL follows network errors and non-4xx answers, DOWN_ERROR_RES a 4xx answer; a queued
     * resume accepts a record that is DOWN_FAIL as well as DOWN_ING.
     */
    public static final int DOWN_FAIL = 4;
    public static final int DOWN_ERROR_RES = 5;
    // 向平台报告的下载结果（DownloadStatus）
    public static final int PLAT_DONE = 1;
    /**
     * PLAT_DONE is what DownloadService.report passes to ConfigInfo.getResUrl after a finished
     * download.
     */
    public static final int PLAT_FAIL = 2;

    /**
     * Primary key of the table; directory rows leave it null, so lookups and deletes by guid find
     * nothing for them.
     */
    private String productGuid;
    /**
     * Names the folder under homeDir/co/ that holds the file, e.g. category 3 gives homeDir +
     * "co/3/".
     */
    private int categoryId;
    private String contentName;
    private String productName;
    /**
     * Directory levels joined by '%', null or empty for the top level; on a directory row it holds
     * the full path of the first record found beneath it.
     */
    private String productPath;
    private String originFileType;
    /**
     * Only the part after the last '/' becomes the local file name, for both the co and the ro
     * file.
     */
    private String coUrl;
    private String roUrl;
    private String downloadItemId;
    private String industryCode;
    /**
     * Status, Progress, BreakPoint and ContentSize are rewritten in the table during a download,
     * so an instance read earlier goes stale.
     */
    private int status;
    /**
     * Percent from 0 to 100, computed as breakPoint * 100 / contentSize, e.g. 2500 of 10000 bytes
     * gives 25.
     */
    private int progress;
    /**
     * Bytes already written to the local file; a resume starts from the smaller of this and the
     * file's real length.
     */
    private long breakPoint;
    /**
     * Total bytes, or -1 when the server sent no length.
     */
    private long contentSize;
    /**
     * DBHelper returns records in ascending DownloadTime, which sets the download order and the
     * order of directory rows.
     */
    private long downloadTime;
    /**
     * The fields from here to priority are not columns of the table, so records read back by
     * DBHelper leave them at their defaults.
     */
    private int speed;
    private String author;
    private String pressName;
    private String roMD5;
    private String coMD5;
    private String onShelvesDate;
    private String thumbUrl;
    private String contentSource;
    private String publishDate;
    private String pressId;
    private String version;
    private String languageCode;
    private String languageName;
    private String deliveryCreateDate;
    private String categoryName;
    private int downloadStatus;
    private int productId;
    private int priority;
    /**
     * Set only on rows made by getContentRecordByCat; screens show productName for these instead
     * of contentName.
     */
    private boolean isDirectory;
    /**
     * isChecked and isShowCheckBox are in-memory state only, with no column behind them.
     */
    private boolean isChecked;
    private boolean isShowCheckBox;

    public String getProductGuid() {
        return productGuid;
    }

    public void setProductGuid(String productGuid) {
        this.productGuid = productGuid;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductPath() {
        return productPath;
    }

    public void setProductPath(String productPath) {
        this.productPath = productPath;
    }

    public String getOriginFileType() {
        return originFileType;
    }

    public void setOriginFileType(String originFileType) {
        this.originFileType = originFileType;
    }

    public String getCoUrl() {
        return coUrl;
    }

    public void setCoUrl(String coUrl) {
        this.coUrl = coUrl;
    }

    public String getRoUrl() {
        return roUrl;
    }

    public void setRoUrl(String roUrl) {
        this.roUrl = roUrl;
    }

    public String getDownloadItemId() {
        return downloadItemId;
    }

    public void setDownloadItemId(String downloadItemId) {
        this.downloadItemId = downloadItemId;
    }

    public String getIndustryCode() {
        return industryCode;
    }

    public void setIndustryCode(String industryCode) {
        this.industryCode = industryCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getBreakPoint() {
        return breakPoint;
    }

    public void setBreakPoint(long breakPoint) {
        this.breakPoint = breakPoint;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setPressName(String pressName) {
        this.pressName = pressName;
    }

    public void setRoMD5(String roMD5) {
        this.roMD5 = roMD5;
    }

    public void setCoMD5(String coMD5) {
        this.coMD5 = coMD5;
    }

    public void setOnShelvesDate(String onShelvesDate) {
        this.onShelvesDate = onShelvesDate;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setContentSource(String contentSource) {
        this.contentSource = contentSource;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setPressId(String pressId) {
        this.pressId = pressId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public void setDeliveryCreateDate(String deliveryCreateDate) {
        this.deliveryCreateDate = deliveryCreateDate;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getIsDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean getisShowCheckBox() {
        return isShowCheckBox;
    }

    public void setisShowCheckBox(boolean isShowCheckBox) {
        this.isShowCheckBox = isShowCheckBox;
    }
}
