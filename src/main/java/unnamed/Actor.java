package unnamed;

import javax.microedition.lcdui.Graphics;

/***
 * 演员类
 *
 */
public abstract class Actor
        extends Sprite
{
    /** Battle: a barrier is up; hits do 1 damage and go back to the attacker; no ailment takes. */
    public boolean reflectAll;
    public boolean visible;
    public int state;
    public int direction;
    /** Battle: hits counted in the current action (on a target, those it took); see hitLimit. */
    public int hitCount;
    public int hitLimit;
    public byte animState;
    public boolean blocked;
    public int id;
    public int gold;
    public byte animIndex;
    public int rank;
    /** Battle units: the y of the home spot they go back to; speed holds its x. */
    public int homeY;
    /** Battle: the unit guards this turn (the defend command), which cuts the damage it takes. */
    public boolean guarding;
    public int variant;
    public int counter;
    byte frameIndex;
    byte frameCount;
    /** Battle: hits on the unit do it no harm, and 30 percent of them goes back to the attacker. */
    public boolean reflectPart;
    public int posX;
    public int posY;
    /** Chest contents flag: 0 while a chest may still be filled by the .spa setBox command. */
    public int quantity;

    /** setNpcLocation: places the actor at a map pixel position. */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
    public int tileX;
    /** Battle: the unit's action is done; on a target, the action is done with it. */
    boolean actionDone = false;
    boolean hasTarget = false;
    public boolean flipped;
    public int tileY;
    public int moveTimer;
    /** Battle: hits on the unit miss (calcDamage gives -999) and bring no ailment. */
    public boolean evading;
    /**
     * Battle: 0 at rest, 3, 4 or 18 acting, 6 reeling from a hit, 8 fallen, 11 finished (then taken
     * off its list).
     */
    public int battleState;
    /** Battle: the hit on this target is a critical one (calcCritMultiplier). */
    public boolean criticalHit;
    public int cooldown;
    public int ammo;
    public int totalDamage;
    /** Battle: the unit is a target of the action being chosen or run. */
    public boolean marked;
    public int lastDamage;
    public int burst;
    public int width;
    public boolean checked;
    /** Battle: the unit's attack bonus; minX and maxX hold its defence and skill power bonuses. */
    public int attackBonus;
    /** Battle: the level of the skill in skillId. */
    public int skillLevel;
    public int minX;
    public boolean hidden;
    public int maxX;
    public int minY;
    public int maxY;
    boolean confirmed;
    boolean waiting;
    boolean airborne;
    /**
     * Starts at 7 until a subclass loads real stats.
     */
    public int hitPoints = 7;
    public boolean triggered;
    /** Battle: the unit's action uses an item (set by useItem, cleared when the cast ends). */
    public boolean usingItem;
    public boolean locked;
    public boolean selected;
    /**
     * Battle: the lasting effects of skills, one slot per kind, each holding the per-turn values
     * still to come, the first used this turn; ailmentEffects holds the same for ailments.
     */
    public int[][] skillEffects;
    public int[][] ailmentEffects;
    /** Battle: extra damage the unit deals, in percent (hitPoints holds the extra it takes). */
    public int damageBonus;
    /**
     * Battle: the kind of the unit's action, as skillTable.getActionKind gives it; 1 for a plain
     * attack, 5 for an item.
     */
    public int actionKind;
    /** Battle: the id of the skill the unit is using, or of the item when usingItem is set. */
    public int skillId;
    /** Battle units and effects: the x at which they are drawn; defense holds their y. */
    public int battleX;
    /** A battler's defence; on a battle unit or effect, the y at which it is drawn. */
    public int defense;
    /** An Npc's walking speed; on a battle unit, the x of its home spot. */
    public int speed;
    /** Battle: the battler (BattleContext of a hero, Enemy of a monster) and its stats. */
    public Actor battler;
    public String name;//名称
    public int level;//等级
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int agility;
    public int status = 7;
    public CommandList skills;
    public Sprite sprite;
    /** Battle units: action step, ailment (7 = none), pending changes and flags. */
    public int frame;
    public int ailment = 7;
    /** Battle: the MP the unit's skill or ailment takes; pendingMpLoss keeps it until draw. */
    public int mpLost;
    public int pendingMpLoss;
    public int hpChange;
    public int mpChange;
    public int layer;
    public int kind;
    public int lastFrame;
    public int lastTick;
    public int savedDefense;
    /** Battle slot of a battler: heroes 1..n, monsters index+4 (set by SpriteRenderer.init). */
    public int slot;
    public int savedMode;
    public int shiftX;
    public int offsetX;
    public int movePos;
    public boolean hitDone;
    public int damageAmount;
    public int mode;
    public boolean rendered;
    public boolean hovered;
    /** Battle: the unit (3001) is scared and loses its next turn. */
    public boolean scared;
    /** Battle: the unit dodged the hit being dealt, so it does not reel. */
    public boolean dodging;
    public boolean stopped;
    public boolean animating;
    public boolean killed;
    public Actor attacker;
    public boolean deathPending;
    public int holdTimer;
    /** Battle: the y step of the bounce of a unit that was hit (state 6), shrinking to 0. */
    public int bounceStep;
    public int currV;
    public int telHt;
    public int currX;
    public int currX2;
    public int damageAnim;
    /** Map actors. */
    public int mapId;
    public int typeId;
    public int facing;
    public int moveState;
    public CommandList path;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int endX;
    public int endY;
    public int totalSteps;
    public int stepIndex;
    public boolean arrived;
    public int[] pathNode;
    public int moveStep;
    public int moveSteps;
    public int moveStatus;
    public int moveMode;
    public boolean tracking;
    public boolean moving;
    public int actionId;
    public Sprite animator;
    
    /**
     * Passes the animation to Sprite so drawing data is loaded.
     */
    public Actor(Animation animation) {
        super(animation);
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
    public void onHit(int index) {}

    
    /**
     * Subclasses return zero when the actor cannot be sold for anything.
     */
    public int getSellPrice() {
        return 0;
    }
    
    public int getRandomGold() {
        return 0;
    }
    
    public int getSkillPower() {
        return 0;
    }

    public int getAttack() {
        return 0;
    }

    public int getDefense() {
        return 0;
    }

    /** Level of skill id in skills ({id, level, ...} entries), 0 when not learned. */
    public int getSkillLevel(int skillId) {
        for (int i = 0; i < skills.size(); i++) {
            int[] skill = (int[]) skills.get(i);
            if (skill[0] == skillId) {
                return skill[1];
            }
        }
        return 0;
    }

    public void setBattleState(int battleState) {
        this.battleState = battleState;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void update() {}
}
