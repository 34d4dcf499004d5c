/*
 * Runs a phone messaging client as a MIDlet: it pairs the device with an account, lists services
 * and chats, shows messages, and sends text, photos and audio recordings. Screens are built on the
 * UI thread, while each network, file or media step is handed to a task object that runs on its
 * own thread through runAsync. Commands are routed by commandAction, which compares the current
 * screen by reference with forms and lists stored in fields, so each rebuilt screen must be stored
 * before it is shown. Static methods taking the instance as first argument give those tasks access
 * to the private fields and methods; recordLock and the photoMedia lock guard state shared across
 * threads.
 */
package zt;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AiReplyTask;
import unnamed.Api;
import unnamed.ApiResponse;
import unnamed.AudioDownloadTask;
import unnamed.AudioPlayer;
import unnamed.AudioProgressTask;
import unnamed.AudioRecorder;
import unnamed.AudioUploadTask;
import unnamed.CameraScreen;
import unnamed.CancelRecordingTask;
import unnamed.ClaimRetryTask;
import unnamed.CodeExpiredTask;
import unnamed.FinishRecordingTask;
import unnamed.SelectionListener;
import unnamed.HomeRetryTask;
import unnamed.HomeScreen;
import unnamed.ListFolderTask;
import unnamed.LoadChatsTask;
import unnamed.LoadHomeTask;
import unnamed.LoadMessagesTask;
import unnamed.NewAiChatTask;
import unnamed.PairFormListener;
import unnamed.PairRetryTask;
import unnamed.PairStartTask;
import unnamed.PairedListener;
import unnamed.PhotoCaptureListener;
import unnamed.PhotoDownloadTask;
import unnamed.PhotoProgressTask;
import unnamed.PhotoUploadTask;
import unnamed.PlayAudioTask;
import unnamed.ReadPhotoTask;
import unnamed.ReadRecordingTask;
import unnamed.RefreshTask;
import unnamed.RetryListener;
import unnamed.SendMessageTask;
import unnamed.RecordStartTask;
import unnamed.StatusRetryTask;
import unnamed.Template;
import unnamed.TlsSetup;
import unnamed.TokenStore;
import unnamed.UnpairListener;

public final class ZapTijolo extends MIDlet implements SelectionListener, CommandListener, ItemCommandListener {
    /**
     * Each command is one shared instance, and commandAction tells actions apart by reference, so
     * the same object (for example cancelCommand or sendCommand) means different things depending
     * on which screen raised it.
     */
    private final Command exitCommand = new Command("Salir", Command.EXIT, 9);
    private final Command backCommand = new Command("Atr\u00e1s", Command.BACK, 2);
    private final Command refreshCommand = new Command("Actualizar", Command.SCREEN, 3);
    private final Command replyCommand = new Command("Responder", Command.SCREEN, 1);
    private final Command sendCommand = new Command("Enviar", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancelar", Command.BACK, 2);
    private final Command newQuestionCommand = new Command("Nueva pregunta", Command.SCREEN, 1);
    private final Command newChatCommand = new Command("Nuevo chat", Command.SCREEN, 4);
    private final Command retryCommand = new Command("Reintentar", Command.SCREEN, 1);
    private final Command newCodeCommand = new Command("Nuevo c\u00f3digo", Command.SCREEN, 2);
    private final Command sendPhotoCommand = new Command("Enviar foto", Command.SCREEN, 2);
    private final Command viewPhotoCommand = new Command("Ver foto", Command.ITEM, 1);
    private final Command okCommand = new Command("OK", Command.OK, 1);
    private final Command chooseCommand = new Command("Elegir", Command.OK, 1);
    private final Command updateAppCommand = new Command("Actualizar app", Command.SCREEN, 2);
    private final Command unpairCommand = new Command("Desvincular", Command.SCREEN, 3);
    private final Command recordAudioCommand = new Command("Grabar audio", Command.SCREEN, 1);
    private final Command playCommand = new Command("Reproducir", Command.ITEM, 1);
    private final Command stopCommand = new Command("Detener", Command.OK, 1);
    private final Command playAgainCommand = new Command("Reproducir de nuevo", Command.OK, 1);
    private final Command listenFirstCommand = new Command("Escuchar antes", Command.SCREEN, 2);
    private final Command recordAgainCommand = new Command("Volver a grabar", Command.SCREEN, 3);
    private final Command sendRecordingCommand = new Command("Enviar grabaci\u00f3n", Command.SCREEN, 2);
    /**
     * Set once in startApp; every screen change goes through it, so nothing that shows a screen
     * may run before startApp.
     */
    private Display display;
    /**
     * startApp can be called again after a pause; this flag makes later calls return without
     * rebuilding state or restarting pairing.
     */
    private boolean started;
    private final Random random = new Random();
    /**
     * Created lazily by showHome and then reused, so its entries survive between visits and a
     * refresh only replaces them.
     */
    private HomeScreen home;
    private String account = "";
    private Form settingsForm;
    /**
     * -1 means no baseline yet, so the first home load records the total without alerting the
     * user.
     */
    private int lastUnread = -1;
    /**
     * Null when no periodic refresh is scheduled; startRefreshTimer and stopRefreshTimer test and
     * reset it so at most one timer runs.
     */
    private Timer refreshTimer;
    private List chatList;
    private String service;
    /**
     * Parallel to the rows of chatList: row i opens chatIds[i]. It is replaced together with the
     * list contents.
     */
    private String[] chatIds = new String[0];
    private Form chatForm;
    /**
     * Chat whose messages are on screen; replies, photo uploads, audio uploads and refreshes all
     * build their request paths from it.
     */
    private String chatId;
    private TextBox replyBox;
    /**
     * Identifier of the reply draft sent with the message. While it is non-null the same replyBox
     * and draft text are reused; setReplyId lets other code clear it so the next reply starts
     * fresh.
     */
    private String replyId;
    private TextBox questionBox;
    private Form aiForm;
    /**
     * Maps each "Ver foto" button to its media id. The object also serves as the lock for both
     * media maps.
     */
    private final Hashtable photoMedia = new Hashtable();
    private Form photoForm;
    private List photoSourceList;
    private List fileList;
    /**
     * Folder currently listed in fileList, ending in "/" (or exactly "/" for the root list);
     * openFolderEntry appends entry names to it.
     */
    private String currentFolder;
    /**
     * Chooses what a picked file becomes: true reads it as an audio recording, false as a photo.
     */
    private boolean pickingRecording;
    /**
     * Names shown in fileList, index for index; folder names end in "/" and ".." means go up.
     */
    private String[] folderEntries = new String[0];
    private TextBox captionBox;
    /**
     * A photo to upload is held either as bytes here or as a file path in photoFile; sendPhoto
     * clears both before a new attempt.
     */
    private byte[] photoData;
    private String photoFile;
    /**
     * Byte count of the photo, used for the caption title and for the upload progress total.
     */
    private long photoSize;
    /**
     * Per-attempt identifier put in the upload path, regenerated each time sendPhoto starts.
     */
    private String photoId;
    private final Hashtable audioMedia = new Hashtable();
    private final AudioPlayer audioPlayer = new AudioPlayer();
    private Form playerForm;
    private StringItem playerStatus;
    private byte[] playerData;
    private String playerType;
    /**
     * Screen that Back returns to after playback: the chat form for downloaded audio, or
     * recordedForm when listening to a fresh recording.
     */
    private Displayable playerReturn;
    /**
     * Guards recorder and recordTimer and the reading of recordStart, so the stop path, the cancel
     * path and the timer cannot both take the same recorder.
     */
    private final Object recordLock = new Object();
    private AudioRecorder recorder;
    private Timer recordTimer;
    private long recordStart;
    /**
     * Recording limit in seconds; updateRecording stops recording automatically once elapsed time
     * reaches it.
     */
    private int recordLimit;
    private Form recordForm;
    private StringItem recordStatus;
    private Gauge recordGauge;
    private Form recordedForm;
    /**
     * A finished recording is held either as bytes here or as a file path in recordedFile;
     * recordedSize gives the size in the file case.
     */
    private byte[] recordedData;
    private String recordedFile;
    private long recordedSize;
    private String recordedType;
    private String audioId;
    private Form pairForm;
    /**
     * Counter that marks which pairing loop is current. Volatile because the pairing thread reads
     * it while other code, including setPairGeneration, changes it.
     */
    private volatile int pairGeneration;
    /**
     * Cached capability checks shared by all instances: -1 not yet tested, 0 unsupported, 1
     * supported.
     */
    private static int videoCapture = -1;
    private static int audioCapture = -1;

    /**
     * Does nothing on repeat calls. The server URL becomes an empty string when the ZT-Server
     * attribute is missing. If a TLS setup is required but absent, only an exit screen is shown
     * and neither pairing nor home is started.
     */
    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        String server = getAppProperty("ZT-Server");
        Api.serverUrl = server == null ? "" : server.trim();
        // The user agent joins the MIDlet-Version attribute and platformName(); a missing version
        // attribute turns into the text "null".
        Api.userAgent = "MensaFono/" + getAppProperty("MIDlet-Version") + " " + platformName();
        Api.token = TokenStore.load();
        if (TlsSetup.isRequired() && !TlsSetup.isInstalled()) {
            Form form = new Form("Instalador TLS");
            form.append("Descarga una copia nueva desde tu panel con la sesi\u00f3n iniciada y p\u00e1sala al m\u00f3vil. La configuraci\u00f3n es autom\u00e1tica; no tienes que escribir ninguna clave.");
            form.addCommand(exitCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            return;
        }
        // No saved token means the device is not paired yet, so pairing starts instead of the home
        // screen.
        if (Api.token == null) {
            startPairing();
        } else {
            showHome(true);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Only the refresh timer is stopped here; threads started by runAsync are not tracked.
     */
    protected void destroyApp(boolean unconditional) {
        stopRefreshTimer();
    }

    /**
     * The progress form has no commands, so the user stays on it until the background task shows
     * another screen.
     */
    private void showProgress(String title, String text) {
        Form form = new Form(title);
        form.append(new StringItem(null, text));
        form.append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(form);
    }

    /**
     * With a FOREVER timeout the alert waits for the user to dismiss it, then next becomes
     * current.
     */
    private void showAlert(String text, Displayable next) {
        Alert alert = new Alert("MensaFono", text, null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, next);
    }

    /**
     * RetryListener receives the runnable and the command set of retry and exit, so pressing retry
     * re-runs the failed step.
     */
    private void showRetry(String text, Runnable retry) {
        Form form = new Form("MensaFono");
        form.append(new StringItem(null, text));
        form.addCommand(retryCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(new RetryListener(this, retry));
        display.setCurrent(form);
    }

    /* Trata los errores de cuenta; devuelve true si ya se mostr\u00f3 otra pantalla */
    private boolean handleError(ApiResponse response) {
        if (response.errorCode.equals("auth")) {
            TokenStore.save(null);
            Api.token = null;
            stopRefreshTimer();
            startPairing();
            return true;
        }
        if (!response.errorCode.equals("pending") && !response.errorCode.equals("blocked") && !response.errorCode.equals("expired")) {
            return false;
        }
        stopRefreshTimer();
        showRetry(response.message, new StatusRetryTask(this));
        return true;
    }

    /**
     * Stops the refresh timer before notifyDestroyed so no timer thread keeps firing after the
     * MIDlet ends.
     */
    private void exit() {
        stopRefreshTimer();
        notifyDestroyed();
    }

    /**
     * Starts a fresh thread for each task, with no pool and no handle kept, so a started task
     * cannot be cancelled from here.
     */
    private static void runAsync(Runnable task) {
        new Thread(task).start();
    }

    /**
     * Placeholder shown while the first pairing request is in flight; runPairing replaces it with
     * a form that shows the code.
     */
    private Form createPairForm() {
        pairForm = new Form("Vincular m\u00f3vil");
        pairForm.append(new StringItem(null, "Obteniendo c\u00f3digo..."));
        return pairForm;
    }

    private void startPairing() {
        display.setCurrent(createPairForm());
        runAsync(new PairStartTask(this));
    }

    /**
     * A SecurityException on the property read is swallowed and treated as no value. Blank or
     * generic names are replaced by a fixed label: for example "  J2ME " trims to "J2ME",
     * lowercases to "j2me" and so gets the label.
     */
    private static String platformName() {
        String platform = null;
        try {
            platform = System.getProperty("microedition.platform");
        } catch (SecurityException e) {
        }
        if (platform != null) {
            platform = platform.trim();
        }
        String lower = platform == null ? "" : platform.toLowerCase();
        if (lower.length() == 0 || lower.equals("j2me") || lower.equals("unknown") || lower.equals("midp") || lower.equals("cldc")) {
            platform = "M\u00f3vil Java";
        }
        return platform;
    }

    /* Cada intento nuevo incrementa la generaci\u00f3n y deja obsoletos los anteriores */
    private void runPairing() {
        // Takes a new generation number; any older loop still running sees the mismatch and quits
        // without touching the screen.
        int generation = ++pairGeneration;
        ApiResponse start = Api.requestWith("/p/pair/start", platformName());
        // If another pairing began while this request was in flight, this result is dropped
        // silently.
        if (generation != pairGeneration) {
            return;
        }
        if (!start.ok) {
            showRetry(start.message, new PairRetryTask(this));
            return;
        }
        String code = start.line(0);
        String claim = start.line(1);
        Form form = new Form("Vincular m\u00f3vil");
        // A six-character code is split in half for reading, for example "123456" is shown as "123
        // 456"; other lengths are shown as they are.
        StringItem codeItem = new StringItem(null,
                code.length() == 6 ? code.substring(0, 3) + " " + code.substring(3) : code);
        codeItem.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        codeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        form.append(new StringItem(null, "Tu c\u00f3digo:"));
        form.append(codeItem);
        form.append(new StringItem(null,
                Template.fill("En un ordenador o smartphone, abre {panel} e introduce este c\u00f3digo en \"Your phone\". ",
                "panel", "panel.example")
                + "Esta pantalla continuar\u00e1 autom\u00e1ticamente cuando termines."));
        form.addCommand(newCodeCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(new PairFormListener(this));
        // The form is stored before being shown so pairForm always refers to the form on screen.
        pairForm = form;
        display.setCurrent(form);
        long deadline = System.currentTimeMillis() + 900000L;
        while (generation == pairGeneration && System.currentTimeMillis() < deadline) {
            try {
                // An interrupt only cuts the wait short; the loop condition and the generation
                // check below decide whether to continue.
                Thread.sleep(4000L);
            } catch (InterruptedException e) {
            }
            if (generation != pairGeneration) {
                return;
            }
            ApiResponse result = Api.requestWith("/p/pair/claim", claim);
            if (result.ok) {
                Api.token = result.line(0);
                TokenStore.save(Api.token);
                // Advancing the generation after success makes every other running loop stop
                // quietly instead of showing its own screen.
                pairGeneration++;
                showPaired();
                return;
            }
            // Responses flagged retry and "net" errors keep the loop polling; any other failure
            // ends pairing with a retry screen.
            if (!result.retry && !result.errorCode.equals("net")) {
                showRetry(result.message, new ClaimRetryTask(this));
                return;
            }
        }
        // The expiry screen appears only if this loop is still current, so a loop replaced by a
        // new code does not cover the newer screen.
        if (generation == pairGeneration) {
            showRetry("El c\u00f3digo ha caducado.", new CodeExpiredTask(this));
        }
    }

    /**
     * Reuses the home screen, shows "Conectando..." only when it has no entries yet, starts the
     * load on another thread and makes sure the refresh timer runs; the flag is not passed on from
     * here.
     */
    private void showHome(boolean interactive) {
        if (home == null) {
            home = new HomeScreen(this);
            home.addCommand(chooseCommand);
            home.addCommand(refreshCommand);
            home.addCommand(exitCommand);
            home.setCommandListener(this);
        }
        if (home.isEmpty()) {
            home.showStatus("Conectando...");
        }
        display.setCurrent(home);
        runAsync(new LoadHomeTask(this));
        startRefreshTimer();
    }

    private void loadHome(boolean interactive) {
        ApiResponse response = Api.request("/p/home");
        if (!response.ok) {
            if (handleError(response)) {
                return;
            }
            // A first load that fails shows a full retry screen; when entries already exist, they
            // stay visible with a status line instead.
            if (interactive) {
                if (home.isEmpty()) {
                    showRetry(response.message, new HomeRetryTask(this));
                } else {
                    home.showStatus("Sin conexi\u00f3n. Pulsa Actualizar.");
                }
            }
            return;
        }
        // The arrays hold three service rows plus the settings entry that is always appended last.
        String[] keys = new String[4];
        String[] titles = new String[4];
        String[] states = new String[4];
        int[] counts = new int[4];
        int count = 0;
        int totalUnread = 0;
        for (int line = 1; line < response.lines.length; line++) {
            String[] fields = Api.splitFields(response.lines[line]);
            String key = Api.field(fields, 0);
            // A messaging row is listed only when its key is "wa" or "tg" and its state is "on";
            // for example fields tg, on, 3 add an entry with 3 unread, while wa, off, 2 is
            // skipped. An "ai" row is listed when its second field is "1".
            if (!key.equals("wa") && !key.equals("tg") || !Api.field(fields, 1).equals("on")) {
                if (key.equals("ai") && Api.field(fields, 1).equals("1")) {
                    keys[count] = "ai";
                    titles[count] = "Asistente IA";
                    states[count] = "";
                    counts[count++] = 0;
                }
            } else {
                int unread = parseCount(Api.field(fields, 2));
                totalUnread += unread;
                keys[count] = key;
                titles[count] = key.equals("wa") ? "WhatsApp" : "Telegram";
                states[count] = Api.field(fields, 1).equals("on") ? "" : "desconectado";
                counts[count++] = unread;
            }
        }
        // The hint to connect services appears only when no service row was listed; the settings
        // entry does not count.
        String hint = count == 0 ? Template.fill("Conecta tus servicios en el panel:\n{panel}", "panel", "panel.example") : "";
        keys[count] = "cfg";
        titles[count] = "Ajustes";
        states[count] = "";
        counts[count++] = 0;
        // Alerts only when the total unread count grows past the last load: 2 then 5 alerts, 5
        // then 5 or 5 then 3 does not.
        if (lastUnread >= 0 && totalUnread > lastUnread) {
            notifyUser();
        }
        lastUnread = totalUnread;
        account = Api.decodeText(response.line(0));
        // The arrays are trimmed to the number of filled entries before handing them to the home
        // screen.
        home.setEntries(copyStrings(keys, count), copyStrings(titles, count), copyStrings(states, count), copyInts(counts, count), hint);
    }

    /**
     * Copies the first length elements into a new array of exactly that size.
     */
    private static String[] copyStrings(String[] source, int length) {
        String[] copy = new String[length];
        System.arraycopy(source, 0, copy, 0, length);
        return copy;
    }

    private static int[] copyInts(int[] source, int length) {
        int[] copy = new int[length];
        System.arraycopy(source, 0, copy, 0, length);
        return copy;
    }

    /**
     * Called from the home screen's selection handler: "ai" opens the question box, "cfg" opens
     * settings and any other key is treated as a chat service.
     */
    public void openEntry(String key) {
        if (key.equals("ai")) {
            askAi();
        } else if (key.equals("cfg")) {
            showSettings();
        } else {
            openService(key);
        }
    }

    /**
     * A new settings form is built on each visit and stored in settingsForm so commandAction can
     * recognise it and openUpdate can return to it after an alert.
     */
    private void showSettings() {
        Form form = new Form("Ajustes");
        form.append(new StringItem("Cuenta", account));
        form.append(new StringItem("Versi\u00f3n de la app", getAppProperty("MIDlet-Version")));
        form.append(new StringItem("Audio",
                (canRecordAudio() ? "Puedes grabar desde la app."
                : "Este m\u00f3vil no permite grabar desde apps: usa la grabadora de voz y luego Enviar grabaci\u00f3n.")
                + " Reproduce: " + AudioPlayer.supportedTypes() + "\n(capture=" + CameraScreen.property("supports.audio.capture")
                + ", " + shorten(CameraScreen.property("audio.encodings"), 60) + ")"));
        form.append(new StringItem("Actualizar", "Opciones > Actualizar app abre el instalador m\u00e1s reciente."));
        form.append(new StringItem("Permisos",
                "Men\u00fa > Aplicaciones > MensaFono > Opciones > Acceso de la app: elige \"Preguntar solo la primera vez\" para Red, Multimedia y Leer datos del usuario."));
        form.addCommand(updateAppCommand);
        form.addCommand(unpairCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        settingsForm = form;
        display.setCurrent(form);
    }

    /**
     * The confirm command is created locally and passed to UnpairListener, which compares against
     * it to tell confirm from cancel.
     */
    private void confirmUnpair() {
        Form form = new Form("Desvincular");
        form.append(new StringItem(null,
                "\u00bfDesconectar este m\u00f3vil de tu cuenta? Para volver a usarlo, vinc\u00falalo con un c\u00f3digo nuevo."));
        Command confirm = new Command("Desvincular", Command.OK, 1);
        form.addCommand(confirm);
        form.addCommand(cancelCommand);
        form.setCommandListener(new UnpairListener(this, confirm));
        display.setCurrent(form);
    }

    /**
     * Uses the ZT-Update attribute when set; otherwise the file name is chosen from the server
     * URL's port suffix. A ".jad" name is turned into ".jar", for example "zt.jad" becomes
     * "zt.jar", before the download URL is requested.
     */
    private void openUpdate() {
        try {
            String file = getAppProperty("ZT-Update");
            if (file == null || file.length() == 0) {
                file = Api.serverUrl.endsWith(":9544") ? "zt-legado.jad"
                        : Api.serverUrl.endsWith(":9545") ? "zt-alt.jad" : "zt.jad";
            }
            if (file.endsWith(".jad")) {
                file = file.substring(0, file.length() - 4) + ".jar";
            }
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // can be served, so the app exits in that case only.
            if (platformRequest("https://panel.example/baixar/" + file)) {
                exit();
            }
        } catch (Exception e) {
            showAlert("Abre panel.example en un ordenador o smartphone para descargar la app.", settingsForm);
        }
    }

    /**
     * Vibrates for 400 ms, lights the backlight for 1500 ms and plays the info sound.
     */
    private void notifyUser() {
        display.vibrate(400);
        display.flashBacklight(1500);
        AlertType.INFO.playSound(display);
    }

    /**
     * The first refresh runs 60 seconds after start, then every 60 seconds. No timer is created
     * while one exists, or when the server URL ends with the ":9544" suffix.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null && !Api.serverUrl.endsWith(":9544")) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTask(this), 60000L, 60000L);
        }
    }

    /**
     * Timer.cancel drops every scheduled run; clearing the field lets startRefreshTimer create a
     * new timer later.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Remembers the service, reuses the chat list, and empties both the list and chatIds before
     * loading so a selection made meanwhile cannot open a chat of the previous service.
     */
    private void openService(String key) {
        service = key;
        if (chatList == null) {
            chatList = new List("", List.IMPLICIT);
            chatList.addCommand(backCommand);
            chatList.addCommand(refreshCommand);
            chatList.setCommandListener(this);
            chatList.setFitPolicy(List.TEXT_WRAP_ON);
        }
        chatList.setTitle(key.equals("wa") ? "WhatsApp" : "Telegram");
        chatList.deleteAll();
        chatIds = new String[0];
        showProgress(chatList.getTitle(), "Cargando chats...");
        runAsync(new LoadChatsTask(this));
    }

    /**
     * The service is captured before the request; if the user switched service while it ran, the
     * response is dropped so rows of one service never fill the other's list. Background refreshes
     * update the list without changing the screen.
     */
    private void loadChats(boolean interactive) {
        String requested = service;
        ApiResponse response = Api.request("/p/chats?k=" + requested);
        if (!response.ok) {
            if (!handleError(response) && interactive) {
                showAlert(response.message, home);
            }
            return;
        }
        if (!requested.equals(service)) {
            return;
        }
        // Rebuilding the list and chatIds inside one synchronized block keeps rows and ids matched
        // for other code synchronizing on this instance.
        synchronized (this) {
            // The previous selection is kept when still in range after the rebuild, otherwise the
            // first row is selected.
            int selected = chatList.size() > 0 ? chatList.getSelectedIndex() : 0;
            chatList.deleteAll();
            String[] ids = new String[response.lines.length];
            for (int line = 0; line < response.lines.length; line++) {
                String[] fields = Api.splitFields(response.lines[line]);
                ids[line] = Api.field(fields, 0);
                int unread = parseCount(Api.field(fields, 1));
                // Each row reads title, unread count and time, with a preview on a second line;
                // for example fields id, 2, T, N, P give "* N (2) T" followed by a newline and
                // "P". Rows with no unread messages get no star or count.
                String text = (unread > 0 ? "* " : "") + Api.field(fields, 3)
                        + (unread > 0 ? " (" + unread + ")" : "") + " "
                        + Api.field(fields, 2);
                String preview = Api.field(fields, 4);
                if (preview.length() > 0) {
                    text = text + "\n" + preview;
                }
                chatList.append(text, null);
            }
            chatIds = ids;
            if (ids.length > 0) {
                chatList.setSelectedIndex(selected >= 0 && selected < ids.length ? selected : 0, true);
            }
        }
        // An empty list on an interactive load shows an explanatory alert and then the empty list;
        // background loads stay silent.
        if (response.lines.length == 0 && interactive) {
            showAlert("A\u00fan no hay chats. Los mensajes nuevos aparecer\u00e1n aqu\u00ed.", chatList);
            return;
        }
        if (interactive) {
            display.setCurrent(chatList);
        }
    }

    /**
     * Stores the chat id before starting the load, because the loading task and later sends read
     * chatId from the field.
     */
    private void openChat(String id) {
        chatId = id;
        showProgress("Chat", "Cargando mensajes...");
        runAsync(new LoadMessagesTask(this));
    }

    /**
     * Builds a new chat form from the response and stores it in chatForm before showing it, so
     * commandAction matches the form on screen. A failure that is not an account error alerts and
     * returns to the chat list.
     */
    private void loadMessages() {
        ApiResponse response = Api.request("/p/msgs?c=" + chatId);
        if (!response.ok) {
            if (!handleError(response)) {
                showAlert(response.message, chatList);
            }
            return;
        }
        String[] header = Api.splitFields(response.line(0));
        Form form = new Form(Api.field(header, 0));
        // photoMedia is the single lock for both media maps. Item commands look up either map under
        // this same lock while loading may be rebuilding them.
        synchronized (photoMedia) {
            photoMedia.clear();
            audioMedia.clear();
        }
        // Small bold text for the sender and time heading above each message.
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        StringItem lastItem = null;
        // Line 0 is the header with the chat title. Each later line is one message: direction,
        // time, sender, text, photo media id and audio media id.
        for (int line = 1; line < response.lines.length; line++) {
            String[] fields = Api.splitFields(response.lines[line]);
            boolean outgoing = Api.field(fields, 0).equals("o");
            String sender = outgoing ? "T\u00fa" : Api.field(fields, 2);
            String heading = (sender.length() > 0 ? sender + " " : "") + Api.field(fields, 1);
            StringItem headingItem = new StringItem(null, (outgoing ? ">> " : "") + heading);
            headingItem.setFont(font);
            headingItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            form.append(headingItem);
            StringItem textItem = new StringItem(null, Api.field(fields, 3));
            textItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(textItem);
            lastItem = textItem;
            String photoMediaId = Api.field(fields, 4);
            if (photoMediaId.length() > 0) {
                StringItem button = new StringItem(null, "Ver foto", Item.BUTTON);
                button.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                button.setDefaultCommand(viewPhotoCommand);
                button.setItemCommandListener(this);
                synchronized (photoMedia) {
                    photoMedia.put(button, photoMediaId);
                }
                form.append(button);
                lastItem = button;
            }
            String audioMediaId = Api.field(fields, 5);
            if (audioMediaId.length() > 0) {
                StringItem button = new StringItem(null, "Reproducir", Item.BUTTON);
                button.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                button.setDefaultCommand(playCommand);
                button.setItemCommandListener(this);
                // This takes the photoMedia lock, matching the lookup in commandAction, even though
                // the map written is audioMedia.
                synchronized (photoMedia) {
                    audioMedia.put(button, audioMediaId);
                }
                form.append(button);
                lastItem = button;
            }
        }
        // lastItem stays null only when no message line was present, so the empty-chat text
        // appears only then.
        if (lastItem == null) {
            form.append(new StringItem(null, "No hay mensajes recientes."));
        }
        // Reply and refresh are always offered; record, send recording and send photo only when
        // the device checks allow them.
        form.addCommand(replyCommand);
        if (canRecordAudio()) {
            form.addCommand(recordAudioCommand);
        }
        if (canReadFiles()) {
            form.addCommand(sendRecordingCommand);
        }
        if (canCapturePhoto() || canReadFiles()) {
            form.addCommand(sendPhotoCommand);
        }
        form.addCommand(refreshCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        chatForm = form;
        display.setCurrent(form);
        // Focusing the last item scrolls the form to the newest message.
        if (lastItem != null) {
            display.setCurrentItem(lastItem);
        }
    }

    /**
     * Keeps the existing draft while replyId is set, so cancelling and returning keeps the typed
     * text. Otherwise it builds a new box (up to 1000 characters) and a new id from the current
     * time in base 36 plus a 16-bit random value in base 36 (0 to 65535, "0" to "1ekf").
     */
    private void showReply() {
        if (replyBox == null || replyId == null) {
            replyBox = new TextBox("Responder", "", 1000, TextField.ANY);
            replyBox.addCommand(sendCommand);
            if (canRecordAudio()) {
                replyBox.addCommand(recordAudioCommand);
            }
            if (canReadFiles()) {
                replyBox.addCommand(sendRecordingCommand);
            }
            replyBox.addCommand(cancelCommand);
            replyBox.setCommandListener(this);
            replyId = Long.toString(System.currentTimeMillis(), 36)
                    + Integer.toString(random.nextInt() & 0xffff, 36);
        }
        display.setCurrent(replyBox);
    }

    /**
     * Blank text is ignored and the reply box stays on screen; the task receives chatId, replyId
     * and text as they are now.
     */
    private void sendReply() {
        String text = replyBox.getString().trim();
        if (text.length() == 0) {
            return;
        }
        showProgress("Enviando", "Enviando mensaje...");
        runAsync(new SendMessageTask(this, chatId, replyId, text));
    }

    /**
     * A new question box is made each time, so no earlier question text is kept.
     */
    private void askAi() {
        questionBox = new TextBox("Pregunta a la IA", "", 500, TextField.ANY);
        questionBox.addCommand(sendCommand);
        questionBox.addCommand(cancelCommand);
        questionBox.setCommandListener(this);
        display.setCurrent(questionBox);
    }

    /**
     * An empty question is ignored and the box stays on screen.
     */
    private void sendQuestion() {
        String question = questionBox.getString().trim();
        if (question.length() == 0) {
            return;
        }
        showProgress("IA", "Pensando...");
        runAsync(new AiReplyTask(this, question));
    }

    /**
     * PairedListener handles OK on this screen.
     */
    private void showPaired() {
        Form form = new Form("\u00a1Listo!");
        form.append(new StringItem(null,
                "M\u00f3vil vinculado.\n\nConsejo: para evitar un aviso en cada conexi\u00f3n, ve a Men\u00fa > Aplicaciones > MensaFono > Opciones > Acceso de la app y elige \"Preguntar solo la primera vez\" para Red (tambi\u00e9n Multimedia y Leer datos del usuario, para fotos y audio).\n\n\"Permitir siempre\" solo est\u00e1 disponible para apps firmadas por empresas de confianza para el fabricante del m\u00f3vil."));
        form.addCommand(okCommand);
        form.setCommandListener(new PairedListener(this));
        display.setCurrent(form);
    }

    /**
     * Synchronized so the check and cache write run once. Photos need the property to be exactly
     * "true" and the VideoControl class to load; any Throwable while loading counts as
     * unsupported.
     */
    static synchronized boolean canCapturePhoto() {
        if (videoCapture < 0) {
            boolean supported = "true".equals(CameraScreen.property("supports.video.capture"));
            if (supported) {
                try {
                    Class.forName("javax.microedition.media.control.VideoControl");
                } catch (Throwable e) {
                    supported = false;
                }
            }
            videoCapture = supported ? 1 : 0;
        }
        return videoCapture == 1;
    }

    /**
     * Not cached: it reads the FileConnection version property on each call and treats any
     * non-empty value as support.
     */
    static boolean canReadFiles() {
        return CameraScreen.property("microedition.io.file.FileConnection.version").length() > 0;
    }

    /**
     * The media id is read under the lock and the download runs outside it. A button from an older
     * form whose map entry was cleared finds null and does nothing.
     */
    public void commandAction(Command command, Item item) {
        if (command == playCommand) {
            String mediaId;
            synchronized (photoMedia) {
                mediaId = (String) audioMedia.get(item);
            }
            if (mediaId != null) {
                downloadAudio(mediaId);
            }
        } else if (command == viewPhotoCommand) {
            String mediaId;
            synchronized (photoMedia) {
                mediaId = (String) photoMedia.get(item);
            }
            if (mediaId != null) {
                showPhoto(mediaId);
            }
        }
    }

    /**
     * Chooses the requested image width from the chat form width minus 8: narrow or unknown forms
     * (below 64, or 0 with no chat form) ask for 232, others are capped at 400. For example 240
     * gives 232 and 480 gives 400.
     */
    private void showPhoto(String mediaId) {
        int width = chatForm != null ? chatForm.getWidth() - 8 : 0;
        int size = width < 64 ? 232 : Math.min(width, 400);
        showProgress("Foto", "Descargando foto...");
        runAsync(new PhotoDownloadTask(this, mediaId, size));
    }

    /**
     * Each attempt gets a new photo id and clears earlier photo data. With a single source it goes
     * straight to camera or folder; with both it shows a choice list, which is also what happens
     * if neither is available.
     */
    private void sendPhoto() {
        pickingRecording = false;
        photoId = Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(random.nextInt() & 0xffff, 36);
        photoData = null;
        photoFile = null;
        boolean camera = canCapturePhoto();
        boolean files = canReadFiles();
        if (camera && !files) {
            openCamera();
            return;
        }
        if (files && !camera) {
            openFolder(null);
            return;
        }
        photoSourceList = new List("Enviar foto", List.IMPLICIT);
        photoSourceList.append("Hacer una foto", null);
        photoSourceList.append("Elegir de la galer\u00eda", null);
        photoSourceList.addCommand(cancelCommand);
        photoSourceList.setCommandListener(this);
        display.setCurrent(photoSourceList);
    }

    /**
     * The camera screen is made current before start() is called on it.
     */
    private void openCamera() {
        CameraScreen camera = new CameraScreen(new PhotoCaptureListener(this));
        display.setCurrent(camera);
        camera.start();
    }

    /**
     * The recordings flag is read now and handed to the task, so the listing is tied to the mode
     * at the time of opening. A null path is passed as the starting folder.
     */
    private void openFolder(String path) {
        boolean recordings = pickingRecording;
        showProgress(recordings ? "Grabaciones" : "Galer\u00eda", "Abriendo carpeta...");
        runAsync(new ListFolderTask(this, path, recordings));
    }

    private static String fileName(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
    }

    /**
     * Indexes outside folderEntries are ignored. Entries ending in "/" open that folder; other
     * entries are read as a recording or a photo depending on pickingRecording.
     */
    private void openFolderEntry(int index) {
        if (index >= 0 && index < folderEntries.length) {
            String name = folderEntries[index];
            if (name.equals("..")) {
                String trimmed = currentFolder.substring(0, currentFolder.length() - 1);
                String parent = trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
                openFolder(parent.length() <= "file:///".length() ? "/" : parent);
                return;
            }
            // In the root list entry names are used as full paths; elsewhere they are appended to
            // currentFolder, which ends in "/".
            String path = currentFolder.equals("/") ? name : currentFolder + name;
            if (name.endsWith("/")) {
                openFolder(path);
                return;
            }
            if (pickingRecording) {
                readRecording(path, name);
                return;
            }
            showProgress("Galer\u00eda", "Leyendo foto...");
            runAsync(new ReadPhotoTask(this, path));
        }
    }

    /**
     * Reading happens on another thread while a progress screen is shown.
     */
    private void readRecording(String path, String name) {
        showProgress("Grabaciones", "Leyendo grabaci\u00f3n...");
        runAsync(new ReadRecordingTask(this, path, name));
    }

    /**
     * Shows the size rounded up to whole kilobytes: 1 byte gives 1 KB, 1024 bytes 1 KB, 1025 bytes
     * 2 KB, and 0 bytes 0 KB.
     */
    private void askCaption(long size) {
        captionBox = new TextBox("Pie de foto (opcional) - " + (size + 1023L) / 1024L + " KB", "", 300, TextField.ANY);
        captionBox.addCommand(sendCommand);
        captionBox.addCommand(cancelCommand);
        captionBox.setCommandListener(this);
        display.setCurrent(captionBox);
    }

    private void uploadPhoto() {
        /* El cuerpo empieza con la longitud del pie de foto y un salto de l\u00ednea */
        byte[] caption = Api.encodeText(captionBox.getString().trim());
        // The length written is the count of encoded bytes, not characters; for example a caption
        // "hi" of two bytes gives the header "2\nhi", four bytes long.
        byte[] prefix = Api.encodeText(caption.length + "\n");
        byte[] header = new byte[prefix.length + caption.length];
        System.arraycopy(prefix, 0, header, 0, prefix.length);
        System.arraycopy(caption, 0, header, prefix.length, caption.length);
        String path = "/p/photo?c=" + chatId + "&id=" + photoId;
        // The progress total covers the header plus photoSize, so photoSize must already hold the
        // photo's byte count.
        long total = header.length + photoSize;
        Form form = new Form("Enviando foto");
        Gauge gauge = new Gauge(null, false, 100, 0);
        StringItem status = new StringItem(null, "Enviando...");
        form.append(status);
        form.append(gauge);
        display.setCurrent(form);
        // The progress timer ticks every second and is also handed to the upload task together
        // with either the bytes or the file path.
        Timer timer = new Timer();
        timer.schedule(new PhotoProgressTask(this, total, gauge, status), 1000L, 1000L);
        runAsync(new PhotoUploadTask(this, photoData, path, header, photoFile, timer));
    }

    /**
     * The downloading task receives only the media id; the chat form stays stored in chatForm for
     * returning.
     */
    private void downloadAudio(String mediaId) {
        showProgress("Audio", "Descargando audio...");
        runAsync(new AudioDownloadTask(this, mediaId));
    }

    /**
     * Keeps the data, type and return screen in fields so "Reproducir de nuevo" can replay without
     * another download and Back knows where to go.
     */
    private void playAudio(byte[] playerData, String playerType, Displayable playerReturn) {
        this.playerData = playerData;
        this.playerType = playerType;
        this.playerReturn = playerReturn;
        Form form = new Form("Audio");
        playerStatus = new StringItem(null, "");
        form.append(playerStatus);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        playerForm = form;
        display.setCurrent(form);
        startPlayback();
    }

    /**
     * Swaps the replay command for Stop and shows the size rounded up to whole KB before starting
     * playback on another thread.
     */
    private void startPlayback() {
        playerForm.removeCommand(playAgainCommand);
        playerForm.addCommand(stopCommand);
        playerStatus.setText("Reproduciendo... (" + (playerData.length + 1023) / 1024 + " KB)");
        runAsync(new PlayAudioTask(this, playerData, playerType));
    }

    /**
     * Ignored once the player has been closed, so a playback callback arriving after Back does not
     * touch a discarded form; otherwise it shows the text and offers replay.
     */
    private void playbackStopped(String text) {
        if (playerForm == null) {
            return;
        }
        playerStatus.setText(text);
        playerForm.removeCommand(stopCommand);
        playerForm.addCommand(playAgainCommand);
    }

    /**
     * Stops playback and drops the references to the form and audio bytes so they can be
     * collected; System.gc is a hint to free that memory.
     */
    private void closePlayer() {
        audioPlayer.stopPlayback();
        playerForm = null;
        playerStatus = null;
        playerData = null;
        System.gc();
    }

    /**
     * Unlike the photo check, recording is assumed possible unless the property is exactly
     * "false"; the RecordControl class must still load.
     */
    static synchronized boolean canRecordAudio() {
        if (audioCapture < 0) {
            boolean supported = !"false".equals(CameraScreen.property("supports.audio.capture"));
            if (supported) {
                try {
                    Class.forName("javax.microedition.media.control.RecordControl");
                } catch (Throwable e) {
                    supported = false;
                }
            }
            audioCapture = supported ? 1 : 0;
        }
        return audioCapture == 1;
    }

    /**
     * Formats seconds as minutes and two-digit seconds: 5 gives "0:05", 75 gives "1:15", 120 gives
     * "2:00".
     */
    private static String formatTime(int seconds) {
        int rest = seconds % 60;
        return seconds / 60 + ":" + (rest < 10 ? "0" : "") + rest;
    }

    /**
     * A new audio id and a cleared previous recording start each attempt. The recorder is
     * published under recordLock before the start task runs, so Cancel pressed right away can take
     * it. The form begins with only Cancel.
     */
    private void startRecording() {
        audioId = Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(random.nextInt() & 0xffff, 36);
        recordedData = null;
        recordedFile = null;
        AudioRecorder newRecorder = new AudioRecorder();
        synchronized (recordLock) {
            recorder = newRecorder;
        }
        Form form = new Form("Grabar audio");
        recordStatus = new StringItem(null, "Abriendo micr\u00f3fono...");
        recordGauge = new Gauge(null, false, 120, 0);
        form.append(recordStatus);
        form.append(recordGauge);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        recordForm = form;
        display.setCurrent(form);
        runAsync(new RecordStartTask(this, newRecorder));
    }

    /**
     * Elapsed time is whole seconds, rounded down; the gauge value is capped at recordLimit, and
     * reaching the limit stops recording, for example at 60 of 60 seconds.
     */
    private void updateRecording() {
        int elapsed = (int) ((System.currentTimeMillis() - recordStart) / 1000L);
        recordGauge.setValue(Math.min(elapsed, recordLimit));
        recordStatus.setText("Grabando... " + formatTime(elapsed) + " de " + formatTime(recordLimit)
                + "\nHabla cerca del micr\u00f3fono y pulsa Detener.");
        if (elapsed >= recordLimit) {
            stopRecording();
        }
    }

    /**
     * Takes the recorder and clears it under the lock so only one caller, the user's Stop or the
     * limit reached in updateRecording, finishes the recording; a second caller finds null and
     * returns. The length is rounded to the nearest second, so 2.6 s becomes 3.
     */
    private void stopRecording() {
        AudioRecorder recorder;
        int seconds;
        synchronized (recordLock) {
            recorder = this.recorder;
            this.recorder = null;
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
            seconds = (int) ((System.currentTimeMillis() - recordStart + 500L) / 1000L);
        }
        if (recorder == null) {
            return;
        }
        showProgress("Grabar audio", "Finalizando grabaci\u00f3n...");
        runAsync(new FinishRecordingTask(this, recorder, seconds));
    }

    /**
     * Takes the recorder under the lock as stopRecording does; the release runs on another thread
     * only when a recorder was still held, and the chat form is shown either way.
     */
    private void cancelRecording() {
        AudioRecorder recorder;
        synchronized (recordLock) {
            recorder = this.recorder;
            this.recorder = null;
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
        }
        if (recorder != null) {
            runAsync(new CancelRecordingTask(this, recorder));
        }
        display.setCurrent(chatForm);
    }

    /**
     * Copies the recording fields to locals so a later reset of the fields does not change what
     * this upload sends. Nothing happens when there is neither data nor a file; the size comes
     * from the bytes or, for a file, from recordedSize.
     */
    private void uploadAudio() {
        byte[] recordedData = this.recordedData;
        String recordedFile = this.recordedFile;
        if (recordedData == null && recordedFile == null) {
            return;
        }
        long size = recordedData != null ? recordedData.length : recordedSize;
        String path = "/p/audio?c=" + chatId + "&id=" + audioId;
        Form form = new Form("Enviando audio");
        Gauge gauge = new Gauge(null, false, 100, 0);
        StringItem status = new StringItem(null, "Enviando...");
        form.append(status);
        form.append(gauge);
        display.setCurrent(form);
        Timer timer = new Timer();
        timer.schedule(new AudioProgressTask(this, gauge, size, status), 1000L, 1000L);
        runAsync(new AudioUploadTask(this, recordedData, path, recordedFile, timer));
    }

    /**
     * Exit is handled first on any screen; every other command is routed by comparing the screen
     * with the stored forms and lists by reference, so a screen that was not stored in its field
     * gets no handling here.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            exit();
        } else if (displayable == home) {
            if (command == refreshCommand) {
                showHome(false);
            } else if (command == chooseCommand) {
                String key = home.getSelectedKey();
                if (key != null) {
                    openEntry(key);
                }
            }
        } else if (displayable == settingsForm) {
            if (command == updateAppCommand) {
                openUpdate();
            } else if (command == unpairCommand) {
                confirmUnpair();
            } else {
                showHome(false);
            }
        } else if (displayable == chatList) {
            if (command == backCommand) {
                showHome(false);
            } else if (command == refreshCommand) {
                openService(service);
            } else if (command == List.SELECT_COMMAND) {
                int selectedIndex = chatList.getSelectedIndex();
                if (selectedIndex >= 0 && selectedIndex < chatIds.length) {
                    openChat(chatIds[selectedIndex]);
                }
            }
        } else if (displayable == chatForm) {
            if (command == sendPhotoCommand) {
                sendPhoto();
            } else if (command == recordAudioCommand) {
                startRecording();
            } else if (command == sendRecordingCommand) {
                pickingRecording = true;
                openFolder(null);
            } else if (command == replyCommand) {
                showReply();
            } else if (command == refreshCommand) {
                openChat(chatId);
            } else if (command == backCommand) {
                // Back from a chat reloads the chat list of the current service rather than
                // showing the old list.
                openService(service);
            }
        } else if (displayable == replyBox) {
            if (command == sendCommand) {
                sendReply();
            } else if (command == recordAudioCommand) {
                startRecording();
            } else if (command == sendRecordingCommand) {
                pickingRecording = true;
                openFolder(null);
            } else if (command == cancelCommand) {
                display.setCurrent(chatForm);
            }
        } else if (displayable == photoForm) {
            display.setCurrent(chatForm);
        } else if (displayable == playerForm) {
            if (command == stopCommand) {
                audioPlayer.stopPlayback();
                playbackStopped("Detenido.");
            } else if (command == playAgainCommand) {
                startPlayback();
            } else {
                closePlayer();
                display.setCurrent(playerReturn);
            }
        } else if (displayable == recordForm) {
            if (command == stopCommand) {
                stopRecording();
            } else {
                cancelRecording();
            }
        } else if (displayable == recordedForm) {
            if (command == sendCommand) {
                uploadAudio();
            } else if (command == listenFirstCommand) {
                playAudio(recordedData, recordedType, recordedForm);
            } else if (command == recordAgainCommand) {
                startRecording();
            } else {
                recordedData = null;
                recordedFile = null;
                System.gc();
                display.setCurrent(chatForm);
            }
        } else if (displayable == photoSourceList) {
            if (command == List.SELECT_COMMAND) {
                if (photoSourceList.getSelectedIndex() == 0) {
                    openCamera();
                } else {
                    openFolder(null);
                }
            } else {
                display.setCurrent(chatForm);
            }
        } else if (displayable == fileList) {
            if (command == List.SELECT_COMMAND) {
                openFolderEntry(fileList.getSelectedIndex());
            } else {
                display.setCurrent(chatForm);
            }
        } else if (displayable == captionBox) {
            if (command == sendCommand) {
                uploadPhoto();
            } else {
                display.setCurrent(chatForm);
            }
        } else if (displayable == questionBox) {
            if (command == sendCommand) {
                sendQuestion();
            } else if (command == cancelCommand) {
                showHome(false);
            }
        } else if (displayable == aiForm) {
            if (command == newQuestionCommand) {
                askAi();
            } else if (command == newChatCommand) {
                runAsync(new NewAiChatTask(this));
                askAi();
            } else if (command == backCommand) {
                showHome(false);
            }
        }
    }

    /**
     * Texts longer than max are cut to max characters plus "...", so with max 60 the result is at
     * most 63 characters.
     */
    private static String shorten(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "...";
    }

    /**
     * Leading and trailing spaces are trimmed; blank or non-numeric text counts as 0.
     */
    private static int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /* Accesos usados por las tareas y pantallas auxiliares */

    public static Command getRetryCommand(ZapTijolo app) {
        return app.retryCommand;
    }

    public static void callExit(ZapTijolo app) {
        app.exit();
    }

    public static void callOpenHome(ZapTijolo app, boolean interactive) {
        app.showHome(interactive);
    }

    public static void callRunPairing(ZapTijolo app) {
        app.runPairing();
    }

    public static void callStartPairing(ZapTijolo app) {
        app.startPairing();
    }

    public static Command getNewCodeCommand(ZapTijolo app) {
        return app.newCodeCommand;
    }

    /**
     * Together with setPairGeneration, this lets helper classes end the current pairing loop by
     * changing the number runPairing compares against.
     */
    public static int getPairGeneration(ZapTijolo app) {
        return app.pairGeneration;
    }

    public static void setPairGeneration(ZapTijolo app, int pairGeneration) {
        app.pairGeneration = pairGeneration;
    }

    public static void callLoadHome(ZapTijolo app, boolean interactive) {
        app.loadHome(interactive);
    }

    public static void callStopRefreshTimer(ZapTijolo app) {
        app.stopRefreshTimer();
    }

    public static Display getDisplay(ZapTijolo app) {
        return app.display;
    }

    public static Form getSettingsForm(ZapTijolo app) {
        return app.settingsForm;
    }

    public static HomeScreen getHome(ZapTijolo app) {
        return app.home;
    }

    public static List getChatList(ZapTijolo app) {
        return app.chatList;
    }

    public static void callLoadChats(ZapTijolo app, boolean interactive) {
        app.loadChats(interactive);
    }

    public static void callLoadMessages(ZapTijolo app) {
        app.loadMessages();
    }

    /**
     * setReplyBox and setReplyId together decide whether showReply reuses the draft; a null id
     * makes it build a new box.
     */
    public static void setReplyBox(ZapTijolo app, TextBox box) {
        app.replyBox = box;
    }

    public static void setReplyId(ZapTijolo app, String id) {
        app.replyId = id;
    }

    /**
     * Gives tasks the same account-error handling as the screens; a true result means a screen was
     * already shown.
     */
    public static boolean callHandleSessionError(ZapTijolo app, ApiResponse response) {
        return app.handleError(response);
    }

    public static TextBox getReplyBox(ZapTijolo app) {
        return app.replyBox;
    }

    public static void callShowAlert(ZapTijolo app, String text, Displayable next) {
        app.showAlert(text, next);
    }

    public static TextBox getQuestionBox(ZapTijolo app) {
        return app.questionBox;
    }

    public static Command getNewQuestionCommand(ZapTijolo app) {
        return app.newQuestionCommand;
    }

    public static Command getNewChatCommand(ZapTijolo app) {
        return app.newChatCommand;
    }

    public static Command getBackCommand(ZapTijolo app) {
        return app.backCommand;
    }

    public static void setAiForm(ZapTijolo app, Form form) {
        app.aiForm = form;
    }

    public static Form getMessagesForm(ZapTijolo app) {
        return app.chatForm;
    }

    public static void setPhotoForm(ZapTijolo app, Form form) {
        app.photoForm = form;
    }

    public static void setPhotoBytes(ZapTijolo app, byte[] data) {
        app.photoData = data;
    }

    public static void setPhotoFile(ZapTijolo app, String file) {
        app.photoFile = file;
    }

    public static void setPhotoSize(ZapTijolo app, long size) {
        app.photoSize = size;
    }

    public static void callAskCaption(ZapTijolo app, long size) {
        app.askCaption(size);
    }

    public static void callOpenFolder(ZapTijolo app, String path) {
        app.openFolder(path);
    }

    /**
     * Static so folder-listing code can turn paths into display names without an instance.
     */
    public static String fileNameOf(String path) {
        return fileName(path);
    }

    public static Command getCancelCommand(ZapTijolo app) {
        return app.cancelCommand;
    }

    public static void setCurrentFolder(ZapTijolo app, String folder) {
        app.currentFolder = folder;
    }

    public static void setFolderEntries(ZapTijolo app, String[] entries) {
        app.folderEntries = entries;
    }

    public static void setFileList(ZapTijolo app, List list) {
        app.fileList = list;
    }

    public static List getFileList(ZapTijolo app) {
        return app.fileList;
    }

    /**
     * The shared generator used for reply, photo and audio ids.
     */
    public static Random getRandom(ZapTijolo app) {
        return app.random;
    }

    public static void setAudioId(ZapTijolo app, String audioId) {
        app.audioId = audioId;
    }

    public static void setRecordedBytes(ZapTijolo app, byte[] recordedData) {
        app.recordedData = recordedData;
    }

    public static void setRecordedPath(ZapTijolo app, String recordedFile) {
        app.recordedFile = recordedFile;
    }

    public static void setRecordedSize(ZapTijolo app, long recordedSize) {
        app.recordedSize = recordedSize;
    }

    public static Command getSendCommand(ZapTijolo app) {
        return app.sendCommand;
    }

    public static void setAudioReviewForm(ZapTijolo app, Form recordedForm) {
        app.recordedForm = recordedForm;
    }

    public static TextBox getCaptionBox(ZapTijolo app) {
        return app.captionBox;
    }

    public static void callPlayAudio(ZapTijolo app, byte[] data, String type, Displayable returnTo) {
        app.playAudio(data, type, returnTo);
    }

    public static AudioPlayer getAudioPlayer(ZapTijolo app) {
        return app.audioPlayer;
    }

    public static void callOnPlaybackDone(ZapTijolo app, String text) {
        app.playbackStopped(text);
    }

    /**
     * Code touching the recorder or record timer from other threads should hold this lock, as
     * stopRecording and cancelRecording do.
     */
    public static Object getRecordLock(ZapTijolo app) {
        return app.recordLock;
    }

    public static AudioRecorder getRecorder(ZapTijolo app) {
        return app.recorder;
    }

    /**
     * Setting the recorder to null marks that no recording is active, so stopRecording and
     * cancelRecording then do nothing.
     */
    public static void setRecorder(ZapTijolo app, AudioRecorder recorder) {
        app.recorder = recorder;
    }

    public static void setRecordLimit(ZapTijolo app, int recordLimit) {
        app.recordLimit = recordLimit;
    }

    /**
     * Start time in milliseconds from which updateRecording and stopRecording measure elapsed
     * time.
     */
    public static void setRecordStart(ZapTijolo app, long recordStart) {
        app.recordStart = recordStart;
    }

    public static void setRecordTimer(ZapTijolo app, Timer recordTimer) {
        app.recordTimer = recordTimer;
    }

    public static Timer getRecordTimer(ZapTijolo app) {
        return app.recordTimer;
    }

    /**
     * Refreshes the gauge and status text and stops recording once the limit is reached.
     */
    public static void callUpdateRecording(ZapTijolo app) {
        app.updateRecording();
    }

    public static Gauge getRecordGauge(ZapTijolo app) {
        return app.recordGauge;
    }

    public static int getRecordLimit(ZapTijolo app) {
        return app.recordLimit;
    }

    public static Form getRecordForm(ZapTijolo app) {
        return app.recordForm;
    }

    public static Command getStopCommand(ZapTijolo app) {
        return app.stopCommand;
    }

    public static void setRecordedType(ZapTijolo app, String recordedType) {
        app.recordedType = recordedType;
    }

    /**
     * Static wrapper so helper classes can format seconds the same way as the recording screen.
     */
    public static String formatTimeOf(int seconds) {
        return formatTime(seconds);
    }

    public static Command getListenFirstCommand(ZapTijolo app) {
        return app.listenFirstCommand;
    }

    public static Command getRecordAgainCommand(ZapTijolo app) {
        return app.recordAgainCommand;
    }

    /**
     * Returns the stored review form that commandAction compares against to route send, listen,
     * record again and discard.
     */
    public static Form getAudioReviewForm(ZapTijolo app) {
        return app.recordedForm;
    }
}
