/*
 * Runs the game's front end on the caller's thread: a splash and logo sequence, then a loop in
 * runMenu that turns key codes into menu moves, text pages and game starts, and repaints about
 * every 64 ms. setKey and releaseKey only record the key in shared fields. runMenu's loop handles
 * it through update, handleKey and handleSubKey, applying its own repeat timing. paintMenu draws
 * whatever the current fields describe: splash images, a wrapped text page, or the item list with
 * soft-key labels. Settings and progress live in static GameData fields. initResources must run
 * before anything is drawn, because every painter uses textRenderer and font.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
  /**
   * Screen size shared by all static drawing helpers; setScreenSize copies it from the canvas and
   * derives the half and quarter values from it.
   */
  static int screenHeight;
  static int halfHeight;
  static int quarterHeight;
  /**
   * Filled from the "SiteURL" application property when the main menu loads online; used by
   * platformRequest and by the text of page 3.
   */
  String siteUrl;
  static int screenWidth;
  static int halfWidth;
  static MainCanvas game;
  /**
   * A negative value makes paintMenu skip its full-screen fill; any other value is the fill color.
   */
  int backgroundColor;
  /**
   * Restored by closeHelpPage, so a page can clear the fill while it is open.
   */
  int savedBackgroundColor;
  /**
   * Keeps runMenu's loop alive, together with inSubPage; clearing it and leaving the page ends the
   * menu.
   */
  boolean running;
  /**
   * Selects the online main menu: item 1 starts level -1 straight from the canvas fields, and item
   * 2 opens the site link instead of the level list.
   */
  static boolean online;
  /**
   * Bottom Y of the item list, computed during the layout pass; the sound-question panel in
   * paintMenu is placed below it.
   */
  int listHeight;
  static TextFont textRenderer;
  static Font font;
  static int textColor;
  /**
   * When set, runMenu opens page 1 as soon as the menu is ready, then clears the flag.
   */
  static boolean pendingPage;
  boolean wasPlaying;
  int maxHeight;
  /**
   * Scroll bar track height and minimum thumb height for text pages, both in pixels.
   */
  int scrollTrack;
  int minScrollThumb;
  Image background;
  Image contentImage;
  /**
   * Set by '#' on page 1 and cleared by the next digit, so only a '#' followed directly by a digit
   * counts.
   */
  boolean poundPressed;
  /**
   * Key code waiting to be handled; 0 means none.
   */
  int pendingKey;
  /**
   * Set when handleKey starts; releaseKey reads it to decide whether the key has been seen yet.
   */
  boolean busy;
  /**
   * Marks a release that came before the key was handled, so update handles the key once and then
   * clears it.
   */
  boolean releaseDeferred;
  /**
   * True after a fresh press; runMenu then waits repeatDelay rather than normalDelay before the
   * next repeat.
   */
  boolean keyChanged;
  /**
   * Blink toggles left after a key press; refreshScreen counts it down.
   */
  int blinkCount;
  /**
   * Number of items drawn in the last paint; handleKey uses it when wrapping to the last item.
   */
  int visibleCount;
  /**
   * Set false by paintHelpPage when the text ran past the bottom of the area; only then can the
   * page scroll down.
   */
  boolean listFits;
  boolean backgroundDirty;
  static Image logoImage;
  boolean inSubPage;
  static boolean showSplash;
  /**
   * Resource names read by openHelpPage, indexed by screenMode; mode 3 builds its text in code
   * instead.
   */
  private String[] pageNames = { "HELP", "CREDITS", "INTRO", "" };
  Image introImage;
  int selectedIndex;
  int savedSelection;
  /**
   * Marker value stored in selectedVisible when the selected item is the last one drawn before the
   * list is cut off, so moving down scrolls.
   */
  int offscreenIndex;
  /**
   * Wrapped page text. Element 0 is the title shown in the top band; the body starts at firstLine,
   * which is never below 1.
   */
  String[] helpLines;
  /**
   * Labels of the current menu; while null, handleKey and paintMenu do nothing with the list.
   */
  String[] menuItems;
  boolean layoutDirty;
  int itemWidth;
  Image itemImage;
  Image selectedItemImage;
  boolean blinkOn;
  /**
   * Current menu kind: 0 main, 2 settings, 3 sound question, 4 level stepper, 5 level list; -1 and
   * 4 start a game when an item is chosen.
   */
  int menuType;
  int savedMenuType;
  /**
   * Page index for openHelpPage: 0 to 2 read pageNames, 3 shows the site text; mode 2 also gets an
   * image header, stripes and arrow sprites.
   */
  int screenMode = 0;
  /**
   * Position of the selected item among the drawn ones, -1 if not drawn, or offscreenIndex.
   */
  int selectedVisible;
  Image footerImage;
  /**
   * When true, loadScreenImage returns every image unchanged.
   */
  static boolean keepOriginal = false;
  Image overlayImage;
  /**
   * Y of the overlay's bottom edge while it slides up during the splash.
   */
  int overlayY;
  Image tileImage;
  /**
   * Key repeat waits counted in 3 ms ticks: 70 gives about 210 ms before the first repeat, 20
   * gives about 60 ms between later repeats.
   */
  long holdTime;
  long repeatDelay;
  long normalDelay;
  /**
   * Set to urlIndex when a site URL exists, which moves the main-menu text row from 10 to 22.
   */
  int urlOffset;
  int urlIndex;
  /**
   * Height of the image above the page text; paintHelpPage shifts the text area down by this much.
   */
  int contentOffset;
  int firstLine;
  int margin;
  /**
   * Rows scrolled off the top of the item list.
   */
  int scrollIndex;
  long lastBlinkTime;
  /**
   * When true, a new game goes through the level stepper, resetGame keeps the chosen level, and
   * the level list offers maxLevel entries.
   */
  static boolean continueMode;
  /**
   * Until set, paintMenu draws only the background fill and splash images.
   */
  boolean ready;
  int scrollBarWidth;
  /**
   * Slide-in state for image-style items: menuX moves from menuWidth toward menuCenter, the x at
   * which an item sits centered.
   */
  int menuX;
  int menuCenter;
  int menuWidth;
  int scrollBarMargin;
  /**
   * Height of the black bands drawn by drawFade; it shrinks on each page paint until it reaches
   * zero.
   */
  int fadeOffset;
  int scrollTrackMax;

  static {
    // Defaults assume a 128 by 128 screen until setScreenSize runs in the constructor.
    online = false;
    showSplash = true;
    textColor = 0;
    screenWidth = 128;
    screenHeight = 128;
    halfWidth = screenWidth >> 1;
    halfHeight = screenHeight >> 1;
    quarterHeight = halfHeight >> 1;
    continueMode = false;
    pendingPage = false;
  }

  /**
   * Stores the canvas in the static game field, so the most recently built screen's canvas is the
   * one all static helpers use.
   */
  public MenuScreen(MainCanvas mainCanvas) {
    this.inSubPage = false;
    this.layoutDirty = true;
    this.offscreenIndex = 100;
    this.selectedVisible = 0;
    this.scrollIndex = 0;
    this.ready = false;
    this.backgroundColor = -1;
    this.itemWidth = 10;
    this.visibleCount = 1;
    this.overlayY = screenHeight;
    this.fadeOffset = 0;
    this.scrollBarMargin = 1;
    this.contentOffset = 0;
    this.maxHeight = screenHeight;
    this.scrollBarWidth = 4;
    this.margin = 4;
    this.firstLine = 1;
    this.listFits = false;
    this.backgroundDirty = true;
    this.minScrollThumb = 2;
    this.scrollTrack = 100;
    this.scrollTrackMax = 100;
    this.poundPressed = false;
    this.menuType = 0;
    this.selectedIndex = 0;
    this.urlIndex = 12;
    this.urlOffset = 0;
    this.siteUrl = null;
    this.savedSelection = 0;
    this.savedMenuType = 3;
    this.holdTime = 7L;
    this.repeatDelay = 70L;
    this.normalDelay = 20L;
    this.running = false;
    this.busy = false;
    this.releaseDeferred = false;
    this.keyChanged = false;
    game = mainCanvas;
    setScreenSize(game);
    // Clears the canvas's dataLoaded flag.
    MainCanvas.dataLoaded = false;
  }

  /**
   * Ends the loop and resets stored progress. Clearing menuItems makes handleKey ignore further
   * keys before the loop exits.
   */
  private final void closeMenu() {
    this.running = false;
    GameData.resetProgress();
    this.menuItems = null;
  }

  /**
   * Uses img if given, or else loads the resource. It returns the image unchanged when
   * keepOriginal is set, or when the image is mutable and matches the screen's width or height.
   * Otherwise it centers it on a new screen-sized image filled with fillColor: a 100 by 80 image
   * on a 128 by 160 screen lands with its top-left corner at (14, 40).
   */
  private static Image loadScreenImage(String path, Image img, int fillColor) {
    Image image = null;
    if (img != null) {
      image = img;
    } else {
      try {
        image = Image.createImage(GameData.openStream(path));
      } catch (Exception exception) {
      }
    }
    boolean isSized = image.getWidth() == screenWidth || image.getHeight() == screenHeight;
    if (keepOriginal || (image.isMutable() && isSized)) {
      return image;
    }
    // center the image on a screen-sized canvas filled with the given color
    Image screenImage = Image.createImage(screenWidth, screenHeight);
    Graphics graphics = screenImage.getGraphics();
    graphics.setColor(fillColor);
    graphics.fillRect(0, 0, screenImage.getWidth(), screenImage.getHeight());
    graphics.drawImage(image, screenImage.getWidth() >> 1, screenImage.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    return screenImage;
  }

  /**
   * Any failure leaves background null and sets a black fill, so paintMenu still clears the
   * screen.
   */
  private final void loadBackground(String path, Image backgroundImg) {
    background = null;

    try {
      Thread.sleep(7L);
    } catch (Exception exception) {
    }

    try {
      background = loadScreenImage(path, backgroundImg, 0x000000);
    } catch (Exception exception) {
    }

    if (background == null) {
      backgroundColor = 0;
    }
  }

  /**
   * Must run before any drawing; every painter uses textRenderer and font.
   */
  public static final void initResources() {
    textRenderer = TextFont.create();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * holdTime 0 lets runMenu handle the key on its next pass without waiting. busy false makes an
   * early release deferred rather than lost.
   */
  protected final void setKey(int key) {
    this.pendingKey = key;
    this.busy = false;
    this.holdTime = 0L;
    this.keyChanged = true;
  }

  /**
   * If the key has been handled, it is cleared now; if not, the clear waits until update has
   * handled it once, so a quick tap still acts.
   */
  protected final void releaseKey() {
    if (busy) {
      pendingKey = 0;
    } else {
      releaseDeferred = true;
    }
    holdTime = 0L;
    keyChanged = false;
  }

  /**
   * busy is set first, so that a release arriving from now on clears the key at once.
   */
  private void handleKey() {
    busy = true;
    if (inSubPage) {
      handleSubKey();
      return;
    }

    if (menuItems == null) {
      return;
    }

    // Every key on a list restarts the blink: the selection flashes for five toggles.
    blinkOn = true;
    blinkCount = 5;
    lastBlinkTime = System.currentTimeMillis();

    switch (pendingKey) {
      case -62:
      case -60:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
        // Down-type keys move down and wrap to the top: with 3 items, index 2 goes to 0 with no
        // scroll.
        if (selectedIndex < menuItems.length - 1) {
          selectedIndex++;
          if (selectedVisible == offscreenIndex) {
            scrollIndex++;
          }
        } else {
          selectedIndex = 0;
          scrollIndex = 0;
        }
        // On the level stepper, the key also raises GameData.level up to maxLevel.
        if (menuType == 4 && GameData.level < MainCanvas.maxLevel) {
          GameData.level++;
          return;
        }
        break;

      case -61:
      case -59:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
        // Up-type keys wrap to the last item and scroll so it sits at the bottom: 8 items with 4
        // visible gives index 7 and scrollIndex 4.
        if (selectedIndex > 0) {
          selectedIndex--;
          if (selectedVisible == 0) {
            scrollIndex--;
          }
        } else {
          selectedIndex = menuItems.length - 1;
          scrollIndex = selectedIndex - (visibleCount - 1);
        }
        if (menuType == 4 && GameData.level > 1) {
          GameData.level--;
          return;
        }
        break;

      case -26:
      case -1:
      case Canvas.KEY_NUM5:
        switch (menuType) {
          // Starting a game: progress is reset, the intro page (mode 2) opens, and the menu
          // closes, so the loop ends when that page does.
          case -1:
          case 4:
            resetGame();
            screenMode = 2;
            openHelpPage();
            closeMenu();
            return;

          case 0: // main menu
            switch (selectedIndex) {
              // In continueMode, a new game goes through the level stepper, starting at level 1 or
              // higher; otherwise it goes through menu -1.
              case 0: // new game
                if (continueMode) {
                  loadMenu(4);
                  if (GameData.level < 1) {
                    GameData.level = 1;
                  }
                  break;
                }
                loadMenu(-1);
                break;

              case 1: // continue
                // Offline, continue only works when canContinue finds saved progress.
                if (!online) {
                  if (canContinue()) {
                    closeMenu();
                  }
                  break;
                }
                // Online, level -1 starts on the canvas directly. demoTimer 1 also skips the final
                // repaint at the end of runMenu.
                running = false;
                game.playing = true;
                game.demoRunning = false;
                GameData.level = -1;
                game.startLevel = GameData.level;
                game.demoTimer = 1L;
                MainCanvas.inMenu = false;
                break;

              // Offline, this opens the level list. Online, it only acts when a URL was found; if
              // platformRequest throws, the page with the URL text is shown.
              case 2: // level select or site link
                if (!online) {
                  loadMenu(5);
                  break;
                }
                if (urlOffset != 0) {
                  try {
                    Launcher.midlet.platformRequest(siteUrl);
                    running = false;
                    game.gameActive = false;
                  } catch (Exception ex) {
                    screenMode = 3;
                    openHelpPage();
                  }
                }
                break;

              case 3:
                loadMenu(2);
                break;

              case 4:
              case 5:
                // Items 4 and 5 open page 0 or page 1.
                screenMode = selectedIndex - 4;
                openHelpPage();
                break;

              case 6:
              case 7:
              case 8:
                // Only the last item quits: with 7 items, index 6 quits, while indexes 7 and 8 are
                // never reached.
                if (selectedIndex == menuItems.length - 1) {
                  running = false;
                  game.gameActive = false;
                }
                break;

              default:
                break;
            }
            return;

          case 2: // settings menu
            switch (selectedIndex) {
              case 0:
                GameData.musicOn = !GameData.musicOn;
                // saveState stores the new flag without changing the level held in memory.
                saveState();
                if (GameData.musicOn) {
                  applySound();
                } else {
                  MainCanvas.refreshSound();
                }
                break;

              case 1:
                GameData.sfxOn = !GameData.sfxOn;
                saveState();
                break;

              case 2:
                // loadMenu overwrites savedSelection, so it is copied before the switch and put
                // back after.
                int selection = savedSelection;
                loadMenu(savedMenuType);
                selectedIndex = selection;
                break;

              default:
                break;
            }
            return;

          // Both answers set the music flag, then go to the main menu through resetMenu.
          case 3: // sound question
            switch (selectedIndex) {
              case 0:
                GameData.musicOn = true;
                applySound();
                resetMenu();
                return;

              case 1:
                GameData.musicOn = false;
                MainCanvas.refreshSound();
                resetMenu();
                break;

              default:
                break;
            }
            break;

          case 5: {
            // The chosen index becomes the level: index 2 starts level 3. continueMode is forced
            // on so resetGame keeps that level, then it is restored.
            GameData.level = selectedIndex + 1;
            boolean saved = continueMode;
            continueMode = true;
            resetGame();
            continueMode = saved;
            closeMenu();
            return;
          }

          default:
            break;
        }
        break;

      case -4:
      case Canvas.KEY_POUND:
        // Back returns from any submenu to the menu recorded by loadMenu. On the main menu it ends
        // the loop and clears gameActive.
        if (menuType != 0) {
          int selection = savedSelection;
          loadMenu(savedMenuType);
          selectedIndex = selection;
          return;
        }
        running = false;
        game.gameActive = false;
        return;

      default:
        break;
    }
  }

  /**
   * Select and back keys are cleared after one handling so they never repeat; navigation keys stay
   * set so the loop repeats them while held.
   */
  private final void update() {
    handleKey();
    switch (pendingKey) {
      case -26:
      case -4:
      case -1:
      case Canvas.KEY_POUND:
      case Canvas.KEY_NUM5:
        pendingKey = 0;
        break;
      default:
        break;
    }
    // A release that arrived before handling clears the key only now, after it has acted once.
    if (releaseDeferred) {
      pendingKey = 0;
      releaseDeferred = false;
      holdTime = 0L;
    }
  }

  /**
   * Handles keys on a text page. The first switch runs only on page 1.
   */
  private final void handleSubKey() {
    if ((screenMode == 1) && (pendingKey != 0)) {
      // '#' followed by a digit toggles a cheat on the credits page
      switch (pendingKey) {
        case Canvas.KEY_POUND:
          poundPressed = true;
          break;
        case Canvas.KEY_NUM1:
          if (poundPressed) {
            MainCanvas.cheatsEnabled = !MainCanvas.cheatsEnabled;
          }
          poundPressed = false;
          break;
        case Canvas.KEY_NUM2:
          if (poundPressed) {
            continueMode = true;
          }
          poundPressed = false;
          break;
        case Canvas.KEY_NUM3:
          if (poundPressed) {
            MainCanvas.extraCheat = true;
          }
          poundPressed = false;
          break;
        case Canvas.KEY_NUM7:
          if (poundPressed) {
            MainCanvas.godMode = true;
          }
          poundPressed = false;
          break;
        case Canvas.KEY_NUM8:
          if (poundPressed) {
            MainCanvas.unlockAll = true;
          }
          poundPressed = false;
          break;
        case Canvas.KEY_NUM9:
        // Any other key on page 1, including 9, cancels a pending '#'.
        default:
          poundPressed = false;
          break;
      }
    }
    switch (pendingKey) {
      case -60:
      case Canvas.KEY_NUM8:
        if (!listFits) {
          firstLine++;
          return;
        }
        break;
      case -59:
      case Canvas.KEY_NUM2:
        if (firstLine > 1) {
          firstLine--;
          return;
        }
        break;
      case Canvas.KEY_POUND:
        // On page 1, '#' must not close the page, so the sequence can be entered; on other pages
        // it falls through and closes.
        if (screenMode == 1) {
          return;
        }
      case -26:
      case -4:
      case -1:
      case Canvas.KEY_NUM5:
        closeHelpPage();
        break;
      default:
        break;
    }
  }

  /**
   * Saves settings and shows the main menu, choosing item 1 when there is progress. The main menu
   * becomes its own back target, so back from it quits.
   */
  private final void resetMenu() {
    saveState();
    loadMenu(0);
    selectedIndex = 0;
    if (canContinue()) {
      selectedIndex = 1;
    }
    savedMenuType = menuType;
    savedSelection = selectedIndex;
  }

  /**
   * The current menu and selection become the back target before the switch. If no labels are
   * found, the menu is left as it was; exceptions are swallowed.
   */
  private final void loadMenu(int menuType) {
    int i = 0;
    savedMenuType = this.menuType;
    savedSelection = selectedIndex;
    try {
      urlOffset = 0;
      // Only the online main menu looks for a URL; urlOffset 12 then selects the alternate text
      // row.
      if (online && menuType == 0) {
        try {
          siteUrl = Launcher.midlet.getAppProperty("SiteURL");
          if (siteUrl != null) {
            urlOffset = urlIndex;
          }
        } catch (Exception ex) {
        }
      }
      String[] menuOptions = null;
      if (menuType == 5) {
        // A level below 1 is replaced, for this list only, by the value resetProgress loads; the
        // in-memory level is put back afterwards.
        int savedLevel = GameData.level;
        if (savedLevel < 1) {
          int previousLevel = GameData.level;
          GameData.resetProgress();
          savedLevel = GameData.level;
          GameData.level = previousLevel;
        }
        if (savedLevel < 1) {
          savedLevel = 1;
        }
        // Entry j is labelled with text 14 plus j + 1. The starting selection is the saved level
        // minus one, so level 3 selects index 2.
        int numLevels = GameData.levelCount;
        if (continueMode) {
          numLevels = MainCanvas.maxLevel;
        }
        if (numLevels < 1) {
          return;
        }
        menuOptions = new String[numLevels];
        for (int j = 0; j < numLevels; j++) {
          menuOptions[j] = MainCanvas.texts[14][0] + String.valueOf(j + 1);
        }
        i = savedLevel - 1;
      } else {
        // Labels come from text row 10 + menuType, or 22 + menuType when online with a URL.
        menuOptions = MainCanvas.texts[10 + menuType + urlOffset];
        if (online && menuType == 0 && urlOffset == 0) {
          // Online without a URL, item 1's label is copied from the URL row, which changes the
          // shared texts array itself.
          menuOptions[1] = MainCanvas.texts[10 + menuType + urlIndex][1];
        }
      }
      if (menuOptions == null) {
        return;
      }
      if (menuOptions.length < 1) {
        return;
      }
      menuItems = menuOptions;
      this.menuType = menuType;
      selectedIndex = i;
      scrollIndex = 0;
      layoutDirty = true;
      // Resetting menuX restarts the slide-in for image-style items.
      menuX = menuWidth;
    } catch (Exception ex) {
    }
  }

  /**
   * Draws a title line and a level line on a black screen. With loadImage, screens taller than 130
   * use the large logo and the rest use the fallback logo; without it, only the title is drawn, at
   * halfHeight + lineHeight.
   */
  public static final void drawSplash(Graphics g, String title, boolean loadImage) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    int y = 2;
    int x = 0;
    int lineHeight = textRenderer.lineHeight() + 3;

    if (loadImage) {
      boolean needsFallback = true;
      if (screenHeight > 130) {
        try {
          String imagePath = "/il.png";
          if (logoImage == null) {
            logoImage = GameData.loadImage(imagePath);
          } else {
            GameData.store.unload(imagePath);
          }

          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // The logo sits a quarter of the spare height down: on a 208-high screen with an 80-high
          // logo, (208 - 80) >> 2 = 32.
          int logoY = screenHeight - logoImage.getHeight() >> 2;

          try {
            // Moves the logo up so it and two text lines end above the canvas's bottom image.
            if (game.bottomImage != null &&
                logoY + logoImage.getHeight() + textRenderer.lineHeight() * 2 > screenHeight - game.bottomImage.getHeight()) {
              logoY = screenHeight - game.bottomImage.getHeight() - logoImage.getHeight() - textRenderer.lineHeight() * 2;
            }
          } catch (Exception ex) {}

          g.drawImage(logoImage, halfWidth, logoY, Graphics.TOP | Graphics.HCENTER);
          y = logoY + logoImage.getHeight() + (textRenderer.lineHeight() >> 1);
          needsFallback = false;
        } catch (Exception ex) {
        }
      }

      if (needsFallback) {
        try {
          if (logoImage == null) {
            logoImage = GameData.loadImage("/or_f.png");
          }

          // A small fallback logo is centered inside the top third; the text then starts no higher
          // than one line above the middle.
          if (logoImage.getHeight() < screenHeight / 3) {
            y = (screenHeight / 3 - logoImage.getHeight()) >> 1;
          }

          g.drawImage(logoImage, halfWidth, y, Graphics.TOP | Graphics.HCENTER);
          y += logoImage.getHeight() + 3;

          if (y < halfHeight - lineHeight) {
            y = halfHeight - lineHeight;
          }

          // The fallback logo is dropped after drawing, so the next call loads it again.
          logoImage = null;
        } catch (Exception ex) {}
      }
    } else {
      y = halfHeight + lineHeight;
    }

    g.setColor(textColor);
    g.setFont(font);

    String text = title;
    for (int i = 0; i < 2; i++) {
      if (i == 1) {
        y += lineHeight;
        text = MainCanvas.texts[1][1] + String.valueOf(GameData.level);

        // The level line is left empty before level 1 and while the menu is open.
        if (GameData.level < 1 || MainCanvas.inMenu) {
          text = "";
        }
      }

      // Centers each line: the shift applies to the whole difference, so (128 - 40) >> 1 = 44.
      x = screenWidth - textRenderer.width(text) >> 1;

      // Without loadImage, the second line is computed but not drawn.
      if (loadImage || i < 1) {
        textRenderer.draw(g, text, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    if (!loadImage) {
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  public static final void drawTitle(Graphics graphics) {
    drawSplash(graphics, MainCanvas.texts[1][0], true);
  }

  private static void applySound() {
    if (GameData.musicOn) {
      MainCanvas.playSong(MainCanvas.menuSong, true);
    }
  }

  /**
   * Reloads progress but keeps the level only in continueMode when it is at least 1; otherwise it
   * starts at 1. Coins, bonuses and slots 10 and up are cleared, then saved.
   */
  private static void resetGame() {
    game.playing = false;
    int level = GameData.level;
    GameData.resetProgress();
    GameData.level = level;
    if (!continueMode || GameData.level < 1) {
      GameData.level = 1;
    }
    GameData.coins = 0;
    GameData.bonusCount = 0;
    MainCanvas.bonusTotal = 0;
    for (int i = 10; i < GameData.slotCount; i++) {
      GameData.slots[i] = 0;
    }
    GameData.commitProgress();
  }

  /**
   * Paints in priority order: fill, splash images, nothing until ready, the text page, then the
   * list. Any exception ends the paint silently.
   */
  public final void paintMenu(Graphics g) {
    try {
      g.setClip(0, 0, screenWidth, screenHeight);

      if (backgroundColor >= 0) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
      }

      if (introImage != null) {
        g.drawImage(introImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        if (overlayImage != null) {
          g.drawImage(overlayImage, halfWidth, overlayY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        return;
      }

      if (!ready) {
        return;
      }

      g.setFont(font);

      if (inSubPage) {
        paintHelpPage(g);
        drawFade(g);
        return;
      }

      if (menuItems == null) {
        return;
      }

      int textOffsetY = 3;
      int textPadding = 3;
      int itemHeight = textRenderer.lineHeight() + 6;
      int spacing = 5;

      if (itemImage != null) {
        itemHeight = itemImage.getHeight();
        // Centers the text in the item image: with itemHeight 20, lineHeight 12 and ascent 10, (20
        // - 2) >> 1 = 9.
        textOffsetY = itemHeight - (textRenderer.lineHeight() - textRenderer.ascent) >> 1;
        // Side padding is five eighths of the item height plus one, so 20 gives 13.
        textPadding = 1 + (5 * itemHeight >> 3);
        spacing = 2;
      }

      int drawnCount = 0;
      // firstY moves every row up by scrollIndex rows; listTop is where the first visible row
      // lands, always 10 before offsets.
      int firstY = 10 - scrollIndex * (itemHeight + spacing);
      int listTop = firstY + scrollIndex * (itemHeight + spacing);
      int topOffset = 0;
      if (menuType != 3) {
        // Centers a block of four rows and raises it 10 px, never above 0: a 160 high screen with
        // 25 px rows gives 30 - 10 = 20.
        topOffset = screenHeight - (itemHeight + spacing) * 4 >> 1;
        topOffset -= 10;
        if (topOffset < 0) {
          topOffset = 0;
        }
      }
      int itemY = firstY + topOffset;
      int listStart = listTop + topOffset;

      // gap between the list and the scroll arrows
      int arrowGap = 3;
      if (menuType != 3 && game.arrowImages[2] != null) {
        // The gap is half the space above the list left after half an arrow sprite. When that is
        // under 2, the whole list moves down to make room.
        arrowGap = listStart - topOffset - (game.arrowImages[2].getHeight() >> 1) >> 1;
        if ((listStart - (game.arrowImages[2].getHeight() >> 1) >> 1) < 2) {
          arrowGap = 2;
          topOffset = (game.arrowImages[2].getHeight() >> 1) + 4 - listStart;
          itemY += topOffset;
          listStart += topOffset;
        }
      }
      // Size of the drawn triangles used when no arrow sprite exists.
      int arrowSize = listStart - topOffset - arrowGap - 1;
      boolean clipped = false;

      // on/off suffixes for the settings menu
      String[] suffixes = null;
      // Settings rows 0 and 1 get text 8's first entry when on and its second entry when off; the
      // last row, back, gets none.
      if (menuType == 2) {
        suffixes = new String[2];
        int suffixIndex = 1;
        if (GameData.musicOn) {
          suffixIndex = 0;
        }
        suffixes[0] = MainCanvas.texts[8][suffixIndex];

        suffixIndex = 1;
        if (GameData.sfxOn) {
          suffixIndex = 0;
        }
        suffixes[1] = MainCanvas.texts[8][suffixIndex];
      }

      // Measures the widest label, with its suffix and padding, once per menu change, and records
      // where the list ends.
      if (layoutDirty) {
        int maxWidth = 1;
        int bottom = itemY;
        for (int i = 0; i < menuItems.length; i++) {
          String text = menuItems[i];
          if ((menuType == 2) && (i < menuItems.length - 1)) {
            text = text + suffixes[i];
          }
          if (menuType == 4) {
            text = text + GameData.level;
          }
          int width = textRenderer.width(text) + 2 * textPadding;
          if (menuType == 2) {
            // Settings rows get one extra character's width, so switching the suffix does not
            // change the box width.
            width += textRenderer.width("\u042B");
          }
          if (maxWidth < width) {
            maxWidth = width;
          }
          bottom += itemHeight + spacing;
        }
        this.listHeight = bottom;
        itemWidth = maxWidth;
        layoutDirty = false;
      }

      // For the sound question, a panel at least 80 px high is placed below the list, and its
      // position is published in MainCanvas.panelY.
      if (menuType == 3 && this.listHeight < screenHeight) {
        int oldPanelY = MainCanvas.panelY;
        int barHeight = textRenderer.lineHeight() + 1 + 2;
        int panelBottom = screenHeight - barHeight - 2;
        int maxBottom = panelBottom;
        int panelTop = this.listHeight;
        if (panelTop < quarterHeight) {
          this.listHeight = quarterHeight;
        }
        if (panelBottom > screenHeight - quarterHeight) {
          panelBottom = screenHeight - quarterHeight;
        }
        if (panelBottom - panelTop < 80) {
          panelBottom = panelTop + 80;
        }
        if (panelBottom > maxBottom) {
          panelBottom = maxBottom;
          panelTop -= panelBottom - maxBottom;
        }
        if (panelTop < this.listHeight) {
          panelTop = this.listHeight;
        }
        MainCanvas.panelY = screenHeight - panelBottom;
        if (panelBottom - panelTop < 80) {
          MainCanvas.panelY -= 80 - (panelBottom - this.listHeight);
        }
        if (MainCanvas.panelY < 0) {
          MainCanvas.panelY = 0;
        }
        // The panel area is cleared only when its position changed since the last paint.
        if (MainCanvas.panelY != oldPanelY) {
          g.setColor(0);
          g.fillRect(0, panelTop, screenWidth, panelBottom - panelTop);
        }
        drawSeparators(g, panelTop + 2, panelBottom - 3);
        if (screenHeight - panelBottom >= quarterHeight) {
          g.setColor(0);
        }
      }

      if (background != null) {
        g.drawImage(background, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
      }

      int lastDrawnY = listStart;
      int firstItemY = itemY;
      int visibleIndex = 0;
      selectedVisible = -1;
      int boxWidth = itemWidth;
      // Plain boxes are centered using the measured width; image items use the slide position
      // instead.
      int itemX = halfWidth - (boxWidth >> 1);
      if (itemImage != null) {
        itemWidth = itemImage.getWidth();
        boxWidth = itemWidth;
        itemX = menuX;
        // slide the items in from the right
        int minX = menuCenter - 64 * menuItems.length;
        menuX -= 64;
        if (menuX < minX) {
          menuX = minX;
        }
      }
      visibleCount = 0;
      boolean settled = true;

      for (int i = 0; i < menuItems.length; i++) {
        String menuItemText = menuItems[i];
        if ((menuType == 2) && (i < menuItems.length - 1)) {
          menuItemText = menuItemText + suffixes[i];
        }
        if (menuType == 4) {
          menuItemText = menuItemText + GameData.level;
        }

        // Image-style lists show at most four items. A row is drawn only below topOffset and above
        // the soft-key bar area.
        boolean canShow = itemImage == null || drawnCount < 4;
        if (itemY >= topOffset && itemY < screenHeight - itemHeight - textRenderer.lineHeight() - 3 && canShow) {
          visibleCount++;
          lastDrawnY = itemY;
          drawnCount++;
          if (itemImage != null) {
            itemX = menuX + i * 32;
            if (itemX < menuCenter) {
              itemX = menuCenter;
            }
            if (itemX > menuCenter) {
              settled = false;
            }
            // The selected image is drawn only while blinkOn, so the selection flashes after a key
            // press.
            if (i == selectedIndex && blinkOn) {
              selectedVisible = visibleIndex;
              g.drawImage(selectedItemImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
            } else {
              g.drawImage(itemImage, itemX, itemY, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(textColor);
            textRenderer.draw(g, menuItemText, itemX + (itemImage.getWidth() >> 1), itemY + textOffsetY, Graphics.TOP | Graphics.HCENTER);
          } else {
            g.setColor(58623);
            // The continue item gets another color when there is no progress.
            if (i == 1 && menuType == 0 && !canContinue()) {
              g.setColor(15000804);
            }
            if (i == selectedIndex) {
              g.setColor(16737123);
              selectedVisible = visibleIndex;
            }
            g.fillRect(itemX, itemY, boxWidth, itemHeight);
            g.setColor(4001);
            if (i == selectedIndex) {
              g.setColor(6160384);
            }
            g.drawRect(itemX, itemY, boxWidth - 1, itemHeight - 1);
            g.setColor(textColor);
            textRenderer.draw(g, menuItemText, halfWidth, itemY + textOffsetY, Graphics.TOP | Graphics.HCENTER);
          }
          visibleIndex++;
        } else {
          clipped = true;
          // If the row before this cut-off row was the selected one, selectedVisible is set to the
          // marker, so the next down key scrolls.
          if ((visibleIndex > 0) && (selectedVisible == visibleIndex - 1)) {
            selectedVisible = offscreenIndex;
          }
          // If the selected row is cut off, the list scrolls one row per paint toward it until it
          // is visible.
          if (i == selectedIndex) {
            if (itemY <= topOffset) {
              scrollIndex--;
            } else {
              scrollIndex++;
            }
          }
        }
        itemY += itemHeight + spacing;
      }

      // Arrows appear only when rows are cut off and the slide has finished. Each arrow is enabled
      // when rows lie beyond it.
      if (clipped && settled) {
        drawScrollArrows(g, listStart - arrowGap, arrowSize, listStart > firstItemY, false);
        drawScrollArrows(g, lastDrawnY + itemHeight + arrowGap, arrowSize, itemY - itemHeight - spacing > lastDrawnY, true);
      }

      // soft key bar
      int barHeight = textRenderer.lineHeight() + 1 + 2;
      int labelY = screenHeight - barHeight + 1;
      g.setColor(14908160);
      boolean showRight = menuType != 3;
      g.fillRect(0, screenHeight - barHeight, textRenderer.width(MainCanvas.texts[11][0]) + 3, barHeight);
      String rightLabel = MainCanvas.texts[11][1];
      if (menuType == 0) {
        rightLabel = MainCanvas.texts[11][5];
      }
      int rightWidth = textRenderer.width(rightLabel) + 3;
      if (showRight) {
        g.fillRect(screenWidth - rightWidth, screenHeight - barHeight, rightWidth, barHeight);
      }
      g.setColor(5516544);
      g.drawRect(0, screenHeight - barHeight, textRenderer.width(MainCanvas.texts[11][0]) + 3 - 1, barHeight - 1);
      if (showRight) {
        g.drawRect(screenWidth - rightWidth, screenHeight - barHeight, rightWidth - 1, barHeight - 1);
      }
      g.setColor(textColor);
      textRenderer.draw(g, MainCanvas.texts[11][0], 2, labelY, Graphics.TOP | Graphics.LEFT);
      if (showRight) {
        textRenderer.draw(g, rightLabel, screenWidth - 1, labelY, Graphics.TOP | Graphics.RIGHT);
      }

      if (footerImage != null) {
        int lift = 0;
        // On screens up to 132 wide, the footer image is raised above the soft-key bar.
        if (screenWidth <= 132) {
          lift = barHeight + 2;
        }
        g.drawImage(footerImage, halfWidth, screenHeight - (barHeight >> 1) - lift, Graphics.HCENTER | Graphics.VCENTER);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Draws the image header, then the world view inside it: game.screenHeight is narrowed to the
   * image height for drawWorld, then restored with scrollY.
   */
  private final void paintHelpPage(Graphics graphics) {
    if (contentImage != null) {
      contentOffset = contentImage.getHeight();

      if (backgroundDirty) {
        if (contentImage.getWidth() < screenWidth) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, contentOffset);
        }

        graphics.drawImage(contentImage, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);

        // Stays false if drawWorld throws, which skips header drawing on later paints.
        backgroundDirty = false;
        try {
          int gameScreenHeight = game.screenHeight;
          int gameScrollY = game.scrollY;

          game.screenHeight = contentImage.getHeight();

          game.drawWorld(graphics, 50);

          game.scrollY = gameScrollY;
          game.screenHeight = gameScreenHeight;

          backgroundDirty = true;
        } catch (Exception ex) {
        }
      }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);

    // Moves the origin to (0, contentOffset) whatever translation was set before; the last line of
    // the method puts it back to zero.
    graphics.translate(-graphics.getTranslateX(), contentOffset - graphics.getTranslateY());
    try {
      int areaHeight = screenHeight - contentOffset;
      if (areaHeight > maxHeight) {
        areaHeight = maxHeight;
      }
      int lineHeight = textRenderer.lineHeight() + 1;
      int barHeight = lineHeight + 2;
      int yOffset = barHeight + 2;
      int areaBottom = areaHeight - yOffset;
      listFits = true;
      int showLines = 0;
      int lastLine = helpLines.length - 1;
      int headerHeight = barHeight + 1;
      // Track height is the area minus the top and bottom bands and their separator lines.
      scrollTrack = areaHeight - headerHeight - headerHeight;
      scrollTrackMax = scrollTrack;
      int bandHeight = headerHeight - 1;

      if (graphics != null) {
        if (background != null) {
          graphics.drawImage(background, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          graphics.setColor(234, 158, 39);
          graphics.fillRect(0, 0, screenWidth, areaHeight);
        }
        graphics.setColor(146, 62, 0);
        graphics.fillRect(0, 0, screenWidth, bandHeight);

        if (tileImage != null) {
          graphics.drawImage(tileImage, 1, bandHeight - tileImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }

        graphics.fillRect(0, areaHeight - bandHeight, screenWidth, bandHeight);
        graphics.setColor(255, 252, 0);

        graphics.drawLine(0, bandHeight - 1, screenWidth - 1, bandHeight - 1);

        graphics.drawLine(0, areaHeight - bandHeight, screenWidth - 1, areaHeight - bandHeight);
        if (screenMode == 2) {
          // Five centered stripes, each screenWidth/8 narrower than the one before, with an extra
          // step before the last one: on a 128 wide screen, 128, 112, 96, 80, then 48.
          int stripeWidth = screenWidth;
          int[] colors = { 6955776, 8926720, 10504192, 12147456, 13920256 };

          for (int i = 0; i < colors.length; i++) {
            if (i == colors.length - 1) {
              stripeWidth -= screenWidth >> 3;
            }
            graphics.setColor(colors[i]);

            graphics.fillRect(screenWidth - stripeWidth >> 1, 0, stripeWidth, bandHeight);
            graphics.fillRect(screenWidth - stripeWidth >> 1, areaHeight - bandHeight, stripeWidth, bandHeight);

            stripeWidth -= screenWidth >> 3;
          }

          graphics.setColor(86, 36, 0);

          graphics.drawLine(0, bandHeight - 1, screenWidth - 1, bandHeight - 1);

          graphics.drawLine(0, areaHeight - bandHeight, screenWidth - 1, areaHeight - bandHeight);

          graphics.setColor(0);

          graphics.drawLine(0, 0, screenWidth - 1, 0);

          graphics.drawLine(0, areaHeight - 1, screenWidth - 1, areaHeight - 1);
        }
        boolean drewArrows = false;
        // arrowImages[0] holds two frames stacked vertically, the upper frame for up and the lower
        // for down, and each arrow shifts 1 px while its key is held. Only half the width of
        // arrowImages[1] is shown, in the bottom band.
        if (screenMode == 2 && (game.arrowImages[0] != null) && (game.arrowImages[1] != null)) {
          drewArrows = true;
          int savedClipX = graphics.getClipX();
          int savedClipY = graphics.getClipY();
          int savedClipWidth = graphics.getClipWidth();
          int savedClipHeight = graphics.getClipHeight();

          int arrowX = screenWidth - game.arrowImages[0].getWidth() >> 1;
          int arrowY = bandHeight + 1 - (game.arrowImages[0].getHeight() >> 1) >> 1;
          int arrowWidth = game.arrowImages[0].getWidth();
          int arrowHeight = game.arrowImages[0].getHeight() >> 1;
          if (pendingKey == Canvas.KEY_NUM2 || pendingKey == -59) {
            arrowY--;
          }

          graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
          graphics.drawImage(game.arrowImages[0], arrowX, arrowY, Graphics.TOP | Graphics.LEFT);

          int lowerArrowY = (bandHeight + 1 - (game.arrowImages[0].getHeight() >> 1) >> 1) + areaHeight - bandHeight;
          if (pendingKey == Canvas.KEY_NUM8 || pendingKey == -60) {
            lowerArrowY++;
          }
          graphics.setClip(arrowX, lowerArrowY, arrowWidth, arrowHeight);
          graphics.drawImage(game.arrowImages[0], arrowX, lowerArrowY - arrowHeight, Graphics.TOP | Graphics.LEFT);

          int iconWidth = game.arrowImages[1].getWidth() >> 1;
          int iconHeight = game.arrowImages[1].getHeight();
          int iconX = iconWidth >> 1;
          int iconY = (bandHeight + 1 - iconHeight >> 1) + areaHeight - bandHeight;

          graphics.setClip(iconX, iconY, iconWidth, iconHeight);
          graphics.drawImage(game.arrowImages[1], iconX, iconY, Graphics.TOP | Graphics.LEFT);

          graphics.setClip(screenWidth - iconX - iconWidth, iconY, iconWidth, iconHeight);

          graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        // Without sprites, the title goes in the top band and labels go in the bottom band: text
        // 11 entry 2 on the left, entry 3 on the right, or entry 4 on page 2.
        if (!drewArrows) {
          graphics.setColor(textColor);
          int titleY = bandHeight - textRenderer.lineHeight() >> 1;
          textRenderer.draw(graphics, helpLines[0], halfWidth, titleY, Graphics.TOP | Graphics.HCENTER);
          int pageIndex = 3;
          if (screenMode == 2) {
            pageIndex++;
          }
          int footerY = areaHeight - bandHeight + titleY + 1;
          textRenderer.draw(graphics, MainCanvas.texts[11][2], 1, footerY, Graphics.TOP | Graphics.LEFT);
          textRenderer.draw(graphics, MainCanvas.texts[11][pageIndex], screenWidth - 1, footerY, Graphics.TOP | Graphics.RIGHT);
        }
      }

      int trackY = bandHeight + 1;
      // Draws from firstLine down and stops after the line whose successor would cross areaBottom,
      // marking the page as not fitting.
      for (int lineIndex = firstLine; lineIndex < helpLines.length; lineIndex++) {
        int xpos = margin;
        if (graphics != null) {
          char firstChar = '\000';
          try {
            firstChar = helpLines[lineIndex].charAt(0);
          } catch (Exception ex) {
          }
          int align = Graphics.LEFT;
          boolean plain = true;
          // a leading '/' aligns the line right, '|' centers it
          switch (firstChar) {
            case '/':
              align = Graphics.RIGHT;
              xpos = screenWidth - 1;
              plain = false;
              break;
            case '|':
              align = Graphics.HCENTER;
              xpos = (screenWidth - margin >> 1) + margin;
              plain = false;
              break;
            default:
              break;
          }

          if (plain) {
            textRenderer.draw(graphics, helpLines[lineIndex], xpos, yOffset, Graphics.TOP | Graphics.LEFT);
          } else {
            textRenderer.drawPart(graphics, helpLines[lineIndex], 1, helpLines[lineIndex].length() - 1, xpos, yOffset, align | Graphics.TOP);
          }
        }
        showLines++;
        yOffset += lineHeight;
        if (yOffset + textRenderer.lineHeight() > areaBottom) {
          listFits = false;
          break;
        }
      }

      // A partly free last row still counts as shown, for the thumb size.
      if (yOffset <= areaBottom - lineHeight) {
        showLines++;
      }
      int topLine = firstLine - 1;
      boolean noScroll = false;
      if (lastLine <= 0) {
        lastLine = 1;
        noScroll = true;
      }
      // Thumb size is the shown share of the track. With a track of 100, 10 lines shown and 40
      // lines in total, it is 25 px; at firstLine 4, its Y is 75 * 3 / 30 = 7.
      int thumbHeight = scrollTrack * showLines / lastLine;
      if (thumbHeight < minScrollThumb) {
        thumbHeight = minScrollThumb;
      }
      if (thumbHeight > scrollTrack) {
        thumbHeight = scrollTrack;
      }
      int hiddenLines = lastLine - showLines;
      if (hiddenLines <= 0) {
        hiddenLines = 1;
        noScroll = true;
      }
      int availRange = scrollTrackMax - thumbHeight;
      int thumbY = availRange * topLine / hiddenLines;
      // A page with nothing to scroll gets a thumb that fills the whole track.
      if (noScroll) {
        thumbHeight = scrollTrack;
        thumbY = 0;
      }

      if (thumbY < 0) {
        thumbY = 0;
      }
      if (thumbY > availRange) {
        thumbY = availRange;
      }
      // Page 2 uses the arrow sprites instead of a scroll bar.
      if (screenMode != 2) {
        graphics.setColor(146, 62, 0);
        graphics.fillRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY, scrollBarWidth - 1, scrollTrack - 1);

        graphics.setColor(255, 252, 0);
        graphics.fillRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY + thumbY + 1, scrollBarWidth, thumbHeight - 2);

        graphics.setColor(0);
        graphics.drawRect(screenWidth - scrollBarWidth - scrollBarMargin, trackY, scrollBarWidth - 1, scrollTrack - 1);
      }
    } catch (Exception ex) {
    }
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
  }

  /**
   * Loads and wraps the page's text, then saves the canvas state and clears the fill. If the text
   * is missing or empty, nothing changes and no page opens.
   */
  private void openHelpPage() {
    boolean loadFailed = false;
    String pageText = null;
    try {
      if (screenMode == 3) {
        // Page 3 joins two texts and the URL, with a carriage return between the first two.
        pageText = MainCanvas.texts[23][0] + '\r' + MainCanvas.texts[23][1] + siteUrl;
      } else {
        pageText = GameData.store.readText(pageNames[screenMode]);
      }
      if (pageText == null) {
        loadFailed = true;
      } else if (pageText.length() < 1) {
        loadFailed = true;
      }
    } catch (Exception ex) {
      loadFailed = true;
    }
    if (loadFailed) {
      return;
    }

    backgroundDirty = true;

    // Width left for text after both margins and the scroll bar: 128 - 8 - 4 - 1 - 1 = 114 on a
    // 128 wide screen.
    helpLines = GameData.wrapText(pageText, textRenderer, screenWidth - (margin << 1) - scrollBarWidth - scrollBarMargin - 1, true);

    firstLine = 1;
    inSubPage = true;
    pendingKey = 0;
    busy = false;
    releaseDeferred = false;

    // Playing state and fill are kept so closeHelpPage can restore them. With playing false,
    // refreshScreen repaints instead of rendering game frames.
    wasPlaying = game.playing;
    savedBackgroundColor = backgroundColor;

    game.playing = false;
    backgroundColor = -1;
    contentOffset = 0;
    maxHeight = screenHeight;
    contentImage = null;

    // Page 2 uses the large logo as its header; if it fails, the text starts at the top and
    // playing is restored.
    if (screenMode == 2) {
      game.sparkles = null;
      contentOffset = screenHeight >> 1;

      try {
        contentImage = GameData.loadImage("/il.png");
        contentOffset = contentImage.getHeight();
      } catch (Exception ex) {
        game.playing = wasPlaying;
        contentOffset = 0;
        maxHeight = screenHeight;
      }
    }
    // Starting at halfHeight makes the page open from the middle as drawFade shrinks the black
    // bands.
    fadeOffset = halfHeight;
  }

  /**
   * Restores what openHelpPage saved. While the demo plays behind the menu, no background image is
   * loaded; otherwise "or1", then "or2", then "or1" again are tried.
   */
  private void closeHelpPage() {
    contentImage = null;

    helpLines = null;
    inSubPage = false;
    pendingKey = 0;
    busy = false;
    releaseDeferred = false;

    game.playing = wasPlaying;
    backgroundColor = savedBackgroundColor;
    if (game.playing && MainCanvas.inMenu) {
      backgroundColor = -1;
      background = null;
      return;
    }
    loadBackground("or1", null);
    if (background == null) {
      loadBackground("or2", null);
    }
    if (background == null) {
      loadBackground("or1", null);
    }
    // The saved fill is reapplied only when a background loaded; otherwise loadBackground's black
    // fill stays.
    if (background != null) {
      backgroundColor = savedBackgroundColor;
    }
  }

  /**
   * With a sprite, the lower arrow uses the sprite's lower half and sits below startY; the upper
   * arrow sits above startY, and each shifts 1 px while its key is held. Without a sprite, a
   * triangle is drawn 2 * range wide and range rows high.
   */
  private final void drawScrollArrows(Graphics g, int startY, int range, boolean enabled, boolean lower) {
    if (game.arrowImages[2] != null) {
      int imgWidth = game.arrowImages[2].getWidth();
      int imgHeight = game.arrowImages[2].getHeight() >> 1;
      int clipX = halfWidth - (imgWidth >> 1);
      int frameOffset = 0;
      if (lower) {
        frameOffset = imgHeight;
        if (pendingKey == Canvas.KEY_NUM8 || pendingKey == -60) {
          startY++;
        }
      } else {
        startY -= imgHeight;
        if (pendingKey == Canvas.KEY_NUM2 || pendingKey == -59) {
          startY--;
        }
      }

      g.setClip(clipX, startY, imgWidth, imgHeight);

      g.drawImage(game.arrowImages[2], clipX, startY - frameOffset, Graphics.TOP | Graphics.LEFT);

      g.setClip(0, 0, screenWidth, screenHeight);
      return;
    }
    if (enabled) {
      g.setColor(10223442);
    } else {
      g.setColor(35346);
    }
    if (!lower) {
      startY -= range;
    }
    drawTriangle(g, halfWidth, startY, range << 1, range, lower);
  }

  /**
   * Each page paint shrinks the bands by 16 px, so halfHeight 80 takes five paints to open.
   * backgroundDirty makes the header image draw again.
   */
  private final void drawFade(Graphics graphics) {
    if (fadeOffset <= 0) {
      return;
    }

    if (fadeOffset > halfHeight) {
      fadeOffset = halfHeight;
    }

    drawSeparators(graphics, fadeOffset,
        screenHeight - fadeOffset);

    fadeOffset -= 16;

    backgroundDirty = true;
  }

  /**
   * Blacks out everything above top and from bottom down. When space remains between them,
   * three-line borders are drawn just outside it: rows top-4 to top-2 and bottom+1 to bottom+3.
   */
  private static void drawSeparators(Graphics graphics, int top, int bottom) {
    graphics.setColor(0);

    graphics.fillRect(0, 0, screenWidth, top);

    graphics.fillRect(0, bottom, screenWidth, screenHeight - bottom);
    if (top < bottom) {
      graphics.setColor(10977024);

      graphics.drawLine(0, top - 4, screenWidth - 1, top - 4);
      graphics.drawLine(0, top + 2 - 4, screenWidth - 1, top + 2 - 4);

      graphics.drawLine(0, bottom - 1 + 4, screenWidth - 1, bottom - 1 + 4);
      graphics.drawLine(0, bottom - 3 + 4, screenWidth - 1, bottom - 3 + 4);

      graphics.setColor(16761344);

      graphics.drawLine(0, top + 1 - 4, screenWidth - 1, top + 1 - 4);

      graphics.drawLine(0, bottom - 2 + 4, screenWidth - 1, bottom - 2 + 4);
    }
  }

  // draws a triangle row by row, pointing up or down
  private static void drawTriangle(Graphics g, int x, int y, int width, int rows, boolean downward) {
    // A down triangle starts full width, left of x by half, and narrows each row. An up triangle
    // starts 1 px wide and widens by 2 * halfStep per row: width 20 over 10 rows gives step 2 and
    // half-step 1.
    if (downward) {
      x -= width >> 1;
    }

    int step = width / rows;
    if (step < 1) {
      step = 1;
    }
    int halfStep = step >> 1;
    if (halfStep < 1) {
      halfStep = 1;
    }

    int widthStep = halfStep * 2;
    int xStep = -halfStep;
    if (downward) {
      xStep = -xStep;
      widthStep = -widthStep;
    } else {
      width = 1;
    }

    for (int row = y; row < y + rows; row++) {
      g.drawLine(x, row, x + width - 1, row);
      x += xStep;
      width += widthStep;
    }
  }

  private final void refreshScreen() {
    long currentTime = System.currentTimeMillis();
    // Every 180 ms the blink toggles while blinkCount lasts. An off state is always switched back
    // on, so after five toggles the selection ends up shown.
    if (currentTime - lastBlinkTime > 180L) {
      if (blinkCount > 0 || !blinkOn) {
        blinkOn = !blinkOn;
        blinkCount--;
      }
      lastBlinkTime = currentTime;
    }
    if (game != null) {
      try {
        // Frames are held to at least 64 ms. When the game is not playing, paint goes through
        // repaint and serviceRepaints; otherwise the game renders the frame itself.
        long frameStart = System.currentTimeMillis();
        if (!game.playing) {
          game.repaint();
          game.serviceRepaints();
        } else {
          game.renderFrame();
        }
        long elapsed = System.currentTimeMillis() - frameStart;
        long frameTime = 64L;
        if (elapsed < frameTime) {
          Thread.sleep(frameTime - elapsed);
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Shows the splash and logo sequence on first use, starts the demo behind the menu, then handles
   * keys and repaints until the menu and any page close. Images are released at the end.
   */
  public final void runMenu() {
    ready = false;
    boolean firstRun = showSplash;
    if (showSplash) {
      game.playing = false;
      try {
        backgroundColor = 0;
        introImage = GameData.loadImage("/lp.png");
        refreshScreen();
        Thread.sleep(1500L);
      } catch (Exception ex) {
      }
      try {
        introImage = null;
        boolean loading = true;
        String name = "lz";
        while (loading) {
          try {
            // The first three bytes of the resource are a header: bytes 0 and 1 give the data
            // offset and byte 2 the data length. The image then starts 3 bytes into that data.
            byte[] header = GameData.store.readBytes(name, 3);
            byte[] data = GameData.store.readBytes(name, 3 + MainCanvas.bytesToInt(header[0], header[1]), header[2] - 3);
            introImage = Image.createImage(data, 3, data.length - 3);
            loading = false;
          } catch (Exception ex) {
            // If "lz" fails, "lza" is tried once; a second failure ends the menu and clears
            // gameActive.
            if (name.length() < 3) {
              name = name + "a";
              continue;
            }
            // no logo resource found: abort through the outer handler
            throw ex;
          }
        }
        backgroundColor = 16777215;
        refreshScreen();
        Thread.sleep(2500L);
      } catch (Exception ex) {
        running = false;
        game.gameActive = false;
        return;
      }
      // After the splash, level is 0 and music is off until the sound question is answered.
      game.playing = false;
      GameData.level = 0;
      GameData.musicOn = false;
    } else {
      applySound();
    }
    if (showSplash) {
      try {
        introImage = null;
        introImage = loadScreenImage("or", null, 0);
        refreshScreen();
        if (showSplash) {
          Thread.sleep(1000L);
        }
        overlayImage = GameData.loadImage("/or_f.png");
        // The overlay starts fully below the screen and rises a quarter of its height per step: a
        // 40 px overlay rises in four steps.
        overlayY = screenHeight + overlayImage.getHeight();
        int targetY = screenHeight;
        int step = overlayImage.getHeight() / 4;
        if (step < 1) {
          step = 1;
        }
        while (overlayY > targetY) {
          refreshScreen();
          Thread.sleep(7L);
          overlayY -= step;
        }
        if (overlayY < targetY) {
          overlayY = targetY;
        }
        refreshScreen();
        if (showSplash) {
          Thread.sleep(300L);
        }
        pendingKey = 0;
        // Waits here until the select key arrives through setKey.
        while (showSplash && pendingKey != Canvas.KEY_NUM5 && pendingKey != -1 && pendingKey != -26) {
          Thread.sleep(33L);
        }
      } catch (Exception ex) {
      }
    }
    overlayImage = null;
    backgroundColor = -1;
    introImage = null;
    showSplash = false;
    wasPlaying = game.playing;
    savedBackgroundColor = backgroundColor;
    // Called with saved values equal to the current ones, this resets page state and loads the
    // menu background.
    closeHelpPage();
    if (tileImage == null) {
      try {
        tileImage = Image.createImage("/p.png");
      } catch (Exception ex) {
      }
    }
    if (itemImage == null) {
      try {
        itemImage = Image.createImage("/mi.png");
        menuWidth = screenWidth;
        menuCenter = screenWidth - itemImage.getWidth() >> 1;
        menuX = menuWidth;
        selectedItemImage = Image.createImage("/mi1.png");
      } catch (Exception ex) {
      }
    }
    // Draws one frame with level -1, then starts the demo running behind the menu.
    if (!game.playing) {
      int level = GameData.level;
      GameData.level = -1;
      game.redrawAll = true;
      refreshScreen();
      GameData.level = level;
      if (!MainCanvas.progressRestored) {
        GameData.resetProgress();
      }
      game.playing = true;
      game.startLevel = -1;
      backgroundColor = -1;
      background = null;
      game.startDemo();
    }
    // First use opens the sound question; later runs open the main menu with item 1 selected.
    int startMenu = 0;
    if (firstRun) {
      startMenu = 3;
    }
    loadMenu(startMenu);
    savedMenuType = startMenu;
    if (!firstRun) {
      selectedIndex = 1;
    }
    pendingKey = 0;
    running = true;
    ready = true;
    if (pendingPage) {
      screenMode = 1;
      openHelpPage();
      pendingPage = false;
    }
    if (footerImage == null) {
      try {
        footerImage = GameData.loadImage("/nl.png");
      } catch (Exception ex) {
      }
    }
    long lastKeyTime = 0L;
    while (running || inSubPage) {
      try {
        if (pendingKey != 0) {
          // key repeat: wait out the remaining delay before handling the key again
          long elapsed = System.currentTimeMillis() - lastKeyTime;
          // Counts the wait already spent since the last handling: holdTime 70 with 90 ms elapsed
          // leaves (210 - 90) / 3 = 40 ticks.
          if (elapsed >= holdTime * 3L) {
            holdTime = 0L;
          } else {
            holdTime = (holdTime * 3L - elapsed) / 3L;
          }
          for (int i = 0; i < holdTime; i++) {
            try {
              Thread.sleep(3L);
            } catch (Exception ex) {
            }
            // A release or a fresh press cuts the wait short.
            if (pendingKey == 0 || keyChanged) {
              break;
            }
          }
          if (pendingKey != 0) {
            update();
          }
          holdTime = normalDelay;
          if (keyChanged) {
            keyChanged = false;
            holdTime = repeatDelay;
          }
          lastKeyTime = System.currentTimeMillis();
        }
        if (running || inSubPage) {
          refreshScreen();
        }
        Thread.sleep(3L);
      } catch (Exception ex) {
      }
    }
    // The final repaint is skipped when online continue set demoTimer to 1.
    if (game.gameActive && game.demoTimer != 1L) {
      game.redrawAll = true;
      refreshScreen();
    }
    helpLines = null;
    menuItems = null;
    introImage = null;
    background = null;
    itemImage = null;
    footerImage = null;
    MainCanvas.menuClosed();
  }

  /**
   * Reloads stored progress while keeping the music, sound and save flags, then commits. The level
   * is put back only afterwards, so the committed level is the reloaded one.
   */
  private static void saveState() {
    boolean musicOn = GameData.musicOn;
    boolean sfxOn = GameData.sfxOn;
    boolean hasSave = GameData.hasSave;
    int level = GameData.level;
    GameData.resetProgress();
    GameData.musicOn = musicOn;
    GameData.sfxOn = sfxOn;
    GameData.hasSave = hasSave;
    GameData.commitProgress();
    GameData.level = level;
  }

  static final void setScreenSize(MainCanvas game) {
    screenWidth = game.screenWidth;
    screenHeight = game.screenHeight;
    halfWidth = screenWidth >> 1;
    halfHeight = screenHeight >> 1;
    quarterHeight = halfHeight >> 1;
  }

  /**
   * Progress exists when the level is above 1 or any coins are held.
   */
  private static boolean canContinue() {
    if ((GameData.level > 1) || (GameData.coins != 0)) {
      return true;
    }

    return false;
  }
}
