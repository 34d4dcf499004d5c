/*
 * Stand-in for the app's own server, which can't be had here. It keeps one account in memory, read
 * at start from seed.txt beside it, and answers every call of the app's wire format for real:
 * pairing codes, claims and tokens; home, chat lists and chats computed from the stored messages;
 * replies, photos and voice notes stored (once per message id) and served back by media id. The
 * assistant stands in for a language model: its answer is computed from the question and the
 * conversation. The web panel gets three calls: /panel/pair?code=CODE enters a pairing code,
 * /panel/incoming?c=CHAT&from=NAME (POST, body the text) delivers a message, and
 * /panel/state?s=active|pending|blocked|expired sets the account's state.
 *
 * java standin.Server [--port N] [--tls DIR] [--seed FILE]
 * With --tls it speaks HTTPS with an RSA 2048 key and self-signed certificate made (or reused) in
 * DIR, and writes DIR/tls.bin: the SHA-256 of the certificate, then the RSA modulus.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's HTTP calls, over HTTPS when given a TLS folder, on the loopback address only,
 * from an account read once from a seed file before the server starts. Each request goes through
 * handle, which parses the query and Authorization header and then calls answer while holding the
 * server's lock, so every map and field below is only touched under that lock. Pairing takes three
 * steps in order: /p/pair/start hands out a code and a claim, /panel/pair marks the code as
 * entered, and /p/pair/claim exchanges the claim for a bearer token. Calls under /p/ other than
 * pairing need that token and an account state that is not pending, blocked or expired.
 */
public final class Server {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    /**
     * Holds either a plain HttpServer or an HttpsServer, chosen in the constructor by whether a
     * TLS folder was given.
     */
    private final HttpServer http;
    /**
     * Keyed by the secret claim string; each value holds the six-digit code shown to the user. An
     * entry is removed only when its claim succeeds.
     */
    private final Map<String, Pairing> claims = new HashMap<>();
    /**
     * Every issued bearer token; nothing in this class removes one, so a paired phone stays paired
     * until restart.
     */
    private final Set<String> tokens = new HashSet<>();
    /**
     * Service key to its on flag; insertion order keeps the seed file's order, which /p/home lists
     * in.
     */
    private final Map<String, String> services = new LinkedHashMap<>();
    /**
     * Keyed by chat id, in seed order; /p/chats re-sorts by last message.
     */
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    /**
     * Entries "chatId/messageId" for sends already stored, so a resent message is acknowledged but
     * added only once.
     */
    private final Set<String> storedIds = new HashSet<>();
    private final Map<String, Media> media = new HashMap<>();
    /**
     * Questions asked of the assistant since the last /p/ai/clear; its size numbers each answer.
     */
    private final List<String> conversation = new ArrayList<>();
    private String account = "";
    private boolean assistant;
    /**
     * Set from the panel; any value other than pending, blocked or expired lets authorised calls
     * through.
     */
    private String state = "active";

    private static final class Pairing {
        final String code;
        boolean entered;

        Pairing(String code) {
            this.code = code;
        }
    }

    private record Media(String type, byte[] bytes) {
    }

    /**
     * last gives 0 for an empty chat, so in /p/chats' newest-first order empty chats come last.
     */
    private record Chat(String service, String id, String name, List<Message> messages) {
        long last() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).at;
        }

        long unread() {
            return messages.stream().filter(m -> m.unread).count();
        }
    }

    /**
     * dir is "o" for sent and "i" for received; photo and audio hold a media id or stay empty.
     */
    private static final class Message {
        String dir;
        long at;
        String sender = "";
        String text = "";
        String photo = "";
        String audio = "";
        boolean unread;
    }

    private record Answer(int status, String type, byte[] body) {
    }

    /**
     * The seed is read before start so the first request already sees the account.
     */
    private Server(int port, File tlsDir, File seed) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (tlsDir == null) {
            http = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext(tlsDir)));
            http = https;
        }
        readSeed(seed);
        http.createContext("/", this::handle);
        http.start();
    }

    public static Server start(int port, File tlsDir, File seed) throws Exception {
        return new Server(port, tlsDir, seed);
    }

    /**
     * Gives the bound port, which differs from the one asked for when port 0 lets the system
     * choose.
     */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = 18080;
        File tls = null;
        File seed = new File("stubs/server/seed.txt");
        // Options come in name/value pairs; a trailing name with no value is ignored, and an
        // unknown name throws.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--tls" -> tls = new File(args[i + 1]);
                case "--seed" -> seed = new File(args[i + 1]);
                default -> throw new IllegalArgumentException(args[i]);
            }
        }
        Server server = start(port, tls, seed);
        String base = (tls == null ? "http" : "https") + "://127.0.0.1:" + server.port();
        System.out.println("Server stand-in on " + base + "; enter a pairing code with: curl "
                + (tls == null ? "" : "-k ") + "'" + base + "/panel/pair?code=123456'");
    }

    /**
     * Each line is tab-separated; split with -1 keeps trailing empty fields, so f.length counts
     * them. A chat line must come before its msg lines, since a msg line looks its chat up by id.
     * Lines of other kinds are ignored.
     */
    private void readSeed(File seed) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "account" -> account = f[1];
                case "service" -> services.put(f[1], f[2]);
                case "ai" -> assistant = f[1].equals("1");
                case "chat" -> chats.put(f[2], new Chat(f[1], f[2], f[3], new ArrayList<>()));
                case "msg" -> {
                    // Field 2 is "o" for sent; any other value is received, and "n" also marks it
                    // unread.
                    Message m = message(f[2].equals("o") ? "o" : "i", f[4], f[5]);
                    m.unread = f[2].equals("n");
                    // Field 3 is minutes ago: 5 gives now minus 300000 ms.
                    m.at = now - Long.parseLong(f[3]) * 60000L;
                    if (f.length > 6 && !f[6].isEmpty()) {
                        // Field 6 is text drawn on a generated picture, field 7 the seconds of a
                        // generated tone.
                        m.photo = store(new Media("image/png", drawPicture(f[6])));
                    }
                    if (f.length > 7 && !f[7].isEmpty()) {
                        m.audio = store(new Media("audio/x-wav", tone(Integer.parseInt(f[7]))));
                    }
                    chats.get(f[1]).messages.add(m);
                }
                default -> {
                }
            }
        }
    }

    private static Message message(String dir, String sender, String text) {
        Message m = new Message();
        m.dir = dir;
        m.at = System.currentTimeMillis();
        m.sender = sender;
        m.text = text;
        return m;
    }

    private String store(Media item) {
        // Ids are "m" plus 12 hex digits from 6 random bytes.
        String id = "m" + HexFormat.of().formatHex(randomBytes(6));
        media.put(id, item);
        return id;
    }

    /**
     * Runtime failures while parsing or answering become a 400 with code "bad" and the exception
     * text.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' has eq -1, so its key is "" and its value the whole pair: "x"
                // stores "" to "x". Only values are URL-decoded, not keys.
                query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), query, body, auth);
            }
        } catch (RuntimeException e) {
            answer = error(400, "bad", "Petición no válida: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        // A length of -1 tells HttpExchange there is no body, for answers with empty text.
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        exchange.getResponseBody().write(answer.body);
        exchange.close();
    }

    /**
     * Panel and pairing paths are answered before the token check, then the token, then the
     * account state; only after both does the chat switch run.
     */
    private Answer answer(String path, Map<String, String> query, byte[] body, String auth) {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (path) {
            case "/p/pair/start": {
                String code;
                // Six digits, zero-padded (42 becomes "000042"), drawn again while an open claim
                // already has that code, so a code entered on the panel matches one pairing.
                do {
                    code = String.format("%06d", RANDOM.nextInt(1000000));
                } while (pairing(code) != null);
                String claim = HexFormat.of().formatHex(randomBytes(16));
                claims.put(claim, new Pairing(code));
                // Two lines: the code for the user to enter and the claim the app polls with.
                return text(code, claim);
            }
            case "/p/pair/claim": {
                // The request body is the claim string itself.
                Pairing pairing = claims.get(text);
                if (pairing == null) {
                    return error(404, "expired", "El código ha caducado. Pide uno nuevo.");
                }
                if (!pairing.entered) {
                    // 503 "wait" means the code exists but hasn't been entered yet; the app asks
                    // again later.
                    return error(503, "wait", "Introduce el código en el panel.");
                }
                // Removing the claim makes a second claim with it get 404 expired, so each claim
                // yields one token.
                claims.remove(text);
                String token = HexFormat.of().formatHex(randomBytes(24));
                tokens.add(token);
                return text(token);
            }
            case "/panel/pair": {
                // A missing code parameter is null, which matches no pairing and gives 404.
                Pairing pairing = pairing(query.get("code"));
                if (pairing == null) {
                    return error(404, "code", "Código desconocido.");
                }
                pairing.entered = true;
                return text();
            }
            case "/panel/incoming": {
                Chat chat = chats.get(query.get("c"));
                if (chat == null) {
                    return error(404, "chat", "Chat desconocido.");
                }
                // Without a from parameter the sender is the chat's name.
                Message m = message("i", query.getOrDefault("from", chat.name), text);
                m.unread = true;
                chat.messages.add(m);
                return text();
            }
            case "/panel/state":
                state = query.get("s");
                return text();
            default:
                break;
        }
        // "Bearer " is 7 characters, so the rest is the token.
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return error(401, "auth", "Este móvil ya no está vinculado. Vincúlalo de nuevo.");
        }
        switch (state) {
            case "pending":
                return error(403, state, "Tu cuenta está pendiente de activación. Vuelve a intentarlo más tarde.");
            case "blocked":
                return error(403, state, "Tu cuenta está bloqueada. Escribe al soporte desde el panel.");
            case "expired":
                return error(403, state, "Tu suscripción ha caducado. Renuévala en el panel.");
            default:
                break;
        }
        // May be null; only the paths that need a chat check it.
        Chat chat = chats.get(query.getOrDefault("c", ""));
        switch (path) {
            case "/p/home": {
                // First line the escaped account name, then one line per service: key, on flag and
                // the unread total of its chats, e.g. chats with 2 and 1 unread give 3. A final
                // "ai\t1" line appears only when the assistant is on.
                List<String> lines = new ArrayList<>(List.of(escape(account)));
                services.forEach((key, on) -> lines.add(key + "\t" + on + "\t"
                        + chats.values().stream().filter(c -> c.service.equals(key)).mapToLong(Chat::unread).sum()));
                if (assistant) {
                    lines.add("ai\t1");
                }
                return text(lines.toArray(new String[0]));
            }
            case "/p/chats":
                // Chats of service k, newest last message first, one line each: id, unread count,
                // HH:mm of the last message, name and preview.
                return text(chats.values().stream().filter(c -> c.service.equals(query.get("k")))
                        .sorted(Comparator.comparingLong(Chat::last).reversed())
                        .map(c -> {
                            // An empty chat uses a blank placeholder message, giving an empty
                            // preview.
                            Message last = c.messages.isEmpty() ? message("i", "", "") : c.messages.get(c.messages.size() - 1);
                            // Text wins over a photo, and a photo over audio, as the preview.
                            String preview = !last.text.isEmpty() ? last.text : !last.photo.isEmpty() ? "[Foto]" : !last.audio.isEmpty() ? "[Audio]" : "";
                            return c.id + "\t" + c.unread() + "\t" + time(c.last()) + "\t" + escape(c.name) + "\t" + escape(preview);
                        }).toArray(String[]::new));
            case "/p/msgs": {
                if (chat == null) {
                    return error(404, "chat", "Chat no encontrado.");
                }
                List<String> lines = new ArrayList<>(List.of(escape(chat.name)));
                for (Message m : chat.messages) {
                    // Reading a chat marks all its messages read, which lowers the counts /p/home
                    // and /p/chats report afterwards.
                    m.unread = false;
                    lines.add(m.dir + "\t" + time(m.at) + "\t" + escape(m.sender) + "\t" + escape(m.text) + "\t" + m.photo + "\t" + m.audio);
                }
                return text(lines.toArray(new String[0]));
            }
            case "/p/send":
            case "/p/photo":
            case "/p/audio": {
                if (chat == null) {
                    return error(404, "chat", "Chat no encontrado.");
                }
                if (!storedIds.add(chat.id + "/" + query.get("id"))) {
                    return text();
                }
                Message m = message("o", "", path.equals("/p/send") ? text : "");
                if (path.equals("/p/photo")) {
                    // The photo body is the caption's byte length in decimal, a newline, the
                    // caption, then the image: "5\nhola!" followed by image bytes gives the
                    // caption "hola!" and the image from byte 7. The length prefix is all digits,
                    // so its character index equals its byte index.
                    int newline = text.indexOf('\n');
                    int length = Integer.parseInt(text.substring(0, newline));
                    m.text = new String(body, newline + 1, length, StandardCharsets.UTF_8);
                    byte[] image = Arrays.copyOfRange(body, newline + 1 + length, body.length);
                    // Bytes starting FF D8 are stored as JPEG, anything else as PNG.
                    m.photo = store(new Media(image.length > 1 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8 ? "image/jpeg" : "image/png", image));
                } else if (path.equals("/p/audio")) {
                    // Stored with the bare type "audio"; /p/aud picks the type it reports.
                    m.audio = store(new Media("audio", body));
                }
                chat.messages.add(m);
                return text();
            }
            case "/p/img":
            case "/p/aud": {
                Media item = media.get(query.get("m"));
                if (item == null) {
                    return error(404, "media", "Archivo no encontrado.");
                }
                String format = query.getOrDefault("f", "");
                // Images keep their stored type; for audio, f chooses the reported type, amr, mp3
                // or WAV by default, while the bytes are sent unchanged.
                String type = path.equals("/p/img") ? item.type
                        : format.equals("amr") ? "audio/amr" : format.equals("mp3") ? "audio/mpeg" : "audio/x-wav";
                return new Answer(200, type, item.bytes);
            }
            case "/p/ai": {
                conversation.add(text);
                // Words are runs split on whitespace after trimming: "  hola  mundo " counts 2, a
                // blank question 0.
                int words = text.trim().isEmpty() ? 0 : text.trim().split("\\s+").length;
                return text(escape("Pregunta " + conversation.size() + " de esta conversación: \"" + text
                        + "\" tiene " + words + (words == 1 ? " palabra." : " palabras.")));
            }
            case "/p/ai/clear":
                conversation.clear();
                return text();
            default:
                return error(404, "notfound", "Llamada desconocida.");
        }
    }

    private Pairing pairing(String code) {
        // A linear search; a null code equals no stored code, so it gives null.
        return claims.values().stream().filter(p -> p.code.equals(code)).findFirst().orElse(null);
    }

    private static String time(long at) {
        // Formats in the default time zone; an empty chat's time 0 shows the epoch's hour there.
        return new SimpleDateFormat("HH:mm").format(new Date(at));
    }

    private static String escape(String value) {
        // Backslashes are doubled first, so the ones added for newline and tab aren't doubled
        // again: "a<tab>b" becomes "a\tb".
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
    }

    private static Answer text(String... lines) {
        // Each line ends in a newline; with no lines the body is empty and handle sends no body.
        StringBuilder body = new StringBuilder();
        for (String line : lines) {
            body.append(line).append('\n');
        }
        return new Answer(200, "text/plain; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String code, String message) {
        // The first line is a short code the app can test, the second the message for the user.
        return new Answer(status, "text/plain; charset=utf-8", (code + "\n" + message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** A picture with the text written on it, as PNG. */
    private static byte[] drawPicture(String text) throws IOException {
        // The background color is the low 24 bits of the text's hash, so the same text always gets
        // the same color.
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(text.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 200, 150);
        g.setColor(Color.WHITE);
        g.drawString(text, 10, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A voice note: a 440 Hz tone of the given length, as 8 kHz 16-bit mono WAV. */
    private static byte[] tone(int seconds) {
        // 8000 samples a second at 2 bytes each after a 44-byte header: 3 seconds give 24000
        // samples, 48000 data bytes and a RIFF size of 48036.
        int samples = seconds * 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well inside the 16-bit range.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return wav.array();
    }

    private static SSLContext tlsContext(File dir) throws Exception {
        // The key store is made by keytool only when missing, so later starts reuse the same key
        // and certificate.
        dir.mkdirs();
        File store = new File(dir, "server.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
            // A non-zero exit from keytool stops the start with an IOException.
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        X509Certificate certificate = (X509Certificate) keys.getCertificate("server");
        // The first 32 bytes of tls.bin are the SHA-256 of the certificate's DER encoding.
        byte[] pin = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        BigInteger modulus = ((RSAPublicKey) certificate.getPublicKey()).getModulus();
        byte[] signed = modulus.toByteArray();
        // BigInteger adds a leading zero byte when the top bit is set, as it is for a 2048-bit
        // modulus: 257 bytes become 256.
        byte[] unsigned = signed[0] == 0 ? Arrays.copyOfRange(signed, 1, signed.length) : signed;
        ByteArrayOutputStream pinFile = new ByteArrayOutputStream();
        pinFile.write(pin);
        pinFile.write(unsigned);
        Files.write(new File(dir, "tls.bin").toPath(), pinFile.toByteArray());
        // The app's TLS client offers only TLS_RSA_WITH_AES_128_CBC_SHA, which the JDK disables.
        Security.setProperty("jdk.tls.disabledAlgorithms",
                Security.getProperty("jdk.tls.disabledAlgorithms").replace("TLS_RSA_*,", ""));
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the defaults; no client certificate is
        // requested.
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
