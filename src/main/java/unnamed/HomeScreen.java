/*
 * Full-screen menu drawn by hand on a Canvas. It shows a two-colour title, an optional status line
 * and a wrapped hint, then one rounded card per entry with an icon, a label, an optional
 * sub-label, a count badge and an arrow. setEntries replaces the parallel arrays that paint reads
 * by index. Arrow and number keys move the selection or open an entry, and the chosen key goes to
 * the SelectionListener through openEntry. The setters, paint and key handling share the state
 * under the object's monitor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menú a pantalla completa: tarjetas redondeadas con color por opción,
 * ícono circular, etiqueta y flecha de acción. Navegable con las flechas
 * arriba/abajo o con las teclas 1..9 (la 5 confirma la opción elegida).
 */
public final class HomeScreen extends Canvas {

    private final SelectionListener listener;

    private final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    private final Font itemFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font captionFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * These are parallel arrays: for each index i of items, paint reads labels[i], subLabels[i]
     * and counts[i]. The other arrays must be at least as long as items, and subLabels needs ""
     * rather than null where there is no sub-label.
     */
    private String[] items = new String[0];
    private String[] labels = new String[0];
    private String[] subLabels = new String[0];
    private int[] counts = new int[0];
    /**
     * selected indexes items. scrollTop is the first card shown, and paint moves it to keep
     * selected on screen.
     */
    private int selected;
    private int scrollTop;
    private String message = "";
    private String hint = "";

    /**
     * The icons are loaded once and shared by every instance. A slot stays null when its image
     * cannot be loaded.
     */
    private static Image[] icons;

    public HomeScreen(SelectionListener listener) {
        this.listener = listener;
    }

    public synchronized void setEntries(String[] items, String[] labels,
            String[] subLabels, int[] counts, String hint) {
        // The selected key, not the index, is remembered, so after a reordered refresh the same
        // option stays selected. If that key is gone, selection falls back to 0.
        String prev = selected < this.items.length ? this.items[selected] : null;
        this.items = items;
        this.labels = labels;
        this.subLabels = subLabels;
        this.counts = counts;
        this.hint = hint;
        selected = 0;
        for (int i = 0; prev != null && i < items.length; i++) {
            if (items[i].equals(prev)) selected = i;
        }
        // A new entry list clears any status text set by showStatus.
        message = "";
        repaint();
    }

    public synchronized boolean isEmpty() {
        return items.length == 0;
    }

    public synchronized void showStatus(String message) {
        // A null message is stored as "", which hides the status line.
        this.message = message != null ? message : "";
        repaint();
    }

    public synchronized String getSelectedKey() {
        // Returns null when there are no entries.
        return selected < items.length ? items[selected] : null;
    }

    /** Color de la tarjeta por opción (WhatsApp/Telegram/IA/Config). */
    private static int colorFor(String key) {
        // Every key, listed or not, maps to the same lime color, so cards differ only by icon and
        // text.
        if (key.equals("wa")) return 0xC6EB76;   // verde lima — WhatsApp
        if (key.equals("tg")) return 0xC6EB76;   // verde lima — Telegram
        if (key.equals("ai")) return 0xC6EB76;   // verde lima — IA
        return 0xC6EB76;                         // verde lima — Configuración
    }

    /**
     * Ícono del servicio cargado desde /wa.png, /tg.png, /ai.png y
     * /cfg.png; si alguno no existe, queda un círculo de color liso.
     */
    private static Image iconFor(String key) {
        // Images are read on first use only. A failed load stays null and is not retried.
        if (icons == null) {
            String[] files = {"wa", "tg", "ai", "cfg"};
            icons = new Image[files.length];
            for (int i = 0; i < files.length; i++) {
                try {
                    icons[i] = Image.createImage("/" + files[i] + ".png");
                } catch (Exception ignored) {}
            }
        }
        // Any key other than wa, tg and ai uses the cfg slot.
        int idx = key.equals("wa") ? 0 : key.equals("tg") ? 1
                : key.equals("ai") ? 2 : 3;
        return icons[idx];
    }

    protected synchronized void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // Fondo en franjas de 4 px mezclando dos colores (aquí iguales).
        for (int y = 0; y < h; y += 4) {
            // t runs from 0 at the top to just under 256 at the bottom. Both colors are equal, so
            // the stripes form one flat color.
            g.setColor(blend(0x182623, 0x182623, (y << 8) / Math.max(1, h)));
            g.fillRect(0, y, w, 4);
        }

        int y = 8;

        // Título bicolor: "Key" blanco + "Again" verde lima.
        g.setFont(titleFont);
        int tk = titleFont.stringWidth("Key");
        int ta = titleFont.stringWidth("Again");
        // The two words are measured together and centered as one string.
        int tx = (w - (tk + ta)) / 2;
        g.setColor(0xF5F1E8);
        g.drawString("Key", tx, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xC6EB76);
        g.drawString("Again", tx + tk, y, Graphics.TOP | Graphics.LEFT);
        y += titleFont.getHeight() + 4;

        if (message.length() > 0) {
            g.setFont(captionFont);
            g.setColor(0x8CA19A);
            g.drawString(message, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += captionFont.getHeight() + 4;
        } else {
            y += 4;
        }

        int iconSize = 26;
        // A row is at least 38 px (the 26 px icon plus 12) or as tall as a label and a caption
        // plus 6, whichever is more.
        int rowH = Math.max(iconSize + 12,
                itemFont.getHeight() + captionFont.getHeight() + 6);
        int rowGap = 6;
        int marginX = 8;

        // Texto de ayuda a ancho completo debajo del encabezado. Se limita
        // el número de renglones para dejar sitio al menos a una tarjeta.
        if (hint.length() > 0) {
            String[] wrapped = wrap(hint, captionFont, w - marginX * 2);
            // For example, with h 320, y 40, rowH 38 and 14 px captions, (320-40-38-6-4)/14 allows
            // 16 lines. At least 1 line is kept even when nothing fits.
            int maxHintLines = Math.max(1, (h - y - rowH - rowGap - 4)
                    / captionFont.getHeight());
            g.setFont(captionFont);
            g.setColor(0x8CA19A);
            for (int i = 0; i < wrapped.length && i < maxHintLines; i++) {
                // When the hint has more lines than fit, the last drawn line shows the hint's
                // final line instead of the next one, so the end of the text stays visible.
                String line = (i == maxHintLines - 1 && wrapped.length > maxHintLines)
                        ? wrapped[wrapped.length - 1] : wrapped[i];
                g.drawString(line, marginX, y, Graphics.TOP | Graphics.LEFT);
                y += captionFont.getHeight();
            }
            y += 4;
        }

        // visible is at least 1 even on a tiny screen. scrollTop moves just enough to keep
        // selected in view: with 3 visible rows and selected 5 from scrollTop 0, it becomes 3.
        int visible = Math.max(1, (h - y) / (rowH + rowGap));
        if (selected < scrollTop) scrollTop = selected;
        else if (selected >= scrollTop + visible) scrollTop = selected - visible + 1;

        for (int i = scrollTop; i < items.length && i < scrollTop + visible; i++) {
            boolean sel = (i == selected);
            int color = colorFor(items[i]);
            int x = marginX;
            int rw = w - marginX * 2;

            // Tarjeta redondeada.
            g.setColor(sel ? color : 0x243A34);
            g.fillRoundRect(x, y, rw, rowH, 16, 16);

            // Ícono circular.
            int ix = x + 8;
            int iy = y + (rowH - iconSize) / 2;
            if (sel) {
                g.setColor(0xF5F1E8);
                // The selected card gets a light ring 2 px wider than the icon on every side.
                g.fillArc(ix - 2, iy - 2, iconSize + 4, iconSize + 4, 0, 360);
            }
            // Icons are drawn at their own size, not scaled to iconSize. Without an icon, a plain
            // circle in the card color is drawn.
            Image icon = iconFor(items[i]);
            if (icon != null) {
                g.drawImage(icon, ix, iy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(color);
                g.fillArc(ix, iy, iconSize, iconSize, 0, 360);
            }

            // Etiqueta + conteo.
            int textX = ix + iconSize + 10;
            int textRight = x + rw - 12; // antes de la flecha
            int cy = y + rowH / 2;

            // Flecha de acción a la derecha.
            g.setColor(sel ? 0x182623 : 0x8CA19A);
            // The arrow is drawn twice one pixel apart, making it 2 px thick. textRight then moves
            // left 10 px so the text stays clear of it.
            for (int t = 0; t < 2; t++) {
                g.drawLine(textRight - 4 + t, cy - 5, textRight + t, cy);
                g.drawLine(textRight + t, cy, textRight - 4 + t, cy + 5);
            }
            textRight -= 10;

            if (counts[i] > 0) {
                // Counts over 99 show as 99+. The pill is at least as wide as it is tall, so a
                // single digit gets a circle.
                String badge = counts[i] > 99 ? "99+" : String.valueOf(counts[i]);
                int bw = Math.max(captionFont.getHeight(),
                        captionFont.stringWidth(badge) + 8);
                int bh = captionFont.getHeight();
                int bx = textRight - bw;
                g.setColor(sel ? 0x182623 : 0xF07856);
                g.fillRoundRect(bx, cy - bh / 2, bw, bh, bh, bh);
                g.setFont(captionFont);
                g.setColor(sel ? color : 0x182623);
                g.drawString(badge, bx + bw / 2, cy - bh / 2,
                        Graphics.TOP | Graphics.HCENTER);
                // The label and sub-label must end 6 px before the badge.
                textRight = bx - 6;
            }

            g.setColor(sel ? 0x182623 : 0xF5F1E8);
            int maxW = textRight - textX;
            boolean two = subLabels[i].length() > 0;
            // With a sub-label, the label sits 3 px from the top and the caption goes under it.
            // Without one, the label is centred vertically.
            int ty = two ? y + 3 : y + (rowH - itemFont.getHeight()) / 2;
            g.setFont(itemFont);
            g.drawString(ellipsize(labels[i], itemFont, maxW), textX, ty,
                    Graphics.TOP | Graphics.LEFT);
            if (two) {
                g.setFont(captionFont);
                g.setColor(sel ? 0x182623 : 0x8CA19A);
                g.drawString(ellipsize(subLabels[i], captionFont, maxW), textX,
                        ty + itemFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            y += rowH + rowGap;
        }
    }

    /** Parte el texto en renglones que quepan en {@code maxWidth}. */
    private static String[] wrap(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        // Each pass grows the line while the next char still fits and is not '\n', then backs up
        // to the last space if more text follows. For example, "ab cd" where only "ab c" fits
        // gives "ab", then "cd".
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.stringWidth(text.substring(start, end + 1)) <= maxWidth) {
                if (text.charAt(end) == ' ') lastSpace = end;
                end++;
            }
            if (end == start) {
                end++; // carácter más ancho que el ancho; se corta a la fuerza
            } else if (end < text.length() && text.charAt(end) != '\n'
                    && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end;
            // Spaces and newlines between lines are skipped together, so blank lines in the text
            // do not appear.
            while (start < text.length()
                    && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static String ellipsize(String text, Font font, int maxWidth) {
        // Cuts one char at a time until the text plus "..." fits. At least one char is kept, so a
        // very narrow width can still get a result wider than maxWidth.
        if (font.stringWidth(text) <= maxWidth) return text;
        while (text.length() > 1
                && font.stringWidth(text + "...") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "...";
    }

    /** Mezcla lineal entre dos colores RGB; t va de 0..256. */
    private static int blend(int a, int b, int t) {
        // t 0 gives a and 256 gives b. Each channel is mixed separately and shifted back by 8.
        int r = (((a >> 16) & 0xFF) * (256 - t) + ((b >> 16) & 0xFF) * t) >> 8;
        int gr = (((a >> 8) & 0xFF) * (256 - t) + ((b >> 8) & 0xFF) * t) >> 8;
        int bl = ((a & 0xFF) * (256 - t) + (b & 0xFF) * t) >> 8;
        return (r << 16) | (gr << 8) | bl;
    }

    protected void keyPressed(int keyCode) {
        String toSelect = null;
        synchronized (this) {
            int action = 0;
            try {
                // getGameAction throws for codes that are not valid keys, and those count as no
                // action.
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
            }

            // Digits 1 to 9, except 5, select and open entry digit-1 at once, and a digit past the
            // last entry does nothing. 5 acts like fire.
            if (keyCode >= '1' && keyCode <= '9' && keyCode != Canvas.KEY_NUM5) {
                int index = keyCode - '1';
                if (index < items.length) {
                    selected = index;
                    toSelect = items[selected];
                }
            } else if (action == Canvas.UP && items.length > 0) {
                // UP and DOWN wrap around, so UP from entry 0 goes to the last entry.
                selected = (selected + items.length - 1) % items.length;
            } else if (action == Canvas.DOWN && items.length > 0) {
                selected = (selected + 1) % items.length;
            } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                if (selected < items.length) toSelect = items[selected];
            }
        }

        // The listener is called after the monitor is released, so openEntry runs without holding
        // the screen's lock.
        repaint();
        if (toSelect != null) listener.openEntry(toSelect);
    }

    protected void keyRepeated(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // Only UP and DOWN repeat while held, so a held digit or fire key does not reopen an
        // entry.
        if (action == Canvas.UP || action == Canvas.DOWN) {
            keyPressed(keyCode);
        }
    }
}
