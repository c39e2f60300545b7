import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameCanvas {
    public static int lastChoice = -1;
    private static int frameMarker = -1;
    public static GameCanvas2 instance;
    private static Graphics bufferGraphics;
    private static DeviceImage screenImage = new DeviceImage();
    private static Graphics screenGraphics;
    private static int langIndex;
    private static byte[] slotValues = new byte[34];
    private int upPressed = 0;
    private int downPressed = 0;
    private int keyLeft = 0;
    private int keyRight = 0;
    private int firePressed = 0;
    public int exitRequested = 0;
    private int keyAux1 = 0;
    private int keyAux2 = 0;
    private int keyBack = 0;
    private int keyAux3 = 0;
    private int hashPressed = 0;
    private int animTimer = 0;
    private int key2Pressed = 0;
    private int key3Pressed = 0;
    private int key7Pressed = 0;
    private boolean canJump = true;
    private int moveCooldown = 0;
    private static int gameMode = 0;
    private boolean paused = false;
    private boolean finished = false;
    public int screen = 3;
    private int phase = 1;
    private int keyDelay;
    public int soundMode = 1;
    public int menuIndex = 0;
    public Alert alert = null;
    private RecordStore recordStore = null;
    private static byte[] saveData = new byte[220];
    private Random random;
    public int frameCount = 0;
    private DeviceImage titleSprite = null;
    private DeviceImage overlaySprite = null;
    private DeviceImage creditsSprite = null;
    private static DeviceImage introSprite;
    private DeviceImage loadingSprite = null;
    private DeviceImage mainSprite = null;
    private DeviceImage hudImage = null;
    private int loopIndex;
    private int mapOffset;
    private DeviceImage hudSprite;
    private DeviceImage attackSprite;
    private DeviceImage auxSprite;
    private DeviceImage weaponSprite;
    private DeviceImage activeEffectSprite;
    private DeviceImage iconSpriteB;
    private DeviceImage iconSpriteC;
    private DeviceImage reelLeft;
    private DeviceImage reelRight;
    private int drawX;
    private int drawY;
    private int screenWidth;
    private int screenHeight;
    private int animTick;
    private DeviceImage bannerImage;
    private static byte[] entityKind = new byte[354];
    private static int[] entityX = new int[354];
    private static byte[] entityState = new byte[355];
    private static byte[] entityParam = new byte[354];
    private static int[] entityFrame = new int[354];
    private static int[] entityTimer = new int[354];
    private int levelIndex;
    private int cursorY;
    private int cursorX;
    private int cheatIndexA = 0;
    private int cheatIndexB = 0;
    private static final int[] cheatCodeA = {49, 51, 57, 55, 51, 49, 0, 0};
    private static final int[] cheatCodeB = {49, 55, 57, 51, 55, 49, 0, 0};
    private static final int[] cheatFlags = {0, 0, 0, 0, 0, 0};
    private int pendingAction;
    private int lastTick;
    private int elapsedMinutes;
    private int elapsedSeconds;
    private static short[] levelRows = new short[21];
    private static short[] levelOffsets = new short[21];
    private DataInputStream textReader;
    private boolean firstRender = true;
    private static DeviceImage brandImage = new DeviceImage();
    private int brandIndex = 0;
    private long lastSplashTime = System.currentTimeMillis();
    private boolean splashRunning = true;
    private boolean brandFailed = false;
    private DeviceImage emblem;
    boolean inputConsumed = false;
    /**
     * These are the snapshot that suspendGame writes. returnMusic is static, so it is shared
     * across instances, while the other return fields belong to each instance.
     */
    private int returnGameState;
    private int returnNextState;
    private int returnArg1;
    private int returnArg2;
    private static int returnMusic;
    int cursorX2;
    int cursorY2;
    private int gameStarted = 0;
    private Graphics graphics;
    private int hudOffset = 0;
    private int hintShown;
    private int introState;
    private int readyFlag = 0;
    private int markerType;
    private int lapIndex;
    private int stageVariant;
    private int characterType;
    private int playerX;
    private int playerY;
    private int dirSpeed;
    private int boostTimer;
    private int moveState;
    private int jumpLock = 0;
    private int grounded;
    private int crashFlag;
    private int airborneFlag;
    private int fireCounter;
    private int cameraY;
    private int maxScroll;
    private int textWidth;
    private int score;
    private int coins;
    private int bonusPoints;
    private int nextBonusThreshold;
    private int bannerTimer;
    private String bannerText;
    private int boostMeter;
    private int boostReady;
    private int repeatCount = 0;
    private int selCol = 0;
    private int highlightRow = 0;
    private int bonusFlag;
    private int resumeX;
    private int resumeY;
    private int resumeSeconds;
    private int resumeMinutes;
    private int resumeSubTick;
    private int attackCooldown;
    private int energy;
    private int hurtTimer;
    private int attackPhase;
    private int attackCounter;
    private int attackIndex;
    private int carWidth;
    private int carHeight;
    private int boostWidth;
    private int boostHeight;
    private int swingAngle;
    private int swingVel;
    private int swingRadius;
    private int accumX;
    private int accumStep;
    private int velAccX;
    private int velAccY;
    /**
     * One period spans sixteen entries with a peak of 256, so 181 is about 256 times sin 45°. The
     * last four entries repeat the first four, so reading up to four steps ahead of any index
     * below 16 stays in bounds.
     */
    private static final int[] sineTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237};
    public int nextState = 0;
    public static int sharedCounter = 0;
    public static final byte[] actionCodes = {2, 3, 3, 3, 3, 1, 1, 3, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2};
    private int difficultyMode;
    private int modeTimer;
    private byte[] animTable;
    private static final byte[] tileTypes = {0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0, 0, 1, 7, 1, 0, 0, 0, 0, 0, 1, 1, 5, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 6, 0, 5, 1, 7, 0, 0, 0, 0, 0, 1, 1, 5, 0, 6, 0, 0, 0, 7, 5, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 6, 0, 0, 1, 7, 1, 0, 0, 0, 0, 0};
    private static final byte[] tileLayout = {0, 0, 5, 1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4, 2, 3, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 7, 1, 0, 5, 1, 0, 0, 6, 4, 2, 7, 0, 1, 0, 0, 1, 0, 0, 3, 0, 7, 0, 0, 7, 1, 4, 1, 0, 0, 0, 0, 0, 5, 1, 1, 0, 6, 0, 0, 0, 1, 0, 0, 7, 0, 0, 1, 0, 0, 4};
    private static final byte[] tileCollision = {0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0, 3, 6, 6, 0, 2, 7, 7, 0, 1, 2, 1, 0, 0, 0, 3, 0, 3, 6, 6, 0, 2, 4, 4, 0, 2, 5, 5, 0, 0, 4, 4, 0};
    private static final byte[] tileAnimation = {0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0, 0, 1, 5, 1, 0, 2, 0, 4, 0, 3, 1, 5, 0, 0, 6, 0, 0, 1, 1, 7, 0, 6, 0, 2, 0, 1, 7, 3, 0, 0, 0, 4, 0, 1, 1, 5, 0, 0, 2, 6, 0, 7, 3, 1, 0, 0, 0, 6, 0, 1, 7, 1, 0, 0, 4, 0, 0, 1, 5, 1, 0, 2, 0, 4, 0};
    private static final byte[] tileDamage = {0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0, 5, 7, 6, 0, 0, 2, 7, 0, 1, 3, 2, 0, 0, 0, 7, 0, 1, 5, 4, 0, 2, 7, 2, 0, 3, 1, 3, 0, 6, 4, 5, 0};
    private static final byte[] tileSounds = {1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7, 6, 5, 2, 5, 5, 7, 3, 5, 1, 4, 5, 1, 1, 5, 7, 5, 2, 1, 4, 5, 3, 7, 1, 7, 1, 5, 7, 6, 1, 7, 1, 7};
    private static final int[] hitMinX = {0, 0, 0, 0, 0, 0};
    private static final int[] hitMaxX = {26, 21, 24, 26, 21, 24};
    private static final int[] hitHalfY = {7, 9, 11, 7, 8, 7};
    private static final int[] enemyTable = {0, 0, 10, 0, 0, 0, 4, 38, 2, 0, -4, 0, 20, 3, 0, 0, 0, 50, 4, 1, 4, 0, 40, 5, 0, 0, 0, 50, 6, 1, -4, 0, 20, 7, 0, 0, 0, 50, 2, 1, 0, 4, 50, 9, 2, -4, 0, 20, 10, 2, 4, 0, 40, 11, 2, -4, 0, 40, 10, 2, -2, 4, 40, 13, 3, 2, 0, 80, 14, 3, -8, 6, 20, 15, 3, 2, 0, 80, 16, 3, -8, -6, 10, 17, 3, 0, 0, 160, 18, 4, -8, -6, 10, 13, 3, 0, 4, 38, 20, 0, 4, 0, 20, 21, 0, 0, 0, 50, 22, 5, -4, 0, 40, 23, 0, 0, 0, 50, 24, 5, 4, 0, 20, 25, 0, 0, 0, 50, 26, 5, -4, 0, 20, 27, 0, 0, 8, 16, 28, 0, 0, -4, 32, 29, 0, 16, 0, 10, 30, 0, 0, 8, 16, 31, 0, 0, -4, 32, 32, 0, -16, 0, 10, 33, 0, 16, 0, 5, 34, 0, 0, 8, 16, 35, 0, 0, -4, 32, 36, 0, 4, 0, 20, 37, 0, 0, 0, 50, 38, 5, -4, 0, 40, 39, 0, 4, 0, 20, 40, 0, 0, 0, 50, 41, 5, -4, 0, 20, 42, 0, 0, 0, 50, 43, 5, 4, 0, 40, 44, 0, 0, 8, 16, 45, 0, 0, -4, 32, 46, 0, -16, 0, 10, 47, 0, 0, 8, 16, 48, 0, 0, -4, 32, 49, 0, 16, 0, 10, 50, 0, -16, 0, 5, 51, 0, 0, 8, 16, 52, 0, 0, -4, 32, 53, 0, -4, 0, 20, 54, 0, 0, 0, 50, 55, 5, 4, 0, 40, 56, 0, -4, 0, 20, 57, 0, 0, 0, 50, 58, 5, -4, 0, 20, 59, 0, 4, 0, 40, 60, 0, 0, 0, 50, 61, 5, -4, 0, 20, 62, 0, 0, 8, 16, 63, 0, 0, -4, 32, 64, 0, 16, 0, 5, 65, 0, -16, 0, 10, 66, 0, 0, 8, 16, 67, 0, 0, -4, 32, 68, 0, 16, 0, 10, 69, 0, 0, 8, 16, 70, 0, 0, -4, 32, 21, 0, 0, 4, 45, 72, 6, -2, 0, 40, 73, 6, 2, 0, 80, 74, 6, -2, 0, 80, 75, 6, 0, 2, 40, 76, 6, 2, 0, 80, 77, 6, 0, -2, 40, 78, 6, -2, 0, 80, 73, 6, 0, 4, 50, 80, 7, 2, 0, 40, 81, 7, 0, 0, 50, 82, 7, -8, 4, 20, 83, 7, 0, -2, 40, 84, 7, 0, 0, 50, 85, 7, 8, 4, 20, 86, 7, 0, -2, 40, 87, 7, 0, 0, 50, 88, 7, -4, -2, 20, 89, 7, 0, 0, 50, 90, 7, -4, 2, 20, 91, 7, 0, 0, 50, 92, 7, 4, -2, 20, 93, 7, 0, 0, 50, 94, 7, 4, 2, 20, 81, 7};
    private static final int[] levelStarts = {1, 12, 8, 19, 71, 79, 79};
    private int enabled = 3;
    private static String playerName;
    private static String langFile;
    private static String modeSetting;
    private static String linkUrl;
    private static String skipPosition;
    public static String demoMode;
    private static String mode;
    private static String demoUrl;
    private static String vfLink;
    private static String demoStarts;
    private int pendingTicks = 0;
    private int hasOptionA = 0;
    private int hasOptionB = 0;
    private int skipFlag = 0;
    private int[] levelData;
    /**
     * Starts at 1, so the first row scan begins past row 0. Only the -6 marker rewinds it to 0.
     */
    private int rowIndex = 1;
    private static final byte[] spriteKinds = {0, 4, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 3, 3, 3, 1};
    private int scrollX = 0;
    private int scrollY = 0;
    private int cameraLeft = 0;
    private int cameraBottom = 0;
    private static int[] iconIndexTable = {21, 9, 11, 10, 12, 14, 13, 7, 190, 192, 191};
    private static boolean initialized = false;
    private static Image logo = null;
    private static Graphics logoGraphics = null;
    private int textX;
    private int[] damageTable = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 5, 2, 4, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 5, 8, 4, 4, 4, 4, 3, 3, 4, 4, 3, 4, 4, 3, 5, 4, 4, 4, 5, 4, 3, 3, 4, 5, 5, 3, 3, 4, 6, 5, 6, 2, 1, 5, 1, 2, 2, 2, 1};
    private int[] randomTable = new int[55];
    private String[] lines = new String[50];
    private int lineIndex;
    private int linesDrawn;
    private int bestDistance;
    private int bonusLocked;
    private int flashTimer = 0;
    private int pendingStyle;
    private int menuWidth;
    private int extraHeight = 0;
    private int panelTop;
    private int panelBodyHeight;
    private int blinkCounter;
    private int livesLeft;
    private int primaryIcon;
    private int secondaryIcon;
    private int primaryX;
    private int primaryY;
    private int secondaryX;
    private int secondaryY;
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
    private int gaugeHeight;
    private int gaugeX;
    private int gaugeY;
    private int gaugeMaxHeight;
    private boolean cheatActive = false;
    private int selectedOption = 0;
    private int charPos;
    private int lastChar;
    private char[] textChars;
    private int lineWidth;
    private int textLength;
    private int scrollOffset;
    private int menuPageSize;
    private int listIndex;
    private int pauseReturnState;
    private String lineBuffer = "";
    private int lineCount = 0;
    private int actIndex;
    private int gridRow;
    private static boolean leftSoftHeld = false;
    private static boolean pendingQuit = false;
    private static int demoLimit = 2;
    private static int savedScore = 0;
    private int allClearFlag = 0;
    private int frameTimer = 0;
    private int dying;
    private int menuMode;
    private int cursorState;
    private int lastIndex = -1;
    private int displayedCount;
    private int timeBonus;
    private int currentType;
    private int tempIndex;
    private int tempDx;
    private int distanceDelta;
    private int tempCalc;
    private int chaseIndex;
    private int chaseBaseX;
    private int chaseBaseY;
    private int freeSlot;
    private int prevByte;
    private int wrapOffset;
    private int objectCount;
    private static String[] messages;
    private int currentChar;
    private int mappedChar;
    private String charText;
    private int actionIndex;
    private int actionType;

    /**
     * Dispatches on cursorY2 rather than on a parameter, and only while skipFlag is nonzero.
     * Otherwise it just raises the fire flag. A cursorY2 value with no branch changes nothing.
     */
    final void applyPendingAction() {
        if (skipFlag != 0) {
            if (cursorY2 == 2) {
                keyBack = 1;
            }
            if (cursorY2 == 4) {
                screen = 13;
            }
            if (cursorY2 == 5) {
                // Walks levelData in rows of five ints and stops at the first row whose fifth
                // value is nonzero, leaving rowIndex on that row. Nothing bounds the scan, so some
                // later row must have a nonzero fifth value or the index runs past the array and
                // throws. Starting from rowIndex 1, it reads levelData[9], then levelData[14], and
                // so on.
                while (levelData[(rowIndex * 5) + 4] == 0) {
                    rowIndex++;
                }
                // Unlike action 5 in applyStateChange, this branch moves rowIndex but does not act
                // on the row's marker or change gameMode. It only raises fire and clears
                // bestDistance and bonusLocked.
                firePressed = 1;
                bonusLocked = 0;
                bestDistance = 0;
            }
            if (cursorY2 == 6) {
                screen = 1;
            }
            if (cursorY2 == 7) {
                exitRequested = 1;
            }
            if (cursorY2 == 10) {
                screen = 2;
                return;
            }
        } else {
            firePressed = 1;
        }
    }

    final void applyStateChange(int action) {
        // With skipFlag set, the action is ignored and only the fire flag is raised. This is the
        // reverse of applyPendingAction, which dispatches only when skipFlag is set.
        if (skipFlag != 0) {
            firePressed = 1;
            return;
        }
        if (action == 2) {
            keyBack = 1;
        }
        if (action == 4) {
            screen = 13;
        }
        if (action == 5) {
            // This is the same unbounded forward scan. rowBase below is computed only after it, so
            // the marker tests read the row the scan stopped on.
            while (levelData[(rowIndex * 5) + 4] == 0) {
                rowIndex++;
            }
            gameMode = 23;
            // Negative markers pick the next screen: -1 gives 2, -2 gives 9 and -3 gives 5. A
            // marker of -6 gives 20 and rewinds rowIndex to 0. Any other nonzero value leaves
            // screen unchanged, although gameMode has already become 23.
            int rowBase = rowIndex * 5;
            if (levelData[rowBase + 4] == -1) {
                screen = 2;
            }
            if (levelData[rowBase + 4] == -2) {
                screen = 9;
            }
            if (levelData[rowBase + 4] == -3) {
                screen = 5;
            }
            if (levelData[rowBase + 4] == -6) {
                rowIndex = 0;
                screen = 20;
            }
        }
        if (action == 6) {
            screen = 1;
        }
        if (action == 7) {
            exitRequested = 1;
        }
        if (action == 10) {
            screen = 2;
        }
    }

    // Clears all pending key flags.
    private void resetCounters() {
        // animTimer is zeroed together with the key flags. key7Pressed, exitRequested and
        // moveCooldown keep their values.
        keyAux1 = 0;
        keyAux2 = 0;
        upPressed = 0;
        keyLeft = 0;
        firePressed = 0;
        keyRight = 0;
        downPressed = 0;
        keyBack = 0;
        keyAux3 = 0;
        hashPressed = 0;
        animTimer = 0;
        key2Pressed = 0;
        key3Pressed = 0;
    }

    protected final void suspendGame() {
        // Modes 34, 35, 36, 10, 11, 19 and 0 are never suspended. They return without saving
        // anything or changing the screen.
        if (gameMode == 34 || gameMode == 35 || gameMode == 36) {
            return;
        }
        if (gameMode == 10 || gameMode == 11 || gameMode == 19 || gameMode == 0) {
            return;
        }
        // Mode 7 means the game is already suspended. Skipping that case keeps a second suspend
        // from overwriting the saved return state with the suspend screen itself.
        if (gameMode != 7) {
            // These fields must be captured before screen and gameMode are set to 7 below, or the
            // place to resume to would be lost. cursorX2, cursorY2 and the sound currently playing
            // are saved along with them.
            returnGameState = gameMode;
            returnNextState = screen;
            returnArg1 = cursorX2;
            returnArg2 = cursorY2;
            returnMusic = SoundManager.getCurrentSound();
            handleAction(2, 0, 0);
            nextState = -1;
            handleAction(1, -1, 1);
            screen = 7;
            gameMode = 7;
            phase = 1;
            // Runs after the switch to the suspend screen, so a key flag set before suspending
            // cannot act on that screen.
            resetCounters();
            System.currentTimeMillis();
        }
    }
}
