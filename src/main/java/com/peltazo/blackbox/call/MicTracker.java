package com.peltazo.blackbox.call;

/**
 * Holds the microphone tracker off while a screen of the app owns the microphone. Pauses nest:
 * the tracker runs again once every pause has been resumed.
 */
public class MicTracker {
    static MicTracker instance;

    int pauseCount;

    public static MicTracker getInstance() {
        if (instance == null)
            instance = new MicTracker();
        return instance;
    }

    public void pause() {
        pauseCount++;
    }

    public void resume() {
        if (pauseCount > 0)
            pauseCount--;
    }
}
