package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Whether the installed app is signed with the maker's certificate; a repackaged copy is not
 * (BasePlayerActivity tags its support mail "OneEye" then). The maker's certificate is not in the
 * tree, so no signature matches it and the check answers false.
 */
public final class SignatureChecker {

    /** SHA-256 of the maker's signing certificate, in lower-case hex; none is in the tree. */
    static final String SIGNING_CERT_SHA256 = null;

    private SignatureChecker() {
    }

    public static boolean checkSignature(Context context) {
        if (SIGNING_CERT_SHA256 == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                if (SIGNING_CERT_SHA256.equals(hex.toString())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error("SignatureChecker", "signature check error", e);
        }
        return false;
    }
}
