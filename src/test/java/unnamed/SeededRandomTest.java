/*
 * Checks that SeededRandom draws its numbers from the wrapped digest generator, and that the
 * unseeded factory throws SeedRequiredException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.junit.Test;

public class SeededRandomTest {
    @Test
    public void numbersComeFromTheDigestGeneratorFedByTheSeeds() {
        byte[] seed = {1, 2, 3, 4};
        SeededRandom random = new SeededRandom(new DigestRandomGenerator(new SHA1Digest())) { };
        random.seed(seed);
        // The expected generator is fed only the byte seed and 42, so the assertions require
        // setSeed(0L) to add nothing.
        random.setSeed(0L);
        random.setSeed(42L);
        DigestRandomGenerator expected = new DigestRandomGenerator(new SHA1Digest());
        expected.addSeedMaterial(seed);
        expected.addSeedMaterial(42L);
        byte[] bytes = new byte[4];
        expected.nextBytes(bytes);
        // nextInt must equal four generator bytes read big-endian, and nextLong must be two such
        // ints, the first as the high half.
        assertEquals(ByteBuffer.wrap(bytes).getInt(), random.nextInt());
        expected.nextBytes(bytes);
        long high = ByteBuffer.wrap(bytes).getInt();
        expected.nextBytes(bytes);
        // The low int is added as a signed value, so a negative low half lowers the high part by
        // one.
        assertEquals((high << 32) + ByteBuffer.wrap(bytes).getInt(), random.nextLong());
    }

    @Test(expected = SeedRequiredException.class)
    public void unseededThrows() {
        SeededRandom.unseeded();
    }
}
