/*
 * Hashes three byte arrays with a supplied MessageDigest into one BigInteger.
 */
package unnamed;

import java.math.BigInteger;
import java.security.MessageDigest;

public interface ByteHashFunction {

    BigInteger hashByteParts(MessageDigest digest, byte[] component1, byte[] component2, byte[] component3);

}
