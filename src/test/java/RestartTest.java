/*
 * Writes a settings record into the Cfg store before start-up, then boots the MIDlet. It checks
 * that the game skips the language list and opens the menu in German.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RestartTest {

    @Test
    public void aSavedLanguageChoiceLeadsPastTheListIntoThatLanguage() throws Exception {
        Emulator.device();
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(settings);
        data.writeByte(1);
        // The int follows the first byte, so the byte written next sits at index 5, the spot
        // SoundTest reads as the mute flag.
        data.writeInt(1);
        data.writeByte(0);
        data.writeByte(0);
        data.writeUTF("AAAAA");
        data.writeByte(0);
        RecordStore store = RecordStore.openRecordStore("Cfg", true);
        store.addRecord(settings.toByteArray(), 0, settings.size());
        store.closeRecordStore();

        // The record must be in place before start, because the start-up path decides from it
        // whether to show the language list.
        Emulator.start();
        Emulator.waitForState(3);
        assertEquals("Deutsch", TextResources.currentName());
        assertEquals("Spiel starten", Emulator.get(MainCanvas.class, "menuText"));
    }
}
