/*
 * Builds the write map for a cloud file record. Absent dates are filled with a server-timestamp
 * placeholder, and each ItemRef is nested as its own map.
 */
package unnamed;

import androidx.annotation.Keep;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.database.ServerValue;
import com.valreVel.cloudPlayer.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public final class CloudFile {

	public Long dateCreated;

	public Long dateModified;

	public String owner;

	public String name;

	public List<ItemRef> items;
	
	public Boolean trashed;

	public CloudFile() {
	}

	@Keep
	public Map<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		if (owner != null)
			map.put("owner", owner);
		
		Object created = dateCreated;
		if (created == null)
        {
	        // App.isClassicBuild picks the Firestore sentinel; otherwise the Realtime Database
	        // placeholder is used. Each is turned into server time only by its own database.
	        if (App.isClassicBuild)
	            created = FieldValue.serverTimestamp();
			else
            	created = ServerValue.TIMESTAMP;
        }
		map.put("dateCreated", created);

		Object modified = dateModified;
		if (modified == null)
		{
	        if (App.isClassicBuild)
	            modified = FieldValue.serverTimestamp();
			else
            	modified = ServerValue.TIMESTAMP;
		}
		map.put("dateModified", modified);
		
		map.put("name", name);
		
		// Items are always written, as an empty list when items is null, while owner and trashed
		// are left out entirely when null.
		ArrayList<Map<String, Object>> itemsList = new ArrayList<Map<String, Object>>();
		if (items != null)
			for (ItemRef ref : items) itemsList.add(ref.toMap());
		map.put("items", itemsList);
		
		if (trashed != null) {
			map.put("trashed", trashed);
		}
		return map;
	}

	@Override
	@Keep
	public String toString() {
		return "{ owner=" + owner + ", dateCreated=" + dateCreated + ", dateModified=" + dateModified + ", name=" + name + " }";
	}

}
