/*
 * Every hashing method feeds its inputs into the caller's MessageDigest and finishes with
 * digest(), which also resets it, so the digest must hold no earlier updates. The padded hashes go
 * through hashPaddedIntegers and toPaddedBytes. hashIntegers and hashIntegersForProof hash
 * unpadded encodings. generateRandomValue sets a range, and randomBetween draws from that range.
 */
package unnamed;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import com.nimbusds.srp6.BigIntegerUtils;

/**
 * This class provides the mathematical and hashing operations used
 * by a SRP client or server.
 */
public class SrpMath implements Serializable {

    protected SecureRandom random;

    /**
     * Hashes the modulus itself followed by val1, both padded to the modulus byte length.
     */
    public BigInteger hashTwoValues(MessageDigest digest, BigInteger modulus, BigInteger val1) {

        return hashPaddedIntegers(digest, modulus, modulus, val1);

    }

    SrpMath() {
        random = new SecureRandom();
    }

    public BigInteger hashBytes(MessageDigest digest, byte[] value1, byte[] value2) {
        // digest(value2) hashes value2 and resets the digest, so the result is H(value1 ||
        // H(value2)).
        byte[] x = digest.digest(value2);
        digest.update(value1);
        digest.update(x);
        return BigIntegerUtils.bigIntegerFromBytes(digest.digest());
    }

    public BigInteger generateRandomValue(BigInteger modulus, SecureRandom random) {

        // At most 256 bits, otherwise half the bit length of the modulus
        int bits = Math.min(256, modulus.bitLength() / 2);

        // Example: a 2048-bit modulus gives bits = 256, so the value is drawn from [2^255, N - 1].
        BigInteger lower = BigInteger.ONE.shiftLeft(bits - 1);
        BigInteger upper = modulus.subtract(BigInteger.ONE);

        return randomBetween(lower, upper, random);

    }

    public BigInteger modPow2(BigInteger N, BigInteger g, BigInteger k) {

        return g.modPow(k, N);

    }

    public boolean isNotMultipleOf(BigInteger modulus, BigInteger value) {

        // BigInteger.mod throws ArithmeticException unless modulus is positive.
        return !value.mod(modulus).equals(BigInteger.ZERO);

    }

    public BigInteger hashThreeValues(MessageDigest digest, BigInteger modulus, BigInteger val1, BigInteger val2) {

        // The hash is computed from the values padded to the length of the modulus

        return hashPaddedIntegers(digest, modulus, val1, val2);

    }

    public BigInteger computeClientSecret(BigInteger modulus, BigInteger generator, BigInteger multiplier, BigInteger privateValueX,
            BigInteger scrambleU, BigInteger exponentA, BigInteger publicValueB) {
        // S = (B - k * (g^x)) ^ (a + ux)

        BigInteger exp = scrambleU.multiply(privateValueX).add(exponentA);

        BigInteger gx = generator.modPow(privateValueX, modulus);
        BigInteger kgx = multiplier.multiply(gx);

        // modPow with a positive modulus returns a value in [0, N), so the base B - k·g^x needs no
        // reduction beforehand even when it is negative.
        return publicValueB.subtract(kgx).modPow(exp, modulus);

    }

    public BigInteger hashIntegers(MessageDigest digest, BigInteger val1, BigInteger val2, BigInteger val3) {

        digest.update(BigIntegerUtils.bigIntegerToBytes(val1));
        digest.update(BigIntegerUtils.bigIntegerToBytes(val2));
        digest.update(BigIntegerUtils.bigIntegerToBytes(val3));
        return BigIntegerUtils.bigIntegerFromBytes(digest.digest());
    }

    protected BigInteger hashIntegersForProof(MessageDigest digest, BigInteger val1, BigInteger val2, BigInteger val3) {

        digest.update(BigIntegerUtils.bigIntegerToBytes(val1));
        digest.update(BigIntegerUtils.bigIntegerToBytes(val2));
        digest.update(BigIntegerUtils.bigIntegerToBytes(val3));
        return BigIntegerUtils.bigIntegerFromBytes(digest.digest());
    }

    protected BigInteger hashPaddedIntegers(MessageDigest digest, BigInteger modulus, BigInteger val1, BigInteger val2) {
        // (bitLength + 7) / 8 rounds up to whole bytes: a 2048-bit modulus gives 256, a 1025-bit
        // one gives 129.
        byte[] paddedBytes1 = toPaddedBytes(val1, (modulus.bitLength() + 7) / 8);
        byte[] paddedBytes2 = toPaddedBytes(val2, (modulus.bitLength() + 7) / 8);
        digest.update(paddedBytes1);
        digest.update(paddedBytes2);
        return BigIntegerUtils.bigIntegerFromBytes(digest.digest());
    }

    protected byte[] toPaddedBytes(BigInteger val1, int byteLength) {
        byte[] arr = BigIntegerUtils.bigIntegerToBytes(val1);

        // Shorter arrays are right-aligned in a zeroed array, which adds leading zero bytes.
        // Arrays of byteLength or more come back unchanged.
        if (arr.length < byteLength) {
            byte[] padded = new byte[byteLength];
            System.arraycopy(arr, 0, padded, byteLength - arr.length, arr.length);
            arr = padded;
        }

        return arr;
    }

    protected BigInteger randomBetween(BigInteger min, BigInteger max, SecureRandom random) {

        int cmp = min.compareTo(max);
        // Equal bounds return min without drawing.
        if (cmp >= 0) {
            if (cmp > 0) {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }

            return min;
        }

        // Shifting to [0, max - min] keeps most draws from being rejected. Example: min 10 and max
        // 12 both have 4 bits, and 4 > 2, so the call becomes randomBetween(0, 2) + 10.
        if (min.bitLength() > max.bitLength() / 2) {
            return randomBetween(BigInteger.ZERO, max.subtract(min), random).add(min);
        }

        // Draws max.bitLength() random bits up to 1000 times. If every draw misses, the fallback
        // uses bitLength(max - min) - 1 bits and so reaches only the lower part of the range.
        for (int i = 0; i < 1000; ++i) {
            BigInteger x = new BigInteger(max.bitLength(), random);
            if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0) {
                return x;
            }
        }

        // fall back to a faster (restricted) method
        return new BigInteger(max.subtract(min).bitLength() - 1, random).add(min);

    }

}
