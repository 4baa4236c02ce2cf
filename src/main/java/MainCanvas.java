/*
 * Shows the game full screen and runs its main loop on its own thread. run alternates between
 * MenuScreen.runMenu and a game loop that redraws every 50 ms until the back key sets inMenu
 * again. paint draws only the title during the game, and the world under the menu while in the
 * menu. Keys go to the menu, and the static player plays one song at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// joins MenuScreen to the phone: the screen, the keys, the menu thread and the music
public class MainCanvas extends Canvas implements Runnable {
  /**
   * The empty rows keep their places so later groups keep their indexes; texts[10] is the main
   * menu and texts[22] holds another set of main-menu items.
   */
  static String[][] texts = {
    {},
    { "Get ready!", "Level " },
    {}, {}, {}, {}, {}, {},
    { ": on", ": off" },
    { "Start new game" },
    { "New game", "Continue", "Levels", "Settings", "Help", "Credits", "Exit" },
    { "Select", "Back", "OK", "Back", "Play", "Exit" },
    { "Music", "Sound", "Back" },
    { "Sound on", "Sound off" },
    { "Level " },
    {}, {}, {}, {}, {}, {}, {},
    { "New game", "Demo", "Our site", "Settings", "Help", "Credits", "Exit" },
    { "Our site", "Visit us at " }
  };
  static int maxLevel = 10;
  static boolean inMenu;
  static boolean dataLoaded;
  static boolean progressRestored;
  static boolean cheatsEnabled;
  static boolean extraCheat;
  static boolean godMode;
  static boolean unlockAll;
  static int bonusTotal;
  static int panelY;
  static String menuSong = "m.mid";
  static Player player;

  int screenWidth;
  int screenHeight;
  MenuScreen menu;
  boolean playing;
  boolean demoRunning;
  int startLevel;
  long demoTimer;
  boolean gameActive;
  boolean redrawAll;
  Image bottomImage;
  Image[] arrowImages = new Image[3];
  Image[] sparkles;
  int scrollY;

  public MainCanvas() {
    // Full-screen mode is set before the size is read, so the width and height cover the whole
    // display.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    MenuScreen.initResources();
    menu = new MenuScreen(this);
  }

  public void run() {
    // Clearing gameActive ends both loops, and the MIDlet is then destroyed.
    gameActive = true;
    while (gameActive) {
      inMenu = true;
      menu.runMenu();
      // A demoTimer of exactly 1 starts the demo; startDemo replaces it with the current time, so
      // the next pass through the menu does not start it again.
      if (demoTimer == 1L) {
        startDemo();
      }
      // the game screen, until the back key opens the menu again
      while (gameActive && !inMenu) {
        renderFrame();
        try {
          // About 20 frames a second while the game is shown.
          Thread.sleep(50L);
        } catch (Exception ex) {
        }
      }
    }
    Launcher.midlet.notifyDestroyed();
  }

  protected void paint(Graphics g) {
    // A full black clear happens once for each time redrawAll is set.
    if (redrawAll) {
      redrawAll = false;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (!inMenu) {
      // The title is drawn in white, and textColor is set back to black so the menu's text stays
      // dark.
      MenuScreen.textColor = 16777215;
      MenuScreen.drawTitle(g);
      MenuScreen.textColor = 0;
      return;
    }
    if (playing) {
      drawWorld(g, scrollY);
    }
    menu.paintMenu(g);
  }

  protected void keyPressed(int keyCode) {
    if (inMenu) {
      menu.setKey(keyCode);
    } else if (keyCode == KEY_POUND || keyCode == -4) {
      inMenu = true;
    }
  }

  protected void keyReleased(int keyCode) {
    // Releases always go to the menu, even during the game.
    menu.releaseKey();
  }

  static void menuClosed() {
    inMenu = false;
  }

  void renderFrame() {
    repaint();
    serviceRepaints();
  }

  // the project has no world data: a blank backdrop stands for it
  void drawWorld(Graphics g, int y) {
    scrollY = y;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  void startDemo() {
    demoRunning = true;
    demoTimer = System.currentTimeMillis();
  }

  static void playSong(String song, boolean loop) {
    try {
      // The previous player is closed first, so at most one song plays.
      if (player != null) {
        player.close();
      }
      player = Manager.createPlayer(GameData.openStream(song), "audio/midi");
      if (loop) {
        // A loop count of -1 repeats the song without end.
        player.setLoopCount(-1);
      }
      player.start();
    } catch (Exception ex) {
    }
  }

  static void refreshSound() {
    // Only stops the music; turning music on again needs a new playSong call.
    if (!GameData.musicOn && player != null) {
      player.close();
      player = null;
    }
  }

  static int bytesToInt(byte high, byte low) {
    // Reads the two bytes as an unsigned big-endian 16-bit value: 0xFF, 0x80 gives 0xFF80 = 65408
    // and not a negative number.
    return (high & 255) << 8 | low & 255;
  }
}
