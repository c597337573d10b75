/*
 * Looks up records by id in two resources named after the table: a flat array of shorts in
 * 14-short records, and a text file of id, name and description rows. Price, targets, cured status
 * and effect groups are read from fixed offsets after the id. getEffects turns each four-short
 * group into an int array, and applyEffects feeds those arrays to a BattleContext and may then
 * clear its status. Ids 25 and 26 bypass the tables and give fixed experience or skill training
 * instead. Each lookup scans the rows from the start.
 */
package unnamed;

public final class ScriptTable extends BaseStats {

    /**
     * Record layout: offset 0 is the id, 1 the price, 2 the targets, 3 the cured status, 4 not
     * read directly, 5 the effect count, and from 6 on the effect groups of four shorts each.
     */
    private short[] data;

    /**
     * Each row takes three strings: the id as decimal text, then the name, then the description.
     */
    private String[] texts;

    private int priceOffset = 1;

    private int targetsOffset = priceOffset + 1;

    private int curedStatusOffset = targetsOffset + 1;

    private int fourthOffset = curedStatusOffset + 1;

    private int effectOffset = fourthOffset + 1;

    private int recordSize = 14;

    private int textColumns = 3;

    public ScriptTable(String name) {
        data = Util.loadShorts(new StringBuffer().append("/script/")
                .append(name).toString());
        texts = Util.loadLines(new StringBuffer().append(
                "/script/").append(name).append("_des").append(".txt")
                .toString());
    }

    /**
     * The id must exist: findIndex returns -1 otherwise, which sends the read before the start of
     * the array.
     */
    public final int getTargets(int id) {
        int index = findIndex(id);
        return data[index * recordSize + targetsOffset];
    }

    public final CommandList getEffects(int id) {
        CommandList effects = new CommandList();
        int offset = 0;
        int index = findIndex(id);
        // Walks effect-count groups of four shorts from offset 6; with 14 shorts per record, two
        // groups fill offsets 6 to 13. The group start moves by 4 whatever the type.
        for (int j = 0; j < data[index * recordSize + effectOffset];) {
            int[] values;
            // effect types 1 and 3 (except 177) carry three values plus fixed defaults
            if ((data[index * recordSize + effectOffset + 1
                    + offset] == 1 || data[index
                    * recordSize + effectOffset + 1 + offset] == 3)
                    && data[index * recordSize + effectOffset + 1 + offset] != 177) {
                // Types 1 and 3 keep the first three shorts and take the defaults 1 and 100, so a
                // group {1, 20, 5, x} becomes {1, 20, 5, 1, 100}; other types copy all four
                // shorts.
                values = new int[5];
                values[0] = data[index * recordSize + effectOffset + 1
                        + offset];
                values[1] = data[index * recordSize + effectOffset + 2
                        + offset];
                values[2] = data[index * recordSize + effectOffset + 3
                        + offset];
                values[3] = 1;
                values[4] = 100;
            } else {
                values = new int[4];
                values[0] = data[index * recordSize + effectOffset + 1
                        + offset];
                values[1] = data[index * recordSize + effectOffset + 2
                        + offset];
                values[2] = data[index * recordSize + effectOffset + 3
                        + offset];
                values[3] = data[index * recordSize + effectOffset + 4
                        + offset];
            }
            effects.add(values);
            j++;
            offset += 4;
        }
        return effects;
    }

    /**
     * Returns 0 when no row has the id; getPrice uses the same linear scan.
     */
    public final int getCuredStatus(int id) {
        for (int row = 0; row < data.length / recordSize; row++) {
            if (data[row * recordSize] == id) {
                return data[row * recordSize + curedStatusOffset];
            }
        }
        return 0;
    }

    public final void applyEffects(int id, BattleContext context) {
        // Ids 25 and 26 skip the effect table: 25 grants 10000000 experience, and 26 trains every
        // skill by 100000 and then reports the upgrades.
        if (id == 25) {
            context.gainExp(10000000);
            return;
        }
        if (id == 26) {
            for (int k = 0; k < context.skills.size(); k++) {
                context.trainSkill(k, 100000);
            }

            context.describeUpgrades();
            return;
        }
        // Effects are applied in record order, before the status check.
        CommandList effects = getEffects(id);
        for (int k = 0; k < effects.size(); k++) {
            context.applyEffect((int[]) effects.get(k));
        }

        // a matching or universal (6) value resets the status to 7
        boolean flag = (context.status != 7)
                && (getCuredStatus(id) == 6 || (getCuredStatus(id) == context.status));
        if (flag) {
            // For example, status 3 with a cured value of 3 or of 6 becomes 7.
            context.status = 7;
        }
    }

    public final String getName(int id) {
        if (id < 0)
            return "无";
        // Each row's first column is parsed on every scan, so it must be numeric text. A negative
        // or missing id yields "无".
        for (int row = 0; row < texts.length / textColumns; row++) {
            if (id == Integer.parseInt(texts[row * textColumns])) {
                return texts[row * textColumns + 1];
            }
        }
        return "无";
    }

    public final String getDescription(int id) {
        if (id < 0)
            return "无";
        for (int row = 0; row < texts.length / textColumns; row++) {
            if (id == Integer.parseInt(texts[row * textColumns])) {
                return texts[row * textColumns + 2];
            }
        }
        return "无";
    }

    public final int getPrice(int id) {
        for (int row = 0; row < data.length / recordSize; row++) {
            if (data[row * recordSize] == id) {
                return data[row * recordSize + priceOffset];
            }
        }
        return 0;
    }

    /**
     * Returns the row number, not the short offset; callers multiply it by recordSize.
     */
    private int findIndex(int id) {
        for (int row = 0; row < data.length / recordSize; row++) {
            if (data[row * recordSize] == id) {
                return row;
            }
        }
        return -1;
    }
}
