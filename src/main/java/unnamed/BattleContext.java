/*
 * Builds a hero's battle record from one 26-short row of Game.heroData, derives its level-scaled
 * stats, and manages its skills, experience and animation state. The constructor copies the row
 * into stats, and recalculateStats and gainExp both turn it into maxHp, attack and the rest as
 * base plus (level - 1) times growth over 10. Skills are int[3] entries {id, level, progress} in
 * skills: unlockSkills, addSkill and gainExp add them, trainSkill adds progress, and
 * describeUpgrades spends it to raise levels. After each level-up, gainExp re-equips the three
 * equipment ids through Game.itemTable and writes messages to log. draw advances the sprite on
 * every call and feeds the resulting state back through setState.
 */
package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;

/**
 * Extends Actor, so posX, level, hp, maxHp, skills, sprite, state and the other fields set here
 * without being declared are inherited.
 */
public final class BattleContext extends Actor {
    /**
     * Index layout of one row in Game.heroData. Slot 0 is not read here. The skill table
     * starts at 15, with 3 shorts per entry: required level, skill id, starting skill level.
     */
    private static int aliveIndex = 1;
    private static int rangeIndex = aliveIndex + 1;
    private static int baseHpIndex = rangeIndex + 1;
    private static int baseMpIndex = baseHpIndex + 1;
    private static int baseAttackIndex = baseMpIndex + 1;
    private static int baseDefenseIndex = baseAttackIndex + 1;
    private static int baseSpeedIndex = baseDefenseIndex + 1;
    private static int startLevelIndex = baseSpeedIndex + 1;
    private static int hpGrowthIndex = startLevelIndex + 1;
    private static int mpGrowthIndex = hpGrowthIndex + 1;
    private static int attackGrowthIndex = mpGrowthIndex + 1;
    private static int defenseGrowthIndex = attackGrowthIndex + 1;
    private static int speedGrowthIndex = defenseGrowthIndex + 1;
    /**
     * The chain gives rangeIndex 2, baseHpIndex 3 and so on up to speedGrowthIndex 13, so
     * skillTableIndex is 14. Four entries of three shorts then fill indices 14 to 25, the last
     * slot of a 26-short row.
     */
    private static int skillTableIndex = speedGrowthIndex + 1;
    /**
     * Row width in Game.heroData; the constructor multiplies the row number by it to find the
     * row's first short.
     */
    private static int statLength = 26;
    private short[] stats;
    
    /**
     * Progress toward the next level. gainExp sets it back to 0 on a level-up and on every call
     * made while level 20 is held.
     */
    public int exp;
    /** Ids of the items equipped in the three slots; -1 to -3 mark slot 0 to 2 empty (Deck.equip). */
    public int[] equipmentIds = new int[3];
    /**
     * Number of skill-table entries that unlockSkills and gainExp read from the row.
     */
    private byte skillCount = 4;
    /**
     * Level cap for skills: trainSkill stops adding progress at it, and describeUpgrades never
     * raises a skill past it.
     */
    private byte maxSkillLevel = 10;
    public int targetIndex;
    public int sequenceIndex;
    /**
     * gainExp appends learned-skill lines here and inserts the level line at the front.
     */
    public CommandList log = new CommandList();
    
    /**
     * Ids of 1001 and up use row id-1001. Lower ids use their own value as the row. For example,
     * 1002 reads heroData[26..51] and takes its name from heroDescriptions[4], with four text
     * entries per hero.
     */
    public BattleContext(int characterId, int x, int y, int facing) {
        stats = new short[statLength];
        
        if (characterId >= 1001) {
            for (int i = 0; i < statLength; i++) {
                stats[i] = Game.heroData[(characterId - 1001) * statLength + i];
            }
        } else {
            for (int i = 0; i < statLength; i++) {
                stats[i] = Game.heroData[characterId * statLength + i];
            }
        }
        
        this.posX = x;
        this.posY = y;
        this.facing = facing;
        // id keeps the raw character id, which getTier and draw compare against 1001 to 1003,
        // while the stats row uses the mapped index.
        this.id = characterId;
        this.mapId = characterId;
        // No script actor id yet: Game.addActor claims the context for the map.
        this.kind = -1;
        // Replaces the zero-filled array from the field initialiser with the empty-slot markers
        // -1, -2 and -3.
        this.equipmentIds = new int[] {-1, -2, -3};
        this.skills = new CommandList();
        this.targetIndex = -1;
        this.name = Game.heroDescriptions[(characterId >= 1001 ? characterId - 1001 : characterId) << 2];
    }
    
    /**
     * Only directions 2 and 3 load a sprite. Other values, or Game.isPaused(), leave the
     * sprite as it is.
     */
    public final void loadAnimation(int direction) {
        if (!Game.isPaused()) {
            switch (direction) {
                case 2:
                    // The path is "/hero/", then the text Game.lookupText returns for this id and
                    // 2, then ".j10". Case 3 differs only in passing 3.
                    this.sprite = new Sprite(new Animation(new StringBuffer().append("/hero/").append(Game.lookupText(this.id, 2)).append(".j10").toString()));
                    return;
                case 3:
                    this.sprite = new Sprite(new Animation(new StringBuffer().append("/hero/").append(Game.lookupText(this.id, 3)).append(".j10").toString()));
                    break;
            }
        }
    }
    
    /**
     * Resets level to the row's starting level and rebuilds every stat, refilling hp and mp.
     * Growth is counted in tenths per level, multiplied before dividing so fractions add up: base
     * HP 100, growth 25 and level 5 give 100 + 4 * 25 / 10 = 110.
     */
    public final void recalculateStats() {
        this.level = this.stats[startLevelIndex];
        this.maxHp = this.stats[baseHpIndex] + (this.level - 1) * this.stats[hpGrowthIndex] / 10;
        this.hp = this.maxHp;
        this.attack = this.stats[baseAttackIndex] + (this.level - 1) * this.stats[attackGrowthIndex] / 10;
        this.defense = this.stats[baseDefenseIndex] + (this.level - 1) * this.stats[defenseGrowthIndex] / 10;
        this.agility = this.stats[baseSpeedIndex] + (this.level - 1) * this.stats[speedGrowthIndex] / 10;
        this.maxMp = this.stats[baseMpIndex] + (this.level - 1) * this.stats[mpGrowthIndex] / 10;
        this.mp = this.maxMp;
    }
    
    /**
     * Ids 1001 to 1003 give tiers 1 to 3. Every other id, including those below 1001, gives 2.
     */
    public final int getTier() {
        if (this.id >= 1001 && this.id <= 1003) {
            return this.id - 1000;
        }
        return 2;
    }
    
    public final boolean isAlive() {
        // Reads the row's slot 1; any nonzero value counts as alive.
        return this.stats[aliveIndex] != 0;
    }
    
    public final int getRange() {
        return this.stats[rangeIndex];
    }
    
    public final int getEquipmentId(int index) {
        return this.equipmentIds[index];
    }
    
    /**
     * bonus is {maxHp, maxMp, attack, defense, agility}, and negative entries lower the stats. hp
     * and mp are then clamped down to the new maxima, but they are not raised when the maxima
     * rise.
     */
    public final void applyBonus(int[] bonus) {
        this.attack += bonus[2];
        this.defense += bonus[3];
        this.agility += bonus[4];
        this.maxHp += bonus[0];
        this.maxMp += bonus[1];
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }
    
    /**
     * Adds {skillId, level, 0} unless an entry with the same id already exists, in which case
     * skills is left unchanged.
     */
    public final void addSkill(int skillId, int level, int multipliers) {
        // 检查是否已存在该技能
        for (int i = 0; i < this.skills.size(); i++) {
            int[] existing = (int[]) this.skills.get(i);
            if (existing[0] == skillId) {
                return;
            }
        }
        
        int[] newSkill = new int[3];
        newSkill[0] = skillId;
        newSkill[1] = level;
        newSkill[2] = 0;
        this.skills.add(newSkill);
    }
    
    /**
     * Walks the skill table in order and returns at the first entry whose required level is above
     * the current level, so no entry after it is reached. Entries with skill id 177 are passed
     * over. Unlike addSkill and gainExp, it does not check whether the id is already held.
     */
    public final void unlockSkills() {
        for (int i = 0; i < this.skillCount; i++) {
            if (this.level < this.stats[skillTableIndex + i * 3]) {
                return;
            }
            
            if (this.stats[skillTableIndex + i * 3 + 1] != 177) {
                int[] skill = new int[3];
                skill[0] = this.stats[skillTableIndex + i * 3 + 1];
                skill[1] = this.stats[skillTableIndex + i * 3 + 2];
                skill[2] = 0;
                this.skills.add(skill);
            }
        }
    }
    
    public final void clearEffects() {
    }
    
    public final void trainSkill(int skillIndex, int progress) {
        int[] skill = (int[]) this.skills.get(skillIndex);
        
        // Progress is added only below maxSkillLevel, for ids that Game.skillTable does not flag,
        // and never for ids 7, 12 or 10.
        if (skill[1] < this.maxSkillLevel && 
            !Game.skillTable.isFlagged(skill[0]) && 
            skill[0] != 7 && 
            skill[0] != 12 && 
            skill[0] != 10) {
            
            skill[2] += progress;
            
            // When Game.isLocked(2) is true, the progress is added a second time, so 15 becomes
            // 30.
            if (Game.isLocked(2)) {
                skill[2] += progress;
            }
        }
    }
    
    /**
     * Returns an array indexed like skills, holding a message for each entry that levelled and
     * null for the rest.
     */
    public final String[] describeUpgrades() {
        String[] upgrades = new String[this.skills.size()];
        
        for (int i = 0; i < this.skills.size(); i++) {
            int[] skill = (int[]) this.skills.get(i);
            
            // The cost comes from Game.skillTable.computeTotalCost for the list index, the skill
            // id and the current level. Progress is then set to 0, so an entry rises at most one
            // level per call and any surplus is dropped.
            if (skill[1] < this.maxSkillLevel && 
                skill[2] >= Game.skillTable.computeTotalCost(i, ((int[]) this.skills.get(i))[0], skill[1])) {
                
                skill[2] = 0;
                skill[1]++;
                
                if (skill[1] >= this.maxSkillLevel) {
                    skill[1] = this.maxSkillLevel;
                    skill[2] = 0;
                }
                
                upgrades[i] = new StringBuffer()
                    .append(Game.skillTable.getName(skill[0]))
                    .append("升级到")
                    .append(skill[1])
                    .append("级")
                    .toString();
            }
        }
        
        return upgrades;
    }
    
    public final CommandList gainExp(int amount) {
        // At level 999 or above, it returns null before exp changes or anything is logged.
        if (this.level >= 999) {
            return null;
        }
        
        this.exp += amount;
        boolean leveledUp = false;
        
        // 特殊处理20级限制
        if (this.level == 20 && !Game.isLocked(6)) {
            this.exp = 0;
            this.level = 20;
        } 
        // 检查是否升级
        else if (this.exp >= this.expNeeded()) {
            this.exp = 0;
            this.level++;
            
            // 更新属性
            this.maxHp = this.stats[baseHpIndex] + (this.level - 1) * this.stats[hpGrowthIndex] / 10;
            this.hp = this.maxHp;
            this.maxMp = this.stats[baseMpIndex] + (this.level - 1) * this.stats[mpGrowthIndex] / 10;
            this.mp = this.maxMp;
            this.attack = this.stats[baseAttackIndex] + (this.level - 1) * this.stats[attackGrowthIndex] / 10;
            this.agility = this.stats[baseSpeedIndex] + (this.level - 1) * this.stats[speedGrowthIndex] / 10;
            this.defense = this.stats[baseDefenseIndex] + (this.level - 1) * this.stats[defenseGrowthIndex] / 10;
            
            // 重置装备
            int[] oldEquipment = new int[this.equipmentIds.length];
            for (int i = 0; i < this.equipmentIds.length; i++) {
                oldEquipment[i] = this.equipmentIds[i];
            }
            // The slots are reset to the empty markers before Game.itemTable.equip is called with
            // each saved id, so the same items are equipped again against the rebuilt stats.
            this.equipmentIds = new int[]{-1, -2, -3};
            Game.itemTable.equip(oldEquipment[0], this);
            Game.itemTable.equip(oldEquipment[1], this);
            Game.itemTable.equip(oldEquipment[2], this);
            
            // Refilled after re-equipping, so hp and mp match whatever maxima equipping leaves.
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            CommandList newSkills = new CommandList();
            
            // 添加新学到的技能
            for (int i = 0; i < this.skillCount; i++) {
                if (this.level >= this.stats[skillTableIndex + i * 3]) {
                    // 检查是否已有该技能
                    boolean hasSkill = false;
                    for (int j = 0; j < this.skills.size(); j++) {
                        if (((int[]) this.skills.get(j))[0] == 
                            this.stats[skillTableIndex + i * 3 + 1]) {
                            hasSkill = true;
                            break;
                        }
                    }
                    
                    if (!hasSkill && this.stats[skillTableIndex + i * 3 + 1] != 177) {
                        int[] newSkill = new int[3];
                        newSkill[0] = this.stats[skillTableIndex + i * 3 + 1];
                        newSkill[1] = this.stats[skillTableIndex + i * 3 + 2];
                        newSkill[2] = 0;
                        
                        newSkills.add(Game.skillTable.getName(newSkill[0]));
                        
                        // 最后一个技能是特殊技能时放到它的位置，否则追加到末尾
                        if (this.skills.size() > 0 && Game.skillTable.isFlagged(((int[]) this.skills.get(this.skills.size() - 1))[0])) {
                            int replaceIndex = this.skills.size() - 1;
                            if (replaceIndex < 0) {
                                replaceIndex = 0;
                            }
                            this.skills.insert(replaceIndex, newSkill);
                        } else {
                            this.skills.add(newSkill);
                        }
                    }
                }
            }
            
            // 记录学到的技能
            if (newSkills != null) {
                for (int i = 0; i < newSkills.size(); i++) {
                    if (newSkills.get(i) != null) {
                        this.log.add(new StringBuffer()
                            .append(this.name)
                            .append("学会了 ")
                            .append((String) newSkills.get(i))
                            .toString());
                    }
                }
            }
            
            leveledUp = true;
        }
        
        // 记录升级
        this.log.insert(0, new StringBuffer()
            .append(this.name)
            .append("升级到")
            .append(this.level)
            .append("级")
            .toString());
        
        // Returns log only when a level was gained, and null otherwise.
        return leveledUp ? this.log : null;
    }
    
    public final int expNeeded() {
        // Levels above 50 use the level-50 entry. Game.expTable holds three ints per level and the
        // first one is read, so level 3 reads index 6.
        int tier = this.level > 50 ? 50 : this.level;
        return Game.expTable[(tier - 1) * 3];
    }
    
    /**
     * effect is {type, mode, amount}. Mode 1 adds amount as a flat value. Any other mode adds
     * amount percent of the maximum. The return is the HP change divided by 10, up to the cap:
     * HP 450 of 500 healed by 100 gives 50, returned as 5.
     */
    public final int applyEffect(int[] effect) {
        int hpGain = 0;
        
        switch (effect[0]) {
            case 1: // 恢复HP
                if (effect[1] == 1) {
                    this.hp += effect[2];
                    hpGain = effect[2];
                } else {
                    this.hp += this.maxHp * effect[2] / 100;
                    hpGain = this.maxHp * effect[2] / 100;
                }
                
                // The overshoot is taken off hpGain, so the return counts only the HP actually
                // gained.
                if (this.hp >= this.maxHp) {
                    hpGain -= this.hp - this.maxHp;
                    this.hp = this.maxHp;
                }
                break;
                
            case 2: // 增加HP上限
                if (effect[1] == 1) {
                    this.maxHp += effect[2];
                } else {
                    // In percent mode, maxHp 500 with amount 20 gains 100.
                    this.maxHp += this.maxHp * effect[2] / 100;
                }
                break;
                
            case 3: // 恢复MP
                if (effect[1] == 1) {
                    this.mp += effect[2];
                } else {
                    this.mp += this.maxMp * effect[2] / 100;
                }
                
                if (this.mp >= this.maxMp) {
                    this.mp = this.maxMp;
                }
                break;
                
            case 4: // 增加MP上限
                if (effect[1] == 1) {
                    this.maxMp += effect[2];
                } else {
                    this.maxMp += this.maxMp * effect[2] / 100;
                }
                break;
        }
        
        // Only type 1 sets hpGain, so types 2 to 4 return 0. Integer division makes any gain under
        // 10 return 0.
        return hpGain / 10;
    }
    
    public final void draw(Graphics g) {
        // While Game.liftLeader is true, id 1001 is drawn 5 pixels higher. All positions are made
        // screen-relative by subtracting MapScene's camera.
        if (Game.liftLeader && this.id == 1001) {
            this.sprite.drawAt(g, 
                this.posX - MapScene.cameraX, 
                this.posY - MapScene.cameraY - 5);
        } else {
            this.sprite.drawAt(g, 
                this.posX - MapScene.cameraX, 
                this.posY - MapScene.cameraY);
        }
        
        // State 14 keeps whatever sequence is playing. Any other state selects sequenceIndex in
        // looping mode 0, and changeSequence ignores it if it is already current.
        if (this.state != 14) {
            this.sprite.changeSequence(this.sequenceIndex, (byte)0);
        }
        
        this.sprite.advance();
        
        // When the sprite's last frame has finished, the state drops back to 0.
        if (this.sprite.isLastFrame()) {
            this.state = 0;
        }
        
        // Recomputes sequenceIndex from the state and facing, and the next draw picks it up.
        this.setState(this.state);
    }
    
    /**
     * The sequence is a base per state plus facing. Unlisted states keep the current sequence.
     * Nothing changes while Game.isPaused() is true.
     */
    public final void setState(int state) {
        if (!Game.isPaused()) {
            this.state = state;
            
            switch (state) {
                case 0:
                    this.sequenceIndex = 0 + this.facing;
                    break;
                case 1:
                    this.sequenceIndex = 4 + this.facing;
                    break;
                case 12:
                    this.sequenceIndex = 0 + this.facing;
                    break;
                case 14:
                    break;
                case 16:
                    // For example, facing 2 in state 16 gives sequence 10.
                    this.sequenceIndex = 8 + this.facing;
                    break;
                case 17:
                    this.sequenceIndex = 13 + this.facing;
                    break;
            }
        }
    }
}
