import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Launch (sound off), new game and the tutorial slides (talent, forge, battle). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest extends GameHarness {
    /**
     * MIDP reports the '*' key as its character code, 42.
     */
    static final int STAR = 42;

    /** Presses FIRE through the open slides (overlay 2) until they close. */
    static int readSlides() throws Exception {
        int slides = 0;
        while (MainCanvas.overlayMode == 2 && slides++ < 60) press(FIRE);
        assertEquals(0, MainCanvas.overlayMode);
        return slides;
    }

    @Test
    public void a_logosTitleSoundOff() throws Exception {
        // Tests run in name order on one running game. Only this first test starts it, and each
        // later one begins where the previous one stopped.
        start();
        assertEquals(-3, MainCanvas.previousState);    // the title follows the second logo
        press(RSK);                                     // "no" to sound
        waitState(2, 600);
        assertEquals(0, AppLifecycle.volume);
        frames(110);
    }

    @Test
    public void aa_drawingRules() throws Exception {
        assertEquals(20000, ImageCache.sqrtLong(40000)); // 100 * the square root
        // Asking for 6 lines from index 16 returns 5, so the slice stops at the array's end.
        String[] tail = ImageCache.sliceArray(MenuScreen.helpTextLines, 16, 6);
        assertEquals(5, tail.length);                   // the help's last lines, its last one too
        assertEquals("祝您游戏愉快！", tail[4]);
        // With these out-of-range arguments the only requirement is that the call returns without
        // throwing.
        ImageCache.drawImageRegion(Image.createImage(240, 320).getGraphics(), 8000, 0, 160, 0, 0, 20, 20, ImageCache.ANCHOR_VCENTER_LEFT, 0);
    }

    @Test
    public void b_newGameIntroFirstMap() throws Exception {
        press(FIRE);
        waitFor(() -> MainCanvas.overlayMode == 3, 1500); // the intro text rises over stage 0
        assertEquals(0, GameData.mapView.stage);
        skipIntro();
        assertEquals(1, GameData.nextScene);
        assertTrue(GameData.mapView.active);            // the map's name was shown
        int[] drawn = new int[1];                       // centred on its line, as drawText centres it
        // callSerially runs the draw on the display thread, beside the game's own painting, and
        // the result comes back through the array.
        Display.getDisplay(GMIDlet.instance).callSerially(() -> {
            TileMapView map = GameData.mapView;
            int y = 14 + map.offsets[map.charIndex];
            map.drawText(TileMapView.scrollX, TileMapView.scrollY);
            // Only setColor and drawString are overridden; only drawString's y is recorded.
            ImageCache.flushEffects(new Graphics() {
                public void setColor(int color) {
                }

                public void drawString(String text, int x, int textY, int anchor) {
                    // Offset of the drawn y from the top of the line. Centred text gives
                    // fontHeight / 2.
                    drawn[0] = textY - y;
                }
            });
        });
        // 0 means nothing has been drawn yet, so an offset of exactly 0 would time out here
        // instead of failing the assert.
        waitFor(() -> drawn[0] != 0, 20);
        assertEquals(MainCanvas.fontHeight / 2, drawn[0]);
        // 112, 176 is cell (7, 10) by walkTo's pixel rule.
        assertEquals(112, hero().posX);
        assertEquals(176, hero().posY);
    }

    @Test
    public void c_tutorialSlides() throws Exception {
        waitFor(() -> Config.featureFlags[13] == 1, 50); // the global script opens the talents
        press(LSK);                                     // talents: menu, tab 4, first member, '*'
        waitState(3, 200);
        while (MenuScreen.menuPage != 3) press(RIGHT);
        press(FIRE, FIRE);
        waitState(64, 10);
        press(STAR);
        waitState(81, 10);
        // Needs at least one FIRE per slide of the first tutorial.
        assertTrue(readSlides() >= MenuScreen.tutorialTexts[0].length);
        press(RSK);
        waitState(8, 200);
        walkTo(3, 9);                                   // the smith, then '*' on the forge screen
        press(UP, FIRE);
        // Clears the smith's talk before the forge screen. The slide count is not checked here.
        readSlides();
        waitState(79, 20);
        press(STAR);
        assertTrue(readSlides() >= MenuScreen.tutorialTexts[1].length);
        assertEquals(79, MainCanvas.currentState);
        press(RSK);
        waitState(8, 20);
        walkTo(7, 18);                                  // through the door, then the bandit: first battle turn
        step(DOWN);
        waitFor(() -> GameData.nextScene == 2 && MainCanvas.currentState == 8, 300);
        walkTo(7, 8);
        press(DOWN, FIRE);
        readSlides();
        waitState(71, 300);
        waitFor(() -> MainCanvas.overlayMode == 2, 300);
        assertEquals(2, MenuScreen.tutorialId);
        assertTrue(readSlides() >= MenuScreen.tutorialTexts[2].length);
    }
}
