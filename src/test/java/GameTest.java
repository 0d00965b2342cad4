/*
 * Each test drives level 1 through Phone, stepping updateFrame by hand and reading or setting
 * GameScreen fields by reflection. Holding keys with keyPressed over several frames moves the
 * player, and place jumps him straight to a spot on the map. Counts in the enemy, sprite, turret,
 * item and shot vectors, along with screen pixels, show the effect of each action.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A new game on level 1: moving, punching, the special attack, items and turrets. */
public class GameTest
{
    @Test
    public void newGameLoadsAndDrawsLevelOne() throws Exception
    {
        Phone.newGame();
        assertEquals(1,Phone.screen());
        // Level 1 starts with four enemies, two breakable sprites, two turrets and one object.
        assertEquals(4,Phone.list("enemies").size());
        assertEquals(2,Phone.list("sprites").size());
        assertEquals(2,Phone.list("turrets").size());
        assertEquals(1,Phone.list("objects").size());
        assertEquals(149,(int)Phone.get("playerY"));
        assertEquals(0x80a0e0,Phone.pixel(100,60));   // layer C
        assertEquals(0x306030,Phone.pixel(100,130));  // layer B
        assertEquals(0x805020,Phone.pixel(100,190));  // ground
        assertEquals(0x208020,Phone.pixel(90,125));   // a rear decoration, turned a quarter
        assertEquals(0xf0d0b0,Phone.pixel(10,140));   // the player
        assertEquals(0xff4040,Phone.pixel(60,11));    // hp bar
    }

    @Test
    public void walkingClimbsTheStepStopsAtTheWallAndJumpsOverIt() throws Exception
    {
        Phone.newGame();
        GameScreen game=Phone.game;
        // Pressed without a release, so -4 stays held through every frame below until keyReleased.
        game.keyPressed(-4);
        Phone.frames(20);
        assertEquals(141,(int)Phone.get("playerY"));  // on the step
        Phone.frames(25);
        int x=Phone.get("playerX");
        assertEquals(149,(int)Phone.get("playerY"));
        // The wall stops the walk at x 232.
        assertEquals(232,x);                          // against the wall
        // The camera trails the player by 58: 232 minus 58 gives 174.
        assertEquals(x-58,(int)Phone.get("cameraX"));
        // 42 is held for 14 updates while -4 is still down, which carries the player past 256 and
        // back to the ground at 149.
        game.keyPressed(42);
        Phone.frames(14);
        game.keyReleased(42);
        game.keyReleased(-4);
        assertTrue((int)Phone.get("playerX")>256);
        assertEquals(149,(int)Phone.get("playerY"));
    }

    @Test
    public void landsOnThePlatformAndOnCratesAndCrouches() throws Exception
    {
        Phone.newGame();
        Phone.place(352,60);
        Phone.frames(8);
        // The player's y sits 11 above the surface he stands on: 120 minus 11 gives 109.
        assertEquals(120-11,(int)Phone.get("playerY"));   // on the tile-2 platform
        Phone.place(520,100);
        Phone.frames(8);
        assertEquals(145-11,(int)Phone.get("playerY"));   // one pixel into the crate's top
        Phone.press(-2);
        Phone.frames(1);
        // Masking with 0xF000 keeps the top nibble of stateFlags, and crouching sets it to 0x1000.
        assertEquals(4096,(int)Phone.get("stateFlags")&0xF000);
        assertEquals(10,(int)Phone.get("hitHeight"));
    }

    @Test
    public void punchBreaksCratesAndHurtsEnemies() throws Exception
    {
        Phone.newGame();
        Phone.place(395,149);
        int[]enemy=Phone.list("enemies").elementAt(1);
        Phone.punch();
        assertEquals(2,enemy[8]);
        assertEquals(100,(int)Phone.get("score"));
        Phone.punch();
        assertEquals(1,enemy[7]);
        assertEquals(250,(int)Phone.get("score"));      // two punches and the kill
        assertTrue(Phone.objectTypes().containsAll(java.util.Arrays.asList(0,1)));   // death effect, debris
        // The dead enemy stays in the vector for a few updates; four are enough to drop the count
        // from four to three.
        Phone.frames(4);
        assertEquals(3,Phone.list("enemies").size());
        // The crate at x 490 comes out of the sprite vector and leaves one item behind.
        Phone.place(490,149);
        Phone.punch();
        assertEquals(1,Phone.list("sprites").size());
        assertEquals(1,Phone.list("items").size());    // the dropped item
        assertTrue(Phone.objectTypes().contains(2));    // the break effect
    }

    @Test
    public void specialAttackCostsABombAndDestroysTheTurret() throws Exception
    {
        Phone.newGame();
        Phone.place(640,149);
        // One update with 48 held spends a bomb, and the turret goes on the update after.
        Phone.hold(48,1);
        assertEquals(7,(int)Phone.get("bombs"));
        Phone.frames(1);
        assertEquals(1,Phone.list("turrets").size());
        // The explosion is added last to the objects vector, so lastElement finds it.
        int[]explosion=Phone.list("objects").lastElement();
        assertEquals(4,explosion[0]);
    }

    @Test
    public void turretsAimAndFireBurstsAtThePlayer() throws Exception
    {
        Phone.newGame();
        Phone.place(600,149);
        int[]turret=Phone.list("turrets").elementAt(0);
        assertEquals(672,turret[0]);
        // int[] hashes by identity, so a shot seen on several frames counts once and the set
        // counts distinct shots.
        java.util.Set<int[]> shots=new java.util.HashSet<int[]>();
        for(int i=0;i<20;i++)
        {
            for(int[]shot:Phone.list("shots"))
                if(shot[8]==0&&shot[6]==-1000)
                    shots.add(shot);
            Phone.frames(1);
        }
        assertEquals(3,shots.size());                   // one burst in 20 frames
        // A world x becomes a screen x by subtracting cameraX.
        assertEquals(0x505058,Phone.pixel(672+18-(int)Phone.get("cameraX"),146));   // the turret
        assertEquals(0,turret[2]);                      // aimed left
        assertTrue((int)Phone.get("hp")<24);
    }

    @Test
    public void itemsFromCratesAddScoreAndALife() throws Exception
    {
        Phone.newGame();
        Phone.place(490,149);
        Phone.punch();
        Phone.set("score",9990);
        Phone.hold(-4,4);
        // The picked-up item adds 50: 9990 plus 50 gives 10040, and crossing 10000 adds a life,
        // taking lives from 3 to 4.
        assertEquals(10040,(int)Phone.get("score"));
        assertEquals(4,(int)Phone.get("lives"));        // the 10000 point life
        Phone.punch();
        // After a second punch from where the walk ended, six more steps right pick up a life and
        // leave the items vector empty.
        Phone.hold(-4,6);
        assertEquals(5,(int)Phone.get("lives"));
        assertEquals(0,Phone.list("items").size());
    }
}
