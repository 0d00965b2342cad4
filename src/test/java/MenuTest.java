/*
 * Each test reaches the main menu through Phone.menu, or through openItem, which moves the cursor
 * down and selects an item. Key presses then move the title selection, toggle settings, scroll
 * help or leave a screen, and screenId and GameScreen fields show the result. The high-score test
 * seeds the in-memory "highmark" record before a game so the saved list is known.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu and the screens it opens. */
public class MenuTest
{
    @Test
    public void menuWaitsForTheIntroThenMovesAndOpensItems() throws Exception
    {
        Phone.menu();
        // Phone.menu left introFrames at 10; setting it back to 0 makes the menu ignore the next
        // key until ten updates pass.
        Phone.set("introFrames",0);
        Phone.press(-2);
        assertEquals(0,(int)Phone.get("titleSelection"));
        Phone.frames(10);
        Phone.press(-2);
        // 56 moves down as -2 does, since both map to the same held-key bit in the table below.
        Phone.press(56);
        assertEquals(2,(int)Phone.get("titleSelection"));
        Phone.frames(1);
        assertEquals(0x802020,Phone.pixel(46,21+60+7));   // the cursor's left end under the third item, clear of its text
        // 50 moves the selection back up to item 1, and -6 opens it as screen 6.
        Phone.press(50);
        Phone.press(-6);
        assertEquals(6,Phone.screen());
    }

    @Test
    public void settingsToggleSoundAndOnlySelectKeepsIt() throws Exception
    {
        openItem(1);
        // -3 turns soundEnabled off, and leaving with -7 drops the change and brings it back on.
        Phone.press(-3);
        assertFalse((boolean)Phone.get("soundEnabled"));
        Phone.press(-7);
        assertTrue((boolean)Phone.get("soundEnabled"));
        assertTrue((boolean)Phone.get("soundOn"));
        openItem(1);
        // 54 maps to the same bit as -4 and toggles the setting; -6 keeps the change, so soundOn
        // ends false.
        Phone.press(54);
        Phone.press(-6);
        assertEquals(0,Phone.screen());
        assertFalse((boolean)Phone.get("soundOn"));
        openItem(1);
        Phone.press(-4);
        Phone.press(-5);
        assertTrue((boolean)Phone.get("soundOn"));
    }

    @Test
    public void helpScrollsWithinItsLinesAndBackReturns() throws Exception
    {
        openItem(2);
        assertEquals(2,Phone.screen());
        // Five updates of -2 stop helpScroll at 2, the lowest position the help lines allow.
        Phone.hold(-2,5);
        assertEquals(2,(int)Phone.get("helpScroll"));
        Phone.hold(-1,1);
        assertEquals(1,(int)Phone.get("helpScroll"));
        Phone.press(-7);
        assertEquals(0,Phone.screen());
    }

    @Test
    public void highScoresShowTheEightBestInOrder() throws Exception
    {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        // Eight ints make up the 32 bytes of the record.
        for(int score:new int[] {900,500,100,0,0,0,0,0})
            out.writeInt(score);
        RecordStore store=RecordStore.openRecordStore("highmark",true);
        // The store lives in memory for the whole JVM, so an earlier test may have made record 1
        // already; it is then overwritten instead of added.
        if(store.getNumRecords()==0)
            store.addRecord(bytes.toByteArray(),0,32);
        else
            store.setRecord(1,bytes.toByteArray(),0,32);
        store.closeRecordStore();
        Phone.newGame();
        Phone.set("score",700);
        // Pause, move down two items and take the third with -6, which saves the score of 700
        // before returning to the menu.
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-6);
        Phone.frames(2);
        openItem(3);
        assertEquals(5,Phone.screen());
        // 700 goes in between 900 and 500, and the last of the five zeros drops off to keep eight
        // entries.
        assertArrayEquals(new int[] {900,700,500,100,0,0,0,0},(int[])Phone.get("topScores"));
        Phone.frames(1);
        assertEquals(0xfffc00,Phone.pixel(88,57));         // the rule over the scores
        assertTrue((Phone.pixel(170,30)&0xFF)<0x48);       // the background, tinted darker
        Phone.press(-7);
        assertEquals(0,Phone.screen());
    }

    @Test
    public void aboutShowsAndBackReturns() throws Exception
    {
        openItem(4);
        assertEquals(3,Phone.screen());
        Phone.frames(1);
        assertEquals(0x203048,Phone.pixel(170,5));     // the menu background behind the text
        Phone.press(-7);
        assertEquals(0,Phone.screen());
    }

    @Test
    public void keysMapToTheirActions() throws Exception
    {
        Phone.menu();
        // Each pair is a key code and the held-key bit it sets; 49 sets none.
        int[][]keys={{-1,16},{50,16},{-2,32},{56,32},{-3,4},{52,4},{-4,8},{54,8},{-5,64},{53,64},
                {-6,1},{-7,2},{42,128},{35,128},{48,256},{49,0}};
        for(int[]key:keys)
        {
            // Reset on every pass so that keys such as -5 cannot open a menu item before they are
            // released.
            Phone.set("introFrames",0);                // so that no key changes the screen
            Phone.game.keyPressed(key[0]);
            assertEquals(key[1],GameScreen.heldKeys);
            Phone.game.keyReleased(key[0]);
            assertEquals(0,GameScreen.heldKeys);
        }
    }

    /**
     * Moves the cursor down from wherever Phone.menu leaves it, once per step, then selects with
     * -5.
     */
    private static void openItem(int item) throws Exception
    {
        Phone.menu();
        for(int i=0;i<item;i++)
            Phone.press(-2);
        Phone.press(-5);
    }
}
