/*
 * Runs a 240x320 full-screen game display as a state machine keyed on the static currentState
 * byte. On each repaint, paint picks a drawing branch for the current state, then draws any open
 * overlay. keyPressed and keyReleased route input the same way, after the loading flag, the pause
 * screen and any open overlay have each had a chance to take the key first. setState is the usual
 * way to change state: it records the previous state and resets the shared counters. Most drawing
 * goes through ImageCache add calls that are offset by the TileMapView scroll position, and
 * ImageCache.flushEffects is called once at the end of each paint. The same static fields are
 * shared by the splash, menu, loading, curtain, transition, overlay, reward and promotion code, so
 * a change to one of these screens can affect the others.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {

   /**
    * When true, the constructor does not create the EffectPlayer and the promotion entry in the
    * main menu does nothing.
    */
   static boolean debugEnabled = false;

   //屏幕显示相关
   public static final int screenWidth = 240;
   public static final int screenHeight = 320;
   /**
    * The three fonts are set in the static block further down. Only smallFont is installed on the
    * graphics context each frame.
    */
   protected static final Font smallFont;
   protected static final Font defaultFont;
   protected static final Font largeFont;
   /**
    * Taken from smallFont's height. It is the row pitch for popup lines and option rows.
    */
   public static int fontHeight;
   /**
    * Used as a per-character horizontal step. For example, drawText centres a four-character line
    * at 120 - 19*4/2 = 82.
    */
   public static int lineHeight = 19;

   //按键对应
   public static final int KEY_UP = -1;
   /**
    * Negative codes that normalizeKey also produces from the matching number keys. They are
    * compared against the normalized key everywhere else in this class.
    */
   public static final int KEY_DOWN = -2;
   public static final int KEY_LEFT = -3;
   public static final int KEY_RIGHT = -4;
   public static final int KEY_FIRE = -5;
   public static final int KEY_SOFT_LEFT = -6;
   public static final int KEY_SOFT_RIGHT = -7;
   public static final int KEY_BACK = -11;
   //physical keys
   public static final byte KEY_0 = 0x30;
   /**
    * These byte values are the character codes of '0' to '9', '*' and '#', the same values the
    * Canvas number-key constants hold.
    */
   public static final byte KEY_1 = 0x31;
   public static final byte KEY_2 = 0x32;
   public static final byte KEY_3 = 0x33;
   public static final byte KEY_4 = 0x34;
   public static final byte KEY_5 = 0x35;
   public static final byte KEY_6 = 0x36;
   public static final byte KEY_7 = 0x37;
   public static final byte KEY_8 = 0x38;
   public static final byte KEY_9 = 0x39;
   public static final byte KEY_STAR = 0x2A;
   public static final byte KEY_POUND = 0x23;

   // game states
   protected static final byte STATE_NEG_5 = -5;
   /**
    * Negative states cover startup, and paint switches on all of them. Only three states, the
    * pause, first-splash and promotion screens, are treated specially outside the two dispatch
    * switches.
    */
   protected static final byte STATE_FIRST_SPLASH = -4; // first splash image
   protected static final byte STATE_SECOND_SPLASH = -3; // second splash image
   protected static final byte STATE_TITLE = -2; // title screen
   protected static final byte STATE_STARTUP_LOADING = -1;
   protected static final byte STATE_LOADING = 1; // loading screen
   protected static final byte STATE_MAIN_MENU = 2; // main menu
   protected static final byte STATE_3 = 3;
   protected static final byte STATE_4 = 4;
   protected static final byte STATE_5 = 5;
   protected static final byte STATE_6 = 6;
   protected static final byte STATE_7 = 7;
   protected static final byte STATE_MAP = 8;
   protected static final byte STATE_GAME_OVER = 9; // game lost
   protected static final byte STATE_10 = 10; // pause screen
   protected static final byte STATE_SAVE_SLOTS = 12;
   protected static final byte STATE_CURTAIN = 13;
   protected static final byte STATE_TRANSITION = 14;
   protected static final byte STATE_ENTER_MAP = 15;
   protected static final byte STATE_GAME_CLEARED = 16; // win message
   protected static final byte STATE_EXITING = 17; // exiting
   protected static final byte STATE_CONFIRM_RETURN = 18;
   protected static final byte STATE_SLIDE_OUT = 20;
   protected static final byte STATE_BATTLE_INTRO = 22;
   protected static final byte STATE_23 = 23;
   protected static final byte STATE_24 = 24;
   protected static final byte STATE_LOAD_SLOTS = 27;
   protected static final byte STATE_34 = 34;
   protected static final byte STATE_36 = 36;
   protected static final byte STATE_37 = 37;
   protected static final byte STATE_41 = 41;
   protected static final byte STATE_42 = 42;
   protected static final byte STATE_44 = 44;
   protected static final byte STATE_52 = 52;
   protected static final byte STATE_53 = 53;
   protected static final byte STATE_54 = 54;
   protected static final byte STATE_58 = 58;
   protected static final byte STATE_59 = 59;
   protected static final byte STATE_60 = 60;
   protected static final byte STATE_61 = 61;
   protected static final byte STATE_62 = 62;
   protected static final byte STATE_63 = 63;
   protected static final byte STATE_99 = 99;
   protected static final byte STATE_31 = 31;
   protected static final byte STATE_32 = 32;
   protected static final byte STATE_33 = 33;
   protected static final byte STATE_35 = 35;
   protected static final byte STATE_38 = 38;
   protected static final byte STATE_39 = 39;
   protected static final byte STATE_45 = 45;
   protected static final byte STATE_46 = 46;
   protected static final byte STATE_47 = 47;
   protected static final byte STATE_48 = 48;
   protected static final byte STATE_49 = 49;
   protected static final byte STATE_50 = 50;
   protected static final byte STATE_51 = 51;
   /**
    * Same value as STATE_52, so the two names cannot be told apart at runtime. The same holds for
    * STATE_63_ALT and STATE_63.
    */
   protected static final byte STATE_52_ALT = 52;
   protected static final byte STATE_63_ALT = 63;
   protected static final byte STATE_64 = 64;
   protected static final byte STATE_65 = 65;
   protected static final byte STATE_69 = 69;
   protected static final byte STATE_77 = 77;
   protected static final byte STATE_43 = 43;
   protected static final byte STATE_81 = 81;
   protected static final byte STATE_89 = 89;
   protected static final byte STATE_66 = 66;
   protected static final byte STATE_87 = 87;
   protected static final byte STATE_68 = 68;
   protected static final byte STATE_70 = 70;
   protected static final byte STATE_BATTLE = 71;
   protected static final byte STATE_78 = 78;
   protected static final byte STATE_79 = 79;
   protected static final byte STATE_83 = 83;
   protected static final byte STATE_82 = 82;
   protected static final byte STATE_80 = 80;
   protected static final byte STATE_TIP = 84;
   protected static final byte STATE_85 = 85;
   protected static final byte STATE_86 = 86;
   protected static final byte STATE_CONFIRM_QUIT = 88; // quit confirmation
   protected static final byte STATE_100 = 100;
   protected static final byte STATE_PROMOTION = 115; // promotion page

   /**
    * Read by paint and keyPressed to choose behaviour. It is written through setState, except in
    * showNotify and handlePauseKey, which assign it directly.
    */
   static byte currentState = STATE_FIRST_SPLASH;
   /**
    * Only setState updates this. Reward handling uses it to return to the screen that was open
    * before a purchase page.
    */
   static byte previousState = STATE_FIRST_SPLASH;
   /**
    * Reset to 0 by every setState and used differently per state: as a frame count for the splash,
    * exit and win screens, as the selected item in the main menu, and as the page index on the
    * promotion screen.
    */
   static int frameCounter = 0x0;
   /**
    * Advanced once per paint unless timerPaused is set. It drives the blinking and bobbing
    * animations through expressions such as tickCounter / 3 % 3.
    */
   static int tickCounter = 0;
   static boolean timerPaused = false;

   GameData gameState;
   static MainCanvas instance;
   EffectPlayer effectPlayer;

    static {
       // Font.getFont(0, 0, size) asks for the system face in plain style. Size 8 is SIZE_SMALL, 0
       // is SIZE_MEDIUM and 16 is SIZE_LARGE.
       smallFont = Font.getFont(0, 0, 8);
       defaultFont = Font.getFont(0, 0, 0);
       largeFont = Font.getFont(0, 0, 16);
       fontHeight = smallFont.getHeight();
    }

    /**
     * Full-screen mode is set before anything draws. The static instance reference is stored
     * before GameData is built, so code run during construction can already reach it.
     */
    public MainCanvas(){
       setFullScreenMode(true);
       instance = this;
       gameState = new GameData();
       new AppLifecycle();

       if(!debugEnabled){
          // effectPlayer stays null when debugEnabled is true.
          effectPlayer = new EffectPlayer();
       }
    }

    static Image offscreenImage;
    static Graphics graphicsContext;
    /**
     * This flag is read in the static block below at class initialisation. The offscreen buffer
     * exists only if it is already true at that moment.
     */
    static boolean offscreenEnabled = false;

    /**
     * Set on every key press that reaches state routing and cleared on every release. fireHeld is
     * also cleared by setState.
     */
    static boolean keyDown;
    public static boolean fireHeld = false;
    Image splashImage;
    static int introCounter;
    static int scrollOffset = 0;
    static int levelIndex;
    static int levelOffset;
    static String[] loadingPool;
    String loadingText;
    static int loadingTicks;
    static int loadingVariant;
    byte extraFlag = 0;
    static final byte BASE_INDEX = 0;

    static {
        // This block runs after offscreenEnabled's initializer because it comes later in the text.
        // With the initial false value, no buffer is created and paint draws straight to the
        // canvas Graphics.
        if (offscreenEnabled) {
            offscreenImage = Image.createImage(240, 320);
            graphicsContext = offscreenImage.getGraphics();
        }
    }

    /**
     * Without an offscreen buffer, the Graphics passed in for this paint becomes the shared
     * context. Every later helper draws through graphicsContext.
     */
    protected void paint(Graphics graphics) {
        if (!offscreenEnabled) {
            graphicsContext = graphics;
        }
        // Restricts drawing to the fixed 240x320 area, whatever clip the platform passed in.
        graphicsContext.setClip(0, 0, screenWidth, screenHeight);

        // 仅在需要加载时绘制加载界面
        if (LoaderState.loading) {
            // While loading, only the pending ImageCache output is flushed. Nothing advances,
            // tickCounter included.
            ImageCache.flushEffects(graphicsContext);
            return;
        }

        graphicsContext.setFont(smallFont);

        // When timerPaused is set, the time-based animations driven by tickCounter freeze, but the
        // state logic below still runs.
        if(!timerPaused){
           tickCounter = tickCounter + 1;
        }
        // Called every frame before the state branch, so whatever it adds comes before the state's
        // own drawing calls.
        GameData.drawFlash();

        // Each branch both updates and draws its screen. Branches that advance a timer or call
        // setState, such as the splash, curtain and transition branches, are therefore paced by
        // the repaint rate.
        switch(currentState) {
            // drawSplashScreen has cases only for the two named splash states, so for this value
            // it only clears the screen.
            case -5 -> drawSplashScreen(graphicsContext, STATE_NEG_5);
            case STATE_FIRST_SPLASH -> drawSplashScreen(graphicsContext, STATE_FIRST_SPLASH);
            case STATE_SECOND_SPLASH -> drawSplashScreen(graphicsContext, STATE_SECOND_SPLASH);
            case STATE_TITLE -> drawTitleScreen(graphicsContext);
            // Both loading states share one screen. The random caption and pose are chosen on the
            // first frame after entry, because setState resets loadingTicks.
            case STATE_STARTUP_LOADING, STATE_LOADING -> {
                clearScreen(graphicsContext, 0);
                drawLoadingScreen(TileMapView.scrollX, TileMapView.scrollY);
            }
            case STATE_MAIN_MENU -> {
                clearScreen(graphicsContext, 0x000000);
                drawMainMenu(graphicsContext);
            }
            case 3 -> {
               gameState.paintGame(graphics);
               MenuScreen.updateScroll();
            }
            case 4 -> MenuScreen.drawVolumePanel();
            case 5, 6 -> MenuScreen.drawHelpPanel();
            case 7 -> MenuScreen.drawAboutPanel();
            // The map branch ticks game logic before painting it, then runs the two Player updates
            // after the map has been drawn.
            case STATE_MAP -> {
                this.gameState.tick();
                this.gameState.paintGame(graphicsContext);
                Player.tickTeleport(); //人物状态栏动画
                Player.tickFlight(); //人物聊天气泡
            }
            case STATE_GAME_OVER -> {
                clearScreen(graphicsContext, 0);
                drawLoseScreen(TileMapView.scrollX, TileMapView.scrollY);
            }
            case 10 -> drawPauseScreen(graphicsContext);
            // The load-slot list is shown over the main menu. The save-slot list is shown on its
            // own.
            case STATE_SAVE_SLOTS, STATE_LOAD_SLOTS -> {
                if (currentState == STATE_LOAD_SLOTS) {
                    drawMainMenu(graphicsContext);
                }
                MenuScreen.drawRecords();
            }
            // The game keeps painting underneath while the curtain columns close over it.
            // updateCurtain switches to STATE_ENTER_MAP when the curtain finishes.
            case STATE_CURTAIN -> {
                this.gameState.updatePlayers();
                this.gameState.paintGame(graphicsContext);
                updateCurtain();
            }
            case STATE_TRANSITION -> drawTransition(graphicsContext);
            case STATE_ENTER_MAP -> {
                updateMapEntry(graphicsContext);
                this.gameState.paintGame(graphicsContext);
            }
            case STATE_GAME_CLEARED -> {
                clearScreen(graphicsContext, 0);
                drawWinScreen();
            }
            case STATE_EXITING -> {
                clearScreen(graphicsContext, 0);
                drawExitScreen(TileMapView.scrollX, TileMapView.scrollY);
            }
            case STATE_CONFIRM_RETURN -> {
                MenuScreen.drawPanelByState();
                MenuScreen.drawConfirm("确认返回吗？");
            }
            case STATE_SLIDE_OUT -> updateSlideOut();
            // The battle runs behind the sliding bands. When slideIn completes, updateSlideIn
            // moves to STATE_BATTLE.
            case STATE_BATTLE_INTRO -> {
                this.gameState.battleScene.updateBattle();
                this.gameState.battleScene.drawBattle();
                updateSlideIn();
            }
            // States 24 and 99 both hand the whole frame to the EffectPlayer.
            case 24, 99 -> effectPlayer.playAt(TileMapView.scrollX, TileMapView.scrollY, 12000);
            // These menu states draw the game scene first and then the panel chosen by
            // MenuScreen.drawPanelByState.
            case 31, 32, 33, 35, 38, 39, 45, 46, 47, 48, 49, 50, 51, 59, 63, 64, 65, 66, 68, 81, 82, 83, 87 -> {
                this.gameState.paintGame(graphics);
                MenuScreen.drawPanelByState();
            }
            case 43, 77 -> {
                MenuScreen.drawPanelByState();
                MenuScreen.drawMessageBox();
            }
            case 53 -> {
                this.gameState.paintGame(graphics);
                MenuScreen.drawPurchasePage();
            }
            case 54 -> MenuScreen.showConfirm();
            case 52, 58, 60 -> {
                this.gameState.paintGame(graphics);
                MenuScreen.drawSellPanel();
            }
            case 69, 89 -> {
                MenuScreen.drawPanelByState();
                MenuScreen.drawUpgradeConfirm();
            }
            case STATE_BATTLE -> {
                this.gameState.battleScene.updateBattle();
                this.gameState.battleScene.drawBattle();
            }
            case 78 -> {
                this.gameState.paintGame(graphics);
                MenuScreen.drawPanelByState();
                MenuScreen.drawMemberPicker();
            }
            case 79, 80 -> {
                this.gameState.paintGame(graphics);
                MenuScreen.drawForgeScreen();
            }
            case STATE_TIP -> GameData.updateTip();
            case 85 -> {
                this.gameState.paintGame(graphics);
                MenuScreen.drawPanelByState();
                MenuScreen.drawQuantityDialog();
            }
            case 86 -> {
                this.gameState.paintGame(graphics);
                MenuScreen.drawCombinePanel();
            }
            case STATE_CONFIRM_QUIT -> {
                drawMainMenu(graphicsContext);
                MenuScreen.drawConfirm("退出游戏？");
            }
            case 100 -> drawScrollBackground();
            case STATE_PROMOTION -> drawPromotionPage(graphicsContext, TileMapView.scrollX, TileMapView.scrollY);
            default -> {
            }
        }

        // The pause screen is the only state that suppresses overlays, so a popup or dialog opened
        // before pausing stays hidden until play resumes.
        if(currentState != STATE_10){
           drawOverlay();
        }
        // Called once per frame after all state and overlay drawing, so anything added later in
        // the frame would wait for the next paint.
        ImageCache.flushEffects(graphicsContext);
        // The buffer is copied to the screen only when offscreen drawing is on. Otherwise
        // everything was already drawn directly.
        if (offscreenEnabled) {
            graphics.drawImage(offscreenImage, 0, 0, 0);
        }
    }

    /**
     * Lets the number keys 2, 4, 5, 6 and 8 act as up, left, fire, right and down. Any other code,
     * such as 3, 0, # or the soft keys, is returned unchanged.
     */
    public static int normalizeKey(int key) {
        switch (key) {
            case KEY_FIRE:
            case Canvas.KEY_NUM5: return KEY_FIRE;
            case KEY_RIGHT:
            case Canvas.KEY_NUM6: return KEY_RIGHT;
            case KEY_LEFT:
            case Canvas.KEY_NUM4: return KEY_LEFT;
            case KEY_DOWN:
            case Canvas.KEY_NUM8: return KEY_DOWN;
            case KEY_UP:
            case Canvas.KEY_NUM2: return KEY_UP;
            default: return key;
        }
    }

    /**
     * The order matters. Loading drops every key, the pause screen takes only its own key, and an
     * open overlay consumes the key before keyDown and fireHeld are set or any state handler sees
     * it.
     */
    public void keyPressed(int keyCode) {
        int key = normalizeKey(keyCode);

        // Keys pressed while LoaderState.loading is true are discarded, not queued.
        if (LoaderState.loading) {
            return;
        }
        // Handled before overlays, so an open overlay cannot consume the key that resumes play.
        if (currentState == STATE_10) { // Pause screen
           handlePauseKey(key);
            return;
        }

        // handleOverlayKey returns true whenever any overlay is open, even if it ignored this
        // particular key.
        if (handleOverlayKey(key)) {
            return;
        }

        // Only fire sets fireHeld. Both flags stay set until keyReleased or, for fireHeld, the
        // next setState.
        if(key == KEY_FIRE){
          fireHeld = true;
        }
        keyDown = true;

        // Route by current state
        switch (currentState) {
            case STATE_TITLE:
               handleTitleKey(key);
               break;
            case STATE_MAIN_MENU:
               handleMenuKey(key);
               break;
            case STATE_3:
               MenuScreen.onMainKey(key);
               break;
            case STATE_4:
               MenuScreen.onVolumeKey(key);
               break;
            case STATE_5, STATE_6:
               MenuScreen.onHelpKey(key);
               break;
            case STATE_7:
               MenuScreen.onAboutKey(key);
               break;
            case STATE_MAP:
                gameState.onPlayerKey(key);
                break;
            case STATE_GAME_OVER:
                // Any key on the lose screen leaves it. The first argument to changeState is
                // passed as-is.
                GameData.instance.changeState((byte) 11, STATE_MAIN_MENU);
                break;
            case STATE_SAVE_SLOTS:
               MenuScreen.handleRecordAction(key, true);
               break;
            case STATE_CONFIRM_RETURN:
               MenuScreen.onReturnToTitleKey(key);
               break;
            case STATE_LOAD_SLOTS:
               MenuScreen.handleRecordAction(key, false);
               break;
            case STATE_31:
               MenuScreen.handleCharacterKey(key);
                break;
            case STATE_32:
               MenuScreen.onBagTabKey(key);
                break;
            case STATE_33:
               MenuScreen.onSkillKey(key);
                break;
            case STATE_34:
               MenuScreen.handleMenuKey(key);
                break;
            case STATE_35:
               MenuScreen.handleSlotKey(key);
                break;
            case STATE_36:
               MenuScreen.onSlotKey(key);
                break;
            case STATE_37:
               MenuScreen.handleTabKey(key);
                break;
            case STATE_38:
               MenuScreen.handleItemKey(key);
                break;
            case STATE_39:
               MenuScreen.handleEquipKey(key);
                break;
            case STATE_43, STATE_77:
               MenuScreen.onTalentMessageKey(key);
               break;
            case STATE_45:
               MenuScreen.onSlotKey(key);
               break;
            case STATE_46:
               MenuScreen.onSellKey(key);
               break;
            case STATE_47:
               MenuScreen.onBagKey(key);
               break;
            case STATE_48:
               MenuScreen.onItemUseKey(key);
               break;
            case STATE_49:
            case STATE_82:
               MenuScreen.onSpiritPickKey(key);
               break;
            case STATE_50:
               MenuScreen.onToggleKey(key);
               break;
            case STATE_51:
               MenuScreen.onThirdTabKey(key);
               break;
            case STATE_52, STATE_60:
               MenuScreen.onSellListKey(key);
               break;
            case STATE_53:
               MenuScreen.onShopKey(key);
                break;
            case STATE_54:
               MenuScreen.onBuyKey(key);
                break;
            case STATE_58:
               MenuScreen.onQuantityKey(key);
               break;
            case STATE_59:
            case STATE_68:
               MenuScreen.handlePurchaseKey(key);
                break;
            case STATE_61:
               MenuScreen.handleActionKey(key);
                break;
            case STATE_63:
               MenuScreen.onSkillMemberKey(key);
                break;
            case STATE_64:
            case STATE_81:
               MenuScreen.onTalentKey(key);
               break;
            case STATE_65:
               MenuScreen.onTalentMemberKey(key);
               break;
            case STATE_66, STATE_87:
               MenuScreen.onQuestKey(key);
               break;
            case STATE_69, STATE_89:
               MenuScreen.onTalentConfirmKey(key);
               break;
            case STATE_BATTLE:
                this.gameState.battleScene.onKey(key);
                break;
            case STATE_78:
               MenuScreen.onRoleKey(key);
                break;
            case STATE_79:
               MenuScreen.onForgeKey(key);
                break;
            case STATE_83:
               MenuScreen.onForgeEquipKey(key);
                break;
            case STATE_TIP:
                GameData.handleTipKey(key);
                break;
            case STATE_85:
               MenuScreen.onPickCountKey(key);
               break;
            case STATE_86:
               MenuScreen.onCombineKey(key);
               break;
            case STATE_CONFIRM_QUIT:
               MenuScreen.onQuitKey(key);
               break;
            case STATE_99:
               effectPlayer.onKey(key);
               break;
            case STATE_100:
                setState(STATE_MAIN_MENU);
                break;
            case STATE_PROMOTION:
                handlePromotionKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Both held flags are cleared whatever key was released, so releasing one of two held keys
     * also clears fire.
     */
    public void keyReleased(int keyCode) {
       keyDown = false;
       fireHeld = false;

       switch (currentState) {
            case STATE_MAP:
                // Receives the raw key code, not the normalized one, so here a number key is not
                // mapped to a direction.
                gameState.onPlayerRelease(keyCode);
                break;
            default:
                break;
        }
        // Called on every release, in every state.
        MenuScreen.resetScroll();
    }

    /**
     * Besides switching state, this zeroes frameCounter and loadingTicks, clears fireHeld and
     * resets MenuScreen.scrollY. Every screen therefore starts from frame 0, and the main menu
     * opens with its first item selected.
     */
    public static void setState(byte state) {
        frameCounter = 0;
        loadingTicks = 0;
        previousState = currentState;
        currentState = state;
        fireHeld = false;
        MenuScreen.scrollY = 0;
    }

    /**
     * Each splash loads its image on first use, draws it centred when it loaded, and counts frames
     * in frameCounter. The image field is cleared when the splash ends, so the next one loads its
     * own.
     */
    private void drawSplashScreen(Graphics graphics, int splashState) {
        clearScreen(graphics, 0);

        switch(splashState){
            case STATE_FIRST_SPLASH:
                if(splashImage == null){
                   splashImage = ImageCache.createImageFromPath("/sp.png");
                }
                if(splashImage != null){
                   graphics.drawImage(splashImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Scene 0 is scheduled once, on the first splash frame, so it can run while the
                // splashes are shown.
                if(frameCounter == 0){
                    gameState.scheduleScene((byte) 0);
                }
                frameCounter++;
                // The first splash lasts 20 paints and then hands over unconditionally.
                if(frameCounter >= 20){
                    setState(STATE_SECOND_SPLASH);
                    splashImage = null;
                }
                break;
            case STATE_SECOND_SPLASH:
                if(splashImage == null){
                    splashImage = ImageCache.createImageFromPath("/cp.png");
                }
                if(splashImage != null){
                    graphics.drawImage(splashImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                frameCounter++;
                // The second splash waits for both 20 paints and GameData.loadFinished, so it
                // stays up as long as loading needs.
                if(frameCounter >= 20 && GameData.loadFinished){
                    setState(STATE_TITLE);
                    splashImage = null;
                }
                break;
            default:
                break;
        }
    }

    private static final int SCREEN_CENTER_X = 120;
    private static final int SCREEN_CENTER_Y = 160;

    /**
     * Each of the three floating elements bobs by 0, 1 or 2 pixels. Adding 0, 1 or 2 to
     * tickCounter before dividing by 3 shifts their phases apart.
     */
    private void drawTitleScreen(Graphics graphics) {
       clearScreen(graphics, 0);
        final int originX = TileMapView.scrollX;
        final int originY = TileMapView.scrollY;
        final int priority = 50;

        // Draw game title
        ImageCache.addImage(8, 6, originX + SCREEN_CENTER_X, originY + SCREEN_CENTER_Y, (byte) 3, (byte) 0, priority);

        // Draw animated title elements
        ImageCache.addImage(8, 8, originX + 150, originY + 95 + tickCounter / 3 % 3, (byte) 0, (byte) 0, priority);
        ImageCache.addImage(8, 7, originX + 165, originY + 75 + (tickCounter + 1) / 3 % 3, (byte) 0, (byte) 0, priority);

        // Draw animated character
        int characterIndex = 21;
        ImageCache.addPieceEffect(10, characterIndex, GameDataLoader.spriteFrames[characterIndex], GameDataLoader.spriteRegions[characterIndex],
                originX + 103, originY + (tickCounter + 2) / 3 % 3 + 150, 0, false, (byte) 2, priority);

        // Draw left corner sprite
        ImageCache.addImageRegion(8, 9, originX + 5, originY + 320 - 5, 0, 0, 20, 18, (byte) 2, (byte) 0, priority);

        // Draw right corner sprite
        ImageCache.addImageRegion(8, 9, originX + 240 - 5, originY + 320 - 5, 20, 0, 20, 18,
                (byte) 8, (byte) 0, priority);
    }

    /**
     * Both accepted keys start the track and enter the startup loading state with scene 1. The
     * right soft key first sets the volume to 0.
     */
    private void handleTitleKey(int keyCode){

        switch (keyCode) {
            case KEY_SOFT_RIGHT: {
                AppLifecycle.setVolume(0);
                AppLifecycle.playTrack(AppLifecycle.currentTrack, -1);

                setState(STATE_STARTUP_LOADING);
                gameState.scheduleScene((byte) 1);
                break;
            }
            case KEY_SOFT_LEFT:
            case KEY_FIRE: {
                AppLifecycle.playTrack(AppLifecycle.currentTrack, -1);

                setState(STATE_STARTUP_LOADING);
                gameState.scheduleScene((byte) 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the intro length twice: introTicks stays fixed as the total, and introTicksLeft
     * counts down. updateIntroScroll derives progress from the difference between the two.
     */
    public void startMenuIntro(int value) { this.introTicks = value; introTicksLeft = value ;}

    private int introTicks;
    /**
     * Static, while introTicks is per instance. handleMenuKey ignores input while this is above
     * zero.
     */
    private static int introTicksLeft;

    // Runs the intro animation; returns whether the menu may be drawn this frame
    private boolean updateIntroScroll() {
       // With no intro running, the menu is drawn normally every frame.
       if(introTicksLeft == 0) {
            return true;
        }

       // On the last intro frame this starts introCounter, which drawMainMenu counts down to
       // switch TileMapView to phase 1.
       if(introTicksLeft == 1){
            introCounter = 10;
        }
        // The menu starts drawing under the intro once fewer than 35 ticks remain. Above that,
        // drawMainMenu returns early and only the dim and intro sprites show.
        boolean ready = introTicksLeft < 35;
        // At exactly 35 remaining ticks the dim level is set to the last fade colour index, at the
        // same moment the menu first becomes visible.
        if(introTicksLeft == 35){
            GameData.dimLevel = GameData.fadeColors.length - 1;
        }
        GameData.drawDim();

        // Once fewer than 40 ticks remain, sprites stop respawning and drift off screen. This
        // check runs before the progress-11 block below within a frame.
        if(introTicksLeft < 40 && spritesActive){
            spritesActive = false;
        }

        final int baseX = TileMapView.scrollX;
        final int baseY = TileMapView.scrollY;
        int priority = 1;
        // Advances one step every three ticks. For example, with introTicks = 60 and 45 left,
        // progress is (60-45)/3 = 5.
        int progress = (introTicks - introTicksLeft) / 3;

        // Progress 0 to 5 moves one 21x18 frame through the six listed positions, using frame
        // 'index' of the strip. Progress 6 to 10 holds it at the last position and adds the
        // overlay frames. From progress 11 on, the particle sprites take over.
        if(progress < 11){
            int[][] positions = {
                    {20, 40},
                    {50, 70},
                    {65, 100},
                    {90, 200},
                    {95, 205},
                    {125, 255},
            };
            // For progress 6 to 10, progress - 6 + 1 selects overlay rows 1 to 5. Each is drawn
            // relative to the sixth position, offset by (9, 7).
            if(progress >= positions.length){
                // Special overlay animation
                int[][] overlayRegions = {
                        {70, 19, 26, 7}, {20, 19, 50, 7}, {23, 27, 68, 8}
                        , {17, 36, 93, 10}, {2, 47, 136, 14}, {0, 61, 175, 17}
                };

                ImageCache.addImageFromInts(8, 4,
                        baseX + positions[5][0] + 9,
                        baseY + positions[5][1] + 7,
                        overlayRegions[progress - positions.length + 1], (byte)4, (byte)0, priority);
            }

            // Clamped to the last position so progress 6 to 10 cannot index past the six-entry
            // table.
            int index = progress < positions.length ? progress : positions.length - 1;
            ImageCache.addImageRegion(8, 4,
                    baseX + positions[index][0],
                    baseY + positions[index][1],
                    21 * index, 0, 21, 18, (byte) 0, (byte) 0, priority);
        } else{
            // Progress stays at 11 for three ticks, so initSprites can run up to three times, each
            // time replacing the arrays.
            if(progress == 11){
                spritesActive = true;
                initSprites(100, 4, -240, 0, 0, 480, 10, 15, -3, -5);
            }
            moveSprites();
        }

        // The countdown stops at zero, which leaves later calls on the early-return path at the
        // top.
        if(introTicksLeft > 0) {
            introTicksLeft--;
        }

        return ready;
    }

    //Common Sprite
    static int[] spriteX, spriteY, spriteVX, spriteVY;
    /**
     * Each entry indexes the five-row region table in moveSprites, so values must stay between 0
     * and 4.
     */
    static int[] spriteKind;
    /**
     * Gates respawning in moveSprites. When it is false, sprites keep moving along their
     * velocities and are not brought back.
     */
    static boolean spritesActive;
    /**
     * Fills five parallel arrays of length count. Positions are offset from the current scroll,
     * and each value comes from ImageCache.randomRange over the given pair of bounds.
     */
    public static void initSprites(int count, int maxKind, int minX, int maxX,
                                   int minY, int maxY, int minVX, int maxVX, int minVY, int maxVY) {
        spriteKind = new int[count];
        spriteX = new int[count];
        spriteY = new int[count];
        spriteVX = new int[count];
        spriteVY = new int[count];

        for (int i = 0; i < count; i++) {
            spriteKind[i] = ImageCache.randomRange(0, maxKind);
            spriteX[i] = TileMapView.scrollX + ImageCache.randomRange(minX, maxX);
            spriteY[i] = TileMapView.scrollY + ImageCache.randomRange(minY, maxY);
            spriteVX[i] = ImageCache.randomRange(minVX, maxVX);
            spriteVY[i] = ImageCache.randomRange(minVY, maxVY);
        }

    }

    /**
     * Row 1 swaps the first two labels. It is used when a save exists, matching handleMenuKey,
     * where item 0 then opens the load list and item 1 starts a new game.
     */
    private byte[][] menuLabelOrder = {{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 2, 3, 4, 5, 6, 7}};
    static final short PANEL_WIDTH_82 = 82;
    static final short PANEL_HEIGHT_152 = 152;

    /**
     * Draws each sprite at its current position, then moves it. The sprite is drawn before the
     * move, so a new position first shows on the next frame.
     */
    public static void moveSprites() {
        for (int i = 0; i < spriteVY.length; i++) {
            int curX = spriteX[i];
            int curY = spriteY[i];
            // The region is chosen by spriteKind. The transform value cycles 0 to 3 every five
            // ticks, and the sprite index i staggers it from sprite to sprite.
            ImageCache.addImageFromBytes(8, 5, curX, curY,
                    new byte[][]{{0, 0, 14, 9},{14, 0, 6, 6},{0, 9, 10, 10},{10, 9, 16, 21}, {26, 9, 5, 12}}
                    [spriteKind[i]], (byte)2,
                    (byte)((introTicksLeft+i)/5%4), 10001);

            int newX, newY;
            // A sprite respawns only while spritesActive is true and its next step would reach the
            // top scroll edge or cross the right edge of the view. The new position is random, up
            // to one screen to the left and two screens down.
            if (spritesActive && (curY + spriteVY[i] <= TileMapView.scrollY
                    || curX + spriteVX[i] >= TileMapView.scrollX + TileMapView.viewWidth)) {
                // Respawn at random position
                newX = TileMapView.scrollX + ImageCache.randomRange(-240, 0);
                newY = TileMapView.scrollY + ImageCache.randomRange(0, 480);
            } else {
                // Update position
                newX = curX + spriteVX[i];
                newY = curY + spriteVY[i];
            }

            spriteX[i] = newX;
            spriteY[i] = newY;
        }
    }

    /**
     * The scroll is pinned to the origin before drawing. Nothing further is drawn this frame if
     * the intro is still in the phase where the menu must stay hidden.
     */
    private void drawMainMenu(Graphics graphics){
        TileMapView.setScroll(0,0);
        resetScroll();

        // updateIntroScroll also does the intro drawing, so it must run before the early return.
        if(!updateIntroScroll()){
            return;
        }
        TileMapView.instance.runPhase();

        // Counts down the 10 frames started by updateIntroScroll. Only the tick where it reaches 1
        // changes the TileMapView phase.
        if (introCounter > 0) {
            introCounter--;
            if (introCounter == 1) {
                TileMapView.setPhase((byte) 1);
            }
        }

        final int baseX = TileMapView.scrollX;
        final int baseY = TileMapView.scrollY;

        //手机标题背景
        ImageCache.addImage(8, 0, baseX, baseY, (byte) 0, (byte) 0, 0);

        ImageCache.addImage(8, 2, baseX + 120, baseY + 320 - 10, (byte) 5, (byte) 1, 1);
        // The two side decorations move apart by 0, 1 or 2 pixels, changing every five ticks.
        int side = tickCounter / 5 % 3;
        ImageCache.addImage(8, 3, baseX + 120 - 55 - side, TileMapView.scrollY + 320 - 23, (byte) 5, (byte) 0, 2);
        ImageCache.addImage(8, 3, baseX + 120 + 55 + side, TileMapView.scrollY + 320 - 23, (byte) 5, (byte) 1, 2);

        //手机功能区(加载和新游戏)
        int slotIndex = SaveStore.hasSavedSlot() ? 1 : 0;
        // frameCounter is the selected menu item (0 to 7). Its label is the 19-pixel-tall row
        // menuLabelOrder[slotIndex][frameCounter] of the label strip, so with a save, item 0 shows
        // row 1.
        drawWave(8, 1, baseX + 120 - 41, baseY + 320 - 38, 0,
                menuLabelOrder[slotIndex][frameCounter] * 19, 82, 19, 10);
    }

    /**
     * Splits the region into 'strips' horizontal bands and shifts each band sideways by a decaying
     * amount, so the label appears to ripple after a selection change.
     */
    private void drawWave(int dir, int subIdx, int posX, int posY, int regionX, int regionY, int width, int height, int strips) {
        int stripWidth = width % strips == 0 ? width / strips : width / strips + 1;
        // Rounds up. For height 19 and 10 strips, stripHeight is 2, so the bands cover rows 0 to
        // 19 of the region.
        int stripHeight = height % strips == 0 ? height / strips : height / strips + 1;

        for (int i = 0; i < strips; i++) {
            // 计算横向偏移量
            int offsetX = 0;
            // Higher bands lag behind. With scrollOffset = 10, band 0 shifts 10 pixels, band 1
            // shifts 9, and so on down to band 9 at 1 pixel. The max and min clamps stop a band
            // from overshooting past zero.
            if (scrollOffset > 0) {
                offsetX = Math.max(0, scrollOffset - i);
            } else if (scrollOffset < 0) {
                offsetX = Math.min(0, scrollOffset + i);
            }

            // 渲染条带
            ImageCache.addImageRegion(dir, subIdx, posX + offsetX, posY + i * stripHeight, regionX, stripHeight * i + regionY, width, stripHeight, (byte) 0, (byte) 0, 10);
        }

        // 更新偏移量
        if (scrollOffset < 0) {
            // Moves scrollOffset one step toward zero per call. An offset of ±10 set by
            // handleMenuKey settles after ten frames.
            scrollOffset++;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Writes both fields with the same value. drawScrollBackground uses levelIndex as an on/off
     * switch and levelOffset as the wave amplitude.
     */
    private static void setLevel(int level)
    {
        levelIndex = level;
        levelOffset = level;
    }

    /**
     * With levelIndex at 0 the background is drawn once, unmodified. Otherwise each of the 320
     * one-pixel rows is drawn separately with its own sideways offset.
     */
    private void drawScrollBackground() {
       int baseX = TileMapView.scrollX;
       int baseY = TileMapView.scrollY;
        int priority = 0;
        int clipWidth = 240;
        int clipHeight = 320;

        if(levelIndex == 0){
            ImageCache.addImage(8, 0, baseX, baseY, (byte) 0, (byte) 0, priority);
            return;
        }

        // Each row is shifted sideways along a wave
        for (int i = 0; i < clipHeight; i++) {
            // A triangle wave with period 4*L, where L is levelOffset. For L = 5, a phase of 0
            // gives xOffset -5, phase 10 gives 5, and phase 15 gives 3*5 - 15 = 0.
            int phase = (scrollOffset + i) % (4 * levelOffset);
            int xOffset;
            if (phase < 2 * levelOffset) {
                xOffset = phase - levelOffset;
            } else {
                xOffset = 4 * levelOffset - phase - levelOffset;
            }
            // The pixel shift is ImageCache.sin of xOffset*18, divided by 300. Changing
            // scrollOffset moves the wave along the rows.
            int jitter = ImageCache.sin(xOffset * 18) / 300;

            ImageCache.addImageRegion(
                    8, 0,
                    baseX + jitter, baseY + i,
                    0, i, clipWidth, 1,
                    (byte) 0, (byte) 0, priority
            );
        }
    }

    /**
     * Input is ignored until the intro countdown finishes. Left and right wrap over the eight
     * items and restart the label ripple in the direction of travel.
     */
    private void handleMenuKey(int keyCode) {
        if(introTicksLeft > 0) {
            return;
        }
        int count = menuLabelOrder[0].length;

        switch(keyCode){
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                switch(frameCounter) {
                   // Item 0 opens the load list when a save exists. Otherwise it starts a new game
                   // with scene 4 and sets pendingScript. Item 1 does the opposite, matching the
                   // swapped label row.
                   case 0: {
                      if(SaveStore.hasSavedSlot()){
                         MenuScreen.menuPage = 5;
                         setState(STATE_LOAD_SLOTS);
                         break;
                      }
                      setState(STATE_LOADING);
                      gameState.scheduleScene((byte) 4);
                      gameState.pendingScript = true;
                      break;
                   }
                   case 1: {
                      if(!SaveStore.hasSavedSlot()){
                         MenuScreen.menuPage = 5;
                         setState(STATE_LOAD_SLOTS);
                         break;
                      }
                      setState(STATE_LOADING);
                      gameState.scheduleScene((byte) 4);
                      gameState.pendingScript = true;
                      break;
                   }
                    case 2:
                       MenuScreen.menuPage = 5;
                       setState(STATE_4);
                        break;
                    case 3:
                       MenuScreen.menuPage = 5;
                       setState(STATE_5);
                        break;
                    case 4:
                       MenuScreen.menuPage = 5;
                       setState(STATE_7);
                        break;
                    case 5:
                        GMIDlet.shell.open();
                        break;
                    case 6:
                       if(!debugEnabled){
                          gameState.changeState((byte) 2, STATE_PROMOTION);
                       }
                        break;
                    case 7:
                       setState(STATE_CONFIRM_QUIT);
                        break;
                    default:
                        break;
                }
                break;
            case KEY_RIGHT:
                // Wraps forward. From item 7 it goes to (7+1) % 8 = 0.
                frameCounter = (frameCounter + 1) % count;
                scrollOffset = 10;
                break;
            case KEY_LEFT:
                // Adding count before the modulo keeps the result non-negative. From item 0 it
                // goes to (0+8-1) % 8 = 7.
                frameCounter = (frameCounter + count - 1) % count;
                scrollOffset = -10;
                break;
            default:
                break;
        }
    }

    private void drawSpinner(){
        // Picks a row from the inline table by tickCounter % 8, and each row is 19 pixels tall in
        // the source image.
        ImageCache.addImageRegion(8, 2 , 184,319,0,(new byte[]{0,0,0,0,0,1,2,3})[tickCounter%8]*19, 55,19,(byte) 2, (byte) 0, 10);
    }

    /**
     * The first frame after entering a loading state chooses a random caption and character pose,
     * and shows no caption. From the next frame on, the caption is drawn in 11-character lines, 20
     * pixels apart.
     */
    private void drawLoadingScreen(int originX, int originY) {
       ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, TileMapView.viewWidth, TileMapView.viewHeight, true, (byte) 0, 0, 10000);
        if (loadingTicks != 0) {
            String[] lines = wrapText(loadingText, 11);
            for (int i = 0; i < lines.length; ++i) {
                ImageCache.addText(lines[i], originX + SCREEN_CENTER_X, originY + 130 + i * 20, (byte) 4, 0xFFF8A9, 12000);
            }
        } else {
            loadingText = loadingPool[ImageCache.randomUpTo(loadingPool.length - 1)];
            loadingVariant = ImageCache.randomRange(0, 1);
        }
        String baseText = "载入中";
        // Cycles zero to three dots, each count lasting two frames. For example, loadingTicks 5
        // gives 5 % 8 / 2 = 2 dots.
        int animatedDots = loadingTicks % 8 / 2;
        for (int i = 1; i <= animatedDots; ++i) {
            baseText = baseText.concat(".");
        }
        ImageCache.addText(baseText, originX + 10, originY + TileMapView.viewHeight - 30, (byte) 1, 0xffffff, 10000);
        drawCharacterAnim(originX, originY, 10000);
        loadingTicks++;
    }

    /**
     * loadingVariant selects one of two frame sequences, each advancing every three ticks. Each
     * offset table is indexed by how far the frame lies past its sequence's first frame, so
     * variant 0 maps frames 15 to 18 to entries 0 to 3.
     */
    private static void drawCharacterAnim(int originX, int originY, int priority) {
        ImageCache.addImage(6, 0, originX + 160, originY + 320 - 30, (byte) 2, (byte) 0, priority);

        byte[][] actionList = {{15, 16, 17, 15, 16, 17, 15, 18}, {12, 13, 12, 14}};
        int[][] idleOffsetsX = {{0, -12, -15, 0}, {-10, -10, -10}};
        int[][] idleOffsetsY = {{0, -1, -1, 0, -1, -1, 0, 0}, {1, 0, 0}};

        byte roleFrame = actionList[loadingVariant][tickCounter / 3 % actionList[loadingVariant].length];
        ImageCache.addPieceEffect(10, 0, GameDataLoader.spriteFrames[0], GameDataLoader.spriteRegions[0],
                originX + 185 + idleOffsetsX[loadingVariant][roleFrame - actionList[loadingVariant][0]],
                originY + 320 + idleOffsetsY[loadingVariant][roleFrame - actionList[loadingVariant][0]] - 36,
                roleFrame, true, (byte) 2, priority);
    }

    /**
     * Text starts on the first frame. After three paints the map state takes over and game updates
     * are unpaused, undoing the pause set by the curtain.
     */
    private void updateMapEntry(Graphics graphics) {
        if(frameCounter == 0){
            gameState.mapView.startText();
        }
        frameCounter++;
        if(frameCounter >= 3){
            setState(STATE_MAP);
            gameState.paused = false;
        }
    }

    /**
     * Shows the four lines, including the accumulated paidAmount, for 30 paints before returning
     * to the main menu through changeState.
     */
    private void drawWinScreen(){
        TileMapView.setScroll(0,0);
        resetScroll();

        String[] texts = {
                "恭喜！游戏通关",
                "您已消费" + paidAmount + "元",
                "感谢您对游戏的支持",
                "敬请期待下一部！"
        };

        for (int i = 0; i < texts.length; ++i) {
            ImageCache.addText(texts[i], 120, 130 + i * 20, (byte) 4, 0xffffff, 20);
        }

        // The count can start at 1, because drawTransition increments frameCounter after calling
        // setState.
        frameCounter++;
        if(frameCounter >= 30) {
            GameData.instance.changeState((byte) 5, STATE_MAIN_MENU);
        }
    }

    private void drawLoseScreen(int originX, int originY) {
        resetScroll();

        int rectWidth = 80;

        ImageCache.addText("游戏失败", originX + SCREEN_CENTER_X, originY + 148 + 12, (byte) 4, 0, 2);
        // The prompt switches to white on every third tick and uses the lighter grey otherwise.
        ImageCache.addText("按任意键回主菜单", originX + SCREEN_CENTER_X, originY + 320 - 30, (byte) 4, tickCounter % 3 == 0 ? 0xffffff : 0xBBB4B5, 2);
    }

    private void drawExitScreen(int originX, int originY) {
        resetScroll();

        ImageCache.addText("正在退出游戏", originX + 50 + 70, originY + 148 + 12, (byte) 4, 0, 2);

        ++frameCounter;
        // Quits on the eleventh paint of this state.
        if(frameCounter > 10){
            GMIDlet.quit();
        }
    }

    private void updateSlideOut() {
       // Scene 7 is scheduled once slideOut reports that all five steps have been drawn.
       if(slideOut()){
          gameState.scheduleScene((byte) 7);
       }
    }

    private void updateSlideIn() {
        // After the bands have slid off, the battle state begins at phase 0.
        if (slideIn()) {
            setState(STATE_BATTLE);
            BattleScene.setPhase((byte) 0);
        }
    }

    /**
     * Step counter for drawCurtain. It is reset to 0 on completion, so the next curtain starts
     * fresh.
     */
    static byte curtainPos;
    static int slideInPos = 0;
    static int slideOutPos = 0;
    static byte tileSize = 15;
    /**
     * 17 columns, each 15 pixels wide, cover the 240-pixel width. Column i starts 12 pixels wide
     * when curtainPos reaches i, then narrows by 3 and moves 3 pixels right each step. Columns not
     * yet reached stay full width.
     */
    static boolean drawCurtain(){
        byte count = (byte) (240 / tileSize + 1);
        int step = 3;

        // Runs while curtainPos <= 17 + 15/3 = 22, so 23 frames are drawn. The extra five steps
        // let the last column finish shrinking.
        if (curtainPos <= count + tileSize / step) {
            for (int i = 0; i < count; i++) {
                if (curtainPos >= i) {
                    ImageCache.addRect(TileMapView.scrollX + step * (curtainPos - i) + i * tileSize,
                            TileMapView.scrollY, Math.max(0, 12 - (curtainPos - i) * step),
                            320, true, (byte)0, 0, 20000);
                } else {
                    ImageCache.addRect(TileMapView.scrollX + i * tileSize,
                            TileMapView.scrollY, tileSize, 320, true, (byte)0, 0, 20000);
                }
            }
            ++curtainPos;
            return false;
        }
        // The frame where this returns true draws no curtain columns.
        curtainPos = 0;
        return true;
    }

    /**
     * Game updates stay paused for the whole curtain. updateMapEntry clears the flag afterwards.
     */
    private void updateCurtain(){
        gameState.paused = true;
        if(drawCurtain()){
            setState(STATE_ENTER_MAP);
        }
    }

    /**
     * The first nine frames grow a 9x11 grid of black squares from the centres of 30-pixel cells,
     * four pixels wider per frame. From frame 9 on, the screen is filled and the next state is
     * chosen.
     */
    private void drawTransition(Graphics graphics){
        gameState.paused = true;
        // At frame 8 each square is 32 pixels wide, which is enough to cover its 30-pixel cell.
        if (frameCounter <= 8) {
            int squareSize = tileSize * 2;
            for (int j = 0; j < 320 / squareSize + 1; j++) {
                for (int i = 0; i < 240 / squareSize + 1; i++) {
                    ImageCache.addRect(TileMapView.scrollX + i * squareSize + squareSize / 2 - frameCounter * 2,
                            TileMapView.scrollY + j * squareSize + squareSize / 2 - frameCounter * 2,
                            frameCounter * 4, frameCounter * 4, true, (byte)0, 0, 20000);
                }
            }
        } else {
            ImageCache.addRect(TileMapView.scrollX, TileMapView.scrollY, 240, 320, true, (byte)0, 0, 20000);

            // Checked in order: a cleared game wins over an active battle. In battle, trial mode
            // and a nonzero outcome both lead to scene 8, while outcome 0 means the game is lost.
            // Outside battle the code loads scene 6.
            if (gameState.gameCleared) {
                setState(STATE_GAME_CLEARED);
            } else if (gameState.battleActive) {
                if(BattleScene.trialMode){
                   gameState.clearUnitStates(GameData.partyIndices);

                   setState(STATE_23);
                   gameState.scheduleScene((byte) 8);
                } else if(BattleScene.outcome == 0){
                    setState(STATE_GAME_OVER);
                } else{
                   setState(STATE_23);
                   gameState.scheduleScene((byte) 8);
                }
            } else {
                setState(STATE_LOADING);
                gameState.scheduleScene((byte) 6);
            }
        }

        // Runs after any setState above, so the next state begins with frameCounter at 1 instead
        // of 0.
        frameCounter++;
    }

    /**
     * Draws four 80-pixel bands, each an image followed by a black rectangle, moved 60 pixels
     * right per call. The lower bands start further right. Returns true on the fifth call and
     * resets slideOutPos for the next slide-out.
     */
    public static boolean slideIn(){
        for(int i=0 ; i<4; i++) {
           ImageCache.addImage(9, 9, TileMapView.scrollX - 120 + 60*i + slideInPos * 60, TileMapView.scrollY + 80 * i,
                 (byte) 0, (byte) 1, 10000);
           ImageCache.addRect(TileMapView.scrollX - 120 + 60*i + slideInPos * 60 + 120,
                 TileMapView.scrollY + 80 * i, 480 - 60 * i, 80
                 , true,(byte) 0, 0,10000);
        }

        // Parked at 5 once done, so a later slideIn would return true again at once unless
        // slideOut has reset it to 0.
        ++slideInPos;
        if (slideInPos > 4) {
            slideInPos = 5;
            slideOutPos = 0;
            return true;
        }
        return  false;
    }

    /**
     * Like slideIn, but the rectangle trails to the left of the image, so black covers the screen
     * as the bands move right. It completes on the fifth call and resets slideInPos.
     */
    public  static boolean slideOut(){
        for(int i=0 ; i<4; i++) {
           ImageCache.addImage(9, 9, TileMapView.scrollX - 60*i + slideOutPos * 60, TileMapView.scrollY + 80 * i,
                 (byte) 0, (byte) 0, 10000);
           ImageCache.addRect(TileMapView.scrollX - 60*i + slideOutPos * 60 - 480,
                 TileMapView.scrollY + 80 * i, 480, 80
                 , true,(byte) 0, 0,10000);
        }

        ++slideOutPos;
        if (slideOutPos > 4) {
            slideOutPos = 5;
            slideInPos = 0;
            return true;
        }
        return  false;
    }

    public void clearScreen(Graphics g, int color){
        g.setColor(color);
        g.fillRect(0,0, 240, 320);
    }

    public void resetScroll(){
       TileMapView.setScroll(0,0);
    }

   /**
    * A null label is skipped. The top-left, soft-left and soft-right labels are anchored at the
    * top-left, bottom-left and bottom-right corners, 2 pixels in from each edge.
    */
   public void drawCommands(String topLeft, String softLeft, String softRight, int priority){
      if(topLeft != null){
         ImageCache.addText(topLeft, TileMapView.scrollX + 2, TileMapView.scrollY + 2, (byte) 0, 0xFFF8A9, priority);
      }
      if(softLeft != null){
         ImageCache.addText(softLeft, TileMapView.scrollX + 2, TileMapView.scrollY + 320 - 2, (byte) 2, 0xFFF8A9, priority);
      }
      if(softRight != null){
         ImageCache.addText(softRight, TileMapView.scrollX + 240 - 2, TileMapView.scrollY + 320 - 2, (byte) 8, 0xFFF8A9, priority);
      }
   }

    /**
     * Splits into fixed-size chunks without looking for word breaks. For 14 characters at 11 per
     * line, the lines are 11 and 3 characters. An empty string gives an empty array, and a null
     * text throws NullPointerException.
     */
    public static String[] wrapText(String text, int charPerLine) {
        // 计算分割后的行数
        byte lines = (byte) ((text.length() + charPerLine - 1) / charPerLine);
        String[] result = new String[lines];

        // 按每行字符数分割文本
        for (int i = 0; i < lines; i++) {
            int startIndex = i * charPerLine;
            int endIndex = Math.min(startIndex + charPerLine, text.length());
            result[i] = text.substring(startIndex, endIndex);
        }

        return result;
    }

    static final byte CHARS_PER_LINE = 11;
    static final byte LINE_SPACING = 23;
    static void debugLog(String message, boolean flag) { }
    /**
     * Only one overlay can be open at a time. Each show method replaces whatever was open before,
     * and drawOverlay and handleOverlayKey both switch on this value.
     */
    static byte overlayMode;
    static final byte OVERLAY_NONE = 0;
    static final byte OVERLAY_POPUP = 1;
    static final byte OVERLAY_SLIDE = 2;
    static final byte OVERLAY_TEXT = 3;
    static final byte OVERLAY_OPTIONS = 4;
    static final byte OVERLAY_TEAM_CHANGE = 5;
    static final byte OVERLAY_DIALOG = 6;
    /**
     * Each mode receives the current scroll origin, so the overlay stays fixed on screen while the
     * map scrolls.
     */
    private void drawOverlay(){
        switch (overlayMode) {
            case OVERLAY_POPUP -> drawPopup(TileMapView.scrollX, TileMapView.scrollY, 12000);
            case OVERLAY_SLIDE -> drawSlide(TileMapView.scrollX, TileMapView.scrollY, 11000);
            case OVERLAY_TEXT -> drawText(TileMapView.scrollX, TileMapView.scrollY, 11000);
            case OVERLAY_OPTIONS -> drawOptions(TileMapView.scrollX, TileMapView.scrollY, 11000);
            case OVERLAY_TEAM_CHANGE -> drawTeamText(TileMapView.scrollX, TileMapView.scrollY, 11000);
            case OVERLAY_DIALOG -> drawDialog();
            default -> {
            }
        }
    }

    // Returns true when an open overlay consumed the key
    private boolean handleOverlayKey(int keyCode) {
        // Returns false only when no overlay is open. Every other mode swallows the key, including
        // modes with no handler here.
        switch (overlayMode) {
            case OVERLAY_NONE -> {
               return false;
            }
            // During the popup's slide-in and slide-out, keys are consumed but ignored. Only the
            // pause at slide step 3 responds, moving the popup on to step 4 so it slides out.
            case OVERLAY_POPUP -> {
                if (textBoxPos == 3) {
                   textBoxPos = 4;
                }
            }
            case OVERLAY_SLIDE -> handleSlideKey(keyCode);
            case OVERLAY_TEXT -> handleTextKey(keyCode);
            case OVERLAY_OPTIONS -> handleOptionKey(keyCode);
            case OVERLAY_DIALOG -> handleDialogKey(keyCode);
            // OVERLAY_TEAM_CHANGE reaches this default, so every key is consumed while it shows,
            // and no branch here closes it.
            default -> {
            }
        }
        return true;
    }

    static String dialogSubtitle; static int dialogY; static int dialogTeam; static String dialogTitle;
    /**
     * Opens the dialog at an 11-pixel height and sets MenuScreen.animY to -80. drawDialog then
     * grows the box on each frame.
     */
    public static void showMessage(int team, String title, String subtitle){
        dialogTeam = team;
        dialogTitle = title;
        dialogSubtitle = subtitle;
        dialogY = 11;
        MenuScreen.animY = -80;
        overlayMode = OVERLAY_DIALOG;
    }

    public static void drawDialog(){
        int rx = TileMapView.scrollX;
        // Keeps the box vertically centred, so it opens outward from the middle of the screen as
        // dialogY grows.
        int ry = TileMapView.scrollY + (320 - dialogY) / 2;
        int finalY = 100;
        int priority = 11000;
        int delta = 5;

        //Background UI
        ImageCache.addRgbFill(rx, ry, 240, dialogY, 0x44000000, priority);
        ImageCache.addImage(11, 7, rx, ry - 24, (byte)0, (byte)0, priority);
        ImageCache.addImage(11, 6, rx + 240, ry + dialogY, (byte)8, (byte)0, priority);
        ImageCache.addImageRegion(11, 11, rx + 240, ry + dialogY, 37, 18, 31, 16, (byte)8, (byte)0, priority);

        // Grows by 5 per frame from 11 until it is no longer below 100, then is held at 100.
        dialogY = dialogY < finalY ? dialogY + delta : finalY;
        // The portrait, badge and text appear only once the box has reached its final height.
        // dialogTeam must be 0 to 3 to index the portrait table.
        if (dialogY == finalY) {
            int[] portraits = {1, 2, 3, 5};
            short[] region = { 0, 0, 100, 200};

            ImageCache.addImageFromShorts(5, portraits[dialogTeam], rx, ry + dialogY - 2, region, (byte)2, (byte)1, priority);
            ImageCache.addImageRegion(5, 7, rx + 100, ry + 15, dialogTeam * 28, 0, 28, 57, (byte)6, (byte) 0, priority);
            drawDialogText(rx + 110, ry + 5, 120, finalY - 20, 6, priority);
        }
    }

    /**
     * Wraps the subtitle at lineLength characters and uses the colours ImageCache.colorOf returns
     * for 'I' and 'J'. MenuScreen.drawScrollingListOutlined is given the box and these colours.
     */
    static void drawDialogText(int rx, int ry, int rw, int rh, int lineLength, int priority){
        int outlineColor = ImageCache.colorOf('I');
        int textColor = ImageCache.colorOf('J');
        MenuScreen.drawScrollingListOutlined(wrapText(dialogSubtitle, lineLength),
                rx, ry, rw, rh, outlineColor, textColor, priority);
    }

    /**
     * Only the right soft key or right arrow closes the dialog. Other keys are swallowed by
     * handleOverlayKey.
     */
    private void handleDialogKey(int keyCode){
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_RIGHT:
                overlayMode = OVERLAY_NONE;
                break;
            default:
                break;
        }
    }

    static char[][][] popupChars;
    /**
     * A null array leaves the current overlay untouched. Otherwise each line gets "#F" prepended
     * and is parsed into its own two-row char array, and the slide restarts from step 0.
     */
    public static void showPopup(String[] lines) {
        if(lines == null) return;
        textBoxPos = 0;
        int length = lines.length;
        popupChars = new char[length][2][];

        for(int i = 0; i < length; ++i) {
            MenuScreen.parseColorMarkup("#F" + lines[i], popupChars[i]);
        }
        overlayMode = OVERLAY_POPUP;
    }

    static final byte TAP_STEP = 2;
    static final byte SCROLL_LIMIT = 50;
    public static final int PAGE_SIZE = 11;
    static int textScroll;
    static int textLength;
    public static String[] textLines;
    /**
     * Index into slideOffsets for the popup's horizontal offset. Steps 0 to 3 slide in, step 3
     * holds, steps 4 to 7 slide out, and step 8 closes the popup.
     */
    public static byte textBoxPos;
    static boolean textDone;
    /**
     * The horizontal offset of the popup at each step. It comes in from the right (120, 60, 30, 0)
     * and leaves to the left.
     */
    int[] slideOffsets = {120, 60, 30, 0, -30, -60, -120, -240};
    /**
     * A popup with several lines gets a bordered box 24 pixels per line. A single line is measured
     * in 11-character pages and drawn with the three-piece banner instead.
     */
    public void drawPopup(int originX, int originY, int priority){
        if(popupChars == null) return;

        int length = popupChars.length;
        if(length == 1) {
            // Rounds up. A single line of 25 characters counts as 3 rows, so the height is 72.
            length = (popupChars[0][0].length + PAGE_SIZE - 1) / PAGE_SIZE;
        }
        int height = 24 * length;

        //BG UI
        int centerY = originY + 160;
        if(length == 1){
            ImageCache.addImage(11, 62, originX + slideOffsets[textBoxPos] + 165, centerY - 14, (byte)6, (byte)0, priority);
            ImageCache.addImage(11, 62, originX + slideOffsets[textBoxPos] + 93, centerY - 14, (byte)6, (byte)0, priority);
            ImageCache.addImage(11, 62, originX + slideOffsets[textBoxPos] + 240, centerY - 14, (byte)6, (byte)1, priority);
        } else{
            ImageCache.addBorderedRect(originX + slideOffsets[textBoxPos], centerY - height / 2, 240, height
                    , ImageCache.colorOf('X'), 0xCC032737, priority);
        }

        //Chars
        int startX = originX + 120 + slideOffsets[textBoxPos];
        int startY = centerY - height / 2 + 14 - fontHeight / 2;
        for(int i = 0; i < popupChars.length; ++i) {
            // A single-line popup is drawn 11 characters per row. Multi-line popups allow 99 per
            // row, so each line stays on one row.
            ImageCache.addCharsOutlined(popupChars[i], startX - 1, startY + fontHeight * i, lineHeight, fontHeight, popupChars.length == 1 ? 11 : 99, (byte)3, priority);
        }

        // the slide stops in the middle until a key is pressed
        if(textBoxPos != 3){
            textBoxPos++;
        }
        // After step 7 the index reaches the table length and the popup closes before it could be
        // read out of range.
        if(textBoxPos == slideOffsets.length){
            overlayMode = OVERLAY_NONE;
        }
    }

    /**
     * The literal string "null" clears the text without opening the overlay. Any other text is
     * wrapped into 11-character lines and starts scrolling from the bottom.
     */
    public static void loadText(String text) {
        if (text.equals("null")) {
            textLines = null;
            return;
        }

        textScroll = 0;
        textLines = wrapText(text, PAGE_SIZE);
        textDone = false;
        // Frames needed to scroll the whole block: each line is 23 pixels and each frame moves 2.
        // For 3 lines that is 3*23/2 = 34 frames.
        textLength = textLines.length * LINE_SPACING / TAP_STEP;
        overlayMode = OVERLAY_TEXT;
    }

    /**
     * Lines start below the bottom of the 220-pixel clip window and move up 2 pixels per frame.
     * The clip is set back to the full screen afterwards, so later overlays are not cut off.
     */
    private void drawText(int originX, int originY, int priority) {
        if (textLines != null) {
            int lines = textLines.length;

            ImageCache.addClipEffect(originX, originY + 50, 240, 220, priority);
            // One line is centred on its own width. Several lines are placed as if every line held
            // a full 11 characters, so they share the same left edge.
            int startX = lines == 1 ? originX + 120 - lineHeight * textLines[0].length() / 2 : originX + 120 - lineHeight * PAGE_SIZE / 2;
            for (int i = 0; i < textLines.length; ++i) {
                ImageCache.addStringEffect(textLines[i], startX, originY + 320 - 50 + 20 + i * LINE_SPACING - textScroll * TAP_STEP, (byte) 1, ImageCache.colorOf('H'), 0xffffff, priority);
            }

            ImageCache.addClipEffect(originX, originY, 240, 320, priority);
            ++textScroll;
            if (textScroll >= textLength) {
                textDone = true;
            }
            // After 115 frames beyond the end the scroll restarts from the bottom. textDone stays
            // true, so the skip prompt remains.
            if (textScroll > textLength + 110 + 5) {
                textScroll = 0;
            }
        }

        if (textDone) {
            ImageCache.addText("跳过", originX + 12, originY + 320 - 10 + fontHeight / 2, (byte) 2, 0xffffff, priority);
        }
    }

    void handleTextKey(int keyCode) {
        switch(keyCode) {
            case KEY_SOFT_LEFT:
                // Only the left soft key closes the text, and only once it has scrolled through.
                if (textDone) overlayMode = OVERLAY_NONE; // End of text, close panel
                break;
            default:
                break;
        }
    }

    //For Slides
    static char slideChars[][]; static int slideEnd; static int slideStart;
    static int slideKind; static int slideSide; static int slideIndex;
    static String captionText;
    /**
     * One page shows up to 12 * 2 = 24 characters before the player must tap to continue.
     */
    static byte slideMaxChars = 12; static byte slideLinesPerTap = 2;

    static {
        slideChars = new char[2][];
    }

    /**
     * Set by handleSlideKey and used once by the next drawSlide, so a tap takes effect on the next
     * paint.
     */
    static boolean slideTap;
    /**
     * The caption "null" means no name is shown. Any other name gets the full-width colon
     * appended. The description is parsed into slideChars and revealed from the start.
     */
    public static void showSlide(int type, int side, int index, String name, String desc, boolean a, boolean b){
        slideKind = type;
        slideSide = side;
        slideIndex = index;
        slideStart = 0;
        slideEnd = 0;
        captionText = name;
        if(!captionText.equals("null")){
            captionText = captionText + "：";
        }

        MenuScreen.parseColorMarkup(desc, slideChars);

        overlayMode = OVERLAY_SLIDE;
    }

    /**
     * Reveals one character per frame up to the end of the current 24-character page. For a
     * 30-character text, the first page shows characters 0 to 23, a tap moves slideStart to 24,
     * and the next tap after character 29 closes the overlay.
     */
    public static void drawSlide(int originX, int originY, int priority) {
        int charLength = slideChars[0].length;

        if (slideTap) {
            slideTap = false;
            // When the text has all been shown, a tap either advances the tutorial, if
            // MenuScreen.tutorialPage is 0 or more, or closes the overlay.
            if(slideEnd >= charLength){
                if (MenuScreen.tutorialPage > -1) {
                    MenuScreen.updateTutorial();
                } else {
                    overlayMode = OVERLAY_NONE;
                }
                return;
            }

            if (slideEnd < slideStart + slideMaxChars * slideLinesPerTap) { // Scroll to end of current scroll display
                slideEnd = Math.min(slideStart + slideMaxChars * slideLinesPerTap, charLength);
            } else {
                // The page was already complete, so the next page starts at the first unshown
                // character.
                slideStart = slideEnd;
            }
        }

        drawIcon(originX, originY, priority);
        drawBar(originX, originY + 320, priority, true);
        int rx = originX + 3;
        int ry = originY + 320;

        drawCaption(rx, ry - 47, priority);

        ImageCache.addCharPiecesSpaced(slideChars, rx, ry - 43, lineHeight, 20, slideStart, slideEnd, slideMaxChars, (byte)0, priority);
        if(slideEnd < Math.min(slideStart + slideMaxChars * slideLinesPerTap, charLength)){
            ++slideEnd;
        }
    }

    /**
     * Only fire advances the slide. Other keys are consumed by handleOverlayKey without effect.
     */
    void handleSlideKey(int keyCode) {
        switch(keyCode) {
            case KEY_FIRE:
                slideTap = true;
                break;
            default:
                break;
        }
    }

    /**
     * Drawn one priority level above the rest of the slide.
     */
    private static void drawCaption(int originX, int originY, int priority){
        if(!captionText.equals("null")){
            ImageCache.addStringEffect(captionText, originX, originY, (byte)2, 0xAF4A00, 0xFFFFB9, priority + 1);
        }
    }

    /**
     * A negative slideKind shows no portrait. Portraits 1 and 2 add a 45-pixel-wide frame cut from
     * beside the body, with its row chosen by slideIndex. Other portraits are drawn whole, with no
     * frame offset.
     */
    private static void drawIcon(int originX, int originY, int priority){
        if(slideKind >= 0) {
            int index = slideKind;
            Image portrait = ImageCache.getImage(5, index);
            if(portrait == null) return;

            // The portrait is mirrored when it is on the left side and drawn unmirrored on the
            // right.
            int flip = slideSide == 0 ? 1 : 0;
            int[] rect;
            int[] frame;
            int[] offset;
            switch(index) {
                case 1:
                    rect = new int[]{0, 0, 149, 174};
                    // For slideIndex 3 this takes the row at (3 - 1) * 45 = 90. Portrait 2 counts
                    // from slideIndex 5 in 37-pixel rows.
                    frame = new int[]{149, (slideIndex - 1) * 45, 45, 45};
                    offset = slideSide == 0 ? new int[]{57, -81} : new int[]{47, -81};
                    break;
                case 2:
                    rect = new int[]{0, 0, 127, 177};
                    frame = new int[]{127, (slideIndex - 5) * 37, 45, 37};
                    offset = slideSide == 0 ? new int[]{35, -82} : new int[]{25, -82};
                    break;
                default:
                    rect = new int[]{0, 0, portrait.getWidth(), portrait.getHeight()};
                    frame = new int[]{0, 0, 0, 1};
                    offset = new int[]{0, 0};
                    break;
            }
            // On the right side the image is shifted so that its body part, the width minus the
            // frame width, ends at the screen edge.
            ImageCache.addImageFromInts(5, index,
                    slideSide == 0 ? originX : originX + 240 - (portrait.getWidth() - frame[2]),
                    originY + 320 - 52, rect, (byte)2, (byte) flip, priority);
            ImageCache.addImageFromInts(5, index,
                    slideSide == 0 ? originX + offset[0] : originX + 240 - (portrait.getWidth() - frame[2]) + offset[0],
                    originY + offset[1] + 320 - 52, frame, (byte)2, (byte) flip, priority);
        }
    }

    /**
     * A translucent 52-pixel strip along the bottom edge, given by originY, with a corner image.
     * The left image is drawn only when isLeft is true.
     */
    private static void drawBar(int originX, int originY, int priority, boolean isLeft){
        ImageCache.addRgbFill(originX, originY - 52, 240, 52, 0x88000000, priority);
        ImageCache.addImage(11, 6, originX + 240, originY, (byte)8, (byte)0, priority);
        if(isLeft){
            ImageCache.addImage(11, 7, originX, originY - 40, (byte)2, (byte)0, priority);
        }
    }

    /**
     * Read by the caller after the overlay closes. -1 means the choice was cancelled.
     */
    static int optionSelected;
    public static final int OPTION_LIMIT = 7;
    static String optionTitle;
    static String[] optionItems;
    static boolean optionCancelable;
    /**
     * Always starts on the first item. If cancelable is false, the right soft key is ignored.
     */
    static void showOptions(String title, String[] items, boolean cancelable){
        optionTitle = title;
        optionItems = items;
        optionSelected = 0;
        optionCancelable = cancelable;
        overlayMode = OVERLAY_OPTIONS;
    }

    /**
     * The box is 7 * 19 + 4 = 137 pixels wide and one font height per item tall, centred on
     * screen. The selected row is highlighted and its text drawn in white.
     */
    public void drawOptions(int originX, int originY, int priority){
        int w = OPTION_LIMIT * lineHeight + 4;
        int h = optionItems.length * fontHeight + 4;
        int rx = originX + (240 - w) / 2;
        int ry = originY + (320 - h) / 2;

        ImageCache.addTiledEffect(11, 72, rx, ry, w, h, true, priority);
        ImageCache.addRect(rx + 2, ry + 2 + optionSelected * fontHeight, w - 4, fontHeight, true, (byte)0, 0x93BC, priority);
        for(int i = 0; i < optionItems.length; i++) {
            ImageCache.addText(optionItems[i], rx + w / 2, ry + 2 + fontHeight / 2 + i * fontHeight, (byte) 4, i == optionSelected ? 0xffffff : 0xFFFFB9, priority);
        }

        // The literal "null" title skips the bottom bar. Any other title is parsed for colour
        // markup and drawn 11 characters per line.
        if(!optionTitle.equals("null")){
            drawBar(originX, originY + 320, priority, true);
            char[][] titleChars = new char[2][];
            MenuScreen.parseColorMarkup(optionTitle, titleChars);
            ImageCache.addCharPieces(titleChars, originX + 2, originY + 320 - 43, lineHeight, 20, 11, (byte)0, priority);
        }
    }

    /**
     * Confirming closes the overlay and leaves the highlighted index in optionSelected. Moving
     * clamps at both ends instead of wrapping.
     */
    private void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
                if (optionCancelable) {
                    overlayMode = OVERLAY_NONE;
                    optionSelected = -1; // Signal : cancel option
                }
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                overlayMode = OVERLAY_NONE;
                break;
            case KEY_DOWN:
                optionSelected = Math.min(optionSelected + 1, optionItems.length - 1);
                break;
            case KEY_UP:
                optionSelected = Math.max(optionSelected - 1, 0);
                break;
            default:
                break;
        }
    }

    static String teamText;
    /**
     * Only team 0 sets text and schedules scene 12. Any other value opens the overlay with empty
     * text.
     */
    static void showTeamChange(int team){
        overlayMode = OVERLAY_TEAM_CHANGE;
        teamText = "";
        switch(team){
            case 0:
                teamText = "队伍变更中";
                GameData.instance.scheduleScene((byte) 12);
                break;
            default:
                break;
        }
    }

    public void drawTeamText(int originX, int originY, int priority){
        int centerX = originX + 120;
        int centerY = originY + 160;
        int widthText = 100; int heightText = 30;

        ImageCache.addText(teamText, centerX, centerY, (byte) 4, 0, priority);
    }

    /**
     * Each call adds 2 to paidAmount, and option 10 adds another 2. Each listed option adds gold,
     * and most show a popup and pick the next state. All options stop EffectPlayer playback.
     */
    static void grantReward(int option){
        paidAmount += 2;
        switch(option){
            case 0:
                BattleScene.expMultiplier = 3;
                GameData.gold += 2000;
                showPopup(new String[]{"三倍经验状态开启", "获得2000金钱", "请尽快保存游戏"});
                setState(STATE_59);
                break;
            case 2:
                showPopup(new String[]{"满状态复活", "获得2000金钱", "请尽快保存游戏"});
                GameData.gold += 2000;
                setState(STATE_BATTLE);
                BattleScene.resetAllUnitsForRound();
                BattleScene.setPhase((byte) 2);
                break;
            case 4:
                GameData.gold += 2000;
                showPopup(new String[]{"御剑飞行购买成功", "9号键开启/取消", "获得2000金钱"});
                Player.needsPurchase = true;
                setState(previousState);
                break;
            case 5:
                showPopup(new String[]{"所有人物等级提升三级", "获得2000金钱", "请尽快保存游戏"});
                for (int i = 0; i < GameData.partyIndices.length; i++)
                {
                    BattleUnit ce = GameData.units[GameData.partyIndices[i]];
                    byte oldLevel = ce.level;
                    // Levels are capped at 70, and talent points grow by the levels actually
                    // gained. A unit at level 69 gains one level and one point.
                    ce.level = (byte) Math.min(oldLevel + 3, 70);
                    ce.talentPoints += ce.level - oldLevel;
                    ce.recalcStats();
                    ce.saveStats();
                }

                GameData.gold += 2000;
                setState(previousState);
                break;
            case 6:
                GameData.gold += 20000;
                showPopup(new String[]{"获得20000金钱", "请尽快保存游戏"});
                setState(previousState);
                break;
            case 8:
                showPopup(new String[]{"获得2000金钱", "请尽快保存游戏"});
                setState(previousState);
                GameData.gold += 2000;
                BattleScene.prepareAction();
                BattleScene.setPhase((byte) 14);
                break;
            case 10:
                paidAmount += 2;
                GameData.gold += 2000;
                setState(STATE_MAP);
                break;
            case 40:
                GameData.gold += 2000;
                for (int i = 0; i < GameData.partyIndices.length; i++) {
                    GameData.units[GameData.partyIndices[i]].talentPoints += 10;
                }
                showPopup(new String[]{"获得10点天赋", "获得2000金钱", "请尽快保存游戏"});
                setState(previousState);
                break;
            default:
                break;
        }
        EffectPlayer.stopAll();
    }

    /**
     * Most options return to previousState. Option 2 resumes battle at phase 8, option 8 at phase
     * 2, option 10 goes to the map, and option 6 coming from state 24 goes to the transition.
     */
    static void handleAfterPurchase(int option) {
        switch(option){
            case 2: {
                setState(STATE_BATTLE);
                BattleScene.setPhase((byte) 8);
                break;
            }
            case 6: {
                if (previousState == STATE_24) {
                   setState(STATE_TRANSITION);
                   break;
                }
                setState(previousState);
                break;
            }
            case 8: {
                BattleScene.setPhase((byte) 2);
                setState(STATE_BATTLE);
                break;
            }
            case 10: {
                setState(STATE_MAP);
                break;
            }
            default: {
                setState(previousState);
                break;
            }
        }
    }

    //Lifecycle Management
    byte savedState;
    /**
     * Called when the canvas is shown again. It pauses unless the game is in a startup state (0 or
     * below), already paused, or in state 99.
     */
    public void showNotify() {
        boolean pause = true;
        if (currentState <= 0 || currentState == STATE_10 || currentState == STATE_99) pause = false;

        if (pause) {
            savedState = currentState;
            // Assigned directly, not through setState, so frameCounter and previousState keep
            // their values and handlePauseKey can restore the state as it was.
            currentState = STATE_10;
            AppLifecycle.pause();
        }
        // State 99 resumes playback at once.
        if(currentState == STATE_99){
            AppLifecycle.resume();
        }
        this.repaint();
    }

    /**
     * Pauses playback whenever the canvas is hidden, whatever the state. The game state itself is
     * switched to the pause screen only by the next showNotify.
     */
    public void hideNotify() {
        AppLifecycle.pause();
        this.repaint();
    }

    /**
     * Draws straight to the Graphics object instead of through ImageCache. The text switches to
     * red on every third tick.
     */
    void drawPauseScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(tickCounter % 3 == 0 ? 0xFF0000 : 0xFFFFFF);
        g.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按右软键返回", 120, 180, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Only the right soft key resumes. It restores the saved state directly and clears fireHeld,
     * so a fire press is not carried over.
     */
    void handlePauseKey(int keyCode) {
        if (keyCode == KEY_SOFT_RIGHT) {
            currentState = savedState;
            AppLifecycle.resume();
            fireHeld = false;
        }
    }

    /**
     * gameTitles and gameDescriptions are indexed together by frameCounter, so both must have at
     * least as many entries as gameTitles.
     */
    static String gameTitles[];
    static String gameDescriptions[];

    /**
     * frameCounter is the page shown. animTimer fills a red bar two pixels per frame, and when it
     * passes 50 the page moves on, wrapping to page 0 after the last.
     */
    public void drawPromotionPage(Graphics g, int originX, int originY){
        // draw background
        clearScreen(g, 0);
        ImageCache.addImage(7, frameCounter + 3, originX + 32, originY + 30, (byte)0, (byte)0, 1);

        // Draw title
        ImageCache.addText(gameTitles[frameCounter], originX + 120, originY + 90, (byte) 3, 0xffffff, 1);

        // Draw description
        String[] lines = wrapText(gameDescriptions[frameCounter], 10);
        for (int i = 0; i < lines.length; i++) {
            ImageCache.addText(lines[i], originX + 120, originY + 110 + i * 20, (byte) 3, 0xffffff, 1);
        }
        ImageCache.addImage(7, 2, originX + 40, originY + 30 + 165 + 10, (byte)0, (byte)0, 1);
        // Draw progress bar
        ImageCache.addImage(7, 1, originX + 67, originY + 255, (byte)0, (byte)0, 1);
        // The bar reaches 100 pixels at animTimer 50, the last value before the page advances.
        ImageCache.addRect(originX + 70, originY + 258, animTimer * 2, 3, true, (byte)0, 0xff0000, 1);

       // Draw arrows
       ImageCache.addImage(7, 0, originX + 3 + (tickCounter % 4 < 2 ? 0 : -1), originY + 220, (byte)0, (byte)0, 1);
       ImageCache.addImage(7, 0, originX + 240 - 18 + (tickCounter % 4 < 2 ? 0 : 1), originY + 220, (byte)0, (byte)1, 1);

        // advance to the next page automatically
        if (++animTimer > 50) {
            animTimer = 0;
            frameCounter = frameCounter == gameTitles.length - 1 ? 0 : frameCounter + 1;
        }

        drawCommands(null, "免费下载", "返回菜单", 1);
    }

    /**
     * Left and right change pages with wrap-around and restart the page timer. The left soft key
     * passes the current page index to GMIDlet.shell.select.
     */
    void handlePromotionKey(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
                gameState.changeState((byte) 3, STATE_MAIN_MENU);
                break;
            case KEY_SOFT_LEFT:
                GMIDlet.shell.select(frameCounter);
                break;
            case KEY_RIGHT:
                animTimer = 0;
                frameCounter = frameCounter == gameTitles.length - 1 ? 0 : frameCounter + 1;
                break;
            case KEY_LEFT:
                animTimer = 0;
                frameCounter = frameCounter == 0 ? gameTitles.length - 1 : frameCounter - 1;
                break;
            default:
                break;
        }
    }

    /**
     * Counts frames on the current promotion page. Its range stays within 0 to 51, well inside a
     * byte.
     */
    byte animTimer;
    /**
     * Increased by grantReward and shown on the win screen.
     */
    static int paidAmount = 0;

    /**
     * Turns touches into key presses for five fixed rectangles, with the edges included. These
     * rectangles do not overlap, so one touch sends at most one key.
     */
    public void pointerPressed(int x, int y) {
       for (int i = 0; i < touchRegions.length; i++) {
          if (x >= touchRegions[i][0] && x <= touchRegions[i][0] + touchRegions[i][2] &&
                  y >= touchRegions[i][1] && y <= touchRegions[i][1] + touchRegions[i][3]) {
             // Inside region i
             switch (i) {
                // The codes go through keyPressed and normalizeKey like physical keys. The number
                // keys 3 and 0 and the pound key pass through normalizeKey unchanged.
                case 0: this.keyPressed(Canvas.KEY_NUM3); break;
                case 1: this.keyPressed(Canvas.KEY_NUM0); break;
                case 2: this.keyPressed(KEY_SOFT_LEFT); break;
                case 3: this.keyPressed(KEY_SOFT_RIGHT); break;
                case 4: this.keyPressed(Canvas.KEY_POUND); break;
                default: break;
             }
          }
       }
    }

    // {x, y, width, height}
    private int[][] touchRegions = {
            {123, 7, 42, 15},
            {19, 8, 50, 14},
            {0, 270, 50, 50},
            {190, 270, 50, 50},
            {100, 280, 40, 40}
    };
}
