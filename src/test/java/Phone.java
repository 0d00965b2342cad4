import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;

/**
 * Starts the MIDlet numen in MicroEmulator without a window, once per test JVM, and plays it
 * through the GameScreen it put on its Display. The emulator runs without --quit, so a MIDlet
 * that ends does not end the JVM.
 */
class Phone
{
    static MIDlet midlet;
    static GameScreen game;

    /** Starts the emulator; with its game loop left running, or stopped for frame-by-frame play. */
    static GameScreen start(boolean keepLoop) throws Exception
    {
        if(game==null)
        {
            Headless.main(new String[] {"--rms","memory","--appclassloader","system","numen"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof numen&&GameScreen.frameCounter>0);
            midlet=MIDletBridge.getCurrentMIDlet();
            waitFor(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent()!=null);
            game=(GameScreen)MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
            if(!keepLoop)
            {
                // pauseApp off the game screen ends the loop; the test then runs each frame.
                MIDletBridge.getMIDletAccess(midlet).pauseApp();
                int seen;
                do
                {
                    seen=GameScreen.frameCounter;
                    Thread.sleep(250);
                }
                while(seen!=GameScreen.frameCounter);
            }
        }
        return game;
    }

    /** From wherever the last test left it, back to the main menu with the intro painted. */
    static GameScreen menu() throws Exception
    {
        start(false);
        // The first time through: past the logo and the splash, then loading.
        while(screen()<0||screen()==7)
        {
            press(53);
            frames(1);
        }
        set("pauseOpen",false);
        game.setScreen(0);
        set("introFrames",10);
        GameScreen.heldKeys=0;
        frames(1);
        return game;
    }

    /** Starts a new game from the menu's first item and lets the player land. */
    static GameScreen newGame() throws Exception
    {
        menu();
        press(-5);
        frames(12);
        return game;
    }

    /** Puts the player at x, y; the camera follows on the next frame. */
    static void place(int x,int y) throws Exception
    {
        set("playerX",x);
        set("playerY",y);
        set("velocityY",0);
        frames(1);
    }

    static java.util.Vector<int[]> list(String name) throws Exception
    {
        return get(name);
    }

    static void frames(int count)
    {
        for(int i=0;i<count;i++)
            game.updateFrame();
    }

    static void press(int keyCode)
    {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    static void hold(int keyCode,int count)
    {
        game.keyPressed(keyCode);
        frames(count);
        game.keyReleased(keyCode);
    }

    /** One swing of the punch from standing: the hit lands on the fifth update. */
    static void punch() throws Exception
    {
        while(((int)get("stateFlags")&0xF00)!=0)
            frames(1);
        hold(53,1);
        frames(4);
    }

    /** The types of the running effects and level objects. */
    static java.util.List<Integer> objectTypes() throws Exception
    {
        java.util.List<Integer> types=new java.util.ArrayList<Integer>();
        for(int[]object:list("objects"))
            types.add(object[0]);
        return types;
    }

    static int screen() throws Exception
    {
        return get("screenId");
    }

    /** The colour the emulator's screen shows at x, y. */
    static int pixel(int x,int y) throws Exception
    {
        Field context=org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        MutableImage image=((org.microemu.EmulatorContext)context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
        int[]rgb=new int[1];
        image.getRGB(rgb,0,1,x,y,1,1);
        return rgb[0]&0xFFFFFF;
    }

    /** The eight scores in the record store's "highmark" record. */
    static int[] highmarks() throws Exception
    {
        RecordStore store=RecordStore.openRecordStore("highmark",true);
        int[]scores=new int[8];
        if(store.getNumRecords()>0)
        {
            java.io.DataInputStream in=new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
            for(int i=0;i<8;i++)
                scores[i]=in.readInt();
        }
        store.closeRecordStore();
        return scores;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) throws Exception
    {
        return (T)field(name).get(game);
    }

    static void set(String name,Object value) throws Exception
    {
        field(name).set(game,value);
    }

    private static Field field(String name) throws Exception
    {
        Field field=GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception
    {
        long end=System.currentTimeMillis()+20000;
        while(!check.ok())
        {
            if(System.currentTimeMillis()>end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
