// Stand-in for the plugins' maker's runtime hook library (not served): marks a method for the stub plugin's events.
package com.sylemex.hook.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface TrackMethod {
    String tag();
}
