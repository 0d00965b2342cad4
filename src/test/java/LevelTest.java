import static org.junit.Assert.*;

import org.junit.Test;

/** Level changes, the ending, game over and the pause menu. */
public class LevelTest
{
    @Test
    public void passingTheRightEndLoadsLevelTenAndClearingItPlaysTheEnding() throws Exception
    {
        Phone.newGame();
        Phone.set("score",700);
        Phone.place(1000,149);
        Phone.hold(-4,6);
        assertEquals(10,(int)Phone.get("currentLevel"));
        assertEquals(15,(int)Phone.get("playerX"));     // placed at 9, then one step
        assertEquals(0,(int)Phone.get("layerAIndex"));
        assertEquals(2,Phone.list("enemies").size());
        assertEquals(4,Phone.list("enemies").elementAt(1)[0]);   // the patrolling kind
        Phone.place(470,149);
        Phone.hold(-4,4);
        assertEquals(10,(int)Phone.get("currentLevel"));   // level 10 has no next level
        // The music playing (no sound device here, so a Player that notes stop).
        boolean[]stopped={false};
        Phone.set("music",java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {javax.microedition.media.Player.class},(player,method,args) -> {
                    stopped[0]|=method.getName().equals("stop");
                    return null;
                }));
        // The special attack on each enemy until level 10 is empty, then the ending.
        for(int i=0;i<2;i++)
        {
            int[]enemy=Phone.list("enemies").elementAt(0);
            Phone.place(enemy[2]-40,149);
            Phone.set("bombs",8);
            for(int j=0;j<20&&Phone.list("enemies").contains(enemy);j++)
                Phone.hold(48,3);
        }
        Phone.frames(2);
        assertEquals(0,Phone.screen());
        assertTrue(Phone.highmarks()[0]>=700);
        assertTrue(stopped[0]);
    }

    @Test
    public void losingTheLastLifeShowsGameOverAndSavesTheScore() throws Exception
    {
        Phone.newGame();
        Phone.set("score",321);
        Phone.place(430,149);
        // Into the pit, four times: three respawns, then no life is left.
        for(int i=0;i<5&&Phone.screen()==1;i++)
        {
            Phone.hold(-4,4);
            Phone.frames(30);
        }
        assertEquals(4,Phone.screen());
        assertEquals(0,(int)Phone.get("lives"));
        assertTrue(java.util.Arrays.stream(Phone.highmarks()).anyMatch(s -> s==321));
        Phone.press(50);
        assertEquals(0,Phone.screen());
    }

    @Test
    public void pauseMenuResumesShowsHelpAndReturnsToTheMenu() throws Exception
    {
        Phone.newGame();
        Phone.press(-6);
        int x=Phone.get("playerX");
        Phone.hold(-4,5);
        assertEquals(x,(int)Phone.get("playerX"));      // paused
        Phone.press(-6);
        Phone.hold(-4,5);
        assertEquals(x+30,(int)Phone.get("playerX"));   // resumed
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(2,Phone.screen());                 // help
        Phone.press(-7);
        assertEquals(1,Phone.screen());
        assertEquals(4,Phone.list("enemies").size());   // the same level runs on
        Phone.set("score",555);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.frames(2);
        assertEquals(0,Phone.screen());
        assertTrue(java.util.Arrays.stream(Phone.highmarks()).anyMatch(s -> s==555));
        Phone.newGame();
        Phone.game.hideNotify();
        assertTrue((boolean)Phone.get("pauseOpen"));
    }
}
