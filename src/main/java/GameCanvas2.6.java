import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameCanvas {
    public static int lastChoice = -1;
    private static Graphics activeGraphics;
    private static DeviceImage backdrop = new DeviceImage();
    private static int langIndex;
    private static byte[] slotValues = new byte[34];

    private int bandStartY = 0, downPressed = 0, keyLeft = 0, keyRight = 0, firePressed = 0, keyAux1 = 0, keyAux2 = 0;
    private int keyBack = 0, keyAux3 = 0, hashPressed = 0;
    private int animTimer = 0, key2Pressed = 0, key3Pressed = 0, idleTimer = 0;
    private boolean canJump = true;
    private int moveCooldown = 0;
    private static int gameMode = 0;
    private boolean paused = false;
    private boolean finished = false;
    public int lives = 3;
    private int keyDelay;
    public int soundMode = 1;
    public int menuIndex = 0;
    public Alert alert = null;

    private static byte[] saveData = new byte[220];

    int cursorX2;
    int cursorY2;
    private Random random;
    public int frameCount = 0;
    private DeviceImage mainSprite = null;
    private DeviceImage hudImage = null;
    private int loopIndex;
    private DeviceImage hudSprite;
    private DeviceImage auxSprite;
    private DeviceImage cellSprite;
    private int screenWidth;
    private int screenHeight;
    private int animTick;
    private static byte[] tileFlags = new byte[118 * 3];
    private static int[] entityX = new int[118 * 3];
    private static int[] entityFrame = new int[118 * 3];
    private int cheatIndexA = 0;
    private int cheatIndexB = 0;
    private static final int[] cheatCodeA = new int[]{'1', '3', '9', '7', '3', '1', 0, 0};
    private static final int[] cheatCodeB = new int[]{'1', '7', '9', '3', '7', '1', 0, 0};
    private static final int[] cheatFlags = new int[]{0, 0, 0, 0, 0, 0};
    private int pendingAction;
    private Graphics graphics;
    private int introState;
    private int readyFlag = 0;
    private int markerType;
    private int characterType;
    private int playerX;
    private int playerY;
    private int dirSpeed;
    private int moveState;
    private int jumpLock = 0;
    private int grounded;
    private int crashFlag;
    private int airborneFlag;
    private int fireCounter;
    private int cameraY;
    private int textWidth;
    private int score;
    private int bonusPoints;
    private int bannerTimer;
    private String bannerText;
    private int attackPhase;
    private int carWidth;

    /**
     * Sixteen steps of one turn, scaled so that 256 is 1.0. The last four entries repeat the first
     * four, so lookups at index + 4 need no wrap.
     */
    private static final int[] sineTable = new int[]{0, 98, 181, 237, 256, 237, 181, 98
            , 0, -98, -181, -237, -256, -237, -181, -98
            , 0, 98, 181, 237};

    private int carHeight;

    private int accumX;

    public int nextState = 0;
    private int difficultyMode;
    private int modeTimer;
    private int enabled = 0x3;
    private int cameraTop = 0;

    private String[] lines = new String[3 * 16 + 2];
    private int lineIndex;
    private int bestDistance;
    private int flashTimer = 0;

    private boolean cheatActive = false;

    private int charPos;
    private int lastChar;
    private char[] textChars;
    private int lineWidth;
    private int textLength;
    private int scrollOffset;
    private int pauseReturnState;
    private String lineBuffer = "";
    private int lineCount = 0;
    private static boolean leftSoftHeld = false;
    private static boolean pendingQuit = false;


    private static int savedScore = 0;

    private int allClearFlag = 0;


    private int dying;
    private int cursorState;
    private int chaseIndex;
    private int chaseBaseX;
    private static String[] messages;

    /**
     * Coordinates are in 128ths of the screen. The end point is shifted by twice accumX and the
     * start by accumX once. Seven dots run from the start toward the end, then the sprite for
     * markerType is drawn at the end.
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
        // Spans go to 8.8 fixed point before dividing by 7, so the dots keep fractional spacing.
        // Example: a 70 pixel span gives 2560, putting dot k at 10k pixels. The last dot sits at
        // 6/7 of the way.
        spanX <<= 8;
        spanY <<= 8;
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
     * tx and ty are 128ths of the screen size. Example: tx 64 on a screen 240 pixels wide is x
     * 120.
     */
    private void drawSpriteAtTile(DeviceImage image, int tx, int ty, int entryIndex) {
        tx *= screenWidth;
        ty *= screenHeight;
        tx >>= 7;
        ty >>= 7;
        // frameTable holds four ints per sprite entry: width, height, and the source x and y
        // inside the image.
        entryIndex <<= 2;
        drawSpriteClipped(image, tx, ty, super.frameTable[entryIndex], super.frameTable[entryIndex + 1], super.frameTable[entryIndex + 2], super.frameTable[entryIndex + 3]);
    }

    private void drawSpriteAt(DeviceImage image, int px, int py, int entryIndex) {
        entryIndex <<= 2;
        drawSpriteClipped(image, px, py, super.frameTable[entryIndex], super.frameTable[entryIndex + 1], super.frameTable[entryIndex + 2], super.frameTable[entryIndex + 3]);
    }

    private void drawSpriteCentered(DeviceImage image, int tx, int ty, int entryIndex) {
        tx *= screenWidth;
        ty *= screenHeight;
        tx >>= 7;
        ty >>= 7;
        // The sprite's bottom edge sits two pixels below the given point, and the sprite is
        // centred horizontally.
        ty += 2;
        entryIndex <<= 2;
        tx -= super.frameTable[entryIndex] >> 1;
        ty -= super.frameTable[entryIndex + 1];
        drawSpriteClipped(image, tx, ty, super.frameTable[entryIndex++], super.frameTable[entryIndex++], super.frameTable[entryIndex++], super.frameTable[entryIndex++]);
    }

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
     * The clip cuts the image down to one frame of width by height. Shifting by the source offset
     * puts that frame at (px, py). Anchor 20 is TOP | LEFT.
     */
    private void drawSpriteClipped(DeviceImage image, int px, int py, int clipW, int clipH, int clipX, int clipY) {
        graphics.setClip(px, py, clipW, clipH);
        image.draw(graphics, px - clipX, py - clipY, 20);
    }

    public final synchronized void keyPressed(int key) {
        if (key == -6) {
            // leftSoftHeld and pendingQuit stay set while the soft keys are held and are cleared
            // on release.
            leftSoftHeld = true;
        }
        if (key == -7) {
            pendingQuit = true;
        }
        if (cheatActive) {
            super.keyPressed(key);
            if (key == '0') {
                score += 10;
                return;
            }
            if (key == '*') {
                this.lives = 14;
                return;
            }
        }
        super.keyPressed(key);
        // Each code ends in a 0 entry, so reaching it completes the sequence and the index never
        // runs off the array. A wrong key resets the index to 0 without being checked as the first
        // key of the code.
        if (key == cheatCodeA[cheatIndexA]) {
            ++this.cheatIndexA;
            if (cheatCodeA[this.cheatIndexA] == 0) {
                this.cheatIndexA = 0;
                // fillSlots sets bytes 10..30 to 1, then bytes 10..29 are raised to 2, so byte 30
                // stays 1.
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
            // Cycles langIndex through 1..6; this key never reaches 0.
            if (langIndex == 7)
                langIndex = 1;
            loadLanguage(langIndex);
        }
        // Soft keys return before setKeyFlag, so they never set the movement or fire flags.
        if (key == -6) {
            leftSoftAction();
            return;
        }
        if (key == -7) {
            rightSoftAction(this.cursorY2);
            return;
        }
        setKeyFlag(1, key);
    }

    public final synchronized void keyReleased(int key) {
        if (key == -6) {
            leftSoftHeld = false;
        }
        if (key == -7) {
            pendingQuit = false;
        }
        this.moveCooldown = 0;
        setKeyFlag(0, key);
        // In modes 10, 11 and 19, keyDelay keeps counting down after release.
        if (gameMode != 10 && gameMode != 11 && gameMode != 19) {
            this.keyDelay = 0;
        }
        // Releasing '1' or '3' re-arms the jump.
        if (key == 49 || key == 51) {
            this.canJump = true;
        }
    }

    /**
     * Repeats are ignored; held state comes from the press and release flags.
     */
    public final void keyRepeated(int key) {
    }

    /**
     * Digit keys and game actions set the same flags: '2' and UP both drive bandStartY, '8' and
     * DOWN drive downPressed, and so on. -5 is fire. The game action codes UP 1, LEFT 2, RIGHT 5,
     * DOWN 6 and FIRE 8 are Canvas constants.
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
            this.bandStartY = value;
        }
        if (i == 52) {
            this.keyLeft = value;
        }
        if (i == 54) {
            this.keyRight = value;
        }
        if (i == 56) {
            this.downPressed = value;
        }
        if (i == 53) {
            this.firePressed = value;
        }
        if (i == 49) {
            this.animTimer = value;
        }
        if (i == 50) {
            this.key2Pressed = value;
        }
        if (i == 51) {
            this.key3Pressed = value;
        }
        if (i == 55 || i == 57 || i == 48) {
            this.idleTimer = value;
        }
        if ((keyCode = ((Canvas) this).getGameAction(i)) == 1) {
            this.bandStartY = value;
        }
        if (keyCode == 6) {
            this.downPressed = value;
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
     * Moves slotValues[entryIndex] up or down, wrapping within 0..maxValue-1. pendingAction ends
     * as -1 for no input, -2 for a move, or the chosen value on fire. maxValue must stay within
     * byte range, since the value is stored in a byte.
     */
    private void cycleSlotValue(int entryIndex, int maxValue) {
        pendingAction = -1;
        if (keyDelay == 0) {
            if (cameraTop != 0 || this.cameraTop != 0) {
                return;
            }
            if (bandStartY == 1) {
                --slotValues[entryIndex];
                if (slotValues[entryIndex] == -1) {
                    slotValues[entryIndex] = (byte) (maxValue - 1);
                }
                // The five-call delay is armed only on the first step of a hold. moveCooldown
                // stays 1 until keyReleased clears it, so a held key then steps on every call.
                if (moveCooldown == 0) {
                    this.moveCooldown = 1;
                    this.keyDelay = 5;
                }
                this.animTick = 0;
                pendingAction = -2;
                this.flashTimer = 4;
            }
            if (downPressed == 1) {
                ++slotValues[entryIndex];
                if (slotValues[entryIndex] == maxValue) {
                    slotValues[entryIndex] = 0;
                }
                if (moveCooldown == 0) {
                    this.moveCooldown = 1;
                    this.keyDelay = 5;
                }
                this.animTick = 0;
                pendingAction = -2;
                this.flashTimer = 4;
            }
            if (this.firePressed == 1) {
                // Fire is consumed here, so one press selects once even while the key is still
                // down.
                this.firePressed = 0;
                pendingAction = slotValues[entryIndex];
                this.keyDelay = 5;
                this.moveCooldown = 1;
                return;
            }
        } else {
            --this.keyDelay;
        }
    }

    private void handleFireSelect() {
        this.pendingAction = -1;
        if (this.keyDelay == 0) {
            if (this.cameraTop != 0 || this.cameraTop != 0) {
                return;
            }
            if (this.firePressed == 1) {
                this.firePressed = 0;
                this.pendingAction = 1;
                this.keyDelay = 5;
                return;
            }
        } else {
            --this.keyDelay;
        }
    }

    private void setCursorPosition(int x, int y) {
        this.cursorX2 = x;
        this.cursorY2 = y;
    }
    /**
     * Splits text at spaces and newlines into lines no wider than lineWidth pixels, and remembers
     * the mode to return to. The result must fit in the 50 entries of lines.
     */
    private void wrapText(String text) {
        this.pauseReturnState = gameMode;
        this.scrollOffset = 0;
        this.textChars = text.toCharArray();
        this.textLength = text.length();
        for (loopIndex = 0; loopIndex < this.lines.length; ++loopIndex) {
            this.lines[loopIndex] = "";
        }
        this.lineIndex = 0;
        this.charPos = 0;
        if (this.textLength == 1) {
            return;
        }
        int curWidth = 0;
        while (true) {
            GameCanvas2 text1 = this;
            String tstr = "";
            String tstrOfs;
            do {
                char c;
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
                    // lastChar 0 marks the end of the text and stops wrapping after this word.
                    text1.lastChar = 0;
                    break;
                }
                tstr = new StringBuffer().append(tstr).append(c).toString();
            } while (true);
            tstr = tstrOfs;
            System.out.println(tstr);
            int wordWidth = measureText(tstr);
            System.out.println(wordWidth);
            if (this.lastChar == 10) {
                ++this.lineIndex;
                curWidth = 0;
            } else {
                int newWidth;
                if (wordWidth > this.lineWidth) {
                    // A word wider than a line is cut into equal pieces, one per line
                    char[] tstrAry = tstr.toCharArray();
                    this.lineCount = 0;
                    while (this.lineCount * this.lineWidth < wordWidth) {
                        ++this.lineCount;
                    }
                    for (int linePos = 0; linePos < this.lineCount; ++linePos) {
                        this.lineBuffer = "";
                        for (int k = tstrAry.length / this.lineCount * linePos; k < tstrAry.length / this.lineCount * (linePos + 1); ++k) {
                            this.lineBuffer = new StringBuffer().append(this.lineBuffer).append(tstrAry[k]).toString();
                        }
                        this.lines[this.lineIndex] = this.lineBuffer;
                        ++this.lineIndex;
                    }
                    // Steps back onto the last piece, and with width 0 the next word is appended
                    // there.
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
                if (this.lastChar == 0) {
                    return;
                }
                this.lines[this.lineIndex] = new StringBuffer().append(this.lines[this.lineIndex]).append(" ").toString();
                // Adds the width of the space plus a two pixel gap before the next word.
                curWidth = newWidth + (damageTable[0] << 1);
                curWidth += 2;
            }
        }
    }
    /**
     * Clears slot bytes 10..30 and sets the first fillType of them to 1. fillType must be at most
     * 21 to stay within the slot bytes, since the packed values start at byte 31.
     */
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
        // Rows 0..20 with three columns each reach index (20*3+2)*3+31 = 217, whose three bytes
        // end at 219, the last byte of saveData. Bytes below 31 hold the sound mode and the slots.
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

    /**
     * Inverse of readPackedValue. Example: -300 becomes 9700 = 0x0025E4, stored as the bytes 100,
     * -91, -128. Only values from -10000 to 16767215 fit in the three bytes.
     */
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
            // Each of the 21 rows gets -300, -200 and -100, which fills saveData up to its last
            // byte.
            writePackedValue(i, 0, -300);
            writePackedValue(i, 1, -200);
            writePackedValue(i, 2, -100);
        }
    }

    /**
     * With enabled 1 or 3, soundMode toggles between 0 and 1, and from 2 it moves to 1. With
     * enabled 2 it is left unchanged. The result is stored in saveData[0].
     */
    private void cycleModeUp() {
        if (this.enabled == 1) {
            ++this.soundMode;
            if (this.soundMode >= 2) {
                this.soundMode = 0;
            }
        }
        if (this.enabled == 2) {
            return;
        }
        if (this.enabled == 3) {
            ++this.soundMode;
            if (this.soundMode == 2) {
                this.soundMode = 0;
            }
            if (this.soundMode == 3) {
                this.soundMode = 1;
            }
        }
        if (this.soundMode == 0) {
            this.nextState = -1;
            handleAction(2, 0, 0);
        } else {
            handleAction(2, 0, 0);
            this.nextState = 2;
            handleAction(1, 2, 1);
            this.nextState = -3;
        }
        saveData[0] = (byte) this.soundMode;
    }

    /**
     * With enabled 2 or 3, soundMode toggles between 0 and 2; with enabled 1 nothing changes.
     * Together with cycleModeUp this keeps soundMode within 0..2.
     */
    private void cycleModeDown() {
        if (this.enabled == 1) {
            return;
        }
        if (this.enabled == 2) {
            ++this.soundMode;
            if (this.soundMode == 1) {
                this.soundMode = 2;
            }
            if (this.soundMode == 3) {
                this.soundMode = 0;
            }
        }
        if (this.enabled == 3) {
            ++this.soundMode;
            if (this.soundMode == 1) {
                this.soundMode = 2;
            }
            if (this.soundMode == 3) {
                this.soundMode = 0;
            }
        }
        if (this.soundMode == 0) {
            this.nextState = -1;
            handleAction(2, 0, 0);
        } else {
            handleAction(2, 0, 0);
            this.nextState = 2;
            handleAction(1, 2, 1);
            this.nextState = -3;
        }
        saveData[0] = (byte) this.soundMode;
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    private static RecordStore openSaveStore() {
        RecordStore recordStore = null;
        try {
            // Creates the store if it is missing. It returns null on failure, which saveScore
            // checks.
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

    /**
     * The score is written big-endian into record 1. Example: 1000 becomes the bytes 0, 0, 3, -24.
     */
    public static void saveScore() {
        RecordStore recordStore;
        if ((recordStore = openSaveStore()) != null) {
            try {
                byte[] data = new byte[4];
                int i = savedScore;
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

    /**
     * Fills the screen black, draws magenta bars at top and bottom one font line plus two pixels
     * high, and centres the body lines vertically. Anchor 17 is TOP | HCENTER.
     */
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
        // There is one more line than there are newlines.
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
        if (start < textLen) {
            stringArray[filled] = body.substring(start, textLen);
        }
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
     * Acts only when introState is 0, and wraps the text to the screen width minus 56 pixels.
     */
    private void showText(int n) {
        if (this.introState == 0) {
            this.dying = 1;
            this.lineWidth = this.screenWidth - 56;
            wrapText(messages[n]);
        }
    }

    private void enterStateTwo() {
        // Starts only from mode 0, so a running mode and its timer are not restarted.
        if (this.difficultyMode == 0) {
            this.difficultyMode = 2;
            this.modeTimer = 40;
            this.nextState = 104;
        }
    }

    private void enterStateOne() {
        if (this.difficultyMode == 0) {
            this.difficultyMode = 1;
            this.modeTimer = 30;
            this.nextState = 101;
        }
    }

    // Point on a circle of the given radius, interpolated between the 16 steps of the sine table
    private void computeRotation(int angle, int radius) {
        // angle covers a full turn in 0..255, so each table step spans 16 units. Example: angle
        // 72, radius 100 gives seg 4 and frac 8, with points (100,0) and (92,-39). The result is
        // carWidth 96, carHeight 20.
        int masked = angle & 0xFF;
        int seg = masked >> 4;
        int nextSeg = seg + 1 & 0xF;
        int frac = masked & 0xF;
        int x0 = radius * sineTable[seg] >> 8;
        // seg + 4 is a quarter turn later, the cosine. It reaches at most index 19, which is why
        // the table carries four extra entries.
        int y0 = radius * sineTable[seg + 4] >> 8;
        int x1 = radius * sineTable[nextSeg] >> 8;
        int y1 = radius * sineTable[nextSeg + 4] >> 8;
        int px = ((x1 - x0) * frac >> 4) + x0;
        int py = ((y1 - y0) * frac >> 4) + y0;
        this.carWidth = px;
        // y is negated because screen y grows downward.
        this.carHeight = -py;
    }

    private void resetAnimation() {
        this.crashFlag = 0;
        this.grounded = 0;
        this.fireCounter = -9;
        this.airborneFlag = 0;
        this.moveState = 3;
    }

    private void spawnParticles(int count) {
        int base = super.frameTable[56] + (this.textWidth >> 1);
        int middle = this.playerX;
        int delta = this.playerY - this.cameraY + this.textWidth % 16;
        for (int k = 0; k < count; k++) {
            // nextInt() % n can be negative, so particles spread on both sides of the centre. base
            // >> 1 and delta must be nonzero, or the remainder throws ArithmeticException.
            int dx = middle + random.nextInt() % (base >> 1);
            int dy = this.cameraY + (delta + random.nextInt() % delta >> 1);
            spawnEntity(dx, dy, 10, 0);
        }
    }

    /**
     * When difficultyMode is 1 or attackPhase is 2 or 3, this switches to move state 6, ties the
     * player to the entity at index and returns false. jumpLock 999 holds off jumping.
     */
    private boolean startMove(int index) {
        if (this.difficultyMode == 1 || this.attackPhase == 2 || this.attackPhase == 3) {
            this.moveState = 6;
            this.dirSpeed = 0;
            this.fireCounter = 0;
            this.playerY = entityX[index];
            this.jumpLock = 999;
            this.chaseIndex = index;
            // chaseBaseX keeps the player's horizontal offset from the chased entity.
            this.chaseBaseX = this.playerX - (tileFlags[index] + entityFrame[index]);
            return false;
        }
        return true;
    }

    /**
     * Hit box around the point: types 0 and 3 accept horizontal offset -16..15 and vertical
     * -6..15, other types -10..9 and -6..19. fireBurst receives the horizontal offset.
     */
    private void checkCollision(int dx, int dy) {
        int py = this.playerX - dx;
        int px = this.playerY - dy;
        if (this.characterType == 0 || this.characterType == 3) {
            if (px < -6 || px >= 16 || py < -16 || py >= 16) {
                return;
            }
            this.fireBurst(py);
            return;
        }
        if (px < -6 || px >= 20 || py < -10 || py >= 10) {
            return;
        }
        this.fireBurst(py);
    }

    /**
     * Points drop by 200 for every 4.25 of distance from zero. Example: level 8 gives 32/17 = 1,
     * so 800 points. Level 0 gives 1000, 22 to 25 give 0, and above 25 the points are negative.
     */
    private void addScore(int level) {
        if (level < 0) level = -level;
        int newLevel = (level << 2) / 17;
        newLevel = 5 - newLevel;
        int points = newLevel * 200;
        this.bannerText = new StringBuffer().append(messages[41]).append(" ").append(points).toString();
        this.bonusPoints += points;
        this.bannerTimer = 20;
        this.nextState = 105;
    }
}
