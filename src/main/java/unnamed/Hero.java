/*
 * A hero's battle unit, the counterpart of BattleUnit: an Actor that plays the hero's battle
 * animation and holds the party member it fights for (stats, also reachable as battler), plus
 * the hero's own menu and turn state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {

    /** The party member this unit fights for. */
    public BattleContext stats;

    /** Experience gathered in this battle. */
    public int expGain;
    /** Command chosen in the command cross, and the unit the automatic choice picked. */
    public int command;
    /** Slot of the tutorial choice, -1 when none. */
    public int choiceIndex;
    /** Side the chosen command aims at. */
    public int targetSide;
    public int actionDelay;
    public int actionPoints;
    public int jobType;
    /** Buffs, and the max HP / MP bonus given for the battle (taken back at its end). */
    public int attackBuff;
    public int defenseBuff;
    public int speedBuff;
    public int bonusHp;
    public int bonusMp;

    public Hero(Animation animation, BattleContext stats) {
        super(animation);
        this.stats = stats;
        battler = stats;
        hidden = true;
        skillEffects = new int[7][];
        ailmentEffects = new int[6][];
    }

    /** Per-frame draw: shadow, sprite and status icon, then the pending HP and MP changes. */
    public final void draw(Graphics graphics) {
        Util.drawImage(graphics, SpriteRenderer.shadowImage,
                battleX - SpriteRenderer.shadowImage.getWidth() / 2,
                defense - SpriteRenderer.shadowImage.getHeight() / 2);
        drawAt(graphics, battleX, defense);
        advance();
        if (battleState == 0) {
            SpriteRenderer.drawUnit(graphics, this);
        }
        if (hpChange > 0) {
            stats.hp += hpChange;
            hpChange = 0;
            if (stats.hp > stats.maxHp) {
                stats.hp = stats.maxHp;
            }
        }
        if (pendingMpLoss > 0) {
            stats.mp -= pendingMpLoss;
            pendingMpLoss = 0;
        }
        // Losses land as in BattleUnit.draw: clamped at 0; visible marks a hero the pending
        // damage (tileY) will fell.
        if (damageAmount > 0) {
            stats.hp -= damageAmount;
            damageAmount = 0;
            if (stats.hp < 0) {
                stats.hp = 0;
            }
        }
        if (battleState != 8) {
            visible = stats.hp - tileY <= 0;
        }
    }

    /** The party member's stat plus this unit's own bonus field, as BattleUnit has them. */
    public final int getAttack() {
        return stats.attack + attackBonus;
    }

    public final int getDefense() {
        return stats.defense + minX;
    }

    public final int getSkillPower() {
        return stats.agility + maxX;
    }
}
