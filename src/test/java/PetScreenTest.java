/*
 * Checks the pet screen end to end: the intro and naming, greetings and questions, petting, idle
 * moods, the minute-by-minute fall of skills, time away and the memorial, event unlocks, pausing,
 * exiting and saving. Tests start through Player, with fresh for no save and pet for the saved pet
 * named Rex. They seed fields directly, fix the random rolls and wait for the game thread to reach
 * the expected screen, stage and scene. text joins the lines of the shown menuItems so tests can
 * search the displayed text, and editSave rewrites the LAL0 record to fake time away.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class PetScreenTest {
    @Test
    public void startShowsTheIntroThenThePetScreen() throws Exception {
        LemmingScreen s = Player.fresh();
        // currentScreen 0 is the intro and 1 the pet screen; the intro is given 15 seconds to end
        // without a key.
        Player.waitFor("the intro", () -> s.currentScreen == 0);
        Player.waitFor("the pet screen on its own", () -> s.currentScreen == 1 && s.lemming != null, 15000);
        assertEquals(0, s.stage);
        assertTrue(s.softKeysVisible);
    }

    @Test
    public void aNameIsAskedForKeptAndSaved() throws Exception {
        LemmingScreen s = Player.fresh();
        Form form = Player.nameForm(s);
        // A name of only spaces is rejected: a different form is shown and playerName stays empty.
        Player.answer(form, "   ");
        Player.waitFor("the form again", () -> Player.midlet.display.getCurrent() instanceof Form
                && Player.midlet.display.getCurrent() != form);
        assertEquals("", s.playerName);
        Player.answer(Player.form(), "Rex");
        Player.waitFor("the pet screen", () -> Player.midlet.display.getCurrent() == s && s.scene == 0);
        assertEquals("Rex", s.playerName);
        // The name is in the record store, since a restart reads it back.
        assertEquals("Rex", Player.start().playerName);
    }

    @Test
    public void theLemmingGreetsByNameAndAsksQuestions() throws Exception {
        LemmingScreen s = Player.pet();
        // Pushing the blink timer far out keeps blinking from taking the idle moment, and
        // moodTimer 0 starts the next mood action at once; with every roll at 1 it becomes a
        // greeting in scene 2.
        s.nextBlinkTimer = 60000;
        Player.rolls(1);
        s.moodTimer = 0;
        Player.waitFor("a greeting", () -> s.scene == 2);
        assertTrue(text(s).contains("Rex"));

        LemmingScreen again = Player.pet();
        again.nextBlinkTimer = 60000;
        // The mode roll 0 asks a question, the question roll 1 picks the birth date.
        Player.rolls(0, 1);
        again.moodTimer = 0;
        Player.waitFor("a question", () -> again.scene == 3);
        Player.softLeft();
        Form form = Player.form();
        assertTrue(form.get(1) instanceof DateField);
        // Cancelling the date form leaves birthDate at 0 milliseconds.
        Player.command(form, Command.CANCEL);
        Player.waitFor("the pet screen", () -> Player.midlet.display.getCurrent() == again && again.scene == 0);
        assertEquals(0, again.birthDate.getTime());
    }

    @Test
    public void pettingSmilesKeepsNinetyFivePercentAndRaisesSkillFour() throws Exception {
        LemmingScreen s = Player.pet();
        // With roll 1, petting keeps 95 percent of shyness, so 800 becomes 760, and skill 4 rises
        // one whole unit from 10 to 11.
        s.shyness = 800;
        s.skillLevels[4] = 10 << 12;
        Player.rolls(1);
        Player.softRight();
        assertEquals(760, s.shyness);
        assertEquals(11 << 12, s.skillLevels[4]);
        assertEquals("smile", s.lemming.animNames[s.lemming.animIndex]);

        Player.waitFor("the smile to end", () -> s.lemming.isStill);
        // 95 percent of 210 is 199.5, which lands as 199; this petting also shows message 126 in
        // scene 4.
        s.shyness = 210;
        Player.softRight();
        assertEquals(199, s.shyness);
        assertEquals(LocalizedStrings.getString(126), s.statusText);
        assertEquals(4, s.scene);
    }

    @Test
    public void anIdleLemmingShowsItsMoods() throws Exception {
        LemmingScreen s = Player.pet();
        for (int i = 0; i < 5; i++) {
            s.skillLevels[i] = 50 << 12;
        }
        // Lowering skill 0 by 20, to 30, adds exactly one effect, hungry.
        s.adjustSkill(0, -20 << 12);
        assertEquals(1, s.activeEffects.size());
        assertEquals("hungry", s.activeEffects.elementAt(0));
        Player.rolls(0);
        s.nextBlinkTimer = 0;
        // Hungry plays its own sound with the thirsty animation.
        Player.waitFor("the thirsty animation", () -> "thirsty".equals(s.lemming.animNames[s.lemming.animIndex]));
        // In the expected total, skill 0 counts 30, skills 1 and 4 count 50, and skills 2 and 3
        // count 46 each.
        assertEquals(30 + 50 + 46 + 46 + 50, s.skillTotal);
        // The energy bar target scales the total out of 500 to the screen width less 4; for
        // example, 222 on a 176-pixel screen gives 222 * 172 / 500 = 76.
        assertEquals(s.skillTotal * (s.screenWidth - 4) / 500, Player.get(s, "targetEnergy"));
    }

    @Test
    public void everyMinuteTheSkillsFall() throws Exception {
        LemmingScreen s = Player.pet();
        for (int i = 0; i < 5; i++) {
            s.skillLevels[i] = 50 << 12;
        }
        // A minuteTimer of 0 makes the next frame run the minute step.
        s.minuteTimer = 0;
        Player.waitFor("a minute to pass", () -> s.skillLevels[2] < 49 << 12);
        assertTrue(s.skillLevels[0] < 50 << 12);
    }

    @Test
    public void timeAwayIsAppliedOnStartAndTwoDaysAtZeroEndInTheMemorial() throws Exception {
        LemmingScreen s = Player.pet();
        for (int i = 0; i < 5; i++) {
            s.skillLevels[i] = 50 << 12;
        }
        // Saving first gives editSave a record to rewrite.
        s.saveRecord("LAL", 0);
        long now = System.currentTimeMillis();
        // Moves the saved time ten minutes back and leaves every skill stamp as it was.
        editSave(now - 10 * 60000, -1);
        s = Player.restart();
        // Ten minutes away: skill 0 falls by 10 / 8 unit, skill 2 rises by ten.
        assertTrue(s.skillLevels[0] < 49 << 12);
        assertTrue(s.skillLevels[2] > 59 << 12);

        // Skills 0 and 1 are put at zero since 49 hours ago, past the two days that lead to the
        // memorial in scene 7.
        editSave(now, now - 49L * 60 * 60000);
        Player.start();
        Player.skipIntro();
        LemmingScreen dead = Player.screen;
        Player.waitFor("the memorial", () -> dead.scene == 7);
        // Entry 60 starts a new game in scene 6, with the name cleared and shyness back at 800.
        Player.menu(60);
        Player.waitFor("a new game", () -> dead.scene == 6);
        assertEquals("", dead.playerName);
        assertEquals(800, dead.shyness);
    }

    @Test
    public void eventsUnlockAtFiveDays() throws Exception {
        LemmingScreen s = Player.pet();
        s.eventLevel = 0;
        s.nextBlinkTimer = 60000;
        // The game is set five days and one minute old, just past the unlock, so eventLevel goes
        // from 0 to 1 and the message names salts[0].
        s.gameStartTime = System.currentTimeMillis() - 5L * 24 * 60 * 60000 - 60000;
        Player.waitFor("the event message", () -> s.eventLevel == 1 && s.scene == 4);
        assertTrue(s.statusText.contains(LocalizedStrings.getString(135, LemmingScreen.salts[0])));
        assertEquals(1, Player.start().eventLevel);
    }

    @Test
    public void hidingTheCanvasPausesWithAMenuAndShowingResumes() throws Exception {
        LemmingScreen s = Player.pet();
        // Hiding the canvas pauses the MIDlet and opens the stage 7 menu, and soft-left then
        // returns to the pet.
        s.hideNotify();
        assertTrue(Player.midlet.paused);
        assertEquals(7, s.stage);
        s.showNotify();
        assertFalse(Player.midlet.paused);
        Player.softLeft();
        Player.waitFor("the pet screen", () -> s.stage == 0 && s.scene == 0);
    }

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        LemmingScreen s = Player.pet();
        // Entries 70 and 62 lead to the main menu, menuId 0; food is changed only afterwards, so
        // the restart checks the save made on exit.
        Player.menu(70, 62);
        Player.waitFor("the main menu", () -> s.stage == 7 && Player.get(s, "menuId").equals(0));
        s.food = 33;
        Player.pick(70);
        Player.pick(85);
        // The game thread field becomes null once the game has ended.
        Player.waitFor("the end", () -> Player.get(GameCanvas.class, s, "thread") == null);
        assertEquals(33, Player.start().food);

        // Closed by the phone while a form hides the canvas, the game's thread ends too.
        LemmingScreen asking = Player.fresh();
        Player.nameForm(asking);
        Thread game = (Thread) Player.get(GameCanvas.class, asking, "thread");
        // The exit comes only once the game thread is blocked on the canvas lock behind the form,
        // and the thread must still terminate.
        Player.waitFor("the game to wait for a paint", () -> Player.waitsFor(game, Player.get(GameCanvas.class, asking, "lock")));
        Player.midlet.exit();
        Player.waitFor("the game thread to end", () -> game.getState() == Thread.State.TERMINATED);
    }

    @Test
    public void theSavedGameIsRestoredWithoutANamePrompt() throws Exception {
        LemmingScreen s = Player.pet();
        s.food = 21;
        s.trustLevels[1] = 120;
        s.skillLevels[3] = 77 << 12;
        s.soundPlayer.setEnabled(false);
        s.saveRecord("LAL", 0);
        LemmingScreen again = Player.restart();
        assertNotSame(s, again);
        assertEquals("Rex", again.playerName);
        assertEquals(21, again.food);
        assertEquals(120, again.trustLevels[1]);
        // The check is at least 76 rather than 77, because time passing between save and restart
        // can lower the skill slightly.
        assertTrue(again.skillLevels[3] >> 12 >= 76);
        assertFalse(again.soundPlayer.enabled);
    }

    static String text(LemmingScreen s) {
        StringBuffer all = new StringBuffer();
        Vector items = (Vector) Player.get(s, "menuItems");
        for (int i = 0; i < items.size(); i++) {
            all.append(items.elementAt(i));
        }
        return all.toString();
    }

    /** Rewrites the saved time in LAL0 and, unless zeroSince is -1, puts skills 0 and 1 at zero since then. */
    static void editSave(long savedAt, long zeroSince) throws Exception {
        // The record is read and written in one fixed order: three UTF strings, a long copied as
        // is, the saved time, five pairs of skill level and zero-since stamp, and then the
        // remaining bytes unchanged.
        RecordStore rs = RecordStore.openRecordStore("LAL0", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 3; i++) {
            out.writeUTF(in.readUTF());
        }
        out.writeLong(in.readLong());
        // The old saved time is read and dropped, so savedAt takes its place.
        in.readLong();
        out.writeLong(savedAt);
        for (int i = 0; i < 5; i++) {
            int level = in.readInt();
            long stamp = in.readLong();
            // Only skills 0 and 1 are zeroed, and only when zeroSince is not -1.
            boolean zero = i < 2 && zeroSince != -1;
            out.writeInt(zero ? 0 : level);
            out.writeLong(zero ? zeroSince : stamp);
        }
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        out.write(rest);
        byte[] data = bytes.toByteArray();
        // Record 1 is overwritten in place, so the next start reads the edited save.
        rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }
}
