import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends GameCanvas {

    public static int lastChoice = -1;
    private static int frameMarker = -1;
    private int bandStartY = 0;
    private int downPressed = 0;
    private int keyLeft = 0;
    private static int gameMode = 0;
    private boolean paused = false;
    private boolean finished = false;
    public int menuIndex = 0;
    /**
     * Save layout used here: byte 5 is a flag that adds the extra row, and three bytes per row
     * start at offset 10.
     */
    private static byte[] saveData = new byte[220];
    private Random random;
    private DeviceImage hudImage = null;
    private int loopIndex;
    private DeviceImage hudSprite;
    private DeviceImage auxSprite;
    private DeviceImage iconSpriteB;
    private DeviceImage iconSpriteC;
    private DeviceImage characterSprite;
    private DeviceImage cellSprite;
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
    private int cursorY;
    private static final int[] cheatFlags;
    private int elapsedMinutes;
    private int elapsedSeconds;
    private Graphics graphics;
    private int hintShown;
    private int readyFlag;
    private int markerType;
    private int lapIndex;
    private int characterType;
    private int playerX;
    private int playerY;
    private int boostTimer;
    private int moveState;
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
    private int bannerTimer;
    private String bannerText;
    private int boostMeter;
    private int boostReady;
    private int selCol;
    private int highlightRow;
    private int attackCooldown;
    private int energy;
    private int hurtTimer;
    private int attackPhase;
    private int carWidth;
    private int carHeight;
    private int boostWidth;
    private int boostHeight;
    private static final int[] sineTable;
    private byte[] animTable;
    private int cameraLeft;
    private int cameraTop = 0;
    private String[] lines;
    private int lineIndex;
    private int linesDrawn;
    private int bestDistance;
    private int menuWidth;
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
    private int tileRow;
    private int mountainIndex;
    private int targetIndex;
    private int targetOffsetY;
    private int iconId;
    private int secondIconId;
    private int iconOffsetY;
    private int gaugeHeight;
    private int gaugeX;
    private int gaugeY;
    private int gaugeMaxHeight;
    private int scrollOffset;
    private int menuPageSize;
    private int allClearFlag;
    private int dying;
    private int menuMode;
    private int cursorState;
    private int currentType;
    private int distanceDelta;
    private int chaseIndex;
    private int chaseBaseX;
    private int objectCount;
    private static String[] messages;

    static {
        cheatFlags = new int[]{0, 0, 0, 0, 0, 0};
    }

    static {
        // Sine of a 16-step turn scaled by 256 (4 is a quarter turn, 256 = 1.0). Entries 16 to 19
        // repeat 0 to 3 so that index n + 4, the cosine, stays in range for every n from 0 to 15.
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
        // Text lines for the scrolling panel. Paging reads up to scrollOffset + page size, which
        // must stay below 50.
        lines = new String[50];
    }

    private void drawStandings() {
        cameraTop = cameraLeft = 0;
        beginScreen(0);
        cursorY -= 15;

        // One extra row is shown when either flag is set, and the list start moves up 17 px to fit
        // it.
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
        this.linesDrawn = 0;
        this.bestDistance = 9999;

        // Six or seven rows, each 34 px tall.
        for (int i = 0; i < n2 + 6; ++i) {
            int n3 = 0;
            // Even rows take source y 34 and odd rows 0, which stripes the list.
            if ((i & 0x1) == 0x0) {
                n3 = 34;
            }

            this.drawSpriteClipped(this.hudImage, 0, this.cursorY, 240, 34, 0, n3);
            // The selected column blinks, shown only while bit 1 of animTick is clear.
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

            // Each row has three save bytes starting at offset 10: row i uses 10 + 3i .. 12 + 3i,
            // so row 6 reaches byte 30. A first byte of 0 draws the row in its empty style.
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
                // Builds a mask with one bit per column whose byte equals 2. A value of 7 means
                // all three.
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
                    // About one frame in 256 adds a sparkle sprite.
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
                // Message 61 + i is the row's name, so seven rows use messages 61..67.
                this.drawStyledText(109, this.cursorY + 8, GameCanvas2.messages[61 + i] + " " + GameCanvas2.messages[34], 4);
            }
            this.cursorY += 34;
        }
    }

    private void drawSummary() {
        this.cursorY = 10;
        this.drawTextLine("");
        this.drawTextLine("");
        // The name comes from message 61 + markerType, as in the standings list.
        this.drawCenteredText(GameCanvas2.messages[61 + this.markerType]);
        this.drawCenteredText(GameCanvas2.messages[34]);
        // The lap number is shown starting at 1.
        this.drawCenteredText(GameCanvas2.messages[44] + " " + (this.lapIndex + 1));
        this.drawCenteredText(GameCanvas2.messages[36]);
        this.drawTextLine("");

        // The prompt blinks, and only while cursorState is not 0.
        if (this.cursorState != 0 && (this.animTick & 0x4) == 0x0) {
            this.drawTextLine(GameCanvas2.messages[59]);
        }
    }

    // Remembers up to two sprites that are drawn after the player.
    private void queueIcon(final int primaryIcon, final int primaryX, final int primaryY) {
        // A third call in the same frame overwrites the second slot.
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

    private void paintScene() {
        this.cameraLeft = 0;
        this.cameraTop = 0;

        ++this.animTick;

        // World-to-pixel scroll, where 256 world units span one screen height. Type 1 scrolls at
        // half speed and type 5 at 1/16. For example, cameraY 512 on a 320-px screen gives 640,
        // 320 or 40.
        this.scrollPx = this.cameraY * this.screenHeight >> 8;
        if (this.characterType == 1) {
            this.scrollPx = this.cameraY * this.screenHeight >> 9;
        }

        if (this.characterType == 5) {
            this.scrollPx = this.cameraY * this.screenHeight >> 12;
        }

        this.bgScrollX = 0 - this.scrollPx % 128;
        // Wraps the scroll to the background's total height, then splits it into a 64-px row index
        // and a within-row offset. Scroll 200 gives row 3, tileIndex 12 and a first row starting
        // at y = -8.
        this.tileOffsetY = this.scrollPx % GameCanvas.resourceSizes[this.characterType];
        this.tileIndex = this.tileOffsetY >> 6;
        this.tileOffsetY -= this.tileIndex << 6;
        // The offset is negated so that the first row starts partly above the screen.
        this.tileOffsetY = 0 - this.tileOffsetY;
        // animTable holds four entries per 64-px row, so the row number is multiplied by 4.
        this.tileIndex <<= 2;

        if (this.characterType == 5) {
            for (this.tileRow = 0; this.tileRow < 6; ++this.tileRow) {
                this.graphics.setClip(0, this.tileOffsetY, this.screenWidth, 64);
                this.tileX = 0;
                for (this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
                    // The clip shows one 64-px cell. The tile strip is shifted up by 64 px per
                    // animTable value to pick the frame. Anchor 20 is TOP | LEFT.
                    this.iconSpriteB.draw(this.graphics, this.tileX, this.tileOffsetY - (this.animTable[this.tileIndex] << 6), 20);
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
                        this.iconSpriteB.draw(this.graphics, this.tileX, this.tileOffsetY - (this.animTable[this.tileIndex] << 6), 20);
                        ++this.tileIndex;
                        this.tileX += 64;
                    }
                    this.tileOffsetY += 64;
                }
            } else {
                // Maps the full scroll range onto the part of the 320-px-tall image that does not
                // fit on screen. maxScroll must not be 0.
                this.auxSprite.draw(this.graphics, 0, 0 - this.cameraY * (320 - this.screenHeight) / this.maxScroll, 20);
                for (this.mountainIndex = 0; this.mountainIndex < 4; ++this.mountainIndex) {
                    // Repeats every 128 px, starting from the wrapped offset in bgScrollX.
                    this.iconSpriteC.draw(this.graphics, 32, this.bgScrollX, 20);
                    this.bgScrollX += 128;
                }
                for (this.tileRow = 0; this.tileRow < 6; ++this.tileRow) {
                    this.graphics.setClip(0, this.tileOffsetY, this.screenWidth, 64);
                    this.tileX = 64;
                    // Only three columns are drawn, starting at x = 64.
                    for (this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                        this.iconSpriteB.draw(this.graphics, this.tileX, this.tileOffsetY - (this.animTable[this.tileIndex] << 6), 20);
                        ++this.tileIndex;
                        this.tileX += 64;
                    }
                    // Skips the unused fourth entry so that each row still advances tileIndex by
                    // 4.
                    ++this.tileIndex;
                    this.tileOffsetY += 64;
                }
            }
        }

        // -1 marks both queue slots as empty. They are cleared every frame so icons from the
        // previous frame never carry over.
        this.primaryIcon = -1;
        this.secondaryIcon = -1;

        for (this.loopIndex = 0; this.loopIndex < this.objectCount; ++this.loopIndex) {
            // States below 0 are skipped. The state is kept in currentType for the switch below.
            if ((this.currentType = GameCanvas2.entityState[this.loopIndex]) > -1) {
                this.drawY = GameCanvas2.entityX[this.loopIndex] - this.cameraY;
                // Only entities from 16 units above to 128 units below the camera are drawn, which
                // is the 128-unit visible height plus a margin.
                if (this.drawY < 128 && this.drawY > -16) {
                    this.drawX = GameCanvas2.entityKind[this.loopIndex];

                    switch (this.currentType) {
                        case 0:
                        case 9:
                            if (GameCanvas2.entityTimer[this.loopIndex] > 0) {
                                this.drawY += 4;
                            }
                            this.drawSpriteAtTile(this.characterSprite, this.drawX + GameCanvas2.entityFrame[this.loopIndex], this.drawY, 0);
                            break;
                        case 5:
                            // The timer picks frames 0..2, four ticks each. A timer of 12 or more
                            // draws nothing.
                            this.iconFrame = GameCanvas2.entityTimer[this.loopIndex] >> 2;
                            if (this.iconFrame == 0) {
                                this.drawSpriteCenteredX(this.hudSprite, this.drawX, this.drawY, 11);
                                // When the player is between 16 units above and 24 units below
                                // this entity, its overlay is queued so it is drawn after, and
                                // over, the player.
                                this.distanceDelta = this.playerY - GameCanvas2.entityX[this.loopIndex];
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
                                this.distanceDelta = this.playerY - GameCanvas2.entityX[this.loopIndex];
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
                            // The banner and its sprite are drawn only for lap indices 0 and 1.
                            if (this.lapIndex < 2) {
                                // Reads the timer of the entity three slots ahead. That slot must
                                // exist inside the 354-entry arrays.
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
                                // Folds the low byte of the meter into a triangle wave 0..127..0.
                                // For example 200 becomes 55.
                                if ((boostMeter = this.boostMeter & 0xFF) > 127) {
                                    boostMeter = 255 - boostMeter;
                                }
                                int n6 = 0;
                                int n7 = 76;
                                if (this.boostReady == 0) {
                                    n7 += 28;
                                }
                                // Positions are in a 128-unit space and are scaled to pixels here.
                                // With a screen width of 240, x = 64 becomes 120.
                                n5 = n5 * this.screenWidth >> 7;
                                n4 = n4 * this.screenHeight >> 7;
                                n4 -= n3 * 7;
                                if ((boostMeter = (boostMeter * 50 >> 7)) == 50) {
                                    this.drawSpriteClipped(this.hudSprite, n5 - 25, n4, 50, 28, 90, n7);
                                } else {
                                    // Width 0 is raised to 1 so the step division below cannot
                                    // divide by zero.
                                    if (boostMeter == 0) {
                                        boostMeter = 1;
                                    }
                                    int n8 = n5 - (boostMeter >> 1);
                                    // Step through the 50-px source strip in 1/128 px so that w
                                    // one-pixel columns sample it evenly. For w = 25 the step is
                                    // 254, and the last column reads source x 90 + (6096 >> 7) =
                                    // 137.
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
                            this.drawX += GameCanvas2.entityFrame[this.loopIndex];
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
                                // Cycles frames 6..9, holding each for two ticks.
                                this.iconFrame = this.animTick >> 1 & 0x3;
                                this.iconFrame += 6;
                                this.drawSpriteCenteredX(this.cellSprite, this.drawX, this.drawY, this.iconFrame);
                            } else {
                                this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 28 + (GameCanvas2.entityTimer[this.loopIndex] >> 2));
                            }
                            break;
                        case 10:
                            this.drawSpriteAtTile(this.cellSprite, this.drawX, this.drawY, 28 + (GameCanvas2.entityTimer[this.loopIndex] >> 2));
                            break;
                        case 1:
                        case 13:
                            this.drawX += GameCanvas2.entityFrame[this.loopIndex];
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
                            // The mask keeps the frame within 6..9 even after the byte counter
                            // wraps from 127 to -128.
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
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityFrame[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 1) {
                                this.iconFrame = 62;
                                if ((this.animTick & 0x4) == 0x0) {
                                    this.iconFrame += 2;
                                }
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityFrame[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 2) {
                                this.iconFrame = 66;
                                if ((this.animTick & 0x2) == 0x0) {
                                    this.iconFrame += 2;
                                }
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityFrame[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 3) {
                                this.iconFrame = 70;
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    this.iconFrame = 102;
                                }
                                if ((this.animTick & 0x2) == 0x0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityFrame[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 4) {
                                this.iconFrame = 72;
                                if (GameCanvas2.entityParam[this.loopIndex] == 0) {
                                    this.iconFrame = 74;
                                }
                                if ((this.animTick & 0x4) == 0x0) {
                                    ++this.iconFrame;
                                }
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityFrame[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            if (this.characterType == 5) {
                                // Ping-pong animation: 0..7 folds to 0,1,2,3,4,3,2,1, giving
                                // frames 104..108 and back.
                                this.iconFrame = (this.animTick >> 1 & 0x7);
                                if (this.iconFrame > 4) {
                                    this.iconFrame = 8 - this.iconFrame;
                                }
                                this.iconFrame += 104;
                                this.drawSpriteCenteredX(this.characterSprite, this.drawX + GameCanvas2.entityFrame[this.loopIndex], this.drawY, this.iconFrame);
                            }
                            break;
                        case 2:
                        case 12:
                            if (GameCanvas2.entityTimer[this.loopIndex] > 0) {
                                this.drawY += 4;
                            }
                            this.drawX += GameCanvas2.entityFrame[this.loopIndex];
                            this.drawSpriteAtTile(this.characterSprite, this.drawX, this.drawY, 2);
                            break;
                        case 14:
                            // Dial whose needle angle comes from the sine table.
                            int n10 = this.loopIndex + 1;
                            int n11 = 0;
                            if (GameCanvas2.entityState[n10] != 0) {
                                ++n10;
                            }
                            if (GameCanvas2.entityTimer[n10] > 0) {
                                n11 = 4;
                            }
                            final int markerX = this.drawX + 4;
                            final int markerY = this.drawY + 8;
                            this.drawSpriteCentered(this.hudSprite, markerX, markerY + n11, 42);
                            // The mask keeps the needle index in 0..15, so the cosine lookup at
                            // n12 + 4 reaches at most entry 19.
                            int n12 = GameCanvas2.entityFrame[this.loopIndex] & 0xF;
                            int drawX = GameCanvas2.entityKind[this.loopIndex];
                            int n13 = 0 + GameCanvas2.entityX[this.loopIndex] + n11 - this.cameraY;
                            drawX = drawX * this.screenWidth >> 7;
                            n13 = n13 * this.screenHeight >> 7;
                            drawX += 7;
                            n13 -= 6;
                            // The needle is 17 px long. Index 0 gives dx 0 and dy 17, pointing
                            // straight up because dy is subtracted. Index 4 gives dx 17 and dy 0,
                            // pointing right.
                            final int n14 = 17 * GameCanvas2.sineTable[n12] >> 8;
                            final int n15 = 17 * GameCanvas2.sineTable[n12 + 4] >> 8;
                            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            this.graphics.setColor(132, 132, 132);
                            // The two grey lines, offset one pixel right and one down, form a
                            // shadow under the light needle drawn last.
                            this.graphics.drawLine(drawX + 1, n13, drawX + 1 + n14, n13 - n15);
                            this.graphics.drawLine(drawX, n13 + 1, drawX + n14, n13 + 1 - n15);
                            this.graphics.setColor(214, 214, 214);
                            this.graphics.drawLine(drawX, n13, drawX + n14, n13 - n15);

                            int n16 = 40;
                            // Values above 15 keep the same angle (only the low four bits count)
                            // but make the tip sprite blink.
                            if (GameCanvas2.entityFrame[this.loopIndex] > 15 && (this.animTick & 0x4) == 0x0) {
                                n16 = 41;
                            }
                            this.drawSpriteAt(this.hudSprite, drawX + n14 - 4, n13 - n15 - 5, n16);
                            break;
                        case 20:
                            if (this.hurtTimer > 0) {
                                this.drawY += 4;
                            }
                            if (this.attackCooldown == 0 || (this.animTick & 0x2) == 0x0) {
                                if (this.characterType == 5) {
                                    this.drawSpriteCenteredX(this.characterSprite, this.drawX, this.drawY, 81);
                                } else {
                                    this.drawSpriteCenteredX(this.cellSprite, this.drawX, this.drawY, 76 + this.characterType);
                                }
                            } else {
                                this.drawSpriteCenteredX(this.cellSprite, this.drawX, this.drawY, 92 + this.characterType);
                            }
                            // Type 3 draws two vertical markers 14 px either side. Types 4 and 5
                            // add a second marker using the boost size.
                            if (this.characterType == 3) {
                                this.drawSelectionMarker(this.drawX - 14, this.drawY + 10, this.drawX - 14, this.drawY + 10 + this.carHeight, 0);
                                this.drawSelectionMarker(this.drawX + 14, this.drawY + 10, this.drawX + 14, this.drawY + 10 + this.boostHeight, 0);
                            } else {
                                this.drawSelectionMarker(this.drawX, this.drawY + 10, this.drawX + this.carWidth, this.drawY + 10 + this.carHeight, 0);
                                if (this.characterType >= 4) {
                                    this.drawSelectionMarker(this.drawX, this.drawY + 10, this.drawX + this.boostWidth, this.drawY + 10 + this.boostHeight, 1);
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
                    if (this.fireCounter < -13) {
                        this.iconId = 16;
                    } else {
                        if (this.fireCounter > 3) {
                            this.iconId = 18;
                        } else {
                            this.iconOffsetY = -2;
                            // Valid only for fireCounter in -13..3. The offset is then 0..16, and
                            // the frames cycle through 20, 22 and 24. For example, -10 gives 20.
                            this.iconId = 20 + ((this.fireCounter - -13) % 3 << 1);
                            // The overlay frames are 30..33, and only while the counter is below
                            // 0.
                            if (this.grounded != 0 && this.fireCounter < 0) {
                                this.secondIconId = 30 + (this.fireCounter - -13) % 4;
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
                // In state 6 the player is pinned to the chased entity's drawn x plus a fixed
                // offset.
                this.playerX = GameCanvas2.entityKind[this.chaseIndex] + GameCanvas2.entityFrame[this.chaseIndex] + this.chaseBaseX;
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

        // Boosting uses the next sprite frame after whichever one was chosen above.
        if (this.boostTimer > 0) {
            ++this.iconId;
        }
        // A nonzero hintShown makes the player blink by skipping odd ticks.
        if (this.hintShown == 0 || (this.animTick & 0x1) == 0x0) {
            this.drawSpriteCentered(this.hudSprite, this.playerX, this.playerY - this.cameraY + this.iconOffsetY + 1, this.iconId);
            if (this.secondIconId >= 0) {
                if (this.boostTimer > 0) {
                    // Moves overlay frames 30..33 to their boost variants 98..101.
                    this.drawSpriteCentered(this.hudSprite, this.playerX, this.playerY - this.cameraY, this.secondIconId + 98 - 30);
                } else {
                    this.drawSpriteCentered(this.hudSprite, this.playerX, this.playerY - this.cameraY, this.secondIconId);
                }
            }
        }
        // Queued icons are drawn after the player so they appear in front.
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
            // Bar centred horizontally. The red fill is 110 * energy / 256, so energy 256 fills it
            // and 128 gives 55 px.
            this.graphics.fillRect(this.screenWidth - 112 >> 1, this.screenHeight - 7, 112, 6);
            this.graphics.setColor(255, 0, 0);
            this.graphics.fillRect(this.screenWidth - 110 >> 1, this.screenHeight - 6, 110 * this.energy >> 8, 4);
        }

        this.drawSpriteAt(this.cellSprite, 2, 2, 34);
        this.drawAlignedText(23, 2, "" + this.score, 0);

        // When cheat flag 5 is set, this icon blinks.
        if (GameCanvas2.cheatFlags[5] == 0 || (this.animTick & 0x2) == 0x0) {
            this.drawSpriteAt(this.hudSprite, 2, 22, 35);
        }
        this.drawAlignedText(31, 25, "" + this.coins, 0);
        // lastChoice goes up once each time the displayed total of seconds changes, not once per
        // frame.
        int n17 = this.elapsedSeconds + 60 * this.elapsedMinutes;
        if (n17 != GameCanvas2.frameMarker) {
            GameCanvas2.frameMarker = n17;
            ++GameCanvas2.lastChoice;
        }
        // Only the last digit of the minutes is shown. Seconds always have two digits, so 1 min 5
        // s prints "1e05".
        this.drawAlignedText(2, 2, "" + this.elapsedMinutes % 10 + "e" + this.elapsedSeconds / 10 + this.elapsedSeconds % 10, 2);

        this.drawAlignedText(2, 26, "" + this.bonusPoints, 2);

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        this.gaugeX = this.screenWidth - 6;
        this.gaugeY = 60;
        this.gaugeMaxHeight = 160;
        // The gauge fills in proportion to the scroll: cameraY equal to maxScroll gives the full
        // 160 px. maxScroll must not be 0 here either.
        this.gaugeHeight = this.gaugeMaxHeight * this.cameraY / this.maxScroll;
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(this.gaugeX - 1, this.gaugeY - 1, 4, this.gaugeMaxHeight + 2);
        this.graphics.setColor(255, 255, 0);
        this.graphics.fillRect(this.gaugeX, this.gaugeY, 2, this.gaugeMaxHeight);
        this.graphics.setColor(255, 0, 0);
        this.graphics.fillRect(this.gaugeX, this.gaugeY, 2, this.gaugeHeight);
        // The marker rides the end of the red fill.
        this.drawSpriteAt(this.cellSprite, this.gaugeX - 9, this.gaugeY + this.gaugeHeight - 5, 36);

        // linesDrawn and bestDistance are reset before drawStyledText, as at every other call in
        // this class.
        if (this.readyFlag != 0) {
            this.linesDrawn = 0;
            this.bestDistance = 9999;
            this.drawStyledText(0, this.screenHeight - 20, "" + this.cameraY, 1);
        }

        if (this.dying != 0 && GameCanvas2.gameMode == 1) {
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

            if (this.menuMode == 0) {
                // Other menuMode values leave the previous page size and a panel width of 0.
                this.menuPageSize = 4;
            }
            if (this.menuMode == 1) {
                this.menuPageSize = 8;
            }

            this.cursorY = 40;

            this.menuWidth = 0;
            if (this.menuMode == 0) {
                this.menuWidth = 118;
            }
            if (this.menuMode == 1) {
                this.menuWidth = 202;
            }
            this.drawPanel(this.menuWidth);

            // Up arrow while scrolled down. The down arrow below shows while lines remain past the
            // page.
            if (this.scrollOffset > 0) {
                this.drawSpriteClipped(this.bannerImage, this.screenWidth - 10 >> 1, this.cursorY + 24, 9, 5, 0, 0);
            }
            if (this.scrollOffset + this.menuPageSize <= this.lineIndex) {
                this.drawSpriteClipped(this.bannerImage, this.screenWidth - 10 >> 1, this.cursorY + this.menuWidth + 19, 9, 5, 0, 4);
            }
            this.drawTextLine(GameCanvas2.messages[5]);
            this.addSpacing();

            this.linesDrawn = 0;
            this.bestDistance = 9999;

            // Reads lines[scrollOffset + row], so scrollOffset + menuPageSize must stay within the
            // 50 entries.
            for (this.loopIndex = 0; this.loopIndex < this.menuPageSize; ++this.loopIndex) {
                this.drawStyledText(0, this.cursorY, this.lines[this.loopIndex + this.scrollOffset], 1);
                this.cursorY += 20;
            }
        }

        // The summary appears only in state 6 on lap index 2, which is also when the case 8 banner
        // stops drawing.
        if (this.moveState == 6 && this.lapIndex == 2) {
            this.drawSummary();
        }
    }
}
