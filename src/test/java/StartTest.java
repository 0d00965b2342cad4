/*
 * With the loop stopped, checks the screens before the menu: the logo is screen -10, key 53 moves
 * to the splash at -9, 53 again starts loading at screen 7, and one update finishes loading and
 * shows the menu. The -10 start is seen only if this is the JVM's first start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void keysSkipLogoAndSplashThenLoadingReachesTheMenu() throws Exception
    {
        GameScreen game=Phone.start(false);
        assertEquals(-10,Phone.screen());
        game.repaint();
        game.serviceRepaints();
        assertEquals(0x2060c0,Phone.pixel(88,104));    // the logo
        Phone.press(53);
        game.serviceRepaints();
        assertEquals(-9,Phone.screen());
        assertEquals(0xc04020,Phone.pixel(88,104));    // the splash
        Phone.press(53);
        assertEquals(7,Phone.screen());
        Phone.frames(1);
        // One update takes loadProgress to 208 and switches the screen to 0.
        assertEquals(208,(int)Phone.get("loadProgress"));
        assertEquals(0,Phone.screen());
        Phone.frames(1);
        assertEquals(0xa08040,Phone.pixel(20,150));    // the intro art over the menu background
    }
}
