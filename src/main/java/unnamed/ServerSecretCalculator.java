/*
 * Derives the server-side secret from client crypto parameters and a BigIntegerPair.
 */
package unnamed;

import java.math.BigInteger;
import com.nimbusds.srp6.SRP6CryptoParams;

public interface ServerSecretCalculator {

    BigInteger computeSecret(SRP6CryptoParams client, BigIntegerPair server);

}
