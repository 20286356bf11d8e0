/*
 * Stores content records in one SQLite table keyed by ProductGuid and rebuilds ContentInfo objects
 * from it through one shared helper. Every read goes through query, which orders rows by
 * DownloadTime, so download order and bookshelf order both follow that column.
 * getContentRecordByCat turns the flat table into a folder view by grouping ProductPath values at
 * the '%' separators, with getDirectoryName supplying the grouping key.
 */
package com.quatetix.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatetix.ContentInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 内容记录表。目录由 ProductPath 表示，各级之间用 '%' 分隔。
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "content.db";
    private static final String TABLE = "ContentInfo";
    private static DBHelper mInstance = null;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept because the static instance outlives whichever
            // activity first asks for it.
            mInstance = new DBHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ProductGuid as PRIMARY KEY means a second insert with the same guid is rejected.
        db.execSQL("CREATE TABLE " + TABLE + " (ProductGuid TEXT PRIMARY KEY, CategoryId INTEGER,"
                + " ContentName TEXT, ProductName TEXT, ProductPath TEXT, OriginFileType TEXT,"
                + " CoUrl TEXT, RoUrl TEXT, DownloadItemId TEXT, IndustryCode TEXT, Status INTEGER,"
                + " Progress INTEGER, BreakPoint INTEGER, ContentSize INTEGER, DownloadTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertContentRecord(ContentInfo cInfo) {
        ContentValues cv = new ContentValues();
        cv.put("ProductGuid", cInfo.getProductGuid());
        cv.put("CategoryId", cInfo.getCategoryId());
        cv.put("ContentName", cInfo.getContentName());
        cv.put("ProductName", cInfo.getProductName());
        cv.put("ProductPath", cInfo.getProductPath());
        cv.put("OriginFileType", cInfo.getOriginFileType());
        cv.put("CoUrl", cInfo.getCoUrl());
        cv.put("RoUrl", cInfo.getRoUrl());
        cv.put("DownloadItemId", cInfo.getDownloadItemId());
        cv.put("IndustryCode", cInfo.getIndustryCode());
        cv.put("Status", cInfo.getStatus());
        cv.put("Progress", cInfo.getProgress());
        cv.put("BreakPoint", cInfo.getBreakPoint());
        cv.put("ContentSize", cInfo.getContentSize());
        cv.put("DownloadTime", cInfo.getDownloadTime());
        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted,
        // such as for a duplicate ProductGuid.
        return getWritableDatabase().insert(TABLE, null, cv);
    }

    /** 目录行没有 guid，删除不到记录。 */
    public void deleteContentRecord(String guid) {
        getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE ProductGuid=?",
                new Object[] { guid });
    }

    /**
     * Returns the number of rows changed, 0 when the guid is absent; column goes into the
     * statement as a name, so callers pass fixed names such as "Status" or "BreakPoint".
     */
    public int updateContentRecord(String guid, String column, long value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        return getWritableDatabase().update(TABLE, cv, "ProductGuid=?", new String[] { guid });
    }

    /** 目录行没有 guid，也就没有记录。 */
    public ArrayList<ContentInfo> getContentRecordByGuid(String guid) {
        if (guid == null)
            return new ArrayList<ContentInfo>();
        return query("ProductGuid=?", new String[] { guid });
    }

    /** 按下载时间先后排列。 */
    public ArrayList<ContentInfo> getContentRecordByStatusAndIndustryCode(int status, String code) {
        return query("Status=? AND IndustryCode=?", new String[] { String.valueOf(status), code });
    }

    /**
     * 目录 currPath（null 为顶层）下的内容：下一级的每个目录一行（isDirectory），
     * 然后是 ProductPath 正是 currPath 的记录。
     */
    public ArrayList<ContentInfo> getContentRecordByCat(String code, String currPath) {
        // Records exactly at currPath are kept apart from directory rows so that every directory
        // comes first in the result.
        ArrayList<ContentInfo> records = new ArrayList<ContentInfo>();
        // Keyed by the directory's full path; LinkedHashMap keeps first-seen order, which follows
        // DownloadTime.
        LinkedHashMap<String, ContentInfo> dirs = new LinkedHashMap<String, ContentInfo>();
        for (ContentInfo cInfo : query("IndustryCode=?", new String[] { code })) {
            String path = cInfo.getProductPath();
            boolean top = path == null || path.length() == 0;
            // At the top level (currPath null) only records with no path match; otherwise the path
            // must equal currPath exactly.
            if (top ? currPath == null : path.equals(currPath)) {
                records.add(cInfo);
            } else if (!top && (currPath == null || path.startsWith(currPath + "%"))) {
                String dirName = getDirectoryName(currPath, path);
                if (!dirs.containsKey(dirName)) {
                    ContentInfo dir = new ContentInfo();
                    dir.setIsDirectory(true);
                    // Only the last level is shown, e.g. "a%b" appears as "b".
                    dir.setProductName(dirName.substring(dirName.lastIndexOf("%") + 1));
                    dir.setProductPath(path);
                    dirs.put(dirName, dir);
                }
            }
        }
        ArrayList<ContentInfo> list = new ArrayList<ContentInfo>(dirs.values());
        list.addAll(records);
        return list;
    }

    /** currPath 下一级、通向 productPath 的目录，如 ("a", "a%b%c") 得 "a%b"。 */
    public static String getDirectoryName(String currPath, String productPath) {
        // currPath and one '%' are cut off the front, so productPath must start with currPath +
        // '%', as getContentRecordByCat checks; e.g. ("a", "a%b") leaves "b" and gives "a%b",
        // while (null, "x%y") gives "x".
        String rest = currPath == null ? productPath : productPath.substring(currPath.length() + 1);
        int iEnd = rest.indexOf("%");
        String name = iEnd == -1 ? rest : rest.substring(0, iEnd);
        return currPath == null ? name : currPath + "%" + name;
    }

    private ArrayList<ContentInfo> query(String selection, String[] args) {
        ArrayList<ContentInfo> list = new ArrayList<ContentInfo>();
        Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null,
                "DownloadTime");
        while (c.moveToNext()) {
            ContentInfo cInfo = new ContentInfo();
            // getColumnIndexOrThrow throws when a column is missing, so these names must match the
            // CREATE TABLE statement.
            cInfo.setProductGuid(c.getString(c.getColumnIndexOrThrow("ProductGuid")));
            cInfo.setCategoryId(c.getInt(c.getColumnIndexOrThrow("CategoryId")));
            cInfo.setContentName(c.getString(c.getColumnIndexOrThrow("ContentName")));
            cInfo.setProductName(c.getString(c.getColumnIndexOrThrow("ProductName")));
            cInfo.setProductPath(c.getString(c.getColumnIndexOrThrow("ProductPath")));
            cInfo.setOriginFileType(c.getString(c.getColumnIndexOrThrow("OriginFileType")));
            cInfo.setCoUrl(c.getString(c.getColumnIndexOrThrow("CoUrl")));
            cInfo.setRoUrl(c.getString(c.getColumnIndexOrThrow("RoUrl")));
            cInfo.setDownloadItemId(c.getString(c.getColumnIndexOrThrow("DownloadItemId")));
            cInfo.setIndustryCode(c.getString(c.getColumnIndexOrThrow("IndustryCode")));
            cInfo.setStatus(c.getInt(c.getColumnIndexOrThrow("Status")));
            cInfo.setProgress(c.getInt(c.getColumnIndexOrThrow("Progress")));
            cInfo.setBreakPoint(c.getLong(c.getColumnIndexOrThrow("BreakPoint")));
            cInfo.setContentSize(c.getLong(c.getColumnIndexOrThrow("ContentSize")));
            cInfo.setDownloadTime(c.getLong(c.getColumnIndexOrThrow("DownloadTime")));
            list.add(cInfo);
        }
        c.close();
        return list;
    }
}
