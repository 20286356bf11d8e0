/*
 * Builds the local paths of content and RO files from the home directory and removes all files of
 * one record.
 */
package com.quatetix.FileUtils;

import com.quatetix.ContentInfo;

import java.io.File;

/**
 * 本地存储目录：内容文件按分类放在 homeDir/co/<分类>/ 下，版权文件（RO）放在 homeDir/ro/ 下。
 */
public class FileDirectory {

    /**
     * homeDir must end with '/' since nothing is inserted, e.g. "/h/" with category 3 gives
     * "/h/co/3/".
     */
    public static String getCOPath(String homeDir, int categoryId) {
        return homeDir + "co/" + categoryId + "/";
    }

    public static String getRoPath(String homeDir) {
        return homeDir + "ro/";
    }

    /** 地址最后一个 '/' 之后的部分。 */
    public static String getFileNameByURL(String url) {
        // With no '/' lastIndexOf gives -1, so the whole string is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /** 删除内容文件、打开时生成的副本（guid + 文件类型）和 RO 文件。 */
    public static void deleteContent(String homeDir, ContentInfo cInfo) {
        String coPath = getCOPath(homeDir, cInfo.getCategoryId());
        if (cInfo.getCoUrl() != null)
            new File(coPath + getFileNameByURL(cInfo.getCoUrl())).delete();
        // File.delete returns false for a missing file and the result is ignored, so absent files
        // are simply skipped.
        new File(coPath + cInfo.getProductGuid() + cInfo.getOriginFileType()).delete();
        if (cInfo.getRoUrl() != null)
            new File(getRoPath(homeDir) + getFileNameByURL(cInfo.getRoUrl())).delete();
    }
}
