/*
 * Defines the whitelist table, which has one row per package name and two integer flag columns.
 * The enum maps each flag to its column name.
 */
package com.lenovo.optimizer.database;

import unnamed.TableDefinition;

/**
 * 白名单程序列表
 */
public class WhiteListTable extends TableDefinition {

    /**
     * getColumnName supplies the column that each WhiteListDatabase method reads or writes, so
     * these names must match the create statement below.
     */
    public enum WhiteListColumn {
        /** 运行进程的白名单列 */
        RunningProcess(1, "mod_rp"),
        /** 自动启动程序的白名单列 */
        AutoRunPackage(2, "mod_ar");

        /** 列的索引 */
        private int columnIndex = -1;
        /** 列的名字，用于数据库操作 */
        private String columnName = null;

        /**
         * 构造函数
         * 
         * @param index
         *            列的索引
         * @param name
         *            列的名字
         */
        WhiteListColumn(int index, String name) {
            this.columnIndex = index;
            this.columnName = name;
        }

        
        /**
         * 得到当前列名称
         * @return 列名称
         */
        public final String getColumnName() {
            return columnName;
        }
    }


    @Override
    public final String getCreateSql() {
        // Both flags default to 0, so a row inserted with one flag set leaves the other one off.
        return "CREATE TABLE whitelist (pkgname TEXT NOT NULL PRIMARY KEY,"
                + "mod_rp INTEGER NOT NULL DEFAULT 0,mod_ar INTEGER NOT NULL DEFAULT 0);";
    }
}
