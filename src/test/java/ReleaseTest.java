/*
 * Checks the release ending. ask restores the pet and sets low shyness, event level 3, the game's
 * age in days, every skill and trusts 0 and 1. It then opens menu 72, reads the release text in
 * stage 6 and confirms with DOWN and soft-left. Trust 1000 reaches subStage 3 and shows the key
 * from makeReleaseCode; trust 500 fails in subStage 2 with message 132. Both paths end in the
 * memorial with LAL0 emptied.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class ReleaseTest {
    static LemmingScreen ask(int skill, int trust, int days) throws Exception {
        LemmingScreen s = Player.pet();
        s.shyness = 100;
        s.eventLevel = 3;
        s.gameStartTime = System.currentTimeMillis() - days * 24L * 60 * 60000;
        for (int i = 0; i < 5; i++) {
            s.skillLevels[i] = skill << 12;
        }
        s.trustLevels[0] = trust;
        s.trustLevels[1] = trust;
        Player.menu(72);
        Player.waitFor("the release text", () -> s.stage == 6);
        Player.softLeft();
        Player.press(Canvas.DOWN);
        Player.softLeft();
        return s;
    }

    @Test
    public void aReadyLemmingIsReleasedWithAKeyCode() throws Exception {
        LemmingScreen s = ask(80, 1000, 31);
        // subStage 3 is the success path, unlike the 2 of the failure below.
        assertEquals(3, Player.get(s, "subStage"));
        Player.softLeft();
        String key = s.makeReleaseCode();
        assertTrue(PetScreenTest.text(s).contains(key));
        Player.softLeft();
        Player.waitFor("the memorial", () -> s.stage == 0 && s.scene == 7);
        assertEquals(0, RecordStore.openRecordStore("LAL0", true).getNumRecords());
    }

    @Test
    public void anUnreadyLemmingFailsAndItsRecordsAreDeleted() throws Exception {
        LemmingScreen s = ask(80, 500, 31);
        assertEquals(2, Player.get(s, "subStage"));
        assertEquals(7, s.scene);
        assertTrue(PetScreenTest.text(s).contains(LocalizedStrings.getString(132)));
        assertEquals(0, RecordStore.openRecordStore("LAL0", true).getNumRecords());
        Player.softLeft();
        Player.waitFor("the memorial", () -> s.stage == 0 && s.scene == 7);
    }
}
