package unnamed;

import java.util.Locale;

/**
* Used to represent WWW-Authenticate headers sent in response to HTTP requests requiring credential authentication.
*
*/
public class AuthChallenge
{
	// The scheme... we only check for Basic and Digest:
	//    1: the server sent back a WWW-Authenticate header saying "Basic".
	//    2: the server sent back a WWW-Authenticate header saying "Digest".
	//    0: unknown scheme or no challenge.
	//
	private int scheme;
	
	// The realm of the authentication request from the server 
	private String realm;
	
	// Other options
	private String nonce;
	private boolean stale;
	private String opaque;
	private String qop;
	private String algorithm;
	
	/**
	* Parses the server's header value which should look similar to the example below:
	*    WWW-Authenticate: Basic realm="auth.example"
	*    WWW-Authenticate: Digest realm="auth.example", nonce="EXAMPLENONCE", algorithm="MD5", qop="auth", stale="false"
	* @param headerValue a server challenge sent back to access a resource of protected URI
	*/
	public AuthChallenge(String headerValue) {
		if (headerValue != null)
			parseChallenge(headerValue);
	}

	public boolean isDigest() {
		return scheme == 2;
	}
	
	public String getRealm() {
		return realm;
	}
	
	public String getNonce() {
		return nonce;
	}

	private void parseChallenge(String challenge) {
		if (challenge == null)
			return;
		
		// try to determine the scheme (basic or digest):
		String data = parseScheme(challenge);
		
		// only continue if scheme was not unknown
		if (data != null && scheme != 0)
			parseParams(data);
	}
	
	private String parseScheme(String data) {
		if (data == null)
			return null;
		
		// The scheme must be followed by a space; a header with only a scheme name leaves scheme 0
		// and nothing parsed.
		int idx = data.indexOf(' ');
		if (idx < 0)
			return null;
		
		String word = data.substring(0, idx).trim();
		
		// A Digest challenge sets algorithm to md5 first, so an algorithm parameter parsed later
		// overrides it.
		if (word.equalsIgnoreCase("Digest")) {
			scheme = 2;
			algorithm = "md5";		// default if scheme is 'digest'
		}
		else if (word.equalsIgnoreCase("Basic")) {
			scheme = 1;
		}
		
		// else the scheme is 0 (unknown)
		
		// the next part contains the parameters:
		return data.substring(idx + 1);
	}
	
	private void parseParams(String params) {
		if (params == null)
			return;

		int idx;
		do {
			// Splits only on commas outside quoted values, so a quoted value
			// containing a comma stays within one parameter.
			idx = indexOfUnquotedComma(params);
			if (idx < 0) {
				parseParam(params);
			}
			else {
				parseParam(params.substring(0, idx));
				params = params.substring(idx + 1);
			}
		} while (idx >= 0);
	}
	
	private void parseParam(String param) {
		if (param == null)
			return;
		
		int pos = param.indexOf('=');
		if (pos < 0)
			return;

		String name = param.substring(0, pos).trim();
		String value = unquote(param.substring(pos + 1).trim());

		// Realm is kept for Basic and Digest; other parameters are kept only for Digest.
		if (name.equalsIgnoreCase("realm"))
			realm = value;
		else if (scheme == 2)
			applyParam(name, value);
	}
	
	private void applyParam(String name, String value) {
		if (name == null || value == null)
			return;
		if (name.equalsIgnoreCase("nonce"))
			this.nonce = value;
		else if (name.equalsIgnoreCase("stale"))
			parseStale(value);
		else if (name.equalsIgnoreCase("opaque"))
			opaque = value;
		else if (name.equalsIgnoreCase("qop"))
			qop = value.toLowerCase(Locale.ROOT);
		else if (name.equalsIgnoreCase("algorithm"))
			algorithm = value.toLowerCase(Locale.ROOT);
	}
	
	private void parseStale(String data) {
		if (data != null && data.equalsIgnoreCase("true"))
			stale = true;
	}
	
	private static int indexOfUnquotedComma(String s) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
				return i;
		}
		return -1;
	}
	
	private static String unquote(String target) {
		if (target == null)
			return null;
		int tLen = target.length();
		// Requires length of at least 2, so an empty quoted string "" becomes an empty string.
		if (tLen >= 2 && target.charAt(0) == '"' && target.charAt(tLen - 1) == '"')
			target = target.substring(1, tLen - 1);
		return target;
	}
}
