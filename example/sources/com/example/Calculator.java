/*
 * Two arithmetic methods: add sums two ints, and scale adds up each value times the factor, so
 * scale(1.5, {2, 4}) gives 3.0 + 6.0 = 9.0.
 */
package com.example;

import com.sylemex.hook.api.TrackMethod;

public class Calculator {
    /** Matched by the SimpleStubAdapter. */
    public int add(int a, int b) {
        return a + b;
    }

    @TrackMethod(tag = "tracked")
    public double scale(double factor, long[] values) {
        double sum = 0;
        for (long value : values) {
            sum += value * factor;
        }
        return sum;
    }
}
