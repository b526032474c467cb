/*
 * Drives the whole game from one full-screen canvas. A worker thread started by start() runs a
 * fixed-rate loop: it updates the current state, paints at once through flushRepaint, then passes
 * the last key to handleKeyInput. The integer state selects both the update in run and the screen
 * drawn by renderState. The states seen here cover the logo sequence, a sound prompt, loading
 * screens, the title menu with its help, about and promo sub-screens, a confirm dialog, the game
 * and a pause screen. Key callbacks only record lastKey and keyHeld, and every reaction runs on
 * the loop thread. The Graphics given to paint is stored statically, and every drawing helper
 * draws through it.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Set at the start of each paint and used by all drawing helpers, so those helpers are meant to
   * run inside a paint pass.
   */
  public static Graphics graphics;
  /**
   * Face 0, style 0, size 8 are the system, plain and small constants of Font; wrapText measures
   * line widths with this same font.
   */
  public static Font font = Font.getFont(0, 0, 8);
  public Sword midlet;
  public BattleScreen view;
  public int reservedValue;
  public boolean quit = false;
  /**
   * True from a key press until the matching release; while it stays true, run handles the key
   * again every frame, which gives auto-repeat at the frame rate.
   */
  public static boolean keyHeld;
  public static boolean repaintRequested;
  /**
   * Key code of the last press, after keyPressed has remapped the digit keys; handleKeyInput and
   * the menu handlers compare against it.
   */
  public static int lastKey;
  private boolean soundOn = false;
  public SoundManager sound;
  public int tick = 0;
  public byte pageIndex = 0;
  public byte pageCount = 0;
  /**
   * One-shot draw gate for the help and about pages: they draw only while it is 0 and then set it
   * to 1, so anything that changes the page must reset it to 0.
   */
  public static byte drawLatch;
  public boolean hasSaveData;
  /**
   * One-shot frame delay: when positive, run sleeps this long instead of using frameDelay and then
   * clears it.
   */
  public static int sleepMs;
  public long frameStart = 0L;
  public long frameTime = 0L;
  private boolean repainting;
  /**
   * Loading percentage and, on the title screen, a frame counter; advanceProgress only ever raises
   * it, so callers reset it to 0 before starting a new bar.
   */
  public short progress = 9;
  public String message = "";
  private boolean introDone;
  private byte slideOffset = 0;
  /**
   * Selects both the per-frame update in run and the screen drawn by renderState; 98 is the pause
   * screen, and resumeState holds the value to return to.
   */
  public int state;
  public BattleSprite titleSprite;
  public byte resumeState = 0;
  public int frameDelay = 60;
  public StringBuffer[] textLines;
  /**
   * Serves as the logo timeline counter in drawLogo and as the auto-advance bar length in
   * drawPromo.
   */
  public int animFrame = 0;
  public Image logoImage;
  public Image sloganImage;
  public Image[] logoFrames;
  /**
   * Sub-screen of state 60: 0 menu, 3 help, 4 about, 6 info page, 7 promos.
   */
  private int subState;
  public Image[] promoImages;
  private String[][] promoTexts;
  public int promoIndex = 0;
  public int scrollX = 0;
  /**
   * Cycles from -3 to 3 and moves the two arrow images in drawPromo.
   */
  private byte bounce = 0;
  private String[] promoUrls = { "", "", "" };

  /**
   * Creates the view right away so that the pause, paint and key callbacks can use it before
   * initialize has run.
   */
  public MainCanvas(Sword app)
  {
    this.midlet = app;
    this.view = new BattleScreen(this);

    this.view.initEffectSlots();
  }

  /**
   * Loads all data, reads the save flag, loads the title sprites and hands the current Graphics to
   * GameView, raising the bar to 20 and then 60 along the way.
   */
  private void loadResources()
  {
    this.view.loadAllData();
    advanceProgress(20);
    // The flag is true only when the first int returned by this store operation is -1;
    // handleSelection uses it to skip the overwrite confirmation.
    this.hasSaveData = (this.view.recordStoreOp(2, null, 1)[0] == -1);
    advanceProgress(60);
    System.gc();
    initTitle();
    GameView.screenGraphics = graphics;
  }

  private final void createSound()
  {
    this.sound = new SoundManager();
  }

  public final void start()
  {
    new Thread(this).start();
  }

  /**
   * On pause, runs store operation 4 when a record store is open, then stops any playing sound.
   */
  public final void pause()
  {
    if ((this.view != null) && (this.view.recordStore != null))
      this.view.recordStoreOp(0, null, 4);
    if (null != this.sound)
      stopSound();
  }

  public static final void setSleep(int ms) {
    sleepMs = ms;
  }

  /**
   * Each pass records the start time, runs the per-state update, repaints, handles input, then
   * sleeps. Example: a frameDelay of 80 with a 30 ms frame sleeps 50 ms, while a pending sleepMs
   * of 110 sleeps 110 ms whatever the frame took.
   */
  public final void run()
  {
    try {
      while (!this.quit)
      {
        this.frameStart = System.currentTimeMillis();
        switch (this.state)
        {
        case 61:
          loadSteps();
          break;
        case 30:
          this.view.update();
          break;
        case 21:
          // The loading task runs in the background; once it sets view.cursorState to 3, the tip
          // screen switches to the game and starts map music.
          if (this.view.cursorState == 3) {
            this.state = 30;
            this.view.phase = -10;
            this.view.mapScene.playMapMusic();
            this.textLines = null;
          }
          break;
        case 98:
          // The pause screen only pauses the player; pressing '0' in handleKeyInput resumes it.
          if ((this.soundOn) && (this.sound != null) && (this.sound.isPlaying()))
            this.sound.pause();
          break;
        default:
          break;
        }
        flushRepaint();
        // Input is handled after the paint, so a key takes effect in the next frame's drawing.
        if ((keyHeld) || (repaintRequested))
          handleKeyInput();
        repaintRequested = false;
        this.frameTime = (System.currentTimeMillis() - this.frameStart);
        if (sleepMs > 0)
        {
          Thread.sleep(sleepMs);
          sleepMs = 0;
        }
        else if (this.frameTime < this.frameDelay)
        {
          Thread.sleep(this.frameDelay - this.frameTime);
        }
      }
    }
    catch (Exception e)
    {
      // Any exception ends the loop and leaves state 9999, which renderState does not draw.
      this.state = 9999;
      e.printStackTrace();
      flushRepaint();
    }
    // The loop exits only through quit or an exception; after an exception the app is destroyed
    // only if the last key was '0'.
    if ((this.quit) || (lastKey == 48))
      this.midlet.destroyApp(true);
  }

  /**
   * Runs the start-up load from 0 to 100 percent with a repaint at each step, then opens the main
   * menu.
   */
  public final void initialize()
  {
    advanceProgress(0);
    this.logoImage = null;
    loadResources();
    advanceProgress(90);
    createSound();
    advanceProgress(100);
    this.view.enterMainMenu();
  }

  /**
   * Repaints after each of the 20 steps; in state 61 the bar is drawn against a maximum of 20, so
   * the bar fills as the title sprites reload and the menu opens.
   */
  private void loadSteps()
  {
    this.progress = 0;
    for (byte b = 0; b <= 4; b++)
      advanceProgress(b);
    this.view.mapScene = null;
    System.gc();
    advanceProgress(5);
    initTitle();
    for (byte b = 6; b <= 9; b++)
      advanceProgress(b);
    System.gc();
    for (byte b = 10; b <= 13; b++)
      advanceProgress(b);
    this.view.enterMainMenu();
    for (byte b = 14; b < 20; b++)
      advanceProgress(b);
  }

  /**
   * Returns to the title menu; the single promo image loaded here is drawn in the bottom-right
   * corner of the menu.
   */
  public final void startIntro()
  {
    this.state = 60;
    this.subState = 0;
    drawLatch = 0;
    this.progress = 0;
    this.promoImages = new Image[1];
    this.promoImages[0] = loadImage("/tuijian/3.png");
  }

  /**
   * Raises the bar only upward and repaints at once, so loading steps on this thread become
   * visible without waiting for the loop.
   */
  public final void advanceProgress(int value)
  {
    if (this.progress < value) {
      this.progress = (short)value;
    }

    flushRepaint();
  }

  /**
   * repaint followed by serviceRepaints blocks until paint has run; the flag skips a nested
   * request made while one is being serviced.
   */
  public final void flushRepaint()
  {
    if (!this.repainting) {
      this.repainting = true;
      repaint();
      serviceRepaints();
    }

    this.repainting = false;
  }

  public final void fillScreen(int color)
  {
    graphics.setColor(color);
    graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * The clip is reset to the fixed 240x320 screen on every paint, because the helpers narrow it
   * and rely on getting the full screen back.
   */
  public final void paint(Graphics g)
  {
    graphics = g;
    DirectUtils.getDirectGraphics(g);
    g.setClip(0, 0, 240, 320);
    g.setFont(font);
    renderState();
  }

  private void renderState()
  {
    switch (this.state) {
    case 0:
      drawLogo();
      return;
    case 61:
      // State 61 draws the bar against a maximum of 20 to match the steps in loadSteps.
      fillScreen(13426904);
      this.view.drawStar(this.progress, 20);
      return;
    case 10:
      fillScreen(13426904);
      this.view.drawStar(this.progress, 100);
      // Every frame in state 10 adds 3 (capped at 100) and asks run for a 110 ms pause, so the bar
      // creeps regardless of actual loading progress.
      this.progress = (short)Math.min(this.progress + 3, 100);
      setSleep(110);
      return;
    case 21:
      fillScreen(13426904);
      // Tip screen shown while enterGame's task loads: a panel with the wrapped tip lines, plus a
      // bar that gains 1 every 90 ms frame.
      this.view.drawPanel(false, 10, 30, 220, 110);
      graphics.setColor(16773120);
      graphics.drawString("小提示:", 19, 35, 20);
      drawTextLines();
      this.view.drawStar(this.progress, 100);
      this.progress = (short)Math.min(this.progress + 1, 100);
      setSleep(90);
      return;
    case 30:
      this.view.paint(graphics);
      return;
    case 60:
      switch (this.subState) {
      case 0:
        drawMenuSlide(graphics);
        break;
      case 3:
        // Help and about pages draw only once per gate reset, leaving the previous frame on screen
        // until movePage or showNotify clears drawLatch.
        if (drawLatch == 0)
        {
          drawLatch = 1;
          drawFrame();
          drawPageFooter(graphics);
          this.view.drawSideBar();
        }
        break;
      case 4:
        if (drawLatch == 0)
        {
          drawLatch = 1;
          drawFrame();
          graphics.drawImage(loadImage("/data/ui/copyright.png"), 120, 4, 17);
          drawPageFooter(graphics);
          this.view.drawSideBar();
        }
        break;
      case 6:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        BattleScreen.drawStringAt(graphics, "更多精彩尽在", 120, 160, 33);
        BattleScreen.drawStringAt(graphics, "QQ游戏中心", 120, 160, 17);
        this.view.drawTopBar();
        this.view.drawSideBar();
        break;
      case 7:
        drawPromo();
        break;
      default:
        break;
      }
      return;
    case 9:
      fillScreen(0);
      // falls through to the dialog drawing
    case 20:
      // The dialog draws only while selectedIndex is non-negative; drawLogo sets it to 0 before
      // state 9, and enterGame sets it to -1.
      if (this.view.selectedIndex >= 0) {
        BattleScreen.screenGraphics = graphics;
        this.view.drawMultilinePopup(this.message);
        this.view.drawTopBar();
        this.view.drawSideBar();
        return;
      }
      break;
    case 98:
      BattleScreen.screenGraphics = graphics;
      drawFrame();
      graphics.setColor(16777157);
      graphics.drawString("游戏暂停", 120, 160, 33);
      BattleScreen.drawStringAt(graphics, "按0键返回游戏", 120, 164, 17);
      break;
    default:
      break;
    }
  }

  public final void drawTextLines()
  {
    if (this.textLines != null)
      for (int i = 0; i < this.textLines.length; i++) {
        this.view.drawOutlinedText(1, this.textLines[i].toString(), 16, 54 + i * 20, 20);
      }
  }

  /**
   * The background sprite frame is drawn twice, 232 pixels apart, inside a 232-pixel-wide clip, so
   * it scrolls seamlessly. Example: progress 300 gives j 68, which places the copies at x 188 and
   * x -44.
   */
  private void drawMenuSlide(Graphics g)
  {
    BattleScreen.screenGraphics = g;
    int j = this.progress % 232;
    fillScreen(0);
    g.setClip(4, 0, 232, 320);
    this.view.drawSprite(85, 5, 120 + j, 160, 0);
    this.view.drawSprite(85, 5, 120 + j - 240 + 8, 160, 0);
    this.view.drawSprite(85, 0, 120, 160, 0);
    // Before the first key only a blinking prompt shows; after it, the title sprite animates, and
    // when it finishes the two halves slide together and the menu label appears.
    if (this.introDone) {
      this.view.drawSprite(this.titleSprite.spriteId, ResourceTable.spriteAnims[this.titleSprite.spriteId][this.titleSprite.action][this.titleSprite.frame][0], 120, 160, 0);

      this.titleSprite.advance();
      if (this.titleSprite.isDone())
      {
        this.view.drawSprite(85, 6, 120, 160, 0);
        g.setClip(0, 0, 120, 320);
        this.view.drawSprite(85, 2, 114 + this.slideOffset, 160, 0);
        g.setClip(120, 0, 240, 320);
        this.view.drawSprite(85, 2, 126 - this.slideOffset, 160, 0);
        g.setClip(0, 0, 240, 320);
        // slideOffset shrinks by 10 a frame, for example 35, 25, 15, 5, 0; the label is drawn only
        // once it is at most 10.
        this.slideOffset = ((byte)Math.max(0, this.slideOffset - 10));
        // Frames 3 and 4 alternate every 4 frames, because progress % 8 / 4 is 0 or 1.
        this.view.drawSprite(85, 3 + this.progress % 8 / 4, 120, 160, 0);
        if (this.slideOffset <= 10)
          if (this.view.cursorCol == 2)
          {
            this.view.drawOutlinedText(4, new StringBuffer().append(this.view.menuLabels[this.view.cursorCol]).append(this.sound.soundLabel(this.soundOn)).toString(), 120, 307, 33);
          }
          else
          {
            this.view.drawOutlinedText(4, this.view.menuLabels[this.view.cursorCol], 120, 307, 33);
          }
      }
      g.drawImage(this.promoImages[0], 239, 319, 40);
    }
    else {
      g.setColor(15658734);
      // The prompt shows for 6 frames out of every 10, which makes it blink.
      if (this.progress % 10 < 6) {
        g.drawString("按5键继续", 120, 312, 33);
      }
    }
    this.progress = (short)(this.progress + 1);
  }

  /**
   * The first key only ends the intro, and further keys advance the title sprite until it is done;
   * only then are menu keys acted on.
   */
  private void handleSelection()
  {
    this.view.clearInputFlags();
    if (!this.introDone)
    {
      this.introDone = true;
      return;
    }
    if (!this.titleSprite.isDone())
    {
      this.titleSprite.update();

      return;
    }
    // Key 53 is '5'; -5 and -6 confirm as well. Cursor column 0 starts loading mode 2, and column
    // 1 either starts it or asks for confirmation first.
    if ((lastKey == -6) || (lastKey == 53) || (lastKey == -5)) {
      switch (this.view.cursorCol) {
      case 0:
        enterGame(2);
        break;
      case 1:
        stopSound();
        if (this.hasSaveData)
        {
          enterGame(2);
        }
        else
        {
          this.slideOffset = 0;
          flushRepaint();
          // State 20 reuses menuLabels for the yes/no choices; confirming there calls
          // enterGame(1).
          this.state = 20;

          String[] choices = { "是", "否" };
          this.message = "存储将消除，确定吗?";
          this.view.menuLabels = choices;
          this.view.selectedIndex = 0;
          flushRepaint();
        }
        break;
      case 2:
        toggleSound();
        break;
      case 3:
        this.subState = 3;
        this.view.help();
        this.pageIndex = 0;
        this.tick = 0;
        drawLatch = 0;
        break;
      case 4:
        drawLatch = 0;
        this.tick = 0;
        this.pageIndex = 0;
        this.subState = this.view.cursorCol;
        this.view.about();
        break;
      case 5:
        this.view.openBattleMenu(false);
        break;
      case 6:
        this.subState = 6;
        break;
      case 7:
        this.quit = true;
        this.midlet.destroyApp(true);
      }
    }
    else if (lastKey == -7)
    {
      // Key -7 opens the promo sub-screen.
      loadPromos();
    }
    else
    {
      this.view.keyState = lastKey;
      this.view.moveCursor(this.view.menuLabels.length, 0, 16, 1, 0);
      if ((lastKey == -4) || (lastKey == -3))
        this.slideOffset = 35;
    }
  }

  /**
   * Pages hold 11 lines. Example: 25 lines give pageCount 3 and a "1/3" indicator, while 11 or
   * fewer lines show no indicator. The first line drawn is 11 times pageIndex.
   */
  public final void drawPageFooter(Graphics g)
  {
    int i = this.view.textLines.length;
    this.pageCount = ((byte)(i % 11 == 0 ? i / 11 : i / 11 + 1));
    if (i > 11)
      this.view.drawOutlinedText(1, new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), 120, 318, 33);

    this.view.linePos = (byte)(11 * this.pageIndex);
    this.view.drawTextPage(this.view.lineMarginX, 50, 11);
  }

  /**
   * When the canvas is hidden, the current state is saved and the pause screen is shown, unless it
   * is already paused or the view phase is 120 or -127. keyHeld is cleared because no release
   * event may arrive.
   */
  public final void hideNotify()
  {
    keyHeld = false;
    if ((this.state != 98) && (this.view.phase != 120) && (this.view.phase != -127))
    {
      this.resumeState = ((byte)this.state);
      this.state = 98;
    }
  }

  public final void showNotify()
  {
    // Forces the one-shot help and about pages to redraw after the canvas is shown again.
    drawLatch = 0;
  }

  public final void keyPressed(int keyCode)
  {
    // number keys 2/4/6/8 act as directions
    if (this.view.phase != -125)
    {
      if (keyCode == 50)
        keyCode = -1;
      else if (keyCode == 52)
        keyCode = -3;
      else if (keyCode == 54)
        keyCode = -4;
      else if (keyCode == 56) {
        keyCode = -2;
      }
    }

    lastKey = keyCode;
    keyHeld = true;
  }

  /**
   * Remaps the same way as keyPressed so that a release matches the code stored at press time;
   * releasing any other key leaves the repeat running.
   */
  public final void keyReleased(int keyCode)
  {
    if (this.view.phase != -125)
    {
      if (keyCode == 50)
        keyCode = -1;
      else if (keyCode == 52)
        keyCode = -3;
      else if (keyCode == 54)
        keyCode = -4;
      else if (keyCode == 56) {
        keyCode = -2;
      }
    }
    if (keyCode == lastKey)
      keyHeld = false;
  }

  /**
   * Writes the current sound label into slot 5 of menu entry 4 so that menus show the new setting.
   */
  public final void updateSoundStatus()
  {
    ResourceTable.menuEntries[4][5] = new StringBuffer().append("声音：").append(this.sound.soundLabel(this.soundOn)).toString();
  }

  public final void toggleSound()
  {
    // The new on/off value comes from SoundManager.setEnabled. Turning it on plays sound 6 outside
    // the game, or restarts map music in state 30.
    this.soundOn = this.sound.setEnabled(this.soundOn);
    if (!this.soundOn) {
      if (this.sound != null)
        this.sound.stop();
    }
    else if (this.state != 30)
      sendSound(6);
    else {
      this.view.mapScene.playMapMusic();
    }
    updateSoundStatus();
  }

  /**
   * Loading screen state 10, backed by ProgressTask mode 3.
   */
  private void startLoad()
  {
    this.state = 10;
    new ProgressTask(this.view, 3);
  }

  private final void handleKeyInput()
  {
    switch (this.state) {
    case 9:
      // The sound prompt turns sound on for '5', -5 or -6, and off for -7; both paths start the
      // load.
      if ((lastKey == -6) || (lastKey == -5) || (lastKey == 53))
      {
        this.soundOn = true;
        startLoad();
      }
      else if (lastKey == -7) {
        this.soundOn = false;
        startLoad();
      }
      this.view.clearInputFlags();
      break;
    case 20:
      if ((lastKey == -6) || (lastKey == -5) || (lastKey == 53))
        enterGame(1);
      else if (lastKey == -7) {
        this.view.enterMainMenu();
      }
      this.view.clearInputFlags();
      break;
    case 30:
      this.view.onKeyPressed(lastKey);
      break;
    case 60:
      switch (this.subState) {
      case 0:
        handleSelection();
        break;
      case 3:
        // Key -7 leaves help and returns to the title menu; movePage still runs with the same key,
        // but -7 does not change the page.
        if (lastKey == -7)
        {
          startIntro();
          this.textLines = null;
        }
        movePage();
        this.view.clearInputFlags();
        break;
      case 4:
        if (lastKey == -7) {
          startIntro();
        }
        movePage();
        this.view.clearInputFlags();
        break;
      case 5:
        this.view.clearInputFlags();
        break;
      case 6:
        // Key -6 calls wap(0); -7 returns to the title menu.
        if (lastKey == -6)
          this.midlet.wap(0);
        else if (lastKey == -7) {
          this.state = 60;
          this.subState = 0;
        }
        this.view.clearInputFlags();
        break;
      case 7:
        handlePromoKey();
        this.view.clearInputFlags();
        break;
      default:
        break;
      }
      break;
    case 98:
      // Only '0' leaves the pause screen, restoring the saved state and resuming sound.
      if (lastKey == 48)
      {
        this.state = this.resumeState;
        if ((this.soundOn) && (this.sound != null))
          this.sound.resume();
        this.view.clearInputFlags();
      }
      break;
    default:
      return;
    }
  }

  /**
   * Keys -1 and -3 go back and -2 and -4 go forward, wrapping at both ends; page 0 going back
   * lands on pageCount - 1. Each move reopens drawLatch so the new page draws.
   */
  public final void movePage()
  {
    if ((lastKey == -1) || (lastKey == -3)) {
      this.pageIndex = ((byte)(this.pageIndex - 1));
      if (this.pageIndex < 0)
        this.pageIndex = ((byte)(this.pageCount - 1));
      drawLatch = 0;
    }
    else if ((lastKey == -2) || (lastKey == -4))
    {
      this.pageIndex = ((byte)(this.pageIndex + 1));
      if (this.pageIndex >= this.pageCount)
        this.pageIndex = 0;
      drawLatch = 0;
    }
  }

  /**
   * Frees the title resources, picks a random tip wrapped to 208 pixels, shows the tip screen in
   * state 21 and starts the background load. cursorState is set to 2 here, and run waits for it to
   * become 3.
   */
  public final void enterGame(int mode)
  {
    stopSound();
    this.hasSaveData = false;
    releaseTitle();
    this.logoImage = null;
    this.view.mapScene = null;
    String[] tips = this.view.loadDoc("tips");
    byte b = (byte)BattleScreen.random(tips.length);
    String str = tips[b];
    this.textLines = wrapText(str, 208);
    this.view.selectedIndex = -1;
    this.view.loadEffectSprite(46);
    this.progress = 0;
    this.state = 21;
    flushRepaint();
    this.view.cursorState = 2;
    new ProgressTask(this.view, mode);
  }

  /**
   * Turns a signed 16-bit length back into 0 to 65535. Example: a stored length of 40000 is read
   * as -25536, and adding 65536 restores 40000.
   */
  public final int unsignedShort(int value)
  {
    if (value < 0) {
      return value + 65536;
    }
    return value;
  }

  /**
   * The resource holds a 2-byte big-endian length followed by that many bytes of image data. Any
   * exception, including a missing resource, returns null.
   */
  public final Image loadImage(String path)
  {
    try {
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
      byte[] data = new byte[unsignedShort(dataInputStream.readShort())];
      dataInputStream.readFully(data);
      dataInputStream.close();
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
    }
    return null;
  }

  public final Image[] loadImages(String name)
  {
    return loadImageArray(name);
  }

  /**
   * Reads "/name.dat" as a 1-byte image count followed by length-prefixed images. An IOException
   * partway through returns the array with the later slots null.
   */
  public final Image[] loadImageArray(String name) {
    Image[] images = null;
    try
    {
      DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".dat").toString()));
      byte count = dataInputStream.readByte();
      images = new Image[count];
      for (int i = 0; i < count; i++) {
        byte[] data = new byte[unsignedShort(dataInputStream.readShort())];
        dataInputStream.readFully(data);
        images[i] = Image.createImage(data, 0, data.length);
      }
      dataInputStream.close();
    }
    catch (IOException e)
    {
    }

    return images;
  }

  /**
   * Fills the screen and draws three nested outlines, each 1 pixel further in. drawRect covers
   * width+1 pixels, so 239x319 traces exactly the screen edge.
   */
  public final void drawFrame()
  {
    graphics.setColor(5272942);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(1582884);
    graphics.drawRect(0, 0, 239, 319);
    graphics.setColor(8368807);
    graphics.drawRect(0 + 1, 0 + 1, 240 - 3, 320 - 3);
    graphics.setColor(2572347);
    graphics.drawRect(0 + 2, 0 + 2, 240 - 5, 320 - 5);
  }

  /**
   * Same three-outline frame as drawFrame, applied to a given box; the outer outline spans x to
   * x+width-1.
   */
  public final void drawPanel(int x, int y, int width, int height) {
    graphics.setColor(5272942);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(1582884);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(8368807);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.setColor(2572347);
    graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
  }

  /**
   * Same layout as drawPanel in another set of colours.
   */
  public final void drawPanelAlt(int x, int y, int width, int height) {
    graphics.setColor(2572347);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(4563285);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(7653289);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.setColor(1912619);
    graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
  }

  public final void drawLogo()
  {
    // Negative animFrame runs a 20-tick splash: tick 0 loads two images, ticks 1 to 11 reveal the
    // slogan through a clip 10 pixels wider each tick, ticks 12 to 19 show both, and tick 20 frees
    // them and restarts the timeline at 0.
    if (this.animFrame < 0) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      if (this.tick == 0) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        this.logoImage = loadImage("/logo/monternet.png");
        this.sloganImage = loadImage("/logo/slogan.png");
      }
      else if (this.tick >= 20)
      {
        this.animFrame = 0;
        this.logoImage = null;
        this.sloganImage = null;
        this.tick = 0;
      } else if (this.tick >= 12) {
        graphics.drawImage(this.logoImage, 120, 158, 33);
        graphics.drawImage(this.sloganImage, 120, 161, 17);
      }
      else {
        graphics.setClip(240 - this.sloganImage.getWidth() >> 1, 161, this.tick * 10, 20);
        graphics.drawImage(this.sloganImage, 240 - this.sloganImage.getWidth() >> 1, 161, 20);
      }

      this.tick += 1;
      graphics.setClip(0, 0, 240, 320);
    }
    else {
      // Frames 0 to 24 show the logo image, frames 25 to 41 show the first image of the logo set,
      // and frame 42 frees both and opens the sound prompt in state 9.
      if ((this.animFrame >= 0) && (this.animFrame < 25)) {
        fillScreen(16748544);
        if (this.animFrame == 0)
        {
          this.logoImage = loadImage("/logo/logo.png");
        }

        graphics.drawImage(this.logoImage, 120, 160, 3);
      }
      else if ((this.animFrame >= 25) && (this.animFrame < 42)) {
        if (this.animFrame == 25)
        {
          this.logoImage = null;
        }
        drawLogoFrame(20);
      } else if (this.animFrame == 42) {
        BattleScreen.screenGraphics = graphics;
        this.logoFrames = null;
        this.logoImage = null;
        this.view.selectedIndex = 0;
        this.state = 9;
        this.message = "是否开始音乐?";
      }
      this.animFrame += 1;
    }
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Loads the logo image set on first use and keeps it until drawLogo clears it; only the first
   * image of the set is drawn.
   */
  public final void drawLogoFrame(int frame) {
    if (null == this.logoFrames)
    {
      this.logoFrames = loadImages("logo/logo");
    }

    fillScreen(16777215);
    graphics.drawImage(this.logoFrames[0], 120, 160, 3);
  }

  public final void sendSound(int soundId) {
    // Plays only with sound on and a player created; id -1 is skipped.
    if ((this.soundOn) && (this.sound != null) && (soundId != -1))
      this.sound.play(soundId);
  }

  public final void stopSound()
  {
    if ((this.soundOn) && (this.sound != null))
      this.sound.stop();
  }

  /**
   * Loads the two title sprites and slows the loop to 80 ms a frame; releaseTitle unloads the same
   * two sprites.
   */
  public final void initTitle()
  {
    this.view.loadCharacterSprite(85);
    this.view.loadCharacterSprite(92);
    this.titleSprite = new BattleSprite();
    this.titleSprite.init(85, 1, 0, 0, 0);
    this.frameDelay = 80;
  }

  private void releaseTitle() {
    this.view.unloadSprite(85);
    this.view.unloadSprite(92);
    this.titleSprite = null;
  }

  /**
   * Moves characters one at a time into the current line while the measured probe still fits. On
   * overflow the character is retried on a fresh line. Example: with 12-pixel glyphs and width
   * 208, 17 fit (204) and the 18th (216) starts a new line, so 40 characters give lines of 17, 17
   * and 6. Empty text returns an empty array, and the text must wrap to at most 50 lines.
   */
  public final StringBuffer[] wrapText(String text, int width) {
    StringBuffer[] lines = new StringBuffer[50];
    StringBuffer probe = new StringBuffer();
    StringBuffer line = new StringBuffer();
    StringBuffer rest = new StringBuffer(text);
    int i = text.length();
    int j = -1;
    int k = 0;
    for (int m = 0; m < i; m++) {
      probe.append(rest.charAt(0));
      if (font.stringWidth(probe.toString()) <= width) {
        line.append(rest.charAt(0));
        rest.deleteCharAt(0);
      } else {
        m--; probe = new StringBuffer();
        k = 1;
        j++;
      }
      if ((m == i - 1) && (k == 0)) {
        k = 1; j++;
      }
      if (k != 0)
      {
        k = 0;
        lines[j] = line;
        line = new StringBuffer();
      }
    }
    StringBuffer[] result = new StringBuffer[j + 1];
    System.arraycopy(lines, 0, result, 0, j + 1);
    return result;
  }

  /**
   * Loads 13 images: the promo pictures, the page dots with their highlighted versions, the arrows
   * and a bar. The three download links come from the Tj1Url to Tj3Url app properties.
   */
  private void loadPromos() {
    this.animFrame = 0;
    this.promoImages = new Image[13];
    for (int i = 0; i < this.promoImages.length; i++)
    {
      this.promoImages[i] = loadImage(new StringBuffer().append("/tuijian/").append(i).append(".png").toString());
    }

    this.promoTexts = new String[][] { { "亲手打造您的妖兽", "亲手融炼您的武器", "修仙炼妖传闪亮登场", "免费下载(不含通信费)" }, { "宠物王国4白金", "神秘的人性宠物", "获得途径各不同！", "全新宠物震撼出场！", "免费下载(不含通信费)" }, { "反恐特警3", "看尽警匪恩怨", "激享火爆枪战", "免费下载(不含通信费)" } };

    this.promoIndex = 0;
    this.subState = 7;
    this.promoUrls[0] = this.midlet.getAppProperty("Tj1Url");
    this.promoUrls[1] = this.midlet.getAppProperty("Tj2Url");
    this.promoUrls[2] = this.midlet.getAppProperty("Tj3Url");
  }

  private void drawPromo() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.drawImage(this.promoImages[this.promoIndex], 120, 10, 17);
    int i = this.promoImages[this.promoIndex].getHeight();
    graphics.setColor(16777215);
    for (int j = 0; j < this.promoTexts[this.promoIndex].length; j++) {
      BattleScreen.drawStringAt(graphics, this.promoTexts[this.promoIndex][j], 120, 10 + i + j * 18, 17);
    }

    graphics.setColor(16777215);
    String str = "温馨提示：游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    // The notice scrolls left 2 pixels a frame and resets once the offset passes its length times
    // the width of one wide glyph.
    graphics.drawString(str, 120 - this.scrollX, 10 + i + this.promoTexts[this.promoIndex].length * 18, 20);

    this.scrollX += 2;
    if (this.scrollX > str.length() * font.stringWidth("国"))
    {
      this.scrollX = 0;
    }

    if ((++this.bounce) > 3)
    {
      this.bounce = -3;
    }

    graphics.drawImage(this.promoImages[10], 15 - this.bounce, 225, 20);
    graphics.drawImage(this.promoImages[11], 225 + this.bounce, 225, 24);

    // Draws three page dots 48 pixels apart from x 58, then overlays the highlighted dot (image
    // promoIndex+7) on the current one.
    for (int k = 4; k < 7; k++) {
      graphics.drawImage(this.promoImages[k], 58 + (k - 4) * 48, 223, 20);
    }

    graphics.drawImage(this.promoImages[(this.promoIndex + 7)], 58 + this.promoIndex * 48, 223, 20);

    graphics.drawImage(this.promoImages[12], 120, 265, 17);

    graphics.setColor(14614564);
    // The bar gains 3 pixels a frame, and the promo advances once it passes 105, so the page turns
    // every 36 frames and wraps after the third.
    this.animFrame += 3;
    if (this.animFrame > 105)
    {
      this.animFrame = 0;
      this.promoIndex += 1;
      if (this.promoIndex > 2)
      {
        this.promoIndex = 0;
      }
    }
    graphics.fillRect(68, 268, this.animFrame, 3);

    graphics.setColor(16777215);
    graphics.drawString("免费下载", 2, 318, 36);
    graphics.drawString("返回", 238, 318, 40);
  }

  /**
   * Keys -3 and -4 step through the 3 promos with wraparound and restart the bar. Key -6 opens the
   * current link, and -7 drops the promo data and returns to the title menu.
   */
  private void handlePromoKey() {
    if (lastKey == -3) {
      this.promoIndex -= 1;
      this.animFrame = 0;
      if (this.promoIndex < 0)
      {
        this.promoIndex = 2;
      }
    } else if (lastKey == -4) {
      this.promoIndex += 1;
      this.animFrame = 0;
      if (this.promoIndex > 2)
      {
        this.promoIndex = 0;
      }
    } else if (lastKey == -6) {
      this.midlet.wap(this.promoUrls[this.promoIndex]);
    } else if (lastKey == -7) {
      this.promoImages = null;
      this.promoTexts = null;
      startIntro();
      this.promoImages = new Image[1];
      this.promoImages[0] = loadImage("/tuijian/3.png");
    }
  }
}
