/*
 * Calls LemmingScreen helpers, LocalizedStrings and SoundPlayer directly and checks the numbers
 * they return.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, checked on a started game that the phone has paused. */
public class RulesTest {
    static LemmingScreen paused() throws Exception {
        LemmingScreen s = Player.pet();
        // Hiding the canvas pauses the game loop, so frames do not change fields while a test sets
        // and reads them.
        s.hideNotify();
        return s;
    }

    @Test
    public void stringsFillTheirPlaceholdersInOrderAndReadLongTextsAgain() {
        assertEquals(LocalizedStrings.getString(12, 1500, 3), LocalizedStrings.getString(12, 1500, 3));
        assertFalse(LocalizedStrings.getString(12, 1500, 3).contains("%"));
        // Placeholders are filled in order, so 1500 appears before 3.
        assertTrue(LocalizedStrings.getString(12, 1500, 3).indexOf("1500") < LocalizedStrings.getString(12, 1500, 3).indexOf('3'));
        // Only the first occurrence of the placeholder is replaced.
        assertEquals("a x %1", LocalizedStrings.replaceFirst("a %1 %1", "%1", "x"));
        String help = LocalizedStrings.getString(20);
        assertTrue(help.length() >= 20);
        // Reading the long text a second time gives the same string.
        assertEquals(help, LocalizedStrings.getString(20));
        assertEquals("Err", LocalizedStrings.getString(154));
    }

    @Test
    public void soundDataIsFoundByNameAtItsOffset() {
        SoundPlayer player = new SoundPlayer();
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, player.readSoundData("pos"));
        assertArrayEquals(new byte[] { 16, 16, 16, 16 }, player.readSoundData("relfail"));
        // addSound returns indices in the order sounds were added, 0 then 1.
        assertEquals(0, player.addSound("neg", 0));
        assertEquals(1, player.addSound("mgok", 0));
        // A name that is not in the file gives -1, which plays nothing.
        assertEquals(-1, player.addSound("none", 0));
        player.playSound(-1);
    }

    @Test
    public void textWrapsAfterBreakCharactersAndAtNewlines() throws Exception {
        LemmingScreen s = paused();
        int width = s.font.stringWidth("aaaa bbbb");
        // The width fits "aaaa bbbb" exactly, so the third word moves to a second line.
        Vector lines = s.wrapText("aaaa bbbb cccc", width);
        assertEquals(2, lines.size());
        assertEquals("cccc", lines.elementAt(1));
        lines = s.wrapText("ab\ncd", width);
        assertEquals("ab", lines.elementAt(0));
        assertEquals("cd", lines.elementAt(1));
        assertEquals(1, s.wrapText("aaaa", width).size());
    }

    @Test
    public void skillsClampSpillOverAndStampTheirTimeAtZero() throws Exception {
        LemmingScreen s = paused();
        for (int i = 0; i < 5; i++) {
            s.skillLevels[i] = 50 << 12;
            s.zeroSinceTimes[i] = -1;
        }
        s.adjustSkill(0, 5 << 12);
        assertEquals(55 << 12, s.skillLevels[0]);
        // Raising skill 0 by 5 also raises skill 2 by 4095 raw, just under one unit, while skill 1
        // stays unchanged.
        assertEquals((50 << 12) + 4095, s.skillLevels[2]);
        assertEquals(50 << 12, s.skillLevels[1]);

        s.adjustSkill(4, 80 << 12);
        // Levels clamp to 0..100 units; reaching zero stamps the time, and rising above zero
        // resets the stamp to -1.
        assertEquals(100 << 12, s.skillLevels[4]);
        s.adjustSkill(1, -60 << 12);
        assertEquals(0, s.skillLevels[1]);
        assertTrue(s.zeroSinceTimes[1] > 0);
        s.adjustSkill(1, 1 << 12);
        assertEquals(-1, s.zeroSinceTimes[1]);

        // Eleven hours away: energy fills up and lifts health to the top before health's own
        // loss of 660 * 204 / 4096 units.
        s.applyMoodDelta(660, false);
        assertEquals(100 << 12, s.skillLevels[2]);
        assertEquals((100 << 12) - 660 * 204, s.skillLevels[3]);
    }

    @Test
    public void repeatedActionsWeakenAndRefusalsFollowShyness() throws Exception {
        LemmingScreen s = paused();
        Player.rolls(999);
        s.shyness = 0;
        int[] codes = new int[8];
        for (int i = 0; i < 8; i++) {
            codes[i] = s.evaluateAction(9);
        }
        // With rolls at 999 and shyness 0 there is no refusal; the code for action 9 weakens to 2
        // at the fifth repeat and to 3 at the eighth.
        assertArrayEquals(new int[] { 0, 0, 0, 0, 2, 2, 2, 3 }, codes);
        assertEquals(8, s.countRecent(9, 60000));
        // countRecent counts uses within the window in milliseconds, so a window of -1 counts
        // none.
        assertEquals(0, s.countRecent(9, -1));
        s.shyness = 1000;
        assertEquals(1, s.evaluateAction(9));
        // At shyness 1000 the result is a refusal (1), and the count stays at 8.
        assertEquals(8, s.countRecent(9, 60000));
    }

    @Test
    public void trustBandsFollowTheThresholds() throws Exception {
        LemmingScreen s = paused();
        // The pairs show the band edges: 99 gives 0 and 100 gives 1, while 1999 gives 4 and 2000
        // gives 5.
        int[] trust = { 0, 99, 100, 650, 1999, 2000, 9999 };
        int[] band = { 0, 0, 1, 3, 4, 5, 6 };
        for (int i = 0; i < trust.length; i++) {
            s.trustLevels[0] = trust[i];
            s.updateScoreBand();
            assertEquals(trust[i] + " trust", band[i], Player.get(s, "scoreBand"));
        }
    }

    @Test
    public void releaseNamesTheFirstUnmetCondition() throws Exception {
        LemmingScreen s = paused();
        for (int i = 0; i < 5; i++) {
            s.skillLevels[i] = 75 << 12;
        }
        s.trustLevels[0] = 901;
        s.trustLevels[1] = 900;
        s.gameStartTime = System.currentTimeMillis() - 29L * 24 * 60 * 60000;
        // pickWarning reports skills first (75 is too low, 76 passes), then trust 1 at 900, then
        // the age of 29 days against 30; at 31 days it returns null.
        assertEquals(LocalizedStrings.getString(104, 75), s.pickWarning());
        s.skillLevels[0] = s.skillLevels[1] = s.skillLevels[2] = s.skillLevels[3] = s.skillLevels[4] = 76 << 12;
        assertEquals(LocalizedStrings.getString(105, 2), s.pickWarning());
        s.trustLevels[1] = 901;
        assertEquals(LocalizedStrings.getString(103, 30), s.pickWarning());
        s.gameStartTime -= 2L * 24 * 60 * 60000;
        assertNull(s.pickWarning());
    }

    @Test
    public void theKeyCodeIsMadeForShortAndLongNames() throws Exception {
        LemmingScreen s = paused();
        String[] names = { "A", "Rex", "Lemmings" };
        String[] codes = new String[3];
        for (int i = 0; i < 3; i++) {
            s.playerName = names[i];
            codes[i] = s.makeReleaseCode();
            assertNotNull(names[i], codes[i]);
        }
        // The code grows longer with the name: 1, 3 and 8 letters give strictly increasing
        // lengths.
        assertTrue(codes[0].length() < codes[1].length() && codes[1].length() < codes[2].length());
    }

    @Test
    public void onlyTheResourcesThatChangeAreLoadedOrDropped() throws Exception {
        LemmingScreen s = paused();
        // Going from set 20 to set 6 keeps the same lemming instance, loads confirmImage and drops
        // itemSprites; a mask of 0 then drops them all.
        s.setResources(20);
        AnimatedSprite lemming = s.lemming;
        assertNotNull(Player.get(s, "itemSprites"));
        s.setResources(6);
        assertSame(lemming, s.lemming);
        assertNotNull(s.confirmImage);
        assertNull(Player.get(s, "itemSprites"));
        s.setResourceMask(0, true);
        assertNull(s.lemming);
        assertNull(s.confirmImage);
    }
}
