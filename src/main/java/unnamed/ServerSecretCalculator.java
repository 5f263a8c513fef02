package unnamed;

import java.math.BigInteger;

public interface ServerSecretCalculator {

    /**
     * Computes the server's shared secret from client parameters and a value pair.
     */
    BigInteger computeSecret(SrpParameters client, BigIntegerPair server);

}
