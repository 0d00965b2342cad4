import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** pauseApp and startApp, with the MIDlet's own game loop running. */
public class PauseResumeTest
{
    @Test
    public void pauseStopsTheLoopOffTheGameAndOpensThePauseMenuInIt() throws Exception
    {
        Phone.start(true);
        MIDletAccess access=MIDletBridge.getMIDletAccess(Phone.midlet);
        Phone.waitFor(() -> {
            if(Phone.screen()<0)
                Phone.press(53);
            return Phone.screen()==0;
        });
        access.pauseApp();
        int frames=GameScreen.fpsCounter;
        Thread.sleep(400);
        assertTrue(GameScreen.fpsCounter-frames<=1);    // at most the update under way
        access.startApp();
        Phone.waitFor(() -> GameScreen.fpsCounter>frames+5);
        Phone.waitFor(() -> (int)Phone.get("introFrames")>=10);
        Phone.press(-5);
        assertEquals(1,Phone.screen());
        access.pauseApp();
        assertTrue((boolean)Phone.get("pauseOpen"));
        int now=GameScreen.fpsCounter;
        Phone.waitFor(() -> GameScreen.fpsCounter>now+3);   // the loop runs on under the menu
    }
}
