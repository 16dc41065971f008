/*
 * Holds two process-wide integers, each set by parsing a decimal string and 0 until first set.
 */
package com.bridera.popwallpaper.Utils;

public class Events {

    private static Integer unityEvent = 0;
    private static Integer unityEventSecond = 0;
    public static void setUnityEvent(String data){
        // Non-numeric text throws NumberFormatException and keeps the old value.
        unityEvent=Integer.valueOf(data);
    }
    public static Integer getUnityEvent(){
        return unityEvent;
    }
    public static void setUnityEventSecond(String data){
        unityEventSecond=Integer.valueOf(data);
    }

    public static Integer getUnityEventSecond(){
        return unityEventSecond;
    }
}
