/*
 * Builds a browse list of a folder's entries, or of the file system roots, and makes it the
 * current screen. The folder and the entry names are stored on the midlet so that a later
 * selection can be mapped back by index. With no folder given it starts at the media directory for
 * the chosen mode, and a null directory or "/" means the roots. If access is refused, an alert is
 * shown. If listing the default media directory fails, the midlet is asked to open "/" instead.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.List;

import zt.ZapTijolo;

// Lists a folder (or the roots) and shows it as a browse list.
public class ListFolderTask implements Runnable {
    final ZapTijolo midlet;

    private final boolean audioMode;

    private final String folder;

    public ListFolderTask(ZapTijolo zapTijolo, String folder, boolean audioMode) {
        this.midlet = zapTijolo;
        this.folder = folder;
        this.audioMode = audioMode;
    }

    public void run() {
        String dir = this.folder == null ? FileHelper.mediaDirUrl(this.audioMode) : this.folder;
        Vector found;
        try {
            found = (dir == null || dir.equals("/")) ? FileHelper.listRoots() : FileHelper.listFiles(dir, this.audioMode);
        } catch (SecurityException e) {
            ZapTijolo.callShowAlert(this.midlet, "Acceso a archivos denegado. Responde \"Sí\" cuando el móvil lo pregunte.", ZapTijolo.getMessagesForm(this.midlet));
            return;
        } catch (Exception e) {
            // Only when the folder came from the default media directory (no folder requested)
            // does a listing failure fall back to "/"; an explicitly chosen folder shows the error
            // instead.
            if (this.folder == null && dir != null) {
                ZapTijolo.callOpenFolder(this.midlet, "/");
                return;
            } else {
                ZapTijolo.callShowAlert(this.midlet, "No se pudo abrir la carpeta. " + e.toString(), ZapTijolo.getMessagesForm(this.midlet));
                return;
            }
        }
        boolean atRoots = dir == null || dir.equals("/");
        // names is kept in the same order as the list rows, with ".." for the parent row, so row i
        // of a non-empty list corresponds to names[i].
        String[] names = new String[found.size() + (atRoots ? 0 : 1)];
        List list = new List(atRoots ? this.audioMode ? "Grabaciones" : "Galería" : ZapTijolo.fileNameOf(dir), List.IMPLICIT);
        int k = 0;
        if (!atRoots) {
            names[k++] = "..";
            list.append("[carpeta superior]", null);
        }
        for (int i = 0; i < found.size(); i++) {
            String path = (String) found.elementAt(i);
            names[k++] = path;
            // At the roots the label is the root's file name; elsewhere a trailing "/" is dropped
            // and folders get brackets, e.g. "Music/" shows as "[Music]".
            String label = atRoots ? ZapTijolo.fileNameOf(path) : path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            list.append(path.endsWith("/") ? "[" + label + "]" : label, null);
        }
        // This can only happen at the roots with nothing found, since any other folder has the
        // ".." entry; the placeholder row has no matching names slot.
        if (names.length == 0) {
            list.append("(carpeta vacía)", null);
        }
        list.addCommand(ZapTijolo.getCancelCommand(this.midlet));
        list.setCommandListener(this.midlet);
        // Roots are stored as "/" even when dir was null, so after a listing the current folder is
        // never null.
        ZapTijolo.setCurrentFolder(this.midlet, atRoots ? "/" : dir);
        ZapTijolo.setFolderEntries(this.midlet, names);
        ZapTijolo.setFileList(this.midlet, list);
        ZapTijolo.getDisplay(this.midlet).setCurrent(list);
    }
}
