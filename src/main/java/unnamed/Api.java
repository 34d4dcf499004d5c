/*
 * Sends each server call as one HTTP/1.0 request on a new socket to the host taken from serverUrl,
 * through the TLS client when TlsSetup.isRequired says so, and closes the socket once the answer
 * is read. request, requestWith and upload all go through send. send writes the head, then the
 * body in 1024-byte blocks that advance sentBytes, and hands the input to readAnswer. Any
 * exception on the way becomes an ApiResponse with errorCode "net" instead of being thrown.
 * Callers break each text line with splitFields and read values through field, which undoes the
 * escapes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.tls.TlsClientProtocol;

/**
 * The app's calls to its server: HTTP/1.0 spoken over a plain socket, through the pinned TLS client
 * when the server URL is https. Text answers are lines of tab-separated, escaped fields.
 */
public final class Api {
    public static String serverUrl = "";
    public static String userAgent = "";
    /**
     * When non-null, this is sent as a Bearer Authorization header on every request.
     */
    public static String token;
    /** Bytes of the request body written so far; the upload progress tasks poll it. */
    public static volatile long sentBytes;

    public static ApiResponse request(String path) {
        return send("GET", path, null, null, null, 0L);
    }

    /**
     * The text goes out UTF-8 encoded as the whole POST body. It fills the header slot with no
     * data and length 0, so Content-Length is just its byte count.
     */
    public static ApiResponse requestWith(String path, String text) {
        return send("POST", path, encodeText(text), null, null, 0L);
    }

    /** Posts header, then data, or else length bytes read from in. */
    public static ApiResponse upload(String path, byte[] header, byte[] data, InputStream in, long length) {
        // header must be non-null for any body to be written, because send writes a body only when
        // it is set. Pass an empty array when there is no header.
        return send("POST", path, header, data, in, length);
    }

    private static ApiResponse send(String method, String path, byte[] header, byte[] data, InputStream in, long length) {
        ApiResponse response = new ApiResponse();
        // Reset on each call, so a progress poller sees only this request's body bytes. The
        // request head is never counted.
        sentBytes = 0L;
        StreamConnection connection = null;
        try {
            int start = serverUrl.indexOf("://") + 3;
            int end = serverUrl.indexOf('/', start);
            String host = end < 0 ? serverUrl.substring(start) : serverUrl.substring(start, end);
            connection = (StreamConnection) Connector.open("socket://" + host);
            InputStream input = connection.openInputStream();
            OutputStream output = connection.openOutputStream();
            // The TLS handshake runs here on the raw socket streams, and everything after it uses
            // the TLS client's streams.
            if (TlsSetup.isRequired()) {
                TlsClientProtocol tls = TlsSetup.connect(input, output);
                input = tls.getInputStream();
                output = tls.getOutputStream();
            }
            // The body is header plus data, or header plus length bytes streamed from in. Without
            // a header there is no body and no Content-Length. For example, a 10-byte header and
            // 5000 streamed bytes give 5010.
            long bodyLength = header == null ? 0L : header.length + (data != null ? data.length : length);
            StringBuffer head = new StringBuffer();
            head.append(method).append(' ').append(path).append(" HTTP/1.0\r\nHost: ").append(host)
                    .append("\r\nUser-Agent: ").append(userAgent).append("\r\n");
            if (token != null) {
                head.append("Authorization: Bearer ").append(token).append("\r\n");
            }
            if (header != null) {
                head.append("Content-Length: ").append(bodyLength).append("\r\n");
            }
            output.write(encodeText(head.append("\r\n").toString()));
            if (header != null) {
                write(output, header, header.length);
                if (data != null) {
                    write(output, data, data.length);
                } else {
                    byte[] buffer = new byte[4096];
                    // Each read asks only for the bytes still owed, so nothing past length is
                    // taken from in. A stream that ends early throws, and the catch below turns
                    // that into a "net" failure.
                    for (long left = length; left > 0;) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) {
                            throw new IOException("EOF");
                        }
                        write(output, buffer, read);
                        left -= read;
                    }
                }
            }
            output.flush();
            readAnswer(input, response);
        } catch (Exception e) {
            // Every Exception ends here, including a malformed status line or Content-Length, so
            // callers get a response rather than an exception.
            response.ok = false;
            response.retry = false;
            response.errorCode = "net";
            response.message = "Sin conexi\u00f3n con el servidor. " + (e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            try {
                // connection is null only when Connector.open failed. A failing close is ignored
                // so it does not replace the response.
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ignored) {
            }
        }
        return response;
    }

    /**
     * Each block is written before sentBytes grows, so sentBytes never counts bytes not yet handed
     * to output.
     */
    private static void write(OutputStream output, byte[] bytes, int length) throws IOException {
        // Written in small blocks so sentBytes moves while a large body goes out.
        for (int offset = 0; offset < length; offset += 1024) {
            int count = Math.min(1024, length - offset);
            output.write(bytes, offset, count);
            sentBytes += count;
        }
    }

    private static void readAnswer(InputStream input, ApiResponse response) throws IOException {
        String status = readLine(input);
        int space = status.indexOf(' ');
        if (!status.startsWith("HTTP/") || space < 0) {
            throw new IOException("Respuesta no v\u00e1lida");
        }
        // For "HTTP/1.0 503 Busy", space is 8 and the code is read from characters 9 to 11, giving
        // 503. A status line too short for three digits throws, and send reports it as "net".
        int code = Integer.parseInt(status.substring(space + 1, space + 4));
        long length = -1L;
        String type = "";
        // Headers end at the first empty line. Names are compared case-insensitively and only
        // Content-Length and Content-Type are kept; a line without a colon gets an empty name.
        for (String line = readLine(input); line.length() > 0; line = readLine(input)) {
            int colon = line.indexOf(':');
            String name = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase();
            if (name.equals("content-length")) {
                length = Long.parseLong(line.substring(colon + 1).trim());
            } else if (name.equals("content-type")) {
                type = line.substring(colon + 1).trim().toLowerCase();
            }
        }
        // The body is read by its length, because a TLS peer may close without close_notify.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // A left of -1 (no Content-Length) reads until end of stream and is never decremented. A
        // left of 0 skips the body. A positive count stops exactly there, and an earlier end
        // counts as an incomplete answer.
        for (long left = length; left != 0;) {
            int read = input.read(buffer, 0, left < 0 ? buffer.length : (int) Math.min(buffer.length, left));
            if (read < 0) {
                if (left > 0) {
                    throw new IOException("Respuesta incompleta");
                }
                break;
            }
            body.write(buffer, 0, read);
            left -= left < 0 ? 0 : read;
        }
        response.ok = code == 200;
        // A 200 whose type is not text/plain, including one with no Content-Type, keeps the raw
        // bytes in data and leaves lines empty. Every other answer is decoded as UTF-8 lines.
        if (response.ok && !type.startsWith("text/plain")) {
            response.data = body.toByteArray();
            return;
        }
        response.lines = splitLines(decodeUtf8(body.toByteArray()));
        if (!response.ok) {
            // On failure the first body line is the error code and the second is the message. Only
            // 503 marks the call as worth retrying.
            response.retry = code == 503;
            response.errorCode = response.line(0);
            response.message = response.line(1);
        }
    }

    /**
     * Reads byte by byte up to '\n' and drops every '\r'. Each byte becomes one char, so header
     * text is taken as single-byte characters.
     */
    private static String readLine(InputStream input) throws IOException {
        StringBuffer line = new StringBuffer();
        for (int c = input.read(); c != '\n'; c = input.read()) {
            if (c < 0) {
                throw new IOException("Respuesta incompleta");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * '\n' separates lines, and a trailing one adds no empty line: "a\n\nb\n" gives "a", "", "b",
     * while "" gives no lines. A '\r' stays inside its line.
     */
    private static String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Splits a line at its tabs; the fields stay escaped until field() reads them. */
    public static String[] splitFields(String line) {
        // This always yields at least one field: "" gives one empty field, and "a\tb\t" gives "a",
        // "b", "".
        Vector fields = new Vector();
        int start = 0;
        int tab;
        while ((tab = line.indexOf('\t', start)) >= 0) {
            fields.addElement(line.substring(start, tab));
            start = tab + 1;
        }
        fields.addElement(line.substring(start));
        String[] out = new String[fields.size()];
        fields.copyInto(out);
        return out;
    }

    /** Returns field i decoded, or "" past the end. */
    public static String field(String[] fields, int i) {
        return i < fields.length ? decodeText(fields[i]) : "";
    }

    /** Undoes the escapes \n, \t and \\ of a field. */
    public static String decodeText(String text) {
        // Without any backslash the input string itself is returned.
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash takes the next char: n and t map to newline and tab, and anything else,
            // such as a second backslash, is kept as itself. A backslash in last position is kept.
            // For example, the chars a, backslash, t, b become a, tab, b.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                c = next == 'n' ? '\n' : next == 't' ? '\t' : next;
            }
            out.append(c);
        }
        return out.toString();
    }

    public static byte[] encodeText(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The platform default encoding is the fallback when UTF-8 is unsupported; decodeUtf8
            // does the same when reading.
            return text.getBytes();
        }
    }

    private static String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
