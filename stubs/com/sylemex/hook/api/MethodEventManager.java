// Stand-in for the plugins' maker's runtime hook library (not served): prints each event that woven stub code reports.
package com.sylemex.hook.api;

import java.util.List;

public class MethodEventManager {

    public static void notifyMethodEnter(String tag, String methodName, List<ParamSeeker> params) {
        System.out.println("[" + tag + "] enter " + methodName + " " + params);
    }

    public static void notifyMethodExit(String tag, String methodName, ParamSeeker result) {
        System.out.println("[" + tag + "] exit " + methodName + " " + result);
    }
}
