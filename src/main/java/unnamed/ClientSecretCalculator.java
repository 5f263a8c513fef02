/*
 * Derives the client's secret as a BigInteger from its own SRP-6 crypto parameters and an evidence
 * context.
 */
package unnamed;

import java.math.BigInteger;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6CryptoParams;

public interface ClientSecretCalculator {

    BigInteger computeSecret(SRP6CryptoParams thisPersonsValues, SRP6ClientEvidenceContext theOtherPersonsValues);

}
