/*
 * Runs the MIDlet on its own loop, picks the last menu item and checks that the MIDlet is gone and
 * the frame counter has stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void lastMenuItemEndsTheLoopAndTheMIDlet() throws Exception
    {
        // The loop keeps running only if this is the first start in the JVM.
        Phone.start(true);
        Phone.waitFor(() -> {
            if(Phone.screen()<0)
                Phone.press(53);
            return Phone.screen()==0&&(int)Phone.get("introFrames")>=10;
        });
        for(int i=0;i<5;i++)
            Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof numen));
        int frames=GameScreen.frameCounter;
        // A counter still moving after 300 ms would mean the loop outlived the MIDlet.
        Thread.sleep(300);
        assertEquals(frames,GameScreen.frameCounter);
    }
}
