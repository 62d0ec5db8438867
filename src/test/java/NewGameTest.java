import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameHarness {
    @Test
    public void newGameReachesTheFirstMap() throws Exception {
        newGame();
        assertEquals(1, GameData.nextScene);
    }
}
