/*
 * Runs the game inside MicroEmulator's headless device and checks it through its shared static
 * state and its screen. Each test deletes the save, resets the static flags, launches the MIDlet
 * and presses keys with timed press and release pairs. It then paints into an offscreen image to
 * check pixels or checks fields. stop ends the canvas thread so the next test starts fresh.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// What the game does, driven through the MIDlet, its canvas thread and the keys.
public class JobsTest {
  /**
   * The digit keys 2, 8 and 5 move and select, and # goes back.
   */
  static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, SELECT = Canvas.KEY_NUM5, BACK = Canvas.KEY_POUND;
  static boolean emulatorReady;
  MainCanvas game;
  MenuScreen menu;

  // MicroEmulator's headless device, inside the test JVM
  static void startEmulator() throws Exception {
    // Started once per JVM; RulesTest calls it too.
    if (emulatorReady) {
      return;
    }
    Headless headless = new Headless();
    // Reflection reaches the emulator held in Headless's private field to set it up with an
    // in-memory record store and the default device.
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    ((Common) field.get(headless)).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    emulatorReady = true;
  }

  /**
   * Statics live on between tests in the same JVM, so the save and every flag a test may change
   * are reset here.
   */
  @Before
  public void clean() throws Exception {
    startEmulator();
    try {
      RecordStore.deleteRecordStore("save");
    } catch (Exception ex) {
    }
    GameData.resetProgress();
    MenuScreen.showSplash = false;
    MenuScreen.continueMode = false;
    MenuScreen.online = false;
    MainCanvas.cheatsEnabled = MainCanvas.extraCheat = MainCanvas.godMode = MainCanvas.unlockAll = false;
  }

  @After
  public void stop() {
    if (game != null) {
      game.gameActive = false;
      menu.running = false;
      menu.inSubPage = false;
      waitFor(() -> gameThread() == null);
    }
    // Closing the player keeps playing() from seeing the previous test's song.
    if (MainCanvas.player != null) {
      MainCanvas.player.close();
      MainCanvas.player = null;
    }
  }

  static Thread gameThread() {
    // Finds the thread by a MainCanvas.run frame on its stack, and returns null once run has
    // returned.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("run")) {
          return thread;
        }
      }
    }
    return null;
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls every 20 ms and fails with "timed out" after 10 seconds.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(20);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
    }
  }

  static void save(int level, int coins) {
    // Loads the other fields from the store first; commitProgress also raises levelCount, so
    // save(4, 0) and then save(2, 0) leaves level 2 with levelCount 4.
    GameData.resetProgress();
    GameData.level = level;
    GameData.coins = coins;
    GameData.commitProgress();
  }

  // as the emulator starts a MIDlet: made the current one, then started
  void launch() {
    // The Launcher is made the current MIDlet before startApp, and its canvas and menu are read
    // afterwards.
    Launcher launcher = new Launcher();
    MIDletBridge.setCurrentMIDlet(launcher);
    launcher.startApp();
    game = launcher.canvas;
    menu = game.menu;
  }

  void start() {
    launch();
    // Returns once the menu is ready with items, which, with the splash off, is the main menu.
    waitFor(() -> menu.ready && menu.menuItems != null);
  }

  // a short press, released before the menu repeats it; then a frame is drawn
  void press(int key) {
    game.keyPressed(key);
    sleep(50);
    game.keyReleased(key);
    // A pendingKey of 0 shows the menu has taken the key; the short sleep lets it act before the
    // frame is painted.
    waitFor(() -> menu.pendingKey == 0);
    sleep(30);
    paint();
  }

  void choose(int index) {
    // At most nine DOWN presses, enough to reach any of the seven main items as the menu wraps.
    for (int i = 0; i < 9 && menu.selectedIndex != index; i++) {
      press(DOWN);
    }
    press(SELECT);
  }

  Image paint() {
    // Painting runs on the test thread into an image the size of the screen.
    Image image = Image.createImage(game.screenWidth, game.screenHeight);
    game.paint(image.getGraphics());
    return image;
  }

  static boolean hasColor(Image image, int color) {
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    for (int i = 0; i < pixels.length; i++) {
      // Compares RGB only, ignoring alpha.
      if ((pixels[i] & 0xFFFFFF) == color) {
        return true;
      }
    }
    return false;
  }

  static boolean playing() {
    return MainCanvas.player != null && MainCanvas.player.getState() == Player.STARTED;
  }

  /**
   * The default device's screen is 176 by 220; the intro shows on black, then on white, and the
   * sound question, texts[13], appears only after the title.
   */
  @Test
  public void startShowsTheSplashThenTheSoundQuestion() {
    MenuScreen.showSplash = true;
    launch();
    assertEquals(176, MenuScreen.screenWidth);
    assertEquals(220, MenuScreen.screenHeight);
    waitFor(() -> menu.introImage != null && menu.backgroundColor == 0);
    waitFor(() -> menu.introImage != null && menu.backgroundColor == 16777215);
    assertNull(menu.menuItems);
    leaveTitle();
    assertSame(MainCanvas.texts[13], menu.menuItems);
  }

  // the title waits for select once the overlay has slid up
  void leaveTitle() {
    // The title waits until the overlay reaches the screen height, and the pause lets it accept
    // the select key.
    waitFor(() -> menu.overlayImage != null && menu.overlayY == MenuScreen.screenHeight);
    sleep(500);
    press(SELECT);
    waitFor(() -> menu.ready && menu.menuType == 3);
  }

  /**
   * Music saved as off is turned on by the sound question and saved; the main menu then selects
   * Continue because a save exists.
   */
  @Test
  public void soundQuestionTurnsMusicOnAndOpensTheMenuOnContinue() {
    save(3, 0);
    GameData.musicOn = false;
    GameData.commitProgress();
    MenuScreen.showSplash = true;
    launch();
    leaveTitle();
    press(SELECT);
    waitFor(() -> menu.menuType == 0);
    assertEquals(1, menu.selectedIndex);
    assertTrue(playing());
    GameData.resetProgress();
    assertTrue(GameData.musicOn);
  }

  /**
   * UP from item 0 wraps to the last item and scrolls so that an arrow shows; DOWN from there
   * wraps to 0 and resets the scroll.
   */
  @Test
  public void mainMenuWrapsAndScrollsWithArrows() {
    start();
    assertSame(MainCanvas.texts[10], menu.menuItems);
    assertEquals(7, menu.menuItems.length);
    assertEquals(1, menu.selectedIndex);
    press(UP);
    assertEquals(0, menu.selectedIndex);
    press(UP);
    assertEquals(6, menu.selectedIndex);
    Image image = paint();
    assertTrue(menu.scrollIndex > 0);
    assertTrue("selected Exit box", hasColor(image, 16737123));
    assertTrue("arrow to the items above", hasColor(image, 10223442));
    int[] corner = new int[1];
    image.getRGB(corner, 0, 1, 0, 0, 1, 1);
    assertEquals("the world's blank backdrop", 0, corner[0] & 0xFFFFFF);
    press(DOWN);
    assertEquals(0, menu.selectedIndex);
    assertEquals(0, menu.scrollIndex);
  }

  /**
   * New game asks first (menuType -1), shows a "Get ready" page, then resets the progress while
   * slot 3 keeps its value and slot 12 is cleared.
   */
  @Test
  public void newGameResetsProgressAndReachesLevelOne() {
    save(4, 9);
    GameData.slots[3] = 5;
    GameData.slots[12] = 7;
    GameData.bonusCount = 2;
    GameData.commitProgress();
    MainCanvas.bonusTotal = 6;
    start();
    choose(0);
    assertEquals(-1, menu.menuType);
    press(SELECT);
    waitFor(() -> menu.inSubPage);
    assertEquals(2, menu.screenMode);
    assertEquals("Get ready", menu.helpLines[0]);
    press(SELECT);
    waitFor(() -> !MainCanvas.inMenu);
    GameData.resetProgress();
    assertEquals(1, GameData.level);
    assertEquals(0, GameData.coins);
    assertEquals(0, GameData.bonusCount);
    assertEquals(0, MainCanvas.bonusTotal);
    assertEquals(5, GameData.slots[3]);
    assertEquals(0, GameData.slots[12]);
    assertTrue("title drawn in white", hasColor(paint(), 16777215));
    assertEquals(0, MenuScreen.textColor);
  }

  /**
   * With no save Continue is greyed and selecting it stays in the menu; after a save the same test
   * restarts the game and Continue opens level 3.
   */
  @Test
  public void continueNeedsSavedProgress() {
    start();
    press(DOWN);
    assertTrue("greyed Continue", hasColor(paint(), 15000804));
    press(UP);
    press(SELECT);
    assertTrue(MainCanvas.inMenu);
    stop();
    save(3, 0);
    start();
    assertEquals(1, menu.selectedIndex);
    press(SELECT);
    waitFor(() -> !MainCanvas.inMenu);
    assertEquals(3, GameData.level);
  }

  /**
   * levelCount 4 gives four items; the saved level 2 is preselected, and DOWN then SELECT plays
   * level 3.
   */
  @Test
  public void levelsListsTheOpenedLevels() {
    save(4, 0);
    save(2, 0);
    start();
    choose(2);
    assertEquals(5, menu.menuType);
    assertEquals(4, menu.menuItems.length);
    assertEquals("Level 1", menu.menuItems[0]);
    assertEquals(1, menu.selectedIndex);
    press(DOWN);
    press(SELECT);
    waitFor(() -> !MainCanvas.inMenu);
    GameData.resetProgress();
    assertEquals(3, GameData.level);
  }

  /**
   * The first settings item toggles music and stops the song, the second toggles sound, and each
   * change is saved; the third returns to the main menu with Settings selected.
   */
  @Test
  public void settingsToggleAndAreSaved() {
    start();
    Player song = MainCanvas.player;
    assertTrue(playing());
    choose(3);
    assertEquals(2, menu.menuType);
    press(SELECT);
    assertNotEquals(Player.STARTED, song.getState());
    GameData.resetProgress();
    assertFalse(GameData.musicOn);
    press(SELECT);
    assertTrue(playing());
    press(DOWN);
    press(SELECT);
    GameData.resetProgress();
    assertTrue(GameData.musicOn);
    assertFalse(GameData.sfxOn);
    press(DOWN);
    press(SELECT);
    assertEquals(0, menu.menuType);
    assertEquals(3, menu.selectedIndex);
  }

  /**
   * Every help line must fit the width left after both margins and the scroll bar.
   */
  @Test
  public void helpPageWrapsScrollsAndCloses() {
    start();
    choose(4);
    waitFor(() -> menu.inSubPage);
    assertEquals("Help", menu.helpLines[0]);
    int wrap = MenuScreen.screenWidth - 2 * menu.margin - menu.scrollBarWidth - menu.scrollBarMargin - 1;
    for (int i = 0; i < menu.helpLines.length; i++) {
      assertTrue(MenuScreen.textRenderer.width(menu.helpLines[i]) <= wrap);
    }
    // Repaints until the fade ends so the page is drawn in place.
    while (menu.fadeOffset > 0) {
      paint();
    }
    Image page = paint();
    int thumb = thumbTop(page);
    // the first line, "|How to play", is centred
    int width = MenuScreen.screenWidth, height = MenuScreen.textRenderer.lineHeight();
    int[] row = new int[width * height];
    page.getRGB(row, 0, width, 0, height + 5, width, height);
    int left = width;
    for (int i = 0; i < row.length; i++) {
      // A pixel with its red channel below 0x40 counts as dark text; the leftmost one gives the
      // indent of the first line.
      if ((row[i] & 0xFF0000) < 0x400000) {
        left = Math.min(left, i % width);
      }
    }
    assertTrue(left > 20 && left < MenuScreen.halfWidth);
    press(DOWN);
    assertEquals(2, menu.firstLine);
    assertTrue("scroll bar follows", thumbTop(paint()) > thumb);
    press(UP);
    assertEquals(1, menu.firstLine);
    press(BACK);
    assertFalse(menu.inSubPage);
    assertEquals(0, menu.menuType);
  }

  // the first row of the scroll bar's thumb, below the header band
  int thumbTop(Image image) {
    // One pixel inside the scroll bar's left edge; the scan starts below the header band and looks
    // for the thumb's colour.
    int x = MenuScreen.screenWidth - menu.scrollBarWidth - menu.scrollBarMargin + 1;
    int[] column = new int[image.getHeight()];
    image.getRGB(column, 0, 1, x, 0, 1, image.getHeight());
    for (int y = MenuScreen.textRenderer.lineHeight() + 4; y < column.length; y++) {
      if ((column[y] & 0xFFFFFF) == 0xFFFC00) {
        return y;
      }
    }
    return -1;
  }

  /**
   * A digit on its own does nothing; after # the digits 1, 2, 3, 7 and 8 set the flags, and # then
   * 1 again clears cheatsEnabled.
   */
  @Test
  public void creditsCheatsAfterHash() {
    start();
    choose(5);
    waitFor(() -> menu.inSubPage);
    assertEquals(1, menu.screenMode);
    press(49);
    assertFalse(MainCanvas.cheatsEnabled);
    int[] digits = { 49, 50, 51, 55, 56 };
    for (int i = 0; i < digits.length; i++) {
      press(BACK);
      press(digits[i]);
    }
    assertTrue(MainCanvas.cheatsEnabled);
    assertTrue(MenuScreen.continueMode);
    assertTrue(MainCanvas.extraCheat);
    assertTrue(MainCanvas.godMode);
    assertTrue(MainCanvas.unlockAll);
    press(BACK);
    press(49);
    assertFalse(MainCanvas.cheatsEnabled);
    assertTrue("# does not close the credits", menu.inSubPage);
    press(SELECT);
    assertFalse(menu.inSubPage);
  }

  /**
   * continueMode lists all maxLevel levels, and new game opens a level chooser where UP and DOWN
   * change GameData.level within 1 to maxLevel.
   */
  @Test
  public void continueModeChoosesAnyLevel() {
    MenuScreen.continueMode = true;
    start();
    choose(2);
    assertEquals(MainCanvas.maxLevel, menu.menuItems.length);
    press(BACK);
    choose(0);
    assertEquals(4, menu.menuType);
    press(UP);
    assertEquals(1, GameData.level);
    press(DOWN);
    press(DOWN);
    assertEquals(3, GameData.level);
    GameData.level = MainCanvas.maxLevel;
    press(DOWN);
    assertEquals(MainCanvas.maxLevel, GameData.level);
    press(UP);
    press(SELECT);
    waitFor(() -> menu.inSubPage);
    press(SELECT);
    waitFor(() -> !MainCanvas.inMenu);
    assertEquals(MainCanvas.maxLevel - 1, GameData.level);
  }

  /**
   * -4 leaves Settings for the main menu with Settings selected; # in the main menu ends the
   * canvas thread.
   */
  @Test
  public void backReturnsToTheMenuBeforeAndEndsInTheMainMenu() {
    start();
    choose(3);
    press(-4);
    assertEquals(0, menu.menuType);
    assertEquals(3, menu.selectedIndex);
    press(BACK);
    waitFor(() -> gameThread() == null);
    assertFalse(game.gameActive);
  }

  @Test
  public void exitEndsTheProgram() {
    start();
    choose(6);
    waitFor(() -> MIDletBridge.getMIDletContext(Launcher.midlet) == null);
    assertFalse(game.gameActive);
  }

  /**
   * The back key during the game reopens the main menu without the intro and starts the menu song
   * again in place of the closed player.
   */
  @Test
  public void backKeyInGameOpensTheMenuAgain() {
    save(2, 0);
    start();
    press(SELECT);
    waitFor(() -> !MainCanvas.inMenu);
    MainCanvas.player.close();
    press(-4);
    waitFor(() -> MainCanvas.inMenu && menu.running && menu.menuItems != null);
    assertEquals(0, menu.menuType);
    assertEquals(1, menu.selectedIndex);
    assertNull(menu.introImage);
    assertTrue(playing());
  }

  /**
   * Values saved before launch must be the ones the game holds after start.
   */
  @Test
  public void savedProgressIsReadAtStart() {
    GameData.level = 5;
    GameData.levelCount = 7;
    GameData.coins = 30;
    GameData.bonusCount = 4;
    GameData.sfxOn = false;
    GameData.hasSave = true;
    GameData.slots[11] = 8;
    GameData.commitProgress();
    GameData.level = 1;
    GameData.coins = 0;
    GameData.slots[11] = 0;
    start();
    assertEquals(5, GameData.level);
    assertEquals(7, GameData.levelCount);
    assertEquals(30, GameData.coins);
    assertEquals(4, GameData.bonusCount);
    assertFalse(GameData.sfxOn);
    assertTrue(GameData.hasSave);
    assertEquals(8, GameData.slots[11]);
  }

  /**
   * texts is static and the online build changes texts[10][1], so the original item is put back in
   * finally.
   */
  @Test
  public void onlineBuildStartsTheDemo() {
    String item = MainCanvas.texts[10][1];
    MenuScreen.online = true;
    try {
      start();
      assertEquals(MainCanvas.texts[22][1], menu.menuItems[1]);
      choose(1);
      waitFor(() -> !MainCanvas.inMenu && game.demoRunning);
      assertTrue(game.playing);
    } finally {
      MainCanvas.texts[10][1] = item;
    }
  }
}
