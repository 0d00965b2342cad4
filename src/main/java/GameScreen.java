/*
 * Runs a side-scrolling platform game with melee combat on one full-screen canvas that owns every
 * screen, from the logo and splash to the title menu, help, about, settings, high scores and game
 * over. runGameLoop calls updateFrame at a fixed interval; updateFrame and handleKeyAction both
 * dispatch on screenId, and paint passes to drawScreen, which draws the screen chosen by the same
 * id. A game tick moves turrets, blocks, enemies, the hero, pickups, shots and animated objects,
 * each kept as int arrays in Vectors, then repaints at once through repaintNow. Images and level
 * data come from packed binary resources, and the level geometry is a 4-bit tile map read through
 * tileAt. Scores and the highest mission level reached persist in two record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas
{
    /**
     * Value -1 stored in layerAIndex, layerBIndex and layerCIndex to mean the layer is absent;
     * drawBackground and scrollLayers act on a layer only when its index is 0 or more.
     */
    private final int noIndex;
    /**
     * Frames of cooldown fireShot puts on fireCooldown after each bomb; updatePlayer removes one
     * per frame, so with 5 a new shot can start five updates later.
     */
    private int shotDelay;
    /**
     * Horizontal speed in tenths of a pixel per frame; walking and air steering move moveStep/10,
     * so 60 gives 6 pixels.
     */
    private int moveStep;
    /**
     * Gravity values share the tenths-of-a-pixel unit of velocityY: each airborne frame adds
     * fallAccel, and once velocityY has reached maxFallSpeed it is set back to that value.
     */
    private int fallAccel;
    private int maxFallSpeed;
    /**
     * Given to velocityY when a jump starts; negative means upward.
     */
    private int jumpSpeed;
    /**
     * One screen-wide row of ARGB4444 pixels that drawFadeRows stamps over all 208 lines while
     * fadeToColor has fadeActive set.
     */
    private short[]fadeRow;
    private boolean fadeActive;
    /**
     * Split point in decorations: entries below it are drawn behind the actors, the rest in front
     * of them.
     */
    private int rearDecorationCount;
    /**
     * Layer A is one image repeated in both directions and scrolled with the camera; layers B and
     * C are horizontal strips at fixed screen rows, each with its own offset and per-frame speed.
     */
    private int layerAHeight;
    private int layerAIndex;
    private int layerAWidth;
    private int layerBIndex;
    private int layerBWidth;
    private int layerBY;
    private int layerBOffset;
    private int layerBSpeed;
    private int layerCIndex;
    private int layerCWidth;
    private int layerCY;
    private int layerCOffset;
    private int layerCSpeed;
    /**
     * Solid blocks as int[9]: 0 tile image, 1 x, 2 y, 3 width, 4 height, 5 object type spawned
     * when destroyed or negative, 6 dropped item type or negative, 7 item extra value, 8 hit
     * points. They fall, rest on each other, block the hero and enemies, and can be stood on.
     */
    private Vector sprites;
    private int aboutPage;
    /**
     * drawAboutScreen shows entries aboutPage through aboutPage plus 11.
     */
    private String[]aboutTexts;
    int retryCount;
    /**
     * Set again by every paint call; the drawing helpers use these static copies, so they are only
     * meant to be used while drawScreen runs.
     */
    protected static DirectGraphics directGraphics;
    /**
     * Set by signalExit; runGameLoop stops and returns true once it sees it.
     */
    private static boolean exitFlag;
    /**
     * Interface images from game.bin. By their use: 0 menu background, 1 intro picture, 2 and 3
     * digit strips, 4 game-over picture, 5 HUD frame, 6 bomb bar, 7 health bar, 8 menu cursor, 9
     * pickup sheet, 10 turret sheet.
     */
    private static Image[]uiImages;
    /**
     * Level decorations as int[6]: 0 left, 1 top, 2 right, 3 bottom in world pixels, 4
     * DirectGraphics transform, 5 tile image index.
     */
    private int[][]decorations;
    boolean firstRun;
    protected static Font font;
    protected static int frameCounter;
    protected static Graphics gfx;
    /**
     * Set to 99 by resetTimers; updateTimeLimit respawns the hero or ends the game when it is 0 or
     * less.
     */
    private int delayTimer;
    /**
     * Set by the pause menu and by the level-10 ending; updateGame acts on it after that tick's
     * repaint by switching to the title menu.
     */
    private boolean goMenuPending;
    private int pauseSelection;
    private String[]pauseItems;
    private boolean pauseOpen;
    /**
     * Tile map packed two 4-bit tiles per byte, read through tileAt.
     */
    private byte[]mapData;
    /**
     * Incremented by loadLevel whenever it loads a level other than the current one.
     */
    byte levelVersion;
    private final String[]helpTexts;
    private int helpScroll;
    /**
     * Index into heroAnims, changed through setAnimation so the frame restarts at 0.
     */
    private int animation;
    /**
     * Hero health: 24 when full; drawHud shows it as a bar two pixels per point.
     */
    private int hp;
    private int attackPower;
    private int lives;
    private int bombs;
    /**
     * Frames left before a new shooting action can start; see shotDelay.
     */
    private int fireCooldown;
    /**
     * Frames of blinking invulnerability; damagePlayer ignores hits while it is above 0.
     */
    private int flickerTimer;
    private int frame;
    private boolean gameOver;
    /**
     * -1 for left and 1 for right; used as a sign in movement, wall scans and attack boxes.
     */
    private int facing;
    private Image heroImage;
    private int hitHeight;
    private int hitHalfWidth;
    /**
     * Hero position at the last landing where both foot probes found ground; respawnPlayer returns
     * the hero there.
     */
    private int lastSafeX;
    private int lastSafeY;
    /**
     * Hero anchor in world pixels; the feet are 11 pixels below playerY, and the body reaches
     * hitHeight above it and hitHalfWidth to each side.
     */
    private int playerX;
    private int playerY;
    private int score;
    /**
     * Vertical speed in tenths of a pixel per frame; negative while rising.
     */
    private int velocityY;
    /**
     * Hero state as packed nibbles, set through the four set-bits helpers and cleared by
     * resetGameState; updateAnimation and the key handlers decode it.
     */
    private int stateFlags;
    /**
     * 0 means the hero is active: drawn, updated, given input and hit by enemy shots. Any other
     * value skips all of these.
     */
    private int subState;
    /**
     * heroAnims[animation][frame] holds 27 values: 0 half width and 1 height of the hit box, then
     * three drawing parts of seven values from index 6 (clip extents left, up, right, down, then
     * image offsets left, up, right).
     */
    private int[][][]heroAnims;
    /**
     * Eight best scores shown by drawHighScores, highest first.
     */
    private final int[]topScores;
    /**
     * Floating numbers as int arrays: 0 x, 1 y, 2 value, 3 age, 4 lifetime in frames.
     */
    private Vector effects;
    /**
     * Milliseconds between updateFrame calls in runGameLoop; 100 gives at most ten updates per
     * second.
     */
    private static int frameInterval;
    int tick;
    /**
     * Per-key state indexed by the bit position of the key mask: 3 while held, 0 once released.
     */
    private static int[]keyHeld;
    /**
     * Bit mask of held keys built from keyToMask values; updatePlayer and updateHelp read it every
     * tick.
     */
    protected static int heldKeys;
    Image logoImage;
    int splashTimer;
    /**
     * Highlighted title menu row, from 0 to menuCount minus 1.
     */
    private int titleSelection;
    private int menuCount;
    /**
     * Nonzero while the level-clear sequence runs; updateEnemies then does nothing and
     * updatePlayer ignores keys.
     */
    private int endingTimer;
    /**
     * 1 or 2 once startGame accepts a mode; checkLevelClear acts only in mode 1.
     */
    private int gameMode;
    private int reloadTimer;
    /**
     * Animated objects as int[18]; see spawnObject for the layout.
     */
    private Vector objects;
    /**
     * Per object type: 0 frame count, 1 anchor x, 2 anchor y, 3 frame width, 4 frame height; the
     * sheet is in movieImages.
     */
    private int[][]movieFrames;
    private Image[]movieImages;
    /**
     * enemyAnims[type][state][frame] holds 38 values: 0 half width, 1 height, 2 to 5 attack box
     * offset and half sizes, then four drawing parts of eight values from index 6.
     */
    private int[][][][]enemyAnims;
    /**
     * Per enemy type, 16 signed values. By use: 0 image, 1 hit points, 2 contact damage, 3 score,
     * 4 behaviour kind, 5 step size, 6 attack cooldown, 7 attack frame, 8 and 9 reach, 10 a flag
     * that changes attacks and debris, 11 and 12 shot speed, 13 shot type or negative for melee,
     * 14 death object, 15 debris object.
     */
    private int[][]enemyInfo;
    /**
     * Live enemies as int[15]; see spawnEnemy for the layout.
     */
    private Vector enemies;
    /**
     * Coin pickups as int[10]: 0 type, 1 x, 2 y, 3 and 4 values from the level, 5 collected flag,
     * 6 to 9 further state.
     */
    private Vector coins;
    /**
     * Map size in 8-pixel tiles; the world is eight times this many pixels across and down.
     */
    private static int mapHeight;
    /**
     * Level loaded when the hero walks off the right edge; 0 means there is none.
     */
    private static int nextLevel;
    private static int mapWidth;
    private static int currentLevel;
    /**
     * Shared image bank from face.bin; tiles, blocks, decorations, enemies, shots and objects all
     * index into it, so it must load before any data that refers to it.
     */
    private static Image[]tileImages;
    Player music;
    /**
     * Top-left of the view in world pixels; toScreenX and toScreenY subtract it.
     */
    protected int cameraX;
    protected int cameraY;
    int type3ShotTicks;
    /**
     * True while setScreen runs; paint, drawScreen, handleKeyAction and updateFrame return at
     * once, so no half-built screen is drawn or updated.
     */
    private boolean switching;
    /**
     * Dropped pickups as int[4]: 0 x, 1 y of the bottom, 2 type, 3 extra value.
     */
    private Vector items;
    /**
     * Loading bar width in pixels, recomputed by loadResources after each tile image.
     */
    private int loadProgress;
    /**
     * Cleared by pauseGame to make runGameLoop return.
     */
    private static boolean running;
    /**
     * Active screen: -10 logo, -9 splash, 0 title menu, 1 game, 2 help, 3 about, 4 game over, 5
     * high scores, 6 settings, 7 loading.
     */
    private int screenId;
    /**
     * Per shot type 19 values; see loadShots.
     */
    private int[][]shotData;
    /**
     * Per shot type, image 0 for flight and image 1 for impact.
     */
    private Image[][]shotImages;
    /**
     * Live projectiles as int[11]; see spawnShot for the layout.
     */
    private Vector shots;
    /**
     * Committed sound setting used by playMusic and stopMusic; soundEnabled is the value edited on
     * the settings screen until it is confirmed.
     */
    boolean soundOn;
    Image splashImage;
    boolean soundEnabled;
    /**
     * Counts 0 to 18 and wraps, in updateTimeLimit.
     */
    private int wobble;
    /**
     * Guns as int[7]: 0 x, 1 y, 2 aim code, 3 reload timer, 4 shots left in the burst, 5 vertical
     * flip transform, 6 hit points.
     */
    private Vector turrets;
    /**
     * Paint count on the title screen; the intro picture shows and menu keys are ignored until it
     * reaches 10.
     */
    int introFrames;

    /**
     * Sets starting values, loads the logo and splash pictures and the interface images, and
     * leaves the canvas on the logo screen. A failed picture load leaves that image null.
     */
    public GameScreen()
    {
        this.noIndex=-1;
        this.splashImage=null;
        this.screenId=0;
        this.switching=false;
        this.splashTimer=0;
        this.logoImage=null;
        this.titleSelection=0;
        this.menuCount=6;
        this.tick=0;
        this.firstRun=true;
        this.introFrames=0;
        this.pauseSelection=0;
        this.pauseOpen=false;
        this.goMenuPending=false;
        this.pauseItems=(new String[] {"返回游戏","游戏帮助","回主菜单" });
        this.topScores=new int[8];
        this.aboutTexts=(new String[] {
                "游戏关于","示例发行商独家发行","www.publisher.example","客服电话：","000-00000000","客服信箱：","service@","mail.example","内容提供：示例工作室","","","","" });
        this.aboutPage=0;
        this.helpTexts=(new String[] {
                "　　　　游戏描述",
                "霍家拳是霍元甲创造，陈真",
                "发扬光大，司徒芊芊乃是一",
                "富家千金，沉迷武学，他秘",
                "密的偷练了霍家拳，由于与",
                "家庭不和，擅自出走，闯荡",
                "江湖，他会遇上什么事情呢 ",
                "？",
                "　　　操作指南",
                "向左移动：　　　 4/左",
                "向右移动：　　　 6/右",
                "出拳：　　　 5/导航键",
                "跳跃：　　　　　 */#",
                "发必杀：　　　     0" });
        this.soundEnabled=true;
        this.layerAIndex=this.noIndex;
        this.layerBIndex=this.noIndex;
        this.layerCIndex=this.noIndex;
        this.items=new Vector();
        this.coins=new Vector();
        this.sprites=new Vector();
        this.objects=new Vector();
        this.hp=24;
        this.attackPower=10;
        this.lives=3;
        this.score=0;
        this.velocityY=0;
        this.subState=0;
        this.bombs=0;
        this.fireCooldown=0;
        this.shotDelay=5;
        this.gameOver=false;
        this.moveStep=60;
        this.fallAccel=50;
        this.jumpSpeed=(-220);
        this.maxFallSpeed=200;
        this.facing=1;
        this.type3ShotTicks=0;
        this.turrets=new Vector();
        this.shots=new Vector();
        this.enemies=new Vector();
        this.delayTimer=0;
        this.wobble=0;
        this.endingTimer=0;
        this.gameMode=0;
        this.levelVersion=1;
        this.loadProgress=0;
        this.soundOn=true;
        this.retryCount=0;
        this.effects=new Vector();
        this.cameraX=0;
        this.cameraY=0;
        try
        {
            this.logoImage=Image.createImage("/logo.png");

            this.splashImage=Image.createImage("/sp.png");
        }
        catch(IOException ignored)
        {
        }
        loadUiImages();
        // Logo screen; updateFrame moves on to the splash once its timer passes 20, and
        // handleKeyAction does so on any key.
        this.screenId=(-10);
    }

    /**
     * Puts the camera straight on its target with no easing: facing left the hero sits at screen x
     * 117, facing right at x 59, leaving 117 pixels of view ahead, and vertically at y 104, the
     * middle. Facing right at playerX 300 gives cameraX 241. The result is then held inside the
     * map, mapWidth*8 by mapHeight*8 pixels.
     */
    private final void clampCamera()
    {
        this.cameraX=(this.facing==-1?this.playerX-117:this.playerX+117-176);
        this.cameraY=(this.playerY-104);
        // On a 40-tile-wide map, 320 pixels, any cameraX above 144 is pulled back to 144.
        if(this.cameraX+176>mapWidth*8)
            this.cameraX=(mapWidth*8-176);
        else if(this.cameraX<0)
            this.cameraX=0;
        if(this.cameraY+208>mapHeight*8)
            this.cameraY=(mapHeight*8-208);
        else if(this.cameraY<0)
            this.cameraY=0;
    }

    /**
     * Runs late in drawGameFrame, so the fade covers the scene and the HUD, leaving only the pause
     * menu above it.
     */
    private void drawFadeRows()
    {
        if(this.fadeActive)
        {
            gfx.setClip(0,0,176,208);

            for(int row=0;row<208;row++)
            {

                // drawPixels with the alpha flag and format 4444 blends the row over what is
                // already drawn, one screen line per call.
                directGraphics.drawPixels(this.fadeRow,true,0,176,0,row,176,1,0,4444);
            }
        }
    }

    /**
     * Blocks while it paints 16 frames, raising the alpha nibble from 0 to 15 for step 1 or
     * lowering it from 15 to 0 for step -1. color must fit in the low 12 bits, the red, green and
     * blue of ARGB4444. fadeToColor(0,1) runs 0x0000, 0x1000 and so on up to 0xF000. The row is
     * dropped afterwards, so the next ordinary paint shows the scene unfaded.
     */
    private void fadeToColor(int color,int step)
    {
        this.fadeRow=new short[176];
        this.fadeActive=true;

        // Steps the alpha nibble of an ARGB4444 row from transparent to opaque or back.
        for(short alpha=(short)(step>0?0:15); (alpha<=15)&&(alpha>=0); alpha=(short)(alpha+step))
        {
            short pixel=(short)(alpha<<12|color);

            for(int x=0;x<176;x++)
            {
                this.fadeRow[x]=pixel;
            }
            // repaintNow paints synchronously, so each alpha step is shown before the next; the
            // loop does not wait on the frame timer.
            repaintNow();
        }
        this.fadeActive=false;
        this.fadeRow=null;
        System.gc();
    }

    /**
     * If layer A exists it fills the screen alone and B and C are not drawn; otherwise C is drawn
     * first and B over it.
     */
    private final void drawBackground()
    {
        gfx.setClip(0,0,176,208);
        int y;
        int x;
        if(this.layerAIndex>=0)
        {
            // Starting at minus the camera offset modulo the image size keeps the tiling fixed to
            // the world: cameraX 100 with a 48-pixel image gives x -4, then 44, 92 and 140.
            for(y=(-this.cameraY%this.layerAHeight);y<208;y+=this.layerAHeight)
            {
                for(x=(-this.cameraX%this.layerAWidth);x<176;x+=this.layerAWidth)
                {
                    gfx.drawImage(tileImages[this.layerAIndex],x,y,0);
                }
            }
            return;
        }

        if(this.layerCIndex>=0)
        {
            // Strips repeat only across, from minus their offset modulo their width, at a fixed
            // screen y.
            for(x=(-this.layerCOffset%this.layerCWidth);x<176;x+=this.layerCWidth)
            {
                gfx.drawImage(tileImages[this.layerCIndex],x,this.layerCY,0);
            }
        }
        if(this.layerBIndex>=0)
        {
            for(x=(-this.layerBOffset%this.layerBWidth);x<176;x+=this.layerBWidth)
            {
                gfx.drawImage(tileImages[this.layerBIndex],x,this.layerBY,0);
            }
        }
    }

    /**
     * Reads the background header: three signed image indices for layers A, B and C, the screen y
     * of B and of C as little-endian shorts, then signed per-frame speeds for B and C. An index
     * that is negative or past the end of tileImages turns that layer off. Size, position and
     * offset are only set for layers that are kept.
     */
    private final void readLayers(InputStream in) throws IOException
    {
        byte layerA=readSignedByte(in);
        byte layerB=readSignedByte(in);
        byte layerC=readSignedByte(in);
        int layerBTop=readShort(in);
        int layerCTop=readShort(in);
        byte layerBStep=readSignedByte(in);
        byte layerCStep=readSignedByte(in);
        // Every header value is read before any check, so the stream stays in step even when
        // layers are off.
        if((layerA<0)||(layerA>=tileImages.length))
        {
            this.layerAIndex=this.noIndex;
        }
        else
        {
            this.layerAIndex=layerA;
            this.layerAWidth=tileImages[layerA].getWidth();
            this.layerAHeight=tileImages[layerA].getHeight();
        }
        if((layerB<0)||(layerB>=tileImages.length))
        {
            this.layerBIndex=this.noIndex;
        }
        else
        {
            this.layerBIndex=layerB;
            this.layerBY=layerBTop;
            this.layerBWidth=tileImages[layerB].getWidth();
            this.layerBOffset=0;
            this.layerBSpeed=layerBStep;
        }
        if((layerC<0)||(layerC>=tileImages.length))
        {
            this.layerCIndex=this.noIndex;
        }
        else
        {
            this.layerCIndex=layerC;
            this.layerCY=layerCTop;
            this.layerCWidth=tileImages[layerC].getWidth();
            this.layerCOffset=0;
            this.layerCSpeed=layerCStep;
        }
    }

    /**
     * A nonzero speed moves a strip that many pixels each frame whatever the camera does; a zero
     * speed ties it to the camera instead, at one eighth for C and one quarter for B, giving
     * depth. cameraX 160 gives C offset 20 and B offset 40.
     */
    private final void scrollLayers()
    {
        if(this.layerCIndex>=0)
        {
            if(this.layerCSpeed!=0)
            {
                this.layerCOffset+=this.layerCSpeed;
            }
            else

                this.layerCOffset=(this.cameraX>>3);
        }
        if(this.layerBIndex>=0)
        {
            if(this.layerBSpeed!=0)
            {
                this.layerBOffset+=this.layerBSpeed;
            }
            else
            {

                this.layerBOffset=(this.cameraX>>2);
            }
        }
    }

    /**
     * Draws each block whose box meets the view, walking the list from the end.
     */
    private final void drawSprites()
    {
        gfx.setClip(0,0,176,208);

        for(int index=this.sprites.size()-1;index>=0;index--)
        {
            int[]sprite=(int[])this.sprites.elementAt(index);
            int x=sprite[1];
            int y=sprite[2];
            // isInView takes right and bottom edges, built here from position plus size.
            if(isInView(x,y,x+sprite[3],y+sprite[4]))
            {
                drawImageAt(tileImages[sprite[0]],sprite[1],sprite[2],0);
            }
        }
    }

    /**
     * Takes damage from the block's hit points at index 8; when they run out it spawns the
     * destruction object and drops the item at the block centre, then removes the block. Callers
     * walk sprites from the end, so removing the current block skips no other.
     */
    private final void damageSprite(int[]sprite,int damage)
    {
        sprite[8]-=damage;
        // (x*2+width)>>1 is x plus half the width, since addition binds tighter than the shift: x
        // 80 and width 16 give 88.
        int centerX=(sprite[1]<<1)+sprite[3]>>1;
        int centerY=(sprite[2]<<1)+sprite[4]>>1;
        // Above zero the block survives and the centre values go unused.
        if(sprite[8]>0)
            return;
        if(sprite[5]>=0)
            spawnObject(sprite[5],centerX,centerY,0,0,0,0,-1,0);
        if(sprite[6]>=0)
            addItem(centerX,centerY,sprite[6],sprite[7]);
        this.sprites.removeElement(sprite);
    }

    /**
     * Inclusive on every edge, with the box in block layout: 1 left, 2 top, 3 width, 4 height.
     */
    private final boolean containsPoint(int[]box,int x,int y)
    {
        return (x>=box[1])&&(y>=box[2])&&(x<=box[1]+box[3])&&(y<=box[2]+box[4]);
    }

    /**
     * Reads a count byte, then per block: tile image, x and y in tiles as signed bytes times 8,
     * hit points, dropped item type (signed, negative for none), item extra value, and destruction
     * object type (signed). Width and height come from the image, so tileImages must already be
     * loaded.
     */
    private final void readSprites(InputStream in) throws IOException
    {
        int count=in.read();

        for(int index=0;index<count;index++)
        {
            int[]sprite=new int[9];
            sprite[0]=in.read();
            sprite[1]=(readSignedByte(in)*8);
            sprite[2]=(readSignedByte(in)*8);
            sprite[8]=in.read();
            sprite[6]=readSignedByte(in);
            sprite[7]=in.read();
            sprite[5]=readSignedByte(in);
            sprite[3]=tileImages[sprite[0]].getWidth();
            sprite[4]=tileImages[sprite[0]].getHeight();
            this.sprites.addElement(sprite);
        }
    }

    /**
     * Applies gravity to blocks at 4 pixels per tick. Each block probes 4 pixels below its bottom,
     * 3 pixels in from each side; tile 1 or 2 there snaps it onto that tile row. Otherwise it
     * rests on any other block containing one of three probe points, left, right or middle; with
     * no support it drops 4 pixels. Off the map tileAt returns -1, so blocks there keep falling.
     */
    private final void settleSprites()
    {
        for(int index=this.sprites.size()-1; index>=0; index--)
        {
            int supported=0;
            int[]sprite=(int[])this.sprites.elementAt(index);
            int leftX=sprite[1]+3;
            int rightX=sprite[1]+sprite[3]-3;
            int belowY=sprite[2]+sprite[4]+4;


            int leftTile=tileAt(leftX>>3,belowY>>3);
            int rightTile=tileAt(rightX>>3,belowY>>3);
            if((leftTile==1)||(rightTile==1)||(leftTile==2)||(rightTile==2))
            {
                snapSpriteToTileTop(sprite,belowY);
            }
            else
            {
                for(int other=this.sprites.size()-1;other>=0;other--)
                {
                    if(index!=other)
                    {
                        int[]base=(int[])this.sprites.elementAt(other);
                        if((containsPoint(base,leftX,belowY))||(containsPoint(base,rightX,belowY))||(containsPoint(base,leftX+rightX>>1,belowY)))
                        {

                            // Stands the block on the supporting one: the base's top minus this
                            // block's height.
                            sprite[2]=(base[2]-sprite[4]);

                            supported=1;
                        }
                    }
                }
                if(supported==0)
                    sprite[2]+=4;
            }
        }
    }

    /**
     * Rounds belowY down to its tile row's top and puts the block's bottom there: belowY 120 and
     * height 16 give y 104, bottom at 120.
     */
    private final void snapSpriteToTileTop(int[]sprite,int belowY)
    {
        sprite[2]=((belowY>>3<<3)-sprite[4]);
    }

    /**
     * Turns world x and y into screen positions for clipping; width and height are used as given.
     */
    private final void setClipRect(int x,int y,int width,int height)
    {
        gfx.setClip(toScreenX(x),toScreenY(y),width,height);
    }

    private final void drawAboutScreen()
    {
        gfx.setClip(0,0,176,208);
        gfx.drawImage(uiImages[0],0,0,0);

        gfx.setColor(16777215);
        // Twelve lines, 14 pixels apart. Each is drawn four times in black, offset by one pixel,
        // then in white on top to give an outline. aboutTexts must hold aboutPage + 12 entries.
        for(int i=0;i<12;i++)
        {
            gfx.setColor(0);
            gfx.drawString(this.aboutTexts[(this.aboutPage+i)],87,12+14*i,Graphics.HCENTER|Graphics.TOP);
            gfx.drawString(this.aboutTexts[(this.aboutPage+i)],89,12+14*i,Graphics.HCENTER|Graphics.TOP);
            gfx.drawString(this.aboutTexts[(this.aboutPage+i)],88,13+14*i,Graphics.HCENTER|Graphics.TOP);
            gfx.drawString(this.aboutTexts[(this.aboutPage+i)],88,11+14*i,Graphics.HCENTER|Graphics.TOP);
            gfx.setColor(16777215);
            gfx.drawString(this.aboutTexts[(this.aboutPage+i)],88,12+14*i,Graphics.HCENTER|Graphics.TOP);
        }
        // Label over the right soft key, which handleAboutKey uses to return to the menu.
        gfx.drawString("返回",134,188,0);
    }

    /**
     * Called by setScreen(3), so the about text always opens at its first line.
     */
    private final void resetAboutPage()
    {
        this.aboutPage=0;
    }

    /**
     * Only key mask 2, the right soft key, leaves the screen; every other key is ignored.
     */
    private final void handleAboutKey(int key)
    {
        switch(key)
        {
            case 2:
                setScreen(0);
        }
    }

    /**
     * The about screen has nothing to animate; each tick just repaints.
     */
    private final void refreshAbout()
    {
        repaintNow();
    }

    /**
     * Draws with a DirectGraphics transform, such as 8192 for a horizontal flip or 90, 180 and 270
     * for rotations, at a world position turned into screen coordinates, anchored at the top-left.
     */
    private final void drawImageAt(Image image,int x,int y,int transform)
    {
        directGraphics.drawImage(image,toScreenX(x),toScreenY(y),0,transform);
    }

    /**
     * Draws value from a digit strip holding 0 to 9 side by side: styles 0 and 1 use the 8 by 8
     * strip uiImages[2], style 2 the 13 by 17 strip uiImages[3], and any other style draws
     * nothing. align 0 starts at x, 1 ends at x, 2 centres on x. The clip is left on the last
     * digit, so callers reset it before other drawing.
     */
    private final void drawNumber(int value,int x,int y,int align,int style)
    {
        int digitWidth;
        int digitHeight;
        int imageIndex;
        switch(style)
        {
            case 0:
                digitWidth=8;
                digitHeight=8;
                imageIndex=2;

                break;

            case 1:
                digitWidth=8;
                digitHeight=8;
                imageIndex=2;

                break;

            case 2:
                digitWidth=13;
                digitHeight=17;
                imageIndex=3;

                break;

            default:

                return;
        }
        String text=String.valueOf(value);
        int length=text.length();
        int startX=0;
        switch(align)
        {
            case 0:
                startX=x;

                break;

            case 1:
                // Right alignment: 250 at x 161 with 8-pixel digits starts at 137, with digits at
                // 137, 145 and 153.
                startX=x-length*digitWidth;

                break;

            case 2:
                // Centred: twice x minus the total width, halved; three 13-pixel digits at x 88
                // start at 68.
                startX=(x<<1)-length*digitWidth>>1;
        }

        for(int index=0;index<length;index++)
        {
            int digitX=startX+index*digitWidth;
            gfx.setClip(digitX,y,digitWidth,digitHeight);
            // Clipping to one cell and shifting the strip left by digit times width shows just
            // that digit: a 5 at x 145 draws the strip at 105.
            gfx.drawImage(uiImages[imageIndex],digitX-(text.charAt(index)-'0')*digitWidth,y,0);
        }
    }

    /**
     * Fills the inclusive rectangle from left,top to right,bottom with one ARGB4444 colour,
     * blended through DirectGraphics alpha. It builds one row of right-left+1 pixels and draws it
     * once per line; 30 to 146 gives rows of 117 pixels.
     */
    private final void fillRowsWithColor(int left,int top,int right,int bottom,short color)
    {
        short[]row=new short[right-left+1];

        for(int x=right-left;x>=0;x--)
            row[x]=color;


        for(int y=0;y<bottom-top+1;y++)
        {
            directGraphics.drawPixels(row,true,0,right-left+1,left,top+y,right-left+1,1,0,4444);
        }
    }

    private final void drawBorderFrame(int left,int top,int right,int bottom)
    {
        gfx.setColor(10772);
        gfx.drawLine(left+3,top,right-3,top);
        gfx.drawLine(right-3,top,right,top+3);
        gfx.drawLine(right,top+3,right,bottom-3);
        gfx.drawLine(right,bottom-3,right-3,bottom);
        gfx.drawLine(left+3,bottom,right-3,bottom);
        gfx.drawLine(left+3,bottom,left,bottom-3);
        gfx.drawLine(left,top+3,left,bottom-3);
        gfx.drawLine(left,top+3,left+3,top);
        gfx.setColor(15500800);
        gfx.drawLine(left+3,top+1,right-3,top+1);
        gfx.drawLine(right-3,top+1,right-1,top+3);
        gfx.drawLine(right-1,top+3,right-1,bottom-3);
        gfx.drawLine(right-1,bottom-3,right-3,bottom-1);
        gfx.drawLine(left+3,bottom-1,right-3,bottom-1);
        gfx.drawLine(left+3,bottom-1,left+1,bottom-3);
        gfx.drawLine(left+1,top+3,left+1,bottom-3);
        gfx.drawLine(left+1,top+3,left+3,top+1);
        gfx.setColor(10246663);
        gfx.drawLine(left+3,top+2,right-3,top+2);
        gfx.drawLine(left+3,bottom-2,right-3,bottom-2);
        gfx.drawLine(left+2,top+3,left+2,bottom-3);
        gfx.drawLine(right-2,top+3,right-2,bottom-3);
    }

    /**
     * Used by the pause menu; the fill goes first so the border stays on top.
     */
    private final void drawFramedPanel(int left,int top,int right,int bottom)
    {
        fillRowsWithColor(left,top,right,bottom,(short)-28144);
        drawBorderFrame(left,top,right,bottom);
    }

    /**
     * Static, so runGameLoop sees it whichever path set it.
     */
    public final void signalExit()
    {
        exitFlag=true;
    }

    /**
     * Reads game.bin: a little-endian image count, a table of two bytes per image that is skipped
     * because images are read in order, then per image a little-endian length and that many bytes.
     * On any error the trace is printed and later entries stay null.
     */
    private final void loadUiImages()
    {
        InputStream in=openResource("/game.bin");
        try
        {
            uiImages=new Image[in.read()+(in.read()<<8)];
            skipBytes(in,uiImages.length*2);

            // Each image is stored as a GIF without its 6-byte header.
            for(int index=0;index<uiImages.length;index++)
            {
                int size=in.read()+(in.read()<<8);
                // Six extra bytes at the front hold the restored header, so Image.createImage gets
                // a complete file.
                byte[] data = new byte[size + 6];
                System.arraycopy("GIF89a".getBytes(),0,data,0,6);
                // readFully waits until all size bytes have arrived, which one read call need not
                // do.
                new DataInputStream(in).readFully(data,6,size);
                uiImages[index]=Image.createImage(data,0,data.length);
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws decorations 0 to rearDecorationCount minus 1, each culled by its stored world box.
     */
    private final void drawRearDecorations()
    {
        gfx.setClip(0,0,176,208);

        for(int index=0;index<this.rearDecorationCount;index++)
        {
            int[]decoration=this.decorations[index];
            if(isInView(decoration[0],decoration[1],decoration[2],decoration[3]))
            {
                drawImageAt(tileImages[decoration[5]],decoration[0],decoration[1],decoration[4]);
            }
        }
    }

    /**
     * Draws the remaining decorations, from rearDecorationCount to the end.
     */
    private final void drawFrontDecorations()
    {
        gfx.setClip(0,0,176,208);

        for(int index=this.rearDecorationCount;index<this.decorations.length;index++)
        {
            int[]decoration=this.decorations[index];
            if(isInView(decoration[0],decoration[1],decoration[2],decoration[3]))
            {
                drawImageAt(tileImages[decoration[5]],decoration[0],decoration[1],decoration[4]);
            }
        }
    }

    /**
     * Reads a short rear count, a short total count, then per decoration x and y in tiles as
     * signed bytes times 8, a direction code turned into a transform, and a tile image index. The
     * stored box adds the image size to x and y.
     */
    private final void readDecorations(InputStream in) throws IOException
    {
        // The first rearDecorationCount entries are drawn behind the actors; the rest are drawn in
        // front, after effects.
        this.rearDecorationCount=readShort(in);

        int count=readShort(in);

        this.decorations=new int[count][6];

        for(int index=0;index<count;index++)
        {
            this.decorations[index][0]=(readSignedByte(in)*8);
            this.decorations[index][1]=(readSignedByte(in)*8);
            this.decorations[index][4]=directionTransform(in.read());
            this.decorations[index][5]=in.read();
            // A 90 or 270 rotation stands the image on its side, so its height spans x and its
            // width spans y: a 16 by 32 image rotated 90 needs a box 32 wide and 16 tall.
            if((this.decorations[index][4]==90)||(this.decorations[index][4]==270))
            {
                this.decorations[index][2]=(this.decorations[index][0]+tileImages[this.decorations[index][5]].getHeight());
                this.decorations[index][3]=(this.decorations[index][1]+tileImages[this.decorations[index][5]].getWidth());
            }
            else
            {
                this.decorations[index][2]=(this.decorations[index][0]+tileImages[this.decorations[index][5]].getWidth());
                this.decorations[index][3]=(this.decorations[index][1]+tileImages[this.decorations[index][5]].getHeight());
            }
        }
    }

    /**
     * Forgets all held keys, so keys released while the canvas was hidden do not stay pressed;
     * keyHeld entries keep their values.
     */
    private void clearHeldKeys()
    {
        heldKeys=0;
    }

    /**
     * Paints back to front: background, rear decorations, turrets, blocks, enemies, hero, pickups,
     * objects, shots, floating numbers, front decorations, then HUD, fade and pause menu on top.
     * Moving a call changes what covers what.
     */
    private final void drawGameFrame()
    {
        drawBackground();
        drawRearDecorations();
        drawTurrets();
        drawSprites();
        drawEnemies();
        // The hero is drawn only while subState is 0.
        switch(this.subState)
        {
            case 0:
                drawPlayer();
        }
        drawItems();
        drawObjects();
        drawShots();
        drawEffects();
        drawFrontDecorations();
        drawExtras();
        drawHud();
        drawOverlay();
        drawFadeRows();
        drawPauseMenu();
    }

    /**
     * Drops the map and every per-level list; called when leaving the game screen and when the
     * game ends.
     */
    private final void clearLevelData()
    {
        this.mapData=null;
        this.decorations=null;
        this.effects.removeAllElements();
        this.sprites.removeAllElements();
        this.objects.removeAllElements();
        this.items.removeAllElements();
        this.enemies.removeAllElements();
        this.shots.removeAllElements();
        this.coins.removeAllElements();
    }

    /**
     * Fresh values for a new game, including 8 bombs where the constructor gave 0; mode 1 then
     * loads level 1.
     */
    private final void initNewGame()
    {
        this.score=0;
        this.hp=24;
        this.lives=3;
        this.bombs=8;
        this.pauseOpen=false;
        this.goMenuPending=false;
        startGame(1);
    }

    /**
     * Handles one key press during play. While the pause menu is open every key goes to it, and
     * key mask 1, the left soft key, opens it. Otherwise the press goes to the handler for the
     * current stance, but only while subState is 0. Presses only turn, crouch, stand or jump;
     * walking and attacks are read from heldKeys each tick in updatePlayer.
     */
    private final void handleGameInput(int key)
    {
        if(this.pauseOpen)
        {
            handlePauseInput(key);
        }
        else if(key==1)
        {
            // The pause menu always opens on its first item and stops the music; resuming restarts
            // it.
            this.pauseSelection=0;
            stopMusic();
            this.pauseOpen=true;
        }
        else
        {
            switch(this.subState)
            {
                case 0:
                    switch(this.stateFlags&0xF000)
                    {
                        case 0:
                            handleStandingKey(key);

                            break;

                        case 4096:
                            handleCrouchingKey(key);

                            break;

                        case 8192:
                            handleAirborneKey(key);
                    }
            }
        }
    }

    /**
     * Saves the score and the mission level, gameMode plus one but at most 3, then shows game
     * over. Mode 1 stores 2; saveMissionLevel keeps any higher level already stored.
     */
    private final void endGame()
    {
        clearLevelData();
        saveHighScore(this.score);
        saveMissionLevel(this.gameMode<3?this.gameMode+1:3);
        this.screenId=4;
    }

    /**
     * Runs one game tick: the end check, the level-clear check, then, unless paused, level exit,
     * time limit, background, turrets, blocks, enemies, hero, pickups, shots, floating numbers and
     * objects in that order, and a synchronous repaint. Paused ticks still repaint so the menu
     * shows.
     */
    private final void updateGame()
    {
        // A game over set during the last tick ends the game before anything else moves.
        if(this.gameOver)
        {
            endGame();
            return;
        }
        // checkLevelClear runs the whole level-10 ending inside this call; with short-circuit
        // evaluation reloadTimer is counted down only on ticks where it returns false.
        if((checkLevelClear())||(this.reloadTimer--<=0))
        {
        }
        if(!this.pauseOpen)
        {
            // Checked first, so when the hero has walked off the right edge the next level is
            // loaded and the rest of this tick runs on it.
            checkLevelExit();
            updateTimeLimit();
            scrollLayers();
            updateTurrets();
            settleSprites();
            updateEnemies();
            switch(this.subState)
            {
                case 0:
                    updatePlayer();
            }
            updateItems();
            moveShots();
            updateEffects();
            updateObjects();
        }
        // Repaint before the menu switch so the last frame is shown; setScreen(0) then clears the
        // level.
        repaintNow();
        if(this.goMenuPending)
            setScreen(0);
    }

    /**
     * Called by loadLevel, so every level starts with the hero active.
     */
    private final void resetSubState()
    {
        this.subState=0;
    }

    /**
     * Draws the three-item pause panel from 30,52 to 146,100 over the game frame, with a filled
     * bar behind the selected row. Rows are 13 pixels apart from y 56, so item 2 starts at 82.
     */
    private final void drawPauseMenu()
    {
        if(!this.pauseOpen)
            return;
        gfx.setClip(0,0,176,208);
        int left=30;
        int top=52;
        int right=146;

        drawFramedPanel(left,top,right,100);
        gfx.setColor(0,0,255);
        // The bar is skipped if the selection is ever outside the item list.
        if((this.pauseSelection>=0)&&(this.pauseSelection<this.pauseItems.length))
        {

            gfx.fillRect(left+4,top+4+13*this.pauseSelection,right-8-left,13);
        }
        gfx.setColor(16777215);

        for(int index=0;index<this.pauseItems.length;index++)
        {
            gfx.drawString(this.pauseItems[index],88,top+4+13*index,Graphics.HCENTER|Graphics.TOP);
        }
    }

    /**
     * Masks 1 and 64, the left soft key and the select key, activate the selected item; mask 2,
     * the right soft key, resumes; up and down move the selection within 0 to 2.
     */
    private final void handlePauseInput(int key)
    {
        switch(key)
        {
            case 1:
            case 64:
                switch(this.pauseSelection)
                {
                    case 0:
                        this.pauseOpen=false;
                        playMusic();

                        return;

                    case 1:
                        // Going to help sets screenId directly instead of calling setScreen, so
                        // the level stays loaded and pauseOpen stays true; handleHelpKey uses that
                        // to come back here. helpScroll keeps whatever value it had.
                        this.screenId=2;

                        return;

                    case 2:
                        // Leaving for the menu is left to updateGame, which switches after its
                        // next repaint; the score is saved now.
                        this.goMenuPending=true;
                        this.pauseOpen=false;
                        saveHighScore(this.score);

                        stopMusic();

                        return;
                }
                return;

            case 2:
                this.pauseOpen=false;
                playMusic();
                break;

            case 16:
                if(this.pauseSelection>0)
                    this.pauseSelection--;
                break;

            case 32:
                if(this.pauseSelection<this.pauseItems.length-1)
                    this.pauseSelection++;
                break;
        }
    }

    /**
     * Black screen with the game-over picture centred near the top.
     */
    private final void drawGameOver()
    {
        gfx.setColor(0);
        gfx.fillRect(0,0,176,208);

        gfx.drawImage(uiImages[4],88,45,Graphics.HCENTER|Graphics.TOP);
    }

    /**
     * Any press, even a key mapped to 0, stops the music and returns to the title menu.
     */
    private final void handleGameOverKey(int key)
    {
        stopMusic();
        setScreen(0);
    }

    private final void refreshGameOverScreen()
    {
        repaintNow();
    }

    /**
     * Returns the tile code at a column and row, or -1 outside the map. Physics treats 1 as wall
     * and ground, 2 as ground only and 0 as empty. With mapWidth 40, column 5 and row 2 is cell
     * 85, which is odd, so the tile is the high nibble of byte 42.
     */
    private final int tileAt(int column,int row)
    {
        if((column<0)||(column>=mapWidth)||(row<0)||(row>=mapHeight))
        {
            return -1;
        }
        // Two 4-bit tiles are packed per byte.
        int cell=column+row*mapWidth;
        return (cell&0x1)==1?this.mapData[(cell>>1)]>>4:this.mapData[(cell>>1)]&0xF;
    }

    /**
     * The map follows the layer header in plat.bin and holds mapWidth times mapHeight tiles at
     * half a byte each.
     */
    private final void readMap(InputStream in) throws IOException
    {
        this.mapData=new byte[mapHeight*mapWidth>>1];
        in.read(this.mapData);
    }

    /**
     * Same outlined text as the about screen, left-aligned at x 16, with the scroll and back
     * labels along the bottom.
     */
    private final void drawHelpScreen()
    {
        gfx.setClip(0,0,176,208);
        gfx.drawImage(uiImages[0],0,0,0);
        gfx.setColor(16777215);
        for(int i=0;i<12;i++)
        {
            gfx.setColor(0);
            gfx.drawString(this.helpTexts[(this.helpScroll+i)],15,12+14*i,0);
            gfx.drawString(this.helpTexts[(this.helpScroll+i)],17,12+14*i,0);
            gfx.drawString(this.helpTexts[(this.helpScroll+i)],16,11+14*i,0);
            gfx.drawString(this.helpTexts[(this.helpScroll+i)],16,13+14*i,0);
            gfx.setColor(16777215);
            gfx.drawString(this.helpTexts[(this.helpScroll+i)],16,12+14*i,0);
        }
        gfx.drawString("上/上翻 下/下翻",14,188,0);
        gfx.drawString("返回",134,188,0);
    }

    private final void resetHelpScroll()
    {
        this.helpScroll=0;
    }

    /**
     * Back, mask 2, returns to the paused game when help was opened from the pause menu, setting
     * screenId directly so no new game starts; from the title menu it calls setScreen(0).
     */
    private final void handleHelpKey(int key)
    {
        switch(key)
        {
            case 2:
                if(this.pauseOpen)
                    this.screenId=1;
                else
                    setScreen(0);
        }
    }

    private final void updateHelp()
    {
        // Held keys scroll one line per update. Down stops at helpTexts.length - 12, so 14 help
        // lines allow scroll positions 0 to 2.
        if((heldKeys&0x10)!=0)
        {
            if(this.helpScroll>0)
                this.helpScroll--;
        }
        else if(((heldKeys&0x20)!=0)&&
                (this.helpScroll<this.helpTexts.length-12))
        {
            this.helpScroll++;
        }

        repaintNow();
    }

    /**
     * True when the hero shows the final frame of the current animation; attacks and the dying
     * action use it to tell when they are done.
     */
    private final boolean atLastFrame()
    {
        return this.frame==this.heroAnims[this.animation].length-1;
    }

    /**
     * Melee (action 512) and shooting (768) stop on their last frame until the action changes;
     * every other animation loops. A 5-frame walk runs 0 to 4 and back to 0, while a 5-frame punch
     * stays on 4.
     */
    private final void advanceFrame()
    {
        if(((this.stateFlags&0xF00)==512)||((this.stateFlags&0xF00)==768))
        {
            if(this.frame<this.heroAnims[this.animation].length-1)
                this.frame+=1;
        }
        else
            this.frame=(this.frame<this.heroAnims[this.animation].length-1?this.frame+1:0);
    }

    /**
     * Eases the camera each tick. Levels 10 and 11 aim at the same target as clampCamera and close
     * a third of the gap, never letting it exceed 100 pixels; other levels only scroll right,
     * keeping the hero at or left of screen x 58 until the map edge. Vertically the camera closes
     * a third of the gap to a target 104 pixels above the hero, then both axes are held inside the
     * map.
     */
    private final void updateCamera()
    {
        if((currentLevel==10)||(currentLevel==11))
        {
            int offset=(this.facing==-1?this.playerX-117:this.playerX+117-176)-this.cameraX;
            // A 150-pixel gap jumps 50 at once to leave 100; a 30-pixel gap moves 10.
            if((offset>100)||(offset<-100))
                this.cameraX+=(offset>0?offset-100:offset+100);
            else
                this.cameraX+=offset/3;
        }
        else if(this.playerX-58>this.cameraX)
        {
            this.cameraX=(this.playerX-58);
        }
        // Integer division leaves gaps under 3 pixels alone, so the camera can rest up to 2 pixels
        // off its target.
        this.cameraY+=(this.playerY-104-this.cameraY)/3;
        if(this.cameraX<0)
            this.cameraX=0;
        else if(this.cameraX+176>mapWidth*8)
            this.cameraX=(mapWidth*8-176);
        if(this.cameraY<0)
            this.cameraY=0;
        else if(this.cameraY+208>mapHeight*8)
            this.cameraY=(mapHeight*8-208);
    }

    /**
     * Example: 9950 plus 100 gives 10050, so the ten-thousands go from 0 to 1 and one life is
     * added.
     */
    private final void addScore(int points)
    {
        // An extra life for every 10000 points.
        if(this.score/10000<(this.score+points)/10000)
            this.lives+=1;
        if(points<0)
            points=-points;

        this.score+=points;
    }

    /**
     * With no lives left it only sets gameOver, which updateGame acts on next tick. Otherwise it
     * spends a life, refills health and bombs, gives 20 frames of blinking invulnerability, clears
     * the action and places the hero 100 pixels above a landing spot so he drops onto it.
     */
    private final void respawnPlayer()
    {
        if(this.lives<=0)
        {
            this.gameOver=true;

            return;
        }
        resetTimers();

        this.flickerTimer=20;
        this.hp=24;
        this.bombs=8;
        setActionBits(0);
        this.gameOver=false;
        this.lives-=1;
        this.velocityY=0;
        // If the last safe spot has scrolled off the left of the view, search the visible columns,
        // from one past the left edge to four short of the right, top to bottom, for the first
        // non-empty tile. With cameraX 160 that is columns 21 to 38. If none is found the position
        // is left as it was.
        if(this.lastSafeX<this.cameraX)
        {
            for(int column=(this.cameraX>>3)+1;column<(this.cameraX+176>>3)-3;column++)
            {
                for(int row=this.cameraY>>3;row<this.cameraY+208>>3;row++)
                {

                    if(tileAt(column,row)>0)
                    {
                        this.playerX=(column<<3);
                        this.playerY=((row<<3)-100);

                        return;
                    }
                }
            }
            return;
        }
        this.playerX=this.lastSafeX;
        this.playerY=(this.lastSafeY-100);
    }

    /**
     * Draws the hero as three clipped parts cut from heroImage. The sheet is drawn as stored when
     * facing left and flipped horizontally (8192) when facing right; left and right offsets swap
     * with facing so each part mirrors around playerX.
     */
    private final void drawPlayer()
    {
        int[]frameData=this.heroAnims[this.animation][this.frame];
        // The blink timer runs down here, in drawing, once per painted frame; odd values skip the
        // hero, so he shows every other frame.
        if(this.flickerTimer>0)
            this.flickerTimer-=1;
        if((this.flickerTimer&0x1)==1)
        {
            return;
        }
        int transform=this.facing==-1?0:8192;

        for(int part=0;part<3;part++)
        {
            // Facing right, the clip starts at playerX minus the part's right extent, the mirror
            // of the left-facing case.
            int clipX=this.playerX-(this.facing==-1?frameData[(6+part*7+0)]:frameData[(6+part*7+2)]);
            int clipY=this.playerY-frameData[(6+part*7+1)];
            int clipWidth=frameData[(6+part*7+0)]+frameData[(6+part*7+2)];
            int clipHeight=frameData[(6+part*7+1)]+frameData[(6+part*7+3)];
            int drawX=this.playerX-(this.facing==-1?frameData[(6+part*7+4)]:frameData[(6+part*7+6)]);
            int drawY=this.playerY-frameData[(6+part*7+5)];

            setClipRect(clipX,clipY,clipWidth,clipHeight);
            drawImageAt(this.heroImage,drawX,drawY,transform);
        }
    }

    /**
     * One hero tick: cooldowns, a respawn after falling below the map, pickups, the stance update
     * (standing, crouching or airborne), the animation choice, the effect of the current action,
     * then the frame step and camera move. Keys are ignored during the level ending and while
     * dying.
     */
    private final void updatePlayer()
    {
        int keys=heldKeys;
        if(this.endingTimer>0)
            keys=0;
        if((this.stateFlags&0xF00)==1024)
            keys=0;
        if(this.fireCooldown>0)
            this.fireCooldown-=1;
        // Below the bottom of the map means a fall out of the level.
        if(this.playerY>mapHeight*8)
        {
            respawnPlayer();
        }
        else
        {
            collectItems();
            // The hit box is read from the current frame before and after the stance update, so
            // ground and wall checks and the later enemy and shot checks use this frame's size.
            this.hitHalfWidth=this.heroAnims[this.animation][this.frame][0];
            this.hitHeight=this.heroAnims[this.animation][this.frame][1];
            switch(this.stateFlags&0xF000)
            {
                case 0:
                    updateStanding(keys);

                    break;

                case 4096:
                    updateCrouching(keys);

                    break;

                case 8192:
                    updateAirborne(keys);
            }
            this.hitHalfWidth=this.heroAnims[this.animation][this.frame][0];
            this.hitHeight=this.heroAnims[this.animation][this.frame][1];
            updateAnimation();
            // Effects come after updateAnimation, so hitEnemies and fireShot see the frame that
            // advanceFrame is about to step.
            switch(this.stateFlags&0xF00)
            {
                case 512:
                    hitEnemies();

                    break;

                case 768:
                    fireShot();
            }
        }
        // Runs on the respawn path too, so the frame and camera still move that tick.
        advanceFrame();
        updateCamera();
    }

    /**
     * Removes every pickup touching the hero: type 0 adds 50 points, type 1 a life, and other
     * types are removed with no effect. A pickup's box runs 10 pixels either side of its x and 14
     * above its y, tested against the hero box down to playerY+11.
     */
    private final void collectItems()
    {
        for(int index=this.items.size()-1;index>=0;index--)
        {
            int[]item=(int[])this.items.elementAt(index);
            if((item[0]+10>this.playerX-this.hitHalfWidth)&&(item[1]>this.playerY-this.hitHeight)&&(this.playerX+this.hitHalfWidth>item[0]-10)&&(this.playerY+11>item[1]-14))
            {
                switch(item[2])
                {
                    case 0:
                        addScore(50);

                        break;

                    case 1:
                        this.lives+=1;
                }

                this.items.removeElementAt(index);
            }
        }
    }

    /**
     * Ignored while blinking or when damage is zero or less; any accepted hit removes one health
     * point and starts 10 frames of blinking. At zero health the hero enters the dying action with
     * animation 9, and the stance update calls respawnPlayer when that animation reaches its last
     * frame.
     */
    private final void damagePlayer(int damage)
    {
        if(this.flickerTimer>0)
            return;
        if(damage<=0)
            return;
        this.hp-=1;
        this.flickerTimer=10;
        if(this.hp<=0)
        {
            setActionBits(1024);
            setAnimation(9);
        }
    }

    /**
     * Airborne tick: a landing hands over to the standing logic in the same frame; otherwise left
     * and right steer at moveStep/10, gravity applies, and the pose and direction nibbles follow
     * velocity and keys. With the defaults a jump rises 22, 17, 12, 7 and 2 pixels, 60 in all,
     * then starts to fall.
     */
    private final void updateAirborne(int keys)
    {
        if(landedOnSurface())
        {
            setStanceBits(0);
            setPoseBits(0);
            updateStanding(keys);
            return;
        }
        if((keys&0x4)!=0)
        {
            this.facing=-1;
            if(!blockedAhead())
                this.playerX-=this.moveStep/10;
        }
        else if((keys&0x8)!=0)
        {
            this.facing=1;
            if(!blockedAhead())
                this.playerX+=this.moveStep/10;
        }
        // Position moves before the speed changes, so the first airborne frame uses the full jump
        // speed.
        this.playerY+=this.velocityY/10;
        this.velocityY=(this.velocityY<this.maxFallSpeed?this.velocityY+this.fallAccel:this.maxFallSpeed);
        // Pose 48 is near the top of a jump, 64 falling and 32 rising.
        if(Math.abs(this.velocityY)<10)
            setPoseBits(48);
        else if(this.velocityY>0)
            setPoseBits(64);
        else if(this.velocityY<0)
            setPoseBits(32);
        if((keys&0x10)!=0)
            setDirBits(1);
        else if((keys&0x20)!=0)
            setDirBits(2);
        else
            setDirBits(0);
        switch(this.stateFlags&0xF00)
        {
            case 0:
                // Key mask 256, the 0 key, starts a shot when the cooldown allows; it wins over
                // the attack key, mask 64.
                if(((keys&0x100)!=0)&&(this.fireCooldown<=0))
                    setActionBits(768);
                else if((keys&0x40)!=0)
                {
                    if(canAct())
                        setActionBits(512);
                    else
                        setActionBits(256);
                }
                break;

            case 256:
                if(((keys&0x100)!=0)&&(this.fireCooldown<=0))
                    setActionBits(768);
                else if((keys&0x40)==0)
                    setActionBits(0);
                else if(canAct())
                    setActionBits(512);
                break;

            case 512:
                if(atLastFrame())
                    if((keys&0x40)!=0)
                        setActionBits(256);
                    else
                        setActionBits(0);

                break;

            case 768:
                if(atLastFrame())
                    setActionBits(0);

                break;

            // The dying action lets its animation finish before the respawn.
            case 1024:
                if(atLastFrame())
                    respawnPlayer();
        }
    }

    /**
     * A press in the air does nothing; steering and attacks come from held keys in updateAirborne.
     */
    private final void handleAirborneKey(int key)
    {
    }

    /**
     * Reads hero.bin: a little-endian total image size, the image bytes after a 6-byte header
     * slot, then an animation count and per animation a frame count and 27 values per frame. The
     * first six values and the first four of each part are signed bytes; the last three of each
     * part are unsigned, matching the layout described at heroAnims.
     */
    private final void loadHeroSprites()
    {
        InputStream in = openResource("/hero.bin");
        try
        {
            byte[]data=new byte[readShort(in)];
            // The array already counts the header, so only size minus 6 bytes are read, placed
            // after it.
            new DataInputStream(in).readFully(data,6,data.length-6);

            System.arraycopy("GIF89a".getBytes(),0,data,0,6);
            this.heroImage=Image.createImage(data,0,data.length);

            this.heroAnims=new int[in.read()][][];

            for(int anim=0;anim<this.heroAnims.length;anim++)
            {
                int frameCount=in.read();
                this.heroAnims[anim]=new int[frameCount][27];

                for(int frameIndex=0;frameIndex<frameCount;frameIndex++)
                {
                    int value;

                    for(value=0;value<6;value++)
                    {
                        this.heroAnims[anim][frameIndex][value]=((byte)in.read());
                    }
                    for(int part=0;part<3;part++)
                        for(value=0;value<7;value++)
                        {
                            this.heroAnims[anim][frameIndex][(6+part*7+value)]=(value<4?(byte)in.read():in.read());
                        }
                }
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Moves the hero and snaps the camera at once through clampCamera instead of easing it.
     */
    private final void setPlayerPos(int x,int y)
    {
        this.playerX=x;
        this.playerY=y;
        clampCamera();
    }

    /**
     * Always true, so every attack press goes straight to melee (512) rather than the held state
     * 256.
     */
    private final boolean canAct()
    {
        return true;
    }

    /**
     * Tests a box against the hero's current frame: playerX plus or minus the half width, from
     * playerY minus the height down to the feet at playerY+11, edges included.
     */
    private final boolean hitsPlayer(int left,int top,int right,int bottom)
    {
        int[]frameData=this.heroAnims[this.animation][this.frame];
        return (left<=this.playerX+frameData[0])&&(right>=this.playerX-frameData[0])&&(top<=this.playerY+11)&&(bottom>=this.playerY-frameData[1]);
    }

    /**
     * Chooses the hero animation from stateFlags. Standing: 0 idle, 1 walking, 2 melee, 3 shooting
     * while bombs remain, 9 dying. Crouching: 4, or 5 for melee. Airborne: 6 rising or near the
     * top, 8 falling, 7 melee. Any combination not listed keeps the running animation, so holding
     * up while idle (direction 1) does not switch to 0.
     */
    private final void updateAnimation()
    {
        switch(this.stateFlags&0xF000)
        {
            case 0:
                switch(this.stateFlags&0xF0)
                {
                    case 0:
                        switch(this.stateFlags&0xF00)
                        {
                            case 0:
                                switch(this.stateFlags&0xF)
                                {
                                    case 0:
                                        setAnimation(0);
                                }
                                break;

                            case 512:
                                setAnimation(2);

                                break;

                            case 768:
                                if(this.bombs>0)
                                    setAnimation(3);
                                break;

                            case 1024:
                                setAnimation(9);
                        }
                        break;

                    case 16:
                        switch(this.stateFlags&0xF00)
                        {
                            case 0:
                                switch(this.stateFlags&0xF)
                                {
                                    case 0:
                                        setAnimation(1);
                                }
                                break;

                            case 1024:
                                setAnimation(9);
                        }
                }
                break;

            case 4096:
                switch(this.stateFlags&0xF00)
                {
                    case 0:
                        setAnimation(4);

                        break;

                    case 512:
                        setAnimation(5);

                        break;

                    case 1024:
                        setAnimation(9);
                }
                break;

            case 8192:
                switch(this.stateFlags&0xF0)
                {
                    case 32:
                        switch(this.stateFlags&0xF00)
                        {
                            case 0:
                                switch(this.stateFlags&0xF)
                                {
                                    case 0:
                                        setAnimation(6);
                                }
                                break;

                            case 512:
                                setAnimation(7);

                                break;

                            case 1024:
                                setAnimation(9);
                        }
                        break;

                    case 48:
                        switch(this.stateFlags&0xF00)
                        {
                            case 0:
                                switch(this.stateFlags&0xF)
                                {
                                    case 0:
                                        setAnimation(6);
                                }
                                break;

                            case 512:
                                setAnimation(7);

                                break;

                            case 1024:
                                setAnimation(9);
                        }
                        break;

                    case 64:
                        switch(this.stateFlags&0xF00)
                        {
                            case 0:
                                setAnimation(8);

                                break;

                            case 512:
                                setAnimation(7);

                                break;

                            case 1024:
                                setAnimation(9);
                        }
                }
        }
    }

    /**
     * Resets to frame 0 only when the animation actually changes, so calling it every tick does
     * not restart it.
     */
    private final void setAnimation(int anim)
    {
        if(this.animation==anim)
        {
            return;
        }

        this.animation=anim;
        setFrame(0);
    }

    /**
     * Keeps the hit box in step with the new frame.
     */
    private final void setFrame(int newFrame)
    {
        this.frame=newFrame;
        this.hitHalfWidth=this.heroAnims[this.animation][this.frame][0];
        this.hitHeight=this.heroAnims[this.animation][this.frame][1];
    }

    // stateFlags: 0xF000 stance, 0xF00 action, 0xF0 pose, 0xF direction.
    private final void setActionBits(int bits)
    {
        // This replaces the 0xF00 action nibble, while setStanceBits below replaces the 0xF000
        // stance nibble. Callers pass values already shifted into place. Actions used are 0 idle,
        // 256 attack key held, 512 melee, 768 shooting and 1024 dying.
        this.stateFlags=(this.stateFlags&0xFFFFF0FF|bits);
    }

    /**
     * Stance values in use: 0 standing, 4096 crouching, 8192 airborne.
     */
    private final void setStanceBits(int bits)
    {
        this.stateFlags=(this.stateFlags&0xFFFF0FFF|bits);
    }

    /**
     * Pose values in use: 0 still, 16 walking, 32 rising, 48 near the top, 64 falling.
     */
    private final void setPoseBits(int bits)
    {
        this.stateFlags=(this.stateFlags&0xFFFFFF0F|bits);
    }

    /**
     * Direction values in use: 0 none, 1 up held, 2 down held (set only in the air).
     */
    private final void setDirBits(int bits)
    {
        this.stateFlags=(this.stateFlags&0xFFFFFFF0|bits);
    }

    /**
     * Walks the pixels the hero's leading edge crosses this step, one column at a time, looking
     * for a wall tile (1) at head, middle or feet height, or a block spanning one of those
     * heights. On a hit it moves the hero so the leading edge touches that column and returns
     * true. Tile 2 is not a wall, so it can be passed sideways. facing is always 1 or -1, so the
     * loop reaches targetX.
     */
    private final boolean blockedAhead()
    {
        // Facing right from x 100 with half width 8 and moveStep 60, columns 108 to 113 are
        // checked.
        int targetX=this.playerX+this.facing*(this.hitHalfWidth+this.moveStep/10);
        int headY=this.playerY-this.hitHeight+2;
        int feetY=this.playerY+11-2;

        for(int x=this.playerX+this.facing*this.hitHalfWidth;x!=targetX;x+=this.facing)
        {
            // The head and feet probes sit 2 pixels inside the body so floor and ceiling tiles are
            // not taken for walls.
            if((tileAt(x>>3,headY>>3)==1)||(tileAt(x>>3,feetY>>3)==1)||(tileAt(x>>3,this.playerY>>3)==1))
            {
                this.playerX=(x-this.facing*this.hitHalfWidth);

                return true;
            }
            boolean blocked=false;

            for(int index=this.sprites.size()-1;index>=0;index--)
            {
                int[]sprite=(int[])this.sprites.elementAt(index);
                int left=sprite[1];
                int right=left+sprite[3];
                int top=sprite[2];
                int bottom=top+sprite[4];
                if((x<=left)||(x>=right))
                    continue;
                blocked|=(headY>top)&&(headY<bottom);
                blocked|=(feetY>top)&&(feetY<bottom);
                blocked|=(this.playerY>top)&&(this.playerY<bottom);
                if(!blocked)
                    continue;
                this.playerX=(x-this.facing*this.hitHalfWidth);

                return true;
            }
        }
        // Walking left may not take the hero past the left edge of the view, which suits the
        // right-only camera on most levels.
        if((this.facing==-1)&&(this.playerX-this.hitHalfWidth+this.facing*this.moveStep/10<this.cameraX))
        {
            return true;
        }

        return false;
    }

    /**
     * Crouching tick: losing the ground turns the crouch into a fall; otherwise only the action
     * changes and there is no walking. At the end of a crouched melee the hero stays in the
     * attack-held action while the key is down.
     */
    private final void updateCrouching(int keys)
    {
        if(!landedOnSurface())
        {
            setStanceBits(8192);
            updateAirborne(keys);
            return;
        }
        switch(this.stateFlags&0xF00)
        {
            case 0:
                if(((keys&0x100)!=0)&&(this.fireCooldown<=0))
                    setActionBits(768);
                else if((keys&0x40)!=0)
                {
                    if(canAct())
                        setActionBits(512);
                    else
                        setActionBits(256);
                }
                break;

            case 256:
                if(((keys&0x100)!=0)&&(this.fireCooldown<=0))
                    setActionBits(768);
                else if((keys&0x40)==0)
                    setActionBits(0);
                else if(canAct())
                    setActionBits(512);
                break;

            case 512:
                if(atLastFrame())
                    if((keys&0x40)!=0)
                        setActionBits(256);
                    else
                        setActionBits(0);
                break;

            case 768:
                if(atLastFrame())
                    setActionBits(0);
                break;

            case 1024:
                if(atLastFrame())
                    respawnPlayer();
        }
    }

    /**
     * Left or right turns and stands up, up stands up, and jump launches straight from the crouch.
     */
    private final void handleCrouchingKey(int key)
    {
        switch(key)
        {
            case 4:
                this.facing=-1;
                setStanceBits(0);

                break;

            case 8:
                this.facing=1;
                setStanceBits(0);

                break;

            case 16:
                setStanceBits(0);

                break;

            case 128:
                this.velocityY=this.jumpSpeed;
                setStanceBits(8192);
        }
    }

    /**
     * Looks for ground under the hero's two foot probes, 2 pixels in from each side, on every
     * pixel row from the feet down to where this tick's fall will put them. On tile 1 or 2 it sets
     * playerY so the feet rest on top of that tile row; on a block it rests them on the scanned
     * row. Never lands while rising.
     */
    private final boolean landedOnSurface()
    {
        if(this.velocityY<0)
            return false;
        int leftHit=0;
        int rightHit=0;
        int startY=this.playerY+11;
        // playerY 100 and velocityY 50 scan rows 111 to 116; ground in tile row 14, which starts
        // at 112, sets playerY to 101.
        int endY=this.playerY+11+this.velocityY/10;
        int leftX=this.playerX-this.hitHalfWidth+2;
        int rightX=this.playerX+this.hitHalfWidth-2;

        for(int y=startY;y<=endY;y++)
        {
            int tile=tileAt(leftX>>3,y>>3);
            leftHit|=(tile!=1)&&(tile!=2)?0:1;
            tile=tileAt(rightX>>3,y>>3);
            rightHit|=(tile!=1)&&(tile!=2)?0:1;
            // Only footing under both probes becomes the safe spot, so respawnPlayer does not put
            // the hero on a ledge edge.
            if((leftHit!=0)&&(rightHit!=0))
            {
                this.lastSafeX=this.playerX;
                this.lastSafeY=this.playerY;
            }
            if((leftHit!=0)||(rightHit!=0))
            {
                this.playerY=((y>>3<<3)-11);
                return true;
            }
            int onSprite=0;

            for(int index=this.sprites.size()-1;index>=0;index--)
            {
                int[]sprite=(int[])this.sprites.elementAt(index);
                int left=sprite[1];
                int right=left+sprite[3];
                int top=sprite[2];
                int bottom=top+sprite[4];
                // Only rows strictly between the block's top and bottom count.
                if((y>top)&&(y<bottom))
                {
                    onSprite=onSprite|((leftX>left)&&(leftX<right)?1:0)|((rightX>left)&&(rightX<right)?1:0)
                            |((this.playerX>left)&&(this.playerX<right)?1:0);
                    if(onSprite!=0)
                    {
                        this.playerY=(y-11);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Standing tick: without ground the hero becomes airborne and the rest waits for the next
     * tick. Otherwise held left or right turns and walks, held up sets direction 1, and the action
     * nibble moves through the attack states. A finished melee or shot starts another melee while
     * the attack key is still held.
     */
    private final void updateStanding(int keys)
    {
        if(!landedOnSurface())
        {
            setStanceBits(8192);
            return;
        }
        if((keys&0x4)!=0)
        {
            this.facing=-1;
            setPoseBits(16);
            stepForward();
        }
        else if((keys&0x8)!=0)
        {
            this.facing=1;
            setPoseBits(16);
            stepForward();
        }
        else
            setPoseBits(0);
        if((keys&0x10)!=0)
            setDirBits(1);
        else
            setDirBits(0);
        switch(this.stateFlags&0xF00)
        {
            case 0:
                if(((keys&0x100)!=0)&&(this.fireCooldown<=0))
                    setActionBits(768);
                else if((keys&0x40)!=0)
                {
                    if(canAct())
                        setActionBits(512);
                    else
                        setActionBits(256);
                }
                break;

            case 256:
                if(((keys&0x100)!=0)&&(this.fireCooldown<=0))
                    setActionBits(768);
                else if((keys&0x40)==0)
                    setActionBits(0);
                else if(canAct())
                    setActionBits(512);
                break;

            case 512:
            case 768:
                if(atLastFrame())
                {
                    if((keys&0x40)==0)
                        setActionBits(0);
                    else if(canAct())
                        setActionBits(512);
                    else
                        setActionBits(256);
                }
                break;

            case 1024:
                if(atLastFrame())
                    respawnPlayer();
        }
    }

    /**
     * Presses only turn, crouch or jump; walking is read from held keys in updateStanding.
     */
    private final void handleStandingKey(int key)
    {
        switch(key)
        {
            case 4:
                this.facing=-1;

                break;

            case 8:
                this.facing=1;

                break;

            case 16:
                setDirBits(1);

                break;

            case 32:
                setStanceBits(4096);
                setDirBits(0);

                return;

            case 128:
                setStanceBits(8192);
                this.velocityY=this.jumpSpeed;

                return;
        }
    }

    /**
     * Applies a melee swing only on frame 4 of the animation, so each swing lands once. The reach
     * runs 35 pixels in front of playerX and 20 above and below playerY: enemies in it take
     * attackPower and give 100 points, coins in it are collected, and blocks in it take
     * attackPower.
     */
    private final void hitEnemies()
    {
        if(this.frame!=4)
            return;
        int left=this.playerX-(this.facing==-1?35:0);
        int right=this.playerX+(this.facing==-1?0:35);
        int top=this.playerY-20;
        int bottom=this.playerY+20;

        for(int index=this.enemies.size()-1;index>=0;index--)
        {
            int[]enemy=(int[])this.enemies.elementAt(index);
            int[]info=getEnemyInfo(enemy);
            // Dying enemies, and types whose info[10] is 1, are not hit by melee.
            if((enemy[7]>0)||(info[10]==1))
                continue;
            int[]frameData=getEnemyFrame(enemy);
            if((enemy[2]-frameData[0]<right)&&(enemy[2]+frameData[0]>left)&&(enemy[3]-frameData[1]<bottom)&&(enemy[3]+11>top))
            {
                // damageEnemy divides by 5, so attackPower 10 removes 2 hit points.
                damageEnemy(enemy,this.attackPower);
                addScore(100);
            }
        }

        for(int index=this.coins.size()-1;index>=0;index--)
        {
            int[]coin=(int[])this.coins.elementAt(index);
            if((coin[1]-12<right)&&(coin[1]+12>left)&&(coin[2]-14<bottom)&&(coin[2]+14>top))
                collectCoin(coin);
        }
        for(int index=this.sprites.size()-1;index>=0;index--)
        {
            int[]sprite=(int[])this.sprites.elementAt(index);
            if((sprite[1]<right)&&(sprite[2]<bottom)&&(sprite[1]+sprite[3]>left)&&(sprite[2]+sprite[4]>top))
                damageSprite(sprite,this.attackPower);
        }
    }

    /**
     * Fires on the first frame of the shooting action when a bomb is left and the cooldown is
     * over. The shot is type 3, owned by the hero (owner 1), placed 40 pixels ahead and 15 above
     * playerY with zero speed, so it stays put and hits what it overlaps until moveShots removes
     * it.
     */
    private final void fireShot()
    {
        if((this.frame!=0)||(this.bombs<=0)||(this.fireCooldown>0))
            return;
        spawnShot(3,this.playerX+this.facing*40,this.playerY-15,this.facing*0,0,this.facing,1,0);

        this.fireCooldown=this.shotDelay;
        this.bombs-=1;
    }

    /**
     * Walks one step over small ledges: if the tile in front one row above the feet is ground and
     * the one above that is empty, the hero rises 8 pixels; if the tile in front at foot level is
     * empty with ground below, he drops 8. He then moves moveStep/10 unless blockedAhead stops
     * him.
     */
    private final void stepForward()
    {
        int column=this.playerX+this.facing*this.hitHalfWidth>>3;
        int row=this.playerY+11>>3;
        if(((tileAt(column,row-1)==1)||(tileAt(column,row-1)==2))&&(tileAt(column,row-2)==0))
            this.playerY-=8;
        else if((tileAt(column,row)==0)&&
                ((tileAt(column,row+1)==1)||(tileAt(column,row+1)==2)))
            this.playerY+=8;
        if(!blockedAhead())
            this.playerX+=this.facing*this.moveStep/10;
    }

    /**
     * Hiding the canvas during play pauses it, stops the music and forgets held keys, which may be
     * released while hidden.
     */
    public void hideNotify()
    {
        if(this.screenId==1)
        {
            this.pauseSelection=0;
            this.pauseOpen=true;
            stopMusic();
            clearHeldKeys();
        }
    }

    /**
     * Score table: eight rows 14 pixels apart from y 64, each rank at the left and its score
     * right-aligned at x 156.
     */
    private final void drawHighScores()
    {
        gfx.setClip(0,0,176,208);
        gfx.drawImage(uiImages[0],0,0,0);
        fillRowsWithColor(0,0,176,208,(short)24576);
        gfx.setColor(15826176);
        gfx.drawString("游戏积分榜",88,9,Graphics.HCENTER|Graphics.TOP);
        gfx.setColor(16777215);
        gfx.drawString("排名：",6,39,0);
        gfx.drawString("分数",133,39,0);
        gfx.setColor(16776192);
        gfx.drawLine(0,57,176,57);
        gfx.drawLine(0,180,176,180);

        for(int i=0;i<8;i++)
        {
            // The clip is reset each row because drawNumber leaves it on its last digit.
            gfx.setClip(0,0,176,208);
            gfx.setColor(15826176);
            gfx.drawString(i+1+".",6,64+i*14,0);
            drawNumber(this.topScores[i],156,66+i*14,1,1);
        }
    }

    /**
     * Reads the record store each time the screen opens, so the table shows the latest saved
     * scores.
     */
    private final void loadHighScores()
    {
        System.arraycopy(loadHighScoresArray(),0,this.topScores,0,8);
    }

    private final void handleHighScoreKey(int key)
    {
        switch(key)
        {
            case 2:
                setScreen(0);
        }
    }

    private final void refreshHighScores()
    {
        repaintNow();
    }

    /**
     * Draws each floating number centred on its world position in the small digits.
     */
    private final void drawEffects()
    {
        gfx.setClip(0,0,176,208);

        for(int index=this.effects.size()-1;index>=0;index--)
        {
            int[]effect=(int[])this.effects.elementAt(index);
            drawNumber(effect[2],toScreenX(effect[0]),toScreenY(effect[1]),2,0);
        }
    }

    /**
     * Each number rises one pixel per tick and is removed once its age passes its lifetime.
     */
    private final void updateEffects()
    {
        for(int index=this.effects.size()-1;index>=0;index--)
        {
            int[]effect=(int[])this.effects.elementAt(index);
            effect[1]-=1;
            effect[3]+=1;
            if(effect[3]>effect[4])
                this.effects.removeElementAt(index);
        }
    }

    /**
     * Draws the HUD frame, the score right-aligned at x 161, the lives, and two bars shown by
     * clipping: health at 2 pixels per point, 48 at a full 24, and bombs at 6 pixels each, 48 at
     * 8.
     */
    private final void drawHud()
    {
        gfx.setClip(0,0,176,208);

        gfx.drawImage(uiImages[5],5,8,Graphics.LEFT|Graphics.TOP);
        drawNumber(this.score,161,8,1,1);
        drawNumber(this.lives,45,11,0,0);
        gfx.setColor(0);
        gfx.setClip(0,0,176,208);
        gfx.setClip(52,9,this.hp<<1,5);
        gfx.drawImage(uiImages[7],52,10,0);
        gfx.setClip(52,16,this.bombs*6,5);
        gfx.drawImage(uiImages[6],52,17,0);
    }

    /**
     * Maps key codes to action bits: the arrow codes -1 to -4 and the digit keys 2, 8, 4 and 6
     * (ASCII 50, 56, 52, 54) give up 16, down 32, left 4 and right 8; code -5 and the 5 key give
     * attack 64; the soft keys -6 and -7 give 1 and 2; star and hash give jump 128; the 0 key
     * gives 256. Anything else gives 0.
     */
    private int keyToMask(int keyCode)
    {
        switch(keyCode)
        {
            case -1:
            case 50:
                return 16;

            case -2:
            case 56:
                return 32;

            case -3:
            case 52:
                return 4;

            case -4:
            case 54:
                return 8;

            case -5:
            case 53:
                return 64;

            case -6:
                return 1;

            case -7:
                return 2;

            case 35:
            case 42:
                return 128;

            case 48:
                return 256;
        }
        return 0;
    }

    /**
     * Records the key as held, then passes one press to the active screen.
     */
    protected void keyPressed(int keyCode)
    {
        setKeyHeld(keyToMask(keyCode),true);
        handleKeyAction(keyToMask(keyCode));
    }

    protected void keyReleased(int keyCode)
    {
        setKeyHeld(keyToMask(keyCode),false);
    }

    /**
     * Repeats only refresh the held state and send no press, so menus do not auto-repeat.
     */
    protected void keyRepeated(int keyCode)
    {
        setKeyHeld(keyToMask(keyCode),true);
    }

    /**
     * Shows the intro picture for the first 10 paints, then the menu: six items 30 pixels apart
     * from y 21, with the cursor image drawn under the selected one. introFrames counts paints,
     * not time.
     */
    private final void drawTitleMenu()
    {
        String[]items={
                "开始游戏","游戏设置","游戏帮助","游戏排行","游戏关于","退出游戏" };

        gfx.setClip(0,0,176,208);
        if(this.introFrames>=10)
        {
            gfx.drawImage(uiImages[0],0,0,0);
            gfx.setColor(255,255,0);
            gfx.drawImage(uiImages[8],88,21+this.titleSelection*30,Graphics.HCENTER|Graphics.TOP);
            for(int i=0;i<items.length;i++)
                gfx.drawString(items[i],88,21+i*30,Graphics.HCENTER|Graphics.TOP);
        }

        else
        {
            gfx.drawImage(uiImages[0],0,0,0);

            gfx.drawImage(uiImages[1],15,138,0);
        }
        if(this.introFrames<10)
        {
            this.introFrames+=1;
        }
    }

    /**
     * Runs a title menu item: 0 starts a new game and its music, 1 settings, 2 help, 3 high
     * scores, 4 about, 5 exit.
     */
    private final void activateMenuItemAt(int item)
    {
        switch(item)
        {
            case 0:

                setScreen(1);

                playMusic();

                break;

            case 1:

                setScreen(6);

                break;

            case 2:

                setScreen(2);

                break;

            case 3:

                setScreen(5);

                break;

            case 4:

                setScreen(3);

                break;

            case 5:

                signalExit();
        }
    }

    private final void resetMenuSelection()
    {
        this.titleSelection=0;
    }

    /**
     * Select (mask 1 or 64) activates, and up or down move within 0 to menuCount minus 1, only
     * once the intro has finished.
     */
    private final void handleMenuKeys(int key)
    {
        switch(key)
        {
            case 1:
            case 64:
                if(this.introFrames>=10)
                {
                    activateMenuItemAt(this.titleSelection);  }
                break;

            case 16:
                if(this.introFrames>=10)
                {
                    if(this.titleSelection>0)
                        this.titleSelection-=1;
                    repaintNow();
                }
                break;

            case 32:
                if(this.introFrames>=10)
                {
                    if(this.titleSelection<this.menuCount-1)
                        this.titleSelection+=1;
                    repaintNow();
                }
        }
    }

    private final void refreshMenu()
    {
        repaintNow();
    }

    private final void drawExtras()
    {
    }

    /**
     * In mode 1, clearing every enemy on level 10 runs the ending inside this call: it clears
     * shots, keeps simulating with keys ignored until the hero lands, plays 29 more frames, fades
     * to black, saves the score and asks updateGame to return to the menu. Each inner loop
     * repaints synchronously without waiting on frameInterval, so these frames run as fast as they
     * can be drawn.
     */
    private final boolean checkLevelClear()
    {
        switch(this.gameMode)
        {
            case 1:
                if((currentLevel==10)&&(this.enemies.size()==0))
                {
                    // While endingTimer is above 0, enemies freeze and updatePlayer ignores keys,
                    // for the whole sequence.
                    this.endingTimer=1;
                    this.enemies.removeAllElements();
                    this.shots.removeAllElements();

                    while(!landedOnSurface())
                    {
                        settleSprites();
                        updateEnemies();
                        updatePlayer();
                        updateItems();
                        moveShots();
                        updateEffects();
                        updateObjects();
                        repaintNow();
                    }
                    // endingTimer starts at 1, so this loop runs 29 times.
                    while(this.endingTimer<30)
                    {
                        this.endingTimer+=1;
                        advanceFrame();
                        settleSprites();

                        updateItems();
                        updateEffects();
                        updateObjects();
                        repaintNow();
                    }
                    fadeToColor(0,1);
                    this.endingTimer=0;
                    switch(this.gameMode)
                    {
                        case 1:
                            saveHighScore(this.score);
                            this.goMenuPending=true;
                            stopMusic();

                            return true;
                    }
                    return true;
                }
                return false;
        }

        return false;
    }

    /**
     * Puts the hero in a clean standing state at the origin with a 10-tick reloadTimer; startGame
     * then loads a level and places him.
     */
    private final void resetGameState()
    {
        this.reloadTimer=10;
        this.endingTimer=0;
        resetTimers();

        this.hp=24;
        this.gameOver=false;

        this.stateFlags=0;
        this.animation=0;
        this.frame=0;
        this.fireCooldown=0;

        this.playerX=0;
        this.playerY=0;
        this.velocityY=0;
        this.facing=1;
        this.flickerTimer=0;

        this.stateFlags=0;
        this.animation=0;

        this.frame=0;
        this.hitHalfWidth=0;
        this.hitHeight=0;
    }

    /**
     * Accepts modes 1 and 2 only: mode 1 starts on level 1 and mode 2 on level 6, both with the
     * hero at 10,100 and the camera snapped to him. Any other mode returns false with no state
     * changed.
     */
    private final boolean startGame(int mode)
    {
        if((mode!=1)&&(mode!=2))
        {
            return false;
        }
        this.gameMode=mode;
        resetGameState();

        switch(mode)
        {
            case 1:
                loadLevel(1);

                setPlayerPos(10,100);

                break;

            case 2:

                loadLevel(6);

                setPlayerPos(10,100);

                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * Adds an animated object: 0 type, 1 and 2 position, 3 to 6 extents left, up, right and down
     * from the anchor, 7 and 8 sheet size, 9 frame width, 10 frame count, 11 current frame, 12 and
     * 13 speed and 14 and 15 acceleration in hundredths of a pixel per tick, 16 facing, 17 mode.
     * Mode 0 plays once, 1 loops, 2 loops until it leaves the view.
     */
    private final void spawnObject(int type,int x,int y,int speedX,int speedY,int accelX,int accelY,int direction,int mode)
    {
        int[]object=new int[18];
        object[0]=type;
        object[1]=x;
        object[2]=y;
        object[3]=this.movieFrames[type][1];
        object[4]=this.movieFrames[type][2];
        // The right extent is frame width minus anchor x; a 24-pixel frame with anchor 10 gives
        // 14.
        object[5]=(this.movieFrames[type][3]-this.movieFrames[type][1]);
        object[6]=(this.movieFrames[type][4]-this.movieFrames[type][2]);
        object[7]=this.movieImages[type].getWidth();
        object[8]=this.movieImages[type].getHeight();
        object[10]=this.movieFrames[type][0];
        object[9]=this.movieFrames[type][3];
        object[11]=0;
        object[12]=speedX;
        object[13]=speedY;
        object[14]=accelX;
        object[15]=accelY;
        object[16]=direction;
        object[17]=mode;

        this.objects.addElement(object);
    }

    /**
     * Draws each object in view, clipped to one frame, with the sheet shifted by current frame
     * times frame width to show that frame.
     */
    private final void drawObjects()
    {
        for(int index=this.objects.size()-1;index>=0;index--)
        {
            int[]object=(int[])this.objects.elementAt(index);

            // Facing -1 puts the left extent to the left of x; any other facing swaps the two
            // extents.
            int left=object[1]-(object[16]==-1?object[3]:object[5]);
            int top=object[2]-object[4];
            int right=object[1]+(object[16]==-1?object[5]:object[3]);
            int bottom=object[2]+object[6];
            int drawX=object[16]==-1?left-object[11]*object[9]:right+object[11]*object[9]-object[7];
            if(isInView(left,top,right,bottom))
            {
                setClipRect(left,top,object[9],object[8]);
                gfx.drawImage(this.movieImages[object[0]],drawX-this.cameraX,top-this.cameraY,object[16]==-1?0:8192);
            }
        }
    }

    /**
     * Reads a count, then per object a type and tile x and y as signed bytes; level objects use
     * mode 1 and loop for good.
     */
    private final void readObjects(InputStream in) throws IOException
    {
        for(int count=in.read()-1;count>=0;count--)
        {
            spawnObject(in.read(),readSignedByte(in)*8,readSignedByte(in)*8,0,0,0,0,-1,1);
        }
    }

    /**
     * Reads movi.bin: a count, then per object type a tile image index, frame count, anchor x and
     * anchor y. Frame width is sheet width over frame count, so a 96-pixel sheet of 4 frames gives
     * 24. Errors are ignored, leaving later types unset.
     */
    private final void loadMovies()
    {
        InputStream in=openResource("/movi.bin");
        try
        {
            this.movieFrames=new int[in.read()][5];
            this.movieImages=new Image[this.movieFrames.length];

            for(int index=0;index<this.movieFrames.length;index++)
            {
                this.movieImages[index]=tileImages[in.read()];
                this.movieFrames[index][0]=in.read();
                this.movieFrames[index][1]=in.read();
                this.movieFrames[index][2]=in.read();
                this.movieFrames[index][3]=(this.movieImages[index].getWidth()/this.movieFrames[index][0]);
                this.movieFrames[index][4]=this.movieImages[index].getHeight();
            }
            in.close();
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * Removes finished objects, then moves each object by its speed, adds acceleration to the
     * speed and steps its frame, wrapping after the last.
     */
    private final void updateObjects()
    {
        for(int index=this.objects.size()-1;index>=0;index--)
        {
            int[]object=(int[])this.objects.elementAt(index);
            int left=object[1]-(object[16]==-1?object[3]:object[5]);
            int top=object[2]-object[4];
            int right=object[1]+(object[16]==-1?object[5]:object[3]);
            int bottom=object[2]+object[6];
            switch(object[17])
            {
                case 0:
                    // A mode 0 object is removed when it starts a tick on its last frame, so that
                    // frame is drawn once.
                    if(object[11]==object[10]-1)
                        this.objects.removeElementAt(index);
                    break;

                case 2:
                    if(!isInView(left,top,right,bottom))
                        this.objects.removeElementAt(index);
                    break;
            }
            // Speeds are in hundredths: debris from damageEnemy starts at -300 vertically with
            // +100 a tick, so it rises 3, 2 and 1 pixels, pauses, then falls.
            object[1]+=object[12]/100;
            object[2]+=object[13]/100;
            object[12]+=object[14];
            object[13]+=object[15];
            object[11]=(object[11]<object[10]-1?object[11]+1:0);
        }
    }

    /**
     * Adds an enemy: 0 type, 1 image from enemyInfo, 2 x, 3 y, 4 frame, 5 facing (starting at 1),
     * 6 state, 7 dead flag, 8 hit points from enemyInfo, 9 attack cooldown, 10 swing timer, 11
     * patrol offset, 12 a flag, 13 shot timer. States in use: 0 idle, 1 moving, 2 attacking, 3
     * hurt, 4 a one-shot animation kind 0 plays before moving, 5 dying.
     */
    private final void spawnEnemy(int type,int x,int y)
    {
        int[]enemy=new int[15];
        enemy[0]=type;
        enemy[1]=this.enemyInfo[type][0];
        enemy[2]=x;
        enemy[3]=y;
        enemy[4]=0;
        enemy[5]=1;
        enemy[6]=0;
        enemy[7]=0;
        enemy[8]=this.enemyInfo[enemy[0]][1];
        enemy[9]=0;
        enemy[12]=0;
        enemy[13]=0;
        enemy[14]=0;
        this.enemies.addElement(enemy);
    }

    /**
     * Draws each enemy as four clipped parts, each culled on its own; a part whose first value is
     * nonzero is mirrored against the enemy's facing.
     */
    private final void drawEnemies()
    {
        for(int index=this.enemies.size()-1;index>=0;index--)
        {
            int[]enemy=(int[])this.enemies.elementAt(index);
            int imageIndex=enemy[1];
            int x=enemy[2];
            int y=enemy[3];
            int direction=enemy[5];
            int[]frameData=getEnemyFrame(enemy);

            for(int part=0;part<4;part++)
            {
                int clipX=x-(direction==-1?frameData[6+8*part+1]:frameData[6+8*part+3]);
                int clipY=y-frameData[6+8*part+2];
                int clipWidth=frameData[6+8*part+1]+frameData[6+8*part+3];
                int clipHeight=frameData[6+8*part+2]+frameData[6+8*part+4];
                int drawX=x-(enemy[5]==-1?frameData[6+8*part+6]:frameData[6+8*part+7]);
                int drawY=y-frameData[6+8*part+5];
                int flip=frameData[6+8*part+0]==0?1:-1;
                // Facing times the part flip equal to -1 draws the image as stored; otherwise it
                // is flipped horizontally.
                int transform=enemy[5]*flip==-1?0:8192;
                if(isInView(clipX,clipY,clipX+clipWidth,clipY+clipHeight))
                {
                    setClipRect(clipX,clipY,clipWidth,clipHeight);
                    drawImageAt(tileImages[imageIndex],drawX,drawY,transform);
                }
            }
        }
    }

    /**
     * Performs one attack once the cooldown at enemy[9] is over. Types with info[10] 0 strike only
     * on their attack frame info[7]. A negative info[13] means melee: the frame's attack box,
     * offset forward by facing, damages the hero with info[2]. Otherwise a shot of type info[13]
     * is fired with owner 0 and speeds info[11] and info[12] times 100. The cooldown then restarts
     * at info[6].
     */
    private final void enemyAttack(int[]enemy)
    {
        if(enemy[9]>0)
            return;
        int[]info=getEnemyInfo(enemy);
        int[]frameData=getEnemyFrame(enemy);
        if((info[10]==0)&&(enemy[4]!=info[7]))
            return;
        if(info[13]<0)
        {
            int hitX=enemy[2]+enemy[5]*frameData[2];
            int hitY=enemy[3]+frameData[3];
            int rangeX=frameData[4];
            int rangeY=frameData[5];
            if(hitsPlayer(hitX-rangeX,hitY-rangeY,hitX+rangeX,hitY+rangeY))
                damagePlayer(this.enemyInfo[enemy[0]][2]);
        }
        else
        {
            spawnShot(info[13],enemy[2]+enemy[5]*frameData[2],enemy[3]-frameData[3],enemy[5]*info[11]*100,info[12]*100,enemy[5],0,0);
        }
        enemy[9]=info[6];
    }

    private final int[] getEnemyInfo(int[]enemy)
    {
        return this.enemyInfo[enemy[0]];
    }

    private final int[] getEnemyFrame(int[]enemy)
    {
        return this.enemyAnims[enemy[0]][enemy[6]][enemy[4]];
    }

    /**
     * Takes a fifth of the damage from hit points. A kill gives info[3] points, spawns death
     * object info[14] and debris info[15] when not negative, sets the dead flag so no further hits
     * land, and starts the dying state; updateEnemies removes the enemy when that animation ends.
     * A survivor enters the hurt state, except kind 3.
     */
    private final void damageEnemy(int[]enemy,int damage)
    {
        enemy[8]-=damage/5;
        int[]info=getEnemyInfo(enemy);
        if(enemy[8]<=0)
        {
            int x=enemy[2];
            int y=enemy[3];
            addScore(info[3]);
            if(info[14]>=0)
                spawnObject(info[14],x,y,0,0,0,0,-1,0);
            if(info[15]>=0)
            {
                // Types with info[10] 0 throw one piece of debris in the hero's facing direction;
                // others throw four pieces fanned out.
                if(info[10]==0)
                {
                    spawnObject(info[15],x,y,this.facing*400,-300,0,100,-1,2);
                }
                else
                {
                    spawnObject(info[15],x,y,400,-700,0,100,-1,2);
                    spawnObject(info[15],x,y,-200,-800,0,100,-1,2);
                    spawnObject(info[15],x,y,-500,-600,0,100,-1,2);
                    spawnObject(info[15],x,y,700,-400,0,100,-1,2);
                }
            }
            enemy[7]=1;
            setEnemyState(enemy,5);
        }
        else if(info[4]!=3)
        {
            setEnemyState(enemy,3);
        }
    }

    /**
     * Reads a count, then per enemy a type byte and x and y as little-endian signed shorts in
     * pixels. Java evaluates arguments left to right, so the reads keep file order.
     */
    private final void readEnemies(InputStream in) throws IOException
    {
        for(int count=in.read()-1;count>=0;count--)
        {
            spawnEnemy(in.read(),readShort(in),readShort(in));
        }
    }

    /**
     * Reads ogre.bin: a type count, then per type 16 signed values and six states, each a frame
     * count and 38 values per frame: six signed bytes, then four parts of six signed bytes and two
     * signed shorts. Errors print the trace and leave later types unset.
     */
    private void loadEnemies()
    {
        InputStream in=openResource("/ogre.bin");
        try
        {
            int count=in.read();
            this.enemyInfo=new int[count][16];
            this.enemyAnims=new int[count][6][][];

            for(int type=0;type<count;type++)
            {
                for(int value=0;value<16;value++)
                {
                    this.enemyInfo[type][value]=readSignedByte(in);
                }
                for(int state=0;state<6;state++)
                {
                    int frameCount=in.read();
                    this.enemyAnims[type][state]=new int[frameCount][38];

                    for(int frameIndex=0;frameIndex<frameCount;frameIndex++)
                    {
                        for(int value=0;value<6;value++)
                        {
                            this.enemyAnims[type][state][frameIndex][value]=(byte)in.read();
                        }
                        for(int part=0;part<4;part++)
                        {
                            for(int value=0;value<6;value++)
                            {
                                this.enemyAnims[type][state][frameIndex][6+part*8+value]=readSignedByte(in);
                            }
                            this.enemyAnims[type][state][frameIndex][6+part*8+6]=readShort(in);
                            this.enemyAnims[type][state][frameIndex][6+part*8+7]=readShort(in);
                        }
                    }
                }
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Steps the frame and returns true when it wraps from the last frame to 0, which callers take
     * to mean the animation has finished.
     */
    private final boolean advanceEnemyFrame(int[]enemy)
    {
        if(enemy[4]<this.enemyAnims[enemy[0]][enemy[6]].length-1)
        {
            enemy[4]++;
            return false;
        }
        enemy[4]=0;
        return true;
    }

    /**
     * Same step, always returning true; callers ignore the result.
     */
    private final boolean loopEnemyFrame(int[]enemy)
    {
        if(enemy[4]<this.enemyAnims[enemy[0]][enemy[6]].length-1)
            enemy[4]++;
        else
            enemy[4]=0;
        return true;
    }

    /**
     * Runs each enemy by its behaviour kind, info[4], and its state. Kind 0 waits until the hero
     * is within 71 by 46 pixels, plays state 4 once, then walks. Kind 1 walks toward the hero and
     * attacks in reach. Kind 2 moves straight through tiles and attacks within 35 pixels. Kind 3
     * patrols, swings and fires pairs of shots. Kinds 0 and 1 fall 4 pixels a tick without ground
     * and do nothing else while out of view. Nothing runs during the level ending.
     */
    private final void updateEnemies()
    {
        if(this.endingTimer>0)
            return;

        for(int index=this.enemies.size()-1;index>=0;index--)
        {
            int[]enemy=(int[])this.enemies.elementAt(index);
            int[]info=getEnemyInfo(enemy);
            int[]frameData=getEnemyFrame(enemy);
            int x=enemy[2];
            int y=enemy[3];
            int direction=enemy[5];
            int left=enemy[2]-frameData[0];
            int top=enemy[3]-frameData[1];
            int right=enemy[2]+frameData[0];
            int bottom=enemy[3]+11;
            int kind=info[4];
            int distanceX=Math.abs(this.playerX-x);
            int distanceY=Math.abs(this.playerY-y);
            // The attack cooldown runs down every tick, in every state.
            if(enemy[9]>0)
                enemy[9]--;
            switch(kind)
            {
                case 0:
                    if(!enemyOnGround(enemy))
                        enemy[3]+=4;
                    // break leaves only the kind switch; the loop goes on with the next enemy.
                    if(!isInView(left,top,right,bottom))
                        break;
                    switch(enemy[6])
                    {
                        case 0:
                            enemy[12]=0;
                            if((distanceX<71)&&(distanceY<46))
                            {
                                setEnemyState(enemy,4);
                                continue;
                            }
                            enemy[5]=this.playerX<x?1:-1;
                            loopEnemyFrame(enemy);
                            continue;

                        case 1:
                            if(!isInView(left,top,right,bottom))
                            {
                                this.enemies.removeElementAt(index);
                                continue;
                            }
                            enemy[5]=this.playerX>x?-1:1;
                            enemyStep(enemy);
                            loopEnemyFrame(enemy);
                            continue;

                        case 3:
                            if(advanceEnemyFrame(enemy))
                                setEnemyState(enemy,0);
                            continue;

                        case 4:
                            enemy[5]=this.playerX>x?1:-1;
                            if(advanceEnemyFrame(enemy))
                            {
                                setEnemyState(enemy,1);
                                enemy[12]=1;
                            }
                            continue;

                        case 5:
                            if(advanceEnemyFrame(enemy))
                                this.enemies.removeElementAt(index);
                            continue;

                        default:
                            continue;
                    }

                case 1:
                    if(!enemyOnGround(enemy))
                        enemy[3]+=4;
                    if(!isInView(left,top,right,bottom))
                        break;
                    switch(enemy[6])
                    {
                        case 0:
                            setEnemyState(enemy,1);
                            enemy[5]=this.playerX>x?1:-1;
                            continue;

                        case 1:
                            // Attacks once the hero touches the reach box of info[8] by info[9]
                            // around the enemy and the cooldown is over.
                            if((hitsPlayer(x-info[8],y-info[9],x+info[8],y+info[9]))&&(enemy[9]<=0))
                            {
                                enemy[5]=this.playerX>x?1:-1;
                                setEnemyState(enemy,2);
                                continue;
                            }
                            // Closes in only while farther than info[5] pixels, turning toward a
                            // point 35 pixels right of the hero.
                            if(distanceX>=info[5])
                            {
                                enemy[5]=this.playerX+35>x?1:-1;
                                enemyStep(enemy);
                            }
                            loopEnemyFrame(enemy);
                            continue;

                        case 2:
                            enemyAttack(enemy);
                            if(advanceEnemyFrame(enemy))
                            {
                                setEnemyState(enemy,1);
                                enemy[9]=info[6];
                            }
                            continue;

                        case 3:
                            enemyAttack(enemy);
                            if(advanceEnemyFrame(enemy))
                                setEnemyState(enemy,1);
                            continue;

                        case 5:
                            if(advanceEnemyFrame(enemy))
                                this.enemies.removeElementAt(index);
                            continue;

                        default:
                            continue;
                    }

                case 2:
                    switch(enemy[6])
                    {
                        case 0:
                            if(isInView(left,top,right,bottom))
                            {
                                enemy[5]=this.playerX>x?1:-1;
                                setEnemyState(enemy,1);
                            }
                            continue;

                        case 1:
                            // Kind 2 ignores tiles and blocks; it simply moves info[5] pixels
                            // toward the hero each tick.
                            if((distanceX<35)&&(enemy[9]<=0))
                            {
                                setEnemyState(enemy,2);
                                continue;
                            }
                            if(distanceX>=info[5])
                            {
                                enemy[5]=this.playerX>x?1:-1;
                                enemy[2]+=enemy[5]*info[5];
                            }
                            loopEnemyFrame(enemy);
                            continue;

                        case 2:
                            if(enemy[4]==info[7])
                                enemyAttack(enemy);
                            if(advanceEnemyFrame(enemy))
                            {
                                setEnemyState(enemy,0);
                                enemy[9]=info[6];
                            }
                            continue;

                        case 3:
                            enemyAttack(enemy);
                            if(distanceX>=info[5])
                            {
                                enemy[5]=this.playerX>x?1:-1;
                                enemy[2]+=enemy[5]*info[5];
                            }
                            if(advanceEnemyFrame(enemy))
                                setEnemyState(enemy,1);
                            continue;

                        case 5:
                            if(advanceEnemyFrame(enemy))
                                this.enemies.removeElementAt(index);
                            continue;

                        default:
                            continue;
                    }

                case 3:
                    switch(enemy[6])
                    {
                        case 0:
                            if(isInView(left,top,right,bottom))
                            {
                                enemy[5]=this.playerX>x?1:-1;
                                setEnemyState(enemy,1);
                                enemy[9]=50;
                                enemy[11]=0;
                            }
                            continue;

                        case 1:
                        case 2:
                        case 3:
                            // Patrols back and forth within 50 pixels of its start.
                            if(enemy[11]<-50)
                                enemy[5]=1;
                            else if(enemy[11]>50)
                                enemy[5]=-1;
                            // The offset in enemy[11] tracks distance from the start; it turns
                            // once past 50 either way, so with a step of 2 it swings between -52
                            // and 52.
                            enemy[2]+=enemy[5]*info[5];
                            enemy[11]+=enemy[5]*info[5];
                            // Every 50 ticks the swing timer restarts at 40, so the swing state
                            // lasts 40 of every 50 ticks.
                            if(enemy[9]<=0)
                            {
                                enemy[10]=40;
                                enemy[9]=50;
                            }
                            if(enemy[10]>0)
                            {
                                int hitY=enemy[3]+frameData[3];
                                int rangeX=frameData[4];
                                int rangeY=frameData[5];
                                int hitX=enemy[2]+frameData[2];
                                if(hitsPlayer(hitX-rangeX,hitY-rangeY,hitX+rangeX,hitY+rangeY))
                                    damagePlayer(this.enemyInfo[enemy[0]][2]);
                                int secondHitX=enemy[2]+frameData[2];
                                if(hitsPlayer(secondHitX-rangeX,hitY-rangeY,secondHitX+rangeX,hitY+rangeY))
                                    damagePlayer(this.enemyInfo[enemy[0]][2]);
                                enemy[6]=2;
                                enemy[10]--;
                            }
                            else
                            {
                                enemy[6]=1;
                            }
                            // The shot timer reloads at 14 and fires at 0, a pair every 15 ticks,
                            // from 62 pixels either side and 49 above, moving inward and down at 7
                            // pixels a tick on each axis.
                            if(enemy[13]<=0)
                            {
                                int shotY=y-49;
                                spawnShot(info[13],x+62,shotY,-700,700,direction,0,0);
                                spawnShot(info[13],x-62,shotY,700,700,direction,0,0);
                                enemy[13]=14;
                            }
                            else
                            {
                                enemy[13]--;
                            }
                            loopEnemyFrame(enemy);
                            continue;

                        case 5:
                            if(advanceEnemyFrame(enemy))
                                this.enemies.removeElementAt(index);
                            continue;

                        default:
                            continue;
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Resets the frame only when the state changes, so setting the same state again does not
     * restart it.
     */
    private final void setEnemyState(int[]enemy,int state)
    {
        if(enemy[6]!=state)
        {
            enemy[6]=state;
            enemy[4]=0;
        }
    }

    /**
     * True when the tile in front of the enemy at body or lower height is a wall, when there is no
     * ground (tile 0 or off the map) just below its feet in front, or when a block spans its head,
     * feet or body height there. The ground check keeps walkers from stepping off ledges and map
     * edges.
     */
    private final boolean enemyBlocked(int[]enemy)
    {
        int[]frameData=getEnemyFrame(enemy);
        int frontX=enemy[2]+enemy[5]*frameData[0];
        int feetY=enemy[3]+11;
        int headY=enemy[3]-frameData[1];
        int bodyY=enemy[3];
        boolean blocked=tileAt(frontX>>3,feetY-11>>3)==1|tileAt(frontX>>3,feetY-4>>3)==1|tileAt(frontX>>3,feetY+3>>3)==0
                |tileAt(frontX>>3,feetY+3>>3)==-1;
        if(blocked)
            return true;

        for(int index=this.sprites.size()-1;index>=0;index--)
        {
            int[]sprite=(int[])this.sprites.elementAt(index);
            int left=sprite[1];
            int right=left+sprite[3];
            int top=sprite[2];
            int bottom=top+sprite[4];
            if((frontX>left)&&(frontX<right))
            {
                blocked=blocked|((headY>top)&&(headY<bottom))|((feetY>top)&&(feetY<bottom))|((bodyY>top)&&(bodyY<bottom));
                if(blocked)
                    return blocked;
            }
        }
        return blocked;
    }

    /**
     * Probes the tile at the feet (y+11) at the centre and 3 pixels in from each side; tile 1 or 2
     * snaps the feet to the top of that row. Otherwise a block whose span strictly contains the
     * feet row and one probe supports it, setting y to the block top minus 10.
     */
    private final boolean enemyOnGround(int[]enemy)
    {
        int[]frameData=getEnemyFrame(enemy);
        int feetY=enemy[3]+11;
        int centerX=enemy[2];
        int leftX=centerX-frameData[0]+3;
        int rightX=centerX+frameData[0]-3;
        boolean grounded=false;
        int tile=tileAt(centerX>>3,feetY>>3);
        grounded|=(tile==1)||(tile==2);
        tile=tileAt(leftX>>3,feetY>>3);
        grounded|=(tile==1)||(tile==2);
        tile=tileAt(rightX>>3,feetY>>3);
        grounded|=(tile==1)||(tile==2);
        if(grounded)
        {
            enemy[3]=((feetY>>3<<3)-11);
            return true;
        }

        for(int index=this.sprites.size()-1;index>=0;index--)
        {
            int[]sprite=(int[])this.sprites.elementAt(index);
            int left=sprite[1];
            int right=left+sprite[3];
            int top=sprite[2];
            int bottom=top+sprite[4];
            if((feetY>top)&&(feetY<bottom))
            {
                grounded=grounded|((leftX>left)&&(leftX<right))|((rightX>left)&&(rightX<right))|((centerX>left)&&(centerX<right));
                if(grounded)
                {
                    enemy[3]=(top-10);
                    return grounded;
                }
            }
        }
        return grounded;
    }

    /**
     * Moves the enemy info[5] pixels in its facing direction with the same one-tile step up and
     * step down as the hero's stepForward, unless enemyBlocked stops it.
     */
    private final void enemyStep(int[]enemy)
    {
        int[]frameData=getEnemyFrame(enemy);
        int column=enemy[2]+enemy[5]*frameData[0]>>3;
        int row=enemy[3]+11>>3;
        if(((tileAt(column,row-1)==1)||(tileAt(column,row-1)==2))&&(tileAt(column,row-2)==0))
            enemy[3]-=8;
        else if(((tileAt(column,row+1)==1)||(tileAt(column,row+1)==2))&&(tileAt(column,row)==0))
            enemy[3]+=8;
        if(!enemyBlocked(enemy))
            enemy[2]+=enemy[5]*this.enemyInfo[enemy[0]][5];
    }

    /**
     * Skipped while setScreen runs. Stores this Graphics and its DirectGraphics in the static
     * fields every drawing helper uses, then draws the current screen.
     */
    protected void paint(Graphics graphics)
    {
        if(this.switching)
            return;
        gfx=graphics;
        directGraphics=DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(0,0,176,208);
        graphics.setFont(font);
        drawScreen();
    }

    /**
     * Reads a count, then per coin a type, tile x and y as signed bytes times 8, and two more
     * values; the rest start at 0 except index 6 at -1.
     */
    private final void readCoins(InputStream in) throws IOException
    {
        for(int count=in.read()-1;count>=0;count--)
        {
            int[]coin=new int[10];
            coin[0]=in.read();
            coin[1]=(readSignedByte(in)*8);
            coin[2]=(readSignedByte(in)*8);
            coin[3]=in.read();
            coin[4]=in.read();
            coin[5]=0;
            coin[6]=-1;
            coin[7]=0;
            coin[8]=0;
            coin[9]=0;
            this.coins.addElement(coin);
        }
    }

    /**
     * Marks a coin collected once; later hits on it do nothing.
     */
    private final void collectCoin(int[]coin)
    {
        if(coin[5]==0)
        {
            coin[5]=1;
            coin[7]=1;
        }
    }

    /**
     * Clears every per-level list and reads the level from plat.bin: its offset, a list of used
     * images, map size, next level, then layers, map, decorations, objects, blocks, coins, turrets
     * and enemies, which must be read in this order. Camera x is reset to 0 and callers place the
     * hero afterwards. On an error the trace is printed and the level stays partly loaded.
     */
    private final void loadLevel(int level)
    {
        if(currentLevel!=level)
            this.levelVersion++;
        currentLevel=level;
        resetTimers();
        InputStream in=openResource("/plat.bin");
        try
        {
            resetTimers();
            this.mapData=null;
            this.decorations=null;
            this.effects.removeAllElements();
            this.sprites.removeAllElements();
            this.objects.removeAllElements();
            this.items.removeAllElements();
            this.enemies.removeAllElements();
            this.shots.removeAllElements();
            this.coins.removeAllElements();
            this.turrets.removeAllElements();
            // Skip the offset table up to this level, then to the level data.
            skipBytes(in,level*2);
            // The entry read here is a little-endian count of bytes from just after it to the
            // level's data; level 1 skips two bytes and uses the second entry.
            skipBytes(in,in.read()+(in.read()<<8));
            // The list of used images is read so the stream moves past it.
            boolean[]usedImages=new boolean[tileImages.length];
            for(int count=in.read()-1;count>=0;count--)
            {
                usedImages[in.read()]=true;
            }
            // Width and height are in tiles, at most 255 each; the unnamed bytes around nextLevel
            // are skipped.
            mapWidth=in.read();
            mapHeight=in.read();
            in.read();
            nextLevel=in.read();
            in.read();
            in.read();
            readLayers(in);
            readMap(in);
            readDecorations(in);
            readObjects(in);
            readSprites(in);
            readCoins(in);
            readTurrets(in);
            readEnemies(in);
            this.cameraX=0;
            in.close();
            resetSubState();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            System.gc();
        }
    }

    /**
     * Loads the next level once the hero's back edge is past the start of the map's last tile
     * column, then puts him at x 9 at the same y. nextLevel 0 means the map has no exit.
     */
    private final boolean checkLevelExit()
    {
        if((this.playerX-this.hitHalfWidth>mapWidth*8-8)&&(nextLevel>0))
        {
            loadLevel(nextLevel);
            this.playerX=9;
            return true;
        }
        return false;
    }

    /**
     * Creates a new looping player for /sound/1.mid on each call while sound is on; failures are
     * printed and play goes on silently.
     */
    public void playMusic()
    {
        if(this.soundOn)
        {
            try
            {
                this.music=Manager.createPlayer(getClass().getResourceAsStream("/sound/1.mid"),"audio/midi");
                this.music.setLoopCount(-1);
                this.music.start();
            }
            catch(Exception e)
            {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Busy-waits on the system clock and calls updateFrame whenever frameInterval milliseconds
     * have passed since the last call. Returns false when pauseGame clears running and true when
     * signalExit sets exitFlag. framesThisSecond counts updates in the current second.
     */
    public final boolean runGameLoop()
    {
        int framesThisSecond=0;
        long currentSecond=0L;
        long lastFrameTime=0L;
        running=true;
        while(running&&!exitFlag)
        {
            if(exitFlag)
                return true;
            long now=System.currentTimeMillis();
            // An update longer than frameInterval makes the next start at once; missed frames are
            // never caught up.
            if(now>=frameInterval+lastFrameTime)
            {
                lastFrameTime=now;
                // frameCounter wraps to 0 after 9999.
                frameCounter=(frameCounter<9999?frameCounter+1:0);
                updateFrame();
                if(currentSecond<now/1000L)
                {
                    currentSecond=now/1000L;
                    framesThisSecond=1;
                    continue;
                }
                framesThisSecond++;
            }
        }
        return exitFlag;
    }

    /**
     * Paints the screen chosen by screenId; loading is screen 7.
     */
    protected void drawScreen()
    {
        if(this.switching)
            return;
        switch(this.screenId)
        {
            case -10:
                gfx.setColor(255,255,255);
                gfx.fillRect(0,0,176,208);
                gfx.drawImage(this.logoImage,88,104,Graphics.HCENTER|Graphics.VCENTER);
                break;

            case -9:
                gfx.setColor(255,255,255);
                gfx.fillRect(0,0,176,208);
                gfx.drawImage(this.splashImage,88,104,Graphics.HCENTER|Graphics.VCENTER);
                break;

            case 0:
                drawTitleMenu();
                break;

            case 1:
                drawGameFrame();
                break;

            case 2:
                drawHelpScreen();
                break;

            case 3:
                drawAboutScreen();
                break;

            case 4:
                drawGameOver();
                break;

            case 5:
                drawHighScores();
                break;

            case 6:
                drawSettings();
                break;

            case 7:
                drawLoading();
                break;
        }
    }

    /**
     * Routes one key press to the current screen. On the logo and splash any key skips ahead, the
     * same as their timers; the loading screen ignores keys.
     */
    protected final void handleKeyAction(int key)
    {
        if(this.switching)
            return;
        switch(this.screenId)
        {
            case -10:
                this.screenId=-9;
                repaint();
                this.logoImage=null;
                System.gc();
                this.splashTimer=0;
                break;

            case -9:
                setScreen(7);
                this.splashImage=null;
                System.gc();
                this.splashTimer=0;
                break;

            case 0:
                handleMenuKeys(key);
                break;

            case 1:
                handleGameInput(key);
                break;

            case 2:
                handleHelpKey(key);
                break;

            case 3:
                handleAboutKey(key);
                break;

            case 4:
                handleGameOverKey(key);
                break;

            case 5:
                handleHighScoreKey(key);
                break;

            case 6:
                handleSettingsKey(key);
                break;
        }
    }

    /**
     * Switches screens inside the switching guard: leaving the game clears the level, then the new
     * screen is set up. setScreen(1) starts a new game, so returning to a paused game sets
     * screenId directly instead.
     */
    protected final void setScreen(int screen)
    {
        this.switching=true;
        switch(this.screenId)
        {
            case 1:
                clearLevelData();
                break;
        }
        this.screenId=screen;
        switch(screen)
        {
            case 0:
                resetMenuSelection();
                break;

            case 1:
                initNewGame();
                break;

            case 2:
                resetHelpScroll();
                break;

            case 3:
                resetAboutPage();
                break;

            case 5:
                loadHighScores();
                break;

            case 6:
                initSettings();
                break;
        }
        this.switching=false;
    }

    /**
     * Runs one tick of the current screen. The logo and splash each last until their timer passes
     * 20, about 21 ticks or two seconds at 100 ms. The loading screen loads everything in one call
     * and ends on the title menu.
     */
    public final void updateFrame()
    {
        if(this.switching)
            return;
        switch(this.screenId)
        {
            case -10:
                if(this.splashTimer>20)
                {
                    this.screenId=-9;
                    this.logoImage=null;
                    System.gc();
                    this.splashTimer=0;
                    repaint();
                    break;
                }
                this.splashTimer++;
                break;

            case -9:
                if(this.splashTimer>20)
                {
                    setScreen(7);
                    this.splashImage=null;
                    System.gc();
                    this.splashTimer=0;
                    break;
                }
                this.splashTimer++;
                break;

            case 0:
                refreshMenu();
                break;

            case 1:
                updateGame();
                break;

            case 2:
                updateHelp();
                break;

            case 3:
                refreshAbout();
                break;

            case 4:
                refreshGameOverScreen();
                break;

            case 5:
                refreshHighScores();
                break;

            case 6:
                refreshSettings();
                break;

            case 7:
                loadResources();
                break;
        }
    }

    /**
     * Adds a pickup; updateItems then drops it onto the ground.
     */
    private final void addItem(int x,int y,int type,int extra)
    {
        int[]item=new int[4];
        item[0]=x;
        item[1]=y;
        item[2]=type;
        item[3]=extra;
        this.items.addElement(item);
    }

    /**
     * Each pickup type is a 21-pixel cell of uiImages[9], shown by shifting the sheet left by type
     * times 21.
     */
    private final void drawItems()
    {
        for(int index=this.items.size()-1;index>=0;index--)
        {
            int[]item=(int[])this.items.elementAt(index);
            setClipRect(item[0]-10,item[1]-14,21,item[1]);
            drawImageAt(uiImages[9],item[0]-item[2]*21-10,item[1]-14,0);
        }
    }

    /**
     * Pickups fall 4 pixels a tick until the tile at their bottom is 1 or 2, then snap to that
     * row's top.
     */
    private final void updateItems()
    {
        for(int index=this.items.size()-1;index>=0;index--)
        {
            int[]item=(int[])this.items.elementAt(index);
            int tile=tileAt(item[0]>>3,item[1]>>3);
            if((tile!=1)&&(tile!=2))
                item[1]+=4;
            else
                item[1]=(item[1]>>3<<3);
        }
    }

    /**
     * Casts the next byte to signed: 255 becomes -1, as does the end of the stream.
     */
    protected final byte readSignedByte(InputStream in) throws IOException
    {
        return (byte)in.read();
    }

    /**
     * Example: bytes 0x34 then 0x12 give 4660; 0xFF then 0xFF give -1.
     */
    protected final int readShort(InputStream in) throws IOException
    {
        // Little-endian signed 16-bit value.
        return (short)(in.read()+(in.read()<<8));
    }

    /**
     * Record 1 of store "highmark" holds eight big-endian ints; a new or empty store gives eight
     * zeros, as does any error.
     */
    private final int[] loadHighScoresArray()
    {
        int[]scores=new int[8];
        try
        {
            RecordStore store=RecordStore.openRecordStore("highmark",true);
            if(store.getNumRecords()>0)
            {
                byte[]record=store.getRecord(1);
                DataInputStream in=new DataInputStream(new ByteArrayInputStream(record));
                for(int i=0;i<8;i++)
                {
                    scores[i]=in.readInt();
                }
            }
            store.closeRecordStore();
            return scores;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return scores;
        }
    }

    /**
     * Reads the one-byte record of "mission_mark"; a missing or differently sized record, or any
     * value below 1, gives 1.
     */
    private final int loadMissionLevel()
    {
        byte level=1;
        try
        {
            RecordStore store=RecordStore.openRecordStore("mission_mark",true);
            if(store.getNumRecords()>0)
            {
                byte[]record=store.getRecord(1);
                if(record.length==1)
                    level=record[0];
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return level>1?level:1;
    }

    /**
     * Puts the new score after the eight stored ones, sorts the nine highest first and writes back
     * the top eight, dropping the lowest. Stored 500, 300 and zeros with a new 400 become 500,
     * 400, 300. Equal scores are all kept.
     */
    private final void saveHighScore(int newScore)
    {
        int[]stored=loadHighScoresArray();
        int[]scores=new int[9];
        System.arraycopy(stored,0,scores,0,8);
        scores[8]=newScore;
        for(int i=0;i<8;i++)
        {
            for(int j=i+1;j<9;j++)
            {
                if(scores[i]<scores[j])
                {
                    int swap=scores[i];
                    scores[i]=scores[j];
                    scores[j]=swap;
                }
            }
        }
        try
        {
            RecordStore store=RecordStore.openRecordStore("highmark",true);
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            DataOutputStream out=new DataOutputStream(bytes);
            for(int i=0;i<8;i++)
            {
                out.writeInt(scores[i]);
            }
            byte[]data=bytes.toByteArray();
            // The first save adds record 1; later saves overwrite it.
            if(store.getNumRecords()==0)
                store.addRecord(data,0,data.length);
            else
                store.setRecord(1,data,0,data.length);
            store.closeRecordStore();
            out.close();
            bytes.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only raises the stored level; a lower value is ignored and an equal one rewritten.
     */
    private final void saveMissionLevel(int level)
    {
        if(loadMissionLevel()>level)
            return;
        try
        {
            RecordStore store=RecordStore.openRecordStore("mission_mark",true);
            byte[]data=new byte[1];
            data[0]=(byte)level;
            if(store.getNumRecords()==0)
                store.addRecord(data,0,data.length);
            else
                store.setRecord(1,data,0,data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Paints and waits for the paint to finish, so each tick is drawn before the next update and
     * the blocking fade and ending loops are shown frame by frame.
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Black screen with a bar 10 pixels high along the bottom, loadProgress pixels wide.
     */
    private final void drawLoading()
    {
        gfx.setClip(0,0,176,208);
        gfx.setColor(0,0,0);
        gfx.fillRect(0,0,176,208);
        gfx.setColor(12303291);
        gfx.fillRect(0,198,this.loadProgress,10);
    }

    /**
     * Loads the hero, then the tile bank from face.bin in the same layout as game.bin, repainting
     * the progress bar after each image; then the enemy, shot and object tables, which refer to
     * tile images by index and so must come after, and finally opens the title menu.
     */
    private final void loadResources()
    {
        InputStream in=openResource("/face.bin");
        loadHeroSprites();
        try
        {
            tileImages=new Image[in.read()+(in.read()<<8)];
            skipBytes(in,tileImages.length*2);
            for(int index=0;index<tileImages.length;index++)
            {
                int size=in.read()+(in.read()<<8);
                byte[]data=new byte[size+6];
                System.arraycopy("GIF89a".getBytes(),0,data,0,6);
                new DataInputStream(in).readFully(data,6,size);
                tileImages[index]=Image.createImage(data,0,data.length);
                // Progress scales by 208: with 52 images, 13 loaded gives 52.
                this.loadProgress=(index+1)*208/tileImages.length;
                repaintNow();
            }
            in.close();
            loadEnemies();
            loadShots();
            loadMovies();
            setScreen(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the pending sound setting with the confirm and back labels over the soft keys.
     */
    private final void drawSettings()
    {
        gfx.setClip(0,0,176,208);
        gfx.fillRect(0,0,176,208);
        gfx.drawImage(uiImages[0],0,0,0);
        gfx.setColor(16777215);
        gfx.drawString("游戏设置",88,60,Graphics.HCENTER|Graphics.TOP);
        if(this.soundEnabled)
            gfx.drawString("声音      开",88,90,Graphics.HCENTER|Graphics.TOP);
        else
            gfx.drawString("声音      关",88,90,Graphics.HCENTER|Graphics.TOP);
        gfx.setColor(12434877);
        gfx.drawString("确定",4,188,0);
        gfx.drawString("返回",140,188,0);
    }

    private final void initSettings()
    {
    }

    /**
     * Left or right flips the pending value; confirm (mask 1 or 64) commits it to soundOn and back
     * (mask 2) restores it from soundOn. Both return to the menu.
     */
    private final void handleSettingsKey(int key)
    {
        switch(key)
        {
            case 1:
            case 64:
                this.soundOn=this.soundEnabled;
                setScreen(0);
                break;

            case 2:
                this.soundEnabled=this.soundOn;
                setScreen(0);
                break;

            case 4:
            case 8:
                this.soundEnabled=!this.soundEnabled;
                repaintNow();
                break;
        }
    }

    private void refreshSettings()
    {
        repaintNow();
    }

    /**
     * Sets or clears the mask bit in heldKeys and the matching keyHeld entry; mask 0 from an
     * unmapped key changes nothing.
     */
    private void setKeyHeld(int mask,boolean pressed)
    {
        if(pressed)
            heldKeys|=mask;
        else
            heldKeys&=~mask;
        switch(mask)
        {
            case 1:
                keyHeld[0]=pressed?3:0;
                break;

            case 2:
                keyHeld[1]=pressed?3:0;
                break;

            case 4:
                keyHeld[2]=pressed?3:0;
                break;

            case 8:
                keyHeld[3]=pressed?3:0;
                break;

            case 16:
                keyHeld[4]=pressed?3:0;
                break;

            case 32:
                keyHeld[5]=pressed?3:0;
                break;

            case 64:
                keyHeld[6]=pressed?3:0;
                break;

            case 128:
                keyHeld[7]=pressed?3:0;
                break;

            case 256:
                keyHeld[8]=pressed?3:0;
                break;
        }
    }

    /**
     * Adds a projectile: 0 type, 1 and 2 position, 3 direction code, 4 frame, 5 phase (0 flying, 1
     * impact), 6 and 7 speed in hundredths of a pixel per tick, 8 owner (1 hero, 0 enemy), 9 and
     * 10 both 100. Index 10 is added to the vertical speed each tick for types whose gravity flag
     * is set.
     */
    private final void spawnShot(int type,int x,int y,int speedX,int speedY,int direction,int owner,int startFrame)
    {
        int[]shot=new int[11];
        shot[0]=type;
        shot[1]=x;
        shot[2]=y;
        shot[3]=direction;
        shot[4]=startFrame;
        shot[5]=0;
        shot[6]=speedX;
        shot[7]=speedY;
        shot[8]=owner;
        shot[9]=100;
        shot[10]=100;
        this.shots.addElement(shot);
    }

    /**
     * Draws each shot from its flight or impact sheet. Direction codes -1 and 4 to 7 draw as
     * stored, 1 flips horizontally, 2 rotates 270 and 3 rotates 90; the rotated cases swap frame
     * width and height in the clip. The frame is picked by shifting the sheet by frame times frame
     * width.
     */
    private final void drawShots()
    {
        for(int index=this.shots.size()-1;index>=0;index--)
        {
            int[]shot=(int[])this.shots.elementAt(index);
            int[]info=this.shotData[shot[0]];
            int phase=shot[5];
            int frameWidth=phase==0?info[11]:info[15];
            int frameHeight=phase==0?info[12]:info[16];
            int imageWidth=phase==0?info[13]:info[17];
            int offsetX=phase==0?info[7]:info[9];
            int offsetY=phase==0?info[8]:info[10];
            switch(shot[3])
            {
                case -1:
                case 4:
                case 5:
                case 6:
                case 7:
                {
                    int x=shot[1]-offsetX;
                    int y=shot[2]-offsetY;
                    setClipRect(x,y,frameWidth,frameHeight);
                    drawImageAt(this.shotImages[shot[0]][phase],x-shot[4]*frameWidth,y,0);
                    break;
                }

                case 1:
                {
                    int x=shot[1]+offsetX-frameWidth;
                    int y=shot[2]-offsetY;
                    setClipRect(x,y,frameWidth,frameHeight);
                    drawImageAt(this.shotImages[shot[0]][phase],x+shot[4]*frameWidth+frameWidth-imageWidth,y,8192);
                    break;
                }

                case 2:
                {
                    int x=shot[1]+offsetY-frameHeight;
                    int y=shot[2]-offsetX;
                    setClipRect(x,y,frameHeight,frameWidth);
                    drawImageAt(this.shotImages[shot[0]][phase],x,y-shot[4]*frameWidth,270);
                    break;
                }

                case 3:
                {
                    int x=shot[1]-offsetY;
                    int y=shot[2]+offsetX-frameHeight;
                    setClipRect(x,y,frameHeight,frameWidth);
                    drawImageAt(this.shotImages[shot[0]][phase],x,y+shot[4]*frameWidth+frameWidth-imageWidth,90);
                    break;
                }
            }
        }
    }

    /**
     * Reads shot.bin: a count, then per type the flight and impact image indices, their frame
     * counts, a gravity flag, a signed value at 5, damage at 6, and the flight and impact anchors.
     * Indices 11 to 18 hold computed frame and sheet sizes: a 64-pixel flight sheet of 4 frames
     * gives frame width 16.
     */
    private final void loadShots()
    {
        InputStream in=openResource("/shot.bin");
        try
        {
            this.shotData=new int[in.read()][19];
            this.shotImages=new Image[this.shotData.length][2];
            for(int i=0;i<this.shotData.length;i++)
            {
                this.shotData[i][0]=in.read();
                this.shotData[i][1]=in.read();
                this.shotData[i][2]=in.read();
                this.shotData[i][3]=in.read();
                this.shotData[i][4]=readSignedByte(in);
                this.shotData[i][5]=readSignedByte(in);
                this.shotData[i][6]=readSignedByte(in);
                this.shotData[i][7]=in.read();
                this.shotData[i][8]=in.read();
                this.shotData[i][9]=in.read();
                this.shotData[i][10]=in.read();
                this.shotImages[i][0]=tileImages[this.shotData[i][0]];
                this.shotImages[i][1]=tileImages[this.shotData[i][1]];
                this.shotData[i][13]=this.shotImages[i][0].getWidth();
                this.shotData[i][14]=this.shotImages[i][0].getHeight();
                this.shotData[i][11]=this.shotImages[i][0].getWidth()/this.shotData[i][2];
                this.shotData[i][12]=this.shotImages[i][0].getHeight();
                this.shotData[i][17]=this.shotImages[i][1].getWidth();
                this.shotData[i][18]=this.shotImages[i][1].getHeight();
                this.shotData[i][15]=this.shotImages[i][1].getWidth()/this.shotData[i][3];
                this.shotData[i][16]=this.shotImages[i][1].getHeight();
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Advances every shot. A shot in its impact phase plays the impact frames once. A flying shot
     * gets a box from its direction and is removed off screen. Hero shots hit enemies in view,
     * coins, blocks and turrets, possibly several at once; enemy shots hit only the active hero.
     * Without a hit the step is traced for a wall tile. A hit starts the impact phase, except for
     * type 3; otherwise the shot moves, falls if it has gravity and cycles its flight frames.
     */
    private final void moveShots()
    {
        for(int index=this.shots.size()-1;index>=0;index--)
        {
            int[]shot=(int[])this.shots.elementAt(index);
            int[]info=this.shotData[shot[0]];
            if((shot[5]==1)&&(shot[0]!=3))
            {
                // Impact animation: play once, then remove.
                if(shot[4]<info[3]-1)
                    shot[4]++;
                else
                    this.shots.removeElementAt(index);
            }
            else
            {
                int frameWidth=info[11];
                int frameHeight=info[12];
                int offsetX=info[7];
                int offsetY=info[8];
                int left;
                int top;
                int right;
                int bottom;
                switch(shot[3])
                {
                    case -1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        left=shot[1]-offsetX;
                        top=shot[2]-offsetY;
                        right=left+frameWidth;
                        bottom=top+frameHeight;
                        break;

                    case 1:
                        left=shot[1]+offsetX-frameWidth;
                        top=shot[2]-offsetY;
                        right=left+frameWidth;
                        bottom=top+frameHeight;
                        break;

                    case 2:
                        left=shot[1]+offsetY-frameHeight;
                        top=shot[2]-offsetX;
                        right=left+frameHeight;
                        bottom=top+frameWidth;
                        break;

                    case 3:
                        left=shot[1]-offsetY;
                        top=shot[2]+offsetX-frameHeight;
                        right=left+frameHeight;
                        bottom=top+frameWidth;
                        break;

                    default:
                        left=0;
                        top=0;
                        right=0;
                        bottom=0;
                        break;
                }
                if(!isInView(left,top,right,bottom))
                {
                    this.shots.removeElementAt(index);
                }
                else
                {
                    if(shot[0]==3)
                    {
                        // type3ShotTicks is a single field shared by every type-3 shot. Any live
                        // type-3 shot counts toward the same 10 each frame; the shot that reaches
                        // it is removed and the count restarts.
                        if(this.type3ShotTicks>=10)
                        {
                            this.shots.removeElementAt(index);
                            this.type3ShotTicks=0;
                            continue;
                        }
                        this.type3ShotTicks++;
                    }
                    boolean hit=false;
                    if(shot[8]==1)
                    {
                        for(int other=this.enemies.size()-1;other>=0;other--)
                        {
                            int[]enemy=(int[])this.enemies.elementAt(other);
                            if(enemy[7]!=1)
                            {
                                int[]frameData=getEnemyFrame(enemy);
                                int halfWidth=frameData[0];
                                int height=frameData[1];
                                int enemyLeft=enemy[2]-halfWidth;
                                int enemyTop=enemy[3]-height;
                                int enemyRight=enemy[2]+halfWidth;
                                int enemyBottom=enemy[3]+11;
                                if((isInView(enemyLeft,enemyTop,enemyRight,enemyBottom))&&((enemyRight>left)&&(enemyBottom>top)&&(enemyLeft<right)&&(enemyTop<bottom)))
                                {
                                    damageEnemy(enemy,info[6]);
                                    addScore(10);
                                    hit=true;
                                }
                            }
                        }
                        for(int other=this.coins.size()-1;other>=0;other--)
                        {
                            int[]coin=(int[])this.coins.elementAt(other);
                            if(coin[5]==0)
                            {
                                int coinLeft=coin[1]-12;
                                int coinTop=coin[2]-14;
                                int coinRight=coin[1]+12;
                                int coinBottom=coin[2]+14;
                                if((right>coinLeft)&&(bottom>coinTop)&&(left<coinRight)&&(top<coinBottom))
                                {
                                    collectCoin(coin);
                                    hit=true;
                                }
                            }
                        }
                        for(int other=this.sprites.size()-1;other>=0;other--)
                        {
                            int[]sprite=(int[])this.sprites.elementAt(other);
                            int spriteLeft=sprite[1];
                            int spriteTop=sprite[2];
                            int spriteRight=spriteLeft+sprite[3];
                            int spriteBottom=spriteTop+sprite[4];
                            if((right>spriteLeft)&&(bottom>spriteTop)&&(left<spriteRight)&&(top<spriteBottom))
                            {
                                damageSprite(sprite,info[6]);
                                hit=true;
                            }
                        }
                        for(int other=this.turrets.size()-1;other>=0;other--)
                        {
                            int[]turret=(int[])this.turrets.elementAt(other);
                            if(turretOverlaps(turret,left,top,right,bottom))
                            {
                                damageTurret(turret,info[6]);
                                hit=true;
                            }
                        }
                    }
                    else
                    {
                        switch(this.subState)
                        {
                            case 0:
                                hit=hitsPlayer(left,top,right,bottom);
                                if(hit)
                                    damagePlayer(info[6]);
                                break;
                        }
                    }
                    if(!hit)
                    {
                        // Walk the movement of this step to find the first solid tile.
                        int startX=shot[1];
                        int startY=shot[2];
                        // Speeds under 100 on both axes give a step of 0 and nothing to trace.
                        int stepX=shot[6]/100;
                        int stepY=shot[7]/100;
                        int signX=shot[6]>0?1:shot[6]<0?-1:0;
                        int signY=shot[7]>0?1:shot[7]<0?-1:0;
                        // Diagonal steps walk the longer axis a pixel at a time and scale the
                        // other: speed 600,-600 gives steps 6 and -6, checked at offsets 0,0
                        // through 5,-5.
                        if((signX!=0)&&(signY!=0))
                        {
                            if(Math.abs(stepY)>Math.abs(stepX))
                            {
                                for(int dy=0;dy!=stepY;dy+=signY)
                                {
                                    int dx=dy*stepX/stepY;
                                    if(tileAt(startX+dx>>3,startY+dy>>3)==1)
                                    {
                                        hit=true;
                                        shot[1]=startX+dx;
                                        shot[2]=startY+dy;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                for(int dx=0;dx!=stepX;dx+=signX)
                                {
                                    int dy=dx*stepY/stepX;
                                    if(tileAt(startX+dx>>3,startY+dy>>3)==1)
                                    {
                                        hit=true;
                                        shot[1]=startX+dx;
                                        shot[2]=startY+dy;
                                        break;
                                    }
                                }
                            }
                        }
                        else if(signX!=0)
                        {
                            int dy=0;
                            for(int dx=0;dx!=stepX;dx+=signX)
                            {
                                if(tileAt(startX+dx>>3,startY+dy>>3)==1)
                                {
                                    hit=true;
                                    shot[1]=startX+dx;
                                    shot[2]=startY+dy;
                                    break;
                                }
                            }
                        }
                        else if(signY!=0)
                        {
                            int dx=0;
                            for(int dy=0;dy!=stepY;dy+=signY)
                            {
                                if(tileAt(startX+dx>>3,startY+dy>>3)==1)
                                {
                                    hit=true;
                                    shot[1]=startX+dx;
                                    shot[2]=startY+dy;
                                    break;
                                }
                            }
                        }
                    }
                    // On a hit the shot stays where the wall was found and its impact animation
                    // starts at frame 0.
                    if((hit)&&(shot[0]!=3))
                    {
                        shot[5]=1;
                        shot[4]=0;
                    }
                    else
                    {
                        shot[1]+=shot[6]/100;
                        shot[2]+=shot[7]/100;
                        if(info[4]==1)
                            shot[7]+=shot[10];
                        if(shot[4]<info[2]-1)
                            shot[4]++;
                        else
                            shot[4]=0;
                    }
                }
            }
        }
    }

    /**
     * Showing the canvas stops any music; it starts again when play resumes from the pause menu.
     */
    public void showNotify()
    {
        stopMusic();
    }

    /**
     * Repeats the skip until count bytes are gone, since skip may skip fewer than asked.
     */
    protected final void skipBytes(InputStream in,int count) throws IOException
    {
        for(;count!=0;count=(int)(count-in.skip(count)))
        {
        }
    }

    public final void pauseGame()
    {
        // Ends runGameLoop on every screen; in the game it also opens the pause menu.
        if(this.screenId==1)
        {
            this.pauseSelection=0;
            this.pauseOpen=true;
            stopMusic();
        }
        running=false;
    }

    /**
     * Stops and releases the current player while sound is on; if none was created, the exception
     * is ignored.
     */
    public void stopMusic()
    {
        if(this.soundOn)
        {
            try
            {
                this.music.stop();
                this.music.close();
            }
            catch(Exception ignored)
            {
            }
        }
    }

    protected final InputStream openResource(String name)
    {
        InputStream in;
        // Retries until the resource stream is available.
        for(in=getClass().getResourceAsStream(name);in==null;in=getClass().getResourceAsStream(name))
        {
        }
        return in;
    }

    private final void drawOverlay()
    {
    }

    /**
     * delayTimer restarts at 99 and wobble at 0; called on level load, game reset and respawn.
     */
    private final void resetTimers()
    {
        this.delayTimer=99;
        this.wobble=0;
    }

    /**
     * When delayTimer is 0 or less the active hero respawns if lives remain, otherwise the game
     * ends; else wobble counts up and wraps to 0 after 18.
     */
    private final void updateTimeLimit()
    {
        if(this.delayTimer<=0)
        {
            if(this.lives>0)
            {
                switch(this.subState)
                {
                    case 0:
                        respawnPlayer();
                        break;
                }
            }
            else
            {
                this.gameOver=true;
            }
        }
        else if(this.wobble++>17)
        {
            this.wobble=0;
        }
    }

    private final int toScreenX(int x)
    {
        return x-this.cameraX;
    }

    private final int toScreenY(int y)
    {
        return y-this.cameraY;
    }

    /**
     * Maps decoration direction codes to DirectGraphics transforms: 1 horizontal flip, 2 vertical
     * flip, 3 to 5 rotations of 90, 180 and 270; any other code draws as stored.
     */
    private int directionTransform(int code)
    {
        switch(code)
        {
            case 1:
                return 8192;

            case 2:
                return 16384;

            case 3:
                return 90;

            case 4:
                return 180;

            case 5:
                return 270;
        }
        return 0;
    }

    /**
     * True when the world box overlaps the 176 by 208 view; a box that only touches an edge is
     * out. With cameraX 100, a box from 60 to 100 is out and one from 60 to 101 is in.
     */
    private final boolean isInView(int left,int top,int right,int bottom)
    {
        return (right>this.cameraX)&&(left<this.cameraX+176)&&(bottom>this.cameraY)&&(top<this.cameraY+208);
    }

    /**
     * Draws each turret in view as one 21 by 19 cell of its sheet.
     */
    private final void drawTurrets()
    {
        for(int index=this.turrets.size()-1;index>=0;index--)
        {
            int[]turret=(int[])this.turrets.elementAt(index);
            if(isInView(turret[0],turret[1],turret[0]+21,turret[1]+19))
            {
                setClipRect(turret[0],turret[1],21,19);
                switch(turret[2])
                {
                    default:
                        // The turret sheet uiImages[10] holds one 21-pixel frame per aim code;
                        // turret[5] flips it for ceiling turrets.
                        drawImageAt(uiImages[10],turret[0]-turret[2]*21,turret[1],turret[5]);
                        break;
                }
            }
        }
    }

    /**
     * Each tick a turret counts its reload timer down; at 0 it reloads to 20 and arms a burst of
     * three type-3 enemy shots, fired on that tick and the next two at 10 pixels a tick straight
     * or 6 each way diagonally. Between bursts it re-aims at the hero from its centre, 11 and 10
     * pixels in from its corner, so one burst keeps one aim. New turrets start at 0 and fire at
     * once.
     */
    private final void updateTurrets()
    {
        for(int index=this.turrets.size()-1;index>=0;index--)
        {
            int[]turret=(int[])this.turrets.elementAt(index);
            int centerX=turret[0]+11;
            int centerY=turret[1]+10;
            turret[3]--;
            if(turret[3]<=0)
            {
                turret[3]=20;
                turret[4]=3;
            }
            if(turret[4]>0)
            {
                // Unflipped turrets fire from their upper side; flipped ones use the same aim
                // codes but fire from the lower side with the vertical speed reversed.
                if(turret[5]==0)
                {
                    switch(turret[2])
                    {
                        case 0:
                            spawnShot(3,turret[0],turret[1]+8,-1000,0,-1,0,0);
                            break;

                        case 1:
                            spawnShot(3,turret[0]+2,turret[1]+3,-600,-600,4,0,0);
                            break;

                        case 3:
                            spawnShot(3,turret[0]+10,turret[1],0,-1000,2,0,0);
                            break;

                        case 5:
                            spawnShot(3,turret[0]+19,turret[1]+3,600,-600,6,0,0);
                            break;

                        case 6:
                            spawnShot(3,turret[0]+20,turret[1]+8,1000,0,1,0,0);
                            break;
                    }
                }
                else
                {
                    switch(turret[2])
                    {
                        case 0:
                            spawnShot(3,turret[0],turret[1]+10,-1000,0,-1,0,0);
                            break;

                        case 1:
                            spawnShot(3,turret[0]+2,turret[1]+16,-600,600,4,0,0);
                            break;

                        case 3:
                            spawnShot(3,turret[0]+10,turret[1]+18,0,1000,2,0,0);
                            break;

                        case 5:
                            spawnShot(3,turret[0]+19,turret[1]+16,600,600,6,0,0);
                            break;

                        case 6:
                            spawnShot(3,turret[0]+20,turret[1]+10,1000,0,1,0,0);
                            break;
                    }
                }
                turret[4]--;
            }
            else if(this.playerX==centerX)
            {
                // A hero straight above or below would make the slope divide by zero, so the
                // turret takes the vertical code 3.
                turret[2]=3;
            }
            else
            {
                // Aims by slope toward the player (thresholds near tan 22.5 and tan 67.5, times 1000).
                int slope=Math.abs(this.playerY-centerY)*1000/(this.playerX-centerX);
                // dy is taken as an absolute value, so only the horizontal side sets the sign.
                // With the player 40 pixels left and 40 up or down, the slope is -1000, giving
                // code 1. Codes are 0 left, 1 up-left, 3 up, 5 up-right and 6 right; turret[5]
                // selects the downward variants of the same codes when firing.
                if(slope<-2414)
                    turret[2]=3;
                else if(slope<-414)
                    turret[2]=1;
                else if(slope<0)
                    turret[2]=0;
                else if(slope<414)
                    turret[2]=6;
                else if(slope<2414)
                    turret[2]=5;
                else
                    turret[2]=3;
            }
        }
    }

    /**
     * Turrets start with 3 hit points; destruction spawns object type 4 at the turret centre and
     * removes it.
     */
    private final void damageTurret(int[]turret,int damage)
    {
        turret[6]-=damage;
        if(turret[6]<=0)
        {
            spawnObject(4,turret[0]+10,turret[1]+9,0,0,0,0,-1,0);
            this.turrets.removeElement(turret);
        }
    }

    /**
     * Reads a count, then per turret x and y in tiles as unsigned bytes and a flag byte; nonzero
     * mounts it upside down with a vertical flip (16384).
     */
    private final void readTurrets(InputStream in) throws IOException
    {
        int count=in.read();
        for(int index=0;index<count;index++)
        {
            int[]turret=new int[7];
            turret[0]=in.read()<<3;
            turret[1]=in.read()<<3;
            turret[2]=0;
            turret[3]=0;
            turret[4]=0;
            turret[5]=in.read()!=0?16384:0;
            turret[6]=3;
            this.turrets.addElement(turret);
        }
    }

    /**
     * Inclusive overlap of a box with the turret's 21 by 19 cell.
     */
    private final boolean turretOverlaps(int[]turret,int left,int top,int right,int bottom)
    {
        return turret[5]==0?(turret[0]<=right)&&(turret[1]<=bottom)&&(turret[0]+21>=left)&&(turret[1]+19>=top)
                :(turret[0]<=right)&&(turret[1]<=bottom)&&(turret[0]+21>=left)&&(turret[1]+19>=top);
    }

    /**
     * Static defaults: level 1, the small system font and a 100-millisecond tick.
     */
    static
    {
        currentLevel=1;
        font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        frameInterval=100;
        frameCounter=0;
        running=false;
        exitFlag=false;
        heldKeys=0;
        keyHeld=new int[9];
    }
}
