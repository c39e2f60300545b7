import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends GameCanvas {
	public static int lastChoice = -1;
	private static int frameMarker = -1;
	public static GameCanvas2 instance;
	private static Graphics activeGraphics;
	private static DeviceImage backdrop = new DeviceImage();
	private static Graphics bufferGraphics;
	private static int langIndex;
	/**
	 * Menu cursor per screen, indexed by mode number, so its size must exceed the highest mode
	 * that uses a menu.
	 */
	private static byte[] slotValues = new byte[34];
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
	private int keyAux4 = 0;
	private int keyJumpLeft = 0;
	private int keyJump = 0;
	private int keyJumpRight = 0;
	private int keyAux5 = 0;
	private boolean jumpAllowed = true;
	private int repeatArmed = 0;
	private static int gameMode = 0;
	private boolean paused = false;
	private boolean finished = false;
	public int engineState = 3;
	private int phase = 1;
	private int keyDelay;
	public int soundMode = 1;
	public int toggleSetting = 0;
	public Alert alert = null;
	/**
	 * Byte 0 is the sound mode, 1 the toggle, 3 the language, 5 a flag set after level 17, and 10
	 * to 30 the level states.
	 */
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
	private DeviceImage hudSprite;
	private DeviceImage auxSprite;
	private DeviceImage iconSpriteB;
	private DeviceImage iconSpriteC;
	private DeviceImage reelLeft;
	private DeviceImage reelMid;
	private DeviceImage reelRight;
	private DeviceImage characterSprite;
	private DeviceImage cellSprite;
	private int relativeY;
	private int screenWidth;
	private int screenHeight;
	private int animTick;
	private DeviceImage bannerImage;
	/**
	 * X positions are signed bytes. The player is clamped to 0..127, and compound additions on
	 * these bytes wrap past 127 without error.
	 */
	private static byte[] entityX = new byte[354];
	private static int[] entityY = new int[354];
	private static byte[] entityState = new byte[355];
	private static byte[] entityDir = new byte[354];
	private static int[] entityOffset = new int[354];
	private static int[] entityTimer = new int[354];
	private int startedLevel;
	private int textY;
	private int scanIndex;
	private static final int[] debugFlags = {0, 0, 0, 0, 0, 0};
	private int menuChoice;
	private int subSecond;
	private int elapsedMinutes;
	private int elapsedSeconds;
	private static short[] levelRows = new short[21];
	private static short[] levelOffsets = new short[21];
	private boolean firstRender = true;
	private static DeviceImage brandImage = new DeviceImage();
	private int brandIndex = 0;
	/**
	 * The first brand image is loaded once 2000 ms have passed since the canvas was created.
	 */
	private long lastSplashTime = System.currentTimeMillis();
	private boolean splashRunning = true;
	private boolean brandFailed = false;
	private DeviceImage emblem;
	boolean inputConsumed = false;
	private int savedMode;
	private int savedEngineState;
	private int savedLeftKey;
	private int savedRightKey;
	private static int savedSound;
	int leftSoftKey;
	int rightSoftKey;
	private int gameStarted = 0;
	private Graphics graphics;
	private int shakeAmountX = 0;
	private int cooldown;
	private int hintActive;
	private int markerType;
	private int lapIndex;
	private int stageVariant;
	private int characterType;
	private int playerX;
	private int playerY;
	private int velocityX;
	private int facing;
	private int moveState;
	private int landTimer = 0;
	private int jumpFlag;
	private int moveStarted;
	private int airborneFlag;
	private int velocityY;
	private int cameraY;
	private int launchTimer;
	private int rings;
	private int lives;
	private int bonusPoints;
	private int nextLifeAt;
	private int bannerTimer;
	private String bannerText;
	private int boostMeter;
	private int boostReady;
	private int levelIndex = 0;
	private int selCol = 0;
	private int highlightRow = 0;
	private int bonusFlag;
	private int resumeX;
	private int resumeY;
	private int resumeSeconds;
	private int resumeMinutes;
	private int resumeSubTick;
	private int bossHitCooldown;
	private int bossHealth;
	private int bossShake;
	private int attackPhase;
	private int bossStepTimer;
	private int bossStep;
	private int armX1;
	private int armY1;
	private int armX2;
	private int armY2;
	private int bossAngle;
	private int bossAngleSpeed;
	private int bossRadius;
	private int bossFall;
	private int bossFallSpeed;
	private int bossX;
	private int bossY;
	public int soundRequest = 0;
	private int endState;
	private int endTimer;
	private byte[] currentLayout;
	/**
	 * These three hit box tables are indexed by characterType and need six entries.
	 */
	private static final int[] hitMinY = {0, 0, 0, 0, 0, 0};
	private static final int[] hitMaxY = {26, 21, 24, 26, 21, 24};
	private static final int[] hitHalfX = {7, 9, 11, 7, 8, 7};
	/**
	 * The starting path step for each zone, indexed by markerType 0 to 6.
	 */
	private static final int[] attackSequence = {1, 12, 8, 19, 71, 79, 79};
	private int soundSupport = 3;
	private static String langFile;
	private static String modeSetting;
	private static String linkUrl;
	public static String demoMode;
	private static String mode;
	private static String demoUrl;
	private int hasOptionA = 0;
	private int hasOptionB = 0;
	private int softKeysSwapped = 0;
	private int[] levelData;
	private int stage = 1;
	private int scrollX = 0;
	private int scrollY = 0;
	private int cameraLeft = 0;
	private int cameraTop = 0;
	private static int[] iconIndexTable = {21, 9, 11, 10, 12, 14, 13, 7, 190, 192, 191};
	private static Image offscreenImage = null;
	private static Graphics offscreenGraphics = null;
	private int totalLines;
	private int revealTimer;
	private int revealedChars;
	private int revealing;
	private int flashTimer = 0;
	private int sparkleTimer;
	private int livesLeft;
	private int passIndex;
	private int neighbourIndex;
	private int perfectCount;
	private int selectedOption = 0;
	private int lineWidth;
	private int scrollLine;
	private int visibleLines;
	private int textTitleId;
	private int pauseReturnState;
	private int actIndex;
	private int gridRow;
	private static boolean leftSoftHeld = false;
	private static boolean pendingQuit = false;
	private static int demoPlayLimit = 2;
	private static int demoPlays = 0;
	private int allClearFlag = 0;
	private int maxLevelIndex = 0;
	private int messageShown;
	private int hintShown;
	private int newRecord;
	private int recordSlot = -1;
	private int ringsTally;
	private int timeBonus;
	private int entityKind;
	private int bossCursor;
	private int deltaX;
	private int deltaY;
	private int bossProgress;

	/**
	 * Runs one frame: the update for the current screen, then its drawing. A new engineState takes
	 * effect at the start of the next frame.
	 */
	public final void renderFrame(Graphics screen) {
		if (offscreenImage == null) {
			offscreenGraphics = (offscreenImage = Image.createImage(getWidth(), getHeight())).getGraphics();
		}
		activeGraphics = offscreenGraphics;
		Graphics frameGraphics = bufferGraphics;
		graphics = frameGraphics;
		// The & 0xFF keeps the timer in 0..255, so 0 steps to 255.
		flashTimer = (flashTimer - 1) & 0xFF;

		passIndex = 0;
		while (passIndex < 1) {
			stateChange: {
				// Entering a new screen clears held keys so a press does not carry into it.
				if (gameMode != engineState) {
					resetInput();
					if (gameMode == 23) {
						reelLeft = null;
						reelMid = null;
						reelRight = null;
						System.gc();
					}
					// phase 1 marks a screen's first frame and triggers its one-time setup.
					// keyDelay ignores input for 10 frames.
					gameMode = engineState;
					phase = 1;
					keyDelay = 10;
					System.gc();
					// Cases that break to gameGraphics load zone graphics, the rest load the menu
					// set. Cases 5, 10, 11, 12, 19, 20 and 22 manage their own images and skip
					// both.
					gameGraphics: {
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
								hudImage = new DeviceImage(65577);
								paused = false;
								finished = false;
								break stateChange;
							case 10:
							case 11:
							case 19:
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
									// Each stage owns five levelData entries: three reel sprite
									// ids, a message index (-1 for a blank page) and the action
									// run when its text ends. Stage 14, for example, uses entries
									// 70 to 74.
									int scriptIndex = stage * 5;
									reelLeft = createSprite(reelLeft, levelData[scriptIndex]);
									reelMid = createSprite(reelMid, levelData[scriptIndex + 1]);
									reelRight = createSprite(reelRight, levelData[scriptIndex + 2]);
									paused = false;
									finished = false;
									break stateChange;
								}
							case 24:
								// Clearing finished forces the zone graphics to reload on the
								// results screen.
								finished = false;
								break gameGraphics;
							case 31:
							case 32:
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
						// Zone images are chosen by characterType, 0 to 5. Each zone has three
						// consecutive ids starting at 65562 + 3 * characterType.
						characterSprite = new DeviceImage(65568 + characterType);
						cellSprite = new DeviceImage(65573);
						hudSprite = new DeviceImage(65575);
						auxSprite = new DeviceImage(65563 + characterType * 3);
						iconSpriteB = new DeviceImage(65564 + characterType * 3);
						iconSpriteC = new DeviceImage(65562 + characterType * 3);
						finished = true;
					}
					paused = false;
				}
			}
			if (gameMode == 1) {
				if (phase == 1) {
					phase = 0;
					setSoftKeys(0, 4);
					keyDelay = 5;
					soundRequest = 107 + characterType;
				}
				if (cooldown > 0) {
					cooldown--;
				}
				// Per-frame update of every active entity
				loopIndex = 0;
				while (loopIndex < activeEntityCount) {
					entityKind = entityState[loopIndex];
					if (entityKind > -1) {
						relativeY = entityY[loopIndex] - cameraY;
						switch (entityKind) {
							case 0:
								if (relativeY > 128 && relativeY < -16 || messageShown != 0) {
									break;
								}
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
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex] -= 2;
								}
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 5:
								if (relativeY > 128 && relativeY < -16 || entityTimer[loopIndex] <= 0) {
									break;
								}
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 12) {
									entityState[loopIndex] = -1;
								}
								break;
							case 6:
								if (relativeY > 128 && relativeY < -16 || entityTimer[loopIndex] <= 0) {
									break;
								}
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 36) {
									// Going back to 0 after 35 frames re-arms the spring, because
									// its collision only fires while the timer is 0.
									entityTimer[loopIndex] = 0;
								}
								break;
							case 7:
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex]--;
									if (entityTimer[loopIndex] == 0) {
										// A hit sets the timer to 1 in the collision pass, so on
										// the next frame this becomes effect 19 at its drawn
										// position (offset minus 9) and awards 2000.
										entityX[loopIndex] += entityOffset[loopIndex] - 9;
										soundRequest = 103;
										frameCount = 2;
										entityState[loopIndex] = 19;
										entityTimer[loopIndex] = 0;
										bonusPoints += 2000;
									}
									break;
								}
								if (entityDir[loopIndex] == 0) {
									entityOffset[loopIndex]++;
									if (entityOffset[loopIndex] == 48) {
										entityDir[loopIndex] = 1;
									}
									break;
								}
								entityOffset[loopIndex]--;
								if (entityOffset[loopIndex] == 0) {
									entityDir[loopIndex] = 0;
								}
								break;
							case 8:
								if (relativeY > 128 && relativeY < -16) {
									break;
								}
								if (lapIndex < 2) {
									if (endState == 1) {
										boostMeter += 32;
										// boostMeter starts at 128 when a level begins, so four
										// steps of 32 land exactly on 256 and set boostReady. A
										// start value or step that skips 256 would never set it.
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
								if (entityTimer[loopIndex] > 0) {
									entityTimer[loopIndex] -= 2;
								}
								if (entityDir[loopIndex] == 0) {
									entityOffset[loopIndex]++;
									if (entityOffset[loopIndex] == 48) {
										entityDir[loopIndex] = 1;
									}
								} else {
									entityOffset[loopIndex]--;
									if (entityOffset[loopIndex] == 0) {
										entityDir[loopIndex] = 0;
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
								entityY[loopIndex] -= 2;
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 6) {
									entityState[loopIndex] = -1;
								}
								break;
							case 13:
								if (entityDir[loopIndex] == 0) {
									entityOffset[loopIndex]++;
									if (entityOffset[loopIndex] == 48) {
										entityDir[loopIndex] = 1;
									}
								} else {
									entityOffset[loopIndex]--;
									if (entityOffset[loopIndex] == 0) {
										entityDir[loopIndex] = 0;
									}
								}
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
								if (entityTimer[loopIndex] > 0 && entityOffset[loopIndex] < 16) {
									entityOffset[loopIndex] += 2;
								}
								if (entityY[loopIndex] >= cameraY + 120) {
									entityState[loopIndex] = -1;
								}
								break;
							case 16:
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
								// For kinds 18 and 22, offset is the x speed and timer the y
								// speed, and the increment acts as gravity. A timer of -3 moves up
								// 3, 2 and 1 pixels, then the piece falls.
								entityX[loopIndex] += entityOffset[loopIndex];
								entityY[loopIndex] += entityTimer[loopIndex];
								entityTimer[loopIndex]++;
								if (entityY[loopIndex] >= cameraY + 128) {
									entityState[loopIndex] = -1;
								}
								break;
							case 19:
								entityTimer[loopIndex]++;
								if (entityTimer[loopIndex] == 8) {
									entityState[loopIndex] = -1;
								}
								break;
							case 20:
								// Boss movement and attack pattern
								if (messageShown == 0) {
									if (bossShake > 0) {
										bossShake--;
									}
									if (bossHitCooldown > 0) {
										bossHitCooldown--;
									}
									switch (attackPhase) {
										case 0:
											bossStep = attackSequence[markerType];
											// bossPath holds five ints per step: x speed, y speed,
											// duration in frames, next step and arm pattern.
											bossStepTimer = bossPath[bossStep * 5 + 2];
											attackPhase = 1;
											armX1 = 0;
											armY1 = 5;
											armX2 = 0;
											armY2 = 5;
											bossAngle = 123;
											bossAngleSpeed = 11;
											bossRadius = 24;
											bossFall = 0;
											bossFallSpeed = 0;
											break;
										case 1:
											bossCursor = bossStep * 5;
											deltaX = bossPath[bossCursor];
											deltaY = bossPath[bossCursor + 1];
											bossStepTimer--;
											// bossProgress falls from 19 to 0 over a step; with a
											// 40-frame duration, timer 39 gives 19 and timer 1
											// gives 0. Movement is half speed near both ends
											// (outside 3..16) and one and a half times speed in
											// the middle (7..12).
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
											// bossX and bossY are kept at twice the entity
											// resolution. The start values 128 and -96 give 64 and
											// -48, the point where the boss entity is spawned.
											entityX[loopIndex] = (byte) (bossX >> 1);
											entityY[loopIndex] = bossY >> 1;
											if (bossStepTimer == 0) {
												bossStep = bossPath[bossCursor + 3];
												bossStepTimer = bossPath[bossStep * 5 + 2];
											}
											// bossCursor is reused here for the step's arm pattern
											// code. Codes 1 to 7 move the arms; any other value
											// leaves them where they are.
											bossCursor = bossPath[bossStep * 5 + 4];
											if (bossCursor == 1) {
												if (bossStepTimer < 40) {
													// Both formulas give 69 at timer 40. Over a 50-frame
													// step, armY1 grows from 5 to 69 in the first ten
													// frames and returns to 5 over the last forty.
													armY1 = 5 + (bossStepTimer << 6) / 40;
												} else {
													armY1 = 5 + (50 - bossStepTimer << 6) / 10;
												}
											}
											if (bossCursor == 2) {
												// The speed is pulled toward 128 every frame, so
												// bossAngle swings back and forth around 128.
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
												bossAngle += 4;
												setBossArm(bossAngle, 40);
												// Order matters: arm 2 keeps the position from the
												// first call, then arm 1 is recomputed 128 further
												// round.
												armX2 = armX1;
												armY2 = armY1;
												setBossArm(bossAngle + 128, 40);
											}
											if (bossCursor == 7) {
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
											bossStepTimer--;
											if (bossStepTimer == 0) {
												attackPhase = 3;
											}
											bossFallSpeed++;
											bossFall += bossFallSpeed;
											break;
										case 3:
											bossShake = 0;
											entityY[loopIndex]--;
											bossFallSpeed++;
											bossFall += bossFallSpeed;
											if (entityY[loopIndex] <= -32) {
												completeLevel();
												attackPhase = -1;
											}
											break;
										default:
											break;
									}
									// The check passes for 55 of the 256 byte values. Because % 16
									// can be negative, the x offset spans -24..6.
									if (bossHealth == 0 && (random.nextInt() & 0xff) > 200) {
										frameCount = 1;
										spawnEntity(entityX[loopIndex] + random.nextInt() % 16 - 9,
												entityY[loopIndex] + random.nextInt() % 8, 19, 0);
									}
									// Lower health passes this check more often and spawns more
									// puffs. At health 100, puffs come at 256, 224, 192, 160 and
									// 128, five in all.
									if ((random.nextInt() & 0xff) > bossHealth) {
										// passIndex is also the outer pass counter. This loop
										// leaves it at the largest multiple of 32 not above
										// bossHealth, which is 0 or more while bossHealth is not
										// negative, so the outer loop still ends after one pass.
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
						if (scrollLine + visibleLines <= totalLines) {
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
						if (debugFlags[4] != 0 && keyAux4 == 1) {
							completeLevel();
						}
						// Steering works only on the ground or while falling. It is blocked while
						// rising, while landTimer runs and while dying (moveState 5).
						if (moveState != 5 && (airborneFlag == 0 || velocityY > 0) && landTimer == 0) {
							if (keyLeft == 1 || keyJumpLeft == 1) {
								if (velocityX > 0) {
									velocityX = 0;
								} else {
									// Each left press doubles the speed and subtracts 4: 0, -4,
									// -12, clamped to -10. Friction below removes 1 per frame. X
									// moves by velocityX >> 1, so at most 5 pixels per frame.
									velocityX += velocityX - 4;
									if (velocityX < -10) {
										velocityX = -10;
									}
								}
								facing = 0;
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
								facing = 1;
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
								landPlayer();
								moveStarted = 1;
								break;
							case 1:
								// A jump is accepted only with velocityY in -6..8 and no jump or
								// airborne state already set. Gravity then adds 1 per frame up to
								// 7.
								if (velocityY >= -6 && velocityY <= 8 && jumpFlag == 0 && airborneFlag == 0 && jumpAllowed
										&& (keyJumpLeft == 1 || keyJump == 1 || keyJumpRight == 1 || firePressed == 1)) {
									firePressed = 0;
									keyJump = 0;
									jumpFlag = 1;
									velocityY = -6;
									// The diagonal jump keys clear jumpAllowed, so holding them
									// does not jump again. The plain jump key and fire leave it
									// set.
									if (keyJumpLeft == 1 || keyJumpRight == 1) {
										jumpAllowed = false;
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
									while (loopIndex < activeEntityCount) {
										entityKind = entityState[loopIndex];
										if (entityKind >= 0) {
											relativeY = entityY[loopIndex] - cameraY;
											if (relativeY <= 128 || relativeY >= -16) {
												deltaY = playerY - entityY[loopIndex];
												deltaX = playerX - entityX[loopIndex];
												switch (entityKind) {
													case 0:
													case 9:
														// The player lands only from above: feet 0..7 pixels
														// below the top, and deltaY - velocityY < 2 means
														// above it last frame. The x span is -6..29 from the
														// platform's moving left edge.
														if (deltaY - velocityY < 2 && deltaY >= 0 && deltaY < 8) {
															deltaX -= entityOffset[loopIndex];
															if (deltaX >= -6 && deltaX < 30) {
																playerY = entityY[loopIndex];
																// A kind 14 entity stored directly before a platform
																// acts as its checkpoint. Landing on the platform
																// records position and clock for a later resume, so
																// level data must keep each checkpoint just before
																// its platform.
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
																if (hitEntity(loopIndex)) {
																	entityTimer[loopIndex] = 4;
																	landPlayer();
																}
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
														// Rising into the underside, 12..19 pixels below,
														// hurts the player. The side comes from deltaX - 12.
														if (deltaY >= 12 && deltaY < 20) {
															deltaX -= entityOffset[loopIndex];
															if (deltaX >= 0 && deltaX < 20) {
																hurtPlayer(deltaX - 12);
															}
														}
														break;
													case 3:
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
														if (velocityY >= 0 && deltaY - velocityY < 2 && deltaY >= 0
																&& deltaY < 8) {
															deltaX -= entityOffset[loopIndex];
															if (deltaX >= -6 && deltaX < 30) {
																playerY = entityY[loopIndex];
																if (hitEntity(loopIndex)) {
																	entityTimer[loopIndex] = 8;
																	landPlayer();
																	jumpFlag = 0;
																	// A spring gives -13, about twice the -6 of a normal
																	// jump.
																	velocityY = -13;
																}
															}
														}
														break;
													case 5:
														if (entityTimer[loopIndex] == 0 && deltaY >= 0 && deltaY < 14
																&& deltaX > -18 && deltaX < 18) {
															entityTimer[loopIndex] = 1;
															bouncePlayer(deltaX);
														}
														break;
													case 6:
														if (entityTimer[loopIndex] == 0 && velocityY <= 0 && deltaY >= 0
																&& deltaY < 14 && deltaX > -18 && deltaX < 18) {
															moveState = 1;
															jumpFlag = 0;
															airborneFlag = 0;
															// The launcher fires only while the player is not
															// falling and throws upward at -19.
															velocityY = -19;
															entityTimer[loopIndex] = 1;
															bouncePlayer(deltaX);
														}
														break;
													case 7:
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
															if (lapIndex < 2) {
																if (deltaY > -16 && deltaY < 8) {
																	completeLevel();
																}
																break;
															}
															if (deltaY >= -16 && deltaY < 8) {
																entityTimer[loopIndex] = 1;
																moveState = 2;
																// Widening the count to all 354 slots makes every
																// slot update during the launch and the boss fight.
																// 53 frames at 4 pixels lifts the player 212 pixels.
																activeEntityCount = 354;
																launchTimer = 53;
															}
														}
														break;
													case 20:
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
																	frameCount = 2;
																	spawnEntity(playerX - (deltaX >> 1) - 8,
																			playerY - (deltaY >> 1) - 8, 19, 0);
																	// The piece count uses bossHealth before this hit is
																	// subtracted: one piece at 256, seven at 64.
																	for (int burst = 256; burst >= bossHealth; burst -= 32) {
																		spawnEntity(playerX, playerY, 22, random.nextInt() & 3);
																		if (lastSpawned != -1) {
																			// nextInt() % n keeps the sign of nextInt(), so x
																			// speed is -4..4. The vertical value is made
																			// non-negative and stored negated, so debris always
																			// starts moving up at 0 to 8.
																			int speedX = random.nextInt() % 5;
																			entityOffset[lastSpawned] = speedX;
																			int speedY = random.nextInt() % 9;
																			if (speedY < 0) {
																				speedY = 0 - speedY;
																			}
																			entityTimer[lastSpawned] = -speedY;
																		}
																	}
																	soundRequest = 103;
																	// Health starts at 256. At 64 per hit the boss takes
																	// four hits, at 52 it takes five. A hit while
																	// jumpFlag is set deals 96 or 78, which needs three
																	// or four hits.
																	bossDamage = 64;
																	if (markerType == 1) {
																		bossDamage = 52;
																	}
																	if (markerType == 6) {
																		bossDamage = 52;
																	}
																	if (jumpFlag != 0) {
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
								spawnParticles(10);
								playerY -= 4;
								launchTimer--;
								if (launchTimer == 0) {
									moveState = 1;
									airborneFlag = 0;
									velocityY = 0;
									// The boss enters at 64, -48, with a random variant of 0 or 1.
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
								loopIndex = 0;
								// Rings are collected over all 354 slots here, with no camera
								// test.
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
								velocityX = 0;
								moveState = 4;
								landTimer = 1;
								break;
							case 4:
								moveState = 1;
								playerY -= 4;
								break;
							case 5:
								playerY += velocityY;
								velocityY++;
								if (velocityY > 7) {
									velocityY = 7;
								}
								break;
							default:
								break;
						}
						playerX += velocityX >> 1;
						if (playerX < 0) {
							playerX = 0;
						}
						if (playerX > 127) {
							playerX = 127;
						}
						// The camera only moves up. It keeps the player at least 56 pixels below
						// the view's top, and cameraY never goes below 0.
						if (playerY < cameraY + 56) {
							cameraY = playerY - 56;
						}
						if (cameraY < 0) {
							cameraY = 0;
						}
						// Falling 144 pixels below the camera top (16 past the band where entities
						// are freed) is a death. moveState 5 stops this from firing twice.
						if (playerY > cameraY + 144 && moveState != 5) {
							airborneFlag = 0;
							velocityY = -10;
							velocityX = 0;
							moveState = 5;
							playerY = cameraY + 144 - 1;
							killPlayer();
						}
					}
					if (debugFlags[1] == 0) {
						// The clock adds 2 per frame and a second ends when it passes 40, so one
						// second is 21 frames. At 9:59 it stops and the player is killed.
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
				// endState 1 leads to the results screen and endState 2 to the lost life screen,
				// each once endTimer runs out.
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
				// The item count must match the drawn menu. With demoMode "2" and modeSetting "1"
				// it is 6 + 0 + 1 + 1 = 8: link, play, option A, act select, options, help, about,
				// exit.
				cycleSlotValue(2, 6 + debugFlags[0] + hasOptionA + hasOptionB);
				if (menuChoice != -1) {
					soundRequest = 1;
				}
				if (demoMode.equals("1") && menuChoice == 0) {
					demoPlays++;
					resetState();
					engineState = 5;
				}
				if (demoMode.equals("2")) {
					if (menuChoice == 0) {
						GameCanvas.openLink(demoUrl);
					}
					if (menuChoice == 1) {
						demoPlays++;
						resetState();
						engineState = 5;
					}
				}
				// Item indexes shift by hasOptionA and hasOptionB. The drawing code works out the
				// same flags again, so both places must change together.
				if (hasOptionA == 1 && menuChoice == 0 + selectedOption) {
					lineWidth = screenWidth - 56;
					textTitleId = 203;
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
					textTitleId = 5;
					wrapText(messages[68]);
					engineState = 16;
				}
				if (menuChoice == 4 + hasOptionA + hasOptionB) {
					lineWidth = screenWidth - 56;
					textTitleId = 6;
					wrapText(messages[71]);
					engineState = 16;
				}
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
			if (gameMode == 3) {
				if (langFile.equals("lang.dat")) {
					langIndex = 1;
					saveData[3] = (byte) langIndex;
					saveProgress();
					engineState = 15;
					if (gameStarted == 0) {
						engineState = 17;
						// Without sound support the sound prompt is skipped.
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
						// Only the first step of a held key waits 5 frames. Once repeatArmed is
						// set, later steps run every frame.
						if (repeatArmed == 0) {
							repeatArmed = 1;
							keyDelay = 5;
						}
					}
					// saveData[10 + row * 3 + col] holds each level's state: 0 locked, otherwise
					// open, 2 with 50 or more rings. Seven rows give bytes 10 to 30. Moving down
					// checks +3 and moving right checks +1.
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
			if (gameMode == 5) {
				if (phase == 1) {
					soundRequest = 1;
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 2);
					bonusFlag = 0;
					selCol = levelIndex % 3;
					highlightRow = levelIndex / 3;
					int previousAllClear = allClearFlag;
					allClearFlag = 1;
					loopIndex = 0;
					while (loopIndex < 18) {
						// All 18 regular levels must be marked 2 to open row 6. The first time
						// this happens, the cursor jumps to level 18.
						if (saveData[loopIndex + 10] != 2) {
							allClearFlag = 0;
						}
						loopIndex++;
					}
					if (allClearFlag == 1 && previousAllClear == 0) {
						levelIndex = 18;
					}
				}
				if (allClearFlag == 1) {
					maxLevelIndex = 6;
				} else {
					maxLevelIndex = 5;
				}
				if (keyDelay == 0) {
					if (keyUp == 1) {
						if (highlightRow > 0) {
							highlightRow--;
						} else if (selCol == 2) {
							for (int row = maxLevelIndex; row >= 0; row--) {
								if (saveData[10 + row * 3 + 2] != 0) {
									highlightRow = row;
									// Setting row to 0 makes the loop decrement end it, so the
									// highest unlocked row wins.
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
						// Moving down goes to the same column of the next row if it is open, else
						// to a lower open column, else back to row 0.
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
						levelIndex = selCol + highlightRow * 3;
						markerType = levelIndex / 3;
						lapIndex = levelIndex - markerType * 3;
						characterType = markerType;
						stageVariant = lapIndex;
						// Row 6 reuses zone 5's character graphics, and zone 6 always plays
						// variant 1.
						if (characterType > 5) {
							characterType = 5;
						}
						if (markerType == 6) {
							stageVariant = 1;
						}
						engineState = 9;
						// Levels 0 and 18 open with story stages 1 and 82 instead of starting
						// play.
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
					bonusPoints = 0;
					rings = 0;
					// A life is added every 50 rings: nextLifeAt goes 50, 100, 150.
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
					// All slots are freed before loadMap fills them.
					loopIndex = 0;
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
						// cameraY = playerY - 120 puts the resumed player near the bottom of the
						// view.
						cameraY = playerY - 120;
						elapsedSeconds = resumeSeconds;
						elapsedMinutes = resumeMinutes;
						subSecond = resumeSubTick;
						// bonusFlag 2 resumes in the middle of the launch, so the launch sequence
						// is started again.
						if (bonusFlag == 2) {
							moveState = 2;
							activeEntityCount = 354;
							launchTimer = 53;
							spawnParticles(30);
						}
					}
					scanIndex = 0;
					while (scanIndex < 354) {
						scanIndex++;
					}
					attackPhase = -1;
				}
				if (phase < 6 && phase != 0) {
					phase++;
				}
				if (!firstRender && phase == 5) {
					soundRequest = 100;
					firstRender = true;
					phase = 0;
				}
				cycleSlotValue(9, 1);
				if (menuChoice == 0) {
					keyDelay = 5;
					engineState = 1;
				}
				if (keyBack == 1) {
					engineState = 5;
				}
			}
			if (gameMode == 6) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
					slotValues[6] = 0;
					// A copy of lives is taken because the lives-- on a choice would otherwise
					// change which panel is drawn.
					livesLeft = lives;
				}
				if (livesLeft == 0) {
					engineState = 35;
					// Setting gameMode too skips the transition block, so the game over screen
					// keeps the graphics already loaded.
					gameMode = 35;
				} else {
					handleFireSelect();
					if (menuChoice != -1) {
						// Any choice costs a life and replays through screen 9. bonusFlag is left
						// as it is, so a stored checkpoint is used.
						lives--;
						engineState = 9;
					}
				}
			}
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
					// gameMode is set along with engineState so the two match and the transition
					// block is skipped. That means no input reset, no phase restart and no
					// graphics reload when play resumes.
					gameMode = savedMode;
					engineState = savedEngineState;
					soundRequest = savedSound;
					setSoftKeys(savedLeftKey, savedRightKey);
				}
			}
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
			if (gameMode == 10) {
				if (phase == 1) {
					phase++;
					// 320 at 4 per frame lasts 80 frames, and the bar runs from 0 to 40. Screens
					// 11 and 19 carry it on from 40 to 75 and from 75 to 110.
					keyDelay = 320;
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

						// Offsets are running sums: [1] = 288, [2] = 612, [20] = 8184. dataOff is
						// a short and += narrows silently, so the total must stay under 32768.
						short dataOff = 0;
						for (int li = 0; li < 21; li++) {
							levelOffsets[li] = dataOff;
							dataOff += levelRows[li];
						}
						phase++;
					} else if (phase == 5) {
						// Any exception sets soundSupport to 0. That hides the sound options and
						// skips the sound prompt on first start.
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
					// All keys are cleared so the press that leaves the title does not also pick a
					// main menu item.
					if (keyUp == 1 || keyDown == 1 || keyLeft == 1 || keyRight == 1 || firePressed == 1 || keyBack == 1
							|| keyAux3 == 1 || keyAux4 == 1 || keyJumpLeft == 1 || keyJump == 1 || keyJumpRight == 1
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
						keyAux4 = 0;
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
			if (gameMode == 13) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 6);
					slotValues[13] = 0;
					soundRequest = -1;
					handleAction(2, 0, 0);
				}
				// soundOptions is the number of sound menu lines: one for support 1 or 2, two for
				// support 3. Later item indexes shift by it.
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
					// With two lives or fewer the whole run is reset; otherwise only the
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
				if (menuChoice == soundOptions + 2) {
					toggleSetting = 1 - toggleSetting;
					frameCount = 2;
					saveData[1] = (byte) toggleSetting;
					saveProgress();
					resetInput();
				}
				if (menuChoice == soundOptions + 2 + 1) {
					lineWidth = screenWidth - 56;
					textTitleId = 5;
					wrapText(messages[68]);
					engineState = 16;
				}
				if (menuChoice == soundOptions + 3 + 1) {
					engineState = 26;
				}
			}
			if (gameMode == 14) {
				if (phase == 1) {
					boolean newlyUnlocked = false;
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
					slotValues[14] = 0;
					// This opens the next level, at slot levelIndex + 11. levelIndex < 20 keeps
					// writes within bytes 10..30, and opening level 18 also needs 50 rings on
					// level 17.
					if (levelIndex < 20 && (levelIndex != 17 || rings >= 50) && saveData[levelIndex + 10 + 1] == 0) {
						saveData[levelIndex + 10 + 1] = 1;
						newlyUnlocked = true;
					}
					// 50 or more rings mark the level as 2.
					if (rings >= 50 && saveData[levelIndex + 10] != 2) {
						saveData[levelIndex + 10] = 2;
						newlyUnlocked = true;
					}
					ringsTally = 0;
					// The full bonus applies under two minutes. At 2:30 it is 12500 - 100 * 90 =
					// 3500, and it reaches 0 at 3:05.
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
					// Stored scores are compared by magnitude.
					if (slotScore < 0) {
						slotScore = 0 - slotScore;
					}
					newRecord = 1;
					// This is a top-three insertion: lower entries move down one place before the
					// new score is written.
					if (totalScore > slotScore) {
						writePackedValue(levelIndex, 2, readPackedValue(levelIndex, 1));
						writePackedValue(levelIndex, 1, readPackedValue(levelIndex, 0));
						writePackedValue(levelIndex, 0, totalScore);
						newlyUnlocked = true;
						// recordSlot is zone * 9 + act * 3 + rank. For example, zone 2, act 1,
						// second place gives 22.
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
								newRecord = 0;
							}
						}
					}
					// Zone 1, act 2 goes to screen 35 instead of continuing, and its result is not
					// saved.
					if (newlyUnlocked && (markerType != 1 || stageVariant != 2)) {
						saveProgress();
					}
				}
				cycleSlotValue(14, 2);
				if (menuChoice == 0) {
					engineState = 24;
				}
				if (menuChoice == 1) {
					if (!demoMode.equals("1") && !demoMode.equals("2")) {
						engineState = 5;
					} else {
						// With selCol at 3, levelIndex becomes the next row's first act. Row 1
						// with column 3 gives level 6.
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
					toggleSetting = 1 - toggleSetting;
					frameCount = 2;
					saveData[1] = (byte) toggleSetting;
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
							if (scrollLine + visibleLines <= totalLines) {
								scrollLine++;
							}
							keyDelay = 5;
						}
					}
				} else {
					keyDelay--;
				}
			}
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
							// Choosing on leads to mode 2 for support 2 or 3 and to mode 1 for
							// support 1.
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
					// The chosen sound mode is stored in saveData[0] and saved at once.
					saveData[0] = (byte) soundMode;
					saveProgress();
					if (!brandFailed) {
						engineState = 29;
					} else {
						engineState = 10;
					}
				}
			}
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
			if (gameMode == 20) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					soundRequest = 113;
					setSoftKeys(1, 0);
				}
				handleFireSelect();
				if (menuChoice != -1) {
					// Setting gameMode to 23 directly makes the next frame's transition start from
					// 23, which drops the three reel sprites before screen 12 is set up.
					gameMode = 23;
					engineState = 12;
				}
			}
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
					clearScores(1);
					resetProgress();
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
			if (gameMode == 22) {
				int scriptIndex = stage * 5;
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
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
							if (scrollLine + visibleLines <= totalLines) {
								scrollLine++;
							} else {
								gameMode = 23;
								// Actions: 0 moves to the next stage, -1 opens the main menu, -2
								// starts the level, -3 opens level select and -6 restarts at stage
								// 0 on screen 20. With any other value the same stage is shown
								// again.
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
							// A press while text is still appearing shows all of it at once.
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
						if (scrollLine + visibleLines <= totalLines) {
							scrollLine++;
						}
						keyDelay = 5;
					}
				} else {
					keyDelay--;
				}
			}
			if (gameMode == 24) {
				if (phase == 1) {
					keyDelay = 10;
					phase = 0;
					setSoftKeys(1, 0);
					soundRequest = 1;
					scrollY = screenHeight;
				}
				// The ring tally counts up one per frame, and the sparkle plays once when it
				// reaches 50.
				if (ringsTally < rings) {
					ringsTally++;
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
					// The first press finishes the ring count; the next press moves on.
					if (ringsTally < rings) {
						ringsTally = rings;
					} else {
						System.out.println(markerType + " " + stageVariant);
						if (markerType == 1 && stageVariant == 2) {
							engineState = 35;
							gameMode = 35;
						} else {
							engineState = 5;
							// The last act of each zone (2, 5, ..., 20) is followed by a story
							// stage.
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
							levelIndex++;
							// Without row 6 open, play wraps from 18 back to 0. With it open, play
							// stays in 18..20, and marking all three 2 plays stage 89.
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
						if (scrollLine + visibleLines <= totalLines) {
							scrollLine++;
						}
						keyDelay = 5;
					}
				} else {
					keyDelay--;
				}
			}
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
			if (gameMode == 29) {
				setSoftKeys(0, 0);
				if (splashRunning) {
					// A new /brandN.png is loaded every 2 seconds. The first load that fails ends
					// the splash and moves to screen 10.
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
							if (scrollLine + visibleLines <= totalLines) {
								scrollLine++;
							}
							keyDelay = 5;
						}
					} else {
						keyDelay--;
					}
				}
			}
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
							langFile.equals("1");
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
						if (scrollLine + visibleLines <= totalLines) {
							scrollLine++;
						}
						keyDelay = 5;
					}
				} else {
					keyDelay--;
				}
			}
			if (gameMode == 34) {
				if (leftSoftHeld) {
					leftSoftHeld = false;
					engineState = 17;
				}
			}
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

		// Drawing is shifted by the slide offsets, and both are zeroed afterwards so the soft key
		// labels are not shifted.
		cameraLeft = scrollX;
		cameraTop = scrollY;
		if (gameMode == 1) {
			paintScene();
		}
		if (gameMode == 2) {
			drawBackground(1);
			textY = 30;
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
			// The panel height is 36 plus 24 per item, using the same count as cycleSlotValue
			// above.
			drawPanel(36 + 24 * (6 + debugFlags[0] + hasOptionA + hasOptionB));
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
		if (gameMode == 9) {
			paintScene();
			textY = 96;
			drawCenteredText(messages[61 + markerType]);
			drawCenteredText(messages[34]);
			addSpacing();
			drawCenteredText(messages[44] + " " + (lapIndex + 1));
		}
		if (gameMode == 6) {
			paintScene();
			textY = 10;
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
			textY = 30;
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
		if (gameMode == 10) {
			if (introSprite != null) {
				clearScreen(255, 255, 255);
				introSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1, 3);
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
				// Bit 4 of animTick makes the prompt blink, four frames on and four off.
				if ((animTick & 4) == 0) {
					drawAlignedText(3, screenHeight * 80 / 100, messages[32], 1);
					drawAlignedText(3, screenHeight * 80 / 100 + 14, messages[33], 1);
				}
				shakeAmountX = 0;
				revealTimer = 0;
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
			textY = 30;
			int soundOptions = 0;
			if (soundSupport == 1 || soundSupport == 2) {
				soundOptions = 1;
			}
			if (soundSupport == 3) {
				soundOptions = 2;
			}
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
			if (toggleSetting == 0) {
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
			textY = 30;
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
			if (toggleSetting == 0) {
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
			textY = 30;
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
			textY = 30;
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
		if (gameMode == 24) {
			paintScene();
			cameraLeft = scrollX;
			cameraTop = scrollY;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			textY = 20;
			drawPanel(210);
			drawTextLine(messages[43]);
			addSpacing();
			drawTextLine(messages[61 + markerType]);
			drawTextLine(messages[34]);
			if (ringsTally >= 50) {
				int frame = 111;
				if (markerType == 6) {
					frame = 124;
				}
				drawSpriteAt(characterSprite, (screenWidth >> 1) + 40, textY - 1, frame);
				if (sparkleTimer > 0) {
					sparkleTimer--;
					drawSpriteAt(hudSprite, (screenWidth >> 1) + 40, textY - 4, 117);
				}
			} else {
				drawSpriteAt(hudSprite, cameraLeft + (screenWidth >> 1) + 40, cameraTop + textY - 1, 112);
				sparkleTimer = 0;
			}
			drawTextLine(messages[44] + " " + (lapIndex + 1));
			addSpacing();
			drawAlignedText(15, textY, messages[45], 0);
			drawAlignedText(15, textY, "" + bonusPoints, 2);
			textY += 24;
			drawSpriteAt(cellSprite, 15, cameraTop + textY - 2, 34);
			drawAlignedText(15, textY, "    " + ringsTally, 0);
			drawAlignedText(15, textY, "" + ringsTally + "00", 2);
			textY += 24;
			drawAlignedText(15, textY, messages[46], 0);
			drawAlignedText(15, textY, "" + timeBonus, 2);
			textY += 24;
			addSpacing();
			drawAlignedText(15, textY, messages[47], 0);
			drawAlignedText(15, textY, "" + (bonusPoints + ringsTally * 100 + timeBonus), 2);
		}
		if (gameMode == 26) {
			drawBackground(1);
			textY = 30;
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
			textY = 30;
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
				textY = 30;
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
		if (gameMode == 34) {
			drawMessageScreen(frameGraphics,
					replaceToken(messages[200], "%U", Integer.toString(demoPlayLimit - demoPlays + 1)), messages[199],
					messages[9], null);
		}
		if (gameMode == 35) {
			drawMessageScreen(frameGraphics, messages[201], messages[189], messages[192], messages[7]);
		}
		if (gameMode == 36) {
			drawMessageScreen(frameGraphics, messages[202], messages[189], messages[192], messages[7]);
		}

		// Slide-in offsets shrink by a third each frame, truncated toward zero: 120, 80, 53, 35,
		// 23, 15, 10, 6, 4, 2, 1, 0.
		scrollX = scrollX * 2 / 3;
		scrollY = scrollY * 2 / 3;
		cameraLeft = 0;
		cameraTop = 0;

		// Soft key labels: text for codes above 6, icons otherwise
		int leftKey = leftSoftKey;
		int rightKey = rightSoftKey;
		if (softKeysSwapped != 0) {
			leftKey = rightSoftKey;
			rightKey = leftSoftKey;
		}
		if (gameMode != 35) {
			// Codes above 6 are drawn as text through iconIndexTable, so only its entries 7 to 10
			// are read here. Codes 1 to 6 are icons.
			if (leftKey > 6) {
				drawAlignedText(1, screenHeight - 14 - 2, messages[iconIndexTable[leftKey]], 0);
			} else if (leftKey > 0) {
				// Icons are 26 by 22 tiles spaced 28 pixels apart on row 136 of bannerImage, so
				// code 3 is read from x 56.
				drawSpriteClipped(bannerImage, 1, screenHeight - 22 - 1, 26, 22, 28 * (leftKey - 1), 136);
			}
			if (rightKey > 6) {
				drawAlignedText(0, screenHeight - 14 - 2, messages[iconIndexTable[rightKey]], 2);
			} else if (rightKey > 0) {
				drawSpriteClipped(bannerImage, screenWidth - 26 - 1, screenHeight - 22 - 1, 26, 22, 28 * (rightKey - 1), 136);
			}
		}

		activeGraphics.setClip(0, 0, screenWidth, screenHeight);
		backdrop.draw(activeGraphics, 0, 0, 20);
		firstRender = false;
		super.paint(frameGraphics);
	}
}
