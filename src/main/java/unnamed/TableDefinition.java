package unnamed;

/**
 * One table of the schema. Subclasses may be named in the database XML and created by class name.
 */
public abstract class TableDefinition {

	/**
	 * Returns the SQL create statement for this table.
	 */
	public abstract String getCreateSql();
}
