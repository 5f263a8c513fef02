package unnamed;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in user's record in the cloud database (users/{uid}). creationDate is the server time
 * the record was first written, in ms; the sign-in trial counts from it.
 */
public class UserRecord {
    public String name;
    public String email;
    public Long creationDate;

    /** For reading a record back from the database. */
    public UserRecord() {
    }

    public UserRecord(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /** The values to write; a new record gets the server's time as its creation date. */
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("email", email);
        map.put("creationDate", creationDate != null ? creationDate : ServerValue.TIMESTAMP);
        return map;
    }
}
