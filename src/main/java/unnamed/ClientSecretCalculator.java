package unnamed;

import java.math.BigInteger;

public interface ClientSecretCalculator {

    /**
     * Computes the shared secret from this side's parameters and the peer's values.
     */
    BigInteger computeSecret(SrpParameters thisPersonsValues, SrpPeer theOtherPersonsValues);

}
