/*
 * Drives one enemy in battle. Each draw call either counts down a lock or does a full frame: it
 * draws the shadow, the optional HP bar, the sprite and the status icons, then applies queued HP
 * gain, MP loss and damage to the Enemy stats. A damaging draw shows the bar. A draw with no
 * damage hides it and, if hp is 0, switches to mode 1 and state 8. A later draw in state 8 plays
 * an effect and locks the unit until state 11. setBattleState resets the move timer and restarts
 * the sequence, and the getters add per-battle bonuses to base stats.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends Actor {

    /**
     * Holds the base stats that the inherited battler field also refers to; draw writes hp and mp
     * changes straight into this object.
     */
    public Enemy stats;

    public boolean showHpBar;

    /**
     * Only ever zeroed here, on each draw that applies no damage.
     */
    public int pendingDamage;

    private SpriteRenderer renderer;

    /**
     * Counts the locked draws allowed before state 11 is set.
     */
    private int lockFrames;

    private boolean autoTurn = true;

    private int phase;

    public boolean expPaid;

    public boolean doubleExp;

    /**
     * stats and battler end up as the same Enemy. The effect tables get 7 and 6 rows, and their
     * inner arrays are left null.
     */
    public BattleUnit(Animation animation, Enemy stats, SpriteRenderer renderer) {
        super(animation);
        this.stats = stats;
        battler = stats;
        this.renderer = renderer;
        hidden = false;
        skillEffects = new int[7][];
        ailmentEffects = new int[6][];
    }

    public final void draw(Graphics graphics) {
        int centerX = this.battleX;
        int centerY = this.defense;
        // While locked nothing is drawn: each call advances frame and, once frame passes
        // lockFrames, sets state 11, and the unit stays locked.
        if (this.locked) {
            this.frame++;
            if (this.frame > this.lockFrames) {
                this.battleState = 11;
            }
            return;
        }
        if (this.tileY != 0 && this.autoTurn) {
            setBattleState(6);
        }
        if (this.battleState == 8) {
            this.phase = 3;
            this.phase = 0;
            this.renderer.playEffect(this, this.phase, true);

            switch (this.phase) {
                case 0: {
                    this.lockFrames = 15;
                    break;
                }
                case 1:
                case 2: {
                    this.lockFrames = 12;
                    break;
                }
                case 3: {
                    this.lockFrames = 10;
                    break;
                }
                case 4: {
                    this.lockFrames = 15;
                    break;
                }
            }

            // The lock length used is 5. With frame reset to 0, the sixth locked draw takes frame
            // to 6 and sets state 11.
            this.lockFrames = 5;
            this.frame = 0;
            this.locked = true;
            return;
        }
        Util.drawImage(graphics, SpriteRenderer.shadowImage, centerX
                - SpriteRenderer.shadowImage.getWidth() / 2, centerY
                - SpriteRenderer.shadowImage.getHeight() / 2);
        // bar fill on a 30 pixel wide bar
        int fillWidth = 100 * (this.stats.hp * 30)
                / this.stats.maxHp / 100;
        // fillWidth scales hp to the 30 pixel bar: hp 50 of maxHp 100 gives 150000 / 100 / 100 =
        // 15 pixels, so maxHp must be non-zero.
        if (this.showHpBar) {
            // The bar is raised by heightOffset when canEscape is set.
            SpriteRenderer.drawBar(graphics, speed - 15, homeY
                    - getHeight(0) - 5
                    - (stats.canEscape ? SpriteRenderer.heightOffset : 0), 30,
                    fillWidth, 6, 2505282, 32356, 10354438);
        }
        drawAt(graphics, centerX, centerY);
        advance();

        if (this.battleState == 0) {
            SpriteRenderer.drawUnit(graphics, this);
        }

        // Status icons are drawn only for directions 0 and 1. reflectPart lifts the buff and
        // debuff icons 30 pixels but not the special icon, and battler id 3004 places the icons 15
        // rather than 10 pixels up.
        if (this.direction == 0 || this.direction == 1) {
            int raise = 0;
            if (this.reflectPart) {
                raise = 30;
            }
            int iconOffset = 10;
            if (this.battler.id == 3004) {
                iconOffset = 15;
            }
            // The attack icon moves up 15 pixels when the defence icon is also shown, so the two do
            // not overlap.
            if (this.attackBonus > 0) {
                SpriteRenderer.drawBuffIcon(graphics, this.battleX - getFrameCount(0)
                        / 4, -raise + this.defense - getHeight(0)
                        - iconOffset - (this.minX > 0 ? 15 : 0));
            }
            if (this.minX > 0) {
                SpriteRenderer.drawDebuffIcon(graphics, this.battleX - getFrameCount(0)
                        / 4, -raise + this.defense - getHeight(0) - iconOffset);
            }
            if (this.reflectPart) {
                SpriteRenderer.drawSpecialIcon(graphics, this.battleX + getFrameCount(0)
                        / 4, this.defense - getHeight(0) - iconOffset);
            }
        }
        // Pending gains add to hp and are clamped to maxHp; the field is cleared so
        // each gain is applied once.
        if (hpChange > 0) {
            this.stats.hp += hpChange;
            this.hpChange = 0;
            if (this.stats.hp > this.stats.maxHp) {
                this.stats.hp = this.stats.maxHp;
            }
        }

        // Queued MP loss is subtracted once and the field is cleared.
        if (pendingMpLoss > 0) {
            this.stats.mp -= pendingMpLoss;
            this.pendingMpLoss = 0;
        }

        // Damage is applied once, floored at 0, and the HP bar is shown for this frame.
        if (this.damageAmount > 0) {
            this.stats.hp -= this.damageAmount;
            this.damageAmount = 0;
            if (this.stats.hp < 0) {
                this.stats.hp = 0;

            }
            this.showHpBar = true;
        } else {
            // A draw with no damage clears the queued values and hides the bar. The defeat check
            // runs only in this branch, so hp reaching 0 is acted on at the draw after the damage.
            this.pendingDamage = 0;
            this.damageAmount = 0;
            this.showHpBar = false;
            // Once hp reaches 0 outside states 8 and 6, the unit switches to mode 1 and
            // state 8, starting from frame 0.
            if (this.battleState != 8 && this.battleState != 6
                    && this.stats.hp <= 0) {
                setMode((byte) 1);
                setBattleState(8);
                this.frame = 0;
            }
        }
        // A unit in state 8, including one that just entered it, skips the visibility update.
        if (this.battleState == 8) {
            return;
        }
        // Visible only while hp does not exceed tileY.
        if (this.stats.hp - tileY <= 0) {
            visible = true;
            return;
        } else {
            visible = false;
        }
    }

    /**
     * changeSequence always receives the just-zeroed moveTimer, 0, together with the current mode.
     */
    public final void setBattleState(int battleState) {
        this.battleState = battleState;
        this.moveTimer = 0;
        changeSequence(this.moveTimer, getMode());
    }

    /**
     * Attack and defense add the per-battle fields attackBonus and minX to the Enemy base values.
     */
    public final int getAttack() {
        return stats.attack + attackBonus;
    }

    public final int getDefense() {
        return stats.defense + minX;
    }

    /** Skill power: the third stat of the tables' attack, defense, speed. */
    public final int getSkillPower() {
        return stats.agility + maxX;
    }

}
