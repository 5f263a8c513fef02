package unnamed;

/**
 * One round applied to a shared state; implementations may ignore the byte arrays.
 */
interface RoundFunction {
    void apply(byte[] input, byte[] output);
}
