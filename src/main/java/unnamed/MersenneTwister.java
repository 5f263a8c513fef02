/*
 * Produces pseudo-random ints and bytes with a Mersenne Twister generator. setSeed fills the
 * 624-int state from a seed and leaves mti at N, so the first draw regenerates the whole state in
 * one batch; every later batch starts once mti reaches N again. Each output word is then tempered
 * by shifts and masks. nextInt and nextBytes share the same state and index, so calls to either
 * advance one common sequence; mti is the only cursor, and clone copies it together with the
 * arrays.
 */
package unnamed;

import java.io.Serializable;

public strictfp class MersenneTwister implements Serializable, Cloneable {
    private static final long serialVersionUID = -8219700664442619525L;

    // Period parameters
    private static final int N = 624;
    private static final int M = 397;
    private static final int MATRIX_A = -1727483681; // constant vector a
    private static final int UPPER_MASK = -2147483648; // most significant w-r bits
    private static final int LOWER_MASK = 2147483647; // least significant r bits

    // Tempering parameters
    private static final int TEMPERING_MASK_B = -1658038656;
    private static final int TEMPERING_MASK_C = -272236544;

    private int mt[]; // the array for the state vector
    private int mag01[]; // 0 or MATRIX_A, indexed by the low bit
    /**
     * Index of the next unused state word; N means the batch is used up.
     */
    private int mti;
    private boolean __haveNextNextGaussian;
    private double __nextNextGaussian;

    public Object clone() {
        try {
            MersenneTwister f = (MersenneTwister) super.clone();
            // The arrays are copied so the clone and the original advance independently from the
            // same point.
            f.mt = mt.clone();
            f.mag01 = mag01.clone();
            return f;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        } // should never happen
    }

    public MersenneTwister() {
        // Seeded from the clock, so two generators created in the same millisecond produce the
        // same sequence.
        this(System.currentTimeMillis());
    }

    public MersenneTwister(final long seed) {
        setSeed(seed);
    }

    public synchronized void setSeed(final long seed) {
        __haveNextNextGaussian = false;

        mt = new int[N];

        mag01 = new int[2];
        mag01[0] = 0x0;
        mag01[1] = MATRIX_A;

        // Only the low 32 bits of the seed are used; seeds that differ only above bit 31 give
        // identical sequences.
        mt[0] = (int) (seed & 0xffffffffL);

        for (mti = 1; mti < N; mti++) {
            // Each word derives from the previous one plus its index, wrapping modulo 2^32 through
            // int overflow; the loop ends with mti = N.
            mt[mti] = (1812433253 * (mt[mti - 1] ^ (mt[mti - 1] >>> 30)) + mti);
            mt[mti] = mt[mti] & 0xffffffff;
        }
    }

    /** Returns a number less than size */
    public final int nextInt(final int size)
    {
        if (size <= 0) {
            throw new IllegalArgumentException("n must be positive, got: "
                    + size);
        }

        // size & -size isolates the lowest set bit, which equals size only for powers of two: 8 &
        // -8 = 8, but 6 & -6 = 2.
        if ((size & -size) == size) { // i.e., size is a power of 2
            if (mti >= N) {
                final int mag01[] = this.mag01;
                final int[] state = this.mt;

                int y;
                int kk;
                // The first N - M = 227 words mix with the word M ahead; the next loop reaches
                // back with kk + (M - N), and the last word wraps around to state[0].
                for (kk = 0; kk < N - M; kk++) {
                    // y joins the top bit of word kk with the low 31 bits of the next word; an odd
                    // y also XORs in MATRIX_A through mag01.
                    y = (state[kk] & UPPER_MASK) | (state[kk + 1] & LOWER_MASK);
                    state[kk] = state[kk + M] ^ (y >>> 1) ^ mag01[y & 0x1];
                }

                for (; kk < N - 1; kk++) {
                    y = (state[kk] & UPPER_MASK) | (state[kk + 1] & LOWER_MASK);
                    state[kk] = state[kk + (M - N)] ^ (y >>> 1) ^ mag01[y & 0x1];
                }

                y = (state[N - 1] & UPPER_MASK) | (state[0] & LOWER_MASK);
                state[N - 1] = state[M - 1] ^ (y >>> 1) ^ mag01[y & 0x1];

                mti = 0;
            }

            int y = mt[mti++];

            // Tempering
            y ^= y >>> 11;
            y ^= ((y << 7) & TEMPERING_MASK_B);
            y ^= ((y << 15) & TEMPERING_MASK_C);
            y ^= (y >>> 18);

            // y >>> 1 is a non-negative 31-bit value, and multiplying by 2^k then shifting right
            // 31 keeps its top k bits; e.g. size 4 and y >>> 1 = 3 * 2^29 give 3.
            return (int) ((size * (long) (y >>> 1)) >> 31);
        }

        int bits;
        int val;
        do {
            if (mti >= N) {
                final int mag01[] = this.mag01;
                final int[] state = this.mt;

                int y;
                int kk;
                for (kk = 0; kk < N - M; kk++) {
                    y = (state[kk] & UPPER_MASK) | (state[kk + 1] & LOWER_MASK);
                    state[kk] = state[kk + M] ^ (y >>> 1) ^ mag01[y & 0x1];
                }

                for (; kk < N - 1; kk++) {
                    y = (state[kk] & UPPER_MASK) | (state[kk + 1] & LOWER_MASK);
                    state[kk] = state[kk + (M - N)] ^ (y >>> 1) ^ mag01[y & 0x1];
                }

                y = (state[N - 1] & UPPER_MASK) | (state[0] & LOWER_MASK);
                state[N - 1] = state[M - 1] ^ (y >>> 1) ^ mag01[y & 0x1];

                mti = 0;
            }

            int y = mt[mti++];

            // Tempering
            y ^= y >>> 11;
            y ^= ((y << 7) & TEMPERING_MASK_B);
            y ^= ((y << 15) & TEMPERING_MASK_C);
            y ^= (y >>> 18);

            bits = (y >>> 1);
            val = bits % size;
        } while (bits - val + (size - 1) < 0);
        return val;
    }

    /** Fills an array of bytes with random numbers. */
    public final void nextBytes(final byte[] bytes) {
        for (int x = 0; x < bytes.length; x++) {
            if (mti >= N) {
                // generate N words at one time
                final int mag01[] = this.mag01;
                final int[] state = this.mt;

                int y;
                int kk;
                for (kk = 0; kk < N - M; kk++) {
                    y = (state[kk] & UPPER_MASK) | (state[kk + 1] & LOWER_MASK);
                    state[kk] = state[kk + M] ^ (y >>> 1) ^ mag01[y & 0x1];
                }

                for (; kk < N - 1; kk++) {
                    y = (state[kk] & UPPER_MASK) | (state[kk + 1] & LOWER_MASK);
                    state[kk] = state[kk + (M - N)] ^ (y >>> 1) ^ mag01[y & 0x1];
                }

                y = (state[N - 1] & UPPER_MASK) | (state[0] & LOWER_MASK);
                state[N - 1] = state[M - 1] ^ (y >>> 1) ^ mag01[y & 0x1];

                mti = 0;
            }

            int y = mt[mti++];

            // Tempering
            y ^= y >>> 11;
            y ^= ((y << 7) & TEMPERING_MASK_B);
            y ^= ((y << 15) & TEMPERING_MASK_C);
            y ^= (y >>> 18);

            // Each byte takes the top 8 bits of one tempered word, so a batch of 624 words yields
            // 624 bytes.
            bytes[x] = (byte) (y >>> 24);
        }
    }

}
