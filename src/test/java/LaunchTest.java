import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends GameHarness {
    @Test
    public void logosThenTitleThenSoundChoiceLeadsToMainMenu() throws Exception {
        start();
        toMainMenu();
        assertEquals(48, AppLifecycle.volume);
    }
}
