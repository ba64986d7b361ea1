/*
 * Stand-in for the Cocos2d-x engine's script bridge, which is not rebuilt here: it records and
 * logs each script the Java side asks the game's JavaScript to run.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final String TAG = "Cocos2dxJavascriptJavaBridge";
    private static final List<String> evaluated = new ArrayList<>();

    public static synchronized int evalString(String script) {
        evaluated.add(script);
        Log.i(TAG, "evalString: " + script);
        return 1;
    }

    /** What evalString received so far, in order. */
    public static synchronized List<String> evaluated() {
        return new ArrayList<>(evaluated);
    }
}
