/*
 * Stand-in for Cocos's org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge, the engine's script bridge:
 * it keeps each script it was sent so a run can read it.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> EVALUATED = new ArrayList<>();

    /**
     * Nothing executes, where Cocos runs it as JavaScript.
     */
    public static void evalString(String script) {
        EVALUATED.add(script);
    }
}
