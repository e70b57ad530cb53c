// Stand-in for Nokia's UI API (served by nobody): the emulated phone has no backlight to drive,
// so setLights only keeps the level last asked for.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel = -1;

    public static void setLights(int light, int level) {
        lightLevel = level;
    }
}
