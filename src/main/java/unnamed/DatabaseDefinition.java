/*
 * Describes a database by its name, schema version and table definitions.
 */
package unnamed;

import java.util.List;

public interface DatabaseDefinition {
	String getName();
	int getVersion();
	List<TableDefinition> getTables();
}
