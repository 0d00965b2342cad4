/*
 * MIDlet entry point that shows a GameScreen and, on each startApp call, runs its game loop on a
 * new thread, ending the MIDlet when the loop returns true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class numen extends MIDlet implements Runnable
{
        private static GameScreen canvas;
    
        public numen( ) 
        {
        canvas = new GameScreen( );
        Display.getDisplay( this ).setCurrent( canvas );
        }
        
    public void destroyApp(boolean unconditional) 
    {
        canvas.signalExit();
    }

    public void pauseApp()
    {
        canvas.pauseGame();

        notifyPaused();
    }

    public void run( )
    {
        // A false result only ends this thread and leaves the MIDlet alive.
        if ( canvas.runGameLoop() )
            notifyDestroyed();
    }

    public void startApp()
    {
        (new Thread( this )).start();
    }
}
