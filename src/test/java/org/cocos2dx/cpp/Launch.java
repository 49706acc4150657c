package org.cocos2dx.cpp;

import org.junit.Test;

import java.util.List;

/**
 * Starts the app with Robolectric as its Android host and prints what the game's native side heard.
 * Not a test (the name matches no test pattern): run it with mvn -B -q test -Dtest=Launch
 */
public class Launch extends AppHarness {
    @Test
    public void startTheApp() {
        start();
        for (List<Object> call : NativeGame.heard) {
            System.out.println("The game's native side heard: " + call);
        }
    }
}
