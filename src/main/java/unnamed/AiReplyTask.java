/*
 * Sends the prompt to the /p/ai endpoint and waits for the response. On success it builds a form
 * with the prompt in small bold type, the decoded first reply line below it, and the question,
 * chat and back commands, then shows that form. On failure the midlet first tries its
 * session-error handling, and otherwise shows an alert that returns to the question box.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import zt.ZapTijolo;

// Sends an AI prompt and shows the reply.
public class AiReplyTask implements Runnable {
    final ZapTijolo midlet;

    private final String text;

    public AiReplyTask(ZapTijolo zapTijolo, String text) {
        this.midlet = zapTijolo;
        this.text = text;
    }

    public void run() {
        ApiResponse result = Api.requestWith("/p/ai", this.text);
        if (!result.ok) {
            // The generic alert appears only when the session-error handler returns false.
            if (!ZapTijolo.callHandleSessionError(this.midlet, result)) {
                ZapTijolo.callShowAlert(this.midlet, result.message, ZapTijolo.getQuestionBox(this.midlet));
            }
            return;
        }
        Form form = new Form("IA");
        StringItem question = new StringItem(null, this.text);
        question.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // The newline-after layout puts the reply on its own line below the question.
        question.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(question);
        form.append(new StringItem(null, Api.decodeText(result.line(0))));
        form.addCommand(ZapTijolo.getNewQuestionCommand(this.midlet));
        form.addCommand(ZapTijolo.getNewChatCommand(this.midlet));
        form.addCommand(ZapTijolo.getBackCommand(this.midlet));
        // The midlet receives every command from this form.
        form.setCommandListener(this.midlet);
        // Stored as the AI form so later commands can refer back to this screen.
        ZapTijolo.setAiForm(this.midlet, form);
        ZapTijolo.getDisplay(this.midlet).setCurrent(form);
    }
}
