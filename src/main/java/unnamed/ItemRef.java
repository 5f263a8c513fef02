/*
 * Pairs two strings, s and f, with a map form that leaves out null fields and an equals that
 * compares them field by field.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import androidx.annotation.Keep;

@Keep
public final class ItemRef {

	public String s;

	public String f;
	
	public ItemRef() {
	}
	
	public ItemRef(String s, String f) {
		this.s = s;
		this.f = f;
	}

	@Keep
	public Map<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (s != null) map.put("s", s);
		if (f != null) map.put("f", f);
		return map;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ItemRef))
			return false;
		ItemRef ref = (ItemRef) o;
		// Two nulls count as a match, so equality needs both fields equal or both null.
		return (s == null ? ref.s == null : s.equals(ref.s))
				&& (f == null ? ref.f == null : f.equals(ref.f));
	}
	
}
