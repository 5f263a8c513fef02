/*
 * Writes a string map as one XML element holding one child element per entry, with the key in a
 * Name attribute and the value in a Value attribute. The caller must supply a serializer that is
 * already started, and it keeps ownership of it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

public class XmlMapWriter {
	public static void writeMap(Hashtable<String, String> map, String elementName, String entryElementName,
								XmlSerializer serializer) throws IOException {
		serializer.startTag(null /*namespace*/, elementName);
		// Entries come out in the map's key-set iteration order, not insertion order. Entries
		// whose value is null are skipped.
		for (String name: map.keySet()) {
			String value = map.get(name);
			if (value == null)
				continue;

			serializer.startTag(null, entryElementName);
			serializer.attribute(null, "Name", name);
			serializer.attribute(null, "Value", value);
			serializer.endTag(null, entryElementName);
		}
		serializer.endTag(null, elementName);
	}
}
