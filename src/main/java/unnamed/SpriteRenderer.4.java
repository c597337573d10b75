package unnamed;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    private static int BOTTOM_X = 176;
    private static int BOTTOM_Y = 220;
    public static boolean soundOn;
    public static boolean inBattle;
    private CommandList vars;
    private static CommandList effects;
    public static CommandList actionMenu;
    private static CommandList altQueue;
    private int cellHeight = 30;
    public Image cursorImage2;
    private CommandList actorList;
    private int cooldown;
    private int attackTime;

    private void drawCursor(int y) {
        addLabel(false, "闪避", 2, this.cursorImage2, 16, y, 15, 0, 0, 0, 0);
    }

    private void showNumber(int number) {
        // Clearing first leaves the number label as the only pending entry in actionMenu.
        actionMenu.clear();
        String numberText = String.valueOf(number);
        dream.Game.textPainter.drawText(dream.Game.textImage, 3, numberText);
        dream.Game.textPainter.drawText(dream.Game.font, 4, BOTTOM_X, BOTTOM_Y - 10);
        addLabel(false, null, 3, null, 0, 0, 3, 0, 0, 16777215, 268435455);
    }

    private void addText(boolean isTop, String text, int x, int align) {
        addLabel(isTop, text, 0, null, dream.Game.font.stringWidth(text), 0, 0, 0, dream.Game.font.stringWidth(text), x, align);
    }

    private void addLabel(boolean isTop, String text, int type, Image image, int x, int y, int dead, int chat, int mapId, int width, int height) {
        Effect label = new Effect(null);
        label.kind = type;
        label.anchor = x;
        label.text = text;
        label.x = y;
        label.y = dead;
        label.dx = chat;
        label.dy = mapId;
        label.icon = image;
        label.paddingX = width;
        label.paddingY = height;
        // top labels go to the separate queue and start a 12-frame countdown
        if (isTop) {
            altQueue.add(label);
            this.cooldown = 12;
        } else {
            actionMenu.add(label);
        }
    }

    /**
     * Adds split-sprite effects for beg 1 and 3; any other value adds nothing. Each effect goes to
     * both this instance's actorList and the shared static effects list.
     */
    public final void addEffect(BattleUnit unit, int beg, boolean expected) {
        int hp;
        switch (beg) {
            case 0:
                return;
            case 1:
                // two halves of the unit's sprite, moving in opposite directions
                hp = unit.calcSpan(unit.frameWidth);
                int direction = -1;
                for (int i = 0; i < 2; i++) {
                    Effect effect = new Effect(unit.getImage(), unit.x, unit.y);
                    effect.kind = -12;
                    effect.boundRight = 0;
                    effect.boundBottom = -hp / 2;
                    effect.boundLeft = 0;
                    // With hp 40, boundBottom is -20 and boundTop is 0, then 20.
                    effect.boundTop = i * hp / 2;
                    // Flipped before use, so the first half gets offsetY 2 and the second -2.
                    direction = -direction;
                    effect.frameIndex = unit.frameIndex;
                    effect.hovered = unit.hovered;
                    effect.offsetY = direction * 2;
                    effect.width2 = 0;
                    effect.speedX = beg;
                    effect.speedY = vars.offsetFor(unit);
                    this.actorList.add(effect);
                    effects.add(effect);
                }
                return;
            case 2:
                return;
            case 3:
                hp = unit.calcSpan(0);
                int some = 0;
                for (int t = 0; t < 2; t++) {
                    Effect effect = new Effect(unit.getImage(), unit.x, unit.y);
                    effect.kind = -12;
                    effect.boundRight = 0;
                    effect.boundBottom = -hp / 2;
                    effect.boundLeft = 0;
                    effect.boundTop = t * hp / 2;
                    effect.offsetY = 0;
                    effect.width2 = 0;
                    // These assignments override the ones above, so each half ends with
                    // boundBottom hp/2 and boundTop 0 or hp/2.
                    effect.boundBottom = hp / 2;
                    effect.boundTop = t == 0 ? 0 : hp / 2;
                    effect.frameIndex = unit.frameIndex;
                    effect.hovered = unit.hovered;
                    effect.speedX = beg;
                    effect.speedY = vars.offsetFor(unit);
                    // the first pass adds an extra looping copy of the top half
                    if (some == 0) {
                        effect.looping = true;
                        some = 1;
                        // Stepping t back repeats the t == 0 pass, so three effects are added in
                        // all: a looping top half, a plain top half, then the bottom half.
                        t--;
                    }
                    this.actorList.add(effect);
                    effects.add(effect);
                }
                return;
        }
    }
}
