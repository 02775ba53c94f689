/*
 * Drives the pet screen's status and options menus through the Player helpers and checks the
 * stage, sub-stage, cursor, score band and shown text after each key or menu pick. Each test
 * starts from Player.pet() and reads the screen's state through Player.get with field names given
 * as strings. Renaming subStage, cursorPos, scoreBand, menuItems or menuId therefore breaks these
 * tests only when they run.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class StatusTest {
    /**
     * Reads from Player.screen, not from a screen passed in, so it reports on whichever screen
     * Player currently holds.
     */
    static int subStage() {
        return (Integer) Player.get(Player.screen, "subStage");
    }

    static int cursorPos() {
        return (Integer) Player.get(Player.screen, "cursorPos");
    }

    @Test
    public void skillsShowAnIntroThenFiveScrollingBars() throws Exception {
        LemmingScreen s = Player.pet();
        // Setting showIntro forces the skills page to open on its intro, sub-stage 0.
        Player.set(LemmingScreen.class, s, "showIntro", true);
        Player.menu(83, 77);
        Player.waitFor("the skills", () -> s.stage == 2);
        assertEquals(0, subStage());
        assertTrue(PetScreenTest.text(s).length() > 0);
        Player.softLeft();
        assertEquals(1, subStage());
        // Five DOWN presses must leave the cursor at 3, not 5, so this assertion fixes how the bar
        // list limits the cursor.
        Player.press(Canvas.DOWN, 5);
        assertEquals(3, cursorPos());
        Player.softRight();
        Player.waitFor("the status menu", () -> s.stage == 7);
    }

    @Test
    public void trustShowsBothGamesAndTheBandStillToGo() throws Exception {
        LemmingScreen s = Player.pet();
        // The later check for "350" in the shown text depends on this value, so changing one means
        // recomputing the other.
        s.trustLevels[1] = 650;
        Player.menu(83, 79);
        Player.waitFor("the trust intro", () -> s.stage == 3);
        Player.softLeft();
        Player.press(Canvas.RIGHT);
        assertEquals(3, Player.get(s, "scoreBand"));
        Player.softLeft();
        String text = PetScreenTest.text(s);
        assertTrue(text, text.contains("350"));
        Player.softRight();
        assertEquals(1, subStage());
    }

    @Test
    public void eventsShowUnlockedCodesAndHideTheRest() throws Exception {
        LemmingScreen s = Player.pet();
        // Level 1 unlocks only the first event. Its code, salts[0], is shown, and the next page
        // must read "???".
        s.eventLevel = 1;
        Player.menu(83, 78);
        Player.waitFor("the events", () -> s.stage == 4);
        assertTrue(PetScreenTest.text(s).contains(LemmingScreen.salts[0]));
        Player.press(Canvas.RIGHT);
        assertEquals("???", PetScreenTest.text(s));
        Player.softRight();
        Player.waitFor("the pet screen", () -> s.stage == 0);
    }

    @Test
    public void optionsSwitchSoundAndSaveIt() throws Exception {
        LemmingScreen s = Player.pet();
        // Reads the current flag and picks the entry for the opposite state, so the test passes
        // whichever way sound starts.
        boolean sound = s.soundPlayer.enabled;
        Player.menu(64, sound ? 81 : 80);
        assertEquals(!sound, s.soundPlayer.enabled);
        assertEquals(LocalizedStrings.getString(sound ? 80 : 81), ((java.util.Vector) Player.get(s, "menuItems")).elementAt(0));
        // Restarting and reading the flag again checks that the switch was saved, not only held in
        // memory.
        assertEquals(!sound, Player.restart().soundPlayer.enabled);
        Player.menu(64, 49);
        assertEquals(LocalizedStrings.getString(49), Player.screen.statusText);
    }

    @Test
    public void theInfoTextsAndAboutShowTheirWords() throws Exception {
        LemmingScreen s = Player.pet();
        // Each info text is opened, then closed with the right soft key, which must return to main
        // menu 0 before the next pick.
        Player.menu(56);
        Player.waitFor("the first text", () -> LocalizedStrings.getString(56).equals(s.statusText));
        Player.softRight();
        Player.waitFor("the main menu", () -> Player.get(s, "menuId").equals(0));
        Player.pick(54);
        Player.waitFor("the second text", () -> LocalizedStrings.getString(54).equals(s.statusText));
        Player.softRight();
        Player.waitFor("the main menu", () -> Player.get(s, "menuId").equals(0));
        Player.pick(43);
        String about = PetScreenTest.text(s);
        assertTrue(about, about.contains("Lemming Developers") && about.contains("1.0.0"));
    }
}
