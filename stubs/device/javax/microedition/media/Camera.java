/*
 * Part of the stand-in for the phone's camera, microphone and speaker (see Manager): the camera.
 * A snapshot draws a picture showing the time of day and returns it as PNG.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class Camera extends StandInPlayer implements VideoControl {
    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setVisible(boolean visible) {
    }

    /**
     * imageType is ignored and PNG always returned; JSR-135 throws MediaException for an
     * unsupported type.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (getState() != STARTED) {
            throw new IllegalStateException("Camera not started");
        }
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3070A0));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 130, 120);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return png.toByteArray();
    }
}
