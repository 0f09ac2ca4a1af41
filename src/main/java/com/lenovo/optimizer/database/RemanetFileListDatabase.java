/*
 * Stores label, install path and package name triples in the RemanetFileList table and reads them
 * back. insertItems checks each record with exists before inserting it, so a triple already stored
 * is skipped. deleteItems removes rows that match a triple exactly. The two query methods read
 * rows by exact path or by path prefix. Each public method, and exists, fetches the database with
 * getDatabase and calls releaseDatabase in a finally block.
 */
package com.lenovo.optimizer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import unnamed.AppRecord;
import unnamed.DatabaseDefinition;
import unnamed.DatabaseHelper;
import unnamed.DbAccessor;

public class RemanetFileListDatabase extends DbAccessor {
    
    /**
     * Projection used by exists; only the row count is read from the cursor.
     */
    private final static String[] allColumns = {
        "pkglable",
        "pkginstallpath",
        "pkgname"};
    
    private final static String[] labelAndPathColumns = {
        "pkglable",
        "pkginstallpath"
    };
    
    /**
     * Projection for both query methods, which take the path from their argument rather than from
     * the row.
     */
    private final static String[] labelAndNameColumns = {
        "pkglable",
        "pkgname"
    };
    
    

    public RemanetFileListDatabase(Context context, DatabaseDefinition dbDefinition) {
        super(new DatabaseHelper(context, dbDefinition));        
    }

    @Override
    protected void finalize() throws Throwable {        
        releaseDatabase();
        super.finalize();
    }
    
    public final void insertItems(ArrayList<AppRecord> items) {
        // Locks on the class object, so insertItems calls run one at a time across all instances;
        // deleteItems and the queries take no such lock.
        synchronized (RemanetFileListDatabase.class) {
            try {

                SQLiteDatabase db = getDatabase();
                for (AppRecord item : items) {
                    // A record whose label, path and name all match a stored row is not inserted
                    // again. This also covers a record repeated within items, because the first
                    // copy is inserted earlier in the loop.
                    if (!exists(item)) {
                        ContentValues values = new ContentValues();
                        values.put("pkglable", item.getLabel());
                        values.put("pkginstallpath", item.getPath());
                        values.put("pkgname", item.getPackageName());
                        db.insert("RemanetFileList", null, values);
                    }
                }
            } finally {
                releaseDatabase();
            }
        }
    }
    
    /**
     * Builds the bind arguments in label, path, name order, the same order as the three
     * placeholders in each triple-matching where clause.
     */
    private static String[] toWhereArgs(AppRecord item) {
        return new String[] {item.getLabel(),item.getPath(), item.getPackageName() };
    }
    
    public final void deleteItems(ArrayList<AppRecord> items) {
        try {                

            SQLiteDatabase db = getDatabase();
                for (AppRecord item : items) {
                    // Deletes every row equal to the triple; a record with no match deletes
                    // nothing.
                    db.delete("RemanetFileList", 
                              "pkglable=? and pkginstallpath=? and pkgname=?", 
                              toWhereArgs(item));
                }
            } finally {
            releaseDatabase();
        }
    }
    

    private boolean exists(AppRecord item) {
                    
        Cursor cursor = null;
        try {
            cursor = getDatabase().query("RemanetFileList", allColumns, 
                    "pkglable=? and pkginstallpath=? and pkgname=?", 
                    toWhereArgs(item), null, null, null);
            
            // A null cursor falls through to true, so the record counts as existing and is not
            // inserted.
            if ((cursor != null) && (cursor.getCount() == 0)) {
                return false;
            }

            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            releaseDatabase();
        }
    }
    
    
    /**
     * 根据安装路径获取安装的应用
     */
    public final ArrayList<AppRecord> queryByInstallPath(String installPath) {
        
        // Stays null when no row matches, so callers get null rather than an empty list.
        ArrayList<AppRecord> items = null;
        
        Cursor cursor = null;
        try{
            cursor = getDatabase().query("RemanetFileList", labelAndNameColumns, 
                    "pkginstallpath=?", 
                    new String[] {installPath}, null, null, null);
            
            if ((cursor!=null) && (cursor.getCount()>0)) {
                int labelIndex = cursor.getColumnIndex("pkglable");
                int nameIndex = cursor.getColumnIndex("pkgname");

                items = new ArrayList<AppRecord>();
                while (cursor.moveToNext()) {
                    // Each record takes its path from the installPath argument, which every
                    // matching row equals.
                    items.add(new AppRecord(cursor.getString(labelIndex), installPath, cursor.getString(nameIndex)));
                }
                items.trimToSize();
            }
        } 
        finally{
            if (cursor!=null) {
                cursor.close();
            }
            
            releaseDatabase();
        }
        
        return items;
    }

    public final ArrayList<AppRecord> queryByPathPrefix(String path) {

        ArrayList<AppRecord> items = null;

        Cursor cursor = null;
        try {
            cursor = getDatabase().query("RemanetFileList", labelAndNameColumns, 
                    "pkginstallpath like ?", 
                    new String[] { path + "%"}, null, null, null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                
                int labelIndex = cursor.getColumnIndex("pkglable");
                int nameIndex = cursor.getColumnIndex("pkgname");
               
                items = new ArrayList<AppRecord>();
                while (cursor.moveToNext()) {
                    // Records carry the prefix argument as their path, because the stored path
                    // column is not selected.
                    items.add(new AppRecord(cursor.getString(labelIndex), path, cursor.getString(nameIndex)));
                }
                items.trimToSize();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            releaseDatabase();
        }

        return items;
    }
}
