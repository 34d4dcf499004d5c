/*
 * Fetches an image scaled by the server for a media id and width, decodes it, and shows it alone
 * on a "Foto" form with the midlet's back command and listener. The form is stored on the midlet
 * before it becomes current. Failures before decoding go first to the midlet's session-error
 * handler. Anything it does not handle, and any decoding error, becomes an alert that returns to
 * the messages form.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import zt.ZapTijolo;

// Downloads an image and shows it in a preview form.
public class PhotoDownloadTask implements Runnable {
    final ZapTijolo midlet;

    private final String mediaId;

    private final int width;

    public PhotoDownloadTask(ZapTijolo zapTijolo, String mediaId, int width) {
        this.midlet = zapTijolo;
        this.mediaId = mediaId;
        this.width = width;
    }

    public void run() {
        ApiResponse res = Api.request("/p/img?m=" + this.mediaId + "&w=" + this.width);
        if (!res.ok || res.data == null) {
            // An ok response with no data gets a fixed message, while a failed one shows the
            // server's message.
            if (!ZapTijolo.callHandleSessionError(this.midlet, res)) ZapTijolo.callShowAlert(this.midlet, res.ok ? "No se pudo descargar la foto." : res.message, ZapTijolo.getMessagesForm(this.midlet));
            return;
        }
        Image img;
        try {
            img = Image.createImage(res.data, 0, res.data.length);
            // Dropping the raw bytes once they are decoded lets them be collected while the image
            // is on screen.
            res.data = null;
        } catch (Throwable e) {
            ZapTijolo.callShowAlert(this.midlet, "El móvil no pudo abrir esta foto.", ZapTijolo.getMessagesForm(this.midlet));
            return;
        }
        Form form = new Form("Foto");
        form.append(new ImageItem(null, img, ImageItem.LAYOUT_CENTER, "foto"));
        form.addCommand(ZapTijolo.getBackCommand(this.midlet));
        form.setCommandListener(this.midlet);
        ZapTijolo.setPhotoForm(this.midlet, form);
        ZapTijolo.getDisplay(this.midlet).setCurrent(form);
    }
}
