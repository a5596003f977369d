package harness;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.GameServer;
import unnamed.BaseScreen;
import unnamed.ChoiceScreen;
import unnamed.ConnectingScreen;
import unnamed.MainCanvas;
import unnamed.MainScreen;
import unnamed.MenuScreen;

/** Smoke test of the harness: the client starts headless and reaches one of its first screens. */
public class StartTest {
    private Phone phone;

    @Before
    public void startServer() throws Exception {
        GameServer.start(GameServer.setupPort());
    }

    @After
    public void stopAll() {
        if (phone != null) {
            phone.close();
        }
        GameServer.stop();
    }

    @Test
    public void clientStartsAndShowsAFirstScreen() throws InterruptedException {
        phone = Phone.start();
        assertNotNull(MainCanvas.instance);
        BaseScreen s = phone.screen();
        long end = System.currentTimeMillis() + 10000;
        while (!isFirstScreen(s) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            s = phone.screen();
        }
        assertTrue("first screen: " + s, isFirstScreen(s));
    }

    private static boolean isFirstScreen(BaseScreen s) {
        return s instanceof ChoiceScreen || s instanceof ConnectingScreen || s instanceof MainScreen
                || s instanceof MenuScreen;
    }
}
