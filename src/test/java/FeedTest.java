/*
 * Drives the Feed menu and checks what feeding does to the LemmingScreen: the food cost, the skill
 * changes, the eat, full and refuse animations, the too-little-food message, the pantry refill and
 * the choice shown after a refusal. Each test calls feedMenu, which restores the saved pet, sets
 * shyness and food directly, opens menu entry 76, waits for stage 1 and steps right onto the first
 * item.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class FeedTest {
    /** Opens Feed and moves to the first item. */
    static LemmingScreen feedMenu(int shyness, int food) throws Exception {
        LemmingScreen s = Player.pet();
        s.shyness = shyness;
        s.food = food;
        Player.menu(76);
        Player.waitFor("the food picker", () -> s.stage == 1);
        Player.press(Canvas.RIGHT);
        return s;
    }

    @Test
    public void feedingCostsFoodChangesSkillsAndEats() throws Exception {
        LemmingScreen s = feedMenu(0, 50);
        for (int i = 0; i < 5; i++) {
            // Skills are fixed point with 12 fraction bits, so 50 << 12 is level 50, and the
            // asserts shift right by 12 to compare whole levels.
            s.skillLevels[i] = 50 << 12;
        }
        assertEquals(LocalizedStrings.getString(47), s.leftLabel);
        Player.softLeft();
        // Feeding from 50 food leaves 47, so this item costs three, and skills 0 and 3 each rise
        // from 50 to 52.
        assertEquals(47, s.food);
        assertEquals(52, s.skillLevels[0] >> 12);
        assertEquals(52, s.skillLevels[3] >> 12);
        assertEquals("eat", s.lemming.animNames[s.lemming.animIndex]);
        Player.waitFor("the full lemming", () -> "full".equals(s.lemming.animNames[s.lemming.animIndex]));
    }

    @Test
    public void tooLittleFoodShowsAMessageAndAnEmptyPantryIsRefilled() throws Exception {
        LemmingScreen s = feedMenu(0, 1);
        Player.softLeft();
        assertEquals(LocalizedStrings.getString(130), s.statusText);
        assertEquals(1, s.food);
        // The message panel is big enough to show every line of it.
        assertEquals(((java.util.Vector) Player.get(s, "menuItems")).size(), Player.get(s, "visibleItems"));

        LemmingScreen again = feedMenu(300, 3);
        // With every roll at 999 the shy lemming eats, so all three food are spent and the empty
        // pantry is refilled to 15 with message 131.
        Player.rolls(999);
        Player.softLeft();
        Player.waitFor("the refill and its message", () -> again.food == 15
                && LocalizedStrings.getString(131).equals(again.statusText));
    }

    @Test
    public void aRefusalOffersTheItemAgainOrTheBox() throws Exception {
        LemmingScreen s = feedMenu(1000, 50);
        Player.softLeft();
        assertEquals(50, s.food);
        assertEquals("refuse", s.lemming.animNames[s.lemming.animIndex]);
        // Scene 5 is the choice between offering the item again and the box.
        Player.waitFor("the choice", () -> s.scene == 5);

        // First choice: the item again, refused again.
        Player.softLeft();
        assertEquals("refuse", s.lemming.animNames[s.lemming.animIndex]);
        Player.waitFor("the choice", () -> s.scene == 5);

        // Second choice: the box; the bar rises, fire lifts it and shyness drops.
        Player.press(Canvas.DOWN);
        Player.softLeft();
        assertEquals(1, s.scene);
        // The bar is up once groundY has reached energyCounter and cursorPos has passed 1500, and
        // only then does the soft-left fire lift the box.
        Player.waitFor("the bar up", () -> s.groundY == (Integer) Player.get(s, "energyCounter")
                && (Integer) Player.get(s, "cursorPos") > 1500);
        Player.softLeft();
        Player.waitFor("the pet screen", () -> s.scene == 0);
        // Shyness falls from 1000, but by no more than 300.
        assertTrue(s.shyness < 1000);
        assertTrue(s.shyness >= 700);
    }
}
