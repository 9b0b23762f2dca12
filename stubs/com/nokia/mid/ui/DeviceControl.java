package com.nokia.mid.ui;

/**
 * Plain stand-in for the Nokia phone's vibra, which no registry serves: it only counts the times
 * the vibra is started.
 */
public class DeviceControl {

    public static int vibraStarts = 0;

    public static void startVibra(int freq, long duration) {
        // No vibration is started, unlike Nokia's DeviceControl, which vibrates for duration
        // milliseconds.
        vibraStarts++;
    }
}
