import static org.junit.Assert.*;

import billing.SmsBilling;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The map, flying (paid), pause/resume, game over, game cleared and back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest extends GameHarness {
    /**
     * Number keys report their character codes: '7' is 55, '9' is 57, '0' is 48.
     */
    static final int KEY_7 = 55, KEY_9 = 57, KEY_0 = 48;

    /** Through the village's south door to the mountain path (scene 2). */
    static void toMountain() throws Exception {
        // Going to (6, 18) first makes the last tap onto the door cell (7, 18) a single RIGHT
        // along row 18.
        walkTo(6, 18);
        walkTo(7, 18);
        // Stepping DOWN from the door cell changes the scene.
        step(DOWN);
        waitFor(() -> GameData.nextScene == 2 && MainCanvas.currentState == 8, 300);
        free();
    }

    @Test
    public void a_walkCollideTalkChestDoorsMarkerHome() throws Exception {
        newGame();
        walkTo(1, 10);
        step(LEFT);
        // 16 is column 1, so the LEFT tap did not move the hero.
        assertEquals(16, hero().posX);                  // the wall stops the hero
        walkTo(3, 9);
        step(UP);
        // 160 is still row 9: the smith blocks the step. Facing 0 is the direction the UP key
        // turned the hero.
        assertEquals(9 * 16 + 16, hero().posY);         // so does the smith at (3,8)
        assertEquals(0, hero().facing);
        walkTo(6, 4);
        walkTo(3, 4);
        step(UP);                                       // face the elder, talk
        press(FIRE);
        waitFor(() -> MainCanvas.overlayMode == 2, 20);
        free();
        assertEquals(3, GameData.partyIndices.length);
        assertEquals(2, GameData.targetStage);          // the quest marker points at the mountain path
        assertEquals(0, GameData.stageDelay);
        walkTo(7, 4);
        walkTo(7, 3);
        step(UP);                                       // the chest, twice
        press(FIRE);
        free();
        assertEquals(200, GameData.gold);
        press(FIRE);
        free();
        // Opening the chest a second time gives nothing: gold stays at 200.
        assertEquals(200, GameData.gold);
        walkTo(6, 3);
        toMountain();
        assertEquals(2, GameData.mapView.stage);
        assertEquals(112, hero().posX);
        // 112, 32 is cell (7, 1) on the mountain path.
        assertEquals(32, hero().posY);
        step(UP);                                       // the north door leads back
        waitFor(() -> GameData.nextScene == 1 && MainCanvas.currentState == 8, 300);
        // 304 is row 18, the village's door cell.
        assertEquals(304, hero().posY);
        walkTo(7, 17);
        press(KEY_7);                                   // home and back to the same cell
        waitFor(() -> GameData.nextScene == 50 && MainCanvas.currentState == 8, 300);
        // The home scene places the hero at posX 224, column 14.
        assertEquals(224, hero().posX);
        step(LEFT);
        press(KEY_7);
        waitFor(() -> GameData.nextScene == 1 && MainCanvas.currentState == 8, 300);
        assertEquals(112, hero().posX);
        // The hero returns to (7, 17), where KEY_7 was pressed, even though it stepped left at
        // home.
        assertEquals(18 * 16, hero().posY);
    }

    @Test
    public void b_flyingLockedUntilPaid() throws Exception {
        press(KEY_9);
        frames(6);
        assertFalse(GameData.flyingMode);
        assertEquals(1, MainCanvas.overlayMode);        // "buy it in the shop"
        free();
        buyFlying();                                    // unpaid: refused
        // Flag 3 stays set after the refused purchase; the paid one clears it (checked below).
        assertTrue(EffectPlayer.isEnabled(3));
        press(KEY_9);
        frames(6);
        assertFalse(GameData.flyingMode);
        free();
        // The finally restores unpaid billing even if buyFlying fails, so later tests start
        // unpaid.
        SmsBilling.setPaid(true);
        try {
            buyFlying();
        } finally {
            SmsBilling.setPaid(false);
        }
        assertFalse(EffectPlayer.isEnabled(3));
        press(KEY_9);
        waitFor(() -> GameData.flyingMode, 40);
        // Sprite 21 is shown while flying and sprite 0 again after landing.
        assertEquals(21, hero().spriteType);
        walkTo(3, 13);
        walkTo(3, 11);                                  // flies over the wall at (3,12)
        // posY 192 is row 11, reached straight across the wall in row 12.
        assertEquals(12 * 16, hero().posY);
        press(KEY_9);
        waitFor(() -> !GameData.flyingMode, 40);
        assertEquals(0, hero().spriteType);
    }

    /** System menu, item 5 (flying), confirm the purchase, back to the map. */
    static void buyFlying() throws Exception {
        press(RSK);
        waitState(59, 30);
        // Five DOWNs from item 0 reach item 5.
        for (int i = 0; i < 5; i++) press(DOWN);
        press(FIRE);
        waitState(99, 10);
        press(FIRE);
        waitState(59, 10);
        // Bounded, so a message that never closes ends the loop after 30 presses.
        for (int i = 0; i < 30 && MainCanvas.overlayMode != 0; i++) press(FIRE); // "bought"
        press(RSK);
        waitState(8, 30);
        free();
    }

    @Test
    public void c_pauseAndResume() throws Exception {
        int x = hero().posX;
        // Pause then start leaves the game in state 10. LEFT and FIRE there must neither leave
        // that state nor move the hero.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        waitState(10, 10);
        press(LEFT, FIRE);
        assertEquals(10, MainCanvas.currentState);
        press(RSK);
        waitState(8, 10);
        assertEquals(x, hero().posX);
        step(LEFT);
        assertEquals(x - 16, hero().posX);
    }

    /** Deck kind 36 is skipped and the chest after it still drawn; markers free their image once none uses it. */
    @Test
    public void ca_hiddenDeckKindAndSharedMarkerImage() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();      // the map is not drawn while paused
        MIDletBridge.getMIDletAccess().startApp();
        waitState(10, 10);
        short[][] types = TileMapView.entityTypes, deck = TileMapView.entityTable, more = new short[37][];
        // Rows past the real table get a 16×16 entry, so kind 36 exists in the table.
        for (int i = 0; i < 37; i++) more[i] = i < types.length ? types[i] : new short[] {(short) (100 + i), 0, 0, 0, 0, 16, 16};
        TileMapView.entityTypes = more;
        // A first entry is placed ahead of the two real ones. The chest after it must still be
        // drawn.
        TileMapView.entityTable = new short[][] {{136, 0, 16, 0}, deck[0], deck[1]};
        ImageCache.loadImageIndex(1, 3);
        TileMapView.addMarker(3, 0, 0, 0, 1);
        TileMapView.addMarker(3, 0, 0, 0, 2);
        TileMapView.addMarker(3, 0, 0, 0, 2);
        // The image loaded for 1, 3 stays loaded while any marker still shows it. Tags 1 and 2
        // each hold markers.
        TileMapView.removeMarkers(1);
        assertNotNull(ImageCache.getImage(1, 3));       // tag 2 still shows it
        // Removing a tag that no marker has must leave the image loaded.
        TileMapView.removeMarkers(9);                   // no marker has tag 9
        TileMapView.removeMarkers(2);
        // Only after the last tag-2 marker goes is the image released.
        assertNull(ImageCache.getImage(1, 3));
        press(RSK);
        waitState(8, 10);
        frames(3);
        try {
            java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
            int[] pixels = screen.getRGB(0, 0, 240, 320, null, 0, 240);
            // Only the low 24 bits are compared, so the pixel's alpha does not matter.
            assertTrue("the chest is drawn", java.util.Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xffffff) == 0xa06020));
        } finally {
            // The real tables are put back even if the assert fails, because later tests draw the
            // same map.
            TileMapView.entityTypes = types;
            TileMapView.entityTable = deck;
        }
    }

    @Test
    public void d_returnToTitleFromSystemMenu() throws Exception {
        press(RSK);
        waitState(59, 30);
        // Eight DOWNs from item 0 reach item 8.
        for (int i = 0; i < 8; i++) press(DOWN);
        press(FIRE);
        waitState(18, 10);
        press(FIRE);
        waitState(2, 100);
        assertNotNull(ImageCache.getImage(10, 21));     // the start frames stay loaded
    }

    @Test
    public void e_gameCleared() throws Exception {
        // The title's animation is waited out, as toMainMenu does, before FIRE starts the game.
        frames(110);
        press(FIRE);
        skipIntro();
        walkTo(6, 4);
        walkTo(3, 4);
        step(UP);
        press(FIRE);                                    // the quest
        free();
        Config.setVariable("bandit", "1");              // as after the bandit's defeat
        press(FIRE);
        waitState(99, 100);                             // the full-game activation, refused unpaid
        assertEquals(0, EffectPlayer.point);
        press(FIRE);
        assertTrue(EffectPlayer.isEnabled(0));
        untilState(16);                                 // the summary, then the title
        waitState(2, 100);
    }

    @Test
    public void f_gameOver() throws Exception {
        frames(110);
        press(FIRE);
        skipIntro();
        walkTo(6, 10);
        toMountain();
        walkTo(12, 1);
        step(DOWN);                                     // the demon: a fight the party loses
        press(FIRE);
        untilState(71);
        // Bounded at 100 rounds. It stops once the battle reaches phase 2 with no overlay open.
        for (int i = 0; i < 100 && (BattleScene.phase != 2 || MainCanvas.overlayMode != 0); i++) {
            if (MainCanvas.overlayMode != 0) press(FIRE); // the battle tutorial
            frames(2);
        }
        press(KEY_0);                                   // auto battle
        assertTrue(BattleScene.autoBattle);
        waitState(99, 600);                             // the revive offer, unpaid
        press(FIRE);
        waitFor(() -> BattleScene.phase == 8, 50);
        press(FIRE);
        waitState(9, 100);
        press(FIRE);
        waitState(2, 100);
    }

    /** Presses FIRE through dialogs and slides until the state is reached and no overlay is open. */
    static void untilState(int state) throws Exception {
        for (int i = 0; i < 100 && (MainCanvas.currentState != state || MainCanvas.overlayMode != 0); i++) {
            if (MainCanvas.overlayMode != 0) press(FIRE);
            frames(2);
        }
        assertEquals(state, MainCanvas.currentState);
    }
}
