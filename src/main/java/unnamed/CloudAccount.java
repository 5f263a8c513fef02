/*
 * Keeps a linked cloud-storage account (type, user id, two tokens, date added) as a Firebase bean
 * and builds its write map. Tokens go through codeToken. codeToken derives a key from an MD5
 * digest of the user id placed between two fixed strings. It decrypts Base64 text for the getters,
 * and encrypts then Base64-encodes for toMap.
 */
package unnamed;

import androidx.annotation.Keep;
import com.google.firebase.database.ServerValue;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@Keep
public final class CloudAccount {
	/**
	 * Base64 with no line breaks and no '=' padding; decoding must use the same flags as encoding.
	 */
	private static final int BASE64_FLAGS = Base64.NO_WRAP | Base64.NO_PADDING;

	public static final int TYPE_DROPBOX = 1;
	public static final int TYPE_ONEDRIVE = 2;
	public static final int TYPE_GOOGLE_DRIVE = 3;

	/* member values */
	public Long dateAdded;
	
	public int type;
	
	public String userid;

	public String accessToken;

	public String refreshToken;

	public CloudAccount() {
	}

	public CloudAccount(int _type, String _userid) {
		type = _type;
		userid = _userid;
	}

	/**
	 * @param s the string
	 * @param decrypt if true, then the string is expected to be encrypted and a decoded string is returned.
	 * if false, then the string is encrypted and base64 encoded.
	 * @return the string
	 */
	@Keep
	private String codeToken(String s, boolean decrypt)
	{
		// The key depends on userid, so a token coded under one user id will not decode under
		// another. A null userid, bad Base64 or a crypto failure all end in the catch and return
		// null.
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update("UTF-8".getBytes("UTF-8"));
			md5.update(userid.getBytes("UTF-8"));
			md5.update("java.util.Map".getBytes("UTF-8"));
			byte[] digest = md5.digest();
			if (decrypt) {
				byte[] cipherText = Base64.decode(s, BASE64_FLAGS);
				byte[] plainText = CryptoUtils.decrypt(digest, cipherText);
				return new String(plainText, "UTF-8");
			} else {
				byte[] cipherText = CryptoUtils.encrypt(digest, s.getBytes("UTF-8"));
				return Base64.encodeToString(cipherText, BASE64_FLAGS);
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Keep
	public String getAccessToken()
	{
		if (accessToken == null) return null;
		return codeToken(accessToken, true);
	}

	@Keep
	public String getRefreshToken()
	{
		if (refreshToken == null) return null;
		return codeToken(refreshToken, true);
	}

	@Keep
	public Map<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", type);
		map.put("userid", userid);
		
		// A null dateAdded is sent as the server-timestamp placeholder, so the database fills in
		// its own write time.
		map.put("dateAdded", dateAdded == null ? ServerValue.TIMESTAMP : dateAdded);
		if (!TextUtils.isEmpty(accessToken)) {
			map.put("accessToken", codeToken(accessToken, false));
		}

		if (!TextUtils.isEmpty(refreshToken)) {
			map.put("refreshToken", codeToken(refreshToken, false));
		}
		return map;
	}

}
