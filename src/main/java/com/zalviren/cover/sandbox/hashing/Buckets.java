package com.zalviren.cover.sandbox.hashing;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Spreads keys over a fixed number of buckets, the same way on every run and every JVM.
 */
public final class Buckets {

    private Buckets() {
    }

    /**
     * @param key        the key to place.
     * @param buckets    the number of buckets.
     * @param seed       the seed of the hash, to get a different spread for the same keys.
     * @param first      the number of the first bucket; the result lies in {@code [first, first + buckets)}.
     * @param consistent whether to use consistent hashing, which moves as few keys as possible when the
     *                   number of buckets changes, instead of the plain remainder of the hash.
     * @return the bucket of {@code key}.
     */
    public static int bucketOf(final String key, final int buckets, final int seed, final int first,
                               final boolean consistent) {
        final HashCode hash = Hashing.murmur3_32_fixed(seed).hashString(key, StandardCharsets.UTF_8);
        final int index = consistent
            ? Hashing.consistentHash(hash, buckets)
            : Math.floorMod(hash.asInt(), buckets);
        return first + index;
    }
}
