/*
 * Drives the game's menu screens (splash, title menu, ship customization, play choice, options,
 * stats, help, about and online game choice), all drawn into the canvas back buffer. One state
 * field names the screen on show and holds MODE_BUSY while a screen is being drawn; onCommand and
 * scrollBy call waitForTransition to give a draw in progress up to about a second to finish. Key
 * presses and soft commands arrive through onKeyPressed and onCommand, which move the selection,
 * scroll the shared text panel, or switch screens through show and draw methods that build a
 * pipe-separated text string and render it. Network requests go to the game's server thread tagged
 * with a callback id, and the public on...Result methods use a reply only while waitingForReply is
 * set. refreshScreen adds the new screen's commands once a shake transition ends, steps the
 * animations and repaints when needsRepaint is set.
 */
package valvatec;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MenuScreen {
  /**
   * Values of state. MODE_BUSY marks a screen in mid-draw; every other value names the screen
   * whose drawing last finished and decides how keys and commands are handled.
   */
  public static final int MODE_SPLASH = 1;
  public static final int MODE_WAIT = 2;
  public static final int MODE_BUSY = 3;
  public static final int MODE_MAIN_MENU = 4;
  public static final int MODE_HELP_TEXT = 5;
  public static final int MODE_ABOUT_TEXT = 6;
  public static final int MODE_OPTIONS_LIST = 7;
  public static final int MODE_STATS_VIEW = 8;
  public static final int MODE_CUSTOMIZE = 9;
  public static final int MODE_PLAY_WHERE = 10;
  public static final int MODE_INPUT_FORM = 11;
  public static final int MODE_ERROR = 12;
  public static final int MODE_CHOOSE_GAME = 13;
  public static final int MODE_JOINING_GAME = 14;

  // rows of the options list
  private static final int ROW_SOUND = 1;
  private static final int ROW_MAP = 4;
  private static final int ROW_SKILL = 5;
  private static final int ROW_FIRST_KEY = 15;
  private static final int ROW_LAST_KEY = 25;
  private static final int ROW_FIRST_IM = 28;

  /**
   * Pixel height of the banded title bar drawn by drawHeader; the text body is laid out below it.
   */
  private static final int HEADER_HEIGHT = 13;

  /**
   * Main menu entry, 1 (PLAY) to 5 (ABOUT), matching the order of the menu text; setMenuIndex
   * wraps it over 0 to 2 instead while the customize screen is on show.
   */
  private int menuIndex = 1;

  private MenuCanvas screen;
  private ValvaTec game;
  private int screenWidth, screenHeight;
  /**
   * Back buffer graphics taken from the canvas in start; every draw method here paints into it and
   * then asks the canvas to repaint.
   */
  private Graphics off;
  public int state = MODE_SPLASH;

  /**
   * Set by each draw method and cleared by refreshScreen, which then repaints once.
   */
  private boolean needsRepaint = false;
  /**
   * Set when a shake transition starts. While it is set onKeyPressed drops ordinary keys, and
   * refreshScreen adds the new screen's commands once the canvas stops shaking.
   */
  private boolean commandsDirty = false;

  /**
   * Shake direction used when a submenu was opened; confirmSelection shakes by the negated values
   * so Back moves the opposite way.
   */
  private int offsetX = 0;
  private int offsetY = 0;

  /**
   * First text line shown in the panel; the tail of scrollBy keeps it within 0 to lineCount -
   * visibleLines.
   */
  private int scrollOffset = 0;
  /**
   * When true, direction keys go to scrollBy to move within the panel; when false they move
   * menuIndex through setMenuIndex.
   */
  private boolean scrollable = false;
  /**
   * True only while waitForTransition is sleeping; refreshScreen skips its animation work while it
   * is set.
   */
  private boolean pausing = false;

  /**
   * Images are loaded on first use and set back to null, followed by System.gc(), whenever
   * game.ready is false.
   */
  private Image imgLogo = null;
  private Image imgNebula = null;
  private Image imgShip = null;
  private Image imgTitle = null;
  private Image imgBackground = null;
  private Image imgMine = null;
  private Image imgShipBig = null;
  private Image imgShipMini = null;
  private Image imgSelectHelp = null;

  public MenuScreen(ValvaTec game) {
    this.game = game;
  }

  /**
   * Must run once game.canvas exists: it caches the canvas size and back buffer that every draw
   * method uses, then paints the splash.
   */
  public void start() {
    screen = game.canvas;
    screenWidth = screen.canvasWidth;
    screenHeight = screen.canvasHeight;
    off = screen.backGraphics;
    drawSplash();
    screen.screenId = 1;
  }

  /**
   * Any key in MODE_WAIT shows the title at once; otherwise refreshScreen shows it 4 seconds after
   * the lastTickMillis stamp set in drawSplash.
   */
  public void showSplash() {
    state = MODE_WAIT;
  }

  /**
   * Paints a white screen with the logo centred and forces it out at once with repaint and
   * serviceRepaints.
   */
  private void drawSplash() {
    off.setClip(0, 0, screenWidth, screenHeight);
    off.setColor(255, 255, 255);
    off.fillRect(0, 0, screenWidth, screenHeight);

    try {
      if (imgLogo == null) {
        imgLogo = Image.createImage("/logo.png");
      }

      off.drawImage(imgLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

      // When the game is not ready the logo reference is dropped after drawing, so a later call
      // loads it again.
      if (!game.ready) {
        imgLogo = null;
      }
    } catch (Exception e) {
    }
    screen.repaint();
    screen.serviceRepaints();

    // Starts the timer that refreshScreen compares against in MODE_WAIT.
    lastTickMillis = System.currentTimeMillis();
  }

  /**
   * Starts an offline practice game: removes the Play Where commands, records the offline start
   * time, saves with multiplayer off, releases menu resources and then starts the game.
   */
  private void connectLocal() {
    screen.removeCommand(screen.okCommand);
    screen.removeCommand(screen.backCommand);

    game.lastOfflineTime = System.currentTimeMillis();
    game.gameState.multiplayer = false;
    game.saveGame();

    // leaveGame stops the music, waits for any draw in progress and leaves state at MODE_BUSY, so
    // no menu handler acts once the game starts.
    leaveGame();

    game.gameState.startGame("locahost");
  }

  /**
   * Restores the body text settings; needed because drawMainMenu and drawHeader switch fonts,
   * spacing and the highlight range for their own text.
   */
  private void resetTextStyle() {
    screen.setFonts(0, 1);
    screen.setHighlightRange(-1, -1);
    screen.setTextColor(10864603);
    screen.lineSpacing = 0;
  }

  private long lastTickMillis;

  /**
   * Returns to the title menu with PLAY selected. With animate set the commands are added later by
   * refreshScreen when the shake ends; without it they are added at once.
   */
  public void showTitle(boolean animate) {
    state = MODE_BUSY;
    screen.screenId = 1;
    resetTextStyle();
    menuIndex = 1;
    loadImages();
    drawMainMenu();

    if (animate) {
      commandsDirty = true;
      screen.startShake(1, 0);
    } else {
      screen.addCommand(screen.selectCommand);
      screen.addCommand(screen.exitCommand);
    }
  }

  // waits up to about one second for a screen that is still being drawn
  private void waitForTransition() {
    pausing = true;

    // 50 sleeps of 20 ms give about one second, ending early once state leaves MODE_BUSY. An
    // interrupted sleep skips count-- and simply retries.
    int count = 50;
    while (state == MODE_BUSY && count > 0) {
      try {
        Thread.sleep(20);
        count--;
      } catch (Exception ie) {}
    }

    pausing = false;
  }

  /**
   * Back command handler: removes every command a submenu can add, resets scrolling, saves, and
   * draws the parent screen behind a shake opposite to the one that opened the submenu.
   */
  private void confirmSelection() {
    // Clearing this makes any network reply that arrives after Back be ignored by the callbacks.
    waitingForReply = false;
    screen.removeCommand(screen.okCommand);
    screen.removeCommand(screen.selectCommand);
    screen.removeCommand(screen.backCommand);
    screen.removeCommand(screen.refreshCommand);
    screen.removeCommand(screen.updateCommand);
    screen.removeCommand(screen.shareCommand);

    scrollable = false;
    scrollOffset = 0;
    game.saveGame();

    // Lets drawProgress show a server image again on the next upload screen.
    splashShown = false;
    // Play Where is reached from the customize screen, so Back from it returns to customizing with
    // the Mod row selected rather than to the main menu.
    if (state == MODE_PLAY_WHERE) {
      selection = 1;
      showShipSelect();
      drawCustomizeShip();
    } else {
      // setMenuIndex may have left menuIndex in 0 to 2 while customizing, so it is set back to
      // entry 1.
      if (state == MODE_CUSTOMIZE) {
        menuIndex = 1;
      }
      loadImages();
      drawMainMenu();
    }
    commandsDirty = true;
    screen.startShake(-offsetX, -offsetY);
  }

  /**
   * Select command handler; acts only on the main menu. Each entry gets its own shake direction,
   * e.g. STATS (menuIndex 3) clears the status text, shows the table view and shakes by (1, 1).
   */
  private void openSubmenu() {
    if (state == MODE_MAIN_MENU) {
      state = MODE_BUSY;

      if (!game.ready) {
        // Frees the title images before a submenu loads its own when the game is not ready;
        // loadImages reloads them on return.
        imgNebula = imgShip = imgTitle = imgBackground = null;
        System.gc();
      }

      screen.removeCommand(screen.selectCommand);
      screen.removeCommand(screen.exitCommand);

      offsetX = 0;
      offsetY = 0;
      if (menuIndex == 1) {
        offsetX = -1;
        showShipSelect();
        drawCustomizeShip();
      } else if (menuIndex == 2) {
        offsetX = -1;
        offsetY = -1;
        selection = 1;
        showOptions();
      } else if (menuIndex == 3) {
        offsetX = 1;
        offsetY = 1;
        statusText = "";
        statsMode = 0;
        showStatsPanel();
      } else if (menuIndex == 4) {
        offsetY = -1;
        showHelp();
      } else {
        offsetY = 1;
        showAbout();
      }

      commandsDirty = true;
      screen.startShake(offsetX, offsetY);
    }
  }

  /**
   * The refresh command reuses activateItem for the selected options row with key 0, which is not
   * Canvas.RIGHT, so on the Skill row it steps the level down; it does nothing while a key binding
   * waits for a key.
   */
  private void refreshMenu() {
    if (!keyPending) {
      activateItem(0);
    }
  }

  /**
   * OK command handler; its effect depends on the screen: customize saves and moves to Play Where,
   * game choice sends the selection request, Play Where starts offline or logs in, and the options
   * screen stores the edited text.
   */
  private void onAccept() {
    if (state == MODE_CUSTOMIZE) {
      screen.removeCommand(screen.okCommand);
      screen.removeCommand(screen.backCommand);

      game.saveGame();    
      selection = 1;
      showPlayWhere();
      commandsDirty = true;
    } else if (state == MODE_CHOOSE_GAME) {
      screen.removeCommand(screen.okCommand);
      state = MODE_JOINING_GAME;
      text = "|Connecting to game server|...";
      showLoading();

      waitingForReply = true;
      // Sends the session id and the chosen game's name; onGameSelectResult uses the reply only
      // while waitingForReply is set.
      game.serverThread.submitRequest("http://router.zentora.example/" + "router.aspx/select?" + screen.encodeWithToken("SessionID=" + game.gameState.sessionId + "&GameID=" + gameNames[selection]), ServerRequestThread.CALLBACK_GAME_SELECT);
    } else if (state == MODE_PLAY_WHERE) {
      // selection 0 is Practice Offline and 1 is Enter Arena, as laid out by showPlayWhere.
      if (selection == 0) {
        connectLocal();
      } else if (selection == 1) {
        screen.removeCommand(screen.okCommand);

        // "?" is what onAccept stores for a blank user id, so an unset id or an empty password
        // shows an error instead of connecting.
        if (game.gameState.userId.compareTo("?") == 0 || game.gameState.password.length() == 0) {
          text = "|You must specify your Zentora user id and password from the options screen before entering the arena.";
          state = MODE_ERROR;
          showLoading();
        } else {
          text = "|Connecting to Zentora|...";
          showLoading();

          waitingForReply = true;
          // The login request carries the client id, credentials and pickup names;
          // onGameListReceived reads the reply into the game list.
          game.serverThread.submitRequest("http://router.zentora.example/" + "router.aspx/auth?" + screen.encodeWithToken("ID=" + game.clientId + "&b=YOUR_APP_KEY" + "&u=" + game.gameState.userId + "&pw=" + game.gameState.password + "&pu=" + game.gameState.pickupNames + "&o="), ServerRequestThread.CALLBACK_GAME_LIST);
        }
      }
    } else if (state == MODE_OPTIONS_LIST) {
      if (editIndex >= 0 && editIndex < 5) {
        game.gameState.messages[editIndex] = inputField.getString().trim();
        if (game.gameState.messages[editIndex].length() == 0) {
          game.gameState.messages[editIndex] = "<none>";
        }
      } else {
        // Otherwise the selected row tells which form sent OK: 11 pickup names, 12 the special
        // code, anything else the login form. Blank values become "-" or "?", the markers that
        // activateItem and the Play Where check test for.
        if (selection == 11) {
          game.gameState.pickupNames = inputField.getString().trim();
          if (game.gameState.pickupNames.length() == 0) {
            game.gameState.pickupNames = "-";
          }
        } else if (selection == 12) {
          game.specialCode = inputField.getString().trim();
          if (game.specialCode.length() == 0) {
            game.specialCode = "-";
          }          
        } else {
          game.gameState.userId = userIdField.getString().trim();
          game.gameState.password = passwordField.getString().trim();

          if (game.gameState.userId.length() == 0) {
            game.gameState.userId = "?";
          }
        }
      }
      // Rebuilds the options text so the new value shows before the canvas becomes current again.
      showOptions();
      game.saveGame();
      returnToScreen();
    }
  }

  /**
   * Clears editIndex so a later OK is not taken as a quick IM edit, and makes the canvas current
   * again; Cancel uses this too, so edits in the form are dropped.
   */
  private void returnToScreen() {
    editIndex = -1;
    game.display.setCurrent(screen);
  }

  /**
   * Shows the fetched stats in table mode; a nonzero result from onStatsResult puts the game
   * state's status text on screen instead.
   */
  public void showStats() {
    if (game.gameState.onStatsResult() != 0) {
      statusText = game.gameState.statusText;
    }
    statsMode = 0;

    game.saveGame();
    showStatsPanel();
    refreshScreen();
  }

  /**
   * Handles the upload reply. A nonzero result shows the status text and adds Back at once;
   * otherwise statsMode 3 shows the progress bar timed from the new lastTickMillis, and
   * refreshScreen adds Back after 5 seconds.
   */
  public void onNetworkResult() {
    statsMode = 0;
    if (waitingForReply) {
      if (game.gameState.onUploadResult() != 0) {
        screen.addCommand(screen.backCommand);
        statusText = game.gameState.statusText;
      } else {
        statusText = "";
      }

      lastTickMillis = System.currentTimeMillis();
      statsMode = 3;
      // Lets drawProgress centre a server image once more above the bar.
      splashShown = false;

      game.saveGame();
      waitingForReply = false;
    }
  }

  /**
   * Share command handler: shows the connecting text, then uploads the stats of all seven slots.
   */
  private void submitScores() {
    screen.removeCommand(screen.shareCommand);
    screen.removeCommand(screen.backCommand);

    scrollable = false;
    statsMode = 2;
    scrollOffset = 0;
    showStatsPanel();
    refreshScreen();

    // X and Y carry the panel's usable width and height in pixels, the height less one body line.
    String params = "ID=" + game.clientId + "&X=" + (textWidth - 2) + "&Y=" + (textHeight - screen.charHeights[0] - 2) + "&b=YOUR_APP_KEY";
    // Credentials are sent only when both are at least 4 characters long.
    if (game.gameState.userId.length() >= 4 && game.gameState.password.length() >= 4) {
      params += "&u=" + game.gameState.userId + "&pw=" + game.gameState.password;
    }
    params += "&pl=6|8|";
    // Each slot adds 8 pipe-terminated fields: its index, then games, score, kills, damage dealt,
    // deaths, damage taken and time played, e.g. "0|2|..." for slot 0 with 2 games.
    for (int i = 0; i < 7; i++) {
      params += i + "|" + game.gameState.gamesPlayed[i] + "|" + game.gameState.scores[i] + "|" + game.gameState.kills[i] + "|" + game.gameState.damageDealt[i] + "|" + game.gameState.deaths[i] + "|" + game.gameState.damageTaken[i] + "|" + game.gameState.timePlayed[i] + "|";
    }

    // Set before the request so the reply is not dropped by onNetworkResult.
    waitingForReply = true;
    game.serverThread.submitRequest("http://scores.zentora.example/scores.aspx/u?" + screen.encodeWithToken(params), ServerRequestThread.CALLBACK_UPLOAD);
  }

  /**
   * Update command handler on the online slot: shows the fetching text and asks the scores server
   * for this user's stats, which showStats displays.
   */
  private void fetchScores() {
    screen.removeCommand(screen.updateCommand);
    statsMode = 1;
    showStatsPanel();
    refreshScreen();

    waitingForReply = true;
    game.serverThread.submitRequest("http://scores.zentora.example/scores.aspx/getScores?" + screen.encodeWithToken("u=" + game.gameState.userId + "&p=" + game.gameState.password), ServerRequestThread.CALLBACK_SCORES);
  }

  /**
   * Waits for any draw in progress first, so the handlers below see a finished screen state, then
   * runs the one handler for the command.
   */
  public void onCommand(Command c) {
    waitForTransition();

    if (c == screen.backCommand) {
      confirmSelection();
    } else if (c == screen.selectCommand) {
      openSubmenu();
    } else if (c == screen.refreshCommand) {
      refreshMenu();
    } else if (c == screen.okCommand) {
      onAccept();
    } else if (c == screen.cancelCommand) {
      returnToScreen();
    } else if (c == screen.updateCommand) {
      fetchScores();
    } else if (c == screen.shareCommand) {
      submitScores();
    } else if (c == screen.exitCommand) {
      ValvaTec.exit();
    }
  }

  /**
   * Any direction key cancels a pending key binding before moving.
   */
  private void moveSelection(int direction, int key) {
    keyPending = false;
    if (scrollable) {
      scrollBy(direction, key);
    } else {
      setMenuIndex(menuIndex + direction);
    }
  }

  /**
   * The order of tests matters: in MODE_WAIT any key shows the title; a pending binding takes the
   * key; during a transition keys are dropped; otherwise digits 2, 4, 6 and 8 act as directions, 3
   * and 9 page by visibleLines, and other keys go by game action.
   */
  public void onKeyPressed(int keyCode, int gameAction) {
    if (state == MODE_WAIT) {
      showTitle(false);
    } else if (keyPending && keyCode != Canvas.UP && keyCode != Canvas.DOWN && keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT && keyCode != Canvas.FIRE && keyCode != Canvas.GAME_A && keyCode != Canvas.GAME_B && keyCode != Canvas.GAME_C && keyCode != Canvas.GAME_D) {
      activateItem(keyCode);
    } else if (commandsDirty) {
      // ignore key during transitions
    } else { 
      // Cancelling a binding rebuilds the options text, replacing the "?" shown by activateItem
      // with the bound key.
      if (keyPending) {
        keyPending = false;
        buildOptionsText();
        drawPanel(true);
        refreshScreen();
      }

      switch (keyCode) {
        case '2':
          moveSelection(-1, Canvas.UP);
          break;
        // 3 and 9 page up and down one screenful, but only on scrollable screens.
        case '3':
          if (scrollable) {
            scrollBy(-visibleLines, keyCode);
          }
          break;
        case '4':
          moveSelection(-1, Canvas.LEFT);
          break;
        case '6':
          moveSelection(1, Canvas.RIGHT);
          break;
        case '8':
          moveSelection(1, Canvas.DOWN);
          break;
        case '9':
          if (scrollable) {
            scrollBy(visibleLines, keyCode);
          }
          break;
        default:
          switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT:
              moveSelection(-1, gameAction);
              break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
              moveSelection(1, gameAction);
              break;
            // FIRE sends the select command on the main menu and customize screen and acts as Back
            // everywhere else.
            case Canvas.FIRE:
              keyPending = false;
              if (state == MODE_MAIN_MENU || state == MODE_CUSTOMIZE) {
                onCommand(screen.selectCommand);          
              } else {
                onCommand(screen.backCommand);
              }
              break;
          }
          break;
      }
    }
  }

  /**
   * Cycles the loadout value on the selected row. Adding the modulus keeps the sum non-negative,
   * e.g. powerType 0 with direction -1 gives (0 - 1 + 3) % 3 = 2; the mine type toggles whatever
   * the direction.
   */
  private void changeOption(int direction) {
    if (selection == 0) {
      game.gameState.powerType = (game.gameState.powerType + direction + 3) % 3;
    } else if (selection == 1) {
      game.gameState.modType = (game.gameState.modType + direction + 5) % 5;
    } else if (selection == 2) {
      game.gameState.mineType = (game.gameState.mineType + 1) % 2;
    }
    drawCustomizeShip();
  }

  /**
   * One Form and TextField serve pickup, special code and quick IM edits: built on first use, then
   * retitled and refilled. setMaxSize runs before setString so the entry is checked against the
   * new limit.
   */
  private void showInputForm(String theTitle, String theLabel, String theEntry, int theMaxSize) {
    if (inputForm == null) {
      inputField = new TextField(theLabel, theEntry, theMaxSize, TextField.ANY);
      inputForm = new Form(theTitle);
      inputForm.append(inputField);

      inputForm.addCommand(screen.okCommand);
      inputForm.addCommand(screen.cancelCommand);
      inputForm.setCommandListener(screen);
    } else {
      inputForm.setTitle(theTitle);
      inputField.setLabel(theLabel);
      inputField.setMaxSize(theMaxSize);
      inputField.setString(theEntry);
    }
    game.display.setCurrent(inputForm);
  }

  /**
   * Acts on the options row in selection with the given key, then redraws the panel. The text is
   * not rebuilt while a binding waits for a key, so the "?" stays on screen.
   */
  private void activateItem(int key) {
    int selMode = selection;

    // Sound is tested on its own; the chain below cannot match row 1, so nothing else runs for it.
    if (selMode == ROW_SOUND) {
      game.soundOn = !game.soundOn;
    }
    if (selMode == ROW_MAP) {
      game.gameState.useDefaultMap = !game.gameState.useDefaultMap;
    } else if (selMode == ROW_SKILL) {
      // Right steps the level up and any other key steps it down, e.g. Ace (2) with Left gives (2
      // + 2) % 3 = 1, Ensign.
      if (key == Canvas.RIGHT) {
        game.gameState.skillLevel = (game.gameState.skillLevel + 1) % 3;
      } else {
        game.gameState.skillLevel = (game.gameState.skillLevel + 2) % 3;
      }
    } else if (selMode == 10) {
      if (loginForm == null) {
        userIdField = new TextField("User ID:", game.gameState.userId, 20, TextField.ANY);
        passwordField = new TextField("Password:", game.gameState.password, 12, TextField.ANY | TextField.PASSWORD);

        loginForm = new Form("Zentora Login");
        loginForm.append(userIdField);
        loginForm.append(passwordField);

        loginForm.addCommand(screen.okCommand);
        loginForm.addCommand(screen.cancelCommand);
        loginForm.setCommandListener(screen);
      } else {
        userIdField.setString(game.gameState.userId);
        passwordField.setString(game.gameState.password);
      }
      game.display.setCurrent(loginForm);
    } else if (selMode == 11) {
      // A stored "-" means no value, so the form opens empty.
      if (game.gameState.pickupNames.compareTo("-") == 0) {
        showInputForm("Pickup Game", "Screen name(s):", "", 50);
      } else {
        showInputForm("Pickup Game", "Screen name(s):", game.gameState.pickupNames, 50);
      }
    } else if (selMode == 12) {
      if (game.specialCode.compareTo("-") == 0) {
        showInputForm("Special", "Code:", "", 50);
      } else {
        showInputForm("Special", "Code:", game.specialCode, 50);
      }
    } else if (selMode >= ROW_FIRST_IM && selMode < ROW_FIRST_IM + 5) {
      editIndex = selMode - ROW_FIRST_IM;
      showInputForm("Quick IMs", "IM" + (editIndex + 1) + ":", game.gameState.messages[editIndex], 20);
    } else if (selMode >= ROW_FIRST_KEY && selMode <= ROW_LAST_KEY) {
      if (keyPending) {
        // the pressed key becomes the new binding; a row that had it takes the old one
        keyPending = false;
        // Swap example: Torpedo (index 4) holds '5' and the user presses '7', which Mine holds;
        // Mine gets '5' and Torpedo gets '7', so no key is bound twice.
        int oldKey = game.gameState.keyCodes[selection - ROW_FIRST_KEY];
        for (int i = 0; i < GameLoop.KEY_COUNT; i++) {
          if (game.gameState.keyCodes[i] == key) {
            game.gameState.keyCodes[i] = oldKey;
          }
        }
        game.gameState.keyCodes[selection - ROW_FIRST_KEY] = key;
      } else {
        // First activation only marks the row as waiting; the next key press reaches this method
        // again through onKeyPressed.
        keyPending = true;
        int oldKey = game.gameState.keyCodes[selection - ROW_FIRST_KEY];
        // Replaces the first place where the bound character is followed by a line break with "?",
        // and only when it is found after the start of the text.
        int start = text.indexOf((char) oldKey + "|");
        if (start > 0) {
          text = text.substring(0, start) + "?" + text.substring(start + 1, text.length());
        }
      }
    }
    if (!keyPending) {
      buildOptionsText();
    }
    drawPanel(true);
    refreshScreen();
  }

  /**
   * Handles direction and paging keys on scrollable screens. Each screen moves its selection and
   * turns delta into a scroll amount in lines; the tail clamps scrollOffset and redraws only when
   * the offset or selection changed.
   */
  private void scrollBy(int delta, int key) {
    waitForTransition();

    boolean dirty = false;
    // While a request is outstanding, keys neither move nor scroll.
    if (waitingForReply) {
      delta = 0;
    } else if (state == MODE_PLAY_WHERE) {
      // Play Where has two choices, so any direction toggles between them.
      selection = (selection + 1) % 2;
      showPlayWhere();
    } else if (state == MODE_CHOOSE_GAME) {
      int oldLine = gameFirstLines[selection];
      if (delta > 0) {
        selection = Math.min(selection + 1, gameCount - 1);
      } else {
        selection = Math.max(selection - 1, 0);
      }
      delta = gameFirstLines[selection] - oldLine;
      showLoading();
    } else if (state == MODE_OPTIONS_LIST) {
      // Left and Right only change the Sound, Map and Skill rows and never scroll.
      if (key == Canvas.RIGHT || key == Canvas.LEFT) {
        delta = 0;
        if (selection == ROW_SOUND || selection == ROW_MAP || selection == ROW_SKILL) {
          activateItem(key);
        }
      } else {
        int target = Math.min(Math.max(1, selection + delta), lineCount - 1);
  
        if (target != selection) {
          // skip the blank and heading rows between option groups
          if (target > 1 && target < 4) {
            if (delta > 0) {
              target = 4;
            } else {
              target = 1;
            }
            // Tripling delta lets the window scroll past the skipped rows as well, e.g. moving
            // down from Sound (1) gives target 2, which becomes 4 with delta 3.
            delta *= 3;
          }
          if (target > 7 && target < 10) {
            if (delta > 0) {
              target = 10;
            } else {
              target = 7;
            }
            delta *= 3;
          }
          if (target > 12 && target < 15) {
            if (delta > 0) {
              target = 15;
            } else {
              target = 12;
            }
            delta *= 3;
          }
          if (target > 25 && target < 28) {
            if (delta > 0) {
              target = 28;
            } else {
              target = 25;
            }
            delta *= 3;
          }
          // Rows 6 and 7 (Name and Key) have no Refresh command: it is removed when the highlight
          // enters them and added back when it leaves.
          if ((target == 6 || target == 7) && !(selection == 6 || selection == 7)) {
            screen.removeCommand(screen.refreshCommand);
          } else if ((!(target == 6 || target == 7)) && (selection == 6 || selection == 7)) {
            screen.addCommand(screen.refreshCommand);
          }
  
          selection = target;
          screen.setHighlightRange(selection, selection);
          dirty = true;
        }
  
        // The window scrolls only when the selection comes within 2 lines of its edge, e.g. with
        // offset 0 and 10 visible lines, moving down to row 7 (7 + 2 < 10) does not scroll but row
        // 8 does.
        if (visibleLines >= lineCount) {
          delta = 0;
        } else if (delta < 0 && selection - 2 > scrollOffset) {
          delta = 0;
        } else if (delta > 0 && selection + 2 < scrollOffset + visibleLines) {
          delta = 0;
        }
      }
    } else if (state == MODE_CUSTOMIZE) {
      // Left and Right change the selected loadout value; Up and Down move the highlight over the
      // three rows, and delta is zeroed since this screen never scrolls.
      if (key == Canvas.RIGHT) {
        changeOption(1);
      } else if (key == Canvas.LEFT) {
        changeOption(-1);
      } else {
        int target = Math.min(Math.max(0, selection + delta), lineCount - 1);
        if (target != selection) { 
          selection = target;
          screen.setHighlightRange(selection, selection);
          dirty = true;
        }
      }
      delta = 0;
    } else if (state == MODE_STATS_VIEW) {
      // Arrows do nothing while a network step is on show; otherwise Left and Right cycle the 7
      // stat slots, adding 7 before subtracting so slot 0 goes back to 6.
      if (statsMode != 0) {
        delta = 0;
      } else if (key == Canvas.RIGHT || key == Canvas.LEFT) {
        delta = 0;

        if (key == Canvas.RIGHT) {
          game.gameState.statIndex = (game.gameState.statIndex + 1) % 7;
        } else {
          game.gameState.statIndex = (game.gameState.statIndex + 7 - 1) % 7;
        }
        showStatsPanel();
        // The online slot offers Update in place of Share.
        if (game.gameState.statIndex == GameLoop.ONLINE_STAT_SLOT) {
          screen.removeCommand(screen.shareCommand);
          screen.addCommand(screen.updateCommand);
        } else {
          screen.removeCommand(screen.updateCommand);
          screen.addCommand(screen.shareCommand);
        }
      }
    }

    // Clamps to 0 through lineCount - visibleLines, e.g. 30 lines with 12 visible and offset 15
    // plus 9 gives 18.
    int tmp = scrollOffset;
    if (lineCount > visibleLines) {
      tmp = Math.min(Math.max(0, scrollOffset + delta), lineCount - visibleLines);
    }
    if (tmp != scrollOffset || dirty) {
      scrollOffset = tmp;
      if (state == MODE_CUSTOMIZE) {
        drawCustomizeShip();
      } else {
        drawPanel(true);
        refreshScreen();
      }
    }
  }

  /**
   * Wraps 1 to 5 on the main menu and 0 to 2 on the customize screen; any other state ignores the
   * call.
   */
  public void setMenuIndex(int index) {
    if (state == MODE_MAIN_MENU) {
      if (index < 1) {
        index = 5;
      } else if (index > 5) {
        index = 1;
      }
      menuIndex = index;

      drawMainMenu();
      refreshScreen();
    } else if (state == MODE_CUSTOMIZE) {
      if (index < 0) {
        index = 2;
      } else if (index > 2) {
        index = 0;
      }
      menuIndex = index;

      drawCustomizeShip();
      refreshScreen();
    }
  }

  /**
   * Returns 1 for the current menu entry and 0 for any other.
   */
  public int isSelected(int index) {
    if (index == menuIndex) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * While a transition is flagged it repaints each call and, once the canvas stops shaking, adds
   * the commands that suit the new screen. Otherwise, unless waitForTransition is sleeping, it
   * steps the animations and repaints when a draw set needsRepaint.
   */
  public void refreshScreen() {
    if (commandsDirty) {
      screen.repaint();
      screen.serviceRepaints();

      if (!screen.shaking) {
        commandsDirty = false;

        if (state == MODE_MAIN_MENU) {
          screen.addCommand(screen.selectCommand);
          screen.addCommand(screen.exitCommand);
        } else if (state == MODE_CUSTOMIZE || state == MODE_PLAY_WHERE) {
          screen.addCommand(screen.okCommand);
          screen.addCommand(screen.backCommand);
        } else if (state == MODE_OPTIONS_LIST) {
          screen.addCommand(screen.refreshCommand);
          screen.addCommand(screen.backCommand);
        } else if (state == MODE_STATS_VIEW) {
          if (game.gameState.statIndex == GameLoop.ONLINE_STAT_SLOT) {
            screen.addCommand(screen.updateCommand);
          } else {
            screen.addCommand(screen.shareCommand);
          }
          screen.addCommand(screen.backCommand);
        } else {
          screen.addCommand(screen.backCommand);
        }
      }
    } else if (!pausing) {
      if (state == MODE_CUSTOMIZE) {
        // animFrame runs 0 to 15; drawCustomizeShip halves it to pick one of 8 ship frames.
        animFrame = (animFrame + 1) % 16;
        drawCustomizeShip();
      }

      // Text ending in "..." gains one more dot every fourth call; this shares animFrame with the
      // ship animation.
      if (state == MODE_ERROR || state == MODE_JOINING_GAME || state == MODE_PLAY_WHERE || state == MODE_STATS_VIEW) {
        if (text.endsWith("...")) {
          animFrame++;
          if (animFrame > 3) {
            text += ".";
            animFrame = 0;
            showLoading();
          }
        }
      }

      // After 5 seconds on the upload progress screen Back is added and lastTickMillis is zeroed,
      // which stops this check and makes drawProgress show a full bar.
      if (state == MODE_STATS_VIEW && statsMode == 3 && lastTickMillis > 0) {
        if (System.currentTimeMillis() - lastTickMillis > 5000) {
          screen.addCommand(screen.backCommand);
          lastTickMillis = 0;
        }
        showStatsPanel();
      }

      switch (state) {
        case MODE_WAIT:
          // The splash waits 4 seconds from lastTickMillis before the title appears without a key
          // press.
          if (System.currentTimeMillis() - lastTickMillis > 4000) {
            showTitle(false);
          }
          break;
        case MODE_MAIN_MENU:
        case MODE_HELP_TEXT:
        case MODE_ABOUT_TEXT:
        case MODE_OPTIONS_LIST:
        case MODE_STATS_VIEW:
        case MODE_CUSTOMIZE:
        case MODE_PLAY_WHERE:
        case MODE_ERROR:
        case MODE_CHOOSE_GAME:
        case MODE_JOINING_GAME:
          if (needsRepaint) {
            needsRepaint = false;
            screen.repaint();
            screen.serviceRepaints();
          }
          break;
      }
    }
  }

  /**
   * Frees the customize images and fonts when the game is not ready, then loads any title image
   * still missing; a load error is printed and leaves that image null.
   */
  private void loadImages() {
    if (!game.ready) {
      imgShipBig = imgShipMini = imgSelectHelp = imgBackground = null;
      screen.unloadFonts();
      System.gc();
    }

    try {
      if (imgTitle == null) {
        imgTitle = Image.createImage("/splashTitle.png");
      }
      if (imgShip == null) {
        imgShip = Image.createImage("/splashShip.png");
      }
      if (imgNebula == null) {
        imgNebula = Image.createImage("/splashNebula.png");
      }
      if (imgBackground == null) {
        imgBackground = Image.createImage("/mapBackground.png");
      }
      if (imgMine == null) {
        imgMine = Image.createImage("/mine.png");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Frames the fixed 176 by 220 menu area; scrollable is cleared so direction keys move
    // menuIndex.
    screen.drawDialogBox(176, 220);
    scrollable = false;
  }

  /**
   * The 176 by 220 menu area is centred and clamped to the screen, e.g. a 240 by 320 screen gives
   * modalX 32 and modalY 50.
   */
  private void drawMainMenu() {
    // state stays MODE_BUSY until drawing ends, so handlers that call waitForTransition hold off
    // until then.
    state = MODE_BUSY;

    int modalX = Math.max(0, (screenWidth - 176) / 2);
    int modalY = Math.max(0, (screenHeight - 220) / 2);
    int modalWidth = Math.min(176, screenWidth);
    int modalHeight = Math.min(220, screenHeight);
    // These locals hide the fields of the same name and can be negative on a small screen, e.g.
    // width 128 gives -24 while modalX stays 0.
    int offsetX = Math.min(modalX, (screenWidth - 176) / 2);
    int offsetY = Math.min(modalY, (screenHeight - 220) / 2);

    off.setClip(modalX, modalY, modalWidth, modalHeight);
    off.setColor(0, 0, 0);
    off.fillRect(modalX, modalY, modalWidth, modalHeight);

    for (int x = modalX; x < modalX + modalWidth; x += imgBackground.getWidth()) {
      for (int y = modalY; y < modalY + modalHeight; y += imgBackground.getHeight()) {
        off.drawImage(imgBackground, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    if (imgNebula != null) {
      off.drawImage(imgNebula, 0, offsetY + 220 - imgNebula.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    if (imgShip != null) {
      off.drawImage(imgShip, offsetX + 68, offsetY + 81, Graphics.TOP | Graphics.LEFT);
    }
    off.drawImage(imgTitle, modalX + (modalWidth - imgTitle.getWidth()) / 2, Math.max(offsetY + 57, 4), Graphics.TOP | Graphics.LEFT);

    // The menu column starts at least 4 pixels in, plus 8 for the mine icon; its top is 6 rows of
    // text plus spacing above the clamped bottom line.
    int mainMenuX = Math.max(offsetX + 27, 4) + 8;
    int mainMenuY = Math.min(offsetY + 138, screenHeight - 4) - 6 * (screen.charHeights[3] + 2);

    screen.setFonts(3, 4);
    screen.lineSpacing = 2;
    screen.setHighlightRange(menuIndex - 1, menuIndex - 1);
    screen.drawWrappedText("PLAY|OPTIONS|STATS|HELP|ABOUT", mainMenuX, mainMenuY, 100, 100, 0, 0);

    // Top of the selected row, e.g. menuIndex 3 with a 10 pixel font and spacing 2 gives -1 + 2 *
    // 12 = 23.
    int rowOffset = -1 + (menuIndex - 1) * (screen.lineSpacing + screen.charHeights[3]);

    // mine icon marks the selected entry
    off.setClip(mainMenuX - 8 - 2, mainMenuY + rowOffset, 8, 8);
    // The 8 by 8 clip keeps only that square of the mine image, left of the menu column.
    off.drawImage(imgMine, mainMenuX - 8 - 2, mainMenuY + rowOffset, Graphics.TOP | Graphics.LEFT);

    needsRepaint = true;
    state = MODE_MAIN_MENU;
  }

  /**
   * Stops the music, waits for any draw, leaves state at MODE_BUSY and, when the game is not
   * ready, drops every image, form, field and game list so menu screens rebuild them later.
   */
  private void leaveGame() {
    game.stopMusic();

    waitForTransition();
    state = MODE_BUSY;
    scrollable = false;

    if (!game.ready) {
      imgTitle = imgShip = imgNebula = imgBackground = imgMine = imgShipBig = imgShipMini = imgSelectHelp = null;
      screen.unloadFonts();
      userIdField = passwordField = null;
      loginForm = null;
      inputField = null;
      inputForm = null;
      gameNames = null;
      gameFirstLines = gameLastLines = null;
    }

    System.gc();
  }

  /**
   * Built once by activateItem for row 10 and reused afterwards.
   */
  private Form loginForm;
  private TextField userIdField, passwordField;

  private Form inputForm;
  private TextField inputField;
  /**
   * -1 when no quick IM is being edited, otherwise the message index 0 to 4.
   */
  private int editIndex = -1;

  /**
   * Text rectangle, set by drawHeader when it clears the body or by showShipSelect; the panel
   * rectangle is used only by the customize screen.
   */
  private int textX, textY, textWidth, textHeight;
  private int panelX, panelY, panelWidth, panelHeight;
  /**
   * Pipe-separated lines for drawWrappedText and countLines; "||" leaves a blank line. Most
   * screens write their content here before drawing.
   */
  private String text = "";
  private String statusText = "";
  /**
   * lineCount is the line count of text at the current width; visibleLines is how many body lines
   * fit in textHeight.
   */
  private int lineCount = 0;
  private int visibleLines = 0;
  private int textAlign;

  /**
   * Clears the text rectangle to black, optionally draws the scrollbar, then draws text from
   * scrollOffset with the current highlight. It restores the earlier state instead of setting one,
   * so any screen can call it.
   */
  private void drawPanel(boolean scrollbar) {
    int oldState = state; 
    state = MODE_BUSY;
    off.setColor(0, 0, 0);
    off.setClip(textX, textY, textWidth, textHeight);
    off.fillRect(textX, textY, textWidth, textHeight);

    screen.setFonts(0, 1);
    if (scrollbar) {
      screen.drawScrollbar(lineCount, visibleLines, scrollOffset, textX, textY, textWidth, textHeight);
    }
    screen.drawWrappedText(text, textX, textY, textWidth, textHeight, scrollOffset, textAlign);
    needsRepaint = true;
    state = oldState;
  }

  /**
   * One entry per game from the last list reply: the name sent when it is chosen, and the first
   * and last text lines used to highlight and scroll to it.
   */
  private String gameNames[];
  private int gameFirstLines[], gameLastLines[];
  private int gameCount;

  private String helpText = "http://www.zentora.example/valvatec for full help and tips.||`Object:|Destroy as many enemy ships as possible.  Network play allows you to play in individual deathmatches, or collaborate on teams.||`Ships:|Customize your ship to have speed, armor, or weapons as its primary stength.  Choose to have rear or side firing mines.  Also choose one special modification: self-repair, shields, guided torpedoes, electo-magnetic pulse, or hyperspace.||`Bases:|Repair and resupply at bases.  To dock at a base, get close to the left or right side of the base and stop your ship while pointing down.  This will begin the automatic docking maneuver.||`Network:|Using the options screen, enter your Zentora user ID and password, then choose network play to enable multi-player mode.  You must be a subscriber to Zentora to play against others on our network.  In collaborative team play, destroy the other team's base while defending your own.";
  private String aboutText = "The Battle for Orion's Belt||Version 0.9.5.0||© 2005|Zentora, LLC";
  /**
   * Shared by the text builders: line breaks in showAbout, spaces in showOptions and
   * showShipSelect, dots in showStatsPanel. The builders insert it between label and value so
   * values sit at the right edge.
   */
  private String padding = "";

  /**
   * Clears the menu area to black and draws the banded title bar when the title is not empty. With
   * clear set it also lays out the text rectangle under the bar and draws the body panel; without
   * it the existing text rectangle is kept.
   */
  private void drawHeader(String title, boolean clear) {
    int modalX = Math.max(0, (screenWidth - 176) / 2);
    int modalY = Math.max(0, (screenHeight - 220) / 2);
    int modalWidth = Math.min(176, screenWidth);
    int modalHeight = Math.min(220, screenHeight);

    off.setColor(0, 0, 0);
    off.setClip(modalX, modalY, modalWidth, modalHeight);
    off.fillRect(modalX, modalY, modalWidth, modalHeight);

    if (title.length() > 0) {
      // title bar shaded in horizontal bands
      off.setColor(0, 0, 0);
      off.setClip(modalX, modalY, modalWidth, HEADER_HEIGHT);
      off.fillRect(modalX, modalY, modalWidth, HEADER_HEIGHT);
      off.setColor(144, 136, 136);
      off.fillRect(modalX, modalY, modalWidth, 5);
      off.setColor(128, 120, 120);
      off.fillRect(modalX, modalY + 5, modalWidth, 2);
      off.setColor(112, 104, 112);
      off.fillRect(modalX, modalY + 7, modalWidth, 2);
      off.setColor(88, 80, 96);
      off.fillRect(modalX, modalY + 9, modalWidth, 2);
      off.setColor(72, 64, 80);
      off.fillRect(modalX, modalY + 11, modalWidth, 2);

      screen.setFonts(2, 1);
      screen.lineSpacing = 0;
      screen.setHighlightRange(-1, -1);
      // Centres one title font line in the 13 pixel bar.
      screen.drawWrappedText(title, modalX, modalY + (HEADER_HEIGHT - screen.charHeights[1]) / 2 + 1, modalWidth, screen.charHeights[1], 0, 1);
    }

    if (clear) {
      // lay out the text area below the title bar
      int bodyY = modalY + HEADER_HEIGHT;
      int bodyHeight = modalHeight - HEADER_HEIGHT;
      textX = modalX + 3;
      textWidth = modalWidth - 4 - 8;
      textY = bodyY + 3;
      textHeight = bodyHeight - 6;
      // Whole lines only, e.g. a 220 pixel area gives a 207 pixel body, a 201 pixel text height
      // and 16 lines with a 12 pixel font.
      visibleLines = textHeight / screen.charHeights[0];
      screen.drawPanel(modalX, bodyY, modalWidth, bodyHeight, true);
    }
  }

  private void showHelp() {
    state = MODE_BUSY;
    drawHeader("HELP", true);

    resetTextStyle();
    text = helpText;
    textAlign = 0;
    scrollable = true;
    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);

    drawPanel(true);
    needsRepaint = true;
    state = MODE_HELP_TEXT;
  }

  /**
   * Centres the short about text by prefixing blank lines, e.g. 16 visible lines and 6 text lines
   * give 5 leading breaks; the line count is then measured again.
   */
  private void showAbout() {
    state = MODE_BUSY;
    drawHeader("ABOUT", true);

    resetTextStyle();
    text = aboutText;
    textAlign = 1;
    scrollable = true;
    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);
    int count = Math.max(0, (visibleLines - lineCount) / 2);
    padding = "";
    for (int i = 0; i < count; i++) {
      padding += "|";
    }
    text = padding + text;
    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);

    drawPanel(true);
    needsRepaint = true;
    state = MODE_ABOUT_TEXT; 
  }

  /**
   * Builds the three loadout rows in the order changeOption uses (0 power, 1 mod, 2 mine); leading
   * spaces make each set of values the same width so they line up at the right.
   */
  private void buildLoadoutText() {
    text = "Power: " + padding;
    if (game.gameState.powerType == 0) {
      text += "Weapons";
    } else if (game.gameState.powerType == 1) {
      text += "  Armor";
    } else {
      text += "  Speed";
    }

    text += "|Mod:    " + padding;
    if (game.gameState.modType == 0) {
      text += "Shield";
    } else if (game.gameState.modType == 1) {
      text += "Guided";
    } else if (game.gameState.modType == 2) {
      text += "Repair";
    } else if (game.gameState.modType == 3) {
      text += "   EMP";
    } else {
      text += " Hyper";
    }
    text += "|Mine:    " + padding;
    if (game.gameState.mineType == 1) {
      text += "Sides";
    } else {
      text += " Rear";
    }
  }
  /**
   * Left-pads to w characters, or cuts a longer string to w - 1 characters and adds "~", e.g.
   * ("42", 7, '.') gives ".....42" and ("abcdefghij", 6, ' ') gives "abcde~".
   */
  private String padText(String t, int w, char pad) {
    t.trim();
    if (t.length() <= w) {
      while (t.length() < w) {
        t = pad + t;
      }
    } else {
      t = t.substring(0, w - 1) + "~";
    }
    return t;
  }

  /**
   * Builds the options list; the row order must match the ROW_ constants, the bare rows 10 to 12
   * and the skipped gaps in scrollBy. Values come from padding set by showOptions.
   */
  private void buildOptionsText() {
    text = "--- General ---|Sound:   " + padding;
    if (!game.soundSupported) {
      text += "n/a|";
    } else if (game.soundOn) {
      text += " On|";
    } else {
      text += "Off|";
    }
    text += "|---  Local  ---|Map:" + padding;
    if (game.gameState.useDefaultMap) {
      text += "  Easier|";
    } else {
      text += "  Harder|";
    }
    text += "Skill:" + padding;
    if (game.gameState.skillLevel == 0) {
      text += " Cadet|";
    } else if (game.gameState.skillLevel == 1) {
      text += "Ensign|";
    } else {
      text += "   Ace|";
    }
    text += "Name:" + padding + padText(game.statsName, 7, ' ') + "|";
    text += "Key:" + padding + padText(game.statsKey, 8, ' ') + "|";

    text += "|--- Online ---|";
    text += "Login:" + padding + padText(game.gameState.userId, 6, ' ') + "|";
    text += "Pickup:" + padding + padText(game.gameState.pickupNames, 5, ' ') + "|";
    text += "Special:" + padding + padText(game.specialCode, 4, ' ') + "|";

    text += "|-- Key Setup --|";
    // Each binding is shown as its key code cast to a char; activateItem looks for that char
    // followed by "|".
    text += "Speed Up:  " + padding + (char) game.gameState.keyCodes[0] + "|";
    text += "Slow Down: " + padding + (char) game.gameState.keyCodes[1] + "|";
    text += "Turn Left: " + padding + (char) game.gameState.keyCodes[2] + "|";
    text += "Turn Right:" + padding + (char) game.gameState.keyCodes[3] + "|";
    text += "Torpedo:   " + padding + (char) game.gameState.keyCodes[4] + "|";
    text += "Mine:      " + padding + (char) game.gameState.keyCodes[5] + "|";
    text += "Super:     " + padding + (char) game.gameState.keyCodes[6] + "|";
    text += "Radar:     " + padding + (char) game.gameState.keyCodes[7] + "|";
    text += "Stats:     " + padding + (char) game.gameState.keyCodes[8] + "|";
    text += "Ship ID:   " + padding + (char) game.gameState.keyCodes[9] + "|";
    text += "All Stop:  " + padding + (char) game.gameState.keyCodes[10] + "|";

    text += "|-- Quick IMs --|";
    for (int i = 0; i < 5; i++) {
      text += (i + 1) + ":" + padding + padText(game.gameState.messages[i], 10, ' ') + "|";
    }
  }

  /**
   * Set before each request and cleared when its reply is used or when Back is taken; callbacks
   * ignore replies while it is clear, and scrollBy ignores keys while it is set.
   */
  private boolean waitingForReply = false;

  /**
   * Draws the current text as a status screen under a header chosen from the state, highlighting
   * the chosen game's lines in MODE_CHOOSE_GAME. The earlier state is put back afterwards.
   */
  private void showLoading() {
    int oldState = state; 
    state = MODE_BUSY;
    if (oldState == MODE_CHOOSE_GAME) {
      drawHeader("CHOOSE GAME", true);
    } else if (oldState == MODE_JOINING_GAME) {
      drawHeader("JOINING GAME", true);
    } else {
      drawHeader("ENTERING ARENA", true);
    }

    resetTextStyle();
    textAlign = 1;
    scrollable = true;
    if (oldState == MODE_CHOOSE_GAME) {
      screen.setHighlightRange(gameFirstLines[selection], gameLastLines[selection]);
    }
    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);

    drawPanel(true);
    needsRepaint = true;
    state = oldState;
  }

  private void showPlayWhere() {
    state = MODE_BUSY;
    drawHeader("PLAY WHERE", true);

    resetTextStyle();
    textAlign = 1;
    scrollable = true;

    int spacer = Math.max(0, visibleLines - 5);
    int top = spacer / 3;
    int bottom = spacer - top;
    int half1 = bottom - bottom / 2;

    text = "";
    for (int i = 0; i < half1; i++) {
      text += "|";
    }
    text += "Practice|Offline||";
    for (int i = 0; i < top; i++) {
      text += "|";
    }
    text += "Enter|Arena";

    if (selection == 0) {
      screen.setHighlightRange(half1, half1 + 1);
    } else {
      screen.setHighlightRange(half1 + 3 + top, half1 + 3 + top + 1);
    }

    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);

    drawPanel(true);
    needsRepaint = true;
    state = MODE_PLAY_WHERE; 
  }

  private int animFrame;
  private boolean keyPending = false;

  /**
   * Pads labels with spaces to the width left after 13 characters, e.g. width 164 and 6 pixel
   * characters give (164 - 78) / 6 = 14 spaces.
   */
  private void showOptions() {
    state = MODE_BUSY;
    drawHeader("OPTIONS", true);

    int padCount = Math.max(0, (textWidth - 13 * screen.charWidths[0]) / screen.charWidths[0]);
    padding = "";
    for (int i = 0; i < padCount; i++) {
      padding += " ";
    }
    buildOptionsText();

    textAlign = 1;
    scrollable = true;
    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);
    // When all rows fit, the free lines become extra spacing and half the remaining height moves
    // the text down.
    if (lineCount < visibleLines) {
      // spread the rows over the free space and center them vertically
      int spacing = screen.charHeights[0] * (visibleLines - lineCount - 1) / lineCount;
      int pad = (textHeight - (screen.charHeights[0] + spacing) * lineCount) / 2;
      textY += pad;
      textHeight -= pad;
      screen.lineSpacing = spacing;
      buildOptionsText();
    } else {
      screen.lineSpacing = 0;
    }

    screen.setHighlightRange(selection, selection);

    drawPanel(true);
    needsRepaint = true;
    state = MODE_OPTIONS_LIST;
  }

  /**
   * Row under the highlight on the options, customize, Play Where and game choice screens; on the
   * last it is an index into gameNames.
   */
  private int selection; 
  /**
   * Draws the upload progress view when there is no status text. The first call after splashShown
   * is cleared may redraw the header and centre a server image above the bar, then drop it so it
   * is drawn once.
   */
  private void drawProgress(String title, String label) {
    int rowHeight = screen.charHeights[0] + 2;
    int rowY = textY + textHeight - rowHeight - 4;
    int rowWidth = textWidth - 16;
    int rowX = textX + 8;

    if (statusText.length() == 0) {
      if (game.gameState.serverImages[0] != null && !splashShown) {
        splashShown = true;

        drawHeader(title, true);

        if (game.gameState.serverImages[0] != null) {
          off.setClip(textX + (textWidth - game.gameState.serverImages[0].getWidth()) / 2, textY + (textHeight - rowHeight - game.gameState.serverImages[0].getHeight()) / 2, game.gameState.serverImages[0].getWidth(), game.gameState.serverImages[0].getHeight());
          off.drawImage(game.gameState.serverImages[0], textX + (textWidth - game.gameState.serverImages[0].getWidth()) / 2, textY + (textHeight - rowHeight - game.gameState.serverImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
          game.gameState.serverImages[0] = null;
        }
      }

      if (statusText.length() == 0) {
        off.setClip(rowX, rowY, rowWidth + 1, rowHeight + 1);
        off.setColor(164, 198, 218);
        // The bar fills over 5000 ms, e.g. 2500 ms elapsed with a 148 pixel row gives 74 pixels;
        // the clip stops a later bar at the frame.
        int barWidth = (int) (System.currentTimeMillis() - lastTickMillis);

        if (lastTickMillis == 0) {
          barWidth = 5000;
        }
        off.fillRect(rowX, rowY, barWidth * rowWidth / 5000, rowHeight); 
        off.setColor(250, 212, 4);
        off.drawRect(rowX, rowY, rowWidth, rowHeight);

        screen.setFonts(0, 0);
        screen.drawWrappedText(label, rowX, rowY + 1, rowWidth, rowHeight, 0, 1);
      }
      
    }
  }

  private boolean splashShown = false;
  /**
   * 0 shows the stats table, 1 fetching, 2 connecting to upload, 3 the upload progress or result.
   */
  private int statsMode = 0;

  /**
   * Builds the header from statIndex: the online slot has its own title, otherwise statIndex % 3
   * picks the skill and values below 3 mean the easy map, e.g. 4 gives "ENSIGN HARD MAP".
   */
  private void showStatsPanel() {
    state = MODE_BUSY;

    if (game.gameState.statIndex == GameLoop.ONLINE_STAT_SLOT) {
      text = "ONLINE STATS";
    } else {
      switch (game.gameState.statIndex % 3) {
        case 0:
          text = "CADET ";
          break;
        case 1:
          text = "ENSIGN ";
          break;
        case 2:
          text = "ACE ";
          break;
      }
  
      if (game.gameState.statIndex < 3) {
        text += "EASY MAP";
      } else {
        text += "HARD MAP";
      }
    }
    // In statsMode 3 the progress view replaces the header.
    if (statsMode != 3) {
      drawHeader(text, true);
    } else if (statusText.length() == 0) {
      drawProgress("SHARING STATS", "Uploading");
    }

    resetTextStyle();
    textAlign = 1;
    scrollable = true;

    // Status text wins over every mode; statsMode 0 builds the table with dot padding between
    // label and value.
    if (statusText.length() != 0) {
      text = "||" + statusText;
    } else if (statsMode == 1) {
      text = "||Getting stats from scores server|...";
    } else if (statsMode == 2) {
      text = "||Connecting to scores server|...";
    } else if (statsMode == 3) {
      if (statusText.length() > 0) {
        text = "|" + statusText;
      } else {
        text = "";
      }
    } else {
      int padCount = Math.max(0, (textWidth - 13 * screen.charWidths[0]) / screen.charWidths[0]);
      padding = "";
      for (int i = 0; i < padCount; i++) {
        padding += ".";
      }
      textAlign = 1;
      text = "Games" + padding + padText(Integer.toString(game.gameState.gamesPlayed[game.gameState.statIndex]), 7, '.') + "|";
      text += "Score" + padding + padText(Integer.toString(game.gameState.scores[game.gameState.statIndex]), 7, '.') + "|";
      if (game.gameState.statIndex == GameLoop.ONLINE_STAT_SLOT) {
        text += "Rank" + padding + padText(Integer.toString(game.gameState.onlineRank), 8, '.') + "|";
      }

      text += "Kills" + padding + padText(Integer.toString(game.gameState.kills[game.gameState.statIndex]), 7, '.') + "|";
      text += "Damage" + padding + padText(Integer.toString(game.gameState.damageDealt[game.gameState.statIndex]), 6, '.') + "|";
  
      text += "Killed" + padding + padText(Integer.toString(game.gameState.deaths[game.gameState.statIndex]), 6, '.') + "|";
      text += "Taken" + padding + padText(Integer.toString(game.gameState.damageTaken[game.gameState.statIndex]), 7, '.') + "|";
  
      String timeText = "";
      // Seconds split into hours, minutes and seconds with two-digit fields, e.g. 3725 gives
      // "01:02:05".
      long timePlayedSec = game.gameState.timePlayed[game.gameState.statIndex];
      long hr = timePlayedSec / 3600;
      long min = (timePlayedSec - hr * 3600) / 60;
      long sec = (timePlayedSec - hr * 3600 - min * 60);
      if (hr < 10) {
        timeText = "0" + hr + "";
      } else {
        timeText = "" + hr + "";
      }
      if (min < 10) {
        timeText = timeText + ":0" + min;
      } else {
        timeText += ":" + min;
      }
      if (sec < 10) {
        timeText = timeText + ":0" + sec;
      } else {
        timeText += ":" + sec;
      }
  
      text += "Time" + padding + padText(timeText, 8, '.') + "";
    }

    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);
    // Only the table view spreads its lines over spare height.
    if (lineCount < visibleLines && statsMode == 0 && statusText.length() == 0) {
      screen.lineSpacing = (visibleLines - lineCount) * screen.charHeights[0] / lineCount;
    }

    // Text is empty in statsMode 3 without status, so the progress view is not painted over.
    if (text.length() > 0) {
      drawPanel(true);
    }

    needsRepaint = true;
    state = MODE_STATS_VIEW;
  }

  /**
   * Loads the customize images and lays out the panel under the title bar with a three-line text
   * area at its bottom; drawCustomizeShip depends on these values, so this must run first.
   * Selection, scroll and animation restart at 0.
   */
  private void showShipSelect() {
    if (!game.ready) {
      screen.unloadFonts();
      System.gc();
    }
    
    try {
      if (imgShipBig == null) {
        imgShipBig = Image.createImage("/ship.png");
      }
      if (imgShipMini == null) {
        // While the game is paused the second preview reuses the big ship image instead of loading
        // another.
        if (game.paused) {
          imgShipMini = imgShipBig;
        } else {
          imgShipMini = Image.createImage("/ship1.png");
        }
      }
      if (imgSelectHelp == null) {
        imgSelectHelp = Image.createImage("/selectHelp.png");
      }
      if (imgBackground == null) {
        imgBackground = Image.createImage("/mapBackground.png");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    panelX = Math.max(0, (screenWidth - 176) / 2);
    panelY = Math.max(0, (screenHeight - 220) / 2) + 13;
    panelWidth = Math.min(176, screenWidth);
    panelHeight = Math.min(220, screenHeight) - 13;

    textX = panelX + 3;
    textWidth = panelWidth - 6;
    textY = panelY + panelHeight - 3 - 3 * screen.charHeights[0];
    textHeight = 3 * screen.charHeights[0];
    visibleLines = textHeight / screen.charHeights[0];

    animFrame = 0;
    selection = 0;
    scrollOffset = 0;

    resetTextStyle();
    textAlign = 1;

    padding = "";
    int padCount = Math.max(0, (textWidth - 15 * screen.charWidths[0]) / screen.charWidths[0]);
    for (int i = 0; i < padCount; i++) {
      padding += " ";
    }

    buildLoadoutText();
    lineCount = screen.countLines(text, textX, textY, textWidth, textHeight);
  }

  /**
   * Draws the customize screen: title bar only, the panel, tiled background above the text,
   * separator bands, loadout text, the help image and two rotating ship previews.
   */
  private void drawCustomizeShip() {
    state = MODE_BUSY;

    // The help image sits 5 pixels above the text; heightSub is the preview area height above it.
    int textBottomY = textY - 5 - imgSelectHelp.getHeight();
    int textBottomX = textX + (textWidth - imgSelectHelp.getWidth()) / 2;
    int heightSub = textBottomY - panelY - 9;

    drawHeader("CUSTOMIZE SHIP", false);
    screen.drawPanel(panelX, panelY, panelWidth, panelHeight, false);

    off.setClip(textX, panelY + 3, textWidth, heightSub);
    for (int x = textX; x < textX + textWidth; x += imgBackground.getWidth()) {
      for (int y = panelY; y < textBottomY; y += imgBackground.getHeight()) {
        off.drawImage(imgBackground, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    off.setClip(textX - 2, textBottomY - 6, textWidth + 4, 5);
    off.setColor(0x383048);
    off.fillRect(textX, textBottomY - 6, textWidth, 5);
    off.setColor(0x908888);
    off.fillRect(textX - 1, textBottomY - 5, textWidth + 2, 3);
    off.setColor(0x706870);
    off.drawLine(textX - 2, textBottomY - 4, textX + textWidth + 2, textBottomY - 4);

    screen.setHighlightRange(selection, selection);
    scrollable = true;
    buildLoadoutText();
    drawPanel(false);

    off.setClip(textBottomX, textBottomY, imgSelectHelp.getWidth(), imgSelectHelp.getHeight());
    off.drawImage(imgSelectHelp, textBottomX, textBottomY, Graphics.TOP | Graphics.LEFT);

    off.setClip(textX - 2, textBottomY, textWidth + 4, textHeight);
    off.setColor(0x383048);
    off.fillRect(textX, textBottomY + imgSelectHelp.getHeight() + 1, textWidth, 3);
    off.setColor(0x908888);
    off.drawLine(textX - 1, textBottomY + imgSelectHelp.getHeight() + 2, textX + textWidth, textBottomY + imgSelectHelp.getHeight() + 2);

    // both ships rotate through 8 frames of 24x24, the second half a turn ahead
    int cell = animFrame / 2;
    // The 24 by 24 clip shows one frame, chosen by shifting the strip left cell * 24 pixels, e.g.
    // animFrame 10 gives cell 5 and a 120 pixel shift.
    off.setClip(panelX + 3 + textWidth / 4 - 12, panelY + 3 + (heightSub - 24) / 2, 24, 24);
    off.drawImage(imgShipBig, panelX + 3 + textWidth / 4 - 12 - cell * 24, panelY + 3 + (heightSub - 24) / 2, Graphics.TOP | Graphics.LEFT);

    off.setClip(panelX + 3 + 3 * textWidth / 4 - 12, panelY + 3 + (heightSub - 24) / 2, 24, 24);
    // (cell + 4) % 8 keeps the second ship half a turn ahead, e.g. cell 5 shows frame 1.
    off.drawImage(imgShipMini, panelX + 3 + 3 * textWidth / 4 - 12 - ((cell + 4) % 8) * 24, panelY + 3 + (heightSub - 24) / 2, Graphics.TOP | Graphics.LEFT);

    needsRepaint = true;
    state = MODE_CUSTOMIZE;
  }

  /**
   * Reads the login reply: gameState[0] is a status code, gameState[1..] the game count per group,
   * and textLines holds client id, session id, then per group a heading followed by a name and
   * description per game. Builds the list text and line ranges, or an error message.
   */
  public void onGameListReceived() {
    if (waitingForReply) {
      state = MODE_ERROR;
      if (game.gameState.gameStateLength == 0) {
        text = "|Unable to connect to network.  Please try again.";
      } else if (game.gameState.gameState[0] != 0) {
        if (game.gameState.textLineCount == 0) {
          text = "|Error connecting to network (" + game.gameState.gameState[0] + ").  Please try again.";
        } else {
          text = "|" + game.gameState.textLines[0];
        }
      } else {
        int gamePos = 1;
        int lineNum = 0;
        int lineIndex = 0;
        int gameIndex = 0;

        // Dropped before reallocation so the old lists can be freed first.
        gameFirstLines = gameLastLines = null;
        gameNames = null;

        // Number of groups: every gameState entry after the status code.
        int limit = game.gameState.gameStateLength - 1;
        gameCount = 0;
        for (int i = 0; i < limit; i++) {
          gameCount += game.gameState.gameState[i + 1];
        }

        gameFirstLines = new int[gameCount];
        gameLastLines = new int[gameCount];
        gameNames = new String[gameCount];

        text = "";

        game.clientId = game.gameState.textLines[lineNum++];
        game.gameState.sessionId = game.gameState.textLines[lineNum++];

        // each group: a heading line, then an id and a description per game
        for (int i = 0; i < limit; i++) {
          text += "`_" + game.gameState.textLines[lineNum++] + "_||";
          lineIndex += 2;

          int lines = game.gameState.gameState[gamePos++];
          for (int j = 0; j < lines; j++) {
            gameFirstLines[gameIndex] = lineIndex;

            gameNames[gameIndex] = game.gameState.textLines[lineNum++];

            int count = screen.countLines(game.gameState.textLines[lineNum], textX, textY, textWidth, textHeight);
            text += game.gameState.textLines[lineNum++] + "||";

            gameLastLines[gameIndex] = gameFirstLines[gameIndex] + count - 1;
            // The last game's range takes one more line.
            if  (gameIndex == gameCount - 1) {
              gameLastLines[gameIndex]++;
            }
            gameIndex++;

            lineIndex += count + 1;
          }
        }
        

        // With no games the message stays under MODE_ERROR; otherwise OK is offered and the first
        // game is selected.
        if (gameCount == 0) {
          text = "|The are no games that you can join or start online at this time.  Please try again later.";
        } else {
          screen.addCommand(screen.okCommand);
          state = MODE_CHOOSE_GAME;
          selection = 0;
        }
      }
      waitingForReply = false;
      showLoading();
    }
  }

  /**
   * Reads the game select reply. On success it records the online time, saves with multiplayer on,
   * releases menu resources and starts the game with the first reply line; on failure it shows the
   * message while state stays MODE_JOINING_GAME.
   */
  public void onGameSelectResult() {
    if (waitingForReply) {
      if (game.gameState.gameStateLength == 0) {
        text = "Unable to select game.  Please try again.";
      } else if (game.gameState.gameState[0] != 0) {
        if (game.gameState.textLineCount == 0) {
          text = "Error selecting game (" + game.gameState.gameState[0] + ").  Please try again.";
        } else {
          text = game.gameState.textLines[0];
        }
      } else {
        text = "";

        screen.removeCommand(screen.okCommand);
        screen.removeCommand(screen.backCommand);

        game.lastOnlineTime = System.currentTimeMillis();
        game.gameState.multiplayer = true;
        game.saveGame();

        leaveGame();

        game.gameState.startGame(game.gameState.textLines[0]);
      }
      waitingForReply = false;
      // Text is empty only on success, when the game has already started.
      if (text.length() > 0) {
        showLoading();
      }
    }
  }

}
