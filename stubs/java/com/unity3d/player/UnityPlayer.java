// Stand-in for the Unity player (engine, not shipped here): a plain view that records every
// UnitySendMessage(object, method, value) so a run or test can read them; the rest are no-ops.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private static final List<String[]> SENT = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Records the message (also written to Logcat under the tag "UnityPlayer"). */
    public static void UnitySendMessage(String object, String method, String value) {
        synchronized (SENT) {
            SENT.add(new String[]{object, method, value});
        }
        Log.i("UnityPlayer", object + "." + method + "(" + value + ")");
    }

    /** A copy of every recorded message, oldest first: {object, method, value}. */
    public static List<String[]> sentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSentMessages() {
        synchronized (SENT) {
            SENT.clear();
        }
    }

    public View getView() {
        return this;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void destroy() {
    }

    public void lowMemory() {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void displayChanged(int displayId, Surface surface) {
    }

    public void injectEvent(MotionEvent event) {
    }
}
