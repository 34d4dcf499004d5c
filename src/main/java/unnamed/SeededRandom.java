/*
 * Random subclass whose values come from a Bouncy Castle digest-based generator instead of the
 * inherited state. The no-argument and byte-seed constructors both use one static SHA-1 generator,
 * so seed material added through any such instance affects all of them.
 */
package unnamed;

import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.bouncycastle.crypto.prng.RandomGenerator;

public class SeededRandom extends Random {

    private static final RandomGenerator primaryGen
            = new DigestRandomGenerator(new SHA1Digest());
    private static final RandomGenerator secondaryGen
            = new DigestRandomGenerator(new SHA256Digest());

    protected RandomGenerator generator;

    /**
     * Always fails: an explicit seed is required.
     */
    public static SeededRandom unseeded() {
        throw new SeedRequiredException("Explicit random seed required");
    }

    public SeededRandom() {
        this(primaryGen);
        // The clock time is added as seed material, mixing into the shared generator's state
        // rather than replacing it.
        setSeed(System.currentTimeMillis());
    }

    public SeededRandom(byte[] seedBytes) {
        this(primaryGen);
        seed(seedBytes);
    }

    protected SeededRandom(RandomGenerator generator) {
        // Random's constructor calls setSeed(0) before generator is assigned, and the zero check
        // in setSeed skips that call while generator is still null.
        super(0L);
        this.generator = generator;
    }

    public void seed(byte[] seedBytes) {
        generator.addSeedMaterial(seedBytes);
    }

    public void nextBytes(byte[] bytes) {
        generator.nextBytes(bytes);
    }

    @Override
    public void setSeed(long seedValue) {
        // Zero adds no seed material.
        if (seedValue != 0) {
            generator.addSeedMaterial(seedValue);
        }
    }

    @Override
    public int nextInt() {
        byte[] randomBytes = new byte[4];
        nextBytes(randomBytes);

        int result = 0;
        // Bytes combine big-endian, so bytes 01 02 03 04 give 0x01020304.
        for (int idx = 0; idx < 4; ++idx) {
            result <<= 8;
            result += randomBytes[idx] & 0xFF;
        }
        return result;
    }

    protected final int next(int bits) {
        // Bits are rounded up to whole bytes. For bits 20, 3 bytes are drawn and the mask 0xFFFFF
        // keeps the low 20. For bits 32 the mask casts to -1 and keeps all four bytes.
        int numBytes = (bits + 7) / 8;
        byte[] randomBytes = new byte[numBytes];
        nextBytes(randomBytes);

        int result = 0;
        for (int idx = 0; idx < numBytes; ++idx) {
            result <<= 8;
            result += randomBytes[idx] & 0xFF;
        }
        return result & (int) ((1L << bits) - 1);
    }
}
