/*
 * Exercises photos and voice notes in Mamá's chat. Before each test it fills the photos and
 * recordings folders with files chosen for edge cases (subfolders, a non-image, an uppercase
 * extension, a file just over the size limit, a real and an empty WAV), then pairs a phone and
 * opens the chat. The tests view the seeded photo, play the seeded note, record and send a note,
 * send a recording file, and send photos from the camera and the gallery, counting buttons on the
 * chat to confirm each send.
 */
package zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Server;

public class MediaTest {
    /**
     * The directory MicroEmulator serves as file system root "c", where the MIDlet browses for
     * photos and recordings.
     */
    private final File card = new File("target/phone/.microemulator/filesystem/c");
    private Server server;
    private Phone phone;

    @Before
    public void openMamasChat() throws Exception {
        File photos = new File(card, "photos");
        File recordings = new File(card, "recordings");
        new File(photos, "viaje").mkdirs();
        new File(photos, "Amigos").mkdirs();
        recordings.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(photos, "playa.png"));
        // Not an image, so it must not appear in the gallery list below.
        Files.write(new File(photos, "notas.txt").toPath(), new byte[] {1});
        Files.write(new File(photos, "cena.JPG").toPath(), new byte[] {1});
        try (RandomAccessFile big = new RandomAccessFile(new File(photos, "enorme.jpg"), "rw")) {
            // 4194305 bytes is 4 × 1024 × 1024 + 1, one byte over the 4 MB the app allows.
            big.setLength(4194305L);
        }
        // Two seconds of 8 kHz 16-bit mono silence.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // 32000 bytes are 16000 frames of 2 bytes; at 8000 frames a second that makes the two
        // seconds.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[32000]), format, 16000),
                AudioFileFormat.Type.WAVE, new File(recordings, "nota.wav"));
        // An empty file, to reach the "Archivo vacío." alert.
        Files.write(new File(recordings, "vacia.wav").toPath(), new byte[0]);
        server = Server.start(0, null, new File("stubs/server/seed.txt"));
        phone = Phone.paired(server);
        phone.key(Canvas.KEY_NUM1);
        phone.waitFor("Trabajo");
        phone.choose("* Mam\u00e1");
        phone.waitFor("Reproducir");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private int count(String text) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts: "a
        // Reproducir" split on "Reproducir" gives 2 pieces, count 1.
        return phone.screen().split(text, -1).length - 1;
    }

    @Test
    public void seeAPhoto() throws Exception {
        phone.pressButton("Ver foto");
        phone.waitFor("Foto");
        Form form = (Form) phone.current();
        // The photo is shown scaled to 200 pixels wide.
        assertEquals(200, ((ImageItem) form.get(0)).getImage().getWidth());
        phone.press("Atr\u00e1s");
        phone.waitFor("Reproducir");
    }

    @Test
    public void hearAVoiceNote() throws Exception {
        phone.pressButton("Reproducir");
        phone.waitFor("Audio\nReproduciendo... (47 KB)");
        phone.waitFor("Audio terminado.");
        phone.press("Reproducir de nuevo");
        phone.waitFor("Reproduciendo...");
        phone.press("Detener");
        phone.waitFor("Detenido.");
        phone.press("Atr\u00e1s");
        phone.waitFor("Ver foto");
    }

    @Test
    public void recordListenAndSendAVoiceNote() throws Exception {
        phone.press("Grabar audio");
        // Stopping at once records nothing and the app says so in an alert.
        phone.waitFor("Grabando... 0:00 de 0:30");
        phone.press("Detener");
        phone.waitFor("No se ha grabado nada.");
        phone.dismiss();
        phone.press("Grabar audio");
        // Waits until two seconds have been recorded before stopping.
        phone.waitFor("Grabando... 0:02 de 0:30");
        phone.press("Detener");
        phone.waitFor("Audio grabado\n0:0");
        phone.press("Escuchar antes");
        phone.waitFor("Audio terminado.");
        phone.press("Atr\u00e1s");
        phone.waitFor("Audio grabado");
        phone.press("Enviar");
        phone.waitFor("Ver foto");
        // The seeded voice note plus the one just sent.
        assertEquals(2, count("Reproducir"));
    }

    @Test
    public void sendARecordingFile() throws Exception {
        phone.press("Enviar grabaci\u00f3n");
        // The parent-folder entry comes first, then both WAV files.
        assertTrue(phone.waitFor("recordings").endsWith("[carpeta superior]\nvacia.wav\nnota.wav"));
        phone.choose("vacia.wav");
        phone.waitFor("Archivo vac\u00edo.");
        phone.dismiss();
        phone.choose("nota.wav");
        phone.waitFor("nota.wav (32 KB). \u00bfEnviar como mensaje de voz?");
        phone.press("Enviar");
        phone.waitFor("Ver foto");
        assertEquals(2, count("Reproducir"));
    }

    @Test
    public void sendPhotosFromTheCameraAndTheGallery() throws Exception {
        phone.press("Enviar foto");
        phone.choose("Hacer una foto");
        phone.press("Hacer foto");
        phone.waitFor("Pie de foto (opcional) - ");
        phone.type("Desde la c\u00e1mara");
        phone.press("Enviar");
        phone.waitFor("Desde la c\u00e1mara\nVer foto");
        phone.press("Enviar foto");
        phone.choose("Elegir de la galer\u00eda");
        String gallery = phone.waitFor("photos");
        // Folders in brackets come before files, notas.txt is left out, and cena.JPG is listed
        // despite its uppercase extension.
        assertTrue(gallery, gallery.endsWith("[carpeta superior]\n[Amigos]\n[viaje]\nplaya.png\nenorme.jpg\ncena.JPG"));
        phone.choose("enorme.jpg");
        phone.waitFor("Foto demasiado grande (m\u00e1x. 4 MB).");
        phone.dismiss();
        phone.choose("playa.png");
        phone.waitFor("Pie de foto (opcional) - 1 KB");
        phone.type("Desde la galer\u00eda");
        phone.press("Enviar");
        phone.waitFor("Desde la galer\u00eda\nVer foto");
        // The seeded photo, the camera one and the gallery one.
        assertEquals(3, count("Ver foto"));
    }
}
