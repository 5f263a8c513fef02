/*
 * Pseudo-random generator of the Mersenne Twister kind, holding a 624-word state array mt and a
 * read index mti. When mti reaches N the whole array is regenerated in one pass, and each output
 * word is then tempered with shifts and the two masks. setSeed fills the state from a seed, and
 * nextInt and nextBytes both draw from that shared state, so their outputs come from one stream.
 * Only setSeed is synchronized. clone copies the arrays so the copy continues the same sequence
 * independently.
 */
package com.valreVel.util;

import java.io.Serializable;

public strictfp class MersenneTwisterFast implements Serializable, Cloneable
{
    private static final long serialVersionUID = -8219700664442619525L;

    // Constants used in generating the numbers
    private final static int N = 624;
    private final static int M = 397;

    /**
     * Tempering masks applied after the left shifts by 7 and 15 in each output step.
     */
    private static final int TEMPERING_MASK_B = 0x9d2c5680;
    private static final int TEMPERING_MASK_C = 0xefc60000;

    // The variables which must be saved if we are to save the state of this random number generator.
    private int mt[]; // the array for the state vector.
    /**
     * Index of the next state word to output; N means the array is used up and must be regenerated
     * before the next read.
     */
    private int mti;
    /**
     * Indexed by the low bit of y: 0 adds nothing and 1 XORs in the twist constant, avoiding a
     * branch.
     */
    private int mag01[];

    private double __nextNextGaussian;
    private boolean __haveNextNextGaussian;

    public MersenneTwisterFast()
    {
        // Seeds from the current time, so two instances created in the same millisecond produce
        // the same sequence.
        this(System.currentTimeMillis());
    }

    public MersenneTwisterFast(final long seed)
    {
        setSeed(seed);
    }

    public final int nextInt(final int n)
    {
        if (n <= 0)
        {
            throw new IllegalArgumentException("n must be positive, got: " + n);
        }

        // (n & -n) == n holds only for powers of two: n = 8 gives 8 & -8 = 8, while n = 6 gives 6
        // & -6 = 2.
        if ((n & -n) == n)  // i.e., n is a power of 2
        {
            if (this.mti >= N)  // generate N words at one time
            {
                final int[] mt = this.mt;
                final int[] mag01 = this.mag01;

                int y;
                int kk;

                // Three passes keep every index inside the array: this one reads ahead by M, the
                // next wraps with kk + (M - N), and the last word pairs with mt[0].
                for (kk = 0; kk < N - M; kk++)
                {
                    y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
                    mt[kk] = mt[kk + M] ^ (y >>> 1) ^ mag01[y & 1];
                }

                for (; kk < N - 1; kk++)
                {
                    y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
                    mt[kk] = mt[kk + (M - N)] ^ (y >>> 1) ^ mag01[y & 1];
                }

                y = (mt[N - 1] & 0x80000000) | (mt[0] & 0x7fffffff);
                mt[N - 1] = mt[M - 1] ^ (y >>> 1) ^ mag01[y & 1];

                this.mti = 0;
            }

            int y = this.mt[this.mti++];
            y ^= y >>> 11;
            y ^= (y << 7) & TEMPERING_MASK_B;
            y ^= (y << 15) & TEMPERING_MASK_C;
            y ^= (y >>> 18);

            // y >>> 1 is a 31-bit value; multiplying by n in long and shifting right 31 keeps its
            // top log2(n) bits, so n = 4 yields the top two bits, 0 to 3, with no division.
            return (int)((n * (long)(y >>> 1)) >> 31);
        }

        int bits, val;
        do
        {
            if (this.mti >= N)  // generate N words at one time
            {
                final int[] mt = this.mt;
                final int[] mag01 = this.mag01;

                int y;
                int kk;

                for (kk = 0; kk < N - M; kk++)
                {
                    y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
                    mt[kk] = mt[kk + M] ^ (y >>> 1) ^ mag01[y & 1];
                }

                for (; kk < N - 1; kk++)
                {
                    y = (mt[kk] & 0x80000000) | (mt[kk + 1] & 0x7fffffff);
                    mt[kk] = mt[kk + (M - N)] ^ (y >>> 1) ^ mag01[y & 1];
                }

                y = (mt[N - 1] & 0x80000000) | (mt[0] & 0x7fffffff);
                mt[N - 1] = mt[M - 1] ^ (y >>> 1) ^ mag01[y & 1];

                this.mti = 0;
            }

            int y = this.mt[this.mti++];
            y ^= y >>> 11;
            y ^= (y << 7) & TEMPERING_MASK_B;
            y ^= (y << 15) & TEMPERING_MASK_C;
            y ^= (y >>> 18);

            // Rejection step: bits - val is the start of the block of n values holding bits, and
            // adding n - 1 overflows int to negative when that block runs past 2^31 - 1; such
            // draws repeat so every remainder is equally likely.
            bits = (y >>> 1);
            val = bits % n;
        } while (bits - val + (n - 1) < 0);

        return val;
    }

    public synchronized void setSeed(final long seed)
    {
        __haveNextNextGaussian = false;

        this.mt = new int[N];
        this.mag01 = new int[2];
        this.mag01[0] = 0x0;
        this.mag01[1] = 0x9908b0df;

        // Set the seed
        this.mt[0] = (int)(seed & 0xffffffff);

        int mt;
        // The loop leaves mti at N, so the first draw after seeding regenerates the whole array.
        for (this.mti = 1; (mti < N); this.mti++)
        {
            mt = this.mt[mti - 1];
            // Each word derives from the previous one with multiplier 1812433253 plus its index;
            // Java int arithmetic wraps mod 2^32, which this recurrence relies on.
            this.mt[mti] = (1812433253 * (mt ^ (mt >>> 30)) + mti);
            this.mt[mti] &= 0xffffffff;
            // for > 32 bit machines
        }
    }

    public final void nextBytes(final byte[] bytes)
    {
        int y;
        for (int x = 0; x < bytes.length; x++)
        {
            if (this.mti >= N)  // generate N words at one time
            {
                final int[] mag01 = this.mag01;

                final int M = 397;
                final int[] mt_ = this.mt;

                int kk;

                for (kk = 0; kk < N - M; kk++)
                {
                    y = (mt_[kk] & 0x80000000) | (mt_[kk + 1] & 0x7fffffff);
                    mt_[kk] = mt_[kk + M] ^ (y >>> 1) ^ mag01[y & 1];
                }

                for (; kk < N - 1; kk++)
                {
                    y = (mt_[kk] & 0x80000000) | (mt_[kk + 1] & 0x7fffffff);
                    mt_[kk] = mt_[kk + (M - N)] ^ (y >>> 1) ^ mag01[y & 1];
                }

                y = (mt_[N - 1] & 0x80000000) | (mt_[0] & 0x7fffffff);
                mt_[N - 1] = mt_[M - 1] ^ (y >>> 1) ^ mag01[y & 1];

                this.mti = 0;
            }

            y = this.mt[this.mti++];
            y ^= y >>> 11;
            y ^= (y << 7) & TEMPERING_MASK_B;
            y ^= (y << 15) & TEMPERING_MASK_C;
            y ^= (y >>> 18);
            // Each byte takes the top 8 bits of one tempered word, so filling n bytes consumes n
            // state words.
            bytes[x] = (byte)(y >>> 24);
        }
    }

    public Object clone()
    {
        try
        {
            MersenneTwisterFast f = (MersenneTwisterFast)super.clone();
            // super.clone copies only the array references, so the arrays are cloned to keep the
            // copy's state apart from the original's.
            f.mt = this.mt.clone();
            f.mag01 = this.mag01.clone();

            return f;
        } catch (CloneNotSupportedException e) { throw new InternalError(); } // should never happen
    }
}
