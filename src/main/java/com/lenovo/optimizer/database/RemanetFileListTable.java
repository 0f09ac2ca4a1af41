/*
 * Supplies the SQL for the RemanetFileList table: three nullable text columns with no key.
 */
package com.lenovo.optimizer.database;

import unnamed.TableDefinition;

public class RemanetFileListTable extends TableDefinition {

    @Override
    public final String getCreateSql() {
        return "CREATE TABLE RemanetFileList (pkglable TEXT,pkginstallpath TEXT,pkgname TEXT);";
    }
}
