/*
 * Part of the stand-in for the phone's camera, microphone and speaker (see Manager): the speaker.
 * It reads the WAV's header and, once started, reports the end when the sound's length has passed.
 */
package javax.microedition.media;

/**
 * Gets the length from the WAV's byte rate and data size; once started it plays no sound, unlike a
 * phone's player, and just waits that long before reporting the end.
 */
final class Speaker extends StandInPlayer {
    private final long duration;

    Speaker(byte[] wav) throws MediaException {
        if (wav.length < 12 || !text(wav, 0).equals("RIFF") || !text(wav, 8).equals("WAVE")) {
            throw new MediaException("Not a WAV file");
        }
        long byteRate = 0;
        long dataSize = -1;
        for (int chunk = 12; chunk + 8 <= wav.length; chunk += 8 + number(wav, chunk + 4)) {
            if (text(wav, chunk).equals("fmt ") && chunk + 20 <= wav.length) {
                byteRate = number(wav, chunk + 16);
            } else if (text(wav, chunk).equals("data")) {
                dataSize = Math.min(number(wav, chunk + 4), wav.length - chunk - 8);
                break;
            }
        }
        if (byteRate <= 0 || dataSize < 0) {
            throw new MediaException("Broken WAV header");
        }
        duration = dataSize * 1000 / byteRate;
    }

    void started(final int run) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    return;
                }
                ended(run, duration * 1000);
            }
        }.start();
    }

    private static String text(byte[] bytes, int offset) {
        return new String(bytes, offset, 4);
    }

    private static long number(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8 | (bytes[offset + 2] & 0xFFL) << 16
                | (bytes[offset + 3] & 0xFFL) << 24;
    }
}
