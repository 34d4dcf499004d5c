package unnamed;

import zt.ZapTijolo;

// Clears the AI chat on the server.
public class ClearChatTask implements Runnable {
    final ZapTijolo midlet;

    public ClearChatTask(ZapTijolo midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // The reply is ignored; nothing is shown on failure.
        ServerApi.post("/p/ai/clear", "");
    }
}
