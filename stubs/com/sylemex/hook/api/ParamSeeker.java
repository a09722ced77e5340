// Stand-in for the plugins' maker's runtime hook library (not served): the one value that woven stub code hands over.
package com.sylemex.hook.api;

import java.util.Arrays;

public class ParamSeeker {
    private final String name;
    private final Class<?> type;
    private final Object value;

    public ParamSeeker(String name, Class<?> type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        // deepToString of a one-element array prints primitive and object arrays alike
        String text = Arrays.deepToString(new Object[]{value});
        return name + ": " + type.getTypeName() + " = " + text.substring(1, text.length() - 1);
    }
}
