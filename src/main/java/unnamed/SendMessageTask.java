package unnamed;

import zt.ZapTijolo;

// Sends a text reply, then reloads the chat.
public class SendMessageTask implements Runnable {
    final ZapTijolo midlet;

    private final String chat;

    private final String id;

    private final String text;

    public SendMessageTask(ZapTijolo zapTijolo, String chat, String id, String text) {
        this.midlet = zapTijolo;
        this.chat = chat;
        this.id = id;
        this.text = text;
    }

    public void run() {
        ApiResponse result = Api.requestWith("/p/send?c=" + this.chat + "&id=" + this.id, this.text);
        if (!result.ok) {
            // The reply box and its id are kept, so sending again cannot store the text twice.
            if (!ZapTijolo.callHandleSessionError(this.midlet, result)) {
                ZapTijolo.callShowAlert(this.midlet, result.message, ZapTijolo.getReplyBox(this.midlet));
            }
            return;
        }
        // Box and id are cleared only after success, so the next reply starts with new ones.
        ZapTijolo.setReplyBox(this.midlet, null);
        ZapTijolo.setReplyId(this.midlet, null);
        // Reloading shows the sent message as the server stores it.
        ZapTijolo.callLoadMessages(this.midlet);
    }
}
