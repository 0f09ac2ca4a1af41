/*
 * Supplies the SQL that creates the autorunpackage table, where each package, class and feature
 * triple can appear only once.
 */
package com.lenovo.optimizer.database;

import unnamed.TableDefinition;

public class PackageComponentTable extends TableDefinition {

    @Override
    public final String getCreateSql() {
        return "CREATE TABLE autorunpackage (pkgname TEXT NOT NULL,class TEXT NOT NULL,feature TEXT NOT NULL,enabled INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(pkgname,class,feature));";
    }
}
