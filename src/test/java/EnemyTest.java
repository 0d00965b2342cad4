/*
 * Each test starts a new game, puts the player near one enemy with Phone.place and steps the game
 * one update at a time with Phone.frames. It then reads that enemy's or shot's int[] straight out
 * of the game's vectors by reflection. An array fetched before the frames run still shows the
 * values after them only because the game updates those same arrays in place. Enemy and shot
 * fields are read by index, so the asserts depend on the game keeping that layout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Each enemy kind of levels 1 and 10 as the player meets it. */
public class EnemyTest
{
    @Test
    public void kindZeroFleesFromThePlayer() throws Exception
    {
        Phone.newGame();
        // The first enemy of level 1; it is fetched before place runs a frame, so later reads see
        // how it changed.
        int[]enemy=Phone.list("enemies").elementAt(0);
        Phone.place(270,149);
        Phone.frames(1);
        // Index 6 reads 4 one update after placement and 1 eight updates later, and index 2 has by
        // then passed 300.
        assertEquals(4,enemy[6]);
        Phone.frames(8);
        assertEquals(1,enemy[6]);
        assertTrue(enemy[2]>300);
    }

    @Test
    public void kindOneWalkerHitsThePlayerUntilHeDiesAndRespawns() throws Exception
    {
        Phone.newGame();
        int[]enemy=Phone.list("enemies").elementAt(1);
        Phone.place(395,149);
        Phone.frames(6);
        assertEquals(23,(int)Phone.get("hp"));
        // With hp at 1 the next hit costs a life; the loop polls once per update and stops as soon
        // as lives leaves 3, so only the asserts below report a miss.
        Phone.set("hp",1);
        for(int i=0;i<60&&(int)Phone.get("lives")==3;i++)
            Phone.frames(1);
        assertEquals(2,(int)Phone.get("lives"));
        // A respawn sets hp back to 24, one above the 23 left by the first hits.
        assertEquals(24,(int)Phone.get("hp"));
    }

    @Test
    public void kindOneShooterFiresAtThePlayer() throws Exception
    {
        Phone.newGame();
        Phone.place(900,149);
        int[]shot=null;
        for(int i=0;i<10&&shot==null;i++)
        {
            Phone.frames(1);
            // Of the shots with type 0 seen in an update, the last in the list is kept, and the
            // outer loop ends once one is found.
            for(int[]s:Phone.list("shots"))
                if(s[0]==0)
                    shot=s;
        }
        assertNotNull(shot);
        assertEquals(-600,shot[6]);
        // Waits up to ten more updates for index 5 to leave 0.
        for(int i=0;i<10&&shot[5]==0;i++)
            Phone.frames(1);
        assertEquals(1,shot[5]);                        // it hit and plays its impact
    }

    @Test
    public void kindTwoFliesStraightAtThePlayer() throws Exception
    {
        Phone.newGame();
        int[]enemy=Phone.list("enemies").elementAt(2);
        Phone.place(700,149);
        Phone.frames(10);
        // Placed at 700 and run ten updates, the enemy's index 2 drops below 780 while index 3
        // stays at 125.
        assertTrue(enemy[2]<780);
        assertEquals(125,enemy[3]);
    }

    @Test
    public void kindThreePatrolsAndDropsFallingShots() throws Exception
    {
        Phone.newGame();
        Phone.place(1000,149);
        // Walking right from 1000 loads level 10, so the enemy at index 1 below is that level's
        // patrolling kind.
        Phone.hold(-4,6);
        int[]enemy=Phone.list("enemies").elementAt(1);
        Phone.place(200,149);
        int[]shot=null;
        for(int i=0;i<40;i++)
        {
            Phone.frames(1);
            // Checked on every update, not only at the end, so any single step outside 300 plus or
            // minus 54 fails the test.
            assertTrue(Math.abs(enemy[2]-300)<=54);
            for(int[]s:Phone.list("shots"))
                if(s[0]==1&&shot==null)
                    shot=s;
        }
        assertNotNull(shot);
        assertTrue(shot[7]>700);                        // gravity adds to its fall
    }
}
