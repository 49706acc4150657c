// Stand-in for the cocos2d-x engine's helper (the engine is not part of this project).
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /** There is no GL thread without the engine: the runnable runs at once on the caller's thread. */
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
