import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that draws menus, text in three bitmap fonts, level lists and info screens from one
 * glyph sheet (groundSprite). Text positions are kept in cursorX/cursorY and offset by
 * cameraLeft/cameraTop.
 */
public final class GameCanvas2 extends GameCanvas {

    public static int lastChoice = -1;
    private static int lastKeyCode = -1;
    public static GameCanvas2 instance;
    private static Graphics activeGraphics;
    private static int frameTick;
    private static int gameMode = 0;
    private boolean paused = false;
    private boolean finished = false;
      
    public int menuIndex = 0;
      
    private static byte[] saveData = new byte[220];
    private DeviceImage mainSprite = null;
    private DeviceImage hudImage = null;
    
    private int loopIndex;
    private DeviceImage hudSprite;
    private DeviceImage auxSprite;
    private DeviceImage targetSprite;
    private DeviceImage homeSprite;
    private DeviceImage cursorSprite;
    private int screenWidth;
    private int screenHeight;
    private int animTick;
    private DeviceImage groundSprite;
    private int cursorY;
    private int cursorX;
    private DeviceImage emblem;
    private Graphics graphics;
    private static String mode;
    private int[] levelData;
    private int stage = 1;
    private static final byte[] spriteKinds = {
        0, 4, 0, 0, 0,
        0, 0, 0, 0, 1,
        1, 1, 1, 2, 2,
        2, 2, 2, 1, 2,
        2, 2, 2, 3, 3,
        3, 1
    };
      
    private int cameraLeft = 0;
    private int cameraTop = 0;
    private int textX;
    private int[] glyphOffsets = new int[55];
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
      
      
    private int scrollOffset;
      private int menuPageSize;
    private int listIndex;
    private int actIndex;
    private int gridRow;
      
    private int cursorState;
    private int lastIndex = -1;
    private static String[] messages;

      /**
       * serviceRepaints makes the requested paint finish before this returns. instance must be set
       * first.
       */
      public static void flushDisplay() {
          GameCanvas2.instance.repaint();
          GameCanvas2.instance.serviceRepaints();
      }

      private static DeviceImage createSprite(DeviceImage template, int imageId) {
          DeviceImage sprite;
          // Id 0 means no sprite and returns null. Other ids map from 0x10000, so id 1 gives
          // 0x10000.
          if (imageId == 0) return null;
          sprite = new DeviceImage(0x10000 + (imageId - 1));
          return sprite;
      }

      private void drawAlignedText(int x, int y, String text, int style) {
          int length = text.length();
          char[] chars = text.toCharArray();
          int totalWidth = 0;
          int i = 0;
          while (i < length) {
              // Width estimate: each code below 102 counts 14 px, 'I' and '!' 2 px less and a
              // space 8 px less, so "HI" is 26 px. Codes from 102 up are marks drawn over a glyph
              // and add nothing.
              if (chars[i] < 102) totalWidth += 14;
              if (chars[i] == 73) totalWidth -= 2;
              if (chars[i] == 33) totalWidth -= 2;
              if (chars[i] == 32) totalWidth -= 8;
              i++;
          }
          // Shift binds looser than minus, so this is (screenWidth - totalWidth) / 2. Style 1 and
          // 3 center with x as an offset, 2 right-aligns with x as the right margin, and 4 centers
          // on x.
          if (style == 1) x += this.screenWidth - totalWidth >> 1;
          if (style == 2) x = this.screenWidth - 1 - x - totalWidth;
          if (style == 3) x = (this.screenWidth - totalWidth >> 1) + x;
          if (style == 4) x -= totalWidth >> 1;
          int drawX = x + this.cameraLeft;
          int drawY = y + this.cameraTop;
          // textX keeps the on-screen start of the text; drawOption and drawLevelScreen place
          // icons relative to it.
          this.textX = drawX;
          // A newline splits the text into two centered lines drawn one below the other
          int j = 0;
          while (j < length) {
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
                  // Both halves are drawn centered at cursorY and the passed x, y and style are
                  // ignored. A newline in the second half is split again by the recursive call.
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
                      drawX -= 14;
                  }
                  if (ch == 102) this.drawSpriteClipped(this.groundSprite, drawX + 2, drawY - 6, 11, 6, 376, 118);
                  if (ch == 103) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 3, 9, 4, 376, 124);
                  if (ch == 104) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 6, 8, 6, 376, 128);
                  if (ch == 105) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 6, 7, 7, 376, 134);
                  if (ch == 106) this.drawSpriteClipped(this.groundSprite, drawX + 4, drawY - 6, 7, 7, 376, 141);
                  if (ch == 107) this.drawSpriteClipped(this.groundSprite, drawX + 5, drawY + 13, 6, 8, 376, 148);
              }
              // A space advances 6 px and 'I' 12 px, matching the width estimate above.
              if (ch == 32) drawX -= 8;
              if (ch != 107) drawX += 14;
              if (chars[j] == 73) drawX -= 2;
              j++;
          }
      }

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
                  // Codes from 65 up are shifted down 5 so the table skips those entries. Each
                  // glyph adds one unit of spacing and units are doubled to pixels: widths 3 and 4
                  // give (3+1+4+1)*2 = 18 px.
                  width += this.damageTable[code - 32];
                  width++;
              }
              i++;
          }
          return width << 1;
      }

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
                  width += this.damageTable[code - 32];
                  width++;
              }
              i++;
          }
          // A trailing space's own width is left out of the alignment width, though its one unit
          // of spacing stays.
          if (length > 1) {
              int last = length - 1;
              if (chars[last] == 32) {
                  width -= this.damageTable[0];
              }
          }
          int pixelWidth = width << 1;
          if (style == 1) x += this.screenWidth - pixelWidth >> 1;
          if (style == 2) x = this.screenWidth - 1 - x - pixelWidth;
          if (style == 3) x = (this.screenWidth - pixelWidth >> 1) + x;
          if (style == 4) x -= pixelWidth >> 1;
          int drawX = x + this.cameraLeft;
          // A global character budget: linesDrawn counts glyphs drawn across every call in a
          // frame, and once it reaches bestDistance the rest of the text is cut and bonusLocked is
          // set to 1. drawListScreen resets the count each frame and raises the limit by one, so
          // its text appears one character per frame; drawMenuList sets the limit to 9999 so whole
          // pages show at once.
          int drawY = y + this.cameraTop;
          int j = 0;
          while (j < length) {
              int code = chars[j];
              if (code < 102) {
                  // Stop once the character budget is used up
                  if (this.linesDrawn >= this.bestDistance) {
                      this.bonusLocked = 1;
                      return;
                  }
                  if (code >= 65) {
                      code -= 5;
                  }
                  charWidth = this.damageTable[code - 32] << 1;
                  if (code > 32) {
                      // Shadow first, then the glyph itself
                      this.graphics.setClip(drawX + 2, drawY + 2, charWidth, 0x10);
                      this.groundSprite.draw(this.graphics, drawX + 2 - (this.glyphOffsets[code - 42] << 1), drawY + 2 - 0x9F, 20);
                      this.graphics.setClip(drawX, drawY, charWidth, 0x10);
                      this.groundSprite.draw(this.graphics, drawX - (this.glyphOffsets[code - 42] << 1), drawY - 0x1E, 20);
                  }
                  charWidth += 2;
                  this.linesDrawn++;
              } else {
                  if (code == 107) {
                  } else {
                      // charWidth still holds the previous glyph's advance here, so the mark lands
                      // over that glyph. At the start of the text it is 0.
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

      private void drawCenteredText(String text) {
          int y = this.cursorY;
          int charWidth = 0;
          int length = text.length();
          char[] chars = text.toCharArray();
          int totalWidth = 0;
          int i = 0;
          while (i < length) {
              int code = chars[i];
              // These shifts fold several code ranges together so each character maps to one entry
              // of spriteWidths, with a 1 px gap after each glyph.
              if (code < 102) {
                  if (code >= 95) code -= 4;
                  if (code >= 65) code -= 7;
                  if (code >= 48) code -= 4;
                  if (code >= 43) code -= 10;
                  totalWidth += GameCanvas.spriteWidths[code - 32];
                  totalWidth++;
              }
              i++;
          }
          this.cursorX = this.screenWidth - totalWidth >> 1;
          i = 0;
          while (i < length) {
              int code = chars[i];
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
                  charWidth = GameCanvas.spriteWidths[code - 32];
                  if (code > 32) {
                      this.graphics.setClip(this.cursorX, y, charWidth, 22);
                      this.groundSprite.draw(this.graphics, this.cursorX - GameCanvas.spriteOffsets[code - 33], y - glyphY, 20);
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

      private void clearScreen(int red, int green, int blue) {
          this.graphics.setColor(red, green, blue);
          // The clip is reset first because text drawing leaves a small glyph clip behind.
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }

      private void beginScreen(int style) {
          this.animTick++;
          this.clearScreen(0x42, 0x96, 0xfd);
          if (style == 1) {
              this.mainSprite.draw(this.graphics, this.screenWidth >> 1, this.screenHeight >> 1, 3);
              this.cursorY = 10;
          }
          // Whatever the style, drawing starts with cursorY at 40.
          this.cursorY = 10;
          this.cursorY += 30;
      }

      private void drawProgressBar(int width) {
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.graphics.setColor(0, 0, 100);
          // The frame is 112x4 around the center and the inner track 110x2, so width should be
          // 0..110 for the fill to stay inside.
          this.graphics.fillRect((this.screenWidth >> 1) - 55, this.screenHeight - 5, 112, 4);
          this.graphics.setColor(63, 40, 127);
          this.graphics.fillRect((this.screenWidth >> 1) - 54, this.screenHeight - 4, 110, 2);
          this.graphics.setColor(239, 144, 16);
          this.graphics.fillRect((this.screenWidth >> 1) - 54, this.screenHeight - 4, width, 2);
      }

      private void drawOption(boolean selected, String text) {
          this.pendingStyle = 0;
          if (selected) {
              this.drawAlignedText(0, this.cursorY, text, 1);
              int frame = this.flashTimer;
              // The marker cycles through frames 113..116. frameTable holds 4 ints per frame, and
              // the first is used to center the marker left of the text.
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

      private void drawPanel(int contentH) {
          // The vertical position is computed from menuWidth before it is replaced by contentH, so
          // it follows the value menuWidth held on entry, not this call's height.
          this.cursorY = this.screenHeight - 14 - this.menuWidth >> 1;
          this.menuWidth = contentH;
          int panelX = 2 + this.cameraLeft;
          int panelY = this.cameraTop + this.cursorY;
          panelY -= 6;
          int contentWidth = this.screenWidth - 4 - 10;
          // Body height is contentH - 30, e.g. 198 gives 168: one full 104 px border piece plus a
          // 64 px piece.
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

      private void drawListScreen() {
          this.beginScreen(0);
          this.animTick++;
          this.panelTop = 140;
          this.cursorY = this.panelTop + 11;
          // Each stage uses 5 ints of levelData; the first three pick the sprite kind for each
          // corner sprite, and 0 draws nothing.
          int levelOffset = this.stage;
          levelOffset *= 5;
          this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          this.drawCornerSprite(this.targetSprite, this.levelData[levelOffset]);
          this.drawCornerSprite(this.homeSprite, this.levelData[levelOffset + 1]);
          this.drawCornerSprite(this.cursorSprite, this.levelData[levelOffset + 2]);
          this.panelBodyHeight = this.screenHeight - this.panelTop;
          this.graphics.setColor(16, 52, 123);
          this.graphics.fillRect(0, this.panelTop, this.screenWidth, this.panelBodyHeight);
          this.panelBodyHeight -= 24;
          // Each list line takes 20 px. For example, a 208 px screen gives a 68 px body, 44 after
          // the 24 px trim, so (44 - 22) / 20 = 1 line per page.
          this.menuPageSize = (this.panelBodyHeight - 22) / 20;
          this.graphics.setColor(0xff, 0x9b, 0);
          this.graphics.fillRect(1, this.panelTop + 1, this.screenWidth - 2, this.panelBodyHeight - 2);
          this.drawBorder(1, this.panelTop + 1, this.screenWidth - 2, this.panelBodyHeight - 2, 255, 255, 150, 209, 125, 0);
          this.drawBorder(7, this.panelTop + 1 + 6, this.screenWidth - 2 - 12, this.panelBodyHeight - 2 - 12, 209, 125, 0, 255, 255, 150);
          // Blinking scroll arrows
          if ((this.animTick & 4) == 0) {
              if (this.scrollOffset > 0) {
                  this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.panelTop + 1, 9, 5, 0, 0);
              }
              if (this.scrollOffset + this.menuPageSize <= this.lineIndex) {
                  this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.panelTop + this.panelBodyHeight - 6, 9, 5, 0, 4);
              }
          }
          // Restarting the glyph count each frame while bestDistance grows below reveals the page
          // one more character per frame until the cap of 9999.
          this.linesDrawn = 0;
          this.bonusLocked = 0;
          this.loopIndex = 0;
          while (this.loopIndex < this.menuPageSize) {
              // scrollOffset + menuPageSize must stay within the 50 entries of lines.
              this.drawStyledText(9, this.cursorY, this.lines[this.loopIndex + this.scrollOffset], 0);
              this.cursorY += 20;
              this.loopIndex++;
          }
          if (this.bestDistance < 9999) {
              this.bestDistance++;
          }
      }

      private void drawCornerSprite(DeviceImage sprite, int index) {
          if (index == 0) return;
          // Kinds place the sprite, in Graphics anchor terms, at the top-left corner, bottom-left
          // or bottom-right on the panel top, centered above the panel, or centered on the screen.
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

      private void drawLevelScreen() {
          this.beginScreen(1);
          this.cursorY = 30;
          this.drawPanel(198);
          this.drawTextLine(messages[54]);
          this.addSpacing();
          if ((this.animTick & 4) == 0) {
              this.cursorX += this.cameraLeft;
              if (this.gridRow > 0) {
                  this.drawSpriteClipped(this.groundSprite, this.cameraLeft + (this.screenWidth - 10 >> 1), this.cameraTop + this.cursorY - 6, 9, 5, 0, 0);
              }
              // saveData holds one byte per act from offset 10, three per row. A down arrow needs
              // the same act in the next row to be nonzero, and a right arrow needs the next act
              // in this row to be nonzero.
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
              int entry = this.gridRow * 9 + this.actIndex * 3 + i;
              // The last selected entry blinks
              if (this.lastIndex != entry || (this.animTick & 4) == 0) {
                  int value = readPackedValue(this.actIndex + this.gridRow * 3, i);
                  if (value < 0) {
                      value = -value;
                  }
                  // The five leading spaces leave room to the left of the number for the 22 px
                  // icon drawn at textX.
                  actLabel = new StringBuffer().append("     ").append(value).toString();
                  this.drawAlignedText(0, this.cursorY, actLabel, 1);
                  this.drawSpriteClipped(this.groundSprite, this.textX, this.cursorY + this.cameraTop - 4, 0x16, 0x16, 168 + i * 0x16, 136);
              }
              this.cursorY += 24;
              i++;
          }
      }

      private void drawMenuList() {
          this.menuWidth = 0;
          // Mode 33 draws the list with no panel or title and uses more of the screen height.
          if (gameMode == 33) {
              this.beginScreen(0);
              this.menuWidth = this.screenHeight - 10;
          } else {
              this.beginScreen(1);
              this.menuWidth = this.screenHeight - 40;
          }
          this.cursorY = 20;
          this.menuWidth -= 23;
          // The list height is capped at 205 px. A 208 px screen outside mode 33 gives 145, so
          // (145 - 35) / 20 = 5 lines per page.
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
                      if (this.scrollOffset > 0) {
                          this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.cursorY - 6, 9, 5, 0, 0);
                      }
                      if (this.scrollOffset + this.menuPageSize <= this.lineIndex) {
                          this.drawSpriteClipped(this.groundSprite, this.screenWidth - 10 >> 1, this.cursorY + this.menuWidth - 11, 9, 5, 0, 4);
                      }
                  }
              }
          }
          this.cursorY += 6;
          this.linesDrawn = 0;
          this.bestDistance = 9999;
          this.loopIndex = 0;
          while (true) {
              if (this.loopIndex >= this.menuPageSize) {
                  break;
              }
              this.drawStyledText(30, this.cursorY, this.lines[this.loopIndex + this.scrollOffset], 0);
              this.cursorY += 20;
              this.loopIndex++;
          }
      }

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
                  // In this layout an entry equal to "60" is drawn as the number 60 where it
                  // appears. The other layout always draws 60 first and skips such entries.
                  if (info[i].equals("60")) {
                      this.drawTextLine(new StringBuffer().append("").append(60).toString());
                  } else {
                      this.drawTextLine(info[i]);
                  }
                  i++;
              }
              return;
          }
          this.beginScreen(1);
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
              // Line too wide: draw up to the last break and continue after it
              if (current.length() * 14 > getWidth() - 10) {
                  i = breakIndex;
                  this.drawTextLine(lastWord);
                  current = "";
                  lastWord = "";
              }
          }
          this.drawTextLine(current);
      }

      /**
       * The first color draws the top and left edges and the second the bottom and right, just
       * outside the rectangle. Swapping the colors turns a raised edge into a sunken one.
       */
      private void drawBorder(int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2) {
          this.graphics.setColor(r1, g1, b1);
          this.graphics.drawLine(x, y - 1, x + w - 1, y - 1);
          this.graphics.drawLine(x - 1, y, x - 1, y + h - 1);
          this.graphics.setColor(r2, g2, b2);
          this.graphics.drawLine(x, y + h, x + w - 1, y + h);
          this.graphics.drawLine(x + w, y, x + w, y + h - 1);
      }

      
}
