/*
 * Saves per-song metadata, a rating or a play count, to Cloud Firestore for premium users who are
 * signed in. Both save methods wrap their single value in a one-entry map and pass it to
 * saveToCloud, which writes it into the user's media collection. Failures are only reported,
 * through the shared listener that logs them under this class's tag.
 */
package unnamed;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FirebaseHelper {
    private static String TAG = "FirebaseHelper";
    public static final FirebaseHelper.Companion Companion = new FirebaseHelper.Companion(null);

    public static final class Companion {
        public final String getTag() {
            return FirebaseHelper.TAG;
        }

        public final void saveRating(final Context context, final SongDao dao, long songId, int rating) {
            // Stored under the key "r" in the song's cloud document.
            this.saveToCloud(context, dao, songId, MapsKt.mapOf(TuplesKt.to("r", Integer.valueOf(rating))));
        }

        public final void savePlayCount(final Context context, final SongDao dao, long songId, long playCount) {
            // Stored under the key "pc" in the song's cloud document.
            this.saveToCloud(context, dao, songId, MapsKt.mapOf(TuplesKt.to("pc", Long.valueOf(playCount))));
        }

        public final void saveToCloud(Context context, SongDao dao, long songId, Map<String, ?> map) {
            // Nothing is written, and no error is raised, when the user is not premium or no user
            // is signed in.
            if (PremiumUtils.isPremium(context)) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser currentUser = auth.getCurrentUser();
                String uid = currentUser != null ? currentUser.getUid() : null;
                if (uid != null) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    CollectionReference media = db.collection("users").document(uid).collection("media");
                    // One document per song, named by the DAO's signature for it under
                    // users/uid/media; merge writes only the given key, so saving a play count
                    // keeps a stored rating and the reverse.
                    media.document(dao.getSignature(songId)).set((Map) map, SetOptions.merge()).addOnCompleteListener(SaveMetadataListener.INSTANCE);
                }
            }
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker callbackInvoke) {
            this();
        }
    }
}
