/*
 * Stand-in for JSR-135's VideoControl, which no served package has: only the members the app calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
