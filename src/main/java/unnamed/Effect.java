/*
 * Plays an animation at a fixed point during battle and reports zero attack, defence and skill
 * power. Its constructors store the position in the inherited battleX and defense fields, and each
 * draw call passes them to drawAt, then advances the animation. In mode 2, a finished animation
 * sets battleState to 11. A status of -19 stops both drawing and advancing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * drawAt, advance, getMode, isLastFrame and the fields reached through super come from Actor.
 */
public final class Effect extends Actor {
    
    public boolean active = true;
    public int driftY;
    public int height;
    public int driftX;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int splitStyle;
    public int targetIndex;
    public int frameWidth;
    public int frameHeight;
    public int boundBottom;
    public int frameIndex;
    public int frameCount;
    public int delay;
    public int timer;
    public int repeat;
    public boolean looping;
    public boolean drifts;
    public Image icon;
    public String text;
    public int anchor;
    public int dx;
    public int dy;
    public int textColor;
    public int altColor;
    public boolean relative;
    public int step;
    public int age;
    public int slot;
    public boolean attached;
    public int phase;
    public int loopCount;
    public int offsetStep;
    public int sequenceIndex;
    public int shownFrame;
    public boolean stopOnHit;
    public boolean done;
    public int elapsed;
    public int elevation;
    public boolean hit;
    public int originX;
    public boolean persistent;
    public int spacing;
    public int ticks;
    
    /**
     * animation is ignored, and the superclass gets null.
     */
    public Effect(Animation animation) {
        // This passes a null Animation to Actor, so anything that draws needs an animation
        // supplied some other way.
        super((Animation) null);
        this.rendered = true;
    }
    
    /**
     * hp and mp also become battleX and defense, which draw uses as the x and y position.
     * Effect(40, 60) draws at (40, 60).
     */
    public Effect(int hp, int mp) {
        // Effect(int, int) calls Actor's no-argument constructor, so no animation is set here.
        this.hp = hp;
        this.mp = mp;
        this.battleX = this.hp;
        this.defense = this.mp;
        this.rendered = true;
    }
    
    public Effect(Animation animation, int hp, int mp, byte flag) {
        super(animation);
        this.hp = hp;
        this.mp = mp;
        this.battleX = this.hp;
        this.defense = this.mp;
        this.rendered = true;
    }
    
    public Effect(Animation animation, int hp, int mp) {
        super(animation);
        this.hp = hp;
        this.mp = mp;
        this.battleX = this.hp;
        this.defense = this.mp;
        this.rendered = true;
    }
    
    @Override
    public final void draw(Graphics g) {
        // Returning here also skips advance, so the animation holds its frame while status is -19.
        if (super.status == -19) {
            return;
        }
        
        super.drawAt(g, super.battleX, super.defense);
        super.advance();
        
        switch (super.getMode()) {
            // In mode 2, reaching the end of the last frame sets battleState to 11, the same field
            // setBattleState writes.
            case 2:
                if (super.isLastFrame()) {
                    super.battleState = 11;
                }
                break;
        }
    }
    
    /**
     * Only stores the value; unlike BattleContext.setState, it picks no sequence.
     */
    @Override
    public final void setBattleState(int battleState) {
        super.battleState = battleState;
    }
    
    /**
     * Effects report zero attack, defence and skill power.
     */
    @Override
    public final int getAttack() {
        return 0;
    }
    
    @Override
    public final int getDefense() {
        return 0;
    }
    
    @Override
    public final int getSkillPower() {
        return 0;
    }
}
