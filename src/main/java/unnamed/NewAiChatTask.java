package unnamed;

import zt.ZapTijolo;

// Clears the AI chat on the server.
public class NewAiChatTask implements Runnable {
    final ZapTijolo midlet;

    public NewAiChatTask(ZapTijolo midlet) {
        this.midlet = midlet;
    }

    /**
     * The empty body is sent as is; the path alone selects the action.
     */
    public void run() {
        // The reply is ignored; nothing is shown on failure.
        Api.requestWith("/p/ai/clear", "");
    }
}
