package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase came from the store: its JSON must carry the store's signature, made
 * with the private key of the app's licensing key pair (SHA1withRSA, as the store signs).
 */
public final class PurchaseVerifier {

    private PurchaseVerifier() {
    }

    /**
     * @param base64PublicKey the app's licensing public key (X.509, Base64)
     * @param signedData      the purchase JSON as the store sent it
     * @param signature       the store's Base64 signature of signedData
     * @return true only when the signature verifies; a key that cannot be read throws
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) throws Exception {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(signedData.getBytes("UTF-8"));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
