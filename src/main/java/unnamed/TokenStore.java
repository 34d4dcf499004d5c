package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Guarda y recupera la clave en el primer registro del RecordStore RMS.
 */
public final class TokenStore {

    private static final String STORE = "keyagain";

    /** Devuelve la clave guardada, o null si no hay ninguna. */
    public static String load() {
        RecordStore rs = null;
        try {
            // Creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore(STORE, true);
            // A store just created has no records, so a first run returns null.
            if (rs.getNumRecords() == 0) return null;
            // The key is always the first record, id 1, because save adds only that one record.
            byte[] data = rs.getRecord(1);
            // An empty record means no key is stored.
            if (data == null || data.length == 0) return null;
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Any failure is reported as "no key".
            return null;
        } finally {
            closeStore(rs);
        }
    }

    public static void save(String key) {
        RecordStore rs = null;
        try {
            // A null key is saved as an empty record, which load then reads back as null.
            byte[] data = key == null ? new byte[0] : key.getBytes("UTF-8");
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                // The first record added gets id 1, the id load reads.
                rs.addRecord(data, 0, data.length);
            } else {
                // Rewrites record 1 in place, so the store never holds more than one record.
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            // Failures are dropped, so the caller cannot tell that a save failed.
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
    }
}
