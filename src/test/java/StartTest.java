import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void startReachesMenuThenExitSavesConfig() throws Exception {
        start();
        // res.dat's settings are in force: the link item is there and the splash time is read.
        assertEquals(1000L, MainMidlet.splashDelay);
        assertTrue(MainMidlet.wapEnabled);
        assertEquals(8, ((String[]) get(Dialog.class, "menuTexts")).length);
        assertEquals("Continue", ((String[]) get(Dialog.class, "menuTexts"))[0]);

        // Exit is the last item: up from the first wraps round to it.
        press(UP);
        press(FIRE);
        waitUntil("the MIDlet to end", () -> !MainMidlet.running);
        // The config record is saved after the MIDlet stops, so this polls. A failed open means
        // the store is not there yet.
        waitUntil("the config record", () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("config", false);
                boolean saved = store.getNumRecords() == 1;
                store.closeRecordStore();
                return saved;
            } catch (Exception e) {
                return false;
            }
        });
        RecordStore store = RecordStore.openRecordStore("config", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record is read back in the order it was written: one byte, one boolean, then a UTF
        // string.
        assertEquals(0, in.read());
        assertFalse(in.readBoolean());
        assertEquals("", in.readUTF());
    }
}
