/*
 * Shares one lazily created java.util.Random across the process, reached through the static
 * sharedManager accessor.
 */
package com.tellenix.eldorado;

import java.util.Random;

public class RandomNumber {

    private Random                random = null;

    private static RandomNumber   singletonObject;

    public RandomNumber() {
        random = new Random();
    }

    /**
     * Returns a value from 0 up to max - 1; max must be positive.
     */
    public static int randomInt(int max) {
        return sharedManager().getRandom().nextInt(max);
    }

    public static synchronized RandomNumber sharedManager() {
        if (singletonObject == null) {
            singletonObject = new RandomNumber();
        }
        return singletonObject;
    }

    public Random getRandom() {
        return random;
    }

    /**
     * Always throws, so no second instance can be made by cloning.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
