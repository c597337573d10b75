package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/***
 * 敌人类
 *
 */
public final class Enemy
  extends Actor
{
  public short[] stats;
  /**
   * Each skill slot takes two shorts, id and level, so the slot area spans six columns.
   */
  private static int SKILL_SLOTS = 3;
  private static int IDX_HP = 1;
  private static int IDX_ATTACK = IDX_HP + 1;
  private static int IDX_DEFENSE = IDX_ATTACK + 1;
  private static int IDX_SPEED = IDX_DEFENSE + 1;
  private static int IDX_RANK = IDX_SPEED + 1;
  private static int IDX_SPECIAL = IDX_RANK + 1;
  private static int IDX_BOSS = IDX_SPECIAL + 1;
  private static int IDX_SKILL_BASE = IDX_BOSS + 1;
  public static int IDX_TYPE = IDX_SKILL_BASE + (SKILL_SLOTS << 1);
  private static int IDX_REWARD_MIN = IDX_TYPE + 1;
  private static int IDX_REWARD_MAX = IDX_REWARD_MIN + 1;
  private static int IDX_EXP = IDX_REWARD_MAX + 1;
  private static int IDX_ITEM_BASE = IDX_EXP + 1;
  /**
   * One enemy record is 28 shorts in Game.enemyData, starting with the id.
   */
  public static int RECORD_SIZE = 28;
  public boolean canEscape;
  /** Path of the battle sprite under /enemy/. */
  public String spritePath;
  
  public Enemy(int id)
  {
    // Copies the matching record; if none matches, stats stays null and the next field read
    // throws.
    for (int i = 0; i < Game.enemyData.length / RECORD_SIZE; i++) {
      if (Game.enemyData[(i * RECORD_SIZE)] == id)
      {
        this.stats = new short[RECORD_SIZE];
        for (int k = 0; k < RECORD_SIZE; k++) {
          this.stats[k] = Game.enemyData[(i * RECORD_SIZE + k)];
        }
      }
    }
    this.id = id;
    
    this.level = this.stats[IDX_RANK];
    if (this.stats[IDX_SPECIAL] != 0)
    {
      // Both branches build the same path; only the order of assigning spritePath differs.
      this.sprite = new Sprite(new Animation("/enemy/" + Game.lookupText(id, this.variant) + ".j10"));
      
      spritePath = ("/enemy/" + Game.lookupText(id, this.variant) + ".j10");
    }
    else
    {
      spritePath = ("/enemy/" + Game.lookupText(id, this.variant) + ".j10");
      
      this.sprite = new Sprite(new Animation(spritePath));
    }
    loadStats();
  }
  
  public Enemy() {}
  
  /**
   * 创建敌人
   * @param spritePath 精灵路径
   * @param stats  属性
   * @param name   敌人名
   */
  public Enemy(int id, String spritePath, short[] stats, String name, int pos)
  {
    // This constructor ignores the id argument and always uses 2100.
    this.id = 2100;//id
    
    this.stats = stats;
    
    this.level = this.stats[IDX_RANK];
    
    // Flag is raised only while the sprite loads so loading code can tell enemy loads apart.
    Game.loadingEnemy = true;
    
    this.sprite = new Sprite(new Animation(spritePath, 2));//创建精灵
    
    Game.loadingEnemy = false;
    
    buildSkills();
    
    updateEscapeFlag();
    
    this.hp = this.stats[IDX_HP];
    
    this.maxHp = this.hp;
    
    this.attack = this.stats[IDX_ATTACK];
    
    this.defense = this.stats[IDX_DEFENSE];
    
    this.agility = this.stats[IDX_SPEED];
    
    this.name = name;
  }
  
  private void loadStats()
  {
    buildSkills();
    
    updateEscapeFlag();
    
    this.hp = this.stats[IDX_HP];
    
    this.maxHp = this.hp;
    
    this.attack = this.stats[IDX_ATTACK];
    
    this.defense = this.stats[IDX_DEFENSE];
    
    this.agility = this.stats[IDX_SPEED];
    
    // Names are triples; the last match wins, and "无" is used when none matches.
    for (int i = 0; i < Game.enemyDescriptions.length / 3; i++)
    {
      if (Integer.parseInt(Game.enemyDescriptions[(i * 3)]) == this.id) {
        this.name = Game.enemyDescriptions[(i * 3 + 1)];
      }
    }
    if (this.name == null) {
      this.name = "无";
    }
  }
  
  public final int getSellPrice()
  {
    int i = 1;
    // Flag 2 doubles the sell price; the exp table's rows hold three values per rank, starting at
    // rank 1 (column 0 is the hero's exp to the next level, columns 1 and 2 the two types' prices).
    if (Game.isLocked(2)) {
      i = 2;
    }
    switch (this.stats[IDX_TYPE])
    {
    case 1: 
      return Game.expTable[((this.level - 1) * 3 + 1)] * i;
    case 2: 
      return Game.expTable[((this.level - 1) * 3 + 2)] * i;
    }
    return 0;
  }
  
  public final int getRandomGold()
  {
    int i = 1;
    if (Game.isLocked(3)) {
      i = 4;
    }
    return Util.random(this.stats[IDX_REWARD_MIN], this.stats[IDX_REWARD_MAX]) * i;
  }
  
  /**
   * The enemy's skills, {id, level} pairs; ids of 0 or 1 and 177 mark an empty slot.
   */
  public final void buildSkills()
  {
    this.skills = new CommandList();
    for (int i = 0; i < SKILL_SLOTS; i++) {
      if (this.stats[(IDX_SKILL_BASE + (i << 1))] > 1 && this.stats[(IDX_SKILL_BASE + (i << 1))] != 177 ) {
        int[] skill = new int[2];
        skill[0] = this.stats[(IDX_SKILL_BASE + (i << 1))];
        skill[1] = this.stats[(IDX_SKILL_BASE + (i << 1) + 1)];
        this.skills.add(skill);
      }
    }
  }
  
  private void updateEscapeFlag()
  {
    if (this.stats[IDX_BOSS] == 0) {
      this.canEscape = true;
      return;
    }
    this.canEscape = false;
  }
  
  /**
   * 随机掉落
   * @param levelGap  the lowest hero level less the average enemy level
   * @return 随机物品
   */
  public final CommandList rollDrops(int levelGap)
  {
    
    CommandList drops = new CommandList();
    int divisor = 1;
    // Gaps of 6 to 9 halve chances, gaps above 10 drop nothing; gaps of 5 and 10 stay at full
    // chance.
    if ((levelGap > 5) && (levelGap < 10)) {
      divisor = 2;
    } else if (levelGap > 10) {
      return drops;
    }
    int bonusMultiplier = 1;
    if (Game.isLocked(3)) {
      bonusMultiplier = 4;
    }
    for (int slot = 0; slot < 5; slot++)
    {
      int roll = Util.random(1, 10000);
      // Chance is in hundredths of a percent: a stored 30 gives 3000 of 10000, 30%; flag 3
      // multiplies by four.
      if ((roll <= this.stats[(IDX_ITEM_BASE + (slot << 1) + 1)] * 100 / divisor * bonusMultiplier) && (this.stats[(IDX_ITEM_BASE + (slot << 1))] != 0))
      {
        int[] drop = new int[2];
        drop[0] = this.stats[(IDX_ITEM_BASE + (slot << 1))];
        drop[1] = 1;
        
        // Duplicate item ids are merged by raising their count instead of adding a second entry.
        int found = 0;
        for (int j = 0; j < drops.size(); j++) {
          if (((int[])drops.get(j))[0] == drop[0])
          {
            ((int[])drops.get(j))[1] += 1;
            found = 1;
          }
        }
        if (found == 0) {
          drops.add(drop);
        }
      }
    }
    
    return drops;
  }
  
  /**
   * The experience the enemy gives, split among the party.
   */
  public final int getExpReward()
  {
    return this.stats[IDX_EXP];
  }
  
  public final void draw(Graphics g)
  {
    this.sprite.drawAt(g, this.posX, this.posY);
  }
  
  public final void onHit(int index) {}
  
  public final void onDeath() {}
}
