/*
 * Plays the two mini games reached from the Play menu and checks their states, rewards and pause
 * menu by reading fields of the screen's subScreen. play restores the saved pet with low shyness,
 * opens menu 67 and game 58 + tab, sets every roll to 999 and waits for stage 5. game reads one
 * field of the running subScreen, and waitForState polls its state for up to 30 seconds. Each test
 * steps from READY to PLAYING with soft-left, then follows the game to OUTCOME, FINISHED or
 * CHOOSING.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class MiniGameTest {
    /**
     * The constants are bytes so that they box to Byte, which equals the boxed state field; int
     * constants would box to Integer and never match.
     */
    static final byte READY = 0, PLAYING = 1, OUTCOME = 2, FINISHED = 3, CHOOSING = 4, MENU = 5;

    /** Opens Play, picks game 58 + tab and plays it past the refusal roll. */
    static LemmingScreen play(int tab) throws Exception {
        LemmingScreen s = Player.pet();
        s.shyness = 100;
        Player.menu(67, 58 + tab);
        Player.rolls(999);
        Player.pick(69);
        Player.waitFor("the game", () -> s.stage == 5);
        return s;
    }

    static Object game(String field) {
        // The running game is looked up afresh on every call, so it follows the screen that Player
        // last started.
        return Player.get(Player.get(Player.screen, "subScreen"), field);
    }

    static void waitForState(byte state) {
        // The timeout is 30 seconds rather than the default 10, because a timed round can outlast
        // 10 seconds.
        Player.waitFor("game state " + state, () -> game("state").equals(state), 30000);
    }

    @Test
    public void playIsOfferedOnlyToATrustingLemmingWithHelpAndARefusalRoll() throws Exception {
        LemmingScreen s = Player.pet();
        // At shyness 800, menu entry 68 only shows message 124 instead of offering play.
        s.shyness = 800;
        Player.menu(68);
        assertEquals(LocalizedStrings.getString(124), s.statusText);

        s = Player.pet();
        s.shyness = 100;
        // Entry 54 after game 59 sets status text 54 and shows a text that begins like string 19;
        // soft-right leaves it, and 69 is then picked from the menu.
        Player.menu(67, 59, 54);
        assertEquals(LocalizedStrings.getString(54), s.statusText);
        assertTrue(PetScreenTest.text(s).startsWith(LocalizedStrings.getString(19).substring(0, 10)));
        Player.softRight();
        // A roll of 0 makes the lemming refuse, the opposite of the 999 used in play, so stage
        // goes back to 0 with the refuse animation.
        Player.rolls(0);
        Player.pick(69);
        LemmingScreen refused = s;
        Player.waitFor("the refusal", () -> refused.stage == 0 && "refuse".equals(refused.lemming.animNames[refused.lemming.animIndex]));
    }

    @Test
    public void theCodeGameBlanksTypedDigitsAndPaysSixWhenTimeRunsOutWhileSweating() throws Exception {
        LemmingScreen s = play(0);
        int food = s.food;
        int trust = s.trustLevels[0];
        assertEquals(READY, game("state"));
        Player.softLeft();
        waitForState(PLAYING);
        // The code to repeat here is 999: each matching digit blanks one place with a dot, a wrong
        // digit such as '1' changes nothing, and the full code shows again after the last digit.
        assertEquals("999", game("sequence"));
        Player.key('9');
        assertEquals(".99", game("sequence"));
        Player.key('1');
        assertEquals(".99", game("sequence"));
        Player.key('9');
        Player.key('9');
        assertEquals("999", game("sequence"));
        assertEquals("sweating", s.lemming.animNames[s.lemming.animIndex]);
        // No further key is pressed, so time runs out while the lemming is sweating; that pays 6
        // food and adds 12 to trust 0.
        waitForState(OUTCOME);
        waitForState(CHOOSING);
        assertEquals((byte) 6, game("amount"));
        assertEquals(food + 6, s.food);
        assertEquals(trust + 12, s.trustLevels[0]);
        // Restarting from the record store shows that the reward was saved.
        assertEquals(food + 6, Player.start().food);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundAndQuits() throws Exception {
        LemmingScreen s = play(0);
        Player.softLeft();
        waitForState(PLAYING);
        // The phone hiding the game opens the pause menu; resume goes on.
        s.hideNotify();
        s.showNotify();
        assertEquals(MENU, game("state"));
        Player.softLeft();
        assertEquals(PLAYING, game("state"));

        boolean sound = s.soundPlayer.enabled;
        // Soft-right and DOWN select the second pause entry, which toggles sound; its label
        // becomes string 80 when sound was on and 81 when it was off.
        Player.softRight();
        Player.press(Canvas.DOWN);
        Player.softLeft();
        assertEquals(!sound, s.soundPlayer.enabled);
        assertEquals(LocalizedStrings.getString(sound ? 80 : 81), ((String[]) game("menuItems"))[1]);
        Player.press(Canvas.DOWN);
        Player.softLeft();
        Player.waitFor("the pet screen", () -> s.stage == 0);
        // The sound setting survives a restart.
        assertEquals(!sound, Player.start().soundPlayer.enabled);
    }

    @Test
    public void theJetpackClimbsOnThreeChargesAndPaysByHeight() throws Exception {
        LemmingScreen s = play(1);
        int food = s.food;
        Player.softLeft();
        waitForState(PLAYING);
        // Each soft-left burns one charge of fuel; the loop waits for the flame to finish and for
        // phase to leave 2 before pressing again, so no press lands during a burn.
        while ((Byte) game("fuel") > 0) {
            Player.softLeft();
            Player.waitFor("the flame to burn out", () -> ((GridAnimation) game("flame")).finished
                    && (Integer) game("phase") != 2, 30000);
        }
        waitForState(FINISHED);
        // score has 10 fraction bits, so the height is its whole part.
        int height = (Integer) game("score") >> 10;
        assertTrue(height > 0);
        Player.waitFor("the best height", () -> s.bestScore == height);
        Player.softLeft();
        waitForState(CHOOSING);
        // The reward tiers are 10 above 2000, 6 above 1800 and 3 above 1500, else nothing; for
        // example, a height of 1900 pays 6.
        int reward = height > 2000 ? 10 : height > 1800 ? 6 : height > 1500 ? 3 : 0;
        assertEquals((byte) reward, game("amount"));
        assertEquals(food + reward, s.food);

        // Play again starts at the next tier; quitting leads back to the pet.
        Player.softLeft();
        // Playing again returns to READY with levelIndex 1, the next tier.
        assertEquals(READY, game("state"));
        assertEquals(1, game("levelIndex"));
    }
}
