// Stand-in for Minecraft's RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * Minecraft's RandomSource also declares nextLong, nextBoolean, nextGaussian, fork and more, but
 * this stub has only these five methods.
 */
public interface RandomSource {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long s) {
                random.setSeed(s);
            }

            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();
}
