/*
 * Builds a database definition by walking the app's database XML resource with a pull parser. A
 * database element supplies the name and version, and each may be given as literal text or as a
 * resource reference. Each table element names a TableDefinition class, which is created by
 * reflection and appended in document order. Parse errors are printed and leave whatever was read
 * before them, and the parser is closed in every case.
 */
package unnamed;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.lenovo.optimizer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Describes a database and its tables.
 * Table definitions are loaded from the database XML resource.
 */
public final class XmlDatabaseDefinition implements DatabaseDefinition {
	
	/**
	 * Public entry point that opens the database XML resource and hands it to the parsing
	 * constructor.
	 */
	public XmlDatabaseDefinition(Context context) {
		this(context, context.getResources().getXml(R.xml.database));
	}
	
	private String name = null;
	private int version = 0;
	private ArrayList<TableDefinition> tables;

	private XmlDatabaseDefinition(Context context, XmlResourceParser xpp) {

		tables = new ArrayList<TableDefinition>();

		try {
			int currentType;
			while ((currentType = xpp.getEventType()) != XmlPullParser.END_DOCUMENT) {
				// parse entry
				if (currentType == XmlPullParser.START_TAG) {
					if ("database".equalsIgnoreCase(xpp.getName())) {
						{
							// A nonzero resource id means the attribute is a reference resolved
							// through Resources; otherwise the literal text is used.
							int id = xpp.getAttributeResourceValue(null, "name", 0);
							if (id == 0) {
								name = xpp.getAttributeValue(null, "name");
							} else {
								name = context.getResources().getString(id);
							}
						}{
							int id = xpp.getAttributeResourceValue(null, "version", 0);
							if (id == 0) {
								// A missing literal version gives the default of 0.
								version = xpp.getAttributeIntValue(null, "version", 0);
							} else {
								version = context.getResources().getInteger(id);
							}
						}{
							xpp.getAttributeResourceValue(null, "version", 0);
						}
					} else if ("table".equalsIgnoreCase(xpp.getName())) {
						TableDefinition table = parseTable(xpp);
						// A table whose class cannot be created is skipped rather than stopping
						// the whole parse.
						if (table != null) {
							tables.add(table);
						}
					}
				}
				// next advances on every event, not only tags, so text and end tags are stepped
				// over.
				xpp.next();
			}
			tables.trimToSize();

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			xpp.close();
		}
	}

	private static TableDefinition parseTable(final XmlResourceParser xpp) {

		TableDefinition table = null;
		String className = xpp.getAttributeValue(null, "class");
		if (className != null && !TextUtils.isEmpty(className)) {

			ReflectiveInstantiator instantiator = new ReflectiveInstantiator(className);
			try {
				table = (TableDefinition) instantiator.newInstance();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return table;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final int getVersion() {
		return version;
	}

	@Override
	public final List<TableDefinition> getTables() {
		// Returns the internal list itself, so changes by callers affect this definition.
		return tables;
	}
}
