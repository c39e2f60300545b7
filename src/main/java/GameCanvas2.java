/*
 * Runs the whole game on one canvas. The constructor reads application properties, restores
 * settings and a demo start count from two record stores, loads the message strings and picks the
 * first screen; tick() then advances and draws one frame. Each tick compares gameMode with the
 * requested engineState and, on a change, clears input, restarts phase and swaps which image sets
 * are loaded. The branch for the current mode then runs its logic, and a second chain of branches
 * draws that mode into the backdrop buffer, which is copied to the offscreen image that paint()
 * shows. Key handlers only set flags and soft-key latches for the next tick, while gameplay keeps
 * every object in static parallel arrays used as a 354-slot pool and progress lives in the
 * 220-byte saveData buffer.
 */
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Font;
import java.io.InputStream;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Game screen that reads its application properties and restores saved settings and the best
 * distance while it is being constructed.
 * A Canvas that draws menus, text in three bitmap fonts, level lists and info screens from one
 * glyph sheet (groundSprite). Text positions are kept in cursorX/cursorY and offset by
 * cameraLeft/cameraTop.
 */
public final class GameCanvas2 extends GameCanvas {
    /**
     * Counts how often the shown play time has changed since the demo info screen (mode 31) last
     * set it to -1. paintScene compares the total seconds with frameMarker and adds one on each
     * new value.
     */
    public static int lastChoice = -1;
    /**
     * Total seconds (minutes times 60 plus seconds) seen by the previous paintScene. lastChoice
     * therefore advances once per new time value rather than once per frame.
     */
    private static int frameMarker = -1;
    public static GameCanvas2 instance;
    /**
     * Graphics of the backdrop image. tick points graphics at it, so every screen is drawn here
     * first and then copied to the offscreen image in one step at the end of the frame.
     */
    private static Graphics bufferGraphics;
    /**
     * Full-screen buffer created in init(). It is not cleared between frames, so a splash picture
     * drawn once stays visible while the progress bar is redrawn over it frame after frame.
     */
    private static DeviceImage backdrop = new DeviceImage();
    /**
     * Language number passed to loadLanguage: 1 to 6 pick a strings file and 0 means none chosen
     * yet. While cheatFlags[3] is set, the '*' key walks it from 1 to 6 and back to 1.
     */
    private static int langIndex;
    /**
     * From here on the key flags hold 1 while a key is down and 0 after release. setKeyFlag writes
     * them, resetInput clears them on every screen change, and many screens clear a flag
     * themselves so that one press acts only once.
     */
    private int keyUp = 0;
    private int keyDown = 0;
    private int keyLeft = 0;
    private int keyRight = 0;
    private int firePressed = 0;
    public int exitRequested = 0;
    private int keyAux1 = 0;
    private int keyAux2 = 0;
    private int keyBack = 0;
    private int keyAux3 = 0;
    private int hashPressed = 0;
    private int keyJumpLeft = 0;
    private int keyJump = 0;
    private int keyJumpRight = 0;
    private int keyAux5 = 0;
    /**
     * Cleared when a jump is started with a diagonal jump key. keyReleased sets it again only when
     * key '1' or '3' comes up, so holding a diagonal key cannot repeat the jump.
     */
    private boolean canJump = true;
    /**
     * Set on the first move of a held navigation key, which then waits keyDelay 5 frames. Later
     * moves while it stays 1 add no delay; keyReleased puts it back to 0.
     */
    private int repeatArmed = 0;
    /**
     * Screen whose logic and drawing run this frame. tick copies engineState into it at the start
     * of the next frame, unless a branch writes both fields at once to skip the screen-change
     * step.
     */
    private static int gameMode = 0;
    /**
     * True while mainSprite holds the menu graphics, so moving between menu screens does not
     * reload them. Screens that load other images set it back to false.
     */
    private boolean paused = false;
    /**
     * True while the zone images for the current characterType are loaded. The menu block and the
     * switch to mode 24 clear it, so the next gameplay screen loads them again.
     */
    private boolean finished = false;
    /**
     * Requested screen. Any code may set it; the switch happens at the top of the next tick. The
     * constructor replaces the default with 34 or 36 before the first frame.
     */
    public int engineState = 3;
    /**
     * Set to 1 whenever a screen is entered so that screen runs its one-time setup. Splash and
     * level-start screens count it up to spread loading steps over several frames before setting
     * it to 0.
     */
    private int phase = 1;
    /**
     * Frames left before input is read on most screens. On the splash screens 10, 11 and 19 it is
     * instead a countdown lowered by 4 per frame, and keyReleased leaves it alone there.
     */
    private int keyDelay;
    public int vibrationEnabled = 0;
    public Alert alert = null;
    private Random random;
    /**
     * Set to 2 on enemy and boss hits and on the vibration toggle, and to 1 while a beaten boss
     * throws explosions.
     */
    public int vibrateRequest = 0;
    private DeviceImage titleSprite = null;
    private DeviceImage overlaySprite = null;
    private DeviceImage creditsSprite = null;
    private static DeviceImage introSprite;
    private DeviceImage loadingSprite = null;
    private DeviceImage mainSprite = null;
    private DeviceImage hudImage = null;
    private int loopIndex;
    private DeviceImage hudSprite;
    private DeviceImage characterSprite;
    private DeviceImage auxSprite;
    private DeviceImage cellSprite;
    private DeviceImage reelMid;
    private DeviceImage iconSpriteB;
    private DeviceImage iconSpriteC;
    private DeviceImage reelLeft;
    private DeviceImage reelRight;
    private int drawX;
    private int drawY;
    private int screenWidth;
    private int screenHeight;
    private int animTick;
    private DeviceImage groundSprite;
    /**
     * First array of the entity pool of 354 slots. entityState holds the type or -1 for a free
     * slot, entityX (a byte) and entityY the world position, entityOffset a horizontal offset or
     * speed, entityTimer a per-type counter and entityParam a direction or frame value.
     */
    private static int[] entityY = new int[354];
    private static byte[] entityState = new byte[355];
    private static byte[] entityParam = new byte[354];
    private static int[] entityOffset = new int[354];
    private static int[] entityTimer = new int[354];
    private int cursorY;
    private int cursorX;
    private int cheatIndexA = 0;
    private int cheatIndexB = 0;
    /**
     * Two key sequences checked in keyPressed with cheatIndexA and cheatIndexB; a 0 entry marks
     * the end. Completing sequence A opens every level and the cheat keys; completing sequence B
     * toggles cheatFlags[5].
     */
    private static final int[] cheatCodeA = {49, 51, 57, 55, 51, 49, 0, 0};
    private static final int[] cheatCodeB = {49, 55, 57, 51, 55, 49, 0, 0};
    /**
     * Switches read by the game: 0 adds a main-menu row, 1 stops the clock and shortens the map, 3
     * lets '*' change language, 4 lets '#' finish a level, 5 makes the player unhurt, always
     * attacking and blinks the lives icon. Only index 5 is changed here.
     */
    private static final int[] cheatFlags = {0, 0, 0, 0, 0, 0};
    /**
     * Result of cycleSlotValue or handleFireSelect for this frame: -1 for no choice, -2 after an
     * up or down move, otherwise the chosen row (handleFireSelect gives 1).
     */
    private int menuChoice;
    private int lastTick;
    /**
     * Play clock shown as minutes and seconds. It stops at 9:59, which also kills the player.
     */
    private int elapsedMinutes;
    private int elapsedSeconds;
    /**
     * tick sets it to false at the end of every frame; the level-start screen tests and sets it on
     * its fifth phase so that sound 100 is requested once.
     */
    private boolean firstRender = true;
    private static DeviceImage brandImage = new DeviceImage();
    /**
     * Number of the next brand picture. The splash loads /brand0.png, /brand1.png and so on, one
     * every 2 seconds, until one fails.
     */
    private int brandIndex = 0;
    private boolean splashRunning = true;
    /**
     * True when /brand0.png could not be loaded in the constructor; screens that would show the
     * brand splash go straight to mode 10 instead.
     */
    private boolean brandFailed = false;
    private DeviceImage emblem;
    boolean inputConsumed = false;
    /**
     * Where the pause screen (mode 7) returns: the screen, the requested screen, both soft-key
     * codes and the sound that was playing, all captured by pause().
     */
    private int returnGameState;
    private int savedEngineState;
    private int returnArg1;
    private int returnArg2;
    private static int returnMusic;
    /**
     * Soft-key codes drawn at the bottom: 0 draws nothing, 1 to 6 pick a 26x22 icon from the font
     * sheet and codes above 6 a text label through iconIndexTable. rightSoftKey is also the code
     * rightSoftAction runs.
     */
    int leftSoftKey;
    int rightSoftKey;
    private int gameStarted = 0;
    private Graphics graphics;
    private int shakeAmountX = 0;
    /**
     * Frames of protection after losing rings. While it is nonzero hurtPlayer does nothing and
     * paintScene draws the player only on even ticks.
     */
    private int cooldown;
    /**
     * While 1, showText does nothing, so a hint is not shown twice. Level select and the demo info
     * screen clear it.
     */
    private int hintActive;
    /**
     * Set by cheat sequence A; while nonzero paintScene prints cameraY at the bottom of the
     * screen.
     */
    private int readyFlag = 0;
    /**
     * Zone of the current level, levelIndex / 3 (0 to 6). lapIndex is the act in it (0 to 2),
     * stageVariant equals lapIndex except in zone 6 where it is 1, and characterType is the zone
     * capped at 5 and picks layouts and image sets.
     */
    private int markerType;
    private int lapIndex;
    private int stageVariant;
    private int characterType;
    /**
     * Player position in world units: x spans 0 to 127 across the screen and y grows downward.
     * Drawing scales both by screen size / 128.
     */
    private int playerX;
    private int playerY;
    /**
     * Horizontal speed, kept in -10..10. The position moves by half of it per frame and it drifts
     * one step toward 0 every frame.
     */
    private int velocityX;
    /**
     * Facing: 0 after pressing left, 1 after pressing right. paintScene adds 1 to the player frame
     * while it is positive.
     */
    private int boostTimer;
    /**
     * Player state for the physics switch in tick and the frame choice in paintScene: 0 level
     * start, 1 normal, 2 rising to the boss, 3 and 4 the bounce after a landing, 5 dying, 6 riding
     * an entity after the level ends.
     */
    private int moveState;
    /**
     * Frames before the direction keys act again; hitEntity sets it to 999 to hold the player in
     * place while riding.
     */
    private int landTimer = 0;
    /**
     * Set to 1 when a jump key starts a jump and back to 0 on landing. A new jump needs it at 0,
     * and boss damage is one and a half times while it is set.
     */
    private int grounded;
    /**
     * Set by the level-start bounce and cleared by landPlayer; while it is 0 the landing frame is
     * drawn 4 pixels lower.
     */
    private int crashFlag;
    /**
     * 1 while knocked back after a hit. It blocks steering until the player falls, and blocks
     * jumps, attacks and further hits.
     */
    private int airborneFlag;
    /**
     * Vertical speed, negative upward; gravity adds 1 per frame up to 7.
     */
    private int velocityY;
    /**
     * World y of the top of the view. It follows the player only upward, keeping the player at
     * least 56 units below the top, and stops at 0.
     */
    private int cameraY;
    /**
     * cameraY at level start, the lowest the camera ever is. The progress gauge and the far
     * background layer divide by it.
     */
    private int maxScroll;
    /**
     * Counts down the 53 frames of the rise to the boss; its value also picks the player frame and
     * widens the sparkle spread during the rise.
     */
    private int textWidth;
    /**
     * Rings collected. Every 50th gives a life, a hit drops up to 10, and 50 or more at the end
     * mark the act perfect.
     */
    private int rings;
    private int lives;
    /**
     * Points from enemies, bonus pads and the boss, added to ring points and the time bonus on the
     * results screen.
     */
    private int bonusPoints;
    private int nextBonusThreshold;
    /**
     * Frames left for the flashing bannerText line that paintScene draws.
     */
    private int bannerTimer;
    private String bannerText;
    /**
     * Filled by 32 per frame at the goal in acts 1 and 2, up to 384; boostReady turns 1 when it is
     * exactly 256, which switches the banner to another image row. It starts at 128, so 256 is
     * reached after four steps.
     */
    private int boostMeter;
    private int boostReady;
    /**
     * Level number 0 to 20, zone * 3 + act. selCol and highlightRow are its column and row on the
     * level select grid.
     */
    private int levelIndex = 0;
    private int selCol = 0;
    private int highlightRow = 0;
    /**
     * Nonzero once a checkpoint was touched in this attempt; the level-start screen then puts the
     * player at resumeX and resumeY and restores the clock saved with them.
     */
    private int bonusFlag;
    private int resumeX;
    private int resumeY;
    private int resumeSeconds;
    private int resumeMinutes;
    private int resumeSubTick;
    /**
     * Boss state: bossHealth runs 256 to 0, bossHitCooldown gives 24 frames after a hit, bossShake
     * a short offset after a bounce, and attackPhase is -1 with no boss, 0 for setup, 1 following
     * bossPath, 2 falling and 3 leaving.
     */
    private int bossHitCooldown;
    private int bossHealth;
    private int bossShake;
    private int bossDamage;
    private int attackPhase;
    private int attackCounter;
    private int attackIndex;
    /**
     * Arm tips relative to the boss body in world units. Arm 1 is set by setBossArm or the arm
     * formulas; arm 2 is copied from arm 1 or set directly.
     */
    private int armX1;
    private int armY1;
    private int armX2;
    private int armY2;
    private int swingAngle;
    private int swingVel;
    private int swingRadius;
    /**
     * Added to the arm chain y in drawSelectionMarker once the boss is beaten; it grows by
     * bossFallSpeed each frame, so the arms drop away faster and faster.
     */
    private int accumX;
    private int accumStep;
    private int velAccX;
    private int velAccY;
    public static int soundDelay = 0;
    /**
     * Indexed by sound id - 1, with ids from 100 shifted down by 96. In handleAction a 1 plays
     * only in sound mode 1, a 2 only in mode 2 and a 3 in both.
     */
    public static final byte[] soundModes = {2, 3, 3, 3, 3, 1, 1, 3, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * 0 while playing, 1 after finishing and 2 after dying. Whichever happens first wins, and
     * endTimer then counts down to the next screen.
     */
    private int endState;
    private int endTimer;
    /**
     * Background tile frames of the current zone, four entries per 64-pixel row, read row by row
     * by paintScene.
     */
    private byte[] currentLayout;
    private static final byte[] zoneLayout0 = {0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0, 0, 1, 7, 1, 0, 0, 0, 0, 0, 1, 1, 5, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 6, 0, 5, 1, 7, 0, 0, 0, 0, 0, 1, 1, 5, 0, 6, 0, 0, 0, 7, 5, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0, 0, 1, 7, 1, 0, 0, 0, 0, 0};
    private static final byte[] zoneLayout1 = {0, 0, 5, 1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4, 2, 3, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 7, 1, 0, 5, 1, 0, 0, 6, 4, 2, 7, 0, 1, 0, 0, 1, 0, 0, 3, 0, 7, 0, 0, 7, 1, 4, 1, 0, 0, 0, 0, 0, 5, 1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4};
    private static final byte[] zoneLayout2 = {0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0, 3, 6, 6, 0, 2, 7, 7, 0, 1, 2, 1, 0, 0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0};
    private static final byte[] zoneLayout3 = {0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0, 0, 1, 5, 1, 0, 2, 0, 4, 0, 3, 1, 5, 0, 0, 6, 0, 0, 1, 1, 7, 0, 6, 0, 2, 0, 1, 7, 3, 0, 0, 0, 4, 0, 1, 1, 5, 0, 0, 2, 6, 0, 7, 3, 1, 0, 0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0, 0, 1, 5, 1, 0, 2, 0, 4, 0};
    private static final byte[] zoneLayout4 = {0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0, 5, 7, 6, 0, 0, 2, 7, 0, 1, 3, 2, 0, 0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0};
    private static final byte[] zoneLayout5 = {1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7, 6, 5, 2, 5, 5, 7, 3, 5, 1, 4, 5, 1, 1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7};
    /**
     * Vertical and horizontal reach of the type 7 hit box for each characterType; hitMinY gives
     * the lower vertical limit.
     */
    private static final int[] hitMaxY = {26, 21, 24, 26, 21, 24};
    private static final int[] hitHalfX = {7, 9, 11, 7, 8, 7};
    /**
     * Boss moves, five ints per step: x speed and y speed in half units per frame, frames the step
     * lasts, next step number, and the arm mode used during it. Step 1, for example, moves down 2
     * units per frame for 38 frames and then goes to step 2.
     */
    private static final int[] bossPath = {0, 0, 10, 0, 0, 0, 4, 38, 2, 0, -4, 0, 20, 3, 0, 0, 0, 50, 4, 1, 4, 0, 40, 5, 0, 0, 0, 50, 6, 1, -4, 0, 20, 7, 0, 0, 0, 50, 2, 1, 0, 4, 50, 9, 2, -4, 0, 20, 10, 2, 4, 0, 40, 11, 2, -4, 0, 40, 10, 2, -2, 4, 40, 13, 3, 2, 0, 80, 14, 3, -8, 6, 20, 15, 3, 2, 0, 80, 16, 3, -8, -6, 10, 17, 3, 0, 0, 160, 18, 4, -8, -6, 10, 13, 3, 0, 4, 38, 20, 0, 4, 0, 20, 21, 0, 0, 0, 50, 22, 5, -4, 0, 40, 23, 0, 0, 0, 50, 24, 5, 4, 0, 20, 25, 0, 0, 0, 50, 26, 5, -4, 0, 20, 27, 0, 0, 8, 16, 28, 0, 0, -4, 32, 29, 0, 16, 0, 10, 30, 0, 0, 8, 16, 31, 0, 0, -4, 32, 32, 0, -16, 0, 10, 33, 0, 16, 0, 5, 34, 0, 0, 8, 16, 35, 0, 0, -4, 32, 36, 0, 4, 0, 20, 37, 0, 0, 0, 50, 38, 5, -4, 0, 40, 39, 0, 4, 0, 20, 40, 0, 0, 0, 50, 41, 5, -4, 0, 20, 42, 0, 0, 0, 50, 43, 5, 4, 0, 40, 44, 0, 0, 8, 16, 45, 0, 0, -4, 32, 46, 0, -16, 0, 10, 47, 0, 0, 8, 16, 48, 0, 0, -4, 32, 49, 0, 16, 0, 10, 50, 0, -16, 0, 5, 51, 0, 0, 8, 16, 52, 0, 0, -4, 32, 53, 0, -4, 0, 20, 54, 0, 0, 0, 50, 55, 5, 4, 0, 40, 56, 0, -4, 0, 20, 57, 0, 0, 0, 50, 58, 5, -4, 0, 20, 59, 0, 4, 0, 40, 60, 0, 0, 0, 50, 61, 5, -4, 0, 20, 62, 0, 0, 8, 16, 63, 0, 0, -4, 32, 64, 0, 16, 0, 5, 65, 0, -16, 0, 10, 66, 0, 0, 8, 16, 67, 0, 0, -4, 32, 68, 0, 16, 0, 10, 69, 0, 0, 8, 16, 70, 0, 0, -4, 32, 21, 0, 0, 4, 45, 72, 6, -2, 0, 40, 73, 6, 2, 0, 80, 74, 6, -2, 0, 80, 75, 6, 0, 2, 40, 76, 6, 2, 0, 80, 77, 6, 0, -2, 40, 78, 6, -2, 0, 80, 73, 6, 0, 4, 50, 80, 7, 2, 0, 40, 81, 7, 0, 0, 50, 82, 7, -8, 4, 20, 83, 7, 0, -2, 40, 84, 7, 0, 0, 50, 85, 7, 8, 4, 20, 86, 7, 0, -2, 40, 87, 7, 0, 0, 50, 88, 7, -4, -2, 20, 89, 7, 0, 0, 50, 90, 7, -4, 2, 20, 91, 7, 0, 0, 50, 92, 7, 4, -2, 20, 93, 7, 0, 0, 50, 94, 7, 4, 2, 20, 81, 7};
    /**
     * Sound ability: 3 by default and 0 after loading the players fails. The options screens show
     * one sound row for 1 or 2 and two rows for 3, and cycleModeUp/Down use it to limit soundMode.
     */
    private int soundSupport = 3;
    private static String langFilename;
    private static String modeSetting;
    private static String skipPosition;
    public static String demoMode;
    private static String mode;
    private static String vfLink;
    private static String demoStarts;
    private int pendingTicks = 0;
    private int hasOptionA = 0;
    private int hasOptionB = 0;
    private int softKeysSwapped = 0;
    /**
     * Story script, five ints per stage: picture ids for left, middle and right (0 for none), the
     * message index of the text, and what follows: 0 the next stage, -1 main menu, -2 start a
     * level, -3 level select, -6 the ending.
     */
    private int[] levelData;
    /**
     * Current story row; its entries start at stage * 5.
     */
    private int stage = 1;
    /**
     * Placement of each story picture id in drawCornerSprite: 0 top-left corner, 1 bottom-left on
     * the text panel, 2 bottom-right on the panel, 3 centred above the panel, 4 screen centre.
     */
    private static final byte[] spriteKinds = {0, 4, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 3, 3, 3, 1};
    /**
     * Slide offset of the screen being entered. It is set to plus or minus one screen size on
     * entry and shrinks to two thirds each frame; drawing adds it through cameraLeft and
     * cameraTop.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private int cameraLeft = 0;
    private int cameraTop = 0;
    /**
     * Message index for each soft-key code above 6; the lower entries are not read because codes 1
     * to 6 draw icons.
     */
    private static int[] iconIndexTable = {21, 9, 11, 10, 12, 14, 13, 7, 190, 192, 191};
    private static boolean initialized = false;
    private static Image offscreenImage = null;
    private static Graphics offscreenGraphics = null;
    private int textX;
    /**
     * Small-font widths in font pixels; index 0 is the space, and drawStyledText and measureText
     * read code - 32 after shifting codes from 65 down by 5. Everything is drawn at twice this
     * size.
     */
    private int[] glyphWidths = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 5, 2, 4, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 5, 8, 4, 4, 4, 4, 3, 3, 4, 4, 3, 4, 4, 3, 5, 4, 4, 4, 5, 4, 3, 3, 4, 5, 5, 3, 3, 4, 6, 5, 6, 2, 1, 5, 1, 2, 2, 2, 1};
    /**
     * Left edge of each small-font glyph on the sheet, filled by the constructor from glyphWidths.
     */
    private int[] glyphOffsets = new int[55];
    private String[] lines = new String[50];
    /**
     * Index of the last line in use in lines after wrapText. Paging allows scrolling down while
     * scrollLine + menuPageSize <= lineIndex.
     */
    private int lineIndex;
    private int glyphsDrawn;
    /**
     * Glyph budget for drawStyledText: glyphsDrawn counts drawn glyphs, revealedChars is the
     * limit, and revealing becomes 1 when text was cut short.
     */
    private int revealedChars;
    private int revealing;
    /**
     * Decremented every tick and kept in 0..255. Its low two bits pick the menu cursor frame, and
     * cycleSlotValue sets it to 4 after a move.
     */
    private int flashTimer = 0;
    private int pendingStyle;
    /**
     * Panel body height left by drawPanel (content height - 30), also set by the text and hint
     * panels. drawPanel places itself with the value left by the previous call.
     */
    private int menuWidth;
    private int extraHeight = 0;
    private int panelTop;
    private int panelBodyHeight;
    private int blinkCounter;
    /**
     * Copy of lives taken when the lost-life screen opens.
     */
    private int livesLeft;
    /**
     * Up to two overlay sprites queued by queueIcon and drawn after the player; paintScene sets
     * both ids to -1 each frame.
     */
    private int primaryIcon;
    private int secondaryIcon;
    private int primaryX;
    private int primaryY;
    private int secondaryX;
    private int secondaryY;
    /**
     * Background scroll scratch values used by paintScene.
     */
    private int scrollPx;
    private int bgScrollX;
    private int tileOffsetY;
    private int tileIndex;
    private int tileX;
    private int iconFrame;
    private int loopIndex2;
    private int mountainIndex;
    private int targetIndex;
    private int targetOffsetY;
    private int iconId;
    private int secondIconId;
    private int iconOffsetY;
    private int clearedSlots;
    /**
     * Progress gauge at the right edge: a 160-pixel bar whose red part is 160 * cameraY /
     * maxScroll.
     */
    private int gaugeHeight;
    private int gaugeX;
    private int gaugeY;
    private int gaugeMaxHeight;
    /**
     * Set by cheat A; afterwards key '0' adds 10 rings and '*' jumps to the results screen.
     */
    private boolean cheatActive = false;
    /**
     * Main-menu row of the upsell entry: 1 in demo mode 1, 2 in demo mode 2, otherwise 0.
     */
    private int selectedOption = 0;
    /**
     * wrapText scratch: read position, kind of character that ended a word (space, newline, or 0
     * at the end), the characters and their count, and lineWidth, the width limit in pixels.
     */
    private int charPos;
    private int lastChar;
    private char[] textChars;
    private int lineWidth;
    private int textLength;
    /**
     * First line shown on a scrolling page; menuPageSize is how many lines fit.
     */
    private int scrollLine;
    private int menuPageSize;
    /**
     * Message index drawn as the title of a text page by drawTextScreen.
     */
    private int listIndex;
    /**
     * gameMode when wrapText last ran; Back on a text page (mode 16) returns there.
     */
    private int pauseReturnState;
    private String lineBuffer = "";
    private int lineCount = 0;
    /**
     * Cursor of the act score screen: actIndex 0 to 2 across, gridRow 0 to 6 down.
     */
    private int actIndex;
    private int gridRow;
    /**
     * Soft-key latches: leftSoftHeld is set when key -6 goes down and pendingQuit when key -7
     * does. The message screens 34 to 36 consume them and key release clears them.
     */
    private static boolean leftSoftHeld = false;
    private static boolean pendingQuit = false;
    /**
     * Number of demo starts allowed minus one, from Demo-Starts; 2 when the property is missing or
     * not a number.
     */
    private static int demoLimit = 2;
    /**
     * Demo starts so far, read from and written to the second record store.
     */
    private static int demoPlays = 0;
    /**
     * 1 when all 18 levels of zones 0 to 5 are perfect (state 2), which opens the seventh row.
     */
    private int allClearFlag = 0;
    private int maxLevelIndex = 0;
    /**
     * messageShown is 1 while a hint panel is open and gameplay waits; hintShown picks the panel
     * size and stops the same hint repeating.
     */
    private int messageShown;
    private int hintShown;
    /**
     * 1 when the last result entered the level's top three; the results heading then blinks
     * messages[59].
     */
    private int cursorState;
    /**
     * Score entry (zone * 9 + act * 3 + rank) that the act score screen blinks; -1 for none.
     */
    private int recordSlot = -1;
    private int displayedCount;
    /**
     * Time part of the result score.
     */
    private int timeBonus;
    private int currentType;
    private int tempIndex;
    private int tempDx;
    private int distanceDelta;
    private int tempCalc;
    /**
     * Entity the player rides in move state 6 and the x distance kept from it.
     */
    private int chaseIndex;
    private int chaseBaseX;
    private int chaseBaseY;
    /**
     * All strings, filled from a language file by loadStrings and indexed by number.
     */
    private static String[] messages;
    private int mappedChar;
    private String charText;
    private int actionIndex;
    private int actionType;

    /**
     * Dispatches on rightSoftKey rather than on a parameter, and only while softKeysSwapped is nonzero.
     * Otherwise it just raises the fire flag. A rightSoftKey value with no branch changes nothing.
     */
    final void leftSoftAction() {
        // With swapped keys the left side of the screen shows the right soft-key label (see the
        // end of tick), so the left key runs that code here. Without the swap its only effect is
        // the fire flag, which screens read as their left soft action.
        if (softKeysSwapped != 0) {
            if (rightSoftKey == 2) {
                keyBack = 1;
            }
            if (rightSoftKey == 4) {
                engineState = 13;
            }
            if (rightSoftKey == 5) {
                // Skips story rows whose code is 0. From stage 1, rows 1 to 12 are skipped and the
                // loop stops at stage 13, whose code is -2.
                while (levelData[(stage * 5) + 4] == 0) {
                    stage++;
                }
                // Unlike action 5 in applyStateChange, this branch moves rowIndex but does not act
                // on the row's marker or change gameMode. It only raises fire and clears
                // revealedChars and revealing.
                firePressed = 1;
                revealing = 0;
                revealedChars = 0;
            }
            if (rightSoftKey == 6) {
                engineState = 1;
            }
            if (rightSoftKey == 7) {
                exitRequested = 1;
            }
            if (rightSoftKey == 10) {
                engineState = 2;
                return;
            }
        } else {
            firePressed = 1;
        }
    }

    /**
     * Runs the action named by a soft-key code; keyPressed passes rightSoftKey. 2 acts as Back, 4
     * opens the in-game menu (mode 13), 5 skips the rest of the story, 6 returns to play, 7 asks
     * to exit and 10 returns to the main menu; other codes change nothing.
     */
    final void rightSoftAction(int action) {
        // With softKeysSwapped set, the action is ignored and only the fire flag is raised. This is the
        // reverse of leftSoftAction, which dispatches only when softKeysSwapped is set.
        if (softKeysSwapped != 0) {
            firePressed = 1;
            return;
        }
        if (action == 2) {
            keyBack = 1;
        }
        if (action == 4) {
            engineState = 13;
        }
        if (action == 5) {
            // Same skip as in leftSoftAction, to the first row with a nonzero code; the story data
            // ends with a -6 row, which stops the loop.
            while (levelData[(stage * 5) + 4] == 0) {
                stage++;
            }
            // No branch handles 23, so the next tick sees gameMode differ from engineState and
            // runs the screen change, which also drops the three story pictures. This works even
            // when engineState keeps its old value.
            gameMode = 23;
            int rowBase = stage * 5;
            // The row's code is acted on exactly as the story screen does when its last page is
            // passed.
            if (levelData[rowBase + 4] == -1) {
                engineState = 2;
            }
            if (levelData[rowBase + 4] == -2) {
                engineState = 9;
            }
            if (levelData[rowBase + 4] == -3) {
                engineState = 5;
            }
            if (levelData[rowBase + 4] == -6) {
                stage = 0;
                engineState = 20;
            }
        }
        if (action == 6) {
            engineState = 1;
        }
        if (action == 7) {
            exitRequested = 1;
        }
        if (action == 10) {
            engineState = 2;
        }
    }

    // Clears all pending key flags.
    private void resetInput() {
        keyAux1 = 0;
        keyAux2 = 0;
        keyUp = 0;
        keyLeft = 0;
        firePressed = 0;
        keyRight = 0;
        keyDown = 0;
        keyBack = 0;
        keyAux3 = 0;
        hashPressed = 0;
        keyJumpLeft = 0;
        keyJump = 0;
        keyJumpRight = 0;
    }

    /**
     * Opens the pause screen: saves the current place, quiets sound and switches straight to mode
     * 7 with phase 1. Start-up, splash and demo message screens are left alone, and so is the
     * pause screen itself.
     */
    protected final void pause() {
        if (gameMode == 34 || gameMode == 35 || gameMode == 36) {
            return;
        }
        if (gameMode == 10 || gameMode == 11 || gameMode == 19 || gameMode == 0) {
            return;
        }
        if (gameMode != 7) {
            // These fields must be captured before screen and gameMode are set to 7 below, or the
            // place to resume to would be lost. leftSoftKey, rightSoftKey and the sound currently playing
            // are saved along with them.
            returnGameState = gameMode;
            savedEngineState = engineState;
            returnArg1 = leftSoftKey;
            returnArg2 = rightSoftKey;
            returnMusic = SoundManager.getCurrentSound();
            // handleAction(2, ...) calls SoundManager.playSound(0, 1) when sound is supported;
            // with soundRequest at -1, the following case-1 call plays nothing.
            handleAction(2, 0, 0);
            soundRequest = -1;
            handleAction(1, -1, 1);
            // Writing gameMode as well as engineState skips the screen-change step, so the paused
            // screen's images stay loaded for the return.
            engineState = 7;
            gameMode = 7;
            phase = 1;
            resetInput();
            System.currentTimeMillis();
        }
    }

	private int needsRedraw = 0;
	
	private int damageCounter = 0;
	
	private int scoreTicks = 0;
	private DeviceImage spareImage;
	private static String softKeyPos;
	private static String operatorLink;
	private static String demoCount;
	private int auxValue;
	

	/**
	 * Reads application properties and fills defaults, builds the small-font offsets, restores
	 * settings from the first store and the demo start count from the second, loads strings, and
	 * picks the first screen: 34 while demo starts remain, 36 otherwise.
	 */
	public GameCanvas2() {
		introSprite = new DeviceImage(65574);
		
		// Each missing property gets a default below, except the version, link URL, demo URL,
		// VF_LINK and Demo-Starts, which stay null.
		midletVersion = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("MIDlet-Version");
		langFilename = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-multiLang");
		modeSetting = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-upSell");
		linkUrl = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-upSellUrl");
		softKeyPos = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-skPos");
		demoMode = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-demoMode");
		demoUrl = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-demoUrl");
		operatorLink = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("VF_LINK");
		demoCount = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("Demo-Starts");
		
		// When VF_LINK is set, it replaces the demo URL and forces mode to "1";
		// ms-vodaDemo is only read when VF_LINK is absent.
		if(operatorLink != null){
			mode = "1";
			demoUrl = operatorLink;
		}else{
			mode = ((javax.microedition.midlet.MIDlet) Shell.instance).getAppProperty("ms-vodaDemo");
		}
		
		// Defaults: strings from lang.dat, upsell off, normal soft keys, no demo mode and mode
		// "0".
		if(langFilename == null){
			langFilename = "lang.dat";
		}
		
		if(modeSetting == null){
			modeSetting = "0";
		}
		
		if(softKeyPos == null){
			softKeyPos = "0";
		}
		
		if(demoMode == null){
			demoMode = "0";
		}
		
		if(mode == null){
			mode = "0";
		}

		instance = this;
		
		// Screen size is read once here; all layout uses these two fields.
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// Query key codes
		
		getKeyCode(FIRE);
		getKeyCode(UP);
		getKeyCode(DOWN);
		getKeyCode(LEFT);
		getKeyCode(RIGHT);
		
		// One sheet holds the three fonts, the panel frame, the menu arrows and the soft-key
		// icons.
		groundSprite = new DeviceImage("/font.png");

		int offset = 0;
		// This builds running sums of glyphWidths from index 10: glyphOffsets[i] is the sum of
		// glyphWidths[10..9+i]. If those entries were 4 and 5, the table would start 0, 4, 9.
		// glyphWidths needs at least 64 entries.
		for (int i = 0; i < 55; ++i) {
			glyphOffsets[i] = offset;
			offset += glyphWidths[i + 10];
		}
		
	    // Loading the first brand picture here tells whether a brand splash exists at all.
	    try {
	    	brandImage.loadImage("/brand" + brandIndex + ".png");
		} catch (Exception e) {
			brandFailed = true;
		}
		
		random = new Random();

		
		// Defaults written before the stored record is read: sound mode 0, vibration on, language
		// 0, byte 4 set, no extra row, only level 0 unlocked, and the default scores from
		// resetPalette.
		saveData[0] = 0;
		saveData[1] = 1; 
		
		saveData[3] = 0;
		
		saveData[4] = 1;
			
		saveData[5] = 0;
		fillSlots(1);
		
		resetPalette();

		
		// Row 0 is {1, 0, 0, 72, -1}: one picture, message 72, then the main menu.
		levelData = new int[]{1, 0, 0, 72, -1, 2, 0, 0, 73, 0, 2, 0, 0, 73, 0, 2, 12, 0, 74, 0, 2, 11, 0, 75, 0, 3, 15, 0, 76,
				0, 2, 9, 0, 77, 0, 3, 15, 0, 78, 0, 2, 11, 0, 79, 0, 3, 15, 0, 80, 0, 2, 11, 0, 81, 0, 3, 14, 0, 82, 0,
				2, 11, 0, 83, 0, 2, 9, 0, 84, -2, 3, 11, 0, 85, 0, 3, 12, 0, 86, 0, 3, 12, 21, 87, 0, 3, 12, 21, 88, 0,
				3, 12, 20, 89, 0, 3, 23, 0, 90, -3, 4, 12, 0, 91, 0, 4, 12, 0, 92, -3, 5, 12, 13, 93, 0, 5, 12, 22, 94,
				0, 5, 12, 22, 95, 0, 5, 12, 21, 96, 0, 5, 12, 0, 97, 0, 5, 12, 15, 98, 0, 5, 12, 15, 99, 0, 5, 12, 15,
				100, 0, 5, 12, 15, 101, 0, 5, 11, 15, 102, -3, 6, 26, 20, 103, 0, 6, 12, 0, 104, 0, 6, 18, 20, 105, 0,
				6, 18, 21, 106, 0, 6, 26, 21, 107, 0, 6, 26, 21, 108, 0, 6, 12, 21, 109, 0, 6, 12, 20, 110, 0, 6, 12,
				20, 111, 0, 6, 12, 20, 112, 0, 6, 12, 21, 113, 0, 6, 14, 0, 114, 0, 6, 19, 0, 115, 0, 6, 12, 19, 116, 0,
				6, 15, 0, 117, 0, 6, 14, 0, 118, 0, 6, 14, 0, 119, 0, 6, 11, 14, 120, 0, 6, 12, 15, 121, 0, 6, 12, 14,
				122, 0, 6, 10, 14, 123, -3, 7, 20, 0, 124, 0, 7, 12, 20, 125, 0, 7, 12, 21, 126, 0, 7, 12, 20, 127, 0,
				7, 24, 0, 168, 0, 7, 11, 0, 128, 0, 7, 11, 15, 129, 0, 7, 9, 15, 130, 0, 7, 9, 14, 131, 0, 7, 10, 14,
				132, 0, 7, 10, 17, 133, 0, 7, 12, 0, 134, -3, 8, 22, 0, 135, 0, 8, 10, 22, 136, 0, 8, 10, 22, 137, 0, 8,
				25, 0, 138, 0, 8, 25, 0, 139, 0, 3, 15, 0, 140, 0, 3, 11, 15, 141, 0, 3, 11, 13, 142, 0, 3, 9, 17, 143,
				0, 3, 10, 17, 144, 0, 3, 10, 16, 145, 0, 3, 9, 16, 146, 0, 3, 9, 19, 147, 0, 3, 9, 19, 148, 0, 3, 9, 19,
				149, 0, 3, 10, 19, 150, 0, 3, 10, 19, 151, -1, 3, 15, 0, 152, 0, 3, 12, 15, 153, 0, 3, 12, 19, 154, 0,
				3, 11, 19, 155, -2, 8, 12, 0, 156, 0, 8, 12, 20, 157, 0, 8, 11, 20, 158, -1, 8, 9, 0, 159, 0, 8, 9, 20,
				160, 0, 8, 10, 20, 161, 0, 8, 9, 22, 162, 0, 8, 12, 0, 163, 0, 3, 15, 0, 164, 0, 3, 9, 13, 165, 0, 3, 9,
				16, 166, 0, 3, 9, 16, 167, -6};
		
		
		// ms-skPos "1" swaps the soft keys for the whole run.
		if(softKeyPos.equals("1"))
		softKeysSwapped = 1;
		
		
		// Settings live in record 1 of the store opened by openSaveStore2. A missing record is
		// added from the defaults; a record too large for the 220-byte buffer makes getRecord
		// throw and the defaults stay.
		if (openSaveStore2()) {
			// finishLoading() only runs when the stored settings were read
			boolean recordRead = false;
			try {
				recordStore.getRecord(1, saveData, 0);
				recordRead = true;
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (InvalidRecordIDException e) {
				// record not found
				try {
					recordStore.addRecord(saveData, 0, saveData.length);
				} catch (RecordStoreFullException e1) {
				} catch (RecordStoreNotOpenException e1) {
				} catch (RecordStoreException e1) {
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
			if (recordRead) {
				closeSaveStore();
			}
		}
		 
		// Writes saveData back (skipped in demo modes), so a freshly added record holds the
		// defaults.
		saveProgress();
		// Sound mode and vibration come from bytes 0 and 1, restored or default.
		soundMode = saveData[0];
		vibrationEnabled = saveData[1];
		
		
		langIndex = 0;
		boolean lve_startOnLevel = false;
		
		if(lve_startOnLevel){
			loadLanguage(langIndex);
			
			if(brandFailed == false){
				engineState = 29;
			}else{
				engineState = 10;
					
			}
		}else{
			if(langFilename.equals("1")){
				loadLanguage(1);
			}else{
				loadStrings("lang.dat");
			}
		}
		
		
		
		// The demo start count is a 4-byte big-endian int in record 1 of the second store; a
		// missing record is added as four zero bytes and the count stays 0.
		RecordStore rs = openSaveStore();
		byte[] bytes = new byte[4];
		// the stored start count is only taken over when the record was read or no store exists
		boolean countRead = true;

		if (rs != null) { // record store opened/created successfully
			countRead = false;
			try {
			
				rs.getRecord(1, bytes, 0);
				countRead = true;
			} catch (InvalidRecordIDException e) {
				// record not found
				try {

					rs.addRecord(bytes, 0, bytes.length);
				} catch (RecordStoreFullException e1) {
				} catch (RecordStoreNotOpenException e1) {
				} catch (RecordStoreException e1) {
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}

			if (countRead) {
				closeStore(rs);
			}
		}
		// Masks keep each sign-extended byte to its own 8 bits: bytes 0, 0, 1, 2 give 258.
		if (countRead) {
			demoPlays = ((((int) bytes[0]) << 24) & 0xFF000000)
					| ((((int) bytes[1]) << 16) & 0xFF0000)
					| ((((int) bytes[2]) << 8) & 0xFF00) | (((int) bytes[3]) & 0xFF);
		}
		
		// Demo-Starts minus one: a value of 3 gives 2. A missing or non-numeric value makes
		// parseInt throw, which is caught and leaves demoLimit at 2.
		try {
			demoLimit = Integer.parseInt(demoCount);
			demoLimit--;
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// demoPlays above demoLimit means no starts remain (mode 36). Otherwise mode 34 shows
		// demoLimit - demoPlays + 1 starts left, 3 for Demo-Starts 3 and no plays yet.
		if(demoPlays > demoLimit){
			engineState = 36;
		}else{
			engineState = 34;
		}
		
	}
	
	
	/**
	 * Creates the screen-sized backdrop and its Graphics; tick draws into them, so this must run
	 * before the first tick.
	 */
	public final void init() {
		backdrop.createBlank(getWidth(), getHeight());
		bufferGraphics = backdrop.getGraphics();
	}

	/**
	 * Shows the last finished frame: the offscreen image is filled at the end of each tick, and
	 * nothing of it is drawn before the first tick creates it.
	 */
	public final void paint(Graphics gr) {
		if (offscreenGraphics != null){
			gr.drawImage(offscreenImage, 0, 0, 20);
		}
		super.paint(gr);
	}
	private static Graphics activeGraphics;
	private static byte[] slotValues = new byte[34];
	/**
	 * Byte 0 is the sound mode, 1 the toggle, 3 the language, 5 a flag set after level 17, and 10
	 * to 30 the level states.
	 * Save layout used here: byte 5 is a flag that adds the extra row, and three bytes per row
	 * start at offset 10.
	 */
	private static byte[] saveData = new byte[220];
	private int relativeY;
	private static byte[] entityX = new byte[354];
	private int scanIndex;
	private int subSecond;
	private long lastSplashTime = System.currentTimeMillis();
	private int nextLifeAt;
	private int bossStepTimer;
	private int bossStep;
	private int bossAngle;
	private int bossAngleSpeed;
	private int bossRadius;
	private int bossFallSpeed;
	private int bossX;
	private int bossY;
	private static final int[] hitMinY = {0, 0, 0, 0, 0, 0};
	private static final int[] attackSequence = {1, 12, 8, 19, 71, 79, 79};
	private int sparkleTimer;
	private int passIndex;
	private int neighbourIndex;
	private int perfectCount;
	private int ringsTally;
	private int entityKind;
	private int bossCursor;
	private int deltaX;
	private int deltaY;
	private int bossProgress;

	/**
	 * Advances and draws one frame. The loop below runs the screen change and the logic of
	 * gameMode; then a chain of ifs draws gameMode into the backdrop, the soft keys are added, and
	 * the backdrop is copied to the offscreen image for paint().
	 */
	public final void tick(Graphics screen) {
		// The offscreen image is made on the first call only.
		if (offscreenImage == null) {
			offscreenGraphics = (offscreenImage = Image.createImage(getWidth(), getHeight())).getGraphics();
		}
		activeGraphics = offscreenGraphics;
		Graphics frameGraphics = bufferGraphics;
		graphics = frameGraphics;
		// Masking keeps the counter in 0..255, so after 0 comes 255.
		flashTimer = (flashTimer - 1) & 0xFF;

		passIndex = 0;
		// The body runs once per tick. The boss smoke loop reuses passIndex but leaves it between
		// 0 and bossHealth, so the increment at the end still finishes the loop.
		while (passIndex < 1) {
			stateChange: {
				// Screen change: clear input, adopt engineState, restart phase with key delay 10,
				// then free and load the image sets the new screen needs.
				if (gameMode != engineState) {
					resetInput();
					// Leaving mode 23 (set when a story ends) drops the three story pictures.
					if (gameMode == 23) {
						reelLeft = null;
						reelMid = null;
						reelRight = null;
						System.gc();
					}
					gameMode = engineState;
					phase = 1;
					keyDelay = 10;
					System.gc();
					gameGraphics: {
						// Gameplay screens 1, 6, 9 and 14 and the tally 24 use the zone images;
						// level select, splash, title and story screens load their own; every
						// other screen falls through to the shared menu images after the switch.
						switch (gameMode) {
							case 1:
							case 6:
							case 9:
							case 14:
								break gameGraphics;
							case 5:
								mainSprite = null;
								titleSprite = null;
								hudSprite = null;
								characterSprite = null;
								auxSprite = null;
								iconSpriteB = null;
								iconSpriteC = null;
								cellSprite = null;
								// Level select uses only hudImage, so every other image is
								// released first.
								hudImage = new DeviceImage(65577);
								paused = false;
								finished = false;
								break stateChange;
							case 10:
							case 11:
							case 19:
								// These splash screens load their picture inside their own branch.
								hudImage = null;
								mainSprite = null;
								paused = false;
								finished = false;
								break stateChange;
							case 12:
								hudImage = null;
								mainSprite = null;
								hudSprite = null;
								characterSprite = null;
								auxSprite = null;
								iconSpriteB = null;
								iconSpriteC = null;
								cellSprite = null;
								titleSprite = new DeviceImage(65578);
								overlaySprite = null;
								paused = false;
								break stateChange;
							case 20:
							case 22:
								{
									// Each story picture is loaded from the id in the stage row;
									// id 0 gives null.
									int scriptIndex = stage * 5;
									reelLeft = createSprite(reelLeft, levelData[scriptIndex]);
									reelMid = createSprite(reelMid, levelData[scriptIndex + 1]);
									reelRight = createSprite(reelRight, levelData[scriptIndex + 2]);
									paused = false;
									finished = false;
									break stateChange;
								}
							case 24:
								// Clearing finished makes the zone images load again for the tally
								// screen, which draws the level behind the scores.
								finished = false;
								break gameGraphics;
							case 31:
							case 32:
								// The emblem is loaded only when mode is "1"; a failure leaves it
								// null and the screen is drawn without it.
								if (mode.equals("1")) {
									try {
										emblem = new DeviceImage(65570);
									} catch (Exception e) {
									}
								}
								break;
							default:
								break;
						}
						// Menu screens share the title graphics
						if (!paused) {
							hudImage = null;
							titleSprite = null;
							hudSprite = null;
							characterSprite = null;
							auxSprite = null;
							iconSpriteB = null;
							iconSpriteC = null;
							cellSprite = null;
							mainSprite = new DeviceImage(65578);
							paused = true;
						}
						finished = false;
						break stateChange;
					}
					// In-game screens need the zone graphics
					if (!finished) {
						hudImage = null;
						mainSprite = null;
						titleSprite = null;
						hudSprite = null;
						characterSprite = null;
						auxSprite = null;
						iconSpriteB = null;
						iconSpriteC = null;
						cellSprite = null;
						// Image ids step with characterType; the aux and tile images come in
						// groups of three ids per zone.
						characterSprite = new DeviceImage(65568 + characterType);
						cellSprite = new DeviceImage(65573);
						hudSprite = new DeviceImage(65575);
						auxSprite = new DeviceImage(65563 + characterType * 3);
						// Zone 5's third id, 65579, is the first sound's, so that image has entry
						// 57 of the pack, after the sounds.
						iconSpriteB = new DeviceImage(characterType == 5 ? 65593 : 65564 + characterType * 3);
						iconSpriteC = new DeviceImage(65562 + characterType * 3);
						finished = true;
					}
					paused = false;
				}
			}
			// Gameplay: update every entity, then either the open hint panel or the player's
			// physics and collisions, then the clock and the end timers.
			if (gameMode == 1) {
				if (phase == 1) {
					phase = 0;
					setSoftKeys(0, 4);
					keyDelay = 5;
					// Zone music: sound 107 plus characterType.
					soundRequest = 107 + characterType;
				}
				if (cooldown > 0) {
					cooldown--;
				}
				// Per-frame update of every active entity
				loopIndex = 0;
				// Entities whose y reaches 128 rows below the view top are freed; most timed
				// states count up or down and then turn into another type or free the slot.
				while (loopIndex < objectCount) {
					entityKind = entityState[loopIndex];
					if (entityKind > -1) {
						relativeY = entityY[loopIndex] - cameraY;
						switch (entityKind) {
							case 0:
								if (relativeY > 128 && relativeY < -16 || messageShown != 0) {
									break;
								}
								// Platform: a landing sets the timer, which sinks the drawing 4
								// pixels while it falls back to 0 by 2 per frame.
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex] -= 2;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 1:
								if (relativeY > 128 && relativeY < -16) {
									break;
								}
								// Crumbling platform: a landing starts the timer at 1; at 10 it
								// becomes type 16 for 50 frames and then type 1 again.
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex]++;
								}
								if (entityTimer[loopIndex] == 10) {
									entityState[loopIndex] = 16;
									entityTimer[loopIndex] = 50;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 2:
								if (relativeY > 128 && relativeY < -16) {
									break;
								}
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex] -= 2;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 3:
								if (relativeY > 128 && relativeY < -16) {
									break;
								}
								// Collected ring: its timer runs from 1 to 6 through the sparkle
								// frames, then the slot is freed.
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex]++;
								}
								if (entityTimer[loopIndex] == 6) {
									entityState[loopIndex] = -1;
								}
								break;
							case 4:
								if (relativeY > 128 && relativeY < -16) {
									break;
								}
								// Spring platform: the timer set by a landing falls by 2 per
								// frame.
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex] -= 2;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 5:
								// Bonus pad: once touched it animates for 11 frames and then
								// disappears.
								if (relativeY > 128 && relativeY < -16 || entityTimer[loopIndex] <= 0) {
									break;
								}
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 12) {
									entityState[loopIndex] = -1;
								}
								break;
							case 6:
								// Launch pad: once touched it animates for 35 frames, then resets
								// to 0 and can be used again.
								if (relativeY > 128 && relativeY < -16 || entityTimer[loopIndex] <= 0) {
									break;
								}
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 36) {
									entityTimer[loopIndex] = 0;
								}
								break;
							case 7:
								// Enemy: a stomp sets the timer to 1, so it explodes on the next
								// frame and gives 2000 points. The explosion's x is moved by the
								// patrol offset minus 9 so it appears where the enemy was drawn.
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex]--;
									if (entityTimer[loopIndex] == 0) {
										entityX[loopIndex] += entityOffset[loopIndex] - 9;
										soundRequest = 103;
										vibrateRequest = 2;
										entityState[loopIndex] = 19;
										entityTimer[loopIndex] = 0;
										bonusPoints += 2000;
									}
									break;
								}
								// Patrol: entityOffset moves from 0 to 48 and back with
								// entityParam as the direction; the drawn x is the map x plus this
								// offset.
								if (entityParam[loopIndex] == 0) {
									entityOffset[loopIndex]++;
									if (entityOffset[loopIndex] == 48) {
										entityParam[loopIndex] = 1;
									}
									break;
								}
								entityOffset[loopIndex]--;
								if (entityOffset[loopIndex] == 0) {
									entityParam[loopIndex] = 0;
								}
								break;
							case 8:
								if (relativeY > 128 && relativeY < -16) {
									break;
								}
								// Goal post in acts 1 and 2: after finishing (endState 1) it fills
								// the boost meter by 32 per frame. In act 3 it is the boss gate,
								// and its offset grows by 2 up to 16 after a touch.
								if (lapIndex < 2) {
									if (endState == 1) {
										boostMeter += 32;
										if (boostMeter == 256) {
											boostReady = 1;
										}
										if (boostMeter > 384) {
											boostMeter = 384;
										}
									}
									break;
								}
								if (entityTimer[loopIndex] > 0 && entityOffset[loopIndex] < 16) {
									entityOffset[loopIndex] += 2;
								}
								if (entityY[loopIndex] >= cameraY + 120) {
									entityState[loopIndex] = -1;
								}
								break;
							case 9:
							case 11:
							case 12:
								// Moving platforms: the same 0 to 48 swing as the enemy patrol,
								// plus the landing timer of a plain platform.
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex] -= 2;
								}
								if (entityParam[loopIndex] == 0) {
									entityOffset[loopIndex]++;
									if (entityOffset[loopIndex] == 48) {
										entityParam[loopIndex] = 1;
									}
								} else {
									entityOffset[loopIndex]--;
									if (entityOffset[loopIndex] == 0) {
										entityParam[loopIndex] = 0;
									}
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 10:
								if (relativeY > 128 && relativeY < -16) {
									break;
								}
								// Rising sparkle: up 2 rows a frame for 6 frames.
								entityY[loopIndex] -= 2;
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 6) {
									entityState[loopIndex] = -1;
								}
								break;
							case 13:
								if (entityParam[loopIndex] == 0) {
									entityOffset[loopIndex]++;
									if (entityOffset[loopIndex] == 48) {
										entityParam[loopIndex] = 1;
									}
								} else {
									entityOffset[loopIndex]--;
									if (entityOffset[loopIndex] == 0) {
										entityParam[loopIndex] = 0;
									}
								}
								// Moving crumbling platform: swings like type 9 and collapses like
								// type 1, using type 17 while it is down.
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex]++;
								}
								if (entityTimer[loopIndex] == 10) {
									entityState[loopIndex] = 17;
									entityTimer[loopIndex] = 50;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 14:
								// Checkpoint dial: after a touch the needle offset grows by 2 up
								// to 16. paintScene draws the needle from entityOffset & 15, so 16
								// shows the start position and then blinks.
								if (entityTimer[loopIndex] > 0 && entityOffset[loopIndex] < 16) {
									entityOffset[loopIndex] += 2;
								}
								if (entityY[loopIndex] >= cameraY + 120) {
									entityState[loopIndex] = -1;
								}
								break;
							case 16:
								// Collapsed platform: counts its 50 frames down, or ends at once
								// when the boss starts falling, then becomes type 1 again.
								entityTimer[loopIndex]--;
								if (attackPhase == 2) {
									entityTimer[loopIndex] = 0;
								}
								if (entityTimer[loopIndex] == 0) {
									entityState[loopIndex] = 1;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 17:
								entityTimer[loopIndex]--;
								if (attackPhase == 2) {
									entityTimer[loopIndex] = 0;
								}
								if (entityTimer[loopIndex] == 0) {
									entityState[loopIndex] = 13;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 18:
								// Dropped ring: moves by its x speed in entityOffset and its y
								// speed in entityTimer, which gains 1 per frame as gravity.
								entityX[loopIndex] += entityOffset[loopIndex];
								entityY[loopIndex] += entityTimer[loopIndex];
								entityTimer[loopIndex]++;
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 19:
								// Explosion: 8 frames.
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 8) {
									entityState[loopIndex] = -1;
								}
								break;
							case 20:
								// Boss movement and attack pattern
								if (messageShown == 0) {
									// All boss logic waits while a hint panel is open.
									if (bossShake > 0) {
										bossShake--;
									}
									if (bossHitCooldown > 0) {
										bossHitCooldown--;
									}
									switch (attackPhase) {
										case 0:
											// Setup: start at this zone's first step from
											// attackSequence and reset both arms, the swing and
											// the fall.
											bossStep = attackSequence[markerType];
											bossStepTimer = bossPath[bossStep * 5 + 2];
											attackPhase = 1;
											armX1 = 0;
											armY1 = 5;
											armX2 = 0;
											armY2 = 5;
											bossAngle = 123;
											bossAngleSpeed = 11;
											bossRadius = 24;
											accumX = 0;
											bossFallSpeed = 0;
											break;
										case 1:
											bossCursor = bossStep * 5;
											deltaX = bossPath[bossCursor];
											deltaY = bossPath[bossCursor + 1];
											bossStepTimer--;
											// Eases each step: progress is the remaining share in
											// twentieths. Near the start (above 16) and end (below
											// 3) the speed is halved; in the middle (7 to 12) it
											// is one and a half times. With dx 4 over 20 frames,
											// 19 frames left gives 2 and 10 left gives 6.
											bossProgress = bossStepTimer * 20 / bossPath[bossCursor + 2];
											if (bossProgress < 3 || bossProgress > 16) {
												deltaX >>= 1;
												deltaY >>= 1;
											}
											if (bossProgress > 6 && bossProgress < 13) {
												deltaX += deltaX >> 1;
												deltaY += deltaY >> 1;
											}
											bossX += deltaX;
											bossY += deltaY;
											// bossX and bossY are kept at twice world scale, so
											// halving gives world units; x is stored in the byte
											// array.
											entityX[loopIndex] = (byte) (bossX >> 1);
											entityY[loopIndex] = bossY >> 1;
											// At the end of a step, follow its next-step link and
											// load that step's length.
											if (bossStepTimer == 0) {
												bossStep = bossPath[bossCursor + 3];
												bossStepTimer = bossPath[bossStep * 5 + 2];
											}
											// bossCursor is reused here to hold the arm mode of
											// the current step.
											bossCursor = bossPath[bossStep * 5 + 4];
											if (bossCursor == 1) {
												// Mode 1: arm 1 reaches down and back with the step
												// timer.
												if (bossStepTimer < 40) {
													armY1 = 5 + (bossStepTimer << 6) / 40;
												} else {
													armY1 = 5 + (50 - bossStepTimer << 6) / 10;
												}
											}
											if (bossCursor == 2) {
												// Mode 2: a pendulum. The angle speed is pulled
												// toward angle 128 every frame, so the arm swings
												// about that angle at radius 30.
												if (bossAngle > 128) {
													bossAngleSpeed--;
												}
												if (bossAngle < 128) {
													bossAngleSpeed++;
												}
												bossAngle += bossAngleSpeed;
												setBossArm(bossAngle, 30);
											}
											if (bossCursor == 3) {
												// Modes 3 and 4 spin the arm by 4 per frame while
												// the radius shrinks toward 24 or grows toward 60.
												if (bossRadius > 24) {
													bossRadius--;
												}
												bossAngle += 4;
												setBossArm(bossAngle, bossRadius);
											}
											if (bossCursor == 4) {
												if (bossRadius < 60) {
													bossRadius++;
												}
												bossAngle += 4;
												setBossArm(bossAngle, bossRadius);
											}
											if (bossCursor == 5) {
												// Mode 5: two arms reach down one after the other
												// during the step.
												if (bossStepTimer > 40) {
													armY1 = 5 + (50 - bossStepTimer << 6) / 10;
												} else if (bossStepTimer > 20) {
													armY1 = 5 + (bossStepTimer - 20 << 6) / 20;
												}
												if (bossStepTimer > 20) {
													if (bossStepTimer < 30) {
														armY2 = 5 + (30 - bossStepTimer << 6) / 10;
													}
												} else {
													armY2 = 5 + (bossStepTimer << 6) / 20;
												}
											}
											if (bossCursor == 6) {
												// Mode 6: two arms opposite each other, half a turn
												// apart, at radius 40; arm 2 is copied before arm 1
												// is recomputed.
												bossAngle += 4;
												setBossArm(bossAngle, 40);
												armX2 = armX1;
												armY2 = armY1;
												setBossArm(bossAngle + 128, 40);
											}
											if (bossCursor == 7) {
												// Mode 7: arm 2 turns one way at radius 30 and arm 1
												// the other way at twice the angle and radius 60;
												// zone 6 turns faster.
												bossAngle += 2;
												if (markerType == 6) {
													bossAngle++;
												}
												setBossArm(-bossAngle, 30);
												armX2 = armX1;
												armY2 = armY1;
												setBossArm(bossAngle << 1, 60);
											}
											break;
										case 2:
											// Beaten: 30 frames with the arms dropping faster each
											// frame, then phase 3.
											bossStepTimer--;
											if (bossStepTimer == 0) {
												attackPhase = 3;
											}
											bossFallSpeed++;
											accumX += bossFallSpeed;
											break;
										case 3:
											bossShake = 0;
											// Leaving: the body rises one row a frame; once above
											// row -32 the level completes and the boss state ends.
											entityY[loopIndex]--;
											bossFallSpeed++;
											accumX += bossFallSpeed;
											if (entityY[loopIndex] <= -32) {
												completeLevel();
												attackPhase = -1;
											}
											break;
										default:
											break;
									}
									// A beaten boss spawns an explosion near itself on about 55
									// frames in 256, when the random byte is above 200.
									if (bossHealth == 0 && (random.nextInt() & 0xff) > 200) {
										vibrateRequest = 1;
										spawnEntity(entityX[loopIndex] + random.nextInt() % 16 - 9,
												entityY[loopIndex] + random.nextInt() % 8, 19, 0);
									}
									// Smoke grows with damage: it appears when a random byte beats
									// bossHealth, one puff for each step of 32 below 256 still
									// above bossHealth; at health 100 that is five puffs.
									if ((random.nextInt() & 0xff) > bossHealth) {
										passIndex = 256;
										while (passIndex > bossHealth) {
											spawnEntity(entityX[loopIndex] + 8 + random.nextInt() % 4,
													entityY[loopIndex] + random.nextInt() % 4, 21, 0);
											passIndex -= 32;
										}
									}
								}
								break;
							case 21:
								entityX[loopIndex] += 2;
								entityY[loopIndex] -= 2;
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 12) {
									entityState[loopIndex] = -1;
								}
								break;
							case 22:
								entityX[loopIndex] += entityOffset[loopIndex];
								entityY[loopIndex] += entityTimer[loopIndex];
								entityTimer[loopIndex]++;
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							default:
								break;
						}
					}
					loopIndex++;
				}
				// While a hint panel is open the world is frozen; fire closes it and up and down
				// scroll its lines.
				if (messageShown != 0) {
					setSoftKeys(1, 4);
					if (firePressed == 1) {
						messageShown = 0;
						firePressed = 0;
						setSoftKeys(0, 4);
					}
					if (keyUp > 0) {
						if (scrollLine > 0) {
							scrollLine--;
						}
						keyDelay = 5;
					}
					if (keyDown > 0) {
						if (scrollLine + menuPageSize <= lineIndex) {
							scrollLine++;
						}
						keyDelay = 5;
					}
				} else {
					if (keyDelay > 0) {
						keyDelay--;
					}
					if (keyDelay == 0) {
						if (landTimer > 0) {
							landTimer--;
						}
						// With cheatFlags[4], '#' finishes the level.
						if (cheatFlags[4] != 0 && hashPressed == 1) {
							completeLevel();
						}
						// Steering works unless the player is dying, knocked back and still
						// rising, or held by landTimer.
						if (moveState != 5 && (airborneFlag == 0 || velocityY > 0) && landTimer == 0) {
							if (keyLeft == 1 || keyJumpLeft == 1) {
								if (velocityX > 0) {
									velocityX = 0;
								} else {
									// Each frame with the key down doubles the speed and adds 4
									// toward the key, then friction below takes 1: from 0 it goes
									// -4 and -3, then -10 (clamped) and -9. Pressing against the
									// current direction first stops dead.
									velocityX += velocityX - 4;
									if (velocityX < -10) {
										velocityX = -10;
									}
								}
								boostTimer = 0;
							}
							if (keyRight == 1 || keyJumpRight == 1) {
								if (velocityX < 0) {
									velocityX = 0;
								} else {
									velocityX += velocityX + 4;
									if (velocityX > 10) {
										velocityX = 10;
									}
								}
								boostTimer = 1;
							}
						}
						if (velocityX < 0) {
							velocityX++;
						}
						if (velocityX > 0) {
							velocityX--;
						}
						switch (moveState) {
							case 0:
								// Level start: bounce as after a landing; crashFlag 1 keeps the
								// first landing frame at its normal height.
								landPlayer();
								crashFlag = 1;
								break;
							case 1:
								// Jump: only near the top of a bounce or in a slow fall (speed -6
								// to 8), not when a jump has begun or during a knock-back. Any
								// jump key or fire starts it at speed -6.
								if (velocityY >= -6 && velocityY <= 8 && grounded == 0 && airborneFlag == 0 && canJump
										&& (keyJumpLeft == 1 || keyJump == 1 || keyJumpRight == 1 || firePressed == 1)) {
									firePressed = 0;
									keyJump = 0;
									grounded = 1;
									velocityY = -6;
									if (keyJumpLeft == 1 || keyJumpRight == 1) {
										canJump = false;
									}
								}
								playerY += velocityY;
								velocityY++;
								if (velocityY > 7) {
									velocityY = 7;
								}
								// Collisions between the player and the entities
								if (endState != 2) {
									loopIndex = 0;
									while (loopIndex < objectCount) {
										entityKind = entityState[loopIndex];
										if (entityKind >= 0) {
											relativeY = entityY[loopIndex] - cameraY;
											if (relativeY <= 128 || relativeY >= -16) {
												deltaY = playerY - entityY[loopIndex];
												deltaX = playerX - entityX[loopIndex];
												switch (entityKind) {
													case 0:
													case 9:
														// Landing on a platform: the player is 0 to 7 rows
														// below its top, was above it last frame (deltaY -
														// velocityY < 2), and is within -6 to 29 of its left
														// end.
														if (deltaY - velocityY < 2 && deltaY >= 0 && deltaY < 8) {
															deltaX -= entityOffset[loopIndex];
															if (deltaX >= -6 && deltaX < 30) {
																playerY = entityY[loopIndex];
																// The map lists a checkpoint just before its
																// platform, so the slot before this one is checked.
																// The first touch plays a sound, marks the
																// checkpoint and records position and clock for a
																// restart.
																neighbourIndex = loopIndex - 1;
																if (neighbourIndex >= 0 && entityState[neighbourIndex] == 14
																		&& entityTimer[neighbourIndex] == 0) {
																	soundRequest = 105;
																	entityTimer[neighbourIndex] = 1;
																	bonusFlag = 1;
																	resumeX = entityX[neighbourIndex] + 4;
																	resumeY = entityY[neighbourIndex] + 8;
																	resumeSeconds = elapsedSeconds;
																	resumeMinutes = elapsedMinutes;
																	resumeSubTick = subSecond;
																}
																// hitEntity returns false after the finish or after
																// the boss is beaten; the player then rides the
																// platform instead of bouncing.
																if (hitEntity(loopIndex)) {
																	entityTimer[loopIndex] = 4;
																	landPlayer();
																}
																// In level 0 a hint shows once, when the view top
																// has climbed above row 1563.
																if (levelIndex == 0 && hintShown == 0 && cameraY < 1563) {
																	showText(69);
																	hintShown = 1;
																	hintActive = 1;
																	setSoftKeys(1, 4);
																}
															}
														}
														break;
													case 1:
													case 13:
														// Crumbling platform: only an untouched one takes a
														// landing from above.
														if (velocityY >= 0 && entityTimer[loopIndex] == 0 && deltaY - velocityY < 2
																&& deltaY >= 0 && deltaY < 8) {
															deltaX -= entityOffset[loopIndex];
															if (deltaX >= -6 && deltaX < 30) {
																if (hitEntity(loopIndex)) {
																	entityTimer[loopIndex] = 1;
																	landPlayer();
																}
																playerY = entityY[loopIndex];
															}
														}
														break;
													case 2:
													case 12:
														// Spiked underside: landing on top works like a
														// platform, but touching it from below while rising
														// hurts, pushing left unless deltaX is above 12.
														if (velocityY >= 0) {
															if (deltaY - velocityY < 2 && deltaY >= 0 && deltaY < 8) {
																deltaX -= entityOffset[loopIndex];
																if (deltaX >= -6 && deltaX < 30 && hitEntity(loopIndex)) {
																	entityTimer[loopIndex] = 4;
																	landPlayer();
																}
															}
															break;
														}
														if (deltaY >= 12 && deltaY < 20) {
															deltaX -= entityOffset[loopIndex];
															if (deltaX >= 0 && deltaX < 20) {
																hurtPlayer(deltaX - 12);
															}
														}
														break;
													case 3:
														// Ring pickup box: 0 to 23 rows and -11 to 11
														// columns; every 50th ring shows a banner and adds a
														// life.
														if (entityTimer[loopIndex] == 0 && deltaY >= 0 && deltaY < 24
																&& deltaX > -12 && deltaX < 12) {
															entityTimer[loopIndex] = 1;
															rings++;
															soundRequest = 102;
															if (rings == nextLifeAt) {
																bannerText = messages[42];
																bannerTimer = 20;
																lives++;
																nextLifeAt += 50;
															}
														}
														break;
													case 4:
													case 11:
														// Spring platform: a landing launches the player
														// with speed -13.
														if (velocityY >= 0 && deltaY - velocityY < 2 && deltaY >= 0
																&& deltaY < 8) {
															deltaX -= entityOffset[loopIndex];
															if (deltaX >= -6 && deltaX < 30) {
																playerY = entityY[loopIndex];
																if (hitEntity(loopIndex)) {
																	entityTimer[loopIndex] = 8;
																	landPlayer();
																	grounded = 0;
																	velocityY = -13;
																}
															}
														}
														break;
													case 5:
														// Bonus pad: points by how close to its centre the
														// player touches it (see bouncePlayer).
														if (entityTimer[loopIndex] == 0 && deltaY >= 0 && deltaY < 14
																&& deltaX > -18 && deltaX < 18) {
															entityTimer[loopIndex] = 1;
															bouncePlayer(deltaX);
														}
														break;
													case 6:
														// Launch pad: only while rising or still, it throws
														// the player up at speed -19 and also awards bonus
														// points.
														if (entityTimer[loopIndex] == 0 && velocityY <= 0 && deltaY >= 0
																&& deltaY < 14 && deltaX > -18 && deltaX < 18) {
															moveState = 1;
															grounded = 0;
															airborneFlag = 0;
															velocityY = -19;
															entityTimer[loopIndex] = 1;
															bouncePlayer(deltaX);
														}
														break;
													case 7:
														// Enemy: touching it while attacking destroys it
														// (timer 1); otherwise the player is hurt.
														if (entityTimer[loopIndex] == 0) {
															deltaX -= entityOffset[loopIndex];
															if (deltaY >= hitMinY[characterType] && deltaY < hitMaxY[characterType]
																	&& deltaX > -hitHalfX[characterType] && deltaX < hitHalfX[characterType]) {
																if (playerAttacking() == 0) {
																	hurtPlayer(deltaX);
																	break;
																}
																entityTimer[loopIndex] = 1;
															}
														}
														break;
													case 8:
														if (entityTimer[loopIndex] == 0) {
															// Goal: in acts 1 and 2 it finishes the level. In
															// act 3 it starts the 53-frame rise, and objectCount
															// is widened to the whole pool so the boss spawned
															// later is updated and drawn.
															if (lapIndex < 2) {
																if (deltaY > -16 && deltaY < 8) {
																	completeLevel();
																}
																break;
															}
															if (deltaY >= -16 && deltaY < 8) {
																entityTimer[loopIndex] = 1;
																moveState = 2;
																objectCount = 354;
																textWidth = 53;
															}
														}
														break;
													case 20:
														// Boss: the arm tips are hazards, and body contact
														// either damages the boss (when attacking) or hurts
														// the player; velocityX is reversed in both cases.
														if (bossHealth > 0 && airborneFlag == 0 && bossHitCooldown == 0 && attackPhase != 0) {
															if (characterType == 3) {
																checkHazard(entityX[loopIndex] - 14, entityY[loopIndex] + 10 + armY1);
																checkHazard(entityX[loopIndex] + 14, entityY[loopIndex] + 10 + armY2);
															} else {
																checkHazard(entityX[loopIndex] + armX1, entityY[loopIndex] + 10 + armY1);
																if (characterType >= 4) {
																	checkHazard(entityX[loopIndex] + armX2,
																			entityY[loopIndex] + 10 + armY2);
																}
															}
															if (deltaY >= 0 && deltaY < 30 && deltaX > -22 && deltaX < 22) {
																velocityX = -velocityX;
																if (playerAttacking() == 0) {
																	hurtPlayer(deltaX);
																} else {
																	vibrateRequest = 2;
																	spawnEntity(playerX - (deltaX >> 1) - 8,
																			playerY - (deltaY >> 1) - 8, 19, 0);
																	// Shards: one for each step of 32 from 256 down to
																	// the health before this hit; at health 128 that is
																	// five.
																	for (int burst = 256; burst >= bossHealth; burst -= 32) {
																		spawnEntity(playerX, playerY, 22, random.nextInt() & 3);
																		if (freeSlot != -1) {
																			int speedX = random.nextInt() % 5;
																			entityOffset[freeSlot] = speedX;
																			int speedY = random.nextInt() % 9;
																			if (speedY < 0) {
																				speedY = 0 - speedY;
																			}
																			entityTimer[freeSlot] = -speedY;
																		}
																	}
																	soundRequest = 103;
																	// Damage is 64, or 52 in zones 1 and 6, and half
																	// again while a jump is in progress; from 256, four
																	// hits of 64 are needed.
																	bossDamage = 64;
																	if (markerType == 1) {
																		bossDamage = 52;
																	}
																	if (markerType == 6) {
																		bossDamage = 52;
																	}
																	if (grounded != 0) {
																		bossDamage = bossDamage * 3 / 2;
																	}
																	bossHealth -= bossDamage;
																	if (bossHealth <= 0) {
																		bossHealth = 0;
																		bonusPoints += 10000;
																		attackPhase = 2;
																		bossStepTimer = 30;
																	} else {
																		bossHitCooldown = 24;
																	}
																}
																// Bouncing off the body from above sets speed -9.
																if (velocityY > 0) {
																	bossShake = 2;
																	velocityY = -9;
																}
															}
														}
														break;
													default:
														break;
												}
											}
										}
										loopIndex++;
									}
								}
								break;
							case 2:
								// Rise to the boss: sparkles every frame and 4 rows up per frame.
								// When the count ends the boss spawns at row -48, and in level 2
								// its hint opens.
								spawnParticles(10);
								playerY -= 4;
								textWidth--;
								if (textWidth == 0) {
									moveState = 1;
									airborneFlag = 0;
									velocityY = 0;
									spawnEntity(64, -48, 20, random.nextInt() & 1);
									bossX = 128;
									bossY = -96;
									bossHitCooldown = 0;
									bossHealth = 256;
									bossShake = 0;
									attackPhase = 0;
									if (levelIndex == 2) {
										showText(69);
										hintShown = 1;
										setSoftKeys(1, 4);
									}
								}
								// Rings are still collected during the rise.
								loopIndex = 0;
								while (loopIndex < 354) {
									if (entityState[loopIndex] == 3) {
										deltaY = playerY - entityY[loopIndex];
										deltaX = playerX - entityX[loopIndex];
										if (entityTimer[loopIndex] == 0 && deltaY >= 0 && deltaY < 24 && deltaX > -12
												&& deltaX < 12) {
											entityTimer[loopIndex] = 1;
											rings++;
											soundRequest = 102;
											if (rings == nextLifeAt) {
												bannerText = messages[42];
												bannerTimer = 20;
												lives++;
												nextLifeAt += 50;
											}
										}
									}
									loopIndex++;
								}
								break;
							case 3:
								// After a landing: stop, hold input for one frame (landTimer 1)
								// and go to state 4, which lifts 4 rows and returns to normal
								// play.
								velocityX = 0;
								moveState = 4;
								landTimer = 1;
								break;
							case 4:
								moveState = 1;
								playerY -= 4;
								break;
							case 5:
								// Dying: falls with gravity and no collisions.
								playerY += velocityY;
								velocityY++;
								if (velocityY > 7) {
									velocityY = 7;
								}
								break;
							default:
								break;
						}
						// Half the speed is applied, and x is kept on the 128-unit world width.
						playerX += velocityX >> 1;
						if (playerX < 0) {
							playerX = 0;
						}
						if (playerX > 127) {
							playerX = 127;
						}
						// The camera only moves up.
						if (playerY < cameraY + 56) {
							cameraY = playerY - 56;
						}
						if (cameraY < 0) {
							cameraY = 0;
						}
						// Falling 144 rows below the view top costs a life: the player pops up and
						// falls in state 5.
						if (playerY > cameraY + 144 && moveState != 5) {
							airborneFlag = 0;
							velocityY = -10;
							velocityX = 0;
							moveState = 5;
							playerY = cameraY + 144 - 1;
							killPlayer();
						}
					}
					if (cheatFlags[1] == 0) {
						// Clock: 2 per frame and a second when past 40, so one second takes 21
						// frames. At 9:59 it stops and the player dies.
						subSecond += 2;
						if (subSecond > 40) {
							subSecond = 0;
							elapsedSeconds++;
							if (elapsedSeconds > 59) {
								elapsedSeconds = 0;
								if (elapsedMinutes < 9) {
									elapsedMinutes++;
								} else {
									elapsedMinutes = 9;
									elapsedSeconds = 59;
									killPlayer();
								}
							}
						}
					}
				}
				// A finish waits 30 frames before the results (14); a death waits 40 before the
				// lost-life screen (6).
				if (endState == 1) {
					endTimer--;
					if (endTimer == 0) {
						engineState = 14;
					}
				}
				if (endState == 2) {
					endTimer--;
					if (endTimer == 0) {
						engineState = 6;
					}
				}
			}
			// Main menu. Its rows shift with the optional entries: hasOptionA adds the upsell row
			// and hasOptionB (demo mode 2) a link row, so every later row is compared against its
			// base plus both.
			if (gameMode == 2) {
				inputConsumed = false;
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					soundRequest = 1;
					setSoftKeys(1, 0);
					scrollX = -screenWidth;
					slotValues[2] = 0;
				}
				if (modeSetting.equals("1") || modeSetting.equals("2")) {
					hasOptionA = 1;
				}
				if (demoMode.equals("1")) {
					selectedOption = 1;
				}
				if (demoMode.equals("2")) {
					hasOptionB = 1;
					selectedOption = 2;
				}
				// Row count: 6, plus one for each optional row and for cheatFlags[0].
				cycleSlotValue(2, 6 + cheatFlags[0] + hasOptionA + hasOptionB);
				if (menuChoice != -1) {
					soundRequest = 1;
				}
				// Demo mode 1: row 0 plays the demo and counts the start.
				if (demoMode.equals("1") && menuChoice == 0) {
					demoPlays++;
					resetState();
					engineState = 31;
				}
				// Demo mode 2: row 0 opens the demo URL and row 1 plays.
				if (demoMode.equals("2")) {
					if (menuChoice == 0) {
						GameCanvas.openLink(demoUrl);
					}
					if (menuChoice == 1) {
						demoPlays++;
						resetState();
						engineState = 31;
					}
				}
				// Upsell row: its text depends on ms-upSell and on whether a link URL exists.
				if (hasOptionA == 1 && menuChoice == 0 + selectedOption) {
					lineWidth = screenWidth - 56;
					listIndex = 203;
					if (modeSetting.equals("1")) {
						if (linkUrl != "" && linkUrl != null) {
							wrapText(messages[204]);
						} else {
							wrapText(messages[206]);
						}
					} else if (modeSetting.equals("2")) {
						if (linkUrl != "" && linkUrl != null) {
							wrapText(messages[205]);
						} else {
							wrapText(messages[206]);
						}
					} else {
						wrapText(messages[206]);
					}
					engineState = 27;
				}
				// Normal play goes to level select after resetting lives.
				if (demoMode.equals("0") && menuChoice == 0 + hasOptionA) {
					resetState();
					engineState = 5;
				}
				if (menuChoice == 1 + hasOptionA + hasOptionB) {
					actIndex = 0;
					gridRow = 0;
					engineState = 4;
				}
				if (menuChoice == 2 + hasOptionA + hasOptionB) {
					engineState = 15;
				}
				if (menuChoice == 3 + hasOptionA + hasOptionB) {
					lineWidth = screenWidth - 56;
					listIndex = 5;
					wrapText(messages[68]);
					engineState = 16;
				}
				if (menuChoice == 4 + hasOptionA + hasOptionB) {
					lineWidth = screenWidth - 56;
					listIndex = 6;
					wrapText(messages[71]);
					engineState = 16;
				}
				// Exit: in demo modes the start count is saved first, then the exit confirmation
				// opens.
				if (menuChoice == 5 + hasOptionA + hasOptionB) {
					if (demoMode.equals("1") || demoMode.equals("2")) {
						if (mode.equals("1")) {
							prepareExit();
						} else {
							prepareExit();
						}
					}
					engineState = 8;
				}
			}
			// Language step, only when the strings come from the default file: it records language
			// 1, saves, and goes to options, or on first start to the sound prompt, or straight to
			// the splash when there is no sound.
			if (gameMode == 3) {
				if (langFilename.equals("lang.dat")) {
					langIndex = 1;
					saveData[3] = (byte) langIndex;
					saveProgress();
					engineState = 15;
					if (gameStarted == 0) {
						engineState = 17;
						if (soundSupport == 0) {
							if (!brandFailed) {
								engineState = 29;
							} else {
								engineState = 10;
							}
						}
					}
				}
			}
			// Act score browser: moves only between unlocked entries.
			if (gameMode == 4) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(0, 2);
					soundRequest = 1;
					scrollX = screenWidth;
				}
				if (keyDelay == 0) {
					if (keyUp == 1 && gridRow > 0) {
						gridRow--;
						scrollY = -screenHeight;
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					// Level states sit three per zone, so +3 checks the same act in the next zone
					// and +1 the next act of the same zone.
					if (keyDown == 1 && gridRow < 6 && saveData[10 + gridRow * 3 + actIndex + 3] != 0) {
						gridRow++;
						scrollY = screenHeight;
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					if (keyLeft == 1 && actIndex > 0) {
						actIndex--;
						scrollX = -screenWidth;
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					if (keyRight == 1 && actIndex < 2 && saveData[10 + gridRow * 3 + actIndex + 1] != 0) {
						actIndex++;
						scrollX = screenWidth;
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					if (keyBack == 1) {
						engineState = 2;
					}
				} else {
					keyDelay--;
				}
			}
			// Level select: a grid of zones (rows) by acts (columns).
			if (gameMode == 5) {
				if (phase == 1) {
					soundRequest = 1;
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 2);
					bonusFlag = 0;
					// allClearFlag is recomputed from the 18 normal levels; the first time it
					// turns on, the cursor jumps to level 18.
					int previousAllClear = allClearFlag;
					allClearFlag = 1;
					loopIndex = 0;
					while (loopIndex < 18) {
						if (saveData[loopIndex + 10] != 2) {
							allClearFlag = 0;
						}
						loopIndex++;
					}
					if (allClearFlag == 1 && previousAllClear == 0) {
						levelIndex = 18;
					}
					selCol = levelIndex % 3;
					highlightRow = levelIndex / 3;
				}
				// Navigation reaches the seventh row only after all clear.
				if (allClearFlag == 1) {
					maxLevelIndex = 6;
				} else {
					maxLevelIndex = 5;
				}
				if (keyDelay == 0) {
					// Up from the top row wraps to the lowest row whose same column is unlocked;
					// setting row to 0 ends the search.
					if (keyUp == 1) {
						if (highlightRow > 0) {
							highlightRow--;
						} else if (selCol == 2) {
							for (int row = maxLevelIndex; row >= 0; row--) {
								if (saveData[10 + row * 3 + 2] != 0) {
									highlightRow = row;
									row = 0;
								}
							}
						} else if (selCol == 1) {
							for (int row = maxLevelIndex; row >= 0; row--) {
								if (saveData[10 + row * 3 + 1] != 0) {
									highlightRow = row;
									row = 0;
								}
							}
						} else if (selCol == 0) {
							for (int row = maxLevelIndex; row >= 0; row--) {
								if (saveData[10 + row * 3] != 0) {
									highlightRow = row;
									row = 0;
								}
							}
						}
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					if (keyDown == 1) {
						// Down moves to the next row's same column when unlocked, else to an
						// unlocked column further left on that row, else back to row 0.
						if (saveData[10 + highlightRow * 3 + selCol + 3] != 0) {
							highlightRow++;
						} else if (selCol == 1) {
							if (saveData[10 + highlightRow * 3 + 3] != 0) {
								highlightRow++;
								selCol = 0;
							} else {
								highlightRow = 0;
							}
						} else if (selCol == 2) {
							if (saveData[10 + highlightRow * 3 + 1 + 3] != 0) {
								highlightRow++;
								selCol = 1;
							} else if (saveData[10 + highlightRow * 3 + 3] != 0) {
								highlightRow++;
								selCol = 0;
							} else {
								highlightRow = 0;
							}
						} else {
							highlightRow = 0;
						}
						if (highlightRow > maxLevelIndex) {
							highlightRow = 0;
						}
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					// Left from the first cell wraps to the last unlocked cell, searching rows
					// from the bottom.
					if (keyLeft == 1) {
						if (selCol > 0) {
							selCol--;
						} else if (highlightRow > 0) {
							highlightRow--;
							selCol = 2;
						} else {
							for (int row = maxLevelIndex; row >= 0; row--) {
								if (saveData[10 + row * 3 + 2] != 0) {
									highlightRow = row;
									selCol = 2;
									row = 0;
								} else if (saveData[10 + row * 3 + 1] != 0) {
									highlightRow = row;
									selCol = 1;
									row = 0;
								} else if (saveData[10 + row * 3] != 0) {
									highlightRow = row;
									selCol = 0;
									row = 0;
								}
							}
						}
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					if (keyRight == 1) {
						// Right jumps back to the first cell when the next cell is locked; from
						// the last column it goes on to the next row.
						if (selCol < 2) {
							if (saveData[10 + highlightRow * 3 + selCol + 1] != 0) {
								selCol++;
							} else {
								highlightRow = 0;
								selCol = 0;
							}
						} else if (saveData[10 + highlightRow * 3 + selCol + 1] != 0) {
							highlightRow++;
							if (highlightRow > maxLevelIndex) {
								highlightRow = 0;
							}
							selCol = 0;
						} else {
							highlightRow = 0;
							selCol = 0;
						}
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					if (firePressed == 1) {
						hintActive = 0;
						firePressed = 0;
						keyDelay = 5;
						// Column 2 on row 3 gives levelIndex 11: zone 3, act 3 (lapIndex 2).
						// Levels 0 and 18 first run their story, from stage 1 and stage 82.
						levelIndex = selCol + highlightRow * 3;
						markerType = levelIndex / 3;
						lapIndex = levelIndex - markerType * 3;
						characterType = markerType;
						stageVariant = lapIndex;
						if (characterType > 5) {
							characterType = 5;
						}
						if (markerType == 6) {
							stageVariant = 1;
						}
						engineState = 9;
						if (levelIndex == 0) {
							stage = 1;
							engineState = 22;
						}
						if (levelIndex == 18) {
							stage = 82;
							engineState = 22;
						}
					}
					if (keyBack == 1) {
						engineState = 2;
					}
				} else {
					keyDelay--;
				}
			}
			// Level start: on entry reset the run, choose the layout, empty the pool, read the map
			// and apply a checkpoint; then fire starts play (mode 1) and Back returns to level
			// select.
			if (gameMode == 9) {
				if (phase == 1) {
					keyDelay = 10;
					phase++;
					slotValues[9] = 0;
					setSoftKeys(1, 0);
					startedLevel = levelIndex;
					markerType = levelIndex / 3;
					lapIndex = levelIndex - markerType * 3;
					stageVariant = lapIndex;
					if (markerType == 6) {
						stageVariant = 1;
					}
					characterType = markerType;
					if (characterType > 5) {
						characterType = 5;
					}
					// Per-attempt reset; lives and the checkpoint carry over.
					bonusPoints = 0;
					rings = 0;
					nextLifeAt = 50;
					endState = 0;
					bannerTimer = 0;
					moveState = 0;
					airborneFlag = 0;
					velocityX = 0;
					cooldown = 0;
					boostMeter = 128;
					boostReady = 0;
					attackPhase = -1;
					subSecond = 0;
					elapsedMinutes = 0;
					elapsedSeconds = 0;
					currentLayout = zoneLayout0;
					if (characterType == 1) {
						currentLayout = zoneLayout1;
					}
					if (characterType == 2) {
						currentLayout = zoneLayout2;
					}
					if (characterType == 3) {
						currentLayout = zoneLayout3;
					}
					if (characterType == 4) {
						currentLayout = zoneLayout4;
					}
					if (characterType == 5) {
						currentLayout = zoneLayout5;
					}
					loopIndex = 0;
					// Every slot is freed before loadMap fills them from slot 0.
					while (loopIndex < 354) {
						entityState[loopIndex] = -1;
						loopIndex++;
					}
					loadMap();
					if (levelIndex == 0) {
						showText(70);
						setSoftKeys(1, 4);
					}
					hintShown = 0;
					// Resume from the last checkpoint
					if (bonusFlag != 0) {
						messageShown = 0;
						hintShown = 1;
						playerX = resumeX;
						playerY = resumeY;
						cameraY = playerY - 120;
						elapsedSeconds = resumeSeconds;
						elapsedMinutes = resumeMinutes;
						subSecond = resumeSubTick;
						if (bonusFlag == 2) {
							moveState = 2;
							objectCount = 354;
							textWidth = 53;
							spawnParticles(30);
						}
					}
					scanIndex = 0;
					while (scanIndex < 354) {
						scanIndex++;
					}
					attackPhase = -1;
				}
				// phase runs 1, 3, 4, 5 across ticks; at 5 sound 100 is requested once and phase
				// stops at 0.
				if (phase < 6 && phase != 0) {
					phase++;
				}
				if (!firstRender && phase == 5) {
					soundRequest = 100;
					firstRender = true;
					phase = 0;
				}
				// A single-row menu: fire starts play.
				cycleSlotValue(9, 1);
				if (menuChoice == 0) {
					keyDelay = 5;
					engineState = 1;
				}
				if (keyBack == 1) {
					engineState = 5;
				}
			}
			// Lost life: with lives left, fire uses one and restarts the level (from a checkpoint
			// if touched). With none it goes straight to the game-over message (35), writing
			// gameMode too so no screen change runs.
			if (gameMode == 6) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
					slotValues[6] = 0;
					livesLeft = lives;
				}
				if (livesLeft == 0) {
					engineState = 35;
					gameMode = 35;
				} else {
					handleFireSelect();
					if (menuChoice != -1) {
						lives--;
						engineState = 9;
					}
				}
			}
			// Pause screen: fire writes the saved screen into gameMode and engineState, so no
			// screen change runs and no images reload; the saved soft keys and sound come back.
			if (gameMode == 7) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
					slotValues[7] = 0;
					soundRequest = -1;
				}
				cycleSlotValue(7, 1);
				if (menuChoice == 0) {
					resetInput();
					gameMode = returnGameState;
					engineState = savedEngineState;
					soundRequest = returnMusic;
					setSoftKeys(returnArg1, returnArg2);
				}
			}
			// Exit confirmation: the cursor starts on row 1; row 0 stops sound and sets
			// exitRequested, row 1 or Back returns to the main menu.
			if (gameMode == 8) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 2);
					slotValues[8] = 1;
					scrollX = screenWidth;
				}
				cycleSlotValue(8, 2);
				if (menuChoice != -1) {
					soundRequest = 1;
				}
				if (menuChoice == 0) {
					soundRequest = -1;
					exitRequested = 1;
				}
				if (menuChoice == 1) {
					engineState = 2;
				}
				if (keyBack == 1) {
					engineState = 2;
				}
			}
			// First splash: keyDelay 320 falling by 4 gives 80 frames; meanwhile phases 4 and 5
			// build the map tables and load the sound players, one step per frame.
			if (gameMode == 10) {
				if (phase == 1) {
					phase++;
					keyDelay = 320;
					// Reloaded only while the picture has not yet been drawn; the drawing code
					// sets it to null after drawing it once into the backdrop.
					if (introSprite != null) {
						introSprite = new DeviceImage(65574);
					}
					setSoftKeys(0, 0);
				} else {
					if (phase == 2) {
						phase++;
					} else if (phase == 3) {
						phase++;
					} else if (phase == 4) {
						// Byte counts of each level's map data; loadMap reads half as many
						// two-byte rows.
						levelRows[0] = 288;
						levelRows[1] = 324;
						levelRows[2] = 366;
						levelRows[3] = 326;
						levelRows[4] = 342;
						levelRows[5] = 382;
						levelRows[6] = 334;
						levelRows[7] = 398;
						levelRows[8] = 398;
						levelRows[9] = 404;
						levelRows[10] = 364;
						levelRows[11] = 458;
						levelRows[12] = 492;
						levelRows[13] = 464;
						levelRows[14] = 452;
						levelRows[15] = 444;
						levelRows[16] = 460;
						levelRows[17] = 480;
						levelRows[18] = 420;
						levelRows[19] = 588;
						levelRows[20] = 674;

						short dataOff = 0;
						// Offsets are running sums: level 0 starts at 0, level 1 at 288 and level
						// 2 at 612.
						for (int li = 0; li < 21; li++) {
							levelOffsets[li] = dataOff;
							dataOff += levelRows[li];
						}
						phase++;
					} else if (phase == 5) {
						// A failing sound load turns sound off for the rest of the run.
						try {
							handleAction(0, 0, 0);
						} catch (Exception e) {
							soundSupport = 0;
						}
						phase++;
					} else if (phase == 6) {
						phase = 0;
					}
					keyDelay -= 4;
					if (keyDelay <= 0) {
						engineState = 11;
					}
				}
			}
			// Second splash: 70 frames (280 / 4), then the loading screen.
			if (gameMode == 11) {
				if (phase == 1) {
					phase++;
					keyDelay = 280;
					creditsSprite = new DeviceImage(65576);
				} else if (phase == 2) {
					phase = 0;
				}
				keyDelay -= 4;
				if (keyDelay <= 0) {
					engineState = 19;
				}
			}
			// Title: after 10 frames any key clears every flag and opens the main menu;
			// gameStarted records that the title was reached.
			if (gameMode == 12) {
				if (phase == 1) {
					gameStarted = 1;
					phase = 0;
					keyDelay = 280;
					setSoftKeys(0, 0);
					keyDelay = 10;
					soundRequest = 1;
				}
				if (keyDelay == 0) {
					if (keyUp == 1 || keyDown == 1 || keyLeft == 1 || keyRight == 1 || firePressed == 1 || keyBack == 1
							|| keyAux3 == 1 || hashPressed == 1 || keyJumpLeft == 1 || keyJump == 1 || keyJumpRight == 1
							|| keyAux5 == 1) {
						keyUp = 0;
						keyDown = 0;
						keyLeft = 0;
						keyRight = 0;
						firePressed = 0;
						keyAux1 = 0;
						keyAux2 = 0;
						keyBack = 0;
						keyAux3 = 0;
						hashPressed = 0;
						keyJumpLeft = 0;
						keyJump = 0;
						keyJumpRight = 0;
						keyAux5 = 0;
						engineState = 2;
					}
				} else {
					keyDelay--;
				}
			}
			// In-game menu: resume, restart, one or two sound rows, vibration, help and quit, with
			// later indices shifted by the number of sound rows.
			if (gameMode == 13) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 6);
					slotValues[13] = 0;
					soundRequest = -1;
					handleAction(2, 0, 0);
				}
				int soundOptions = 0;
				if (soundSupport == 1 || soundSupport == 2) {
					soundOptions = 1;
				}
				if (soundSupport == 3) {
					soundOptions = 2;
				}
				cycleSlotValue(13, soundOptions + 4 + 1);
				if (menuChoice == 0) {
					engineState = 1;
				}
				if (menuChoice == 1) {
					// Restart: with 2 lives or fewer, lives go back to 2; either way the
					// checkpoint is dropped.
					if (lives <= 2) {
						resetState();
					} else {
						bonusFlag = 0;
					}
					engineState = 9;
				}
				if (soundOptions == 1) {
					if (menuChoice == 2) {
						if (soundSupport == 1) {
							cycleModeUp();
						} else {
							cycleModeDown();
						}
						saveProgress();
						resetInput();
						if (soundSupport == 1) {
							soundRequest = -1;
							handleAction(1, -1, 1);
						}
					}
				} else if (soundOptions == 2) {
					if (menuChoice == 2) {
						cycleModeUp();
						saveProgress();
						resetInput();
						soundRequest = -1;
						handleAction(1, -1, 1);
					}
					if (menuChoice == 3) {
						cycleModeDown();
						saveProgress();
						resetInput();
					}
				}
				// Vibration toggles and is saved; vibrateRequest 2 gives feedback.
				if (menuChoice == soundOptions + 2) {
					vibrationEnabled = 1 - vibrationEnabled;
					vibrateRequest = 2;
					saveData[1] = (byte) vibrationEnabled;
					saveProgress();
					resetInput();
				}
				if (menuChoice == soundOptions + 2 + 1) {
					lineWidth = screenWidth - 56;
					listIndex = 5;
					wrapText(messages[68]);
					engineState = 16;
				}
				if (menuChoice == soundOptions + 3 + 1) {
					engineState = 26;
				}
			}
			// Results: on entry unlock the next level, mark a perfect act, compute the score and
			// insert it into the level's top three; fire then opens the tally or moves on.
			if (gameMode == 14) {
				if (phase == 1) {
					boolean newlyUnlocked = false;
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
					slotValues[14] = 0;
					// The next level unlocks unless this is level 20; level 17, the last act of
					// zone 5, needs 50 rings to unlock level 18.
					if (levelIndex < 20 && (levelIndex != 17 || rings >= 50) && saveData[levelIndex + 10 + 1] == 0) {
						saveData[levelIndex + 10 + 1] = 1;
						newlyUnlocked = true;
					}
					// 50 rings mark this level perfect (state 2).
					if (rings >= 50 && saveData[levelIndex + 10] != 2) {
						saveData[levelIndex + 10] = 2;
						newlyUnlocked = true;
					}
					ringsTally = 0;
					// Time bonus: 12500 up to 1:59; from 2:00 on it loses 100 per second counted
					// from 1:00. At 2:30 that gives 12500 - 9000 = 3500, and from 3:05 on it is 0.
					timeBonus = 12500;
					if (elapsedMinutes > 1) {
						timeBonus -= 100 * ((elapsedMinutes - 1) * 60 + elapsedSeconds);
						if (timeBonus < 0) {
							timeBonus = 0;
						}
					}
					int totalScore = bonusPoints + rings * 100 + timeBonus;
					// The three best scores of each level are kept in order
					int slotScore = readPackedValue(levelIndex, 0);
					// Stored defaults are negative, so scores are compared by their absolute
					// value.
					if (slotScore < 0) {
						slotScore = 0 - slotScore;
					}
					cursorState = 1;
					if (totalScore > slotScore) {
						writePackedValue(levelIndex, 2, readPackedValue(levelIndex, 1));
						writePackedValue(levelIndex, 1, readPackedValue(levelIndex, 0));
						writePackedValue(levelIndex, 0, totalScore);
						newlyUnlocked = true;
						// recordSlot uses the numbering of drawActSelect, zone * 9 + act * 3 +
						// rank, so the new entry blinks there.
						recordSlot = markerType * 9 + lapIndex * 3;
					} else {
						slotScore = readPackedValue(levelIndex, 1);
						if (slotScore < 0) {
							slotScore = 0 - slotScore;
						}
						if (totalScore > slotScore) {
							writePackedValue(levelIndex, 2, readPackedValue(levelIndex, 1));
							writePackedValue(levelIndex, 1, totalScore);
							newlyUnlocked = true;
							recordSlot = markerType * 9 + lapIndex * 3 + 1;
						} else {
							slotScore = readPackedValue(levelIndex, 2);
							if (slotScore < 0) {
								slotScore = 0 - slotScore;
							}
							if (totalScore > slotScore) {
								writePackedValue(levelIndex, 2, totalScore);
								newlyUnlocked = true;
								recordSlot = markerType * 9 + lapIndex * 3 + 2;
							} else {
								cursorState = 0;
							}
						}
					}
					// Saved when anything changed, except after zone 1 act 3, where the tally
					// leads to the final message screen.
					if (newlyUnlocked && (markerType != 1 || stageVariant != 2)) {
						saveProgress();
					}
				}
				cycleSlotValue(14, 2);
				if (menuChoice == 0) {
					engineState = 24;
				}
				if (menuChoice == 1) {
					// In demo modes the next act starts directly instead of level select.
					if (!demoMode.equals("1") && !demoMode.equals("2")) {
						engineState = 5;
					} else {
						selCol++;
						bonusFlag = 0;
						hintActive = 0;
						firePressed = 0;
						keyDelay = 5;
						levelIndex = selCol + highlightRow * 3;
						markerType = levelIndex / 3;
						lapIndex = levelIndex - markerType * 3;
						characterType = markerType;
						stageVariant = lapIndex;
						if (characterType > 5) {
							characterType = 5;
						}
						if (markerType == 6) {
							stageVariant = 1;
						}
						engineState = 9;
					}
				}
			}
			// Options: sound rows, vibration, and reset progress (mode 21).
			if (gameMode == 15) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 2);
					soundRequest = 1;
					scrollX = screenWidth;
					slotValues[15] = 0;
				}
				int soundOptions = 0;
				if (soundSupport == 1 || soundSupport == 2) {
					soundOptions = 1;
				}
				if (soundSupport == 3) {
					soundOptions = 2;
				}
				cycleSlotValue(15, soundOptions + 1 + 1);
				if (menuChoice != -1) {
					soundRequest = 1;
				}
				if (soundOptions == 1) {
					if (menuChoice == 0) {
						if (soundSupport == 1) {
							cycleModeUp();
						} else {
							cycleModeDown();
						}
						saveProgress();
						resetInput();
						if (soundSupport == 1) {
							soundRequest = -1;
							handleAction(1, -1, 1);
						}
					}
				} else if (soundOptions == 2) {
					if (menuChoice == 0) {
						cycleModeUp();
						saveProgress();
						resetInput();
						soundRequest = -1;
						handleAction(1, -1, 1);
					}
					if (menuChoice == 1) {
						cycleModeDown();
						saveProgress();
						resetInput();
					}
				}
				if (menuChoice == soundOptions) {
					vibrationEnabled = 1 - vibrationEnabled;
					vibrateRequest = 2;
					saveData[1] = (byte) vibrationEnabled;
					saveProgress();
					resetInput();
				}
				if (menuChoice == soundOptions + 1) {
					engineState = 21;
				}
				if (keyBack == 1) {
					engineState = 2;
				}
			}
			// Text page: Back returns to the screen that wrapped the text; up and down scroll.
			if (gameMode == 16) {
				if (phase == 1) {
					soundRequest = 1;
					keyDelay = 10;
					phase = 0;
					setSoftKeys(0, 2);
					scrollX = screenWidth;
				}
				if (keyDelay == 0) {
					if (cameraTop == 0 && cameraTop == 0) {
						if (keyBack == 1) {
							keyBack = 0;
							engineState = pauseReturnState;
						}
						if (keyUp > 0) {
							if (scrollLine > 0) {
								scrollLine--;
							}
							keyDelay = 5;
						}
						if (keyDown > 0) {
							if (scrollLine + menuPageSize <= lineIndex) {
								scrollLine++;
							}
							keyDelay = 5;
						}
					}
				} else {
					keyDelay--;
				}
			}
			// First-start sound prompt: row 0 turns sound on in mode 2, or mode 1 when
			// soundSupport is 1, row 1 turns it off; then the splash follows.
			if (gameMode == 17) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					slotValues[17] = 1;
					setSoftKeys(1, 0);
				}
				cycleSlotValue(17, 2);
				if (menuChoice >= 0) {
					if (soundSupport == 3) {
						if (menuChoice == 0) {
							soundMode = 2;
						} else {
							soundMode = 0;
						}
					} else if (soundSupport == 2) {
						if (menuChoice == 0) {
							soundMode = 2;
						} else {
							soundMode = 0;
						}
					} else if (soundSupport == 1) {
						if (menuChoice == 0) {
							soundMode = 1;
						} else {
							soundMode = 0;
						}
					}
					saveData[0] = (byte) soundMode;
					saveProgress();
					if (!brandFailed) {
						engineState = 29;
					} else {
						engineState = 10;
					}
				}
			}
			// Loading screen: 70 frames, then the title.
			if (gameMode == 19) {
				if (phase == 1) {
					phase++;
					keyDelay = 280;
					loadingSprite = new DeviceImage(65571);
					System.gc();
					setSoftKeys(0, 0);
				} else if (phase == 2) {
					phase++;
				} else if (phase == 3) {
					phase++;
				} else if (phase == 4) {
					phase++;
				} else if (phase == 5) {
					phase = 0;
				}
				keyDelay -= 4;
				if (keyDelay <= 0) {
					engineState = 12;
				}
			}
			// Ending picture: fire goes to the title, with gameMode 23 forcing the screen change.
			if (gameMode == 20) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					soundRequest = 113;
					setSoftKeys(1, 0);
				}
				handleFireSelect();
				if (menuChoice != -1) {
					gameMode = 23;
					engineState = 12;
				}
			}
			// Reset confirmation: row 0 locks every level but 0, restores default scores, clears
			// the extra-row flag and saves.
			if (gameMode == 21) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					slotValues[21] = 1;
					setSoftKeys(1, 2);
					scrollY = screenHeight;
				}
				cycleSlotValue(21, 2);
				if (menuChoice != -1) {
					soundRequest = 1;
				}
				if (menuChoice == 0) {
					levelIndex = 0;
					fillSlots(1);
					resetPalette();
					levelIndex = 0;
					saveData[5] = 0;
					saveProgress();
					engineState = 15;
				}
				if (menuChoice == 1) {
					engineState = 15;
				}
				if (keyBack == 1) {
					engineState = 15;
				}
			}
			// Story: fire first completes the typed text, then scrolls line by line, and on the
			// last page acts on the row's code (0 goes to the next row).
			if (gameMode == 22) {
				int scriptIndex = stage * 5;
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					// Stages from 86 on use another music.
					if (stage >= 86) {
						soundRequest = 113;
					} else {
						soundRequest = 114;
					}
					setSoftKeys(3, 5);
					lineWidth = screenWidth - 18;
					if (levelData[scriptIndex + 3] != -1) {
						wrapText(messages[levelData[scriptIndex + 3]]);
					} else {
						wrapText(" ");
					}
					revealedChars = 0;
				}
				if (keyDelay == 0) {
					if (firePressed == 1) {
						firePressed = 0;
						keyDelay = 5;
						if (revealing == 0) {
							if (scrollLine + menuPageSize <= lineIndex) {
								scrollLine++;
							} else {
								gameMode = 23;
								if (levelData[scriptIndex + 4] == 0) {
									stage++;
								}
								if (levelData[scriptIndex + 4] == -1) {
									engineState = 2;
								}
								if (levelData[scriptIndex + 4] == -2) {
									engineState = 9;
								}
								if (levelData[scriptIndex + 4] == -3) {
									engineState = 5;
								}
								if (levelData[scriptIndex + 4] == -6) {
									stage = 0;
									engineState = 20;
								}
							}
						} else {
							// 9999 lifts the glyph budget so the rest of the page appears at once.
							revealedChars = 9999;
						}
					}
					if (keyUp > 0) {
						if (scrollLine > 0) {
							scrollLine--;
						}
						keyDelay = 5;
					}
					if (keyDown > 0) {
						if (scrollLine + menuPageSize <= lineIndex) {
							scrollLine++;
						}
						keyDelay = 5;
					}
				} else {
					keyDelay--;
				}
			}
			// Tally: the ring count rises one per frame; fire first completes it, then moves on,
			// through a story stage after each zone's last act.
			if (gameMode == 24) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
					soundRequest = 1;
					scrollY = screenHeight;
				}
				if (ringsTally < rings) {
					ringsTally++;
					// Reaching 50 rings sparkles the perfect icon for 2 frames.
					if (ringsTally == 50) {
						sparkleTimer = 2;
						soundRequest = 105;
					}
				}
				handleFireSelect();
				if (menuChoice != -1) {
					soundRequest = 1;
				}
				if (menuChoice != -1) {
					if (ringsTally < rings) {
						ringsTally = rings;
					} else {
						System.out.println(markerType + " " + stageVariant);
						// Zone 1 act 3 ends the game with the final message screen.
						if (markerType == 1 && stageVariant == 2) {
							engineState = 35;
							gameMode = 35;
						} else {
							engineState = 5;
							// After each zone's last act a story stage plays; after level 17 byte
							// 5 is set, which adds the seventh row to level select.
							if (levelIndex == 2) {
								stage = 14;
								engineState = 22;
							}
							if (levelIndex == 5) {
								stage = 20;
								engineState = 22;
							}
							if (levelIndex == 8) {
								stage = 22;
								engineState = 22;
							}
							if (levelIndex == 11) {
								stage = 32;
								engineState = 22;
							}
							if (levelIndex == 14) {
								stage = 53;
								engineState = 22;
							}
							if (levelIndex == 17) {
								stage = 65;
								engineState = 22;
								saveData[5] = 1;
							}
							if (levelIndex == 20) {
								stage = 86;
								engineState = 22;
							}
							// The cursor moves to the next level: without all clear 18 wraps to 0;
							// with it, 18 to 20 loop, and three perfect extra levels play the
							// final story from stage 89.
							levelIndex++;
							if (allClearFlag == 0) {
								if (levelIndex == 18) {
									levelIndex = 0;
								}
							} else {
								if (levelIndex == 21) {
									levelIndex = 18;
								}
								if (levelIndex >= 18) {
									perfectCount = 0;
									loopIndex = 18;
									while (loopIndex < 21) {
										if (saveData[loopIndex + 10] == 2) {
											perfectCount++;
										}
										loopIndex++;
									}
									if (perfectCount == 3) {
										stage = 89;
										engineState = 22;
									}
								}
							}
						}
					}
				}
			}
			// Quit from the in-game menu: yes goes to the final message screen, no or Back returns
			// to the menu.
			if (gameMode == 26) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 2);
					slotValues[26] = 1;
					scrollX = screenWidth;
				}
				cycleSlotValue(26, 2);
				if (menuChoice != -1) {
					soundRequest = -1;
				}
				if (menuChoice == 0) {
					engineState = 35;
					gameMode = 35;
				}
				if (menuChoice == 1) {
					engineState = 13;
				}
				if (keyBack == 1) {
					engineState = 13;
				}
			}
			// Upsell text: in upsell mode 2, fire leads to the link confirmation.
			if (gameMode == 27) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					if (modeSetting.equals("2")) {
						setSoftKeys(1, 2);
					} else if (modeSetting.equals("1")) {
						setSoftKeys(0, 2);
					}
					scrollX = screenWidth;
				}
				if (keyDelay == 0) {
					if (firePressed == 1 && modeSetting.equals("2")) {
						firePressed = 0;
						engineState = 28;
					}
					if (keyBack == 1) {
						keyBack = 0;
						engineState = 2;
					}
					if (keyUp > 0) {
						if (scrollLine > 0) {
							scrollLine--;
						}
						keyDelay = 5;
					}
					if (keyDown > 0) {
						if (scrollLine + menuPageSize <= lineIndex) {
							scrollLine++;
						}
						keyDelay = 5;
					}
				} else {
					keyDelay--;
				}
			}
			// Link confirmation: row 0 opens linkUrl.
			if (gameMode == 28) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 2);
					slotValues[28] = 0;
					scrollX = screenWidth;
				}
				if (keyDelay == 0) {
					cycleSlotValue(28, 2);
					if (menuChoice == 0) {
						GameCanvas.openLink(linkUrl);
					}
					if (menuChoice == 1) {
						engineState = 2;
					}
					if (keyBack == 1) {
						engineState = 2;
					}
				} else {
					keyDelay--;
				}
			}
			// Brand splash: every 2 seconds the next /brandN.png is loaded; the first that fails
			// ends it and moves to mode 10.
			if (gameMode == 29) {
				setSoftKeys(0, 0);
				if (splashRunning) {
					if ((System.currentTimeMillis() - lastSplashTime) > 2000) {
						lastSplashTime = System.currentTimeMillis();
						try {
							brandImage.loadImage("/brand" + brandIndex + ".png");
							brandIndex++;
						} catch (Exception e) {
							splashRunning = false;
							engineState = 10;
						}
					}
				} else {
					brandImage = null;
					engineState = 10;
				}
			}
			// Demo info: fire starts level 0 with fresh lives, Back asks to exit; with mode "1"
			// sound is stopped each frame.
			if (gameMode == 31) {
				inputConsumed = false;
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(8, 7);
					lastChoice = -1;
					frameMarker = -1;
					if (mode == null || mode == "") {
						scrollX = screenWidth;
					}
				}
				if (mode.equals("1")) {
					handleAction(2, 0, 0);
					soundRequest = -1;
				}
				if (firePressed == 1) {
					firePressed = 0;
					Shell.instance.resetFlags();
					selCol = 0;
					highlightRow = 0;
					levelIndex = selCol + highlightRow * 3;
					markerType = levelIndex / 3;
					lapIndex = levelIndex - markerType * 3;
					characterType = markerType;
					stageVariant = lapIndex;
					resetState();
					engineState = 9;
					hintShown = 0;
					hintActive = 0;
				}
				if (keyBack == 1) {
					exitRequested = 1;
				}
			}
			// Demo end text: in demo mode 2 fire opens the demo URL; Back returns to the main
			// menu.
			if (gameMode == 32) {
				if (mode.equals("1")) {
					if (phase == 1) {
						keyDelay = 10;
						phase = 0;
						if (demoUrl != null && demoMode.equals("2")) {
							setSoftKeys(9, 10);
						} else {
							setSoftKeys(0, 10);
						}
						handleAction(2, 0, 0);
						soundRequest = -1;
					}
					if (firePressed == 1) {
						firePressed = 0;
						if (demoUrl != "" && demoUrl != null && demoMode.equals("2")) {
							GameCanvas.openLink(demoUrl);
						}
					}
					if (keyBack == 1) {
						engineState = 2;
					}
				} else {
					if (phase == 1) {
						soundRequest = 1;
						keyDelay = 10;
						phase = 0;
						if (demoUrl != "" && demoUrl != null && !demoMode.equals("1")) {
							setSoftKeys(9, 10);
						} else {
							setSoftKeys(0, 10);
						}
						scrollX = screenWidth;
					}
					if (keyDelay == 0) {
						if (firePressed == 1) {
							firePressed = 0;
							if ((demoUrl != "" && demoUrl != null) && demoMode.equals("2")) {
								GameCanvas.openLink(demoUrl);
							}
						}
						if (keyBack == 1) {
							keyBack = 0;
							engineState = 2;
						}
						if (keyUp > 0) {
							if (scrollLine > 0) {
								scrollLine--;
							}
							keyDelay = 5;
						}
						if (keyDown > 0) {
							if (scrollLine + menuPageSize <= lineIndex) {
								scrollLine++;
							}
							keyDelay = 5;
						}
					} else {
						keyDelay--;
					}
				}
			}
			// Language page: fire loads the chosen language and goes to the splash, or with none
			// chosen goes to the language step (mode 3), writing gameMode to skip the screen
			// change.
			if (gameMode == 33) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
				}
				if (keyDelay == 0) {
					if (firePressed == 1) {
						firePressed = 0;
						if (langIndex != 0) {
							loadLanguage(langIndex);
							if (!brandFailed) {
								engineState = 29;
							} else {
								engineState = 10;
							}
						} else {
							langFilename.equals("1");
							engineState = 3;
							gameMode = engineState;
							phase = 1;
							keyDelay = 10;
							drawBackground(0);
						}
					}
					if (keyUp > 0) {
						if (scrollLine > 0) {
							scrollLine--;
						}
						keyDelay = 5;
					}
					if (keyDown > 0) {
						if (scrollLine + menuPageSize <= lineIndex) {
							scrollLine++;
						}
						keyDelay = 5;
					}
				} else {
					keyDelay--;
				}
			}
			// Starts-left message: the left soft key continues to the sound prompt.
			if (gameMode == 34) {
				if (leftSoftHeld) {
					leftSoftHeld = false;
					engineState = 17;
				}
			}
			// Final message: left soft opens the demo URL in demo mode 2, right soft closes the
			// application.
			if (gameMode == 35) {
				if (leftSoftHeld) {
					leftSoftHeld = false;
					if ((demoUrl != "" && demoUrl != null) && demoMode.equals("2")) {
						GameCanvas.openLink(demoUrl);
					}
				}
				if (pendingQuit) {
					pendingQuit = false;
					Shell.instance.destroyApp(false);
					((MIDlet) Shell.instance).notifyDestroyed();
				}
			}
			if (gameMode == 36) {
				if (leftSoftHeld) {
					leftSoftHeld = false;
					if ((demoUrl != "" && demoUrl != null) && demoMode.equals("2")) {
						GameCanvas.openLink(demoUrl);
					}
				}
				if (pendingQuit) {
					pendingQuit = false;
					Shell.instance.destroyApp(false);
					((MIDlet) Shell.instance).notifyDestroyed();
				}
			}
			passIndex++;
		}

		// Drawing offsets follow the slide-in of the current screen.
		cameraLeft = scrollX;
		cameraTop = scrollY;
		if (gameMode == 1) {
			paintScene();
		}
		if (gameMode == 2) {
			drawBackground(1);
			cursorY = 30;
			if (modeSetting.equals("1") || modeSetting.equals("2")) {
				hasOptionA = 1;
			}
			if (demoMode.equals("1")) {
				selectedOption = 1;
			}
			if (demoMode.equals("2")) {
				hasOptionB = 1;
				selectedOption = 2;
			}
			// Panel height: 36 plus 24 per row.
			drawPanel(36 + 24 * (6 + cheatFlags[0] + hasOptionA + hasOptionB));
			drawTextLine(messages[1]);
			addSpacing();
			if (demoMode.equals("1")) {
				drawOption(slotValues[2] == 0, messages[187]);
			} else if (demoMode.equals("2")) {
				drawOption(slotValues[2] == 0, messages[185]);
				drawOption(slotValues[2] == 1, messages[187]);
			}
			if (hasOptionA == 1) {
				drawOption(slotValues[2] == 0 + selectedOption, messages[203]);
			}
			if (demoMode.equals("0")) {
				drawOption(slotValues[2] == 0 + hasOptionA, messages[2]);
			}
			drawOption(slotValues[2] == 1 + hasOptionA + hasOptionB, messages[3]);
			drawOption(slotValues[2] == 2 + hasOptionA + hasOptionB, messages[4]);
			drawOption(slotValues[2] == 3 + hasOptionA + hasOptionB, messages[5]);
			drawOption(slotValues[2] == 4 + hasOptionA + hasOptionB, messages[6]);
			addSpacing();
			if (!demoMode.equals("1") && !demoMode.equals("2")) {
				drawOption(slotValues[2] == 5 + hasOptionA + hasOptionB, messages[7]);
			} else {
				drawOption(slotValues[2] == 5 + hasOptionA + hasOptionB, messages[179]);
			}
		}
		if (gameMode == 5) {
			drawLevelSelect();
		}
		if (gameMode == 4) {
			drawActSelect();
		}
		// Level start title over the level: zone name, messages[34] and the act number.
		if (gameMode == 9) {
			paintScene();
			cursorY = 96;
			drawCenteredText(messages[61 + markerType]);
			drawCenteredText(messages[34]);
			addSpacing();
			drawCenteredText(messages[44] + " " + (lapIndex + 1));
		}
		if (gameMode == 6) {
			paintScene();
			cursorY = 10;
			drawTextLine("");
			drawTextLine("");
			drawTextLine("");
			if (livesLeft == 0) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawPanel(78);
				drawTextLine(messages[40]);
				addSpacing();
				drawOption(slotValues[6] == 0, messages[19]);
				if (!demoMode.equals("1") && !demoMode.equals("2")) {
					drawOption(slotValues[6] == 1, messages[1]);
				} else {
					drawOption(slotValues[6] == 1, messages[188]);
				}
			} else {
				drawTextLine("");
				drawTextLine("");
				drawCenteredText(messages[37]);
			}
		}
		if (gameMode == 7) {
			drawBackground(0);
			drawTextLine(messages[26]);
			addSpacing();
			addSpacing();
			addSpacing();
			drawTextLine(messages[27]);
		}
		if (gameMode == 8) {
			drawBackground(1);
			cursorY = 30;
			addSpacing();
			addSpacing();
			drawPanel(144);
			drawTextLine(messages[22] + messages[28]);
			addSpacing();
			drawTextLine(messages[29]);
			addSpacing();
			addSpacing();
			drawOption(slotValues[8] == 0, messages[25]);
			addSpacing();
			drawOption(slotValues[8] == 1, messages[24]);
		}
		// The bar spans three splash screens: 40 - keyDelay / 8 grows 0 to 40 here, 40 to 75 in
		// mode 11 and 75 to 110 in mode 19, out of its 110 pixels.
		if (gameMode == 10) {
			if (introSprite != null) {
				clearScreen(255, 255, 255);
				introSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1, 3);
				// Drawn once; the backdrop keeps it.
				introSprite = null;
			}
			drawProgressBar(40 - keyDelay / 8);
		}
		if (gameMode == 11) {
			if (creditsSprite != null) {
				clearScreen(0, 0, 0);
				creditsSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1, 3);
				creditsSprite = null;
			}
			drawProgressBar(75 - keyDelay / 8);
		}
		if (gameMode == 12) {
			if (titleSprite != null) {
				animTick++;
				clearScreen(66, 150, 253);
				titleSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1, 3);
				// The prompt blinks: shown while bit 2 of animTick is clear, four frames on and
				// four off.
				if ((animTick & 4) == 0) {
					drawAlignedText(3, screenHeight * 80 / 100, messages[32], 1);
					drawAlignedText(3, screenHeight * 80 / 100 + 14, messages[33], 1);
				}
				shakeAmountX = 0;
				glyphsDrawn = 0;
				revealedChars = 9999;
				drawStyledText(2, screenHeight - 20, ";ACME", 0);
				if (demoMode.equals("1") || demoMode.equals("2")) {
					drawStyledText(screenWidth - (messages[178].length() + 1) * 14 + (messages[178].length() - 2) * 6, 10,
							messages[178], 0);
				}
			}
		}
		if (gameMode == 13) {
			drawBackground(1);
			cursorY = 30;
			int soundOptions = 0;
			if (soundSupport == 1 || soundSupport == 2) {
				soundOptions = 1;
			}
			if (soundSupport == 3) {
				soundOptions = 2;
			}
			// Six fixed rows plus the sound rows, 24 pixels each.
			drawPanel(12 + 24 * (soundOptions + 6));
			drawTextLine(messages[26]);
			addSpacing();
			drawOption(slotValues[13] == 0, messages[27]);
			drawOption(slotValues[13] == 1, messages[20]);
			if (soundSupport != 0) {
				if (soundSupport == 1) {
					if (soundMode == 0) {
						drawOption(slotValues[13] == 2, messages[58]);
					} else if (soundMode == 1) {
						drawOption(slotValues[13] == 2, messages[57]);
					}
				} else if (soundSupport == 2) {
					if (soundMode == 0) {
						drawOption(slotValues[13] == 2, messages[56]);
					} else if (soundMode == 2) {
						drawOption(slotValues[13] == 2, messages[55]);
					}
				} else if (soundMode == 0) {
					drawOption(slotValues[13] == 2, messages[58]);
					drawOption(slotValues[13] == 3, messages[56]);
				} else if (soundMode == 1) {
					drawOption(slotValues[13] == 2, messages[57]);
					drawOption(slotValues[13] == 3, messages[56]);
				} else {
					drawOption(slotValues[13] == 2, messages[58]);
					drawOption(slotValues[13] == 3, messages[55]);
				}
			}
			if (vibrationEnabled == 0) {
				drawOption(slotValues[13] == soundOptions + 2, messages[17]);
			} else {
				drawOption(slotValues[13] == soundOptions + 2, messages[16]);
			}
			drawOption(slotValues[13] == soundOptions + 2 + 1, messages[5]);
			if (!demoMode.equals("1") && !demoMode.equals("2")) {
				drawOption(slotValues[13] == soundOptions + 3 + 1, messages[1]);
			} else {
				drawOption(slotValues[13] == soundOptions + 3 + 1, messages[188]);
			}
		}
		if (gameMode == 14) {
			paintScene();
			drawSummary();
		}
		if (gameMode == 15) {
			drawBackground(1);
			cursorY = 30;
			int soundOptions = 0;
			if (soundSupport == 1 || soundSupport == 2) {
				soundOptions = 1;
			}
			if (soundSupport == 3) {
				soundOptions = 2;
			}
			drawPanel(6 + 24 * (soundOptions + 2 + 1));
			drawTextLine(messages[4]);
			addSpacing();
			if (soundSupport != 0) {
				if (soundSupport == 1) {
					if (soundMode == 0) {
						drawOption(slotValues[15] == 0, messages[58]);
					} else if (soundMode == 1) {
						drawOption(slotValues[15] == 0, messages[57]);
					}
				} else if (soundSupport == 2) {
					if (soundMode == 0) {
						drawOption(slotValues[15] == 0, messages[56]);
					} else if (soundMode == 2) {
						drawOption(slotValues[15] == 0, messages[55]);
					}
				} else if (soundMode == 0) {
					drawOption(slotValues[15] == 0, messages[58]);
					drawOption(slotValues[15] == 1, messages[56]);
				} else if (soundMode == 1) {
					drawOption(slotValues[15] == 0, messages[57]);
					drawOption(slotValues[15] == 1, messages[56]);
				} else {
					drawOption(slotValues[15] == 0, messages[58]);
					drawOption(slotValues[15] == 1, messages[55]);
				}
			}
			if (vibrationEnabled == 0) {
				drawOption(slotValues[15] == soundOptions, messages[17]);
			} else {
				drawOption(slotValues[15] == soundOptions, messages[16]);
			}
			drawOption(slotValues[15] == soundOptions + 1, messages[50]);
		}
		if (gameMode == 16) {
			drawTextScreen();
		}
		if (gameMode == 17) {
			drawBackground(0);
			cursorY = 30;
			drawPanel(78);
			drawTextLine(messages[15]);
			addSpacing();
			drawOption(slotValues[17] == 0, messages[25]);
			drawOption(slotValues[17] == 1, messages[24]);
		}
		if (gameMode == 19) {
			if (loadingSprite != null) {
				clearScreen(255, 255, 255);
				loadingSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1, 3);
				loadingSprite = null;
			}
			drawProgressBar(110 - keyDelay / 8);
		}
		if (gameMode == 20) {
			drawBackground(0);
			int scriptIndex = stage * 5;
			drawCornerSprite(reelLeft, levelData[scriptIndex]);
		}
		if (gameMode == 21) {
			drawBackground(1);
			cursorY = 30;
			drawPanel(186);
			drawTextLine(messages[50] + messages[28]);
			addSpacing();
			drawTextLine(messages[51]);
			drawTextLine(messages[52]);
			drawTextLine(messages[53]);
			addSpacing();
			addSpacing();
			drawOption(slotValues[21] == 0, messages[25]);
			addSpacing();
			drawOption(slotValues[21] == 1, messages[24]);
		}
		if (gameMode == 22) {
			drawStoryScreen();
		}
		// Tally over the level: labels on the left and values right-aligned, and the ring line
		// shows ringsTally * 100 by adding two zeros.
		if (gameMode == 24) {
			paintScene();
			cameraLeft = scrollX;
			cameraTop = scrollY;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			cursorY = 20;
			drawPanel(210);
			drawTextLine(messages[43]);
			addSpacing();
			drawTextLine(messages[61 + markerType]);
			drawTextLine(messages[34]);
			// At 50 rings the perfect icon shows, with a sparkle while sparkleTimer runs.
			if (ringsTally >= 50) {
				int frame = 111;
				if (markerType == 6) {
					frame = 124;
				}
				drawSpriteAt(characterSprite, (screenWidth >> 1) + 40, cursorY - 1, frame);
				if (sparkleTimer > 0) {
					sparkleTimer--;
					drawSpriteAt(hudSprite, (screenWidth >> 1) + 40, cursorY - 4, 117);
				}
			} else {
				drawSpriteAt(hudSprite, cameraLeft + (screenWidth >> 1) + 40, cameraTop + cursorY - 1, 112);
				sparkleTimer = 0;
			}
			drawTextLine(messages[44] + " " + (lapIndex + 1));
			addSpacing();
			drawAlignedText(15, cursorY, messages[45], 0);
			drawAlignedText(15, cursorY, "" + bonusPoints, 2);
			cursorY += 24;
			drawSpriteAt(cellSprite, 15, cameraTop + cursorY - 2, 34);
			drawAlignedText(15, cursorY, "    " + ringsTally, 0);
			drawAlignedText(15, cursorY, "" + ringsTally + "00", 2);
			cursorY += 24;
			drawAlignedText(15, cursorY, messages[46], 0);
			drawAlignedText(15, cursorY, "" + timeBonus, 2);
			cursorY += 24;
			addSpacing();
			drawAlignedText(15, cursorY, messages[47], 0);
			drawAlignedText(15, cursorY, "" + (bonusPoints + ringsTally * 100 + timeBonus), 2);
		}
		if (gameMode == 26) {
			drawBackground(1);
			cursorY = 30;
			addSpacing();
			addSpacing();
			drawPanel(144);
			if (!demoMode.equals("1") && !demoMode.equals("2")) {
				drawTextLine(messages[1] + messages[28]);
			} else {
				drawTextLine(messages[188] + messages[28]);
			}
			addSpacing();
			drawTextLine(messages[29]);
			addSpacing();
			addSpacing();
			drawOption(slotValues[26] == 0, messages[25]);
			addSpacing();
			drawOption(slotValues[26] == 1, messages[24]);
		}
		if (gameMode == 27) {
			drawTextScreen();
		}
		if (gameMode == 28) {
			drawBackground(1);
			cursorY = 30;
			addSpacing();
			addSpacing();
			drawPanel(120);
			drawTextLine(messages[207] + messages[28]);
			addSpacing();
			addSpacing();
			drawOption(slotValues[28] == 0, messages[25]);
			addSpacing();
			drawOption(slotValues[28] == 1, messages[24]);
		}
		if (gameMode == 29) {
			clearScreen(255, 255, 255);
			try {
				brandImage.draw(graphics, screenWidth >> 1, screenHeight >> 1, 3);
			} catch (Exception ex) {
			}
		}
		if (gameMode == 31) {
			drawInfoScreen();
		}
		if (gameMode == 32) {
			if (mode.equals("1")) {
				clearScreen(247, 0, 0);
				cursorY = 30;
				if (emblem != null) {
					emblem.draw(graphics, screenWidth >> 1, 10, 17);
				}
				addSpacing();
				addSpacing();
				addSpacing();
				addSpacing();
				addSpacing();
				addSpacing();
				addSpacing();
				addSpacing();
				addSpacing();
				addSpacing();
				drawTextLine(messages[0]);
				drawTextLine(messages[189]);
				addSpacing();
				addSpacing();
				addSpacing();
				drawTextLine(messages[185]);
				if (mode.equals("1")) {
					drawWrappedText(messages[198]);
				} else {
					addSpacing();
					drawTextLine(messages[196]);
					drawTextLine(messages[197]);
				}
			} else {
				drawTextScreen();
			}
		}
		if (gameMode == 33) {
			drawTextScreen();
		}
		// Message screens in the device font: starts left, then the two final messages.
		if (gameMode == 34) {
			drawMessageScreen(frameGraphics,
					replaceToken(messages[200], "%U", Integer.toString(demoLimit - demoPlays + 1)), messages[199],
					messages[9], null);
		}
		if (gameMode == 35) {
			drawMessageScreen(frameGraphics, messages[201], messages[189], messages[192], messages[7]);
		}
		if (gameMode == 36) {
			drawMessageScreen(frameGraphics, messages[202], messages[189], messages[192], messages[7]);
		}

		// Slide-in decay: 240 becomes 160, 106, 70 and so on, reaching 0 as integer division
		// rounds down.
		scrollX = scrollX * 2 / 3;
		scrollY = scrollY * 2 / 3;
		cameraLeft = 0;
		cameraTop = 0;

		// Soft key labels: text for codes above 6, icons otherwise
		int leftKey = leftSoftKey;
		int rightKey = rightSoftKey;
		// Swapped soft keys exchange the drawn sides; leftSoftAction and rightSoftAction swap
		// their actions to match.
		if (softKeysSwapped != 0) {
			leftKey = rightSoftKey;
			rightKey = leftSoftKey;
		}
		if (gameMode != 35) {
			// Codes above 6 are text labels through iconIndexTable; 1 to 6 are icons 28 pixels
			// apart on the font sheet.
			if (leftKey > 6) {
				drawAlignedText(1, screenHeight - 14 - 2, messages[iconIndexTable[leftKey]], 0);
			} else if (leftKey > 0) {
				drawSpriteClipped(groundSprite, 1, screenHeight - 22 - 1, 26, 22, 28 * (leftKey - 1), 136);
			}
			if (rightKey > 6) {
				drawAlignedText(0, screenHeight - 14 - 2, messages[iconIndexTable[rightKey]], 2);
			} else if (rightKey > 0) {
				drawSpriteClipped(groundSprite, screenWidth - 26 - 1, screenHeight - 22 - 1, 26, 22, 28 * (rightKey - 1), 136);
			}
		}

		// Copy the finished backdrop to the offscreen image that paint() shows.
		activeGraphics.setClip(0, 0, screenWidth, screenHeight);
		backdrop.draw(activeGraphics, 0, 0, 20);
		firstRender = false;
		super.paint(frameGraphics);
	}
    private static int lastKeyCode = -1;
    private static int frameTick;

      /**
       * Requests a repaint and waits for it to finish.
       */
      public static void endFrame() {
          GameCanvas2.instance.repaint();
          GameCanvas2.instance.serviceRepaints();
      }

      /**
       * Loads story picture imageId as resource 0x10000 + imageId - 1; id 0 means no picture and
       * returns null.
       */
      private static DeviceImage createSprite(DeviceImage template, int imageId) {
          DeviceImage sprite;
          if (imageId == 0) return null;
          sprite = new DeviceImage(0x10000 + (imageId - 1));
          return sprite;
      }

      /**
       * Draws text in the large 14-pixel font. Style 0 places it at x, 1 and 3 centre it shifted
       * by x, 2 right-aligns it x pixels from the right edge, 4 centres it on x. The left edge is
       * left in textX for the menu cursor.
       */
      private void drawAlignedText(int x, int y, String text, int style) {
          int length = text.length();
          char[] chars = text.toCharArray();
          int totalWidth = 0;
          int i = 0;
          while (i < length) {
              // Width estimate: 14 per character, 2 less for 'I' and '!', and 6 for a space. "HI"
              // measures 26, so style 1 on a 240-pixel screen starts at 107.
              if (chars[i] < 102) totalWidth += 14;
              if (chars[i] == 73) totalWidth -= 2;
              if (chars[i] == 33) totalWidth -= 2;
              if (chars[i] == 32) totalWidth -= 8;
              i++;
          }
          if (style == 1) x += this.screenWidth - totalWidth >> 1;
          if (style == 2) x = this.screenWidth - 1 - x - totalWidth;
          if (style == 3) x = (this.screenWidth - totalWidth >> 1) + x;
          if (style == 4) x -= totalWidth >> 1;
          int drawX = x + this.cameraLeft;
          int drawY = y + this.cameraTop;
          this.textX = drawX;
          // A newline splits the text into two centered lines drawn one below the other
          int j = 0;
          while (j < length) {
              // With a newline, x, y and style are ignored: both halves are centred at cursorY and
              // cursorY moves 24 down.
              if (chars[j] == 10) {
                  String firstLine = "";
                  String secondLine = "";
                  int k = 0;
                  while (k < j) {
                      firstLine = firstLine + chars[k];
                      k++;
                  }
                  k = j + 1;
                  while (k < length) {
                      secondLine = secondLine + chars[k];
                      k++;
                  }
                  this.drawAlignedText(0, this.cursorY, firstLine, 1);
                  this.cursorY += 24;
                  this.drawAlignedText(0, this.cursorY, secondLine, 1);
                  return;
              }
              j++;
          }
          j = 0;
          while (j < length) {
              int ch = chars[j];
              if (ch <= 32) {
              } else if (ch < 102) {
                  // Map the character code to a cell of the 14x14 glyph sheet
                  ch++;
                  // Example: 'A' (65) becomes 66, then 52, past 49 so 47, then 19, giving column
                  // 19 of the first 14-pixel row; 'Z' (90) lands in column 16 of the second row.
                  if ((ch -= 14) > 49) ch -= 5;
                  int row = 0;
                  if ((ch -= 28) >= 28) {
                      ch -= 28;
                      row += 14;
                  }
                  this.graphics.setClip(drawX, drawY, 14, 14);
                  this.groundSprite.draw(this.graphics, drawX - ch * 14, drawY - row, 20);
              } else {
                  // Accent marks are drawn over the previous glyph
                  if (ch == 107) {
                  } else {
                      // Marks 102 to 106 step back one cell to sit over the letter before; 107 is
                      // drawn below the next letter and does not advance.
                      drawX -= 14;
                  }
                  if (ch == 102) this.drawSpriteClipped(this.groundSprite, drawX + 2, drawY - 6, 11, 6, 376, 118);
                  if (ch == 103) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 3, 9, 4, 376, 124);
                  if (ch == 104) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 6, 8, 6, 376, 128);
                  if (ch == 105) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 6, 7, 7, 376, 134);
                  if (ch == 106) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 6, 7, 7, 376, 141);
                  if (ch == 107) this.drawSpriteClipped(this.groundSprite, drawX + 5, drawY + 13, 6, 8, 376, 148);
              }
              // A space advances 6 px and 'I' and '!' 12 px, matching the width estimate above.
              if (ch == 32) drawX -= 8;
              if (ch != 107) drawX += 14;
              if (chars[j] == 73 || chars[j] == 33) drawX -= 2;
              j++;
          }
      }

      /**
       * Width in pixels of small-font text, as drawStyledText sizes it: each character adds its
       * glyphWidths entry plus 1, codes from 65 shift down by 5, marks add nothing, and the sum is
       * doubled. "A" gives (4 + 1) * 2 = 10.
       */
      private int measureText(String s) {
          int length = s.length();
          char[] chars = s.toCharArray();
          int width = 0;
          int i = 0;
          while (i < length) {
              int code = chars[i];
              if (code >= 102) {
              } else {
                  if (code >= 65) {
                      code -= 5;
                  }
                  width += this.glyphWidths[code - 32];
                  width++;
              }
              i++;
          }
          return width << 1;
      }

      /**
       * Draws small-font text with a shadow, aligned by the same style codes as drawAlignedText,
       * and stops at the glyph budget.
       */
      private void drawStyledText(int x, int y, String text, int style) {
          int charWidth = 0;
          int length = text.length();
          char[] chars = text.toCharArray();
          int width = 0;
          int i = 0;
          while (i < length) {
              int code = chars[i];
              if (code >= 102) {
              } else {
                  if (code >= 65) {
                      code -= 5;
                  }
                  width += this.glyphWidths[code - 32];
                  width++;
              }
              i++;
          }
          // A trailing space is left out of the width so centred text stays centred.
          if (length > 1) {
              int last = length - 1;
              if (chars[last] == 32) {
                  width -= this.glyphWidths[0];
              }
          }
          int pixelWidth = width << 1;
          if (style == 1) x += this.screenWidth - pixelWidth >> 1;
          if (style == 2) x = this.screenWidth - 1 - x - pixelWidth;
          if (style == 3) x = (this.screenWidth - pixelWidth >> 1) + x;
          if (style == 4) x -= pixelWidth >> 1;
          int drawX = x + this.cameraLeft;
          // A global character budget: glyphsDrawn counts glyphs drawn across every call in a
          // frame, and once it reaches revealedChars the rest of the text is cut and revealing is
          // set to 1. drawStoryScreen resets the count each frame and raises the limit by one, so
          // its text appears one character per frame; drawTextScreen sets the limit to 9999 so whole
          // pages show at once.
          int drawY = y + this.cameraTop;
          int j = 0;
          while (j < length) {
              int code = chars[j];
              if (code < 102) {
                  // Stop once the character budget is used up
                  if (this.glyphsDrawn >= this.revealedChars) {
                      this.revealing = 1;
                      return;
                  }
                  if (code >= 65) {
                      code -= 5;
                  }
                  charWidth = this.glyphWidths[code - 32] << 1;
                  // The glyph sheet starts at code 42; codes 33 to 41 have no glyph and no width.
                  if (code > 41) {
                      // Shadow first, then the glyph itself
                      this.graphics.setClip(drawX + 2, drawY + 2, charWidth, 0x10);
                      this.groundSprite.draw(this.graphics, drawX + 2 - (this.glyphOffsets[code - 42] << 1), drawY + 2 - 0x9F, 20);
                      this.graphics.setClip(drawX, drawY, charWidth, 0x10);
                      this.groundSprite.draw(this.graphics, drawX - (this.glyphOffsets[code - 42] << 1), drawY - 0x1E, 20);
                  }
                  // Two pixels of spacing per glyph, matching the +1 before doubling in the width.
                  charWidth += 2;
                  this.glyphsDrawn++;
              } else {
                  if (code == 107) {
                  } else {
                      drawX -= charWidth;
                  }
                  if (code == 102) {
                      this.drawSpriteClipped(this.groundSprite, drawX + 2, (drawY - 4) + 2, 9, 4, 390, 125);
                      this.drawSpriteClipped(this.groundSprite, drawX, drawY - 4, 9, 4, 406, 0);
                  }
                  if (code == 103) {
                      this.drawSpriteClipped(this.groundSprite, (drawX + 1) + 2, (drawY - 2) + 2, 6, 2, 390, 130);
                      this.drawSpriteClipped(this.groundSprite, drawX + 1, drawY - 2, 6, 2, 406, 5);
                  }
                  if (code == 104) {
                      this.drawSpriteClipped(this.groundSprite, drawX + 2, (drawY - 4) + 2, 6, 4, 390, 133);
                      this.drawSpriteClipped(this.groundSprite, drawX, drawY - 4, 6, 4, 406, 8);
                  }
                  if (code == 105) {
                      this.drawSpriteClipped(this.groundSprite, drawX + 2, (drawY - 5) + 2, 5, 5, 390, 138);
                      this.drawSpriteClipped(this.groundSprite, drawX, drawY - 5, 5, 5, 406, 13);
                  }
                  if (code == 106) {
                      this.drawSpriteClipped(this.groundSprite, drawX + 2, (drawY - 5) + 2, 5, 5, 390, 144);
                      this.drawSpriteClipped(this.groundSprite, drawX, drawY - 5, 5, 5, 406, 19);
                  }
                  if (code == 107) {
                      this.drawSpriteClipped(this.groundSprite, (drawX + 2) + 2, ((drawY + 14) + 2), 4, 6, 390, 150);
                      this.drawSpriteClipped(this.groundSprite, drawX + 2, drawY + 14, 4, 6, 406, 25);
                  }
              }
              if (code != 107) {
                  drawX += charWidth;
              }
              j++;
          }
      }

      /**
       * Draws the third font centred at cursorY and moves cursorY 24 down. Widths and sheet
       * offsets come from GameCanvas tables; the subtractions fold character codes to table
       * indices, so 'A' (65) becomes 44 and reads index 12.
       */
      private void drawCenteredText(String text) {
          int y = this.cursorY;
          int charWidth = 0;
          int length = text.length();
          char[] chars = text.toCharArray();
          int totalWidth = 0;
          int i = 0;
          while (i < length) {
              int code = chars[i];
              if (code < 102) {
                  if (code >= 95) code -= 4;
                  if (code >= 65) code -= 7;
                  if (code >= 48) code -= 4;
                  if (code >= 43) code -= 10;
                  totalWidth += GameCanvas.ms_altImageWidths[code - 32];
                  totalWidth++;
              }
              i++;
          }
          this.cursorX = this.screenWidth - totalWidth >> 1;
          i = 0;
          while (i < length) {
              int code = chars[i];
              // A full stop is a separate 7x7 sprite set on the baseline.
              if (code == 46) {
                  this.drawSpriteClipped(this.groundSprite, this.cursorX, y + 22 - 7, 7, 7, 242, 85);
              } else if (code < 102) {
                  // Characters from 'N' on sit in the second row of the sheet
                  int glyphY = 48;
                  if (code >= 78) glyphY = 70;
                  if (code >= 95) code -= 4;
                  if (code >= 65) code -= 7;
                  if (code >= 48) code -= 4;
                  if (code >= 43) code -= 10;
                  charWidth = GameCanvas.ms_altImageWidths[code - 32];
                  if (code > 32) {
                      this.graphics.setClip(this.cursorX, y, charWidth, 22);
                      this.groundSprite.draw(this.graphics, this.cursorX - GameCanvas.ms_altImageYoffsets[code - 33], y - glyphY, 20);
                  }
                  charWidth++;
              } else {
                  if (code != 107) {
                      this.cursorX -= charWidth;
                  }
                  if (code == 102) {
                      this.drawSpriteClipped(this.groundSprite, this.cursorX, y - 7, 17, 8, 359, 103);
                  }
                  if (code == 103) {
                      this.drawSpriteClipped(this.groundSprite, this.cursorX, y - 7, 14, 6, 359, 111);
                  }
                  if (code == 104) {
                      this.drawSpriteClipped(this.groundSprite, this.cursorX + 1, y - 7, 13, 8, 359, 117);
                  }
                  if (code == 105) {
                      this.drawSpriteClipped(this.groundSprite, this.cursorX + 2, y - 7, 10, 10, 359, 125);
                  }
                  if (code == 106) {
                      this.drawSpriteClipped(this.groundSprite, this.cursorX + 3, y - 7, 10, 10, 359, 135);
                  }
                  if (code == 107) {
                      this.drawSpriteClipped(this.groundSprite, this.cursorX + 4, y + 19, 9, 11, 359, 145);
                  }
              }
              if (code != 107) {
                  this.cursorX += charWidth;
              }
              i++;
          }
          this.cursorY += 24;
      }

      /**
       * Fills the whole screen with one colour and leaves the clip at full screen.
       */
      private void clearScreen(int red, int green, int blue) {
          this.graphics.setColor(red, green, blue);
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }

      /**
       * Clears to sky blue, draws the menu picture for style 1, advances animTick for the blinks
       * and leaves cursorY at 40.
       */
      private void drawBackground(int style) {
          this.animTick++;
          this.clearScreen(0x42, 0x96, 0xfd);
          if (style == 1) {
              this.mainSprite.draw(this.graphics, this.screenWidth >> 1, this.screenHeight >> 1, 3);
              this.cursorY = 10;
          }
          this.cursorY = 10;
          this.cursorY += 30;
      }

      /**
       * Frame, track and an orange fill of the given width (at most 110 pixels), centred at the
       * bottom of the screen.
       */
      private void drawProgressBar(int width) {
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.graphics.setColor(0, 0, 100);
          this.graphics.fillRect((this.screenWidth >> 1) - 55, this.screenHeight - 5, 112, 4);
          this.graphics.setColor(63, 40, 127);
          this.graphics.fillRect((this.screenWidth >> 1) - 54, this.screenHeight - 4, 110, 2);
          this.graphics.setColor(239, 144, 16);
          this.graphics.fillRect((this.screenWidth >> 1) - 54, this.screenHeight - 4, width, 2);
      }

      /**
       * Draws one centred menu row and moves cursorY 24 down. The selected row gets a cursor
       * sprite whose frame (113 to 116) follows flashTimer, placed left of the text through textX.
       */
      private void drawOption(boolean selected, String text) {
          this.pendingStyle = 0;
          if (selected) {
              this.drawAlignedText(0, this.cursorY, text, 1);
              int frame = this.flashTimer;
              frame &= 3;
              frame += 113;
              int frameWidth = frame << 2;
              frameWidth = super.frameTable[frameWidth];
              this.drawSpriteAt(this.groundSprite, this.textX - 14 - (frameWidth >> 1) + 5, this.cameraTop + this.cursorY - 1, frame);
          } else {
              this.drawAlignedText(0, this.cursorY, text, 1);
          }
          this.cursorY += 24;
      }

      private void drawTextLine(String line) {
          this.drawAlignedText(0, this.cursorY, line, 1);
          this.cursorY += 24;
      }

      private void addSpacing() {
          this.cursorY += 6;
      }

      /**
       * Draws a framed panel whose body is contentH - 30 pixels high and puts cursorY inside it.
       * cursorY is worked out before menuWidth is replaced, so it uses the previous call's body
       * height; drawn every frame with the same contentH that is stable: a 320-pixel screen and
       * contentH 144 give body 114 and cursorY 96.
       */
      private void drawPanel(int contentH) {
          this.cursorY = this.screenHeight - 14 - this.menuWidth >> 1;
          this.menuWidth = contentH;
          int panelX = 2 + this.cameraLeft;
          int panelY = this.cameraTop + this.cursorY;
          panelY -= 6;
          int contentWidth = this.screenWidth - 4 - 10;
          this.menuWidth -= 38;
          panelY -= 3;
          this.menuWidth += 8;
          this.graphics.setColor(186, 177, 80);
          this.graphics.fillRect(panelX + 10, panelY + 33, contentWidth, this.menuWidth);
          this.drawSpriteClipped(this.groundSprite, panelX, panelY, contentWidth, 33, 0, 92);
          this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY, 10, 33, 307, 92);
          // Side borders are tiled in pieces of at most 104 pixels
          if (this.menuWidth < 104) {
              this.drawSpriteClipped(this.groundSprite, panelX, panelY + 33, 10, this.menuWidth, 407, 70);
              this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY + 33, 10, this.menuWidth, 407, 70);
          } else if (this.menuWidth < 208) {
              this.drawSpriteClipped(this.groundSprite, panelX, panelY + 33, 10, 104, 407, 70);
              this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY + 33, 10, 104, 407, 70);
              // The remainder piece is one pixel taller (two in the next case), closing the seam
              // between pieces.
              this.extraHeight = this.menuWidth - 104;
              this.drawSpriteClipped(this.groundSprite, panelX, panelY + 33 + 104, 10, this.extraHeight + 1, 407, 70);
              this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY + 33 + 104, 10, this.extraHeight + 1, 407, 70);
          } else if (this.menuWidth < 312) {
              this.drawSpriteClipped(this.groundSprite, panelX, panelY + 33, 10, 104, 407, 70);
              this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY + 33, 10, 104, 407, 70);
              this.drawSpriteClipped(this.groundSprite, panelX, panelY + 33 + 104, 10, 104, 407, 70);
              this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY + 33 + 104, 10, 104, 407, 70);
              this.extraHeight = this.menuWidth - 208;
              this.drawSpriteClipped(this.groundSprite, panelX, panelY + 33 + 208, 10, this.extraHeight + 2, 407, 70);
              this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY + 33 + 208, 10, this.extraHeight + 2, 407, 70);
          }
          this.drawSpriteClipped(this.groundSprite, panelX, panelY + 33 + this.menuWidth, contentWidth, 10, 0, 126);
          this.drawSpriteClipped(this.groundSprite, panelX + contentWidth, panelY + 33 + this.menuWidth, 10, 10, 307, 126);
      }

      /**
       * Story layout: pictures in the upper part, a blue panel from row 140 with a framed orange
       * text area, and blinking scroll arrows.
       */
      private void drawStoryScreen() {
          this.drawBackground(0);
          this.animTick++;
          this.panelTop = 140;
          this.cursorY = this.panelTop + 11;
          int levelOffset = this.stage;
          levelOffset *= 5;
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.drawCornerSprite(this.reelLeft, this.levelData[levelOffset]);
          this.drawCornerSprite(this.reelMid, this.levelData[levelOffset + 1]);
          this.drawCornerSprite(this.reelRight, this.levelData[levelOffset + 2]);
          this.panelBodyHeight = this.screenHeight - this.panelTop;
          this.graphics.setColor(16, 52, 123);
          this.graphics.fillRect(0, this.panelTop, this.screenWidth, this.panelBodyHeight);
          this.panelBodyHeight -= 24;
          // Lines per page: on a 320-pixel screen the text area is 156 high, minus 22, over 20 per
          // line, so 6.
          this.menuPageSize = (this.panelBodyHeight - 22) / 20;
          this.graphics.setColor(0xff, 0x9b, 0);
          this.graphics.fillRect(1, this.panelTop + 1, this.screenWidth - 2, this.panelBodyHeight - 2);
          this.drawBorder(1, this.panelTop + 1, this.screenWidth - 2, this.panelBodyHeight - 2, 255, 255, 150, 209, 125, 0);
          this.drawBorder(7, this.panelTop + 1 + 6, this.screenWidth - 2 - 12, this.panelBodyHeight - 2 - 12, 209, 125, 0, 255, 255, 150);
          // Blinking scroll arrows
          if ((this.animTick & 4) == 0) {
              if (this.scrollLine > 0) {
                  this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.panelTop + 1, 9, 5, 0, 0);
              }
              if (this.scrollLine + this.menuPageSize <= this.lineIndex) {
                  this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.panelTop + this.panelBodyHeight - 6, 9, 5, 0, 4);
              }
          }
          // Restarting the glyph count each frame while revealedChars grows below reveals the page
          // one more character per frame until the cap of 9999.
          this.glyphsDrawn = 0;
          this.revealing = 0;
          this.loopIndex = 0;
          while (this.loopIndex < this.menuPageSize) {
              // scrollLine + menuPageSize must stay within the 50 entries of lines.
              this.drawStyledText(9, this.cursorY, this.lines[this.loopIndex + this.scrollLine], 0);
              this.cursorY += 20;
              this.loopIndex++;
          }
          if (this.revealedChars < 9999) {
              this.revealedChars++;
          }
      }

      /**
       * Draws a story picture where spriteKinds says. The anchors are TOP|LEFT (20), BOTTOM|LEFT
       * (36), BOTTOM|RIGHT (40) and HCENTER|VCENTER (3); index 0 draws nothing.
       */
      private void drawCornerSprite(DeviceImage sprite, int index) {
          if (index == 0) return;
          byte kind = spriteKinds[index];
          if (kind == 0) {
              sprite.draw(this.graphics, 0, 0, 20);
          }
          if (kind == 1) {
              sprite.draw(this.graphics, 4, this.panelTop, 36);
          }
          if (kind == 2) {
              sprite.draw(this.graphics, this.screenWidth - 4, this.panelTop, 40);
          }
          if (kind == 3) {
              sprite.draw(this.graphics, this.screenWidth / 2, this.panelTop / 2, 3);
          }
          if (kind == 4) {
              int height = this.screenHeight;
              sprite.draw(this.graphics, this.screenWidth / 2, height / 2, 3);
          }
      }

      /**
       * Act score screen: zone name, act number, arrows toward unlocked neighbours, and the act's
       * three best scores with rank icons.
       */
      private void drawActSelect() {
          this.drawBackground(1);
          this.cursorY = 30;
          this.drawPanel(198);
          this.drawTextLine(messages[54]);
          this.addSpacing();
          if ((this.animTick & 4) == 0) {
              this.cursorX += this.cameraLeft;
              if (this.gridRow > 0) {
                  this.drawSpriteClipped(this.groundSprite, this.cameraLeft + (this.screenWidth - 10 >> 1), this.cameraTop + this.cursorY - 6, 9, 5, 0, 0);
              }
              if (this.gridRow < 6 && saveData[10 + this.gridRow * 3 + this.actIndex + 3] != 0) {
                  this.drawSpriteClipped(this.groundSprite, this.cameraLeft + (this.screenWidth - 10 >> 1), this.cameraTop + this.cursorY + 198 - 42, 9, 5, 0, 4);
              }
              if (this.actIndex > 0) {
                  this.drawSpriteClipped(this.groundSprite, this.cameraLeft + 25, this.cameraTop + this.cursorY + 60, 5, 9, 0, 0);
              }
              if (this.actIndex < 2 && saveData[10 + this.gridRow * 3 + this.actIndex + 1] != 0) {
                  this.drawSpriteClipped(this.groundSprite, this.cameraLeft + this.screenWidth - 30, this.cameraTop + this.cursorY + 60, 5, 9, 4, 0);
              }
          }
          this.addSpacing();
          String actLabel = messages[61 + this.gridRow];
          this.drawTextLine(actLabel);
          actLabel = messages[34];
          this.drawTextLine(actLabel);
          actLabel = new StringBuffer().append("ACT ").append(this.actIndex + 1).toString();
          this.drawTextLine(actLabel);
          this.addSpacing();
          int i = 0;
          while (i < 3) {
              // The entry number matches recordSlot, so the newest record blinks.
              int entry = this.gridRow * 9 + this.actIndex * 3 + i;
              // The last selected entry blinks
              if (this.recordSlot != entry || (this.animTick & 4) == 0) {
                  // Scores are kept per level (zone * 3 + act) and shown by absolute value, so the
                  // negative defaults appear as 300, 200 and 100.
                  int value = readPackedValue(this.actIndex + this.gridRow * 3, i);
                  if (value < 0) {
                      value = -value;
                  }
                  actLabel = new StringBuffer().append("     ").append(value).toString();
                  this.drawAlignedText(0, this.cursorY, actLabel, 1);
                  this.drawSpriteClipped(this.groundSprite, this.textX, this.cursorY + this.cameraTop - 4, 0x16, 0x16, 168 + i * 0x16, 136);
              }
              this.cursorY += 24;
              i++;
          }
      }

      /**
       * Scrolling text page: a panel (except on the language page 33), the title from listIndex,
       * arrows, and menuPageSize lines from scrollLine.
       */
      private void drawTextScreen() {
          this.menuWidth = 0;
          if (gameMode == 33) {
              this.drawBackground(0);
              this.menuWidth = this.screenHeight - 10;
          } else {
              this.drawBackground(1);
              this.menuWidth = this.screenHeight - 40;
          }
          this.cursorY = 20;
          this.menuWidth -= 23;
          // The body height is capped: a 320-pixel screen gives 257, capped to 205, and (205 - 35)
          // / 20 = 8 lines.
          if (this.menuWidth > 205) {
              this.menuWidth = 205;
          }
          if (gameMode != 33) {
              this.drawPanel(this.menuWidth);
              this.drawTextLine(messages[this.listIndex]);
          }
          this.addSpacing();
          this.menuPageSize = ((this.menuWidth - 35) / 20);
          if (this.cameraTop == 0) {
              if (this.cameraTop == 0) {
                  if ((this.animTick & 4) == 0) {
                      if (this.scrollLine > 0) {
                          this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.cursorY - 6, 9, 5, 0, 0);
                      }
                      if (this.scrollLine + this.menuPageSize <= this.lineIndex) {
                          this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.cursorY + this.menuWidth - 11, 9, 5, 0, 4);
                      }
                  }
              }
          }
          this.cursorY += 6;
          this.glyphsDrawn = 0;
          this.revealedChars = 9999;
          this.loopIndex = 0;
          while (true) {
              if (this.loopIndex >= this.menuPageSize) {
                  break;
              }
              this.drawStyledText(30, this.cursorY, this.lines[this.loopIndex + this.scrollLine], 0);
              this.cursorY += 20;
              this.loopIndex++;
          }
      }

      /**
       * Demo info: with mode "1" a red screen with the emblem and the three info lines; otherwise
       * a panel with the title, the number 60 and the info lines that are not "60".
       */
      private void drawInfoScreen() {
          String[] info = {messages[193], messages[194], messages[195]};
          if (mode.equals("1")) {
              this.clearScreen(0xf7, 0, 0);
              this.cursorY = 30;
              if (this.emblem != null) {
                  this.emblem.draw(this.graphics, this.screenWidth >> 1, 10, 17);
              }
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.drawTextLine(messages[0]);
              this.drawTextLine(messages[178]);
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              this.addSpacing();
              int i = 0;
              while (i < info.length) {
                  if (info[i].equals("60")) {
                      this.drawTextLine(new StringBuffer().append("").append(60).toString());
                  } else {
                      this.drawTextLine(info[i]);
                  }
                  i++;
              }
              return;
          }
          this.drawBackground(1);
          this.cursorY = 30;
          this.addSpacing();
          this.addSpacing();
          this.drawPanel(120);
          this.drawTextLine(messages[178]);
          this.addSpacing();
          this.addSpacing();
          this.drawTextLine(new StringBuffer().append("").append(60).toString());
          int i = 0;
          while (i < info.length) {
              if (!info[i].equals("60")) {
                  this.drawTextLine(info[i]);
              }
              i++;
          }
      }

      /**
       * Word-wraps with an estimate of 14 pixels per character against the screen width less 10,
       * drawing each line centred through drawTextLine.
       */
      private void drawWrappedText(String text) {
          String current = "";
          int breakIndex = 0;
          String lastWord = "";
          for (int i = 0; i < text.length(); i++) {
              char ch = text.charAt(i);
              current = current + ch;
              if (ch == ' ' || ch == '\n') {
                  lastWord = current.trim();
                  breakIndex = i;
              }
              // Line too wide: draw up to the last break and continue after it; a line with no
              // break is cut before its last character
              if (current.length() * 14 > getWidth() - 10) {
                  if (lastWord.length() == 0) {
                      breakIndex = i - 1;
                      lastWord = current.substring(0, current.length() - 1);
                  }
                  // Restarting at the break index makes the loop's increment continue after the
                  // space.
                  i = breakIndex;
                  this.drawTextLine(lastWord);
                  current = "";
                  lastWord = "";
              }
          }
          this.drawTextLine(current);
      }

      /**
       * One-pixel bevel just outside the rectangle: the first colour top and left, the second
       * bottom and right.
       */
      private void drawBorder(int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2) {
          this.graphics.setColor(r1, g1, b1);
          this.graphics.drawLine(x, y - 1, x + w - 1, y - 1);
          this.graphics.drawLine(x - 1, y, x - 1, y + h - 1);
          this.graphics.setColor(r2, g2, b2);
          this.graphics.drawLine(x, y + h, x + w - 1, y + h);
          this.graphics.drawLine(x + w, y, x + w, y + h - 1);
      }
    /**
     * One period spans sixteen entries with a peak of 256, so 181 is about 256 times sin 45°. The
     * last four entries repeat the first four, so reading up to four steps ahead of any index
     * below 16 stays in bounds.
     * Sixteen steps of one turn, scaled so that 256 is 1.0. The last four entries repeat the first
     * four, so lookups at index + 4 need no wrap.
     */
    private static final int[] sineTable;
    private int tileRow;

    static {
        sineTable = new int[]{
                0, 98, 181, 237, 256, 237, 181, 98,
                0, -98, -181, -237, -256, -237, -181, -98,
                0, 98, 181, 237};
    }

    {
        selCol = 0;
        readyFlag = 0;
        allClearFlag = 0;
        highlightRow = 0;
        cameraLeft = 0;
        // Text lines for the scrolling panel. Paging reads up to scrollLine + page size, which
        // must stay below 50.
        lines = new String[50];
    }

    /**
     * Level select: title, then one 34-pixel strip per zone (seven after all clear or after level
     * 17), with the cursor cell blinking, covers over locked acts and per-act perfect medals.
     */
    private void drawLevelSelect() {
        cameraTop = cameraLeft = 0;
        drawBackground(0);
        cursorY -= 15;

        final boolean copy = allClearFlag == 1 || saveData[5] == 1;
        int n2;
        if (copy) {
            n2 = 1;
        } else {
            n2 = 0;
        }
        if (n2 != 0) {
            cursorY -= 17;
        }
        cursorY -= 4;

        drawCenteredText(GameCanvas2.messages[60]);

        cursorY += 4;
        this.glyphsDrawn = 0;
        this.revealedChars = 9999;

        for (int i = 0; i < n2 + 6; ++i) {
            int n3 = 0;
            // Strips alternate between two source rows of hudImage.
            if ((i & 0x1) == 0x0) {
                n3 = 34;
            }

            this.drawSpriteClipped(this.hudImage, 0, this.cursorY, 240, 34, 0, n3);
            if (i == this.highlightRow && (this.animTick & 0x2) == 0x0) {
                if (this.selCol == 0) {
                    this.drawSpriteClipped(this.hudImage, 32, this.cursorY, 54, 34, 0, n3 + 136);
                }
                if (this.selCol == 1) {
                    this.drawSpriteClipped(this.hudImage, 71, this.cursorY, 76, 34, 54, n3 + 136);
                }
                if (this.selCol == 2) {
                    this.drawSpriteClipped(this.hudImage, 132, this.cursorY, 54, 34, 130, n3 + 136);
                }
            }

            // A zone whose first act is locked is drawn covered.
            if (GameCanvas2.saveData[10 + i * 3] == 0) {
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (n3 == 0) {
                    this.graphics.setColor(33, 85, 189);
                } else {
                    this.graphics.setColor(16, 69, 156);
                }

                this.drawSpriteClipped(this.hudImage, 0, this.cursorY, 240, 34, 0, n3 + 264);
                this.drawSpriteClipped(this.hudImage, 70, this.cursorY, 77, 34, 0, n3 + 68);
                this.drawSpriteClipped(this.hudImage, 131, this.cursorY, 55, 34, 77, n3 + 68);
            } else {
                // Perfect acts as bits: act 1 is 1, act 2 is 2, act 3 is 4. All three (7) draw one
                // combined medal with a sparkle on about one frame in 256.
                int n4 = 0;
                if (GameCanvas2.saveData[10 + i * 3] == 2) {
                    ++n4;
                }
                if (GameCanvas2.saveData[10 + i * 3 + 1] == 2) {
                    n4 += 2;
                }
                if (GameCanvas2.saveData[10 + i * 3 + 2] == 2) {
                    n4 += 4;
                }

                final int n5 = i;

                if (GameCanvas2.saveData[10 + i * 3 + 1] == 0) {
                    this.drawSpriteClipped(this.hudImage, 70, this.cursorY, 77, 34, 0, n3 + 68);
                }
                if (GameCanvas2.saveData[10 + i * 3 + 2] == 0) {
                    this.drawSpriteClipped(this.hudImage, 131, this.cursorY, 56, 34, 77, n3 + 68);
                }

                this.drawSpriteClipped(this.hudImage, 3, this.cursorY + 5, 24, 24, 184, 68 + i * 24);

                if (n4 == 7) {
                    this.drawSpriteClipped(this.hudImage, 196, this.cursorY + 3, 36, 28, 208, 68 + n5 * 28);
                    if ((this.random.nextInt() & 0xFF) == 0) {
                        this.drawSpriteClipped(this.hudImage, 193, this.cursorY - 2, 17, 17, 133, 68);
                    }
                } else {
                    if ((n4 & 0x1) != 0x0) {
                        this.drawSpriteClipped(this.hudImage, 189, this.cursorY + 3, 18, 28, 244, 68 + n5 * 28);
                    } else {
                        this.drawSpriteClipped(this.hudImage, 189, this.cursorY + 3, 18, 28, 240, 0);
                    }
                    if ((n4 & 0x2) != 0x0) {
                        this.drawSpriteClipped(this.hudImage, 205, this.cursorY + 3, 16, 28, 262, 68 + n5 * 28);
                    } else {
                        this.drawSpriteClipped(this.hudImage, 205, this.cursorY + 3, 16, 28, 258, 0);
                    }
                    if ((n4 & 0x4) != 0x0) {
                        this.drawSpriteClipped(this.hudImage, 219, this.cursorY + 3, 18, 28, 278, 68 + n5 * 28);
                    } else {
                        this.drawSpriteClipped(this.hudImage, 219, this.cursorY + 3, 18, 28, 274, 0);
                    }
                }
                // Zone name centred on x 109 (style 4).
                this.drawStyledText(109, this.cursorY + 8, GameCanvas2.messages[61 + i] + " " + GameCanvas2.messages[34], 4);
            }
            this.cursorY += 34;
        }
    }

    /**
     * Results heading: zone, act and messages[36]; a new top-three score blinks messages[59].
     */
    private void drawSummary() {
        this.cursorY = 10;
        this.drawTextLine("");
        this.drawTextLine("");
        this.drawCenteredText(GameCanvas2.messages[61 + this.markerType]);
        this.drawCenteredText(GameCanvas2.messages[34]);
        this.drawCenteredText(GameCanvas2.messages[44] + " " + (this.lapIndex + 1));
        this.drawCenteredText(GameCanvas2.messages[36]);
        this.drawTextLine("");

        if (this.cursorState != 0 && (this.animTick & 0x4) == 0x0) {
            this.drawTextLine(GameCanvas2.messages[59]);
        }
    }

    // Remembers up to two sprites that are drawn after the player.
    private void queueIcon(final int primaryIcon, final int primaryX, final int primaryY) {
        // A third call in a frame replaces the second sprite.
        if (this.primaryIcon == -1) {
            this.primaryIcon = primaryIcon;
            this.primaryX = primaryX;
            this.primaryY = primaryY;
        } else {
            this.secondaryIcon = primaryIcon;
            this.secondaryX = primaryX;
            this.secondaryY = primaryY;
        }
    }

    /**
     * Draws the level: parallax background, every entity in view, the player, queued overlays,
     * banner, boss bar, HUD and gauge, and an open hint panel.
     */
    private void paintScene() {
        this.cameraLeft = 0;
        this.cameraTop = 0;

        ++this.animTick;

        // The background moves at half the world speed (screen pixels are cameraY * screenHeight /
        // 128), a quarter for characterType 1 and a thirty-second for 5.
        this.scrollPx = this.cameraY * this.screenHeight >> 8;
        if (this.characterType == 1) {
            this.scrollPx = this.cameraY * this.screenHeight >> 9;
        }

        if (this.characterType == 5) {
            this.scrollPx = this.cameraY * this.screenHeight >> 12;
        }

        this.bgScrollX = 0 - this.scrollPx % 128;
        // Position within the repeating strip, split into a row (tileIndex) and a negative pixel
        // offset; with scrollPx 200 inside a longer strip that is row 3 and offset -8.
        this.tileOffsetY = this.scrollPx % GameCanvas.ms_altResourceSizes[this.characterType];
        this.tileIndex = this.tileOffsetY >> 6;
        this.tileOffsetY -= this.tileIndex << 6;
        this.tileOffsetY = 0 - this.tileOffsetY;
        // currentLayout holds four entries per 64-px row, so the row number is multiplied by 4.
        this.tileIndex <<= 2;

        if (this.characterType == 5) {
            for (this.tileRow = 0; this.tileRow < 6; ++this.tileRow) {
                this.graphics.setClip(0, this.tileOffsetY, this.screenWidth, 64);
                this.tileX = 0;
                for (this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
                    // The clip shows one 64-px cell. The tile strip is shifted up by 64 px per
                    // currentLayout value to pick the frame. Anchor 20 is TOP | LEFT.
                    this.iconSpriteB.draw(this.graphics, this.tileX, this.tileOffsetY - (this.currentLayout[this.tileIndex] << 6), 20);
                    ++this.tileIndex;
                    this.tileX += 64;
                }
                this.tileOffsetY += 64;
            }
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.markerType == 5) {
                this.auxSprite.draw(this.graphics, 0, this.screenHeight - 320 + (this.maxScroll - this.cameraY >> 3), 20);
            }
        } else {
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.characterType == 1) {
                this.graphics.setColor(63, 137, 255);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

                this.iconSpriteC.draw(this.graphics, 0, this.screenHeight - 86 + (this.maxScroll - this.cameraY >> 5), 20);
                for (this.tileRow = 0; this.tileRow < 6; ++this.tileRow) {
                    this.graphics.setClip(0, this.tileOffsetY, this.screenWidth, 64);
                    this.tileX = 0;
                    for (this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
                        this.iconSpriteB.draw(this.graphics, this.tileX, this.tileOffsetY - (this.currentLayout[this.tileIndex] << 6), 20);
                        ++this.tileIndex;
                        this.tileX += 64;
                    }
                    this.tileOffsetY += 64;
                }
            } else {
                // The far layer starts 320 - screenHeight pixels up and reaches 0 as cameraY goes
                // from maxScroll to 0.
                this.auxSprite.draw(this.graphics, 0, 0 - this.cameraY * (320 - this.screenHeight) / this.maxScroll, 20);
                for (this.mountainIndex = 0; this.mountainIndex < 4; ++this.mountainIndex) {
                    // Four copies 128 pixels apart, starting at bgScrollX, cover the screen
                    // height.
                    this.iconSpriteC.draw(this.graphics, 32, this.bgScrollX, 20);
                    this.bgScrollX += 128;
                }
                for (this.tileRow = 0; this.tileRow < 6; ++this.tileRow) {
                    this.graphics.setClip(0, this.tileOffsetY, this.screenWidth, 64);
                    // Three tiles from x 64 use the first three entries of each row, and the
                    // fourth entry is skipped to stay in step.
                    this.tileX = 64;
                    for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                        this.iconSpriteB.draw(this.graphics, this.tileX, this.tileOffsetY - (this.currentLayout[this.tileIndex] << 6), 20);
                        ++this.tileIndex;
                        this.tileX += 64;
                    }
                    ++this.tileIndex;
                    this.tileOffsetY += 64;
                }
            }
        }

        this.primaryIcon = -1;
        this.secondaryIcon = -1;

        // Only entities between 16 rows above and 128 rows below the view top are drawn.
        for (this.loopIndex = 0; this.loopIndex < this.objectCount; ++this.loopIndex) {
            if ((this.currentType = GameCanvas2.entityState[this.loopIndex]) > -1) {
                this.drawY = GameCanvas2.entityY[this.loopIndex] - this.cameraY;
                if (this.drawY < 128 && this.drawY > -16) {
                    this.drawX = GameCanvas2.entityX[this.loopIndex];

                    switch (this.currentType) {
                        case 0:
                        case 9:
                            if (GameCanvas2.entityTimer[this.loopIndex] > 0) {
                                this.drawY += 4;
                            }
                            this.drawSpriteAtTile(this.characterSprite, this.drawX + GameCanvas2.entityOffset[this.loopIndex], this.drawY, 0);
                            break;
                        case 5:
                            // Pad frame from its timer / 4; the part that overlaps the player is
                            // queued to draw on top of it.
                            this.iconFrame = GameCanvas2.entityTimer[this.loopIndex] >> 2;
                            if (this.iconFrame == 0) {
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY, 11);
                                this.distanceDelta = this.playerY - GameCanvas2.entityY[this.loopIndex];
                                if (this.distanceDelta < 24 && this.distanceDelta > -16) {
                                    this.queueIcon(52, this.drawX, this.drawY + 2);
                                } else {
                                    this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY + 2, 52);
                                }
                            }
                            if (this.iconFrame == 1) {
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY, 53);
                            }
                            if (this.iconFrame == 2) {
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY, 54);
                            }
                            break;
                        case 6:
                            this.iconFrame = GameCanvas2.entityTimer[this.loopIndex] >> 2;
                            if (this.iconFrame == 0) {
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY, 12);
                                this.distanceDelta = this.playerY - GameCanvas2.entityY[this.loopIndex];
                                if (this.distanceDelta < 24 && this.distanceDelta > -16) {
                                    this.queueIcon(55, this.drawX, this.drawY + 2);
                                } else {
                                    this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY + 2, 55);
                                }
                            }
                            if (this.iconFrame == 1) {
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY, 56);
                            }
                            if (this.iconFrame == 2) {
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY, 57);
                            }
                            break;
                        case 8:
                            // Goal banner in acts 1 and 2, drawn squeezed to a width that follows
                            // boostMeter.
                            if (this.lapIndex < 2) {
                                this.targetIndex = this.loopIndex + 3;
                                targetOffsetY = 0;
                                if (GameCanvas2.entityTimer[this.targetIndex] > 0) {
                                    targetOffsetY = 4;
                                }
                                this.drawX += 4;
                                int n3 = this.drawX;
                                int n4 = this.drawY + targetOffsetY;
                                int n5 = n3;
                                n3 = 4;
                                // Banner width follows a triangle wave of the boost meter.
                                int boostMeter;
                                if ((boostMeter = this.boostMeter & 0xFF) > 127) {
                                    boostMeter = 255 - boostMeter;
                                }
                                int n6 = 0;
                                int n7 = 76;
                                if (this.boostReady == 0) {
                                    n7 += 28;
                                }
                                // World position scaled to pixels.
                                n5 = n5 * this.screenWidth >> 7;
                                n4 = n4 * this.screenHeight >> 7;
                                n4 -= n3 * 7;
                                // Width follows a triangle of the meter's low byte: 64 gives 25
                                // pixels. Each column samples the source at a step of 6350 / width
                                // in 1/128 pixel, so 25 columns step about 2 source pixels.
                                if ((boostMeter = (boostMeter * 50 >> 7)) == 50) {
                                    this.drawSpriteClipped(this.hudSprite, n5 - 25, n4, 50, 28, 90, n7);
                                } else {
                                    if (boostMeter == 0) {
                                        boostMeter = 1;
                                    }
                                    int n8 = n5 - (boostMeter >> 1);
                                    n3 = 6350 / boostMeter;
                                    for (int n9 = 0; n9 < boostMeter; ++n9) {
                                        this.drawSpriteClipped(this.hudSprite, n8, n4, 1, 28, 90 + (n6 >> 7), n7);
                                        n6 += n3;
                                        ++n8;
                                    }
                                }
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY + targetOffsetY, 39);
                            }
                            break;
                        case 11:
                        case 4:
                            this.drawX += GameCanvas2.entityOffset[this.loopIndex];
                            if (GameCanvas2.entityTimer[this.loopIndex] > 0) {
                                if (GameCanvas2.entityTimer[this.loopIndex] > 4) {
                                    this.drawY += 4;
                                    this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 51);
                                } else {
                                    this.drawY -= 2;
                                    this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 10);
                                }
                            } else {
                                this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 13);
                            }
                            break;
                        case 3:
                            if (GameCanvas2.entityTimer[this.loopIndex] == 0) {
                                this.iconFrame = this.animTick >> 1 & 0x3;
                                this.iconFrame += 6;
                                this.drawSpriteCenteredX(this.cellSprite, this.drawX, this.drawY, this.iconFrame);
                            } else {
                                // Collected ring: sparkle frames from 28 upward as the timer runs.
                                this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 28 + (GameCanvas2.entityTimer[this.loopIndex] >> 2));
                            }
                            break;
                        case 10:
                            this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 28 + (GameCanvas2.entityTimer[this.loopIndex] >> 2));
                            break;
                        case 1:
                        case 13:
                            this.drawX += GameCanvas2.entityOffset[this.loopIndex];
                            // Crumbling platform: from timer 4 on, collapse frames from 26 upward;
                            // just after a landing it sinks 4 pixels.
                            if (GameCanvas2.entityTimer[this.loopIndex] >= 4) {
                                this.drawSpriteAtTile(this.characterSprite, this.drawX, this.drawY, 26 + (GameCanvas2.entityTimer[this.loopIndex] - 4 >> 2));
                            } else {
                                if (GameCanvas2.entityTimer[this.loopIndex] != 0 && GameCanvas2.entityTimer[this.loopIndex] <= 2) {
                                    this.drawY += 4;
                                }
                                this.drawSpriteAtTile(this.characterSprite, this.drawX, this.drawY, 1);
                            }
                            break;
                        case 18:
                            // Dropped rings spin by counting entityParam up each time they are
                            // drawn.
                            ++GameCanvas2.entityParam[this.loopIndex];
                            this.iconFrame = GameCanvas2.entityParam[this.loopIndex] >> 1 & 0x3;
                            this.iconFrame += 6;
                            this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, this.iconFrame);
                            break;
                        case 19:
                            this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 45 + (GameCanvas2.entityTimer[this.loopIndex] >> 1));
                            break;
                        case 21:
                            this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 82 + (GameCanvas2.entityTimer[this.loopIndex] >> 1));
                            break;
                        case 7:
                            // Enemy frames differ per zone; entityParam (patrol direction) picks
                            // the facing frame and animTick the step.
                            if (GameCanvas2.entityTimer[this.loopIndex] > 4) {
                                this.drawY += 4;
                            }
                            if (this.characterType == 0) {
                                this.iconFrame = 58;
                                if ((this.animTick & 0x2) == 0x0) {
                                    this.iconFrame += 2;
                                }
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityOffset[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 1) {
                                this.iconFrame = 62;
                                if ((this.animTick & 0x4) == 0x0) {
                                    this.iconFrame += 2;
                                }
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityOffset[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 2) {
                                this.iconFrame = 66;
                                if ((this.animTick & 0x2) == 0x0) {
                                    this.iconFrame += 2;
                                }
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityOffset[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 3) {
                                this.iconFrame = 70;
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    this.iconFrame = 102;
                                }
                                if ((this.animTick & 0x2) == 0x0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityOffset[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 4) {
                                this.iconFrame = 72;
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    this.iconFrame = 74;
                                }
                                if ((this.animTick & 0x4) == 0x0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityOffset[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 5) {
                                // The zone 5 enemy pulses 104 to 108 and back: bits 1 to 3 of
                                // animTick run 0 to 7 and 5, 6, 7 fold to 3, 2, 1.
                                this.iconFrame = (this.animTick >> 1 & 0x7);
                                if (this.iconFrame > 4) {
                                    this.iconFrame = 8 - this.iconFrame;
                                }
                                this.iconFrame += 104;
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityOffset[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            break;
                        case 2:
                        case 12:
                            if (GameCanvas2.entityTimer[this.loopIndex] > 0) {
                                this.drawY += 4;
                            }
                            this.drawX += GameCanvas2.entityOffset[this.loopIndex];
                            this.drawSpriteAtTile(this.characterSprite, this.drawX, this.drawY, 2);
                            break;
                        case 14:
                            // Dial whose needle angle comes from the sine table.
                            int n10 = this.loopIndex + 1;
                            int n11 = 0;
                            // The dial sinks with its platform, normally the next slot; if that
                            // slot is not type 0, the one after it is used.
                            if (GameCanvas2.entityState[n10] != 0) {
                                ++n10;
                            }
                            if (GameCanvas2.entityTimer[n10] > 0) {
                                n11 = 4;
                            }
                            final int markerX = this.drawX + 4;
                            final int markerY = this.drawY + 8;
                            this.drawSpriteCentered(this.hudSprite, markerX, markerY + n11, 42);
                            int n12 = GameCanvas2.entityOffset[this.loopIndex] & 0xF;
                            int drawX = GameCanvas2.entityX[this.loopIndex];
                            int n13 = 0 + GameCanvas2.entityY[this.loopIndex] + n11 - this.cameraY;
                            drawX = drawX * this.screenWidth >> 7;
                            n13 = n13 * this.screenHeight >> 7;
                            drawX += 7;
                            n13 -= 6;
                            // Needle tip at radius 17 from the sine table: step 0 points straight
                            // up (x 0, y 17) and step 4 points right.
                            final int n14 = 17 * GameCanvas2.sineTable[n12] >> 8;
                            final int n15 = 17 * GameCanvas2.sineTable[n12 + 4] >> 8;
                            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.graphics.setColor(132, 132, 132);
                            this.graphics.drawLine(drawX + 1, n13, drawX + 1 + n14, n13 - n15);
                            this.graphics.drawLine(drawX, n13 + 1, drawX + n14, n13 + 1 - n15);
                            this.graphics.setColor(214, 214, 214);
                            this.graphics.drawLine(drawX, n13, drawX + n14, n13 - n15);

                            int n16 = 40;
                            if (GameCanvas2.entityOffset[this.loopIndex] > 15 && (this.animTick & 0x4) == 0x0) {
                                n16 = 41;
                            }
                            this.drawSpriteAt(this.hudSprite, drawX + n14 - 4, n13 - n15 - 5, n16);
                            break;
                        case 20:
                            // During the hit cooldown the boss switches to its hurt frame on
                            // alternate 2-frame spans.
                            if (this.bossShake > 0) {
                                this.drawY += 4;
                            }
                            if (this.bossHitCooldown == 0 || (this.animTick & 0x2) == 0x0) {
                                if (this.characterType == 5) {
                                    this.drawSpriteCenteredX(this.characterSprite, this.drawX, this.drawY, 81);
                                } else {
                                    this.drawSpriteCenteredX(this.cellSprite, this.drawX, this.drawY, 76 + this.characterType);
                                }
                            } else {
                                this.drawSpriteCenteredX(this.cellSprite, this.drawX, this.drawY, 92 + this.characterType);
                            }
                            if (this.characterType == 3) {
                                // The zone 3 boss has two arms hanging straight down at ±14; the
                                // others swing arm 1, and zones 4 and 5 also arm 2.
                                this.drawSelectionMarker(this.drawX - 14, this.drawY + 10, this.drawX - 14, this.drawY + 10 + this.armY1, 0);
                                this.drawSelectionMarker(this.drawX + 14, this.drawY + 10, this.drawX + 14, this.drawY + 10 + this.armY2, 0);
                            } else {
                                this.drawSelectionMarker(this.drawX, this.drawY + 10, this.drawX + this.armX1, this.drawY + 10 + this.armY1, 0);
                                if (this.characterType >= 4) {
                                    this.drawSelectionMarker(this.drawX, this.drawY + 10, this.drawX + this.armX2, this.drawY + 10 + this.armY2, 1);
                                }
                            }
                            break;
                        case 22:
                            this.iconFrame = GameCanvas2.entityParam[this.loopIndex] + 88;
                            this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, this.iconFrame);
                            break;
                    }
                }
            }
        }

        this.iconId = 14;
        this.secondIconId = -1;
        this.iconOffsetY = 0;
        switch (this.moveState) {
            case 1:
                if (this.airborneFlag == 1) {
                    this.iconId = 43;
                } else {
                    // Normal-state frame: 43 when knocked back, 16 when rising faster than 13, 18
                    // when falling faster than 3, otherwise the spin frames.
                    if (this.velocityY < -13) {
                        this.iconId = 16;
                    } else {
                        if (this.velocityY > 3) {
                            this.iconId = 18;
                        } else {
                            this.iconOffsetY = -2;
                            // Valid only for velocityY in -13..3. The offset is then 0..16, and
                            // the frames cycle through 20, 22 and 24. For example, -10 gives 20.
                            this.iconId = 20 + ((this.velocityY - -13) % 3 << 1);
                            if (this.grounded != 0 && this.velocityY < 0) {
                                // While a jump is in progress an extra trail frame 30 to 33 is
                                // drawn.
                                this.secondIconId = 30 + (this.velocityY - -13) % 4;
                            }
                        }
                    }
                }
                break;
            case 2:
                this.iconId = 20 + (this.textWidth % 3 << 1);
                break;
            case 5:
                this.iconId = 49;
                break;
            case 6:
                // Riding: x follows the ridden entity.
                this.playerX = GameCanvas2.entityX[this.chaseIndex] + GameCanvas2.entityOffset[this.chaseIndex] + this.chaseBaseX;
                break;
            case 3:
                this.iconId = 37;
                if (this.crashFlag == 0) {
                    this.iconOffsetY = 4;
                }
                break;
            case 4:
                this.iconId = 37;
                if (this.crashFlag == 0) {
                    this.iconOffsetY = 4;
                }
                break;
        }

        if (this.boostTimer > 0) {
            ++this.iconId;
        }
        // A nonzero cooldown makes the player blink by skipping odd ticks.
        if (this.cooldown == 0 || (this.animTick & 0x1) == 0x0) {
            // The sprite's bottom sits at the player's world y, since drawSpriteCentered lifts it
            // by the frame height.
            this.drawSpriteCentered(this.hudSprite, this.playerX, this.playerY - this.cameraY + this.iconOffsetY + 1, this.iconId);
            if (this.secondIconId >= 0) {
                if (this.boostTimer > 0) {
                    this.drawSpriteCentered(this.hudSprite, this.playerX, this.playerY - this.cameraY, this.secondIconId + 98 - 30);
                } else {
                    this.drawSpriteCentered(this.hudSprite, this.playerX, this.playerY - this.cameraY, this.secondIconId);
                }
            }
        }
        if (this.primaryIcon >= 0) {
            this.drawSpriteCenteredX(this.hudSprite, this.primaryX, this.primaryY, this.primaryIcon);
        }
        if (this.secondaryIcon >= 0) {
            this.drawSpriteCenteredX(this.hudSprite, this.secondaryX, this.secondaryY, this.secondaryIcon);
        }

        if (this.bannerTimer > 0) {
            --this.bannerTimer;
            if ((this.animTick & 0x2) == 0x0) {
                this.cursorY = 48;
                this.drawCenteredText(this.bannerText);
            }
        }

        if (this.attackPhase != -1) {
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.graphics.setColor(0, 0, 100);
            // Bar centred horizontally. The red fill is 110 * bossHealth / 256, so bossHealth 256 fills it
            // and 128 gives 55 px.
            this.graphics.fillRect(this.screenWidth - 112 >> 1, this.screenHeight - 7, 112, 6);
            this.graphics.setColor(255, 0, 0);
            this.graphics.fillRect(this.screenWidth - 110 >> 1, this.screenHeight - 6, 110 * this.bossHealth >> 8, 4);
        }

        this.drawSpriteAt(this.cellSprite, 2, 2, 34);
        this.drawAlignedText(23, 2, "" + this.rings, 0);

        if (GameCanvas2.cheatFlags[5] == 0 || (this.animTick & 0x2) == 0x0) {
            this.drawSpriteAt(this.hudSprite, 2, 22, 35);
        }
        this.drawAlignedText(31, 25, "" + this.lives, 0);
        int n17 = this.elapsedSeconds + 60 * this.elapsedMinutes;
        // lastChoice advances once per displayed second.
        if (n17 != GameCanvas2.frameMarker) {
            GameCanvas2.frameMarker = n17;
            ++GameCanvas2.lastChoice;
        }
        // loadStrings turns ':' into 'e', so 'e' here draws the colon glyph; 1:05 is written as
        // "1e05".
        this.drawAlignedText(2, 2, "" + this.elapsedMinutes % 10 + "e" + this.elapsedSeconds / 10 + this.elapsedSeconds % 10, 2);

        this.drawAlignedText(2, 26, "" + this.bonusPoints, 2);

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        this.gaugeX = this.screenWidth - 6;
        this.gaugeY = 60;
        this.gaugeMaxHeight = 160;
        // Full at the start (cameraY equals maxScroll) and shrinking as the player climbs; halfway
        // up the red part is 80 pixels.
        this.gaugeHeight = this.gaugeMaxHeight * this.cameraY / this.maxScroll;
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(this.gaugeX - 1, this.gaugeY - 1, 4, this.gaugeMaxHeight + 2);
        this.graphics.setColor(255, 255, 0);
        this.graphics.fillRect(this.gaugeX, this.gaugeY, 2, this.gaugeMaxHeight);
        this.graphics.setColor(255, 0, 0);
        this.graphics.fillRect(this.gaugeX, this.gaugeY, 2, this.gaugeHeight);
        this.drawSpriteAt(this.cellSprite, this.gaugeX - 9, this.gaugeY + this.gaugeHeight - 5, 36);

        // glyphsDrawn and revealedChars are reset before drawStyledText, as at every other call in
        // this class.
        if (this.readyFlag != 0) {
            this.glyphsDrawn = 0;
            this.revealedChars = 9999;
            this.drawStyledText(0, this.screenHeight - 20, "" + this.cameraY, 1);
        }

        if (this.messageShown != 0 && GameCanvas2.gameMode == 1) {
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

            if (this.hintShown == 0) {
                // Other hintShown values leave the previous page size and a panel width of 0.
                this.menuPageSize = 4;
            }
            if (this.hintShown == 1) {
                this.menuPageSize = 8;
            }

            this.cursorY = 40;

            this.menuWidth = 0;
            if (this.hintShown == 0) {
                this.menuWidth = 118;
            }
            if (this.hintShown == 1) {
                this.menuWidth = 202;
            }
            this.drawPanel(this.menuWidth);

            if (this.scrollLine > 0) {
                this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.cursorY + 24, 9, 5, 0, 0);
            }
            if (this.scrollLine + this.menuPageSize <= this.lineIndex) {
                this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.cursorY + this.menuWidth + 19, 9, 5, 0, 4);
            }
            this.drawTextLine(GameCanvas2.messages[5]);
            this.addSpacing();

            this.glyphsDrawn = 0;
            this.revealedChars = 9999;

            // Reads lines[scrollLine + row], so scrollLine + menuPageSize must stay within the
            // 50 entries.
            for (this.loopIndex = 0; this.loopIndex < this.menuPageSize; ++this.loopIndex) {
                this.drawStyledText(0, this.cursorY, this.lines[this.loopIndex + this.scrollLine], 1);
                this.cursorY += 20;
            }
        }

        // In act 3, once the boss is beaten, the results heading draws over the ride.
        if (this.moveState == 6 && this.lapIndex == 2) {
            this.drawSummary();
        }
    }

    /**
     * Draws a boss arm: 7 links evenly spaced from the body point toward the tip, then the zone's
     * tip sprite. Both ends drop by accumX, the tip twice as much, while the boss falls.
     */
    private void drawSelectionMarker(int fromX, int fromY, int toX, int toY, int variant) {
        fromY += accumX;
        toY += accumX << 1;
        int fromPx = fromX * screenWidth;
        int fromPy = fromY * screenHeight;
        fromX = fromPx >> 7;
        fromY = fromPy >> 7;
        toX *= screenWidth;
        toY *= screenHeight;
        toX >>= 7;
        toY >>= 7;
        int spanX = toX - fromX;
        int spanY = toY - fromY;
        spanX <<= 8;
        spanY <<= 8;
        // Spacing in 1/256 pixel: a 70-pixel span gives 2560 per link, and link 3 sits at 30.
        spanX /= 7;
        spanY /= 7;
        for (int k = 0; k < 7; ++k) {
            int bx = fromX + (spanX * k >> 8);
            int by = fromY + (spanY * k >> 8);
            drawSpriteAt(cellSprite, bx - 5, by - 5, 118);
        }
        if (markerType == 0)
            drawSpriteAt(cellSprite, toX - 24, toY - 12, 120);
        if (markerType == 1)
            drawSpriteAt(cellSprite, toX - 12, toY - 12, 119);
        if (markerType == 2)
            drawSpriteAt(cellSprite, toX - 12, toY - 12, 121);
        if (markerType == 3)
            drawSpriteAt(cellSprite, toX - 24, toY - 12, 122);
        if (markerType == 4)
            drawSpriteAt(cellSprite, toX - 12, toY - 12, 127);
        // Zones 5 and 6 use another tip for arm 2.
        if (markerType == 5) {
            if (variant == 0)
                drawSpriteAt(cellSprite, toX - 12, toY - 12, 123);
            else
                drawSpriteAt(cellSprite, toX - 12, toY - 12, 125);
        }
        if (markerType == 6) {
            if (variant == 0)
                drawSpriteAt(cellSprite, toX - 12, toY - 12, 126);
            else
                drawSpriteAt(cellSprite, toX - 12, toY - 12, 125);
        }
    }

    /**
     * Draws frameTable entry entryIndex (four ints: width, height, source x, source y) with its
     * top-left at a world point scaled to pixels; on a 240-pixel-wide screen x 64 lands at 120.
     */
    private void drawSpriteAtTile(DeviceImage image, int tx, int ty, int entryIndex) {
        tx *= screenWidth;
        ty *= screenHeight;
        tx >>= 7;
        ty >>= 7;
        entryIndex <<= 2;
        drawSpriteClipped(image, tx, ty, super.frameTable[entryIndex], super.frameTable[entryIndex + 1], super.frameTable[entryIndex + 2], super.frameTable[entryIndex + 3]);
    }

    /**
     * As drawSpriteAtTile but at screen pixels, with no scaling.
     */
    private void drawSpriteAt(DeviceImage image, int px, int py, int entryIndex) {
        entryIndex <<= 2;
        drawSpriteClipped(image, px, py, super.frameTable[entryIndex], super.frameTable[entryIndex + 1], super.frameTable[entryIndex + 2], super.frameTable[entryIndex + 3]);
    }

    /**
     * The scaled point is the bottom centre of the frame, 2 pixels lower.
     */
    private void drawSpriteCentered(DeviceImage image, int tx, int ty, int entryIndex) {
        tx *= screenWidth;
        ty *= screenHeight;
        tx >>= 7;
        ty >>= 7;
        ty += 2;
        entryIndex <<= 2;
        tx -= super.frameTable[entryIndex] >> 1;
        ty -= super.frameTable[entryIndex + 1];
        drawSpriteClipped(image, tx, ty, super.frameTable[entryIndex++], super.frameTable[entryIndex++], super.frameTable[entryIndex++], super.frameTable[entryIndex++]);
    }

    /**
     * The scaled point is the top centre of the frame.
     */
    private void drawSpriteCenteredX(DeviceImage image, int tx, int ty, int entryIndex) {
        tx *= screenWidth;
        ty *= screenHeight;
        tx >>= 7;
        ty >>= 7;
        entryIndex <<= 2;
        tx -= super.frameTable[entryIndex] >> 1;
        drawSpriteClipped(image, tx, ty, super.frameTable[entryIndex++], super.frameTable[entryIndex++], super.frameTable[entryIndex++], super.frameTable[entryIndex++]);
    }

    /**
     * Draws a source rectangle: the clip is the target rectangle and the whole image is offset so
     * the source corner lands at px, py. The clip stays set afterwards, so code that fills or
     * draws lines next resets it.
     */
    private void drawSpriteClipped(DeviceImage image, int px, int py, int clipW, int clipH, int clipX, int clipY) {
        graphics.setClip(px, py, clipW, clipH);
        image.draw(graphics, px - clipX, py - clipY, 20);
    }

    /**
     * Latches the soft keys, runs the cheat sequences, then either runs a soft-key action or sets
     * a key flag for the next tick.
     */
    public final synchronized void keyPressed(int key) {
        if (key == -6) {
            leftSoftHeld = true;
        }
        if (key == -7) {
            pendingQuit = true;
        }
        if (cheatActive) {
            super.keyPressed(key);
            if (key == '0') {
                rings += 10;
                return;
            }
            if (key == '*') {
                this.engineState = 14;
                return;
            }
        }
        super.keyPressed(key);
        // Sequence A: a wrong key restarts it. Completing it unlocks all 21 levels, marks levels 0
        // to 19 perfect, turns on all clear and the cheat keys, and shows cameraY.
        if (key == cheatCodeA[cheatIndexA]) {
            ++this.cheatIndexA;
            if (cheatCodeA[this.cheatIndexA] == 0) {
                this.cheatIndexA = 0;
                fillSlots(21);
                for (loopIndex = 0; loopIndex < 20; ++loopIndex) {
                    saveData[10 + loopIndex] = 2;
                }
                this.allClearFlag = 1;
                this.cheatActive = true;
                this.readyFlag = 1;
            }
        } else {
            this.cheatIndexA = 0;
        }
        // Sequence B toggles cheatFlags[5] the same way.
        if (key == cheatCodeB[this.cheatIndexB]) {
            ++this.cheatIndexB;
            if (cheatCodeB[this.cheatIndexB] == 0) {
                this.cheatIndexB = 0;
                cheatFlags[5] = 1 - cheatFlags[5];
            }
        } else {
            this.cheatIndexB = 0;
        }
        if (cheatFlags[3] > 0 && key == '*') {
            ++langIndex;
            if (langIndex == 7)
                langIndex = 1;
            loadLanguage(langIndex);
        }
        // Soft keys return here, so they set no key flag.
        if (key == -6) {
            leftSoftAction();
            return;
        }
        if (key == -7) {
            rightSoftAction(this.rightSoftKey);
            return;
        }
        setKeyFlag(1, key);
    }

    /**
     * Clears the key's flag and the soft-key latches. Releasing any key also cancels the wait,
     * except on the splash screens where keyDelay is their timer.
     */
    public final synchronized void keyReleased(int key) {
        if (key == -6) {
            leftSoftHeld = false;
        }
        if (key == -7) {
            pendingQuit = false;
        }
        this.repeatArmed = 0;
        setKeyFlag(0, key);
        if (gameMode != 10 && gameMode != 11 && gameMode != 19) {
            this.keyDelay = 0;
        }
        if (key == 49 || key == 51) {
            this.canJump = true;
        }
    }

    public final void keyRepeated(int key) {
    }

    /**
     * Maps number keys and game actions onto the flags: 2, 4, 6, 8 steer, 5 and FIRE fire, 1 and 3
     * are diagonal jumps, 2 also jumps, '*' and '#' have their own flags. The game action values
     * are the MIDP ones: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
     */
    private void setKeyFlag(int value, int i) {
        int keyCode;
        if (i == -5) {
            this.firePressed = value;
            return;
        }
        if (i == 42) {
            this.keyAux3 = value;
        }
        if (i == 35) {
            this.hashPressed = value;
        }
        if (i == 50) {
            this.keyUp = value;
        }
        if (i == 52) {
            this.keyLeft = value;
        }
        if (i == 54) {
            this.keyRight = value;
        }
        if (i == 56) {
            this.keyDown = value;
        }
        if (i == 53) {
            this.firePressed = value;
        }
        if (i == 49) {
            this.keyJumpLeft = value;
        }
        if (i == 50) {
            this.keyJump = value;
        }
        if (i == 51) {
            this.keyJumpRight = value;
        }
        if (i == 55 || i == 57 || i == 48) {
            this.keyAux5 = value;
        }
        if ((keyCode = getGameAction(i)) == 1) {
            this.keyUp = value;
        }
        if (keyCode == 6) {
            this.keyDown = value;
        }
        if (keyCode == 2) {
            this.keyLeft = value;
        }
        if (keyCode == 5) {
            this.keyRight = value;
        }
        if (keyCode == 8) {
            this.firePressed = value;
        }
    }

    /**
     * Vertical menu on slotValues[entryIndex] with maxValue rows, wrapping both ways: up from row
     * 0 goes to maxValue - 1. Fire returns the row in menuChoice, a move returns -2 and restarts
     * the blink, no input returns -1, and nothing is read until keyDelay reaches 0.
     */
    private void cycleSlotValue(int entryIndex, int maxValue) {
        menuChoice = -1;
        if (keyDelay == 0) {
            if (cameraTop != 0 || this.cameraTop != 0) {
                return;
            }
            if (keyUp == 1) {
                --slotValues[entryIndex];
                if (slotValues[entryIndex] == -1) {
                    slotValues[entryIndex] = (byte) (maxValue - 1);
                }
                if (repeatArmed == 0) {
                    this.repeatArmed = 1;
                    this.keyDelay = 5;
                }
                this.animTick = 0;
                menuChoice = -2;
                this.flashTimer = 4;
            }
            if (keyDown == 1) {
                ++slotValues[entryIndex];
                if (slotValues[entryIndex] == maxValue) {
                    slotValues[entryIndex] = 0;
                }
                if (repeatArmed == 0) {
                    this.repeatArmed = 1;
                    this.keyDelay = 5;
                }
                this.animTick = 0;
                menuChoice = -2;
                this.flashTimer = 4;
            }
            if (this.firePressed == 1) {
                this.firePressed = 0;
                menuChoice = slotValues[entryIndex];
                this.keyDelay = 5;
                this.repeatArmed = 1;
                return;
            }
        } else {
            --this.keyDelay;
        }
    }

    /**
     * Single-button screens: fire after the delay gives menuChoice 1.
     */
    private void handleFireSelect() {
        this.menuChoice = -1;
        if (this.keyDelay == 0) {
            if (this.cameraTop != 0 || this.cameraTop != 0) {
                return;
            }
            if (this.firePressed == 1) {
                this.firePressed = 0;
                this.menuChoice = 1;
                this.keyDelay = 5;
                return;
            }
        } else {
            --this.keyDelay;
        }
    }

    private void setSoftKeys(int left, int right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }
    /**
     * Splits text into lines of at most lineWidth pixels (measured with measureText) in
     * lines[0..lineIndex], resetting scrollLine. Words are separated by spaces and a newline
     * starts a new line.
     */
    private void wrapText(String text) {
        this.pauseReturnState = gameMode;
        this.scrollLine = 0;
        this.textChars = text.toCharArray();
        this.textLength = text.length();
        for (loopIndex = 0; loopIndex < this.lines.length; ++loopIndex) {
            this.lines[loopIndex] = "";
        }
        this.lineIndex = 0;
        this.charPos = 0;
        if (this.textLength == 0) {
            return;
        }
        int curWidth = 0;
        while (true) {
            GameCanvas2 text1 = this;
            String tstr = "";
            String tstrOfs;
            do {
                char c;
                // Reads one word: up to a space or newline, or to the end of the text, where the
                // last character is kept.
                if ((c = text1.textChars[text1.charPos++]) == '\n') {
                    text1.lastChar = c;
                    tstrOfs = tstr;
                    break;
                }
                if (c == ' ') {
                    text1.lastChar = c;
                    tstrOfs = tstr;
                    break;
                }
                if (text1.charPos == text1.textLength) {
                    tstrOfs = new StringBuffer().append(tstr).append(c).toString();
                    text1.lastChar = 0;
                    break;
                }
                tstr = new StringBuffer().append(tstr).append(c).toString();
            } while (true);
            tstr = tstrOfs;
            System.out.println(tstr);
            int wordWidth = measureText(tstr);
            System.out.println(wordWidth);
            int newWidth;
            if (wordWidth > this.lineWidth) {
                // A word wider than a line is cut into pieces of nearly equal length, one per
                // line, that together keep every character
                char[] tstrAry = tstr.toCharArray();
                this.lineCount = 0;
                // With lineWidth 184 and a word 250 wide, two pieces; a 20-character word then
                // splits into characters 0 to 9 and 10 to 19.
                while (this.lineCount * this.lineWidth < wordWidth) {
                    ++this.lineCount;
                }
                for (int linePos = 0; linePos < this.lineCount; ++linePos) {
                    this.lineBuffer = "";
                    for (int k = tstrAry.length * linePos / this.lineCount; k < tstrAry.length * (linePos + 1) / this.lineCount; ++k) {
                        this.lineBuffer = new StringBuffer().append(this.lineBuffer).append(tstrAry[k]).toString();
                    }
                    this.lines[this.lineIndex] = this.lineBuffer;
                    ++this.lineIndex;
                }
                --this.lineIndex;
                newWidth = 0;
            } else if (curWidth + wordWidth > this.lineWidth) {
                ++this.lineIndex;
                this.lines[this.lineIndex] = tstr;
                newWidth = wordWidth;
            } else {
                this.lines[this.lineIndex] = new StringBuffer().append(this.lines[this.lineIndex]).append(tstr).toString();
                newWidth = curWidth + wordWidth;
            }
            // The text ends with this word, or with the space or newline after it.
            if (this.lastChar == 0 || this.charPos == this.textLength) {
                return;
            }
            if (this.lastChar == 10) {
                ++this.lineIndex;
                curWidth = 0;
                continue;
            }
            this.lines[this.lineIndex] = new StringBuffer().append(this.lines[this.lineIndex]).append(" ").toString();
            curWidth = newWidth + (glyphWidths[0] << 1);
            curWidth += 2;
        }
    }
    private static void fillSlots(int fillType) {
        for (int k = 0; k < 21; ++k) {
            saveData[k + 10] = 0;
        }
        for (int k = 0; k < fillType; ++k) {
            saveData[k + 10] = 1;
        }
    }

    // Each value is kept in three bytes, shifted by 10000 and with every byte offset by 128
    private static int readPackedValue(int i, int j) {
        int index = (i * 3 + j) * 3;
        int byteArrayValue = saveData[index += 31];
        int b6 = saveData[index + 1];
        int b5 = saveData[index + 2];
        byteArrayValue += 128;
        b6 += 128;
        b5 += 128;
        byteArrayValue = byteArrayValue + (b6 << 8);
        byteArrayValue += b5 << 16;
        byteArrayValue -= 10000;
        return byteArrayValue;
    }

    private static void writePackedValue(int i, int j, int value) {
        int index = (i * 3 + j) * 3;
        index += 31;
        value += 10000;
        i = value & 0xFF;
        value >>= 8;
        j = value & 0xFF;
        value = value >> 8;
        i -= 128;
        j = j - 128;
        value = value - 128;
        saveData[index] = (byte) i;
        saveData[index + 1] = (byte) j;
        saveData[index + 2] = (byte) value;
    }

    private void resetPalette() {
        for (int i = 0; i < 21; ++i) {
            writePackedValue(i, 0, -300);
            writePackedValue(i, 1, -200);
            writePackedValue(i, 2, -100);
        }
    }

    /**
     * With soundSupport 1 or 3, soundMode toggles between 0 and 1, and from 2 it moves to 1. With
     * soundSupport 2 it is left unchanged. The result is stored in saveData[0].
     */
    private void cycleModeUp() {
        if (this.soundSupport == 1) {
            ++this.soundMode;
            if (this.soundMode >= 2) {
                this.soundMode = 0;
            }
        }
        if (this.soundSupport == 2) {
            return;
        }
        if (this.soundSupport == 3) {
            ++this.soundMode;
            if (this.soundMode == 2) {
                this.soundMode = 0;
            }
            if (this.soundMode == 3) {
                this.soundMode = 1;
            }
        }
        if (this.soundMode == 0) {
            this.soundRequest = -1;
            handleAction(2, 0, 0);
        } else {
            handleAction(2, 0, 0);
            this.soundRequest = 2;
            handleAction(1, 2, 1);
            this.soundRequest = -3;
        }
        saveData[0] = (byte) this.soundMode;
    }

    /**
     * With soundSupport 2 or 3, soundMode toggles between 0 and 2; with soundSupport 1 nothing changes.
     * Together with cycleModeUp this keeps soundMode within 0..2.
     */
    private void cycleModeDown() {
        if (this.soundSupport == 1) {
            return;
        }
        if (this.soundSupport == 2) {
            ++this.soundMode;
            if (this.soundMode == 1) {
                this.soundMode = 2;
            }
            if (this.soundMode == 3) {
                this.soundMode = 0;
            }
        }
        if (this.soundSupport == 3) {
            ++this.soundMode;
            if (this.soundMode == 1) {
                this.soundMode = 2;
            }
            if (this.soundMode == 3) {
                this.soundMode = 0;
            }
        }
        if (this.soundMode == 0) {
            this.soundRequest = -1;
            handleAction(2, 0, 0);
        } else {
            handleAction(2, 0, 0);
            this.soundRequest = 2;
            handleAction(1, 2, 1);
            this.soundRequest = -3;
        }
        saveData[0] = (byte) this.soundMode;
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    private static RecordStore openSaveStore() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("CCDSJ", true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return recordStore;
    }

    private static void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void prepareExit() {
        RecordStore recordStore;
        if ((recordStore = openSaveStore()) != null) {
            try {
                byte[] data = new byte[4];
                int i = demoPlays;
                data[0] = (byte) (i >> 24);
                data[1] = (byte) (i >> 16 & 0xFF);
                data[2] = (byte) (i >> 8 & 0xFF);
                data[3] = (byte) i;
                recordStore.setRecord(1, data, 0, data.length);
            } catch (Exception exception) {
                return;
            }
            closeStore(recordStore);
        }
    }

    private void drawMessageScreen(Graphics graphics, String body, String title, String softKey1, String softKey2) {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        Font defaultFont;
        int height = (defaultFont = Font.getDefaultFont()).getHeight();
        graphics.setColor(0xFF00FF);
        graphics.fillRect(0, 0, this.getWidth(), height + 2);
        graphics.setColor(0xFF00FF);
        graphics.fillRect(0, this.getHeight() - height - 2, this.getWidth(), height + 2);
        graphics.setColor(0xFFFFFF);
        int lineCount = 0;
        int textLen = body.length();
        for (int charPos = 0; charPos < textLen; ++charPos) {
            if (body.charAt(charPos) == '\n') {
                ++lineCount;
            }
        }
        ++lineCount;
        int lineY = this.getHeight() - lineCount * height >> 1;
        String[] stringArray = new String[lineCount];
        int filled = 0;
        int start = 0;
        for (int charPos = 0; charPos < textLen; ++charPos) {
            if (body.charAt(charPos) == '\n') {
                stringArray[filled++] = body.substring(start, charPos);
                start = charPos + 1;
            }
        }
        // A body ending in a newline ends with an empty line.
        stringArray[filled] = body.substring(start, textLen);
        String[] strArray = stringArray;
        for (int lineNo = 0; lineNo < lineCount; ++lineNo) {
            graphics.drawString(strArray[lineNo], this.getWidth() >> 1, lineY, 17);
            lineY += height;
        }
        graphics.drawString(title, this.getWidth() >> 1, 1, 17);
        if (softKey1 != null) {
            graphics.drawString(softKey1, 1, this.getHeight() - height - 2 + 1, 20);
        }
        if (softKey2 != null) {
            graphics.drawString(softKey2, this.getWidth() - defaultFont.stringWidth(softKey2) - 1
                    , this.getHeight() - height - 2 + 1, 20);
        }
    }

    /**
     * Acts only when hintActive is 0, and wraps the text to the screen width minus 56 pixels.
     */
    private void showText(int n) {
        if (this.hintActive == 0) {
            this.messageShown = 1;
            this.lineWidth = this.screenWidth - 56;
            wrapText(messages[n]);
        }
    }

    private void killPlayer() {
        if (this.endState == 0) {
            this.endState = 2;
            this.endTimer = 40;
            this.soundRequest = 104;
        }
    }

    private void completeLevel() {
        if (this.endState == 0) {
            this.endState = 1;
            this.endTimer = 30;
            this.soundRequest = 101;
        }
    }

    // Point on a circle of the given radius, interpolated between the 16 steps of the sine table
    private void setBossArm(int angle, int radius) {
        // angle covers a full turn in 0..255, so each table step spans 16 units. Example: angle
        // 72, radius 100 gives seg 4 and frac 8, with points (100,0) and (92,-39). The result is
        // armX1 96, armY1 20.
        int masked = angle & 0xFF;
        int seg = masked >> 4;
        int nextSeg = seg + 1 & 0xF;
        int frac = masked & 0xF;
        int x0 = radius * sineTable[seg] >> 8;
        int y0 = radius * sineTable[seg + 4] >> 8;
        int x1 = radius * sineTable[nextSeg] >> 8;
        int y1 = radius * sineTable[nextSeg + 4] >> 8;
        int px = ((x1 - x0) * frac >> 4) + x0;
        int py = ((y1 - y0) * frac >> 4) + y0;
        this.armX1 = px;
        this.armY1 = -py;
    }

    private void landPlayer() {
        this.crashFlag = 0;
        this.grounded = 0;
        this.velocityY = -9;
        this.airborneFlag = 0;
        this.moveState = 3;
    }

    private void spawnParticles(int count) {
        int base = super.frameTable[56] + (this.textWidth >> 1);
        int middle = this.playerX;
        int delta = this.playerY - this.cameraY + this.textWidth % 16;
        for (int k = 0; k < count; k++) {
            int dx = middle + random.nextInt() % (base >> 1);
            int dy = this.cameraY + (delta + random.nextInt() % delta >> 1);
            spawnEntity(dx, dy, 10, 0);
        }
    }

    /**
     * When endState is 1 or attackPhase is 2 or 3, this switches to move state 6, ties the
     * player to the entity at index and returns false. landTimer 999 holds off jumping.
     */
    private boolean hitEntity(int index) {
        if (this.endState == 1 || this.attackPhase == 2 || this.attackPhase == 3) {
            this.moveState = 6;
            this.velocityX = 0;
            this.velocityY = 0;
            this.playerY = entityY[index];
            this.landTimer = 999;
            this.chaseIndex = index;
            this.chaseBaseX = this.playerX - (entityX[index] + entityOffset[index]);
            return false;
        }
        return true;
    }

    /**
     * Hit box around the point: types 0 and 3 accept horizontal offset -16..15 and vertical
     * -6..15, other types -10..9 and -6..19. hurtPlayer receives the horizontal offset.
     */
    private void checkHazard(int dx, int dy) {
        int py = this.playerX - dx;
        int px = this.playerY - dy;
        if (this.characterType == 0 || this.characterType == 3) {
            if (px < -6 || px >= 16 || py < -16 || py >= 16) {
                return;
            }
            this.hurtPlayer(py);
            return;
        }
        if (px < -6 || px >= 20 || py < -10 || py >= 10) {
            return;
        }
        this.hurtPlayer(py);
    }

    private void bouncePlayer(int level) {
        if (level < 0) level = -level;
        int newLevel = (level << 2) / 17;
        newLevel = 5 - newLevel;
        int points = newLevel * 200;
        this.bannerText = new StringBuffer().append(messages[41]).append(" ").append(points).toString();
        this.bonusPoints += points;
        this.bannerTimer = 20;
        this.soundRequest = 105;
    }

    private int transitionStep = 0;
    private int selectionIndex = 0;
    private int hitCounter = 0;
    public int soundMode       = 1;    // 0 = no sound
    private RecordStore recordStore = null; // RMS save record store
    private int mapOffset;            // byte offset into map data for this level
    private int startedLevel;            // current level id (0 – 20)

    /* ────────── Level metadata ────────── */
    private static short[] levelRows  = new short[21]; // data rows per level
    private static short[] levelOffsets = new short[21]; // byte offset into map data per level
    private DataInputStream textReader;              // reader for text resources

    public  int soundRequest           = 0;   // current sound id

    private static String midletVersion;               // substituted for %v in message 71
    private static String linkUrl;               // substituted for %@ in message 204
    private static String demoUrl;               // substituted for %U in message 181

    /* ────────── Utility / misc temporaries ────────── */
    private int freeSlot;           // slot filled by the last spawnEntity, -1 if none
    private int prevByte;    // previous map byte for wrap detection
    private int   wrapOffset;          // accumulated wrapping offset
    private int  objectCount;           // rows to read for the current level

    /* ────────── Scratch / working fields ────────── */
    private int currentChar;

private int playerAttacking()
    {
        if(airborneFlag==1) { return 0; }
        if(cheatFlags[5]==1) { return 1; }
        return (moveState==1 && velocityY>=-13 && velocityY<=3) ? 1 : 0;
    }

    /* Drops up to 10 rings as scattering entities; without rings the player dies. */
private void hurtPlayer(int direction)
    {if(airborneFlag!=0) return;
        if(cooldown!=0) return;
        if(cheatFlags[5]==1) return;
        int lost=rings>=10?10:rings;rings-=lost;
        for(int n=0;n<lost;n++)
        {
            spawnEntity(playerX,playerY,18,random.nextInt());
            if(freeSlot!=-1){
                int value=random.nextInt()%5;entityOffset[freeSlot]=value;
                int speed=(value=random.nextInt()%9)>=0?value:0-value;
                entityTimer[freeSlot]=-speed;
            }
        }
        grounded=0; velocityX=-6; if(direction>0) velocityX=6;
        if(lost==0) { velocityY=-9; moveState=5; killPlayer(); return; }
        // cooldown and airborneFlag are set here, and both make the guards above return, so a
        // second burst cannot happen until they are cleared.
        cooldown=50; airborneFlag=1; velocityY=-6; moveState=3; soundRequest=106;
    }

    /* ═══════════════════════════════ ENTITY POOL MANAGEMENT ═══════════════════════════════ */

private void spawnEntity(int x, int y, int type, int param)
    {
        // Takes the first slot whose entityState is -1. The slot stops being free because
        // entityState then holds type. x is kept as a byte in entityX and y in entityY.
        for(int slot=0; slot<354; slot++){
            if(entityState[slot]==-1){
                entityX[slot]=(byte)x;
                entityY [slot]=y;
                entityState [slot]=(byte)type;
                entityParam [slot]=(byte)param;
                entityOffset   [slot]=0;
                entityTimer [slot]=0;
                freeSlot=slot; return;
            }
        }
        freeSlot=-1;
    }

    /* ═══════════════════════════════ LEVEL / MAP LOAD ═══════════════════════════════ */

private void resetState()
    {
        lives   = 2;
        bonusFlag  = 0;
    }

private void loadMap()
    {
        prevByte=0; wrapOffset=0;
        mapOffset = levelOffsets[startedLevel];
        objectCount = levelRows[startedLevel]/2;

        if(cheatFlags[1]==1){objectCount=35;rings=50;}

        try{
            InputStream in=getClass().getResourceAsStream("/map.bin");
            DataInputStream stream=new DataInputStream(in);
            stream.skip(mapOffset);

            for(int row=0;row<objectCount;row++){
                byte header=stream.readByte();int low=stream.readByte();
                // ── header: entity type in the high nibble, column in the low nibble ──
                int packed=header;
                packed+=128; int type=packed>>4;
                int column=packed&15;
                if(low<0) low+=256;
                // a smaller row byte than the previous one starts the next 256 rows
                if(low<prevByte) wrapOffset+=256; prevByte=low;
                int rowIndex=low+wrapOffset;
                int x=column<<3;x+=4;
                int y=rowIndex<<3;
                if(type==3||type==5||type==6||type==7) x+=4;
                // spawn the entity
                spawnEntity(x,y,type,0);
                // types 0 and 8 set the player start position
                if(type==0||type==8){
                    playerX=x+12;
                    if(type==8) y+=32;
                    playerY=y; cameraY=y-120;
                    maxScroll=cameraY;
                }
                if(type==14&&bonusFlag!=0&&resumeY==y+8) entityOffset[freeSlot]=16;
                int frameOffset;if((frameOffset=random.nextInt()%48)<0) frameOffset+=48;
                if(type==7) entityOffset[freeSlot]+=frameOffset;
                if(type==9) entityOffset[freeSlot]+=frameOffset;
                if(type==11) entityOffset[freeSlot]+=frameOffset;
                if(type==12) entityOffset[freeSlot]+=frameOffset;
                if(type==13) entityOffset[freeSlot]+=frameOffset;
            }
            stream.close();
        }catch(Exception ex){}
    }

    /* ═══════════════════════════════ RMS SAVE / LOAD ═══════════════════════════════ */
    private boolean openSaveStore2()
    {
        try { recordStore = RecordStore.openRecordStore("CCR", true); return true; }
        catch(RecordStoreNotFoundException ex){ return false; }
        catch(RecordStoreException          ex){ return false; }
    }

    private void closeSaveStore()
    {
        try { recordStore.closeRecordStore(); }
        catch(RecordStoreNotOpenException ex){}
        catch(RecordStoreException          ex){}
    }

    private void saveProgress()
    {
        if(demoMode.equals("1")||demoMode.equals("2")) return;
        if(openSaveStore2()){
            // setRecord rewrites the whole 220-byte buffer into record 1 and does not create that
            // record; the store is closed whether or not the write succeeds.
            try { recordStore.setRecord(1,saveData,0,saveData.length); }
            catch(RecordStoreFullException ex){}
            catch(InvalidRecordIDException  ex){}
            catch(RecordStoreNotOpenException ex){}
            catch(RecordStoreException       ex){}
            closeSaveStore();
        }
    }

    /* loadStrings: read UTF strings from a text resource, fill in the %v, %@ and %U
       tokens and remap characters to the game font's glyphs. */
    private void loadStrings(String path)
    {
        try{
        InputStream in=getClass().getResourceAsStream(path);
        textReader=new DataInputStream(in);
        messages = new String[(int)textReader.readInt()];
        for(int index=0;index<messages.length;index++){
            String text=textReader.readUTF();
            if(index==71&&midletVersion!=null){
                try{text=replaceToken(text,"%v",midletVersion);}catch(Exception ex){}}
            if(index==204&&linkUrl!=null){
                try{text=replaceToken(text,"%@",replaceToken(linkUrl,"http://","").toUpperCase());}catch(Exception ex){}}
            if(index==181&&demoUrl!=null){
                try{text=replaceToken(text,"%U",replaceToken(demoUrl,"http://","").toUpperCase());}catch(Exception ex){}}
            messages[index]="";
            char[]chars=text.toCharArray();
            for(int pos=0;pos<chars.length;pos++){
                char source=chars[pos];currentChar = (int)source;
                switch(currentChar){
                    case 123:mappedChar=49;break;case 125:mappedChar=51;break;
                    case 62:mappedChar=54;break;case 60:mappedChar=52;break;
                    case 121:mappedChar=53;break;case 118:mappedChar=56;break;
                    case 94:mappedChar=50;break;case 33:mappedChar=95;break;
                    case 34:mappedChar=42;break;case 40:mappedChar=98;break;
                    case 41:mappedChar=99;break;case 45:mappedChar=94;break;
                    case 58:mappedChar=101;break;case 63:mappedChar=58;break;
                    case 39:mappedChar=97;break;case 122:mappedChar=45;break;
                    default:mappedChar=currentChar;break;
                }
                chars[pos]=(char)mappedChar;
                char mapped=chars[pos];currentChar = (int)mapped;
                // accented letters become a base letter followed by an accent glyph
                switch(currentChar){
                    case 161:charText=new String(new char[]{'+'});break;
                    case 191:charText=new String(new char[]{'-'});break;
                    case 192:charText=new String(new char[]{'A','j'});break;
                    case 193:charText=new String(new char[]{'A','i'});break;
                    case 194:charText=new String(new char[]{'A','h'});break;
                    case 195:charText=new String(new char[]{'A','f'});break;
                    case 196:charText=new String(new char[]{'A','g'});break;
                    case 199:charText=new String(new char[]{'k','C'});break;
                    case 200:charText=new String(new char[]{'E','j'});break;
                    case 201:charText=new String(new char[]{'E','i'});break;
                    case 202:charText=new String(new char[]{'E','h'});break;
                    case 203:charText=new String(new char[]{'E','g'});break;
                    case 204:charText=new String(new char[]{'I','j'});break;
                    case 205:charText=new String(new char[]{'I','i'});break;
                    case 206:charText=new String(new char[]{'I','h'});break;
                    case 207:charText=new String(new char[]{'I','g'});break;
                    case 209:charText=new String(new char[]{'N','f'});break;
                    case 210:charText=new String(new char[]{'O','j'});break;
                    case 211:charText=new String(new char[]{'O','i'});break;
                    case 212:charText=new String(new char[]{'O','h'});break;
                    case 213:charText=new String(new char[]{'O','f'});break;
                    case 214:charText=new String(new char[]{'O','g'});break;
                    case 217:charText=new String(new char[]{'U','j'});break;
                    case 218:charText=new String(new char[]{'U','i'});break;
                    case 219:charText=new String(new char[]{'U','h'});break;
                    case 220:charText=new String(new char[]{'U','g'});break;
                    case 221:charText=new String(new char[]{'Y','i'});break;
                    default:charText=new String(new char[]{(char)currentChar});break;
                }
                String piece=charText;
                messages[index]=new StringBuffer().append(messages[index]).append(piece).toString();
            }
        }
        textReader.close();
        }catch(Exception ex){}
    }

    /* ── replaceToken helper: replace first occurrence of needle with replacement in text ───────── */
private static String replaceToken(String text,String needle,String replacement)
    {
        int index=0;
        String result;
        if((index=text.indexOf(needle))!=-1){
            result=new StringBuffer().append(text.substring(0,index))
                .append(replacement).append(text.substring(index+needle.length())).toString();
        } else result=text;
        return result;
    }

/* ── loadLanguage: pick per-language string resource file ───────── */
private void loadLanguage(int language)
    {
        String path="";
        switch(language){
            case 1:path="lang.dat";break;case 2:path="fr.dat";break;
            case 3:path="it.dat";break;case 4:path="de.dat";break;
            case 5:path="es.dat";break;case 6:path="pt.dat";break;
            default:break;
        }
        loadStrings(path);
    }

    /* ═══════════════════════════════ UI / MENU ═══════════════════════════════ */
public final void showPrompt()
    {
        fillSlots(1); levelIndex=0;
        if(menuChoice!=-1) soundRequest=-1;
        if(mode==null||mode.equals("0")||mode.length()==0)
        {
            listIndex=189;
            lineWidth=screenWidth-70+14;
            if(demoUrl==null||demoUrl.length()==0){
                wrapText(messages[(int)184]);
                return;
            } else {
                if(demoMode.equals("2")) { wrapText(messages[(int)182]); return; }
                wrapText(messages[(int)181]);return;
            }
        }
    }

    /* ── handleAction: sound control ───── */
public final void handleAction(int action,int first,int second)
    {
        switch(action){
            // When loadPlayers returns 0, soundSupport becomes 0 and cases 1, 2 and 4 no longer play
            // anything.
            case 0: if(SoundManager.loadPlayers()==0){soundSupport=0;break;} break;
            case 1:
                if(soundSupport!=0&&soundMode!=0&&soundRequest>0){
                    actionIndex=soundRequest;if(actionIndex>=100) actionIndex-=96;
                    // Sound ids of 100 and above are shifted down by 96; soundRequest 106 gives index
                    // 10 and soundModes[9] = 1. That sound plays in mode 1 and is skipped in mode
                    // 2.
                    actionType=soundModes[actionIndex-1];
                    if(soundMode==1){if(actionType!=2) SoundManager.playSound(first,second);}
                    if(soundMode==2) {if(actionType!=1&&soundRequest!=SoundManager.getCurrentSound()) SoundManager.playSound(first,second); break;}
                } break;
            case 2: if(soundSupport!=0) SoundManager.playSound(0,1); break;
            case 4: if(soundSupport!=0&&soundMode!=0) SoundManager.playPending(); break;
            default: break;
        }
    }
public static int getCurrentSound()
    {
        return SoundManager.getCurrentSound();
    }
public static int getQueuedSound()
    {
        return SoundManager.getQueuedSound();
    }
}
