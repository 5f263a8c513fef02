/*
 * Holds two BigInteger values; ServerSecretCalculator takes one as its server argument.
 */
package unnamed;

import java.math.BigInteger;

public class BigIntegerPair {

    public final BigInteger first;
    public final BigInteger second;

    public BigIntegerPair(BigInteger first, BigInteger second) {
        this.first = first;
        this.second = second;
    }
}
