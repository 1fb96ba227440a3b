/*
 * Keeps one shared menu controller that loads the menu graphics, builds a table of menu screens
 * indexed by id, and switches between them while keeping a navigation history. getInstance builds
 * the object once, and loadGraphics must run before any menu is shown because it ends by calling
 * createMenus to fill the table. showMenu, openMenu, resetToMenu and back each change currentMenu
 * by calling leave on the old screen and enter on the new one, and they push onto or pop from the
 * history Vector. destroy drops the static reference, so the next getInstance builds a fresh
 * object whose graphics and menus must be loaded again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

class MenuScreens implements LookupTables {

  /**
   * The screen most recently entered; null until the first showMenu call.
   */
  MenuScreen currentMenu;
  MainCanvas game;
  /**
   * Stack of MenuScreen objects in the order they were opened; back treats the last element as the
   * screen to return to.
   */
  Vector history;

  /**
   * Indexed by menu id; createMenus and createOptionsMenu fill the slots.
   */
  MenuScreen[] menus;
 
  private static MenuScreens instance = null;
  
  Sprite buttons;
  Sprite buttonsTinted;
  /**
   * Three lights: index 0 is red, 1 yellow and 2 green.
   */
  Sprite lights[];
  Sprite arrows;
  Image selectImage;
  Sprite optionSprite;
  /**
   * Starts at 0; showMenu resets the selectedIndex of each MenuScreen it opens, not this field.
   */
  int selectedIndex;
  
  Image minigameSelectImage;
  
  Sprite lockableCheck;
  Image lockImage, lockedImage;

  Sprite teamLogos;

  Image trophyImage;         // tourneytrophy
  Image menuBackground;      // menu_bg
  Image backgroundTile;      // bg_tile
  Image splashImage;         // splash
  Sprite playerIcons;

  private
  MenuScreens(MainCanvas game) {

    lights = new Sprite[3];
    selectedIndex = 0;

    this.game = game;

    history = new Vector();

    // menu ids run from 0 to 20
    menus = new MenuScreen[21];

    // Registering here means current() returns this object as soon as the constructor finishes.
    instance = this;
  }

  static
  void destroy() {
    
    // After this, the next getInstance call builds a new object, and loadGraphics must run again
    // before menus can be shown.
    instance = null;
    
  }

  static
  MenuScreens getInstance(MainCanvas game) {

    // The game argument is used only on the first call; later calls return the existing object and
    // ignore it.
    if(instance == null) {
      instance = new MenuScreens(game);
    }

    return instance;
  }
  
  static
  MenuScreens current() {
    
    return instance;
    
  }

  void loadGraphics() {

    // A second copy of the same packed button image, coloured with palette 20.
    buttonsTinted = new PackedImage("menu_buttons", game.loadPalette(20));

    // menu buttons
    buttons = new PackedImage("menu_buttons");
    
    // pumpLoadingFrame is called after each group of loads in this method.
    game.pumpLoadingFrame();    

    // menu traffic lights
    lights[0] = new PackedImage("red_light");
    // Each light starts on its last frame.
    lights[0].frame = lights[0].frameEnd;

    lights[1] = new PackedImage("yellow_light");
    lights[1].frame = lights[1].frameEnd;

    lights[2] = new PackedImage("green_light");
    lights[2].frame = lights[2].frameEnd;
 
    game.pumpLoadingFrame();    

    selectImage = MainCanvas.createImage("menu_select");

    arrows = new TiledSprite("menu_arrows", 2, 2);

    optionSprite = new TiledSprite("menu_option", 2, 1);

    game.pumpLoadingFrame();    

    menuBackground = MainCanvas.createImage("menu_bg");

    splashImage = MainCanvas.createImage("splash");

    backgroundTile = MainCanvas.createImage("bg_tile");
    
    playerIcons = new TiledSprite("menu_player", 1, 1);

    game.pumpLoadingFrame();

    // team logos
    teamLogos = new TiledSprite("teamlogos", 32, 1);

    minigameSelectImage = MainCanvas.createImage("minigame_select");

    lockableCheck = new PackedImage("lockable_check");
    
    game.pumpLoadingFrame();

    lockImage = MainCanvas.createImage("lockable_lock");
    // The same lock image as lockImage, loaded with palette 22.
    lockedImage = MainCanvas.loadImageWithPalette("lockable_lock", game.loadPalette(22));

    game.pumpLoadingFrame();

    // Menus are built last, after every graphic has loaded.
    createMenus();
    game.pumpLoadingFrame();    

  }

  void createMenus() {

    // list of locales
    short[] locales = new short[game.langList.size()];
    String tempLocStr;

    // Maps each language tag in langList to a text id from 4 to 8; an unknown tag leaves 0 in that
    // slot. For example, ["fr-FR", "xx"] gives {5, 0}.
    for (int i = 0; i < locales.length; i++) {
      tempLocStr = (String) game.langList.elementAt(i);

      if (tempLocStr.equals("en-GB"))
        locales[i] = 4;
      else if (tempLocStr.equals("fr-FR"))
        locales[i] = 5;
      else if (tempLocStr.equals("it-IT"))
        locales[i] = 6;
      else if (tempLocStr.equals("de-DE"))
        locales[i] = 7;
      else if (tempLocStr.equals("es-ES"))
        locales[i] = 8;

    }

    // Initialise all the menus

    menus[0] = new MenuScreen(
        game,
        (short) 3,
        0,
        locales,
        (byte) 1,
        (byte) 5,
        0);

    // Same arguments as menus[0] except for the menu id.
    menus[19] = new MenuScreen(
        game,
        (short) 3,
        19,
        locales,
        (byte) 1,
        (byte) 5,
        0);

    // With no forced locale, menu 20 gets entry 3 appended; menu 8 gets the same entries in both
    // branches.
    if (game.forcedLocale == null) {
      System.out.println("game.locale==null hai");
      menus[20] = new MenuScreen(game,
                                 (short) 47,
                                 20,
                                 new short[] { 9, 10, 3 },
                                 (byte) 1,
                                 (byte) 5,
                                 0,
                                 2,
                                 new short[] { 9, 10 });

      menus[8] = new MenuScreen(
          game,
          (short) 42,
          8,
          new short[] { 91, 49, 47, 50, 92 },
          (byte) 1,
          (byte) 7,
          0);
    }
    else {
      menus[20] =
          new MenuScreen(game,
                          (short) 47,
                                          20,
                                          new short[] { 9, 10 },
                                          (byte) 1,
                                          (byte) 5,
                                          0,
                                          2,
                                          new short[] { 9, 10 });

      menus[8] = new MenuScreen(
          game,
          (short) 42,
          8,
          new short[] { 91, 49, 47, 50, 92 },
          (byte) 1,
          (byte) 7,
          0);
    }

    menus[1] = new MenuScreen(
        game,
        1,
        new short[0],
        (byte) 7,
        (byte) 7,
        4,
        0);
        
    // catalog menu
    if(MainCanvas.catalogEnabled == false) {
        // When the catalog is enabled, entry 285 is inserted before 52.
        menus[2] = new MenuScreen(
          game,
          (short) 53,
          2,
          new short[] {
              43, 47, 50,
              51, 52
          },
          (byte) 1,
          (byte) 7,
          0);
    }
    else {
        menus[2] = new MenuScreen(
          game,
          (short) 53,
          2,
         new short[] {
             43, 47, 50,
             51, 285, 52
         },
          (byte) 1,
          (byte) 7,
          0);
    }
    
    menus[3] = new MenuScreen(
        game,
        (short) 43,
        3,
        new short[] { 177, 46, 48 },
        (byte) 1,
        (byte) 5,
        0);

    menus[7] = new MenuScreen(
        game,
        (short) 51,
        7,
        new short[] { 15 },
        (byte) 7,
        (byte) 5,
        2);

    menus[10] = new MenuScreen(
        game,
        (short) 50,
        10,
        new short[] { 
            54,
            65,
            66,
            67,
            68,
            69,
            70,
            71,
            72,
            73
        },
        (byte) 7,
        (byte) 5,
        2,
        1);

    // Fills menus[4].
    createOptionsMenu();

    menus[11] = new MenuScreen(
        game,
        (short) 48,
        11,
        new short[] { 
            65, 66, 67, 68, 69, 70, 71, 72, 73
        },
        (byte) 6,
        (byte) 5,
        3);

    menus[5] = new MenuScreen(
        game,
        (short) 44,
        5,
        new short[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74 },
        (byte) 1,
        (byte) 5,
        1);    
    
    menus[6] = new MenuScreen(
        game,
        (short) 46,
        6,
        new short[] { 65, 66, 67, 68, 69, 70, 71, 72, 73 },
        (byte) 1,
        (byte) 5,
        3);
    
    menus[12] = new MenuScreen(
        game,
        12,
        new short[] { 93 },
        (byte) 1,
        (byte) 5,
        1,
        0);

    // new short[1] gives a single entry whose value is 0.
    menus[14] = new MenuScreen(
        game,
        (short) 56,
        14,
        new short[1],
        (byte) 1,
        (byte) 5,
        5);

    menus[16] = new MenuScreen(
        game,
        (short) 177,
        16,
        new short[] {
            178, 179, 180, 181
        },
        (byte) 1,
        (byte) 5,
        0);

    menus[15] = new MenuScreen(
        game,
        (short) 174,
        15,
        new short[] { 175, 176 },
        (byte) 1,
        (byte) 5,
        0);

    menus[17] = new MenuScreen(
        game,
        (short) 91,
        17,
        new short[] { 186, 187 },
        (byte) 1,
        (byte) 5,
        0);
  }

  /**
   * hook runs and game.state is set to 2 even when the menu is already current. In that case the
   * method returns early, with no leave/enter and no history push. When first is true the screen
   * is entered but not pushed.
   */
  void showMenu(MenuScreen menu, boolean first) {

    hook();
    game.state = 2;
    if(menu == currentMenu) return;

    if(currentMenu != null) {
      currentMenu.leave();
    }    

    currentMenu = menu;
    if(!first) history.addElement(currentMenu);

    // The selection is reset before enter, so each screen opens on its first entry.
    menu.selectedIndex = 0;

    currentMenu.enter();    

  }

  void showMenuById(int which, boolean first) {
    showMenu(menus[which], first);
  }

  void openMenu(int which) {
    showMenuById(which, false);
  }

  /**
   * Clears history. If the target is already current, openMenu returns early without pushing, so
   * it is pushed here. Either way history ends holding just that menu.
   */
  void resetToMenu(int menu) {
    history.removeAllElements();
    if(currentMenu == menus[menu]) history.addElement(currentMenu);
    openMenu(menu);
  }

  /**
   * With history [A, B] and current B, B is popped and A is entered, and A stays in history. If
   * current is not on top (opened with first=true), the top entry itself is the target. With one
   * entry, it is re-entered only if it differs from current. With an empty history nothing
   * happens.
   */
  void back() {
      hook();
      if (history.size()>1) {
          if (currentMenu.equals((MenuScreen)history.lastElement())) {
              history.removeElementAt(history.size()-1);
          }
          currentMenu.leave();    
          currentMenu = (MenuScreen)history.lastElement();        
          currentMenu.enter();
      } else if (history.size()==1) {     
          if (!currentMenu.equals((MenuScreen)history.lastElement())) {
              currentMenu.leave();    
              currentMenu = (MenuScreen)history.lastElement();        
              currentMenu.enter();
          }
      }
  }  
  
  /**
   * Empty; called at the start of showMenu and back.
   */
  void hook() {

  }

  /**
   * Builds the option list in a Vector so entry 3 can be left out, then copies it into a short[].
   * With forcedLocale null the result is {9, 10, 3, 11}, otherwise {9, 10, 11}.
   */
  void createOptionsMenu() {

    Vector vec = new Vector(); 
    
    vec.addElement(new Short((short) 9));
    vec.addElement(new Short((short) 10));
    
    if(game.forcedLocale == null) vec.addElement(new Short((short) 3));
    vec.addElement(new Short((short) 11));
    
    short[] sarr = new short[vec.size()]; 
    
    for(int i = 0; i < vec.size(); ++i) {
      sarr[i] = ((Short)vec.elementAt(i)).shortValue();
    }
    
    menus[4] = new MenuScreen(
        game,
        (short) 47,
        4,
        sarr,
        (byte) 1,
        (byte) 5,
        0, 2, 
             new short[] { 9, 10 });
  }
}
