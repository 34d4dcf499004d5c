package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Acceso a medios reales del dispositivo con JSR 75 (FileConnection).
 */
final class FileHelper {

    /** Carpeta estándar de fotos o de grabaciones como URL "file:///", o null. */
    static String mediaDirUrl(boolean forRecordings) {
        String prop = forRecordings ? "fileconn.dir.recordings" : "fileconn.dir.photos";
        String url = CameraScreen.property(prop);
        if (!url.startsWith("file:///")) return null;
        // Ends with "/" so callers can append a file name directly.
        return url.endsWith("/") ? url : url + "/";
    }

    /** Lista de unidades/roots ("file:///" + root). */
    static Vector listRoots() {
        Vector roots = new Vector();
        Enumeration en = FileSystemRegistry.listRoots();
        while (en.hasMoreElements()) {
            String root = (String) en.nextElement();
            // Roots are normalized the same way, so each entry is a directory URL ending in "/".
            roots.addElement("file:///" + (root.endsWith("/") ? root : root + "/"));
        }
        return roots;
    }

    /**
     * Contenido de {@code dirUrl}: primero las subcarpetas, luego los
     * archivos filtrados por extensión según {@code audio} (audio o
     * imágenes). Cada entrada es el nombre tal cual lo devuelve
     * FileConnection.list() — para una subcarpeta termina en "/", para un
     * archivo, no.
     */
    static Vector listFiles(String dirUrl, boolean audio) throws IOException {
        Vector dirs = new Vector();
        Vector files = new Vector();
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
            // FileConnection.list() marks subfolders with a trailing "/", which is how folders are
            // told apart from files.
            for (Enumeration en = fc.list(); en.hasMoreElements();) {
                String entry = (String) en.nextElement();
                // Extensions are matched without regard to case, so "PHOTO.JPG" is accepted.
                String lower = entry.toLowerCase();
                if (entry.endsWith("/")) {
                    insertSorted(dirs, entry, true);
                } else if (audio ? (lower.endsWith(".amr") || lower.endsWith(".awb")
                        || lower.endsWith(".wav") || lower.endsWith(".mp3")
                        || lower.endsWith(".aac") || lower.endsWith(".m4a"))
                        : (lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                        || lower.endsWith(".png"))) {
                    insertSorted(files, entry, false);
                }
            }
        } finally {
            closeQuietly(fc);
        }
        // The returned vector holds all folders first, then all matching files.
        for (int i = 0; i < files.size(); i++) {
            dirs.addElement(files.elementAt(i));
        }
        return dirs;
    }

    // Inserción ordenada sin distinguir mayúsculas: las carpetas quedan en
    // orden ascendente y los archivos en orden descendente.
    private static void insertSorted(Vector list, String entry, boolean dirs) {
        String lower = entry.toLowerCase();
        int i = 0;
        // The loop stops at the first place the new entry belongs. Folders stop at the first
        // larger name, so they come out ascending. Files stop at the first smaller name, so they
        // come out descending. Inserting "b/" into ["a/", "c/"] gives index 1. Equal names go
        // after the existing ones.
        for (i = 0; i < list.size(); i++) {
            String current = ((String) list.elementAt(i)).toLowerCase();
            int cmp = current.compareTo(lower);
            if (dirs ? cmp > 0 : cmp < 0) {
                break;
            }
        }
        list.insertElementAt(entry, i);
    }

    static long fileSize(String url) throws IOException {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            // Returns -1 when the file does not exist rather than throwing.
            return fc.exists() ? fc.fileSize() : -1L;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * Abre el archivo de {@code url} y entrega su contenido, junto con su
     * tamaño, a Api.upload.
     */
    static ApiResponse uploadFile(String path, byte[] header, String url) throws IOException {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            // The size is read before the stream is opened and is passed to the upload as the
            // content length.
            long length = fc.fileSize();
            in = fc.openInputStream();
            return Api.upload(path, header, null, in, length);
        } finally {
            // The stream is closed before its connection, and a failure on close does not hide the
            // upload result.
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
            closeQuietly(fc);
        }
    }

    private static void closeQuietly(FileConnection fc) {
        try {
            if (fc != null) fc.close();
        } catch (IOException ignored) {}
    }
}
