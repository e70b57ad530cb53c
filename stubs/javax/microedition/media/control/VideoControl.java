// Stand-in for JSR-135's VideoControl, which MicroEmulator does not ship: only the members PlayerScreen calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
