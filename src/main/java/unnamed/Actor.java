package unnamed;

import javax.microedition.lcdui.Graphics;

/***
 * 演员类
 *
 */
public abstract class Actor
        extends Sprite
{
    public boolean alive;
    public boolean visible;
    public int state;
    public int direction;
    public int stamina;
    public int luck;
    public byte animState;
    boolean blocked;
    public int id;
    public int gold;
    public byte animIndex;
    public int rank;//等级
    public int experience;
    public boolean inBattle;
    public int variant;
    public int counter;
    byte frameIndex;
    byte frameCount;
    public boolean facingLeft;
    public int posX;
    public int posY;
    public int tileX;
    boolean hasShield = false;
    boolean hasTarget = false;
    public boolean flipped;
    public int tileY;
    public int moveTimer;
    public boolean paused;
    public Actor2 target;
    int hitTimer;
    public boolean finished;
    public int cooldown;
    public int ammo;
    public int totalDamage;
    public boolean dirty;
    public int lastDamage;
    public int burst;
    public int width;
    public boolean checked;
    public int hpBar;
    public int turnCount;
    public int minX;
    public boolean hidden;
    public int maxX;
    public int minY;
    public int maxY;
    public String displayName;//名称
    boolean confirmed;
    boolean waiting;
    boolean airborne;
    /**
     * Starts at 7 until a subclass loads real stats.
     */
    public int hitPoints = 7;
    public boolean triggered;
    public boolean invincible;
    public boolean locked;
    public boolean selected;
    /**
     * Per-frame collision rectangles, one row per frame.
     */
    public int[][] hitBoxes;
    public int[][] frameData;
    public int maxHitPoints;
    public int mana;
    public int maxMana;
    public int attackPower;
    public int defense;
    public int speed;
    
    /**
     * Passes the context to Sprite so drawing data is loaded.
     */
    public Actor(GameContext context) {
        super(context);
    }
    
    public Actor() {}
    
    /**
     * 绘制演员
     * @param g
     */
    public abstract void draw(Graphics g);
    
    /**
     * Index selects which hit or effect applies; meaning is up to each subclass.
     */
    public abstract void onHit(int index);

    
    /**
     * Subclasses return zero when the actor cannot be sold for anything.
     */
    public abstract int getSellPrice();
    
    public abstract int getRandomGold();
    
    public abstract int getMaxHealth();
}
