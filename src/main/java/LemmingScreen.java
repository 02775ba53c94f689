/*
 * Runs a virtual-pet game on a MIDP canvas. It shows a two-image intro, then a pet screen whose
 * stage field selects one page: the pet view, an item picker, status bars, trust ranks, unlock
 * texts, an embedded SubScreen, a release flow or a list menu. update reads the pressedKeys
 * bitmask and advances timers and state for the current stage, and paintSoftKeys draws that stage
 * from the fields update left behind, so both depend on the same stage, scene, subStage,
 * cursorPos, menuItems and visibleItems. Pet state is held as fixed-point skill levels (units
 * shifted left by 12), trust levels, food and shyness; adjustSkill changes it, and readState and
 * writeState persist it in one fixed field order. setResourceMask loads and drops images and the
 * lemming sprite by bit mask, and setMode needs the lemming loaded because it drives that sprite.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements CommandListener for the name and date Forms that showMenu builds for menus 9 and 10;
 * commandAction reads the field each form holds at item 1.
 */
public final class LemmingScreen extends GameCanvas implements CommandListener
{
	/**
	 * Screen indexes passed to setNextScreen, loadScreen and unloadScreen and compared with
	 * currentScreen in update and paintSoftKeys.
	 */
	private static final int LALScreen_Intro = 0;
	private static final int LALScreen_Pet = 1;

	/**
	 * Values of scene, the sub-mode of stage 0. setMode assigns it and loads what each mode draws,
	 * and both update and paintSoftKeys switch on it.
	 */
	private static final int GAME_NORMAL = 0;
	private static final int GAME_BOX = 1;
	private static final int GAME_GREETING = 2;
	private static final int GAME_QUESTION = 3;
	private static final int GAME_LIST = 4;
	private static final int GAME_GIVE = 5;
	private static final int GAME_ARRIVAL = 6;
	private static final int GAME_MEMORIAL = 7;

	/**
	 * Static, but each constructor resets it to screenHeight - 6, so a 160-pixel screen gives 154.
	 * The lemming stands on it, the GAME_GIVE and list panels are centered above it, and the box
	 * bar rises to it.
	 */
	public static int groundY = 24;

	public int topBarHeight;

	/**
	 * Cap on the middle rows of list panels. The constructor lowers it to the row count the screen
	 * fits, and setVisibleRows never goes above it.
	 */
	public int maxVisibleRows = 5;

	/**
	 * itemRows[i] is how many text lines fit in a panel of i + 1 middle rows, and itemOffsets[i]
	 * is the y offset that centers those lines. Both are filled once in the constructor and read
	 * with visibleRowCount - 1.
	 */
	public int[] itemRows;
	public int[] itemOffsets;

	/**
	 * defaultRows is the line count of the speech bubble, and menuRowIndex is the bubble's text
	 * offset below its top edge.
	 */
	public int defaultRows;
	public int menuRowIndex;
	public int panelWidth;
	public int panelHeight;
	public int panelX;
	/**
	 * Tail geometry for the speech bubble, set per known screen size in the constructor; other
	 * sizes keep 0.
	 */
	public int tailOffset;
	public int tailWidth;

	/**
	 * Background color per intro image, indexed by introIndex.
	 */
	public static final int[] introColors = { 0xffffff, 0x3399fe };

	/**
	 * Per-minute skill changes in fixed point, applied through applyMoodDelta: the down table for
	 * each live minute, the up table for minutes that passed while the game was closed. The tables
	 * differ only at skill 2, where 4096 is one whole unit; -512 is an eighth of a unit.
	 */
	public static final int[] moodDeltaDown = { -512, -512, -4096, -204, -204 };
	public static final int[] moodDeltaUp = { -512, -512, 4096, -204, -204 };
	public int itemWidth;
	public int itemHeight;
	public int menuY;

	/**
	 * Looked up by trust index. It picks text 150 + value in the release message and fills the low
	 * nibble of one release-code entry.
	 */
	public static final int[] codeValues = { 0, 1 };
	/**
	 * Lower bounds of the seven rank bands. updateScoreBand picks the highest band whose bound
	 * does not exceed the selected trust level, and band 6 has no next band.
	 */
	public static final int[] scoreThresholds = { 0, 100, 200, 500, 1000, 2000, 9999 };
	/**
	 * Food cost per item. The same index selects the actionEffects row, description text 31 +
	 * index, name text 21 + index and the item sprite cell.
	 */
	public static final int[] itemCosts = { 3, 6, 15, 3, 6, 15, 3, 10, 75, 75 };

	/**
	 * Per item, (skill, units) pairs applied in order through adjustSkill after << 12. Example:
	 * row 1 gives +5 to skill 0, +5 to skill 3 and -1 to skill 4. The row index matches
	 * itemCosts.
	 */
	public static final int[][] actionEffects = {
			{ 0, 2, 3, 2 },
			{ 0, 5, 3, 5, 4, -1 },
			{ 0, 15, 3, 15 },
			{ 1, 2, 3, 2 },
			{ 1, 5, 3, 5, 4, -1 },
			{ 1, 15, 3, 15 },
			{ 0, 5, 3, -5, 4, 5 },
			{ 4, 10, 3, 25 },
			{ 1, 100, 3, -5, 4, 5, 2, 5 },
			{ 0, 100, 3, 25, 4, 10 } };

	/**
	 * headerHeight equals rowsHeight(1), the height of a one-row panel. iconX is the left edge of
	 * the centered panel, where the side arrows sit.
	 */
	public int headerHeight;
	public int iconX;
	/**
	 * Starts as a percentage of the width and is replaced by pixels in the constructor; a width of
	 * 128 gives 102.
	 */
	public int panelPercent = 80;
	public int barX;
	public int skyHeight;

	/**
	 * Animation names handed to the lemming sprite; eatActions has one entry per item.
	 */
	public static final String[] blinkAction = { "blink" };
	public static final String[] refuseAction = { "refuse" };
	public static final String[] eatActions = { "eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat", "eat" };

	/**
	 * moodTexts[skill][0] names the moods added when that skill is above 70 units, and [1] names
	 * those added below 40. An empty array adds nothing.
	 */
	public static final String[][][] moodTexts = {
			{ { "full" }, { "hungry" } },
			{ {}, { "thirsty" } },
			{ {}, { "yawn" } },
			{ {}, { "sick" } },
			{ { "smile" }, { "cry" } } };

	/**
	 * Pixel offsets for the bouncing arrows, stepped once per pet-screen update and wrapping after
	 * eight frames.
	 */
	public static final int[] arrowBounce = { 0, 0, 1, 2, 3, 3, 2, 1 };

	/**
	 * moodMatrix[a][b] divided by 4096 is the share of a change to skill a that adjustSkill also
	 * applies to skill b; 819 passes about a fifth and 1024 a quarter. The diagonal is never read,
	 * because adjustSkill skips the skill being changed.
	 */
	public static final int[][] moodMatrix = {
			{ 88, 0, 3276 / 4, 3276 / 4, 0 },
			{ 0, 88, 0, 3276 / 4, 0 },
			{ 0, 0, 88, 3276 / 4, 0 },
			{ 0, 0, 0, 88, 4096 / 4 },
			{ 0, 0, 0, 0, 88 } };

	/**
	 * Days of play after which event levels 0, 1 and 2 unlock. They are long, so the millisecond
	 * products built from them in advanceSprite are computed in long.
	 */
	public static final long[] eventDelays = { 5, 25, 60 };
	/**
	 * One entry per event level, passed as the argument of text 135 + level.
	 */
	public static final String[] salts = { "df34hkj", "bc3h487d", "nc837gf" };

	/**
	 * 64 symbols, indexed by the 6-bit groups that encodeChars cuts from the release data.
	 */
	public static final char[] encodingAlphabet = {
			'H', 'M', '5', 'y', 'm', 'r', 's',
			'k', 'a', 'K', 'G', '#', 'Y', 'd', '&',
			'E', '?', 'q', '1', '2', '+', 'Q', '9', 'R', 'f', 'N',
			'-', 'e', '3', '6', 'W', 'x', 'h', 'u', 'i', 'J', '$', 'j', 'A', '4',
			'X', 'U', 'c', 't', 'n', 'T', 'V', 'P', '7', 'p', 'w', 'g', '8', 'F', 'D',
			'L', 'b', '*', '!', 'C', 'v', 'S', '=', '%' };

	/**
	 * Sound ids returned by soundPlayer.addSound in loadSounds and passed to playSound.
	 */
	private int thirstyId;
	private int negativeResultId;
	private int positiveResultId;
	private int yawnId;
	private int sickId;
	private int cryId;
	private int yippeeId;
	private int hungryId;

	/**
	 * App version, or "0.0.0" when the property is missing or empty. It is written first in each
	 * save, and readState rejects a save whose first string differs.
	 */
	private String version;

	/**
	 * Number of unlocked events, 0 to 3. advanceSprite raises it, and it limits what showEvent and
	 * the event header reveal.
	 */
	public int eventLevel;

	/**
	 * Five skills in fixed point (units << 12), kept between 0 and 409600 by adjustSkill.
	 */
	public int[] skillLevels = new int[5];

	/**
	 * Two trust scores, raised through addFood and ranked against scoreThresholds; pickWarning and
	 * pickBestTrust read them for the release.
	 */
	public int[] trustLevels = new int[2];

	/**
	 * Per skill, -1 while the skill is above zero; otherwise the time in milliseconds at which it
	 * first reached zero.
	 */
	public long[] zeroSinceTimes = new long[5];

	public Image faceImage;

	public Image topImage;
	public Image middleImage;
	public Image bottomImage;
	public Image skyImage;
	public Image confirmImage;

	public Image horizontalBar;
	public Image verticalBar;

	/**
	 * The last ten actions passed to recordAction, oldest first, with actionCount entries in use.
	 */
	public int[] actionTypes = new int[10];
	public long[] actionTimes = new long[10];
	public int actionCount;

	/**
	 * playerName stays empty until the name form is answered, and on load newPlayer is derived
	 * from that. A birthDate with time 0 counts as unset.
	 */
	public String playerName;
	public String secondaryName;
	/**
	 * Text shown by GAME_LIST panels and as the header of stage 7 menus. Some checks compare it
	 * with a localized string to tell which message is up.
	 */
	public String statusText;
	public String language;
	public Date birthDate;

	/**
	 * Save time restored by readState. resetGame sets it to 0, which makes loadScreen skip the
	 * catch-up for elapsed minutes.
	 */
	private long startTime;

	/**
	 * menuId is the menu last built by showMenu, tabIndex the mini-game tab chosen in menu 1,
	 * lastAction the last action handed to evaluateAction, and subMenuIndex the chosen greeting or
	 * question text.
	 */
	private int menuId;
	private int tabIndex;
	private int lastAction;
	private int subMenuIndex;

	/**
	 * Lines or entries drawn by drawTextLines and bounded by the scroll checks in update;
	 * clearMenu sets it to null.
	 */
	private Vector menuItems;

	/**
	 * Shared countdown in milliseconds whose meaning depends on scene: bubble lifetime, lamp
	 * blink, arrival delay or list label delay.
	 */
	private int timer;
	private int panelY;

	/**
	 * visibleItems is how many lines of menuItems fit on screen; visibleRowCount is the middle-row
	 * count of the current panel.
	 */
	private int visibleItems;
	private int visibleRowCount;

	public int minuteTimer;

	/**
	 * stage selects the pet-screen page in update and paintSoftKeys, from 0 for the pet view to 7
	 * for menus; scene selects the sub-mode within page 0.
	 */
	public int scene;

	/**
	 * Target page and two text ids that menu 13 turns into a text page on the next update.
	 */
	public int menuTarget;
	public int resultTextA;
	public int resultTextB;
	public int food;
	public int skillTotal;
	public int stage;
	/**
	 * Starts at 800 and only shrinks, through scaleShyness. evaluateAction refuses when
	 * randomBelow(1000) falls under it, and a value of 200 or less unlocks more items and menu
	 * entries.
	 */
	public int shyness;
	public int moodTimer;
	public int nextBlinkTimer;

	/**
	 * targetEnergy is the bar length derived from skillTotal; energyDisplay is the drawn length,
	 * which update moves toward it.
	 */
	private int targetEnergy;
	private int energyDisplay;
	private int barWidth;
	private int frameCounter;
	/**
	 * itemIndex is the picker position in stage 1 and the highlighted entry in stage 7 lists.
	 */
	private int itemIndex;
	private int selectedSkill;
	private int scoreBand;
	private int skillCount;
	private int arrowFrame;
	/**
	 * Overloaded by context: the first visible line in scrolling views, -1 for the cost line in
	 * the picker, the chosen option in two-option screens, and the held milliseconds in GAME_BOX.
	 */
	private int cursorPos;
	private int eventPage;
	private int[] skillOrder = new int[2];

	/**
	 * Mood names built by rebuildMoods from the skill levels; playMood picks one of them at
	 * random.
	 */
	public Vector activeEffects;

	public AnimatedSprite lemming;

	private SubScreen subScreen;
	private Image[] introImages;

	private int introIndex;
	private int introTimer;
	/**
	 * energyCounter is the vertical position of the confirm bar in GAME_BOX and GAME_ARRIVAL;
	 * loadedResources is the resource bit mask currently loaded.
	 */
	private int energyCounter;
	private int loadedResources;

	private int idleCounter;
	/**
	 * subStage is the step within stages 2, 3 and 6; setScene resets it to 0.
	 */
	private int subStage;
	private int targetIndex;

	private int memorialColor;

	private GridAnimation itemSprites;
	private GridAnimation skillSprites;

	public long gameStartTime;
	public int gamesPlayed;
	public int bestScore;

	/**
	 * Cloud positions and speeds in fixed point (<< 12), plus the image index per cloud, built by
	 * initBackground.
	 */
	private int[] cloudX;
	private int[] cloudY;
	private int[] cloudSpeed;
	private byte[] cloudFrame;

	public Image[] cloudImages = new Image[1];

	public int pixelWidth;
	public GridAnimation arrowImages;

	/**
	 * done is set by markDone and ends the SubScreen on the next update. allowNegative forces
	 * refusals until GAME_LIST clears it. sadNoticed makes the question mode give way to
	 * greetings.
	 */
	private boolean done;
	private boolean newPlayer;
	private boolean allowNegative;
	private boolean boxClosed;
	private boolean dying;
	private boolean sadNoticed;
	private boolean showIntro;

	/**
	 * Tile map: mapData holds mapWidth × mapHeight tile bytes row by row, drawn from tileSheet
	 * with the view at viewX, viewY.
	 */
	private byte mapData[];
	public short mapWidth, mapHeight;
	public int viewX, viewY;
	private short viewWidth, viewHeight;
	private short tileWidth, tileHeight;
	private GridAnimation tileSheet;

	/**
	 * Builds the layout from the screen size and images, then loads the saved game or creates and
	 * saves a new one.
	 */
	public LemmingScreen(LoveALemmingMidlet midlet, int width, int height) {
		super(midlet, width, height);
		System.gc();
		setNextScreen(LALScreen_Intro);
		activeEffects = new Vector();
		// Any IOException is swallowed, leaving that image null.
		try {
			faceImage = Image.createImage("/e.png");
			topImage = Image.createImage("/bpt.png");
			middleImage = Image.createImage("/bpm.png");
			bottomImage = Image.createImage("/bpb.png");
			skyImage = Image.createImage("/sk.png");
			skyHeight = skyImage.getHeight();
			arrowImages = new GridAnimation(
					Image.createImage("/a.png"),
					12, 11);
		} catch (IOException e) {
		}

		// The number of rows that fit the full height sizes the itemRows and itemOffsets tables.
		int rowCount = countRows(screenHeight);
		itemRows = new int[rowCount];
		itemOffsets = new int[rowCount];

		// Screens of 100 pixels or less get no reserved header band.
		if (screenHeight > 100) {
			topBarHeight = (topImage.getHeight() + middleImage.getHeight() + bottomImage.getHeight()) + 2;
		} else {
			topBarHeight = 0;
		}

		panelWidth = (screenWidth * 4) / 5;
		panelHeight = (fontHeight * 2) + 5;

		panelPercent = panelPercent * screenWidth / 100;
		barX = (screenWidth - panelPercent) / 2;

		headerHeight = topImage.getHeight() + middleImage.getHeight() + bottomImage.getHeight();
		// Centers the 22-pixel item box within a two-row panel placed below the header band.
		menuY = topBarHeight
				+ (rowsHeight(2) - 22)
				/ 2;
		iconX = (screenWidth - middleImage.getWidth()) / 2;
		// Example with a one-row panel 40 pixels tall and a 12-pixel font: (40 - 10) / 12 gives 2
		// lines, and (40 - 24) / 2 = 8, plus fontOffsetY, centers them.
		for (int i = 0; i < rowCount; i++) {
			int h = rowsHeight(i + 1);
			itemRows[i] = (h - 6 - 4) / fontHeight;
			itemOffsets[i] = (h - itemRows[i] * fontHeight) / 2 + fontOffsetY;
		}

		defaultRows = 2;
		menuRowIndex = 2;
		panelX = (screenWidth - panelWidth) / 2;
		maxVisibleRows = Math.min(maxVisibleRows, rowCount);

		if (screenWidth == 128) {
			if (screenHeight == 128) {
				tailOffset = 1;
				tailWidth = 15;
			} else if (screenHeight == 127) {
				tailOffset = 2;
				tailWidth = 11;
			} else {
				tailOffset = 3;
				tailWidth = 14;
			}
		} else if (screenWidth == 132 && screenHeight == 176) {
			tailOffset = 2;
			tailWidth = 13;
		} else if (screenWidth == 96 && screenHeight == 65) {
			tailOffset = 0;
			tailWidth = 6;
		} else if (screenWidth == 176 && screenHeight == 208) {
			tailOffset = 2;
			tailWidth = 12;
		}

		groundY = screenHeight - 4 * 2 + 2;
		subMenuIndex = -1;
		// birthDate must exist before loadRecord, because readState and resetGame call setTime on
		// it.
		birthDate = new Date(0);
		version = super.midlet.getAppProperty("MIDlet-Version");
		if (version == null || version.length() == 0) {
			version = "0.0.0";
		}

		// On a failed load a new game is created and saved; on success, an empty name still marks
		// a new player.
		if (!loadRecord("LAL", 0)) {
			newPlayer = true;
			language = super.midlet.getAppProperty("Language");
			if (language == null) {
				language = "en";
			}
			gamesPlayed = 0;

			// resetGame runs before barWidth is set, so targetEnergy is 0 here; loadScreen
			// recomputes it for the pet screen.
			resetGame();
			saveRecord("LAL", 0);
		} else {
			newPlayer = playerName.length() == 0;
		}

		LocalizedStrings.setLanguage(language);
		// allowNegative starts equal to newPlayer, so once the pet is named, the first item given
		// is refused and text 123 is shown before GAME_GIVE.
		allowNegative = newPlayer;
		// Milliseconds of idle GAME_NORMAL, counted only while allowNegative holds, before text
		// 122 is listed.
		idleCounter = 30000;
		setSoftKeyImages(skyImage, skyImage);
		System.gc();
	}

	/**
	 * Loads what a screen needs. For the pet screen it also catches the pet up on time spent
	 * closed and may go straight to the memorial.
	 */
	public final void loadScreen(int index) throws IOException {
		switch (index) {
		case LALScreen_Intro:
			introImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				introImages[i] = Image.createImage("/l" + (i + 1) + ".png");
			}

			introTimer = 3000;
			introIndex = 0;
			break;
		case LALScreen_Pet:
			System.gc();
			for (int i = 0; i < 1; i++) {
				cloudImages[i] = Image.createImage("/c" + (i + 1) + ".png");
			}
			loadScenery();
			// barWidth must be set before updateTotals, which scales targetEnergy by it.
			setScene(0);
			barWidth = screenWidth - 4;

			updateTotals();
			rebuildMoods();

			minuteTimer = 60000;
			actionCount = 0;

			if (startTime != 0) {
				// Whole minutes since the save are fed to applyMoodDelta with the up table. For
				// example, 120 minutes closed take 120 × 512 = 61440, which is 15 units, from
				// skill 0 before spillover.
				applyMoodDelta((int) ((System.currentTimeMillis() - startTime) / 60000), false);

				int dyingCount = 0;
				long now = System.currentTimeMillis();
				for (int i = 0; i < 5; i++) {
					// 172800000 ms is 48 hours; two or more skills stuck at zero for that long
					// lead to the memorial.
					if (zeroSinceTimes[i] != -1 && now - zeroSinceTimes[i] > 172800000) {
						dyingCount++;
					}
				}
				if (dyingCount >= 2) {
					dying = true;
					setMode(GAME_MEMORIAL);
				}
			}

			// Starts the bar at its target, so it does not animate after loading.
			energyDisplay = targetEnergy;
			System.gc();
			// onPause does nothing until this is set.
			softKeysVisible = true;
			break;
		}
	}

	/**
	 * Releases the intro images once the intro screen is left.
	 */
	public final void unloadScreen(int index) {
		switch (index) {
		case LALScreen_Intro:
			for (int i = 0; i < 2; i++) {
				introImages[i] = null;
			}
			introImages = null;
			break;
		}
	}

	/**
	 * Bits of pressedKeys tested in update.
	 */
	private static final int KEY_FIRE = 1;
	private static final int KEY_BACK = 2;
	private static final int KEY_RIGHT = 4;
	private static final int KEY_LEFT = 8;
	private static final int KEY_UP = 16;
	private static final int KEY_DOWN = 32;

	/**
	 * Advances the current screen by delta milliseconds. In the pet screen it runs the timers,
	 * then handles at most one key action and returns after it.
	 */
	public final void update(int delta) {
		switch (currentScreen) {
		case LALScreen_Intro:
			if (introIndex == 2) {
				setNextScreen(LALScreen_Pet);
			} else {
				introTimer -= delta;
				// A key skips the current image only while more than 500 ms remain; otherwise each
				// image shows for 3000 ms.
				if (introTimer < 0 || pressedKeys > 0 && introTimer > 500) {
					introTimer = 3000;
					introIndex++;
				}
			}
			break;
		case LALScreen_Pet:
			arrowFrame++;
			if (arrowFrame >= arrowBounce.length) {
				arrowFrame = 0;
			}

			// Every 60 seconds of play, the down table is applied once.
			minuteTimer -= delta;
			if (minuteTimer <= 0) {
				minuteTimer = 60000;
				applyMoodDelta(1, true);
			}

			advanceClouds(delta);
			switch (stage) {
			case 0:
				if (lemming != null) {
					advanceSprite(delta, true, true);

					// Once more than 100 ms have gathered, the bar moves 2 × (delta >> 5) pixels
					// toward targetEnergy without overshooting; a 64 ms frame moves it 4 pixels.
					frameCounter += delta;
					if (frameCounter > 100) {
						frameCounter = 0;
						if (energyDisplay != targetEnergy) {
							int diff = 2 * (delta >> 5);

							if (energyDisplay > targetEnergy) {
								energyDisplay -= Math.min(diff, energyDisplay - targetEnergy);
							} else {
								energyDisplay += Math.min(diff, targetEnergy - energyDisplay);
							}
						}
					}
					if (lemming.isStill) {
						switch (scene) {
						case GAME_NORMAL:
							moodTimer -= delta;
							if (moodTimer <= 0) {
								// New players always get GAME_QUESTION, which asks for the name.
								// After sadNoticed, only the greeting is chosen.
								setMode(!newPlayer && (randomBelow(2) != 0 || sadNoticed) ? GAME_GREETING : GAME_QUESTION);
							}

							if (allowNegative) {
								idleCounter -= delta;
								if (idleCounter <= 0) {
									statusText = LocalizedStrings.getString(122);
									setMode(GAME_LIST);
									idleCounter = 30000;
								}
							}
							break;
						case GAME_BOX:
							if (boxClosed) {
								// While the key is held, the bar rises at delta / 4 up to
								// groundY. After that, timer cycles the lit lamp and
								// cursorPos accumulates held milliseconds; setMode reset it to 0.
								energyCounter += delta >> 2;
								if (energyCounter >= groundY) {
									energyCounter = groundY;
									timer -= delta;
									if (timer < -150) {
										timer = 2000 + randomBelow(5000);
									}
									cursorPos += delta;
								}
							} else {
								// After fire, the bar sinks at the same delta / 4. Once it reaches
								// the bottom, a shyness above 200 is scaled by the held time.
								energyCounter -= delta >> 2;
								if (energyCounter <= 0) {
									if (shyness > 200) {
										if (cursorPos > 3 * 30000) {
											adjustSkill(4, -5 << 12);
										}

										if (cursorPos > 30000) {
											cursorPos = 30000;
										}

										// Holding for 15000 ms gives a factor of 100 - 30 × 15000
										// / 30000 = 85, so shyness 800 becomes 680. The cap at
										// 30000 keeps the factor at 70 or more.
										scaleShyness(100 - 30 * cursorPos / 30000);
										// scaleShyness may have switched to GAME_LIST to announce
										// the threshold; leaving here keeps that message up.
										if (scene == GAME_LIST) {
											break;
										}
									}
									setMode(GAME_NORMAL);
								}
							}
							break;
						case GAME_GREETING:
						case GAME_QUESTION:
							timer -= delta;
							// A new player keeps the bubble until the question is answered.
							if (timer <= 0 && !newPlayer) {
								setMode(GAME_NORMAL);
							}
							break;
						case GAME_LIST:
							// A timer of 0 means the OK label is already shown; setVisibleRows
							// started the timer at 250 ms.
							if (timer == 0) {
								break;
							}
							timer -= delta;
							if (timer <= 0) {
								setSoftLabels(LocalizedStrings.getString(63), null);
								timer = 0;
							}
							break;
						case GAME_ARRIVAL:
							timer -= delta;
							if (timer <= 0) {
								// After the 3000 ms delay, the bar sinks from groundY; when it
								// reaches the bottom, text 125 is listed.
								if (energyCounter > 0) {
									energyCounter -= delta >> 2;
									break;
								}
								statusText = LocalizedStrings.getString(125);
								moodTimer = 0;
								setMode(GAME_LIST);
							}
							break;
						}
					}
				}

				// Key handling runs on every update, whether or not the lemming is still.
				switch (scene) {
				case GAME_BOX:
					// KEY_FIRE clears boxClosed, which switches the update above from raising the
					// bar to lowering it.
					if ((pressedKeys & KEY_FIRE) > 0) {
						boxClosed = false;
						return;
					}
					break;
				case GAME_GREETING:
					// Scrolling restarts the 5000 ms bubble timer, so the text stays up while it
					// is read.
					if ((pressedKeys & KEY_UP) > 0 && cursorPos > 0) {
						cursorPos--;
						timer = 5000;
						return;
					}

					if ((pressedKeys & KEY_DOWN) > 0 && cursorPos < menuItems.size() - visibleItems) {
						cursorPos++;
						timer = 5000;
						return;
					}

					if ((pressedKeys & KEY_FIRE) > 0) {
						changeMenu(0);
						return;
					}
					break;
				case GAME_QUESTION:
					if ((pressedKeys & KEY_FIRE) > 0) {
						// Opens the text form (menu 9) for the name or the second name, and the
						// date form (menu 10) for the birth date, prompting with the bubble's own
						// text.
						switch (subMenuIndex) {
						case 0:
						case 1:
							showMenu(9, new String[]
							{ LocalizedStrings.getString(93 + subMenuIndex) });
							break;
						case 2:
							showMenu(10, new String[]
							{ LocalizedStrings.getString(93 + subMenuIndex) });
							break;
						}
						return;
					}

					// Same scrolling as the greeting, but it restarts a 10000 ms timer.
					if ((pressedKeys & KEY_UP) > 0 && cursorPos > 0) {
						cursorPos--;
						timer = 10000;
						return;
					}

					if ((pressedKeys & KEY_DOWN) > 0 && cursorPos < menuItems.size() - visibleItems) {
						cursorPos++;
						timer = 10000;
						return;
					}

					if ((pressedKeys & KEY_BACK) > 0) {
						setMode(GAME_NORMAL);
						return;
					}
					break;
				case GAME_LIST:
					if ((pressedKeys & KEY_UP) > 0 && cursorPos > 0) {
						cursorPos--;
						return;
					}

					if ((pressedKeys & KEY_DOWN) > 0 && cursorPos < menuItems.size() - visibleItems) {
						cursorPos++;
						return;
					}

					if ((pressedKeys & KEY_FIRE) > 0) {
						// Only the refusal notice (text 123), shown to a named player while
						// allowNegative holds, leads on to GAME_GIVE; clearing allowNegative ends
						// the forced refusals.
						if (!newPlayer && allowNegative && statusText.equals(LocalizedStrings.getString(123))) {
							setMode(GAME_GIVE);
							allowNegative = false;
						} else {
							setMode(GAME_NORMAL);
						}

						menuItems = null;
						System.gc();
						return;
					}
					break;
				case GAME_GIVE:
					if ((pressedKeys & (KEY_UP | KEY_DOWN)) > 0) {
						// There are only two options, so up and down both toggle between 0 and 1.
						cursorPos = 1 - cursorPos;
						return;
					}

					if ((pressedKeys & KEY_FIRE) > 0) {
						// Option 0 repeats the refused action; option 1 opens the box.
						if (cursorPos == 0) {
							setMode(GAME_NORMAL);
							// lastAction 10 is the value retry() records through evaluateAction,
							// not an item index, so it goes back through retry() when shyness is
							// 200 or less.
							if (lastAction == 10 && shyness <= 200) {
								retry();
								return;
							}

							doAction(lastAction);
						} else {
							setMode(GAME_BOX);
						}
						return;
					}

					if ((pressedKeys & KEY_BACK) > 0) {
						setMode(GAME_NORMAL);
						return;
					}
					break;
				case GAME_ARRIVAL:
					// Keys are ignored during the arrival.
					return;
				default:
					// In GAME_NORMAL and GAME_MEMORIAL, fire opens the main menu and back pets the
					// lemming.
					if ((pressedKeys & KEY_FIRE) > 0) {
						changeMenu(0);
						return;
					}

					if ((pressedKeys & KEY_BACK) > 0) {
						petLemming();
						return;
					}
					break;
				}
				break;
			case 1: {
				// shyness at 200 or below offers items 0 to 9, otherwise 0 to 7. Position
				// itemCount is an extra entry showing the food count, so the cycle wraps over
				// itemCount + 1 slots.
				int itemCount = shyness <= 200 ? 10 : 8;

				// Left from 0 wraps to the food entry at itemCount; with 8 items the cycle is 0 to
				// 8.
				if ((pressedKeys & KEY_LEFT) > 0) {
					itemIndex--;
					if (itemIndex < 0) {
						itemIndex = itemCount;
					}
					// A value of -1 reserves the first text row for the cost line painted by
					// paintSoftKeys.
					cursorPos = -1;

					if (itemIndex != itemCount) {
						clearMenu();
						menuItems = wrapText(LocalizedStrings.getString(31 + itemIndex), middleImage.getWidth() - 14);
						visibleItems = 1;
						setSoftLabels(LocalizedStrings.getString(47), LocalizedStrings.getString(46));
					} else {
						setSoftLabels(null, LocalizedStrings.getString(46));
					}
					return;
				}

				if ((pressedKeys & KEY_RIGHT) > 0) {
					itemIndex++;
					if (itemIndex == itemCount + 1) {
						itemIndex = 0;
					}
					cursorPos = -1;

					if (itemIndex != itemCount) {
						clearMenu();
						menuItems = wrapText(LocalizedStrings.getString(31 + itemIndex), middleImage.getWidth() - 14);
						visibleItems = 1;
						setSoftLabels(LocalizedStrings.getString(47), LocalizedStrings.getString(46));
					} else {
						setSoftLabels(null, LocalizedStrings.getString(46));
					}
					return;
				}

				// Up can return to -1, which brings the cost line back.
				if ((pressedKeys & KEY_UP) > 0) {
					if (cursorPos > -1) {
						cursorPos--;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_DOWN) > 0) {
					if (itemIndex != itemCount && cursorPos < menuItems.size() - visibleItems) {
						cursorPos++;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_FIRE) > 0) {
					if (itemIndex != itemCount) {
						clearMenu();
						setScene(0);

						// An item that would take food below zero shows a message instead; the
						// text depends on the shyness level.
						if (food - itemCosts[itemIndex] < 0) {
							if (shyness <= 200) {
								statusText = LocalizedStrings.getString(130);
								setMode(GAME_LIST);
							} else {
								statusText = LocalizedStrings.getString(129);
								setMode(GAME_LIST);
							}
						} else {
							doAction(itemIndex);
						}
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_BACK) > 0) {
					changeMenu(0);
					return;
				}
				break;
			}
			case 2:
				if ((pressedKeys & KEY_UP) > 0) {
					if (cursorPos > 0) {
						cursorPos--;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_DOWN) > 0) {
					// In the bar view, cursorPos shows skills cursorPos and cursorPos + 1, so 3 is
					// the last start that stays within five skills.
					if (subStage == 1 && cursorPos < 3 || subStage == 0 && cursorPos < menuItems.size() - visibleItems) {
						cursorPos++;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_FIRE) > 0) {
					// Fire flips between the intro text (0) and the bars (1); the text is rebuilt
					// each time it is shown.
					subStage = 1 - subStage;
					if (subStage == 0) {
						visibleRowCount = countRows(screenHeight - skyHeight - topBarHeight);
						panelY = topBarHeight;

						menuItems = wrapText(LocalizedStrings.getString(86), middleImage.getWidth() - 14);
						visibleItems = Math.min(menuItems.size(), itemRows[visibleRowCount - 1]);
					}
					setSoftLabels(LocalizedStrings.getString(subStage == 0 ? 61 : 54), LocalizedStrings.getString(46));
					cursorPos = 0;
					return;
				}

				if ((pressedKeys & KEY_BACK) > 0) {
					changeMenu(2);
					return;
				}
				break;
			case 3:
				if ((pressedKeys & KEY_LEFT) > 0) {
					// stage is 3 inside this case, so these guards test only subStage: left and
					// right work only while choosing.
					if (stage == 3 && subStage != 1) {
						return;
					}
					selectedSkill--;
					if (selectedSkill < 0) {
						selectedSkill = skillCount - 1;
					}
					updateScoreBand();
					return;
				}

				if ((pressedKeys & KEY_RIGHT) > 0) {
					if (stage == 3 && subStage != 1) {
						return;
					}
					selectedSkill++;
					if (selectedSkill >= skillCount) {
						selectedSkill = 0;
					}
					updateScoreBand();
					return;
				}

				if ((pressedKeys & KEY_UP) > 0) {
					if (stage == 3 && subStage != 1 && cursorPos > 0) {
						cursorPos--;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_DOWN) > 0) {
					if (stage == 3 && subStage != 1 && cursorPos < menuItems.size() - visibleItems) {
						cursorPos++;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_FIRE) > 0) {
					if (stage == 3) {
						switch (subStage) {
						case 0:
							subStage++;
							setSoftLabels(LocalizedStrings.getString(61), LocalizedStrings.getString(46));
							break;
						case 1:
							subStage++;
							clearMenu();
							// For trust 250 (band 2), the text names band 2, band 3, and the 500 -
							// 250 = 250 points still needed. Band 6 gets only the first line.
							String text = LocalizedStrings.getString(110, LocalizedStrings.getString(112 + scoreBand));
							if (scoreBand != 6) {
								text = text + "\n" + LocalizedStrings.getString(109, LocalizedStrings.getString(112 + scoreBand + 1));
								text = text + "\n" + LocalizedStrings.getString(108, scoreThresholds[scoreBand + 1] - trustLevels[selectedSkill]);
							}

							menuItems = wrapText(text, middleImage.getWidth() - 14);

							// Leaves room for the 22-pixel sprite box and 11 more pixels below the
							// header.
							int rows = countRows(screenHeight - skyHeight - topBarHeight - 22 - 11);
							visibleItems = Math.min(menuItems.size(), itemRows[rows - 1]);
							setSoftLabels(null, LocalizedStrings.getString(46));
							break;
						}

						cursorPos = 0;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_BACK) > 0) {
					if (subStage == 2) {
						subStage--;
						setSoftLabels(LocalizedStrings.getString(61), LocalizedStrings.getString(46));
					} else {
						changeMenu(2);
					}
					return;
				}
				break;
			case 4:
				// Pages 0 to 2, one per event level.
				if (eventPage > 0 && (pressedKeys & KEY_LEFT) > 0) {
					eventPage--;
					showEvent(eventPage);
					return;
				}

				if (eventPage < 2 && (pressedKeys & KEY_RIGHT) > 0) {
					eventPage++;
					showEvent(eventPage);
					return;
				}

				if (cursorPos > 0 && (pressedKeys & KEY_UP) > 0) {
					cursorPos--;
					return;
				}

				if (cursorPos < menuItems.size() - visibleItems && (pressedKeys & KEY_DOWN) > 0) {
					cursorPos++;
					return;
				}

				if ((pressedKeys & KEY_BACK) > 0) {
					clearMenu();
					setScene(0);
					return;
				}
				break;
			case 5:
				// The SubScreen runs until markDone sets done; finishGame then tears it down.
				subScreen.update(delta);
				if (done) {
					finishGame();
					return;
				}
				break;
			case 6:
				if ((pressedKeys & KEY_UP) > 0) {
					if (subStage == 1) {
						cursorPos = 1 - cursorPos;
						return;
					}
					if (cursorPos > 0) {
						cursorPos--;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_DOWN) > 0) {
					if (subStage == 1) {
						cursorPos = 1 - cursorPos;
						return;
					}
					if (cursorPos < menuItems.size() - visibleItems) {
						cursorPos++;
						return;
					}
					break;
				}

				if ((pressedKeys & KEY_FIRE) > 0) {
					// subStage 0 is the intro text and 1 the two options; later values are steps
					// of the outcome.
					if (subStage == 0) {
						setSoftLabels(LocalizedStrings.getString(73), LocalizedStrings.getString(46));
					} else if (subStage == 1) {
						clearMenu();
						if (cursorPos == 0) {
							setScene(0);
							return;
						}

						setSoftLabels(LocalizedStrings.getString(61), null);

						// The release needs every check in pickWarning to pass. Otherwise the
						// memorial is set, the saved record store is deleted, and the message
						// names the trust pick plus the failed reason.
						String warning = pickWarning();
						targetIndex = pickBestTrust(-1, -1);

						String msg;
						int phrase;
						if (warning == null) {
							// On success, subStage ends at 3 after the shared increment below,
							// showing text 133; the failure path ends at 2.
							subStage++;

							msg = LocalizedStrings.getString(133, LocalizedStrings.getString(150 + codeValues[targetIndex]));
							msg = msg + " " + LocalizedStrings.getString(106 + targetIndex);
							phrase = soundPlayer.addSound("relok", 10);
						} else {
							targetIndex = pickBestTrust(targetIndex, -1);
							scene = GAME_MEMORIAL;

							String skillName = LocalizedStrings.getString(101 + targetIndex);
							msg = skillName + " " + warning;
							if (msg.charAt(0) != ',') {
								msg = " " + msg;
							}
							msg = LocalizedStrings.getString(132) + msg;

							deleteRecords();
							phrase = soundPlayer.addSound("relfail", 10);
						}

						soundPlayer.playSound(phrase);
						menuItems = wrapText(msg, middleImage.getWidth() - 14);
					} else {
						if (subStage == 2 || subStage == 4) {
							// After the key code, the released lemming's records are deleted;
							// setScene resets subStage, so this comes first.
							if (subStage == 4) {
								deleteRecords();
							}
							setScene(0);
							setMode(GAME_MEMORIAL);
							break;
						}
						// At subStage 3, fire replaces the text with the release code inside text
						// 121 and moves to subStage 4.
						if (subStage == 3) {
							String key = makeReleaseCode();
							menuItems = wrapText(LocalizedStrings.getString(121, key), middleImage.getWidth() - 14);
						}
					}

					subStage++;
					cursorPos = 0;
					return;
				}

				if ((pressedKeys & KEY_BACK) > 0) {
					// Back from the options returns to the intro text; from any other step it
					// opens the main menu.
					if (subStage == 1) {
						subStage--;
						cursorPos = 0;
						return;
					}
					changeMenu(0);
				}
				break;
			case 7:
				// Menu 13 is a one-update placeholder: the next update builds the page from
				// menuTarget and the two stored text ids.
				if (menuId == 13) {
					showMenu(menuTarget, new String[]
					{ LocalizedStrings.getString(resultTextA), LocalizedStrings.getString(resultTextB) });
					return;
				}

				if ((pressedKeys & KEY_UP) > 0) {
					// Menus 6, 7 and 8 are text pages scrolled by cursorPos. The rest are lists,
					// where itemIndex is the highlight and cursorPos the first visible entry.
					switch (menuId) {
					case 6:
					case 7:
					case 8:
						if (cursorPos > 0) {
							cursorPos--;
							return;
						}
						break;
					default:
						if (itemIndex > 0) {
							itemIndex--;
							if (itemIndex < cursorPos) {
								cursorPos--;
								return;
							}
						} else {
							// Up from the first entry wraps to the last: with 8 entries and 5
							// visible, itemIndex becomes 7 and cursorPos 3.
							itemIndex = menuItems.size() - 1;
							cursorPos = menuItems.size() - visibleItems;
							if (cursorPos < 0) {
								cursorPos = 0;
								return;
							}
						}
						break;
					}
					break;
				}

				if ((pressedKeys & KEY_DOWN) > 0) {
					switch (menuId) {
					case 6:
					case 7:
					case 8:
						if (cursorPos < menuItems.size() - visibleItems) {
							cursorPos++;
							return;
						}
						break;
					default:
						if (itemIndex < menuItems.size() - 1) {
							itemIndex++;

							// When the highlight moves past the last visible row, the window
							// scrolls by one entry.
							if (itemIndex >= cursorPos + visibleItems) {
								cursorPos++;
								return;
							}
						} else {
							itemIndex = 0;
							cursorPos = 0;
							return;
						}
						break;
					}
					break;
				}

				if ((pressedKeys & KEY_FIRE) != 0) {
					// Fire and back both go through handleSoftKey, which dispatches on menuId.
					handleSoftKey(true);
					return;
				}

				if ((pressedKeys & KEY_BACK) != 0) {
					handleSoftKey(false);
					return;
				}
				break;
			}
		}
	}

	/**
	 * Sets the font and a full clip, draws the current screen, and calls super.paintSoftKeys last
	 * so the soft keys appear on top.
	 */
	public final void paintSoftKeys(Graphics gc) {
		Gfx.setGraphics(gc);
		Gfx.setFont(font);
		Gfx.setClip(0, 0, screenWidth, screenHeight);
		switch (currentScreen) {
		case LALScreen_Intro:
			if (introIndex < 2) {
				Image img = introImages[introIndex];
				Gfx.setColor(introColors[introIndex]);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);

				Gfx.drawImage(img, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// Once both intro images are done, a panel with text 144 shows until the pet
				// screen is set.
				Gfx.setColor(0xbf7a4a);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);
				drawHeader(gc, -1, LocalizedStrings.getString(144));
			}
			break;
		case LALScreen_Pet:
			switch (stage) {
			case 0:
				drawBackground(gc);
				if (scene != GAME_MEMORIAL) {
					lemming.draw(gc);
				}

				Gfx.setClip(0, 0, screenWidth, screenHeight);
				switch (scene) {
				case GAME_NORMAL:
					drawPanel(gc, 2, 0, barWidth, energyDisplay);
					break;
				case GAME_BOX:
					// While the key is held at full height, the lamp is lit while timer is
					// positive and dark while timer runs from 0 down to -150. Update then restarts
					// timer at 2000 plus randomBelow(5000).
					drawConfirmBar(gc, energyCounter, timer > 0 && boxClosed && energyCounter == groundY);
					break;
				case GAME_GREETING:
				case GAME_QUESTION:
					drawSpeechBubble(gc);
					break;
				case GAME_LIST:
					drawSubPanel(gc, false);
					break;
				case GAME_GIVE: {
					drawRows(gc, panelY, visibleRowCount);
					Gfx.setColor(0xffffff);
					// Centers two option lines in the panel; h is one line plus 2 pixels.
					int y = panelY + rowsHeight(visibleRowCount) / 2 - fontHeight - 1;
					int h = fontHeight + 2;
					int w = 0;

					Gfx.drawString(LocalizedStrings.getString(84), 17, y, Graphics.LEFT | Graphics.TOP);
					Gfx.drawString(LocalizedStrings.getString(74), 17, y + h, Graphics.LEFT | Graphics.TOP);
					// 11 - fontHeight >> 1 is (11 - fontHeight) / 2, which centers the 11-pixel
					// arrow cell on a line; a 15-pixel font moves the arrow 2 pixels down.
					y -= 11 - fontHeight >> 1;
					arrowImages.drawAt(gc, 5, 2, y + cursorPos * h);
					break;
				}
				case GAME_ARRIVAL: {
					// The lamp is dark while timer is between 1000 and 1150, a blink during the
					// arrival delay, and dark again once the delay ends.
					drawConfirmBar(gc, energyCounter, timer > 0 && (timer > 1150 || timer < 1000));
					break;
				}
				case GAME_MEMORIAL:
					if (dying) {
						// Centers a frame above groundY. The bar images are drawn at the top,
						// left, right and bottom, each clipped so only its part shows around the
						// colored box; the memorial text goes inside.
						int y = (groundY - verticalBar.getHeight()) / 2;
						int x = (screenWidth - horizontalBar.getWidth() - verticalBar.getWidth()) / 2;

						y -= 2;
						Gfx.setColor(memorialColor);
						Gfx.fillRect(x + 6, y + 3, horizontalBar.getWidth(), verticalBar.getHeight() - 3);
						Gfx.setClip(0, 0, screenWidth, y + 3);
						Gfx.drawImage(horizontalBar, x + 6, y, Graphics.LEFT | Graphics.TOP);
						Gfx.setClip(0, 0, x + 6, screenHeight);
						Gfx.drawImage(verticalBar, x, y, Graphics.LEFT | Graphics.TOP);
						Gfx.setClip(x + 6 + horizontalBar.getWidth(), 0, screenWidth, screenHeight);
						Gfx.drawImage(verticalBar, x + horizontalBar.getWidth(), y, Graphics.LEFT | Graphics.TOP);
						Gfx.setClip(0, y + verticalBar.getHeight(), screenWidth, screenHeight);
						Gfx.drawImage(horizontalBar, x + 6, y + verticalBar.getHeight() - 3, Graphics.LEFT | Graphics.TOP);
						Gfx.setClip(0, 0, screenWidth, screenHeight);

						Gfx.setColor(0x000000);
						y += 3 + 6 + fontOffsetY;
						y -= 4;
						for (int i = 0; i < menuItems.size(); i++) {
							Gfx.drawString((String) menuItems.elementAt(i), x + 6 + 8, y, Graphics.LEFT | Graphics.TOP);
							y += fontHeight;
						}
					}
					break;
				}
				break;
			case 1: {
				Gfx.setColor(0xbf7a4a);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);
				drawRows(gc, 0, countRows(screenHeight));

				int y = panelY - 3;
				int itemCount = shyness <= 200 ? 10 : 8;
				// Three boxes show the previous, current and next entries; with 8 items and
				// itemIndex 0, they show the food entry (8), then 0 and 1.
				int localIndex = itemIndex - 1;
				if (localIndex < 0) {
					localIndex += itemCount + 1;
				}

				int x = (screenWidth - 24) / 2 - 27;
				for (int i = 0; i < 3; i++) {
					Gfx.setClip(0, 0, screenWidth, screenHeight);
					Gfx.setColor(0x5787e7);
					Gfx.fillRect(x, -2 + menuY, 23, 21);
					Gfx.setColor(0x1e56);
					Gfx.drawRect(x, -2 + menuY, 23, 21);

					// The food entry is drawn as two offset face icons.
					if (localIndex == itemCount) {
						Gfx.drawImage(faceImage, x + 12 + 2, -2 + menuY + 11 + 1, Graphics.HCENTER | Graphics.VCENTER);
						Gfx.drawImage(faceImage, x + 12 - 3, -2 + menuY + 11 - 3, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						itemSprites.drawAt(
								gc, localIndex,
								x + (24 - itemWidth) / 2,
								-2 + menuY + (22 - itemHeight) / 2);
					}

					if (++localIndex == itemCount + 1) {
						localIndex = 0;
					}
					x += 27;
				}

				Gfx.setClip(0, 0, screenWidth, screenHeight);
				Gfx.setColor(0xffcc00);
				Gfx.drawRect((screenWidth - 24) / 2 - 0, -2 + menuY - 0, 23, 21);

				drawSideArrows(gc, iconX, screenWidth - iconX, menuY + 11);

				Gfx.setClip(0, 0, screenWidth, screenHeight);
				y += 6;
				Gfx.setColor(0xffffff);
				if (itemIndex != itemCount) {
					drawTextLines(gc, y);
					// Scroll arrows appear only if more lines lie above or below.
					drawEdgeArrows(gc, cursorPos > -1 ? y - 2 : -1, cursorPos < menuItems.size() - visibleItems ? y + fontHeight + 4 : -1, screenWidth / 2);
				}

				if (cursorPos == -1) {
					Gfx.setClip(0, 0, screenWidth, screenHeight);
					// The cost line shows the food count on the food entry and the item's cost
					// elsewhere, followed by the face icon.
					int count = itemIndex == itemCount ? food : itemCosts[itemIndex];
					String part1 = (itemIndex == itemCount ? LocalizedStrings.getString(2) : LocalizedStrings.getString(21 + itemIndex)) + ": " + count + "x";

					int textWidth = font.stringWidth(part1);
					Gfx.drawString(part1, (screenWidth - (textWidth + faceImage.getWidth())) / 2, y, Graphics.LEFT | Graphics.TOP);

					y += 2;
					Gfx.drawImage(faceImage, (screenWidth + (textWidth + faceImage.getWidth())) / 2 - faceImage.getWidth(), y + fontHeight - faceImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
				}
				break;
			}
			case 2:
				Gfx.setColor(0xbf7a4a);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);

				if (subStage == 0) {
					drawSubPanel(gc, false);
				} else if (subStage == 1) {
					// Uses one row more than fits between the header and the sky.
					int rows = countRows(screenHeight - skyHeight - topBarHeight);
					rows++;

					// Each of the two skills gets half the inner panel height.
					int h = (rowsHeight(rows) - 8) / 2;
					int bottom = drawRows(gc, topBarHeight, rows);

					int y = topBarHeight + 4 + fontOffsetY;
					for (int i = 0; i < 2; i++) {
						Gfx.setColor(0xffffff);
						Gfx.drawString(LocalizedStrings.getString(87 + i + cursorPos), barX + 1, y, Graphics.LEFT | Graphics.TOP);
						// Bar length is units × panelPercent / 100, so 39 units on a 102-pixel bar
						// fill 39 pixels.
						drawPanel(gc, barX, y + fontHeight, panelPercent, (skillLevels[i + cursorPos] >> 12) * panelPercent / 100);
						y += h;
					}

					drawEdgeArrows(gc, cursorPos > 0 ? topBarHeight + (fontHeight >> 1) + 2 : -1, cursorPos < 3 ? bottom - 4 - 6 : -1, screenWidth / 2);
				}
				break;
			case 3:
				Gfx.setColor(0xbf7a4a);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);

				if (subStage == 0 && stage == 3) {
					drawSubPanel(gc, false);
				} else if (subStage == 2 && stage == 3) {
					int rows = countRows(screenHeight - skyHeight - topBarHeight);
					rows++;

					drawRows(gc, topBarHeight, rows);

					int x = (screenWidth - 24) / 2;
					Gfx.setClip(0, 0, screenWidth, screenHeight);
					Gfx.setColor(0);
					Gfx.drawRect(x, menuY, 23, 21);

					Gfx.setColor(0x6b2b56);
					Gfx.fillRect(x + 1, menuY + 1, 22, 20);

					int y = menuY + (22 - skillSprites.cellHeight) / 2;
					skillSprites.drawAt(
							gc,
							skillOrder[selectedSkill],
							x + (24 - skillSprites.cellWidth) / 2,
							y);

					Gfx.setColor(0xffffff);
					y += 33;
					Gfx.setClip(0, 0, screenWidth, screenHeight);
					y -= 8;
					drawTextLines(gc, y);

					drawEdgeArrows(gc, cursorPos > 0 ? y - 5 : -1, cursorPos < menuItems.size() - visibleItems ? y + 5 + fontHeight * visibleItems : -1, screenWidth / 2);
				} else {
					int rows = countRows(screenHeight - skyHeight);
					rows++;

					drawRows(gc, topBarHeight, rows);

					// Works like the item picker: with skillCount 2 and selectedSkill 0, the boxes
					// show skill 1, then 0, then 1 again.
					int shown = selectedSkill - 1;
					if (shown < 0) {
						shown += skillCount;
					}

					int x = (screenWidth - 24) / 2 - 27;
					for (int i = 0; i < 3; i++) {
						Gfx.setClip(0, 0, screenWidth, screenHeight);
						Gfx.setColor(i == 1 ? 0xffcc00 : 0);
						Gfx.drawRect(x, menuY, 23, 21);

						Gfx.setColor(0x6b2b56);
						Gfx.fillRect(x + 1, menuY + 1, 22, 20);

						skillSprites.drawAt(
								gc,
								skillOrder[shown],
								x + (24 - skillSprites.cellWidth) / 2,
								menuY + (22 - skillSprites.cellHeight) / 2);

						if (++shown == skillCount) {
							shown = 0;
						}
						x += 27;
					}

					Gfx.setClip(0, 0, screenWidth, screenHeight);
					Gfx.setColor(0xffffff);
					int y = menuY + 22;
					y += fontOffsetY + 1;

					String skillName = LocalizedStrings.getString(119 + skillOrder[selectedSkill]);

					Gfx.drawString(skillName, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);

					String skillLabel = LocalizedStrings.getString(112 + scoreBand);
					Gfx.drawString(skillLabel, screenWidth / 2, y + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);

					drawSideArrows(gc, iconX, screenWidth - iconX, menuY + 11);
				}
				break;
			case 4: {
				Gfx.setColor(0xbf7a4a);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);

				int y = 0;

				String eventText;
				if (eventPage < eventLevel) {
					// The header shows the unlock day for levels already reached and "?" for the
					// rest.
					eventText = "" + eventDelays[eventPage];
				} else {
					eventText = "?";
				}
				drawHeader(gc, y, LocalizedStrings.getString(152, eventText));
				drawSideArrows(gc, eventPage > 0 ? iconX : -1, eventPage < 2 ? screenWidth - iconX : -1, topBarHeight + headerHeight / 2);

				Gfx.setClip(0, 0, screenWidth, screenHeight);
				y += headerHeight;
				int rows = countRows(screenHeight - skyHeight - topBarHeight - headerHeight);
				drawRows(gc, y, rows);

				y += 6 + fontOffsetY;
				drawTextLines(gc, y);

				drawEdgeArrows(gc, cursorPos > 0 ? y - 5 : -1, cursorPos < menuItems.size() - visibleItems ? y + 5 + fontHeight * visibleItems : -1, screenWidth / 2);
				break;
			}
			case 5:
				subScreen.paint(gc);
				break;
			case 6: {
				Gfx.setColor(0xbf7a4a);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);
				if (subStage != 1) {
					drawSubPanel(gc, false);
					break;
				}

				// Two option lines, with the pointer arrow at the one cursorPos picks.
				drawRows(gc, topBarHeight, visibleRowCount);

				Gfx.setColor(0xffffff);
				int h = fontHeight + 2;

				int y = topBarHeight + rowsHeight(visibleRowCount) / 2 - fontHeight + fontOffsetY;

				Gfx.setClip(0, 0, screenWidth, screenHeight);
				Gfx.drawString(LocalizedStrings.getString(51), 14, y, Graphics.LEFT | Graphics.TOP);
				Gfx.drawString(LocalizedStrings.getString(50), 14, y + h, Graphics.LEFT | Graphics.TOP);

				y -= 11 - fontHeight >> 1;
				arrowImages.drawAt(gc, 5, -1, y + h * cursorPos);
				break;
			}
			case 7:
				Gfx.setColor(0xbf7a4a);
				Gfx.fillRect(0, 0, screenWidth, screenHeight);

				drawHeaderTop(gc, statusText);
				drawSubPanel(gc, false);

				switch (menuId) {
				case 6:
				case 7:
				case 8:
				case 13:
					break;
				default:
					// Pointer arrow next to the highlighted entry, offset by its row within the
					// visible window.
					int y = panelY + itemOffsets[visibleRowCount - 1];
					y -= (11 - fontHeight >> 1);

					y += (itemIndex - cursorPos) * fontHeight;

					arrowImages.drawAt(gc, 5, 2, y);
					break;
				}
				break;
			}
			break;
		}

		super.paintSoftKeys(gc);
	}

	/**
	 * Height of a panel made of the top image, the bottom image and the given number of middle
	 * images.
	 */
	public final int rowsHeight(int rows) {
		return topImage.getHeight() + bottomImage.getHeight() + middleImage.getHeight() * rows;
	}

	/**
	 * Sums the whole units of all skills (0 to 500) and scales the sum to barWidth: five skills at
	 * 39 give 195, so a 124-pixel bar shows 195 × 124 / 500 = 48.
	 */
	private final void updateTotals() {
		skillTotal = 0;
		for (int i = 0; i < 5; i++) {
			skillTotal += skillLevels[i] >> 12;
		}

		targetEnergy = skillTotal * barWidth / 500;
	}

	/**
	 * Adds amount to one skill and spreads the moodMatrix shares to the others. It then clamps
	 * each skill, stamps zero times, and rebuilds totals and moods.
	 */
	public final void adjustSkill(int skill, int amount) {
		skillLevels[skill] += amount;

		for (int i = 0; i < 5; i++) {
			if (i != skill) {
				// Example: +5 units (20480) to skill 0 adds 819 × 20480 >> 12 = 4095, just under
				// one unit, to skills 2 and 3. The long cast keeps the product from overflowing.
				skillLevels[i] += (int) ((long) moodMatrix[skill][i] * amount >> 12);
				// A skill that reaches zero is pinned there, and the first time it does so is
				// stored in zeroSinceTimes. Any positive value resets the stamp to -1. loadScreen
				// counts these stamps to trigger the memorial.
				if (skillLevels[i] <= 0) {
					skillLevels[i] = 0;

					if (zeroSinceTimes[i] == -1) {
						zeroSinceTimes[i] = System.currentTimeMillis();
					}
				} else {
					zeroSinceTimes[i] = -1;
				}

				// Clamp to a max of 100 * 0x1000
				if (skillLevels[i] > 409600) {
					skillLevels[i] = 409600;
				}
			}
		}

		if (skillLevels[skill] <= 0) {
			skillLevels[skill] = 0;

			if (zeroSinceTimes[skill] == -1) {
				zeroSinceTimes[skill] = System.currentTimeMillis();
			}
		} else {
			zeroSinceTimes[skill] = -1;
		}

		// Clamp to a max of 100 * 0x1000
		if (skillLevels[skill] > 409600) {
			skillLevels[skill] = 409600;
		}

		updateTotals();
		rebuildMoods();
	}

	/**
	 * A fresh game has every skill at 39 units, below 40, so all five negative moods are active.
	 */
	private final void rebuildMoods() {
		activeEffects.removeAllElements();
		for (int i = 0; i < 5; i++) {
			if (skillLevels[i] < 40 * 0x1000) {
				addAllStrings(activeEffects, moodTexts[i][1]);
			} else if (skillLevels[i] > 70 * 0x1000) {
				addAllStrings(activeEffects, moodTexts[i][0]);
			}
		}
	}

	/**
	 * Appends each string in array order; an empty array adds nothing.
	 */
	public final void addAllStrings(Vector array, String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			array.addElement(strings[i]);
		}
	}

	/**
	 * Applies an item: it checks for refusal and repetition, pays the food, applies the effects
	 * row, then plays the eating animation and sound.
	 */
	public final void doAction(int item) {
		int type = 0;

		// allowNegative forces code 1 without calling evaluateAction, so nothing is recorded. Code
		// 1 plays the refusal and costs no food.
		if ((type = allowNegative ? 1 : evaluateAction(item)) != 0 && type != 2 && type != 3) {
			if (type == 1) {
				playNegative();
			}

			return;
		}

		int divisor = 1;
		if (type == 2) {
			divisor = 2;
		} else if (type == 3) {
			divisor = 5;
		}

		// Food is paid before the effects; the picker already checked that it would not go
		// negative.
		food = food - itemCosts[item];
		for (int i = 0; i < actionEffects[item].length; i += 2) {
			// Repeated actions in a short time weaken the positive effects
			if (type != 0 && actionEffects[item][i + 1] >= 0) {
				// Example: item 1 at code 2 gives skills 0 and 3 (5 << 12) / 2 = 10240, two and a
				// half units, while skill 4 still loses a full unit.
				adjustSkill(actionEffects[item][i], (actionEffects[item][i + 1] << 12) / divisor);
			} else {
				adjustSkill(actionEffects[item][i], actionEffects[item][i + 1] << 12);
			}
		}

		// The animation index is the picker field itemIndex, not item; every entry is "eat", so
		// onAnimationFinished sees "eat" either way.
		lemming.play(eatActions[itemIndex], false);
		soundPlayer.playSound(positiveResultId);
	}

	/**
	 * The end of the refuse animation reaches onAnimationFinished, which opens GAME_LIST or
	 * GAME_GIVE.
	 */
	public final void playNegative() {
		lemming.playRandom(refuseAction, false);
		soundPlayer.playSound(negativeResultId);
	}

	/**
	 * Acts only after the pet screen has loaded. Pausing in stage 0 during GAME_NORMAL or
	 * GAME_GREETING opens pause menu 12, and in stage 5 the SubScreen handles the pause until it
	 * is done.
	 */
	public final void onPause(boolean paused) {
		if (!softKeysVisible) {
			return;
		}

		if (paused) {
			soundPlayer.stopSound(true);
		}

		switch (stage) {
		case 0:
			if (paused && (scene == GAME_NORMAL || scene == GAME_GREETING)) {
				changeMenu(12);
			}
			break;
		case 5:
			if (!done) {
				subScreen.onPause(paused);
				return;
			}
			break;
		}
	}

	/**
	 * Reads the fields in the exact order writeState writes them; a version mismatch throws before
	 * any field changes.
	 */
	public final void readState(DataInputStream stream, int index) throws IOException {
		if (!stream.readUTF().equals(version)) {
			throw new IOException("Wrong version");
		}

		playerName = stream.readUTF();
		secondaryName = stream.readUTF();
		birthDate.setTime(stream.readLong());
		// This is the time of the save, which loadScreen uses to count the minutes spent closed.
		startTime = stream.readLong();
		for (int i = 0; i < 5; i++) {
			skillLevels[i] = stream.readInt();
			zeroSinceTimes[i] = stream.readLong();
		}

		for (int i = 0; i < 2; i++) {
			trustLevels[i] = stream.readInt();
		}

		food = stream.readInt();
		shyness = stream.readShort();
		gameStartTime = stream.readLong();
		eventLevel = stream.readShort();
		soundPlayer.setEnabled(stream.readBoolean());
		showIntro = stream.readBoolean();
		language = stream.readUTF();
		gamesPlayed = stream.readInt();
	}

	/**
	 * Writes the save; in GAME_MEMORIAL nothing goes to the stream.
	 */
	public final void writeState(DataOutputStream stream, int index) throws IOException {
		if (scene == GAME_MEMORIAL) {
			return;
		}

		stream.writeUTF(version);
		stream.writeUTF(playerName);
		stream.writeUTF(secondaryName);
		stream.writeLong(birthDate.getTime());
		// The current time is stored as startTime for the catch-up on the next load.
		stream.writeLong(System.currentTimeMillis());

		for (int i = 0; i < 5; i++) {
			stream.writeInt(skillLevels[i]);
			stream.writeLong(zeroSinceTimes[i]);
		}

		for (int i = 0; i < 2; i++) {
			stream.writeInt(trustLevels[i]);
		}

		stream.writeInt(food);
		// Stored as short; shyness never exceeds the 800 set by resetGame.
		stream.writeShort(shyness);
		stream.writeLong(gameStartTime);
		stream.writeShort(eventLevel);
		stream.writeBoolean(soundPlayer.enabled);
		stream.writeBoolean(showIntro);
		stream.writeUTF(language);
		stream.writeInt(gamesPlayed);
	}

	/**
	 * Returns 0 for a normal action, 1 for a refusal, and 2 or 3 for repeats that weaken positive
	 * effects. lastAction is set even when the action is refused.
	 */
	public final int evaluateAction(int action) {
		lastAction = action;

		int code = 0;
		// Refusal happens whenever the roll is below shyness, so the 800 set by resetGame
		// refuses far more often than a value of 200 or less. Refused actions are not recorded.
		if (randomBelow(1000) < shyness) {
			code = 1;
		} else {
			// countRecent sees only earlier actions, because this one is recorded afterwards: four
			// to six of the same action in the last minute give 2, and seven or more give 3.
			int actions = 0;
			if ((actions = countRecent(action, 60000)) >= 7) {
				code = 3;
			} else if (actions >= 4) {
				code = 2;
			}

			recordAction(action);
		}

		return code;
	}

	/**
	 * Counts how many recorded actions equal action and are at most milliseconds old.
	 */
	public final int countRecent(int action, int milliseconds) {
		long time = System.currentTimeMillis();

		int count = 0;
		// Walks from newest to oldest and stops at the first matching entry outside the window.
		// This relies on recordAction keeping actionTimes in ascending order.
		for (int i = actionCount - 1; i >= 0; i--) {
			if (actionTypes[i] == action) {
				if (time - actionTimes[i] > milliseconds) {
					return count;
				}
				count++;
			}
		}

		return count;
	}

	public final void recordAction(int action) {
		// Fixed 10-entry history: when full, the oldest entry is shifted out so the newest always
		// sits at actionCount - 1.
		if (actionCount == 10) {
			System.arraycopy(actionTypes, 1, actionTypes, 0, 9);
			System.arraycopy(actionTimes, 1, actionTimes, 0, 9);
			actionCount--;
		}

		actionTypes[actionCount] = action;
		actionTimes[actionCount] = System.currentTimeMillis();
		actionCount++;
	}

	/**
	 * Switches the pet-screen page, resetting eventPage, subStage and cursorPos before the page
	 * setup reads them.
	 */
	public final void setScene(int index) {
		stage = index;
		eventPage = 0;
		subStage = 0;
		cursorPos = 0;
		switch (index) {
		case 0:
			// A new player starts in GAME_ARRIVAL; the GAME_NORMAL that follows sets moodTimer to 0,
			// which leads straight to the name prompt.
			setMode(newPlayer ? GAME_ARRIVAL : GAME_NORMAL);
			break;
		case 1:
			// Loads the items and the lemming (bits 16 and 4). panelY sits 4 pixels below the
			// 22-pixel item box, and the picker opens on the food entry.
			setResources(20);
			panelY = menuY + 22 + 4;
			itemIndex = shyness <= 200 ? 10 : 8;
			cursorPos = -1;
			setSoftLabels(null, LocalizedStrings.getString(46));
			break;
		case 2:
			setResources(0);
			// The intro text of the bar page shows only on the first visit: showIntro is cleared
			// here and written with the save.
			if (!showIntro) {
				subStage = 1;
			} else {
				visibleRowCount = countRows(screenHeight - skyHeight - topBarHeight);
				panelY = topBarHeight;
				menuItems = wrapText(LocalizedStrings.getString(86), middleImage.getWidth() - 14);
				visibleItems = Math.min(menuItems.size(), itemRows[visibleRowCount - 1]);
				showIntro = false;
			}
			setSoftLabels(LocalizedStrings.getString(subStage == 0 ? 61 : 54), LocalizedStrings.getString(46));
			break;
		case 3:
			visibleRowCount = countRows(screenHeight - skyHeight - topBarHeight);
			panelY = topBarHeight;

			menuItems = wrapText(LocalizedStrings.getString(111), middleImage.getWidth() - 14);
			visibleItems = Math.min(menuItems.size(), itemRows[visibleRowCount - 1]);
			setResources(1);

			// Two skills in natural order; selectedSkill 0 and its band are set before drawing.
			for (int i = 0; i < 2; i++) {
				skillOrder[i] = i;
			}

			skillCount = 2;
			selectedSkill = 0;

			setSoftLabels(LocalizedStrings.getString(subStage == 0 ? 61 : 54), LocalizedStrings.getString(46));
			updateScoreBand();
			break;
		case 4:
			setResources(0);
			setSoftLabels(null, LocalizedStrings.getString(46));
			showEvent(eventPage);
			break;
		case 5:
			setResources(0);
			break;
		case 6:
			setResources(0);
			setSoftLabels(LocalizedStrings.getString(61), LocalizedStrings.getString(46));
			visibleRowCount = countRows(screenHeight - skyHeight - topBarHeight);
			panelY = topBarHeight;
			visibleItems = itemRows[visibleRowCount - 1];
			menuItems = wrapText(LocalizedStrings.getString(134), middleImage.getWidth() - 14);
			subStage = 0;
			break;
		// Page for stage 7 menus. The soft labels depend on the menu showMenu built: text pages
		// have only back, menu 12 only OK, and menu 13 none.
		case 7:
			itemIndex = 0;
			visibleRowCount = countRows(screenHeight - skyHeight - topBarHeight);
			panelY = topBarHeight;
			visibleItems = itemRows[visibleRowCount - 1];

			switch (menuId) {
			case 6:
			case 7:
			case 8:
				setSoftLabels(null, LocalizedStrings.getString(46));
				break;
			case 12:
				setSoftLabels(LocalizedStrings.getString(73), null);
				break;
			case 13:
				setSoftLabels(null, null);
				break;
			default:
				setSoftLabels(LocalizedStrings.getString(73), LocalizedStrings.getString(46));
				break;
			}
			break;
		}

		// Forms from showMenu replace the canvas; this brings the canvas back.
		if (midlet.display.getCurrent() != this) {
			midlet.display.setCurrent(this);
		}
	}

	/**
	 * Sets scene, puts the lemming in its still pose at the center of the ground, and resets
	 * cursorPos before preparing the mode. Non-memorial modes load the lemming through
	 * setResources(4). The memorial path needs it to be loaded already, which is why callers run
	 * setScene(0) before setMode(GAME_MEMORIAL).
	 */
	private final void setMode(int modeIndex) {
		this.scene = modeIndex;
		if (modeIndex != GAME_MEMORIAL) {
			setResources(4);
		}

		setSoftLabels(LocalizedStrings.getString(42), null);
		lemming.play("still", false);
		lemming.setOffset(screenWidth - lemming.frameWidth >> 1, groundY - lemming.frameHeight - 3);

		// Reset menus
		cursorPos = 0;

		switch (modeIndex) {
		case GAME_NORMAL:
			rebuildMoods();

			nextBlinkTimer = 6000 + randomBelow(4000);
			// New players get 0, so the question comes at once; others wait 45000 ms plus
			// randomBelow(45000).
			moodTimer = newPlayer ? 0 : 45000 + randomBelow(45000);
			setSoftLabels(LocalizedStrings.getString(42), LocalizedStrings.getString(66));
			break;
		case GAME_BOX:
			setResources(6);
			// The bar starts one header plus 5 pixels down and rises toward groundY.
			energyCounter = 5 + headerHeight;
			boxClosed = true;
			setSoftLabels(LocalizedStrings.getString(71), null);
			break;
		case GAME_GREETING: {
			visibleItems = defaultRows;
			String text = "";

			// Tries up to ten random variants and skips those whose argument comes out empty: the
			// second name is used only below shyness 200, the birthday only on a date match, and
			// the day count only after a full day of play.
			int maxRetries = 10;
			do {
				subMenuIndex = randomBelow(4);

				switch (subMenuIndex) {
				case 0:
					text = playerName;
					break;
				case 1:
					if (shyness < 200) {
						text = secondaryName;
					}
					break;
				case 2:
					if (birthDate.getTime() != 0) {
						Calendar now = Calendar.getInstance();
						now.setTime(new Date(System.currentTimeMillis()));

						int month = now.get(Calendar.MONTH);
						int day = now.get(Calendar.DAY_OF_MONTH);

						now.setTime(birthDate);
						int birthMonth = now.get(Calendar.MONTH);
						int birthDay = now.get(Calendar.DAY_OF_MONTH);

						if (month == birthMonth && day == birthDay) {
							text = secondaryName;
						}
					}
					break;
				case 3:
					long diff;
					// Whole days since gameStartTime; after exactly 1 day the count goes to text
					// 99, after 2 or more to text 100.
					if ((diff = (System.currentTimeMillis() - gameStartTime) / 24 / 60 / 60000) > 0) {
						text = "" + diff;

						if (diff > 1) {
							subMenuIndex++;
						}
					}
					break;
				}
			} while ((text == null || text.equals("")) && --maxRetries > 0);
			// After ten empty draws, the greeting falls back to the player name.
			if (maxRetries <= 0) {
				subMenuIndex = 0;
				text = playerName;
			}

			// Uses text 96 + subMenuIndex with text as its argument, wrapped to the bubble width.
			menuItems = wrapText(LocalizedStrings.getString(96 + subMenuIndex, text), panelWidth - 20);
			timer = 5000;
			break;
		}
		case GAME_QUESTION:
			visibleItems = defaultRows;
			// With a name present, the loop draws 1 or 2 until it hits a question whose answer is
			// still unset. Each draw marks its slot in allowed, and once both slots have been
			// drawn the loop stops and sets sadNoticed, even if the last draw is usable. If both
			// answers exist, subMenuIndex stays -1 and the mode falls back to the greeting.
			if (playerName.length() != 0) {
				boolean[] allowed = new boolean[2];
				do {
					subMenuIndex = 1 + randomBelow(2);

					allowed[subMenuIndex - 1] = true;
					switch (subMenuIndex) {
					case 1:
						if (!secondaryName.equals("")) {
							subMenuIndex = -1;
						}
						break;
					case 2:
						if (birthDate.getTime() != 0) {
							subMenuIndex = -1;
						}
						break;
					}

					int disallow = 0;
					for (int i = 0; i < 2; i++) {
						if (allowed[i]) {
							disallow++;
						}
					}

					if (disallow == 2) {
						sadNoticed = true;
						break;
					}
				} while (subMenuIndex == -1);
			} else {
				subMenuIndex = 0;
			}

			if (subMenuIndex == -1) {
				setMode(GAME_GREETING);
				return;
			}
			menuItems = wrapText(LocalizedStrings.getString(93 + subMenuIndex), panelWidth - 20);
			timer = 10000;
			// New players get no dismiss label, matching the missing cancel on the form.
			setSoftLabels(LocalizedStrings.getString(44), newPlayer ? null : LocalizedStrings.getString(53));
			break;
		case GAME_LIST:
			menuItems = wrapText(statusText, middleImage.getWidth() - 14);
			// Sizes the panel to the message and starts the 250 ms label delay.
			setVisibleRows(menuItems.size(), 250);

			visibleItems = Math.min(menuItems.size(), itemRows[visibleRowCount - 1]);
			setSoftLabels(null, null);
			break;
		case GAME_GIVE:
			setVisibleRows(2, 250);
			// Centers the two-row panel between the header band and groundY.
			panelY = (groundY - topBarHeight - rowsHeight(visibleRowCount)) / 2 + topBarHeight;

			setSoftLabels(LocalizedStrings.getString(73), LocalizedStrings.getString(46));
			break;
		case GAME_ARRIVAL:
			setResources(6);
			timer = 3000;
			energyCounter = groundY;
			setSoftLabels(null, null);
			break;
		case GAME_MEMORIAL:
			// When dying, the frame images are loaded (bit 8, which drops the lemming) and text
			// 128 is wrapped to their width; otherwise everything is unloaded.
			if (dying) {
				setResources(8);
				int width = horizontalBar.getWidth();
				menuItems = wrapText(LocalizedStrings.getString(128), width);
			} else {
				setResources(0);
			}

			setSoftLabels(LocalizedStrings.getString(42), null);
			break;
		}
	}

	public final void setVisibleRows(int rows, int time) {
		int rowIndex = 0;
		// Finds the smallest panel whose line capacity holds the given rows (capped at
		// maxVisibleRows), then centers it vertically above groundY.
		for (rowIndex = itemRows.length - 2; rowIndex >= 0; rowIndex--) {
			if (rows <= itemRows[rowIndex]) {
				continue;
			}
			break;
		}

		// Example with itemRows {2, 4, 6, 8} and 3 lines: the scan passes 6 and 4, stops at 2 with
		// rowIndex 0, and uses 2 rows, whose capacity itemRows[1] = 4 holds the 3 lines. If every
		// entry fits, rowIndex ends at -1 and 1 row is used.
		visibleRowCount = Math.min(rowIndex + 2, maxVisibleRows);
		panelY = (groundY - rowsHeight(visibleRowCount)) / 2;
		timer = time;
	}

	/**
	 * Handles the two soft keys of stage 7 menus. Back moves to the parent menu or the pet view,
	 * and fire acts on the highlighted entry.
	 */
	public final void handleSoftKey(boolean fire) {
		if (!fire) {
			switch (menuId) {
			default:
				return;
			case 0:
			case 9:
			case 10:
				// Backing out of the main menu during the memorial returns to the memorial rather
				// than the normal pet view.
				int tempScene = scene;

				setScene(0);
				if (tempScene == GAME_MEMORIAL) {
					setMode(GAME_MEMORIAL);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 6:
			case 11:
				changeMenu(0);
				break;
			case 5:
				changeMenu(1);
				break;
			case 7:
				changeMenu(3);
				break;
			case 8:
				changeMenu(5);
				break;
			}

			return;
		}

		// Entries are matched by text because showMenu built them from the same localized strings;
		// the selected entry is at itemIndex.
		String phrase = (String) menuItems.elementAt(itemIndex);
		switch (menuId) {
		case 0:
			if (phrase.equals(LocalizedStrings.getString(76))) {
				setScene(1);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(67))) {
				changeMenu(1);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(68))) {
				clearMenu();
				statusText = LocalizedStrings.getString(124);
				setScene(0);
				setMode(GAME_LIST);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(83))) {
				changeMenu(2);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(64))) {
				changeMenu(3);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(56))) {
				// These two entries go through placeholder menu 13, with page 6 and two text ids.
				menuTarget = 6;
				resultTextA = 56;
				resultTextB = 41;
				changeMenu(13);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(54))) {
				menuTarget = 6;
				resultTextA = 54;
				resultTextB = 20;
				changeMenu(13);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(43))) {
				// The about page puts the vendor, name and version from the app properties into
				// text 0.
				showMenu(6, new String[]
				{ LocalizedStrings.getString(43),
						LocalizedStrings.getString(0, new String[]
						{ midlet.getAppProperty("MIDlet-Vendor"), midlet.getAppProperty("MIDlet-Name"), midlet.getAppProperty("MIDlet-Version") }) });
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(72))) {
				setScene(6);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(60))) {
				// Reset is offered only in the memorial; it starts a new player who must name the
				// pet again.
				resetGame();
				newPlayer = true;
				allowNegative = true;

				saveRecord("LAL", 0);
				setScene(0);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(70))) {
				changeMenu(11);
			}
			break;
		case 1:
			tabIndex = itemIndex;
			changeMenu(5);
			break;
		case 2:
			if (phrase.equals(LocalizedStrings.getString(77))) {
				setScene(2);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(79))) {
				setScene(3);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(78))) {
				setScene(4);
				break;
			}
			break;
		case 3:
			if (phrase.equals(LocalizedStrings.getString(81))) {
				soundPlayer.setEnabled(false);
				saveRecord("LAL", 0);

				// Swaps the first entry for the opposite label, so the list stays valid without
				// being rebuilt.
				menuItems.removeElementAt(0);
				menuItems.insertElementAt(LocalizedStrings.getString(80), 0);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(80))) {
				soundPlayer.setEnabled(true);
				saveRecord("LAL", 0);

				menuItems.removeElementAt(0);
				menuItems.insertElementAt(LocalizedStrings.getString(81), 0);
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(49))) {
				showMenu(7, new String[]
				{ LocalizedStrings.getString(49), LocalizedStrings.getString(1) });
				break;
			}
			break;
		case 5:
			if (phrase.equals(LocalizedStrings.getString(69))) {
				retry();
				break;
			}

			if (phrase.equals(LocalizedStrings.getString(54))) {
				showMenu(8, new String[]
				{ LocalizedStrings.getString(54), LocalizedStrings.getString(18 + tabIndex) });
				break;
			}
			break;
		case 11:
			// Entry 0 saves and exits; the other entry returns to the main menu.
			if (itemIndex == 0) {
				saveRecord("LAL", 0);
				midlet.exit();
				break;
			}

			changeMenu(0);
			break;
		case 12:
			setScene(0);
			break;
		}
	}

	/**
	 * Receives the form commands: cancel returns to the pet view, and OK stores the answer chosen
	 * by subMenuIndex, saves, and returns.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.CANCEL) {
			switch (menuId) {
			default:
				break;
			case 9:
			case 10:
				int tempScene = scene;

				setScene(0);
				if (tempScene == GAME_MEMORIAL) {
					setMode(GAME_MEMORIAL);
				}

				break;
			}
			return;
		}

		switch (menuId) {
		default:
			break;
		case 9:
		case 10:
			switch (subMenuIndex) {
			case 0:
				// Item 0 is the prompt string appended first, so the field is item 1.
				playerName = ((TextField) ((Form) displayable).get(1)).getString();
				playerName = playerName.trim();

				// An empty name reopens the form, so the name cannot be skipped.
				if (playerName.length() == 0) {
					showMenu(9, new String[]
					{ LocalizedStrings.getString(93 + subMenuIndex) });
					return;
				}
				newPlayer = false;
				break;
			case 1:
				secondaryName = ((TextField) ((Form) displayable).get(1)).getString();
				break;
			case 2:
				birthDate = ((DateField) ((Form) displayable).get(1)).getDate();
				// A cleared date is stored as time 0, which means unset.
				if (birthDate == null) {
					birthDate = new Date(0);
				}
				break;
			}
			saveRecord("LAL", 0);
			setScene(0);
			break;
		}
	}

	/**
	 * Records action 10 through evaluateAction. Only a refusal stops the mini-game; codes 2 and 3
	 * have no effect here.
	 */
	public final void retry() {
		if (evaluateAction(10) == 1) {
			setScene(0);
			playNegative();
		} else {
			openSubScreen();
		}
	}

	public final void changeMenu(int menu) {
		showMenu(menu, null);
	}

	/**
	 * Builds menu id. For 9 and 10 a Form replaces the canvas; otherwise the entries go to
	 * menuItems and setScene(7) shows them.
	 */
	public final void showMenu(int id, String[] texts) {
		Displayable menu = null;

		menuId = id;

		clearMenu();
		menuItems = new Vector();

		switch (id) {
		case 0:
			statusText = LocalizedStrings.getString(42);
			if (scene != GAME_MEMORIAL) {
				menuItems.addElement(LocalizedStrings.getString(76));
				// The second entry depends on shyness: 67 opens the mini-game tabs, while 68 only
				// shows text 124.
				menuItems.addElement(LocalizedStrings.getString(shyness <= 200 ? 67 : 68));
				menuItems.addElement(LocalizedStrings.getString(83));
				menuItems.addElement(LocalizedStrings.getString(64));
				menuItems.addElement(LocalizedStrings.getString(56));
				if (shyness <= 200) {
					menuItems.addElement(LocalizedStrings.getString(72));
				}
			} else {
				menuItems.addElement(LocalizedStrings.getString(60));
			}

			menuItems.addElement(LocalizedStrings.getString(54));
			menuItems.addElement(LocalizedStrings.getString(43));
			menuItems.addElement(LocalizedStrings.getString(70));
			break;
		case 1:
			statusText = LocalizedStrings.getString(67);
			for (int i = 0; i < 2; i++) {
				menuItems.addElement(LocalizedStrings.getString(58 + i));
			}
			break;
		case 2:
			statusText = LocalizedStrings.getString(83);
			menuItems.addElement(LocalizedStrings.getString(77));
			menuItems.addElement(LocalizedStrings.getString(79));
			menuItems.addElement(LocalizedStrings.getString(78));
			break;
		case 3:
			statusText = LocalizedStrings.getString(64);
			if (soundPlayer.enabled) {
				menuItems.addElement(LocalizedStrings.getString(81));
			} else {
				menuItems.addElement(LocalizedStrings.getString(80));
			}
			menuItems.addElement(LocalizedStrings.getString(49));
			break;
		case 5:
			statusText = LocalizedStrings.getString(58 + tabIndex);
			menuItems.addElement(LocalizedStrings.getString(69));
			menuItems.addElement(LocalizedStrings.getString(54));
			break;
		case 6:
		case 7:
		case 8:
			// Text pages take a title and a body, wrapped to the panel width.
			statusText = texts[0];
			menuItems = wrapText(texts[1], middleImage.getWidth() - 14);
			break;
		case 9:
		case 10:
			Form form = new Form(LocalizedStrings.getString(5));
			form.append(texts[0]);

			String label = LocalizedStrings.getString(4);
			if (id == 9) {
				// The name field takes at most 8 characters.
				form.append(new TextField(label, "", 8, TextField.ANY));
			} else if (id == 10) {
				DateField field = new DateField(label, DateField.DATE);
				field.setDate(birthDate);
				form.append(field);
			}

			form.addCommand(new Command(LocalizedStrings.getString(63), Command.OK, 0));
			// New players get no cancel, so the name must be given.
			if (!newPlayer) {
				form.addCommand(new Command(LocalizedStrings.getString(46), Command.CANCEL, 0));
			}

			form.setCommandListener(this);
			menu = form;
			break;
		case 11:
			statusText = LocalizedStrings.getString(45);
			menuItems.addElement(LocalizedStrings.getString(85));
			menuItems.addElement(LocalizedStrings.getString(62));
			break;
		case 12:
			statusText = LocalizedStrings.getString(143);
			menuItems.addElement(LocalizedStrings.getString(48));
			break;
		case 13:
			statusText = LocalizedStrings.getString(144);
			menuItems.addElement(statusText);
			break;
		}

		if (menu != null) {
			midlet.display.setCurrent(menu);
		} else {
			setScene(7);
		}
	}

	/**
	 * Example: trust 250 steps down from band 6 until 200 <= 250, giving band 2.
	 */
	public final void updateScoreBand() {
		scoreBand = 6;
		while (scoreThresholds[scoreBand] > trustLevels[selectedSkill]) {
			scoreBand--;
		}
	}

	/**
	 * Draws a bar of width pixels at x, y, 5 pixels tall, with the first size pixels in one color
	 * set and the rest in another; size 0 draws only the empty part.
	 */
	public final void drawPanel(Graphics gc, int x, int y, int width, int size) {
		Gfx.setGraphics(gc);

		int left = x + size + 1;
		if (size > 0) {
			if (size > 1) {
				Gfx.setColor(0xed16);
				Gfx.fillRect(x + 2, y + 2, size - 2, 1);

				Gfx.setColor(0x9dffa6);
				Gfx.drawLine(x + 1, y + 1, x + size, y + 1);
				Gfx.drawLine(x + 1, y + 1, x + 1, y + (5 - 2));
			}

			Gfx.setColor(0xa610);
			Gfx.drawLine(x + 1, y + (5 - 2), x + size, y + (5 - 2));
			Gfx.drawLine(x + size, y + 1, x + size, y + (5 - 2));

			Gfx.setColor(0);
			Gfx.drawLine(left, y + 1, x + size + 1, y + (5 - 2));
		} else {
			--left;
		}

		if (size < width - 2) {
			Gfx.setColor(0x769f);
			Gfx.fillRect(left + 2, y + 2, width - left + x - 3, 1);

			Gfx.setColor(0x9ed4);
			Gfx.drawLine(x + width - 1, y + 1, x + width - 1, y + (5 - 2));
			Gfx.drawLine(left + 1, y + (5 - 2), x + width - 1, y + (5 - 2));

			Gfx.setColor(0x506c);
			Gfx.drawLine(left + 1, y + 1, left + 1, y + (5 - 2));
			Gfx.drawLine(left + 1, y + 1, x + width - 1, y + 1);
		}

		Gfx.setColor(0);
		Gfx.drawRect(x, y, width, 4);

	}

	/**
	 * Draws the top image, rows middle images and the bottom image, centered horizontally from y
	 * or vertically when y is -1. Returns the y just below the panel.
	 */
	public final int drawRows(Graphics gc, int y, int rows) {
		Gfx.setGraphics(gc);

		if (y == -1) {
			y = screenHeight - rowsHeight(rows) >> 1;
		}

		Gfx.drawImage(topImage, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		int s = y + topImage.getHeight();
		for (int i = 0; i < rows; i++) {
			Gfx.drawImage(middleImage, screenWidth / 2, s, Graphics.HCENTER | Graphics.TOP);
			s += middleImage.getHeight();
		}

		Gfx.drawImage(bottomImage, screenWidth / 2, s, Graphics.HCENTER | Graphics.TOP);
		return s + bottomImage.getHeight();
	}

	/**
	 * Draws a one-row panel. Because headerHeight equals rowsHeight(1), subtracting it from the
	 * returned bottom gives the panel top, even when y was -1.
	 */
	public final void drawHeader(Graphics gc, int y, String text) {
		Gfx.setGraphics(gc);

		y = drawRows(gc, y, 1);
		if (text == null) {
			return;
		}

		y -= headerHeight;
		Gfx.setColor(0xffffff);
		Gfx.drawString(text, screenWidth / 2, y + fontOffsetY + (headerHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Value 0 shows text 16; any other value shows text 17 with the value, followed by the face
	 * icon, centered as a pair.
	 */
	public final void drawCounterHeader(Graphics gc, int y, int value) {
		Gfx.setGraphics(gc);
		if (value == 0) {
			drawHeader(gc, y, LocalizedStrings.getString(16));
			return;
		}

		String text = LocalizedStrings.getString(17, value);

		int textX, textY;
		textY = headerHeight - faceImage.getHeight() >> 1;
		textX = fontOffsetY + (headerHeight - fontHeight) >> 1;
		int textWidth = font.stringWidth(text) + 2;
		int middleX = screenWidth - textWidth - faceImage.getWidth() >> 1;

		if (y == -1) {
			y = screenHeight - headerHeight >> 1;
		}

		drawRows(gc, y, 1);
		Gfx.setColor(0xffffff);
		Gfx.drawString(text, middleX, y + textX, Graphics.LEFT | Graphics.TOP);
		Gfx.drawImage(faceImage, middleX + textWidth + 2, y + textY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws a three-row panel with text 11 on top and the given text, plus the face icon, two
	 * lines lower.
	 */
	public final void drawTitledHeader(Graphics gc, int y, String text) {
		Gfx.setGraphics(gc);
		int textY, textX;
		textY = headerHeight - faceImage.getHeight() >> 1;
		textX = fontOffsetY + (headerHeight - fontHeight) >> 1;
		int textWidth = font.stringWidth(text) + 2;
		int middleX = screenWidth - textWidth - faceImage.getWidth() >> 1;

		if (y == -1) {
			y = screenHeight - rowsHeight(3) >> 1;
		}

		drawRows(gc, y, 3);
		Gfx.setColor(0xffffff);
		Gfx.drawString(LocalizedStrings.getString(11), screenWidth >> 1, y + textX, Graphics.HCENTER | Graphics.TOP);

		// Moves down (fontHeight + fontOffsetY) << 1, two line heights.
		y += fontHeight + fontOffsetY << 1;
		Gfx.drawString(text, middleX, y + textX, Graphics.LEFT | Graphics.TOP);
		Gfx.drawImage(faceImage, middleX + textWidth + 2, y + textY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws the current panel and its visible lines, with scroll arrows when more lines lie above
	 * or below.
	 */
	public final void drawSubPanel(Graphics gc, boolean padded) {
		Gfx.setGraphics(gc);
		int bottom = drawRows(gc, panelY, visibleRowCount);
		Gfx.setColor(0xffffff);
		drawTextLines(gc, panelY + itemOffsets[visibleRowCount - 1]);

		int pad = padded ? 5 : 2;
		// Unpadded, the top arrow shows once cursorPos is above 0; padded, it shows from 0 and
		// hides only at -1.
		drawEdgeArrows(gc, cursorPos <= 0 && (!padded || cursorPos <= -1) ? -1 : panelY + 2 + pad, cursorPos < menuItems.size() - visibleItems ? bottom - pad - 3 : -1, screenWidth / 2);
	}

	/**
	 * Draws a rounded bubble at the top with a tail toward the lemming, using the per-screen tail
	 * values, then the text and the scroll arrows at its right edge.
	 */
	public final void drawSpeechBubble(Graphics gc) {
		Gfx.setGraphics(gc);
		Gfx.setColor(0xffffff);
		Gfx.fillRoundRect(panelX, 2, panelWidth, panelHeight, 8, 8);
		Gfx.setColor(0);
		Gfx.drawRoundRect(panelX, 2, panelWidth - 1, panelHeight - 1, 8, 8);

		// Speech bubble tail
		Gfx.setColor(0xffffff);
		Gfx.fillArc(screenWidth / 2 - 5, 2 + panelHeight / 2, 40, 40, 80, -32);
		Gfx.setColor(0);
		Gfx.drawLine(screenWidth / 2 - 6 + 20, 2 + panelHeight / 2 + 20, screenWidth / 2 - 6 + 20 + tailOffset, 2 + panelHeight);
		Gfx.drawLine(screenWidth / 2 - 5 + 20, 2 + panelHeight / 2 + 20, screenWidth / 2 - 5 + 20 + tailWidth, 2 + panelHeight);

		drawTextLines(gc, 2 + menuRowIndex + fontOffsetY);

		int centerY = 2 + (panelHeight >> 1);
		int right = screenWidth / 2 + (panelWidth >> 1);
		drawEdgeArrows(gc, cursorPos > 0 ? centerY - 2 : -1, cursorPos < menuItems.size() - visibleItems ? centerY + 2 : -1, right);
	}

	public final void drawHeaderTop(Graphics gc, String text) {
		drawHeader(gc, 1, text);
	}

	/**
	 * Draws lines cursorPos through cursorPos + visibleItems - 1, centered. A negative index is
	 * skipped but still takes a row, so cursorPos -1 leaves the first row free.
	 */
	public final void drawTextLines(Graphics gc, int y) {
		Gfx.setGraphics(gc);
		if (menuItems == null) {
			return;
		}

		int centerX = screenWidth >> 1;
		int end = Math.min(menuItems.size(), cursorPos + visibleItems);
		for (int line = cursorPos; line < end; line++) {
			if (line >= 0) {
				Gfx.drawString((String) menuItems.elementAt(line), centerX, y, Graphics.HCENTER | Graphics.TOP);
			}
			y += fontHeight;
		}
	}

	/**
	 * A left or right of -1 hides that arrow. Frames 2 and 3 bounce outward by arrowBounce, and y
	 * is moved so the 11-pixel cells center on it.
	 */
	public final void drawSideArrows(Graphics gc, int left, int right, int y) {
		y -= 5;
		if (left != -1) {
			arrowImages.drawAt(gc, 2, left - arrowBounce[arrowFrame], y);
		}

		if (right != -1) {
			arrowImages.drawAt(gc, 3, right - 12 + arrowBounce[arrowFrame], y);
		}
	}

	/**
	 * A top or bottom of -1 hides that arrow. Frame 0 sits above top and frame 1 below bottom,
	 * each bouncing away from the content.
	 */
	public final void drawEdgeArrows(Graphics gc, int top, int bottom, int x) {
		x -= 6;
		if (top != -1) {
			top += 5;
			arrowImages.drawAt(gc, 0, x, top - 11 - arrowBounce[arrowFrame]);
		}

		if (bottom != -1) {
			bottom -= 5;
			arrowImages.drawAt(gc, 1, x, bottom + arrowBounce[arrowFrame]);
		}
	}

	/**
	 * Draws the brown block row, two header strips, and confirmImage resting on the row; when
	 * unlit, a dark fill covers the image. A 108-pixel middle image gives 6 blocks, starting at x
	 * = (128 + 5 × 18 + 21) / 2 = 119 on a 128-pixel screen and stepping 18 pixels left each time.
	 */
	public final void drawConfirmBar(Graphics gc, int y, boolean lit) {
		Gfx.setGraphics(gc);

		int cells = middleImage.getWidth() / 18;
		int x = (screenWidth + (cells - 1) * 18 + 21) / 2;

		int base = y - headerHeight + 2;

		for (int i = 0; i < cells; i++) {
			Gfx.setColor(0xa05c12);
			Gfx.fillRect(x + 1 - 21, base - 10 + 1, 19, 10);

			Gfx.setColor(0x663300);
			Gfx.drawLine(x + 1 - 21, base - 10 + 1, x + 1 - 21, base);
			Gfx.drawLine(x - 1, base - 10 + 1, x - 1, base);
			x -= 18;
		}

		drawHeader(gc, y - headerHeight, null);
		drawHeader(gc, base - 10 - headerHeight + 1, null);

		int imageY = base - confirmImage.getHeight();
		Gfx.drawImage(confirmImage, screenWidth / 2, imageY, Graphics.HCENTER | Graphics.TOP);

		if (!lit) {
			Gfx.setColor(0x332727);
			Gfx.fillRect((screenWidth - confirmImage.getWidth()) / 2 + 2, imageY + 1, confirmImage.getWidth() - 3, confirmImage.getHeight() - 3);
		}
	}

	/**
	 * 16 << 8 is 4096, one unit: skills 0 to 2 lose one unit and skills 3 and 4 gain one, each
	 * with spillover.
	 */
	public final void exercise() {
		adjustSkill(0, -16 << 8);
		adjustSkill(1, -16 << 8);
		adjustSkill(2, -16 << 8);
		adjustSkill(3, 16 << 8);
		adjustSkill(4, 16 << 8);
	}

	/**
	 * tabIndex picks the trust score, which moves by twice delta in either direction. Food only
	 * grows, and the game is saved.
	 */
	public final void addFood(int delta) {
		switch (tabIndex) {
		case 0:
			trustLevels[0] += delta * 2;
			break;
		case 1:
			trustLevels[1] += delta * 2;
			break;
		}

		if (delta > 0) {
			food += delta;
		}

		saveRecord("LAL", 0);
	}

	/**
	 * Starts the mini-game for tabIndex: tab 0 keeps only the lemming and tab 1 unloads
	 * everything. The tile map is dropped first and rebuilt by finishGame.
	 */
	public final void openSubScreen() {
		done = false;
		clearMap();
		switch (tabIndex) {
		case 0:
			setResources(4);
			subScreen = new SubScreen(1, this);
			break;
		case 1:
			setResourceMask(0, true);
			subScreen = new SubScreen(4, this);
			break;
		}

		try {
			System.gc();
			subScreen.load();
		} catch (IOException e) {
		}
		setScene(5);
	}

	/**
	 * Takes effect on the next update of stage 5.
	 */
	public final void markDone() {
		done = true;
	}

	/**
	 * Frees the SubScreen and the cloud arrays, reloads the scenery (which rebuilds the clouds)
	 * and returns to the pet view. While bit 4 is still loaded, setResources(4) returns early
	 * without loadSounds, so tab 0 calls loadSounds here.
	 */
	private final void finishGame() {
		if (subScreen != null) {
			subScreen.unload();
			subScreen = null;
			cloudX = null;
			cloudY = null;
			cloudSpeed = null;
			cloudFrame = null;
			System.gc();
		}

		try {
			loadScenery();
			if (tabIndex == 0) {
				loadSounds();
			}
		} catch (IOException e) {
		}

		setScene(0);
	}

	/**
	 * Advances the sprite. While the lemming is still in GAME_NORMAL, this runs the blink timer
	 * (6000 ms plus randomBelow(4000)) and, in stage 0, checks whether the next event level is
	 * due.
	 */
	public final void advanceSprite(int delta, boolean respond, boolean prompt) {
		lemming.advance(delta);
		if (lemming.isStill && scene == 0) {
			nextBlinkTimer -= delta;
			if (nextBlinkTimer <= 0) {
				playMood(respond, prompt);
				nextBlinkTimer = 6000 + randomBelow(4000);
			} else {
				if (stage == 0) {
					long age = System.currentTimeMillis() - gameStartTime;
					// Example: at eventLevel 0 with 6 days of play, the age exceeds 5 × 86400000
					// ms, so level 0 unlocks, is listed in GAME_LIST and is saved. Nothing more
					// unlocks after level 2.
					if (eventLevel < 3 && age >= eventDelays[eventLevel] * 24 * 60 * 60000) {
						statusText = LocalizedStrings.getString(138 + eventLevel, (int) eventDelays[eventLevel]) + " " + LocalizedStrings.getString(135 + eventLevel, salts[eventLevel]);
						if (eventLevel != 2) {
							statusText += " " + LocalizedStrings.getString(141);
						}

						setMode(GAME_LIST);
						eventLevel++;
						saveRecord("LAL", 0);
					}
				}
			}
		}
	}

	/**
	 * Plays a random active mood with its sound, or a blink when respond is false or no mood is
	 * active; "hungry" plays its own sound but the "thirsty" animation.
	 */
	public final void playMood(boolean respond, boolean ignoreLimits) {
		if (!respond || activeEffects.isEmpty()) {
			lemming.playRandom(blinkAction, false);
		} else {
			String feedback = (String) activeEffects
					.elementAt(randomBelow(activeEffects.size()));

			if (feedback.equals("cry")) {
				soundPlayer.playSound(cryId);
			} else if (feedback.equals("sick")) {
				soundPlayer.playSound(sickId);
			} else if (feedback.equals("smile")) {
				soundPlayer.playSound(yippeeId);
			} else if (feedback.equals("thirsty")) {
				soundPlayer.playSound(thirstyId);
			} else if (feedback.equals("yawn")) {
				soundPlayer.playSound(yawnId);
			} else if (feedback.equals("hungry")) {
				soundPlayer.playSound(hungryId);
				feedback = "thirsty";
			}
			lemming.play(feedback, false);
		}
	}

	/**
	 * Loads the 16-pixel tile sheet and the map, then lays out the clouds. Screens over 140 pixels
	 * get four rows starting at y 7, spaced screenHeight / 12 apart (a 160-pixel screen gives 7,
	 * 20, 33, 46); smaller screens get two rows, at 2 and 10.
	 */
	public final void loadScenery() throws IOException {
		setupTiles("/eolt.png", 16, 16, screenWidth, screenHeight);
		readMap("/eol.map");

		int baseline, count, spacing;
		if (screenHeight > 140) {
			baseline = 7;
			count = 4;
			spacing = screenHeight / 3 / 4;
		} else {
			baseline = 2;
			count = 2;
			spacing = 8;
		}
		initBackground(count, screenWidth, baseline, spacing, 0);
	}

	/**
	 * Paints the sky color first, then the tiles and clouds over it.
	 */
	public final void drawBackground(Graphics gc) {
		Gfx.setGraphics(gc);
		Gfx.setClip(0, 0, screenWidth, screenHeight);
		Gfx.setColor(0x3399fe);
		Gfx.fillRect(0, 0, screenWidth, screenHeight);

		drawTiles(gc);
		drawClouds(gc, 0, 0);
	}

	/**
	 * Splits text into lines no wider than maxWidth, breaking after
	 * punctuation or spaces and at newlines.
	 */
	public final Vector wrapText(String text, int maxWidth) {
		Vector output = new Vector();

		// Example: if "ab cd" is too wide but "ab" fits, the space is remembered at index 2 and
		// the scan stops at the last character. The line becomes "ab" without the space, and "cd"
		// remains as the final line.
		int index = -1;
		// First check if this needs to be done at all
		while (font.stringWidth(text) > maxWidth || text.indexOf('\n') != -1) {
			int length = text.length();
			int sliceIndex = index;
			int nextIndex = index + 1;

			while (nextIndex < length) {
				char c = text.charAt(nextIndex);
				boolean breakable = c == ' '
						|| c == '.'
						|| c == ','
						|| c == '!'
						|| c == '?'
						|| c == ','
						|| c == ';'
						|| c == ':'
						|| c == '-'
						|| c == '/';

				// Scanning continues while the character is not a newline, a breakable character
				// still has a fitting prefix before it, and the last character completes a string
				// that fits.
				if (c != '\n'
						&& (!breakable || font.stringWidth(text.substring(0, nextIndex)) <= maxWidth)
						&& (nextIndex != length - 1 || font.stringWidth(text.substring(0, nextIndex + 1)) <= maxWidth)) {
					// Remember the last position where a line may be broken
					if (breakable) {
						sliceIndex = nextIndex;
					}

					nextIndex++;
					continue;
				}

				// Cuts after the last remembered break, or after the stopping character when there
				// is none or it is a newline. When the stopping character is not breakable, one
				// character before the cut is left out: the newline itself, or the remembered
				// break character as in the example above.
				int cut = sliceIndex != -1 && c != '\n' ? sliceIndex + 1 : nextIndex + 1;
				output.addElement(text.substring(0, cut - (breakable ? 0 : 1)));

				text = text.substring(cut);
				// index keeps the scan position relative to the shortened text, so the next pass
				// resumes where this one stopped.
				index = nextIndex - cut;
				break;
			}
		}

		if (text.length() > 0) {
			output.addElement(text);
		}

		return output;
	}

	/**
	 * Sets the starting state: each skill at 159744 = 39 << 12, food 50, shyness 800, no names, no
	 * events, and the start time set to now.
	 */
	private final void resetGame() {
		startTime = 0;

		playerName = "";
		secondaryName = "";
		birthDate.setTime(0);

		for (int i = 0; i < 5; i++) {
			skillLevels[i] = 159744;

			// -1 marks a skill that is not at zero
			zeroSinceTimes[i] = -1;
		}

		for (int i = 0; i < 2; i++) {
			trustLevels[i] = 0;
		}

		food = 50;
		shyness = 800;
		gameStartTime = System.currentTimeMillis();
		eventLevel = 0;
		updateTotals();

		dying = false;

		showIntro = true;
	}

	/**
	 * Places count clouds at random x, with y starting at initialHeight and growing by spacing.
	 * Speeds are (randomBelow(50) - 25) << 12 unless randomSpeed is given.
	 */
	public final void initBackground(int count, int width, int initialHeight, int spacing, int randomSpeed) {
		cloudX = new int[count];
		cloudY = new int[count];
		cloudSpeed = new int[count];
		cloudFrame = new byte[count];
		pixelWidth = width;

		for (int i = 0; i < count; i++) {
			cloudX[i] = randomBelow(width) << 12;
			cloudY[i] = (initialHeight) << 12;
			cloudFrame[i] = (byte) randomBelow(1);

			if (randomSpeed == 0) {
				cloudSpeed[i] = randomBelow(50) - 25 << 12;
			} else {
				cloudSpeed[i] = randomSpeed;
			}

			initialHeight += spacing;
		}
	}

	public final void advanceClouds(int delta) {
		int i;

		for (i = cloudX.length - 1; i >= 0; i--) {
			// Speed v adds v × delta fixed-point units, v pixels per 4096 ms: speed 10 over 100 ms
			// moves 1000 / 4096, about a quarter pixel.
			cloudX[i] += cloudSpeed[i] * delta >> 12;

			// A cloud leaving one side reappears just beyond the other.
			if (cloudX[i] > pixelWidth << 12) {
				cloudX[i] = -cloudImages[cloudFrame[i]].getWidth() << 12;
			}

			if (cloudX[i] < -cloudImages[cloudFrame[i]].getWidth() << 12) {
				cloudX[i] = pixelWidth << 12;
			}
		}
	}

	public final void drawClouds(Graphics gc, int offsetX, int offsetY) {
		Gfx.setGraphics(gc);
		Gfx.setClip(0, 0, screenWidth, screenHeight);

		for (int i = cloudX.length - 1; i >= 0; i--) {
			Gfx.drawImage(
					cloudImages[cloudFrame[i]],
					(cloudX[i] >> 12) - offsetX,
					(cloudY[i] >> 12) - offsetY,
					0);
		}
	}

	public final void onAnimationFinished(String name) {
		if (name.equals("eat")) {
			lemming.play("full", false);
		}

		// After eating, if food is below the cheapest item cost (itemCosts[0]) and shyness is
		// above 200, 15 food is granted.
		if (name.equals("eat")
				&& food < itemCosts[0]
				&& shyness > 200) {
			food += 15;
			statusText = LocalizedStrings.getString(131);
			setMode(GAME_LIST);
		}

		// The end of a refusal leads to the notice (text 123) while allowNegative holds, and to
		// GAME_GIVE otherwise.
		for (int i = 0; i < refuseAction.length; i++) {
			if (refuseAction[i].equals(name)) {
				if (allowNegative) {
					statusText = LocalizedStrings.getString(123);
					setMode(GAME_LIST);
				} else {
					setMode(GAME_GIVE);
				}
				break;
			}
		}
	}

	public final void setResources(int mask) {
		setResourceMask(mask, false);
	}

	/**
	 * Loads the bits in mask that are not yet loaded and unloads the loaded bits not in mask. For
	 * example, loaded 6 with mask 20 gives added 16 and removed 2, so the confirm image goes and
	 * the item sprites load. force continues even when nothing is added.
	 */
	public final void setResourceMask(int mask, boolean force) {
		int added;
		if ((added = mask - (loadedResources & mask)) == 0 && !force) {
			return;
		}

		int removed;
		if ((removed = loadedResources - (loadedResources & mask)) != 0) {
			unloadResources(removed);
		}

		loadResources(added);
		loadedResources = mask;
	}

	/**
	 * Bits: 1 skill sprites (two cells), 2 confirm image, 4 lemming plus sounds, 8 memorial frame
	 * images, 16 item sprites (ten cells). A failed load skips the bits after it.
	 */
	public final void loadResources(int mask) {
		try {
			if ((mask & 1) > 0) {
				Image img = Image.createImage("/skills.png");
				skillSprites = new GridAnimation(img, img.getWidth() / 2, img.getHeight());
			}

			if ((mask & 2) > 0) {
				confirmImage = Image.createImage("/ce.png");
			}

			if ((mask & 4) > 0) {
				lemming = new AnimatedSprite(this, "lemming", 10);
				loadSounds();
			}

			if ((mask & 8) > 0) {
				horizontalBar = Image.createImage("/nn_h.png");
				verticalBar = Image.createImage("/nn_v.png");
				memorialColor = 0xffff66;
			}

			if ((mask & 16) > 0) {
				Image img = Image.createImage("/items.png");
				itemWidth = img.getWidth() / 10;
				itemHeight = img.getHeight();

				itemSprites = new GridAnimation(img, itemWidth, itemHeight);
			}
		} catch (IOException e) {
		}
		System.gc();
	}

	/**
	 * Drops the same bits; bit 4 also releases the sounds.
	 */
	public final void unloadResources(int mask) {
		if ((mask & 1) > 0) {
			skillSprites = null;
		}

		if ((mask & 2) > 0) {
			confirmImage = null;
		}

		if ((mask & 4) > 0) {
			soundPlayer.release();
			lemming = null;
		}

		if ((mask & 8) > 0) {
			horizontalBar = null;
			verticalBar = null;
		}

		if ((mask & 16) > 0) {
			itemSprites = null;
		}

		System.gc();
	}

	/**
	 * Multiplies each table entry by amount minutes; each adjustSkill call also spills onto the
	 * other skills.
	 */
	public final void applyMoodDelta(int amount, boolean negative) {
		int[] deltas = negative ? moodDeltaDown : moodDeltaUp;

		for (int i = 0; i < 5; i++) {
			adjustSkill(i, deltas[i] * amount);
		}
	}

	/**
	 * Returns the first failing release condition as text, or null when all pass. The conditions
	 * are every skill above 75 units, both trust scores above 900, and at least 30 days of play
	 * (2592000000 ms, hence the long literals).
	 */
	public final String pickWarning() {
		for (int i = 0; i < 5; i++) {
			if (skillLevels[i] >> 12 <= 75) {
				return LocalizedStrings.getString(104, 75);
			}
		}

		int highTrustCount = 0;
		for (int i = 0; i < 2; i++) {
			if (trustLevels[i] > 900) {
				highTrustCount++;
			}
		}

		if (highTrustCount < 2) {
			return LocalizedStrings.getString(105, 2);
		}

		if (System.currentTimeMillis() - gameStartTime < 30L * 24L * 60L * 60000L) {
			return LocalizedStrings.getString(103, 30);
		}

		return null;
	}

	/**
	 * Returns the index of the highest positive trust that is not excluded, keeping the earlier
	 * one on ties, and 0 when none qualifies. Trust {950, 1000} gives 1; excluding 1 gives 0;
	 * excluding both also gives 0.
	 */
	public final int pickBestTrust(int excludeA, int excludeB) {
		int index = 0;
		int trustLevel = 0;

		for (int i = 0; i < 2; i++) {
			if (trustLevels[i] > trustLevel && i != excludeA && i != excludeB) {
				index = i;
				trustLevel = trustLevels[i];
			}
		}

		return index;
	}

	/**
	 * Deletes the saved record store; both exceptions are ignored.
	 */
	public final void deleteRecords() {
		try {
			RecordStore.deleteRecordStore("LAL0");
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Builds the release code from a block holding the days past 30, the trust ranking, a code
	 * value and the name bytes, turned into text by encodeChars. Returns null if the name bytes
	 * cannot be made.
	 */
	public final String makeReleaseCode() {
		int releaseDays = 30;

		int best = pickBestTrust(-1, -1);
		int second = pickBestTrust(best, -1);
		int third = pickBestTrust(best, second);

		// pickWarning required 30 days before this path is reached, so days is not negative here.
		int days = (int) ((System.currentTimeMillis() - gameStartTime) / 24 / 60 / 60000) - releaseDays;
		int codeValue = codeValues[best];

		try {
			short[] buffer = null;
			try {
				byte[] bytes = playerName.getBytes("UTF-8");

				buffer = new short[bytes.length];
				for (int i = 0; i < bytes.length; i++) {
					// Each entry holds the unsigned byte value: -61 becomes (-61 & 127) + 128 =
					// 195.
					buffer[i] = (short) Math.abs(bytes[i] & 127);
					if (bytes[i] < 0) {
						buffer[i] += 128;
					}
				}
			} catch (UnsupportedEncodingException e) {
			}

			int j = 0;
			short[] dataBlock = new short[buffer.length + 4];

			// Layout: the days; then second and best as two nibbles; then the code value and
			// third; then the byte count - 1 in the high nibble with the first 4 packed bits; then
			// the remaining packed entries. A one-byte name 0x41 ends with entries 0x04 and 0x10.
			dataBlock[j++] = (short) days;
			// Two 4-bit fields per entry; the values from pickBestTrust and codeValues are 0 or 1
			// here.
			dataBlock[j++] = (short) (second | best << 4);
			dataBlock[j++] = (short) (codeValue | third << 4);

			short[] result = packBits(buffer, 4);
			dataBlock[j++] = (short) ((buffer.length - 1 << 4) | result[0]);

			for (int i = 1; i <= buffer.length; i++) {
				dataBlock[j++] = result[i];
			}

			return encodeChars(dataBlock);
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Shifts the bit stream of buffer right by blank bits into a new array, one entry longer for
	 * blank 4: {0x41} becomes {0x04, 0x10}.
	 */
	public final short[] packBits(short[] buffer, int blank) {
		int rightByte = blank / 8;
		int leftByte = blank % 8;

		short[] packed = new short[buffer.length + rightByte
				+ (leftByte > 0 ? 1 : 0)];

		int b = 128, bt = 1 << 7 - leftByte;
		int i = 0, j = 0;
		while (i < buffer.length) {
			if ((buffer[i + rightByte] & b) > 0) {
				packed[j] += bt;
			}

			if ((b >>= 1) == 0) {
				i++;
				b = 128;
			}

			if ((bt >>= 1) == 0) {
				j++;
				bt = 128;
			}
		}

		return packed;
	}

	/**
	 * Reads the low 8 bits of each entry as one bit stream and emits one alphabet symbol per 6
	 * bits, so three entries become four symbols and a short tail is padded with zero bits.
	 */
	public final String encodeChars(short[] buffer) {
		int byte0 = 0;
		int phase = 0;
		short[][] masks = new short[8][2];
		int[][] shifts = new int[8][2];

		// For each start bit i, masks[i][0] selects the bits taken from the current entry and
		// masks[i][1] those from the next, and shifts gives the right shift, or a left shift when
		// negative. Start bit 0 gives mask 0xFC with shift 2; start bit 6 gives 0x03 shifted left
		// 4 plus 0xF0 shifted right 4.
		for (int i = 0; i < 8; i++) {
			int bt = 1 << 7 - i;
			int k = 0;

			for (int l = 0; l < 6; l++) {
				masks[i][k] += bt;

				if ((bt >>= 1) == 0) {
					bt = 128;
					k++;
				}
			}

			while (bt > 0) {
				shifts[i][k]++;
				bt >>= 1;
			}
			shifts[i][1 - k] = -(8 - shifts[i][k]);
		}

		String output = "";
		while (byte0 < buffer.length) {
			int byte6;
			if (shifts[phase][0] >= 0) {
				byte6 = (buffer[byte0] & masks[phase][0]) >> shifts[phase][0];
			} else {
				byte6 = (buffer[byte0] & masks[phase][0]) << -shifts[phase][0];
			}

			if ((masks[phase][0] & 1) > 0) {
				byte0++;
			}

			if (masks[phase][1] > 0 && byte0 < buffer.length) {
				byte6 += (buffer[byte0] & masks[phase][1]) >> shifts[phase][1];
			}

			// The start bit cycles 0, 6, 4, 2, and a mask that ends at bit 0 moves on to the next
			// entry. {0x04, 0x10} yields indexes 1, 1 and 0.
			phase = (phase + 6) % 8;
			output += encodingAlphabet[byte6];
		}

		return output;
	}

	/**
	 * Petting works only in GAME_NORMAL while the lemming is still. A randomBelow(3) of 0 only
	 * triggers the mood prompt; the other outcomes smile or show a mood, cut shyness to 95 percent
	 * and give skill 4 one unit.
	 */
	public final void petLemming() {
		switch (scene) {
		case GAME_NORMAL:
			if (lemming.isStill) {
				switch (randomBelow(3)) {
				case 0:
					moodTimer = 0;
					return;
				case 1:
					lemming.play("smile", false);
					soundPlayer.playSound(yippeeId);
					break;
				case 2:
					if (activeEffects.isEmpty()) {
						lemming.play("smile", false);
						soundPlayer.playSound(yippeeId);
					} else {
						playMood(true, false);
					}
					break;
				}

				scaleShyness(95);
				adjustSkill(4, 16 << 8);
			}
			break;
		}
	}

	/**
	 * Example: 800 × 95 / 100 = 760.
	 */
	public final void scaleShyness(int factor) {
		// Only the crossing from above 200 to 200 or below shows text 126 and saves. Shyness at
		// 200 or below unlocks the 10-item picker and extra main-menu entries.
		boolean wasShy = shyness > 200;
		shyness = shyness * factor / 100;

		if (wasShy && shyness <= 200) {
			clearMenu();
			statusText = LocalizedStrings.getString(126);
			setMode(GAME_LIST);

			saveRecord("LAL", 0);
		}
	}

	/**
	 * Clears the sound player, then registers the eight pet sounds and keeps their ids.
	 */
	public final void loadSounds() {
		soundPlayer.release();
		negativeResultId = soundPlayer.addSound("negres", 0);
		positiveResultId = soundPlayer.addSound("posres", 0);
		yawnId = soundPlayer.addSound("yawn", 0);
		sickId = soundPlayer.addSound("sick", 0);
		cryId = soundPlayer.addSound("cry", 0);
		yippeeId = soundPlayer.addSound("yippee", 0);
		hungryId = soundPlayer.addSound("hungry", 0);
		thirstyId = soundPlayer.addSound("thirsty", 0);
	}

	public final void clearMenu() {
		menuItems = null;
		System.gc();
	}

	/**
	 * Counts middle rows. With top plus bottom at 10, middle at 10 and height 45, 35 pixels remain
	 * and the loop ends at 3. An exact fit of 30 gives 2, a result of 0 becomes 1, and a height no
	 * larger than top plus bottom gives -1.
	 */
	public final int countRows(int height) {
		int rows = -1;
		height -= bottomImage.getHeight() + topImage.getHeight();

		while (height > 0) {
			rows++;
			height -= middleImage.getHeight();
		}

		if (rows == 0) {
			rows = 1;
		}

		return rows;
	}

	/**
	 * Stores the tile and view sizes, resets the view to the origin and leaves the map empty until
	 * readMap runs.
	 */
	public final void setupTiles(String name, int tile0, int tile1, int width,
			int height) throws IOException {
		tileSheet = new GridAnimation(Image.createImage(name), tile0, tile1);
		tileWidth = (short) tile0;
		tileHeight = (short) tile1;
		viewWidth = (short) width;
		viewHeight = (short) height;

		viewY = 0;
		viewX = 0;
		mapHeight = 0;
		mapWidth = 0;
	}

	public final void clearMap() {
		tileSheet = null;
		mapData = null;
	}

	/**
	 * File layout: one skipped byte, width and height as big-endian shorts, two more skipped
	 * bytes, then the tiles row by row. Errors are swallowed, keeping whatever was read.
	 */
	public final byte[] readMap(String name) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream(name));

			stream.readByte();

			mapWidth = stream.readShort();
			mapHeight = stream.readShort();
			stream.readByte();
			stream.readByte();
			mapData = new byte[mapWidth * mapHeight];

			int cell = 0;
			for (int row = 0; row < mapHeight; row++) {
				for (int column = 0; column < mapWidth; column++) {
					byte tile = stream.readByte();
					mapData[cell++] = tile;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}

		return mapData;
	}

	/**
	 * Centers the view on x, y and clamps it to the map: with a 128-pixel view on a map 20 tiles
	 * of 16 pixels wide, x 300 gives 236, which is clamped to 192.
	 */
	public final void scrollTo(int x, int y) {
		viewX = x - (viewWidth >> 1);
		if (viewX < 0) {
			viewX = 0;
		}

		if (viewX > mapWidth * tileWidth - viewWidth) {
			viewX = mapWidth * tileWidth - viewWidth;
		}

		viewY = y - (viewHeight >> 1);
		if (viewY < 0) {
			viewY = 0;
		}

		if (viewY > mapHeight * tileHeight - viewHeight) {
			viewY = mapHeight * tileHeight - viewHeight;
		}
	}

	/**
	 * Draws the visible tiles plus one extra column and row for partial tiles, so 128 pixels of
	 * 16-pixel tiles cover 9 columns. Tile 0 is empty, tile n draws sheet cell n - 1, and
	 * offsetY++ shifts the whole map down one pixel.
	 */
	public final void drawTiles(Graphics gc) {
		Gfx.setGraphics(gc);

		int startColumn = viewX / tileWidth;
		int startRow = viewY / tileHeight;
		int endColumn = startColumn
				+ (viewWidth + (tileWidth - 1)) / tileWidth + 1;
		int endRow = startRow
				+ (viewHeight + (tileHeight - 1)) / tileHeight + 1;

		if (startColumn < 0) {
			startColumn = 0;
		}

		if (startRow < 0) {
			startRow = 0;
		}

		if (endColumn > mapWidth) {
			endColumn = mapWidth;
		}

		if (endRow > mapHeight) {
			endRow = mapHeight;
		}

		Gfx.setClip(0, 0, viewWidth, viewHeight);

		int offsetY = startRow * tileHeight - viewY;

		offsetY++;
		int offset = startRow * mapWidth;

		for (int row = startRow; row < endRow; row++) {
			int offsetX = startColumn * tileWidth - viewX;

			for (int column = startColumn; column < endColumn; column++) {
				byte tile;
				if ((tile = mapData[offset + column]) > 0) {
					tileSheet.drawAt(gc, tile - 1, offsetX, offsetY);
				}

				offsetX += tileWidth;
			}

			offsetY += tileHeight;
			offset += mapWidth;
		}
	}

	/**
	 * Shows the text of an unlocked level, or "???" for a locked one, sized to the panel below the
	 * header.
	 */
	public final void showEvent(int level) {
		String text = null;
		if (level < eventLevel) {
			text = LocalizedStrings.getString(135 + level, salts[level]);
		} else {
			text = "???";
		}

		cursorPos = 0;
		menuItems = wrapText(text, middleImage.getWidth() - 14);
		visibleItems = Math.min(menuItems.size(), itemRows[countRows(screenHeight - skyHeight - topBarHeight - headerHeight) - 1]);
	}
}
