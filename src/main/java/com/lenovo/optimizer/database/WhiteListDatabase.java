/*
 * Keeps a 0 or 1 flag for each package in the whitelist table, with one flag column per
 * WhiteListColumn. An in-memory cache holds the states of a single column. hasEntry and isEnabled
 * reload that cache from the database whenever it is null or was loaded for another column. enable
 * and disable write to the database and then update the cache, so later reads need no query.
 * clearCache drops the cache, which forces the next read to reload it.
 */
package com.lenovo.optimizer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lenovo.optimizer.database.WhiteListTable.WhiteListColumn;

import java.util.HashMap;

import unnamed.DatabaseDefinition;
import unnamed.DatabaseHelper;
import unnamed.DbAccessor;

/**
 * 白名单数据库
 */
public class WhiteListDatabase extends DbAccessor{
    
    private static final String LOGTAG = "white";
    /** 白名单状态缓存 */
    private HashMap<String, WhiteListEntry> stateCache = null;
    /** The column whose states the cache holds */
    private WhiteListColumn cachedColumn = null;


    /**
     * 构造函数
     * 
     * @param context
     *            环境
     */
    public WhiteListDatabase(Context context, DatabaseDefinition dbDefinition) {
        super(new DatabaseHelper(context, dbDefinition));
    }

    /**
     * 清空保存的状态信息
     */
    public final void clearCache() {
        // Setting the map to null, not just clearing it, makes the next hasEntry or isEnabled call
        // reload from the database whatever cachedColumn holds.
        if (stateCache != null) {
            stateCache.clear();
            stateCache = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        releaseDatabase();
        super.finalize();
    }

    /**
     * 将指定应用程序在白名单列中的状态置为1
     * 
     * @param packageName
     *            指定应用程序包名
     * @param whiteListColumn
     *            白名单列
     */
    public final void enable(String packageName, WhiteListColumn whiteListColumn) {
        // Locks on the class, so enable calls run one at a time across instances; disable and the
        // read methods do not take this lock.
        synchronized (WhiteListDatabase.class) {
            try {
                SQLiteDatabase db = getDatabase();

                ContentValues values = new ContentValues();
                values.put(whiteListColumn.getColumnName(), 1);

                // hasEntry also makes sure the cache is loaded for this column, and the cache
                // update below depends on that.
                if (hasEntry(packageName, whiteListColumn)) {                    
                    // Updates only the chosen column and leaves the package's other flag as it is.
                    db.update("whitelist", values, "pkgname=?",
                            new String[] { packageName });
                } else {                    
                    // A new row gets 1 in the chosen column, and the other flag column takes its
                    // table default of 0.
                    values.put("pkgname", packageName);
                    db.insert("whitelist", null, values);
                }

                // Copies the write into the cache, so isEnabled for this column returns true
                // without another query.
                if (!stateCache.containsKey(packageName)) {
                    WhiteListEntry item = new WhiteListEntry();
                    item.packageName = packageName;
                    item.state = 1;
                    stateCache.put(packageName, item);
                } else {
                    stateCache.get(packageName).state = 1;
                }
            } finally {
                releaseDatabase();
            }
        }
    }

    /**
     * 将指定应用程序在白名单列中的状态置为0
     * 
     * @param packageName
     *            指定应用程序包名
     * @param whiteListColumn
     *            白名单列
     */
    public final void disable(String packageName, WhiteListColumn whiteListColumn) {
        // A package with no row is left alone: nothing is inserted, and isEnabled already returns
        // false for an absent row.
        if (hasEntry(packageName, whiteListColumn)) {
            try {
                SQLiteDatabase db = getDatabase();
            
                ContentValues values = new ContentValues();
                values.put(whiteListColumn.getColumnName(), 0);
                db.update("whitelist", values, "pkgname=?",
                        new String[] { packageName });
                
                if (stateCache.containsKey(packageName)) {                
                    stateCache.get(packageName).state = 0;
                }
            } finally {
                releaseDatabase();
            }
        }
    }

    /**
     * 判断指定程序包名的应用是否存在白名单记录
     * 
     * @param packageName
     *            指定应用程序的包名
     * @param whiteListColumn
     *            白名单列
     * @return 如果指定应用程序存在记录，则返回true，否则返回false
     */
    private boolean hasEntry(String packageName, WhiteListColumn whiteListColumn) {
        // The cache holds the states of the column it was loaded for. A different column loads
        // it again.
        if (stateCache == null || cachedColumn != whiteListColumn) {
            // Loading drops the previous column's entries, so switching between columns runs a
            // full query on each switch.
            loadStates(whiteListColumn);
        }
      
        // A row counts as present whatever its flag, so a package set to 0 still has an entry.
        return stateCache.containsKey(packageName);
    }

    /**
     * 获取指定包的启用状态
     * 
     * @param packageName
     *            指定应用程序的包名
     * @return 该指定包的启用状态
     */
    public final boolean isEnabled(String packageName, WhiteListColumn whiteListColumn) {
        if (stateCache == null || cachedColumn != whiteListColumn) {
            loadStates(whiteListColumn);
        }

        // Example: a row with mod_rp 0 gives false for RunningProcess, and so does a package with
        // no row at all.
        if (stateCache.containsKey(packageName)) {            
            WhiteListEntry item = stateCache.get(packageName);
            return (item.state == 1);
        }

        return false;
    }


    /**
     * 将状态信息从数据库中加载到内存中用于加快访问速度
     */
    @SuppressWarnings("deprecation")
    private void loadStates(WhiteListColumn whiteListColumn) {
        // Reuses the map when one exists, clearing out the states cached for any earlier column.
        if (stateCache == null) {
            stateCache = new HashMap<String, WhiteListEntry>();
        } else {
            stateCache.clear();
        }
        cachedColumn = whiteListColumn;

        String[] columns = new String[] { "pkgname", whiteListColumn.getColumnName() };
        String selection = whiteListColumn.getColumnName() + "=?";
        String[] selectionArgs = new String[] { "1" };
        // 查询全部记录
        Cursor cursor = 
            getDatabase().query("whitelist", columns, null, null, null, null, null);
                 
        // The query has no where clause, so every row is cached with its flag, not only the
        // enabled ones. Column 0 is pkgname because of the projection order.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String pkgName = cursor.getString(0);
                String state = cursor.getString(cursor.getColumnIndex(whiteListColumn.getColumnName()));
                WhiteListEntry item = new WhiteListEntry();
                item.packageName = pkgName;
                // The flag is read as a string and parsed. enable, disable and the column default
                // only ever store 0 or 1.
                item.state = Integer.parseInt(state);
                stateCache.put(pkgName, item);
                Log.d(LOGTAG, "pkgName : " + pkgName + " , state : " + state);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
    }

    

    /**
     * 白名单中的应用信息
     */
    private final class WhiteListEntry {
    
        /** 包名 */
        private String packageName;
        /** 白名单状态，1表示在白名单中，0表示不在 */
        private int state;
    
    } // WhiteListEntry
}
