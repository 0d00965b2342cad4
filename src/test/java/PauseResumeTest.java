import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** pauseApp and startApp, with the MIDlet's own game loop running. */
public class PauseResumeTest
{
    @Test
    public void pauseStopsTheLoopAndOpensThePauseMenuInTheGameAndResumeRunsOneLoop() throws Exception
    {
        Phone.start(true);
        MIDletAccess access=MIDletBridge.getMIDletAccess(Phone.midlet);
        Phone.waitFor(() -> {
            if(Phone.screen()<0)
                Phone.press(53);
            return Phone.screen()==0;
        });
        access.pauseApp();
        int frames=GameScreen.frameCounter;
        Thread.sleep(400);
        assertTrue(GameScreen.frameCounter-frames<=1);    // at most the update under way
        access.startApp();
        Phone.waitFor(() -> GameScreen.frameCounter>frames+5);
        Phone.waitFor(() -> (int)Phone.get("introFrames")>=10);
        Phone.press(-5);
        assertEquals(1,Phone.screen());
        access.pauseApp();
        assertTrue((boolean)Phone.get("pauseOpen"));
        int paused=GameScreen.frameCounter;
        Thread.sleep(400);
        assertTrue(GameScreen.frameCounter-paused<=1);    // the loop stops in the game too
        access.startApp();
        int resumed=GameScreen.frameCounter;
        Thread.sleep(2000);
        int updates=GameScreen.frameCounter-resumed;
        assertTrue(updates>10&&updates<=25);            // one loop again: about 10 updates a second
        assertTrue((boolean)Phone.get("pauseOpen"));
    }
}
