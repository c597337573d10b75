package unnamed;

/**
 * Equipment records loaded from "/script/<name>", ids 100 to 200, 12 shorts per row with the id in
 * column 0, plus a text table of id, name and description triples.
 */
public final class Deck {

    private short[] data;

    private String[] texts;

    /**
     * Column offsets within a record: price, slot (0 to 2), rarity (1 green, 2 purple), required
     * level, owner (hero tier 1 to 3, 0 for anyone), granted skill (0 or 1 for none), then the five
     * stat bonuses in BattleContext.applyBonus order: maxHp, maxMp, attack, defense, speed.
     */
    private int priceOffset = 1;

    private int slotOffset = priceOffset + 1;

    private int rarityOffset = slotOffset + 1;

    private int levelOffset = rarityOffset + 1;

    private int ownerOffset = levelOffset + 1;

    private int skillOffset = ownerOffset + 1;

    private int bonusOffset = skillOffset + 1;

    private int bonusCount = 5;

    private int recordSize = 12;

    private int textColumns = 3;

    public Deck(String name) {
        data = Util.loadShorts(new StringBuffer().append("/script/")
                .append(name).toString());
        texts = Util.loadLines(new StringBuffer().append(
                "/script/").append(name).append("_des").append(".txt")
                .toString());
    }

    private int findIndex(int id) {
        for (int row = 0; row < data.length / recordSize; row++) {
            if (data[row * recordSize] == id) {
                return row;
            }
        }
        return -1;
    }

    private int valueOf(int id, int column) {
        // Returns 0 when no row has this id.
        int index = findIndex(id);
        if (index < 0) {
            return 0;
        }
        return data[index * recordSize + column];
    }

    public final String getName(int id) {
        for (int row = 0; row < texts.length / textColumns; row++) {
            if (id == Integer.parseInt(texts[row * textColumns])) {
                return texts[row * textColumns + 1];
            }
        }
        return "无";
    }

    public final String getDescription(int id) {
        for (int row = 0; row < texts.length / textColumns; row++) {
            if (id == Integer.parseInt(texts[row * textColumns])) {
                return texts[row * textColumns + 2];
            }
        }
        return "无";
    }

    public final int getPrice(int id) {
        return valueOf(id, priceOffset);
    }

    public final int slotOf(int id) {
        // Ids outside the table (consumables, the coin entry -1) belong to no slot.
        return findIndex(id) < 0 ? -1 : valueOf(id, slotOffset);
    }

    public final int getRarity(int id) {
        return valueOf(id, rarityOffset);
    }

    public final int getRequiredLevel(int id) {
        return valueOf(id, levelOffset);
    }

    /**
     * The hero tier (BattleContext.getTier) the item is made for, 0 for anyone.
     */
    public final int getOwnerTier(int id) {
        return valueOf(id, ownerOffset);
    }

    public final boolean canEquip(int id, BattleContext member) {
        return getOwnerTier(id) == 0 || getOwnerTier(id) == member.getTier();
    }

    /**
     * The skill the item teaches; values of 1 and below mean none.
     */
    public final int getTaughtSkill(int id) {
        return valueOf(id, skillOffset);
    }

    /**
     * The five stat bonuses; all zero for an unknown or negative id.
     */
    public final int[] getBonuses(int id) {
        int[] bonus = new int[bonusCount];
        for (int i = 0; i < bonusCount; i++) {
            bonus[i] = valueOf(id, bonusOffset + i);
        }
        return bonus;
    }

    /**
     * The bonuses of id minus those of the item it would replace (-1 for none).
     */
    public final int[] getBonusChange(int id, int oldId) {
        int[] bonus = getBonuses(id);
        int[] old = getBonuses(oldId);
        for (int i = 0; i < bonusCount; i++) {
            bonus[i] -= old[i];
        }
        return bonus;
    }

    /**
     * Puts the item into the member's slot for it, replacing the bonuses of the item there. A
     * negative id -1 to -3 clears slot 0 to 2, leaving the id as the slot's empty value.
     */
    public final void equip(int id, BattleContext member) {
        int slot = id < 0 ? -id - 1 : slotOf(id);
        int[] old = getBonuses(member.equipmentIds[slot]);
        for (int i = 0; i < bonusCount; i++) {
            old[i] = -old[i];
        }
        member.applyBonus(old);
        member.equipmentIds[slot] = id;
        if (id < 0) {
            return;
        }
        member.applyBonus(getBonuses(id));
        if (getTaughtSkill(id) > 1) {
            member.addSkill(getTaughtSkill(id), 1, 0);
        }
    }
}
