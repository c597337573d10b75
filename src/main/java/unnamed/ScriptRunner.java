/*
 * Loads a list of script commands from a binary resource and runs them one pass at a time. run is
 * called repeatedly, and on each pass every remaining command whose prerequisites are all done is
 * dispatched on its kind and action to the ScriptHandler. A command that finishes at once is
 * marked done in the pass that starts it; a longer one is marked running and polled on later
 * passes until its handler check returns true. Finished commands leave the list, while the sorted
 * ids and states arrays keep a slot for every loaded command. setHandler and load must come before
 * run, and isFinished reports when every state is done.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Runs script commands loaded from a resource, tracking the state of each command. */
public final class ScriptRunner {
    /**
     * Commands still to run, in ascending id order; entries are removed as they finish, so its
     * indexes drift away from those of ids and states.
     */
    private CommandList commands;
    /**
     * Command ids (the id field) sorted ascending, so indexOf can binary-search them. states
     * lines up with this array by index.
     */
    private short[] ids;
    // Per command: 0 = not started, 1 = running, 2 = done.
    private byte[] states;
    /**
     * Next slot number handed to a wait command. It only counts up and load does not reset it, so
     * each wait this runner starts gets its own slot.
     */
    private int nextSlot;
    /**
     * Receives every start call and every completion check; run needs it set.
     */
    private ScriptHandler handler;

    public final void setHandler(ScriptHandler handler) { this.handler = handler; }

    /**
     * Reads the binary script: a short count, then per command a short id, a byte kind, a byte
     * sub-kind, a UTF label and a byte-counted list of short prerequisite ids. A read failure drops
     * the commands read so far, so the script runs nothing and counts as finished.
     */
    public final void load(String name) {
        // Clearing ids and states first means that a read failure before the arrays are built
        // leaves states null, which isFinished treats as done.
        commands = new CommandList();
        ids = null;
        states = null;
        DataInputStream input = null;
        try {
            byte[] data = Util.loadBytes(name);
            input = new DataInputStream(new ByteArrayInputStream(data));
            // A count of 0 or less reads no commands, which leaves empty arrays and a script that
            // is finished at once.
            short count = input.readShort();
            for (int i = 0; i < count; i++) {
                CommandTable command = new CommandTable();
                command.id = input.readShort();
                command.kind = input.readByte();
                command.action = input.readByte();
                // The label is a DataInputStream UTF string with a two-byte length; run parses its
                // numbers only when the command starts.
                command.label = input.readUTF();
                // The count byte is signed, so a stored value above 127 gives a negative size, and
                // the resulting exception lands in the catch like any other read failure.
                command.prerequisites = new short[input.readByte()];
                for (int j = 0; j < command.prerequisites.length; j++) {
                    command.prerequisites[j] = input.readShort();
                }
                commands.add(command);
            }
            // Sorting must come before ids is built, because ids[i] is copied from commands.get(i)
            // and indexOf binary-searches ids.
            sortCommands();
            ids = new short[commands.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ((CommandTable) commands.get(i)).id;
            }
            // Every state starts at 0 (not started), since a new byte array is zero-filled.
            states = new byte[ids.length];
        } catch (Exception e) {
            e.printStackTrace();
            // Only commands is replaced here; states stays null unless the failure came after it
            // was built.
            commands = new CommandList();
        } finally {
            // Closing sits in finally so the stream is closed whether or not reading failed. Close
            // errors are ignored, since a stream over a byte array holds nothing to release.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each call is one pass over the remaining commands in ascending id order. A command that
     * completes at once can unlock a higher-id command in the same pass: with A (id 1) and B (id
     * 2, needing 1), A is marked done and removed, then B finds state 2 and starts as well.
     */
    public final void run() {
        for (int i = 0; i < commands.size(); i++) {
            CommandTable command = (CommandTable) commands.get(i);
            // The state index comes from indexOf rather than i, because removals shift the list
            // while states keeps one slot per loaded command.
            int step = indexOf(command.id);
            boolean ready = true;
            if (command.prerequisites != null) {
                for (int j = 0; j < command.prerequisites.length; j++) {
                    // Prerequisites are looked up in states even after their commands have left
                    // the list, since finished states stay at 2.
                    int index = indexOf(command.prerequisites[j]);
                    // A command waits while any prerequisite is not started or is still running.
                    if (states[index] != 2) {
                        ready = false;
                        break;
                    }
                }
            }
            // A command that is not ready is skipped for this pass and stays in the list with its
            // state unchanged.
            if (ready && states[step] != 2) {
                // start is true only on the first pass that runs the command; on later passes the
                // same case polls the handler instead.
                boolean start = states[step] == 0;
                // kind picks the command group and action picks the command inside it. Unknown
                // combinations do nothing and stay at state 0 for good, which keeps isFinished
                // false.
                switch (command.kind) {
                    // In kind 0, cases 2, 3 and 6 wait on a handler check, and the others finish
                    // in the pass they start.
                    case 0:
                        switch (command.action) {
                            case 0:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.selectActor(p[0]);
                                    markDone(command);
                                }
                                break;
                            case 1:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.centerView(p[0], p[1]);
                                    markDone(command);
                                }
                                break;
                            case 2:
                                if (start) {
                                    // Comma labels are read by position, so a label such as
                                    // 4,120,80 gives p[0]=4, p[1]=120 and p[2]=80 for startScroll.
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.startScroll(p[0], p[1], p[2]);
                                    // Moves take more than one pass, so the command stays in state
                                    // 1 until stepScroll reports true.
                                    markRan(command);
                                } else if (handler.stepScroll()) {
                                    markDone(command);
                                }
                                break;
                            case 3:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.startShake(p[0], p[1], p[2]);
                                    markRan(command);
                                } else if (handler.isShakeOver()) {
                                    markDone(command);
                                }
                                break;
                            case 4:
                                if (start) {
                                    // Labels holding one number are parsed with a null separator,
                                    // and only p[0] is read.
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.setLayerColor(p[0]);
                                    markDone(command);
                                }
                                break;
                            case 5:
                                if (start) {
                                    handler.restoreLayerColor();
                                    markDone(command);
                                }
                                break;
                            case 6:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.startFadeColor(p[0], p[1], p[2]);
                                    markRan(command);
                                } else if (handler.isFadeFinished()) {
                                    markDone(command);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // In kind 1, only cases 5 and 6 wait. They store p[0] in count so the polling
                    // call on later passes still has it after markRan has dropped the label.
                    case 1:
                        switch (command.action) {
                            case 0:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.createActor(p[0], p[1]);
                                    markDone(command);
                                }
                                break;
                            case 1:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.removeActor(p[0]);
                                    markDone(command);
                                }
                                break;
                            case 2:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.setActorState(p[0], p[1], p[2], p[3]);
                                    markDone(command);
                                }
                                break;
                            case 3:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.setActorPosition(p[0], p[1], p[2]);
                                    markDone(command);
                                }
                                break;
                            case 4:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.applyStatModifier(p[0], p[1], p[2], p[3]);
                                    markDone(command);
                                }
                                break;
                            case 5:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.moveActor(p[0], p[1], p[2], p[3], p[4]);
                                    command.count = p[0];
                                    markRan(command);
                                } else if (handler.stepActorMove(command.count)) {
                                    markDone(command);
                                }
                                break;
                            case 6:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.showExpression(p[0], p[1], p[2]);
                                    command.count = p[0];
                                    markRan(command);
                                } else if (handler.drawExpression(command.count)) {
                                    markDone(command);
                                }
                                break;
                            case 7:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.addItem(p[0], p[1]);
                                    markDone(command);
                                }
                                break;
                            case 8:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.removeItem(p[0], p[1]);
                                    markDone(command);
                                }
                                break;
                            case 9:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.equipItem(p[0], p[1]);
                                    markDone(command);
                                }
                                break;
                            case 10:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.unequipItem(p[0], p[1]);
                                    markDone(command);
                                }
                                break;
                            case 11:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.addActorSkill(p[0], p[1], p[2]);
                                    markDone(command);
                                }
                                break;
                            case 12:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.addGroup(p[0]);
                                    markDone(command);
                                }
                                break;
                            case 13:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.removeGroup(p[0]);
                                    markDone(command);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // In kind 2, every case starts on one pass and finishes on a later pass once
                    // its handler check returns true.
                    case 2:
                        switch (command.action) {
                            case 0:
                                if (start) {
                                    // The label splits on commas into three parts: one number,
                                    // then two slash-separated lists. For example, 7,1/2,5/6 gives
                                    // head[0]=7, heroes {1,2} and enemies {5,6}.
                                    String[] p = ActionHandler.splitLimit(command.label, ",", -1);
                                    int[] head = ActionHandler.parseIntList(p[0], null);
                                    int[] heroes = ActionHandler.parseIntList(p[1], "/");
                                    int[] enemies = ActionHandler.parseIntList(p[2], "/");
                                    handler.startRealWar(head[0], heroes, enemies);
                                    markRan(command);
                                } else if (handler.isAutoSkip()) {
                                    markDone(command);
                                }
                                break;
                            case 1:
                                if (start) {
                                    String[] p = ActionHandler.splitLimit(command.label, ",", -1);
                                    int[] head = ActionHandler.parseIntList(p[0], null);
                                    int[] heroes = ActionHandler.parseIntList(p[1], "/");
                                    int[] enemies = ActionHandler.parseIntList(p[2], "/");
                                    handler.teachInitWar(head[0], heroes, enemies);
                                    markRan(command);
                                } else if (handler.isBattleLoaded()) {
                                    markDone(command);
                                }
                                break;
                            case 2:
                                if (start) {
                                    handler.teachEndWar();
                                    markRan(command);
                                } else if (handler.consumeFlag()) {
                                    markDone(command);
                                }
                                break;
                            case 3:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.teachAttack(p[0], p[1], p[2], p[3], p[4], p[5], p[6]);
                                    markRan(command);
                                } else if (handler.isBusy()) {
                                    markDone(command);
                                }
                                break;
                            case 4:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.teachBeAttacked(p[0], p[1], p[2], p[3]);
                                    markRan(command);
                                } else if (handler.isReady()) {
                                    markDone(command);
                                }
                                break;
                            case 5:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    // Only the second and third values are passed; the first is
                                    // parsed but not used here.
                                    handler.teachUseItem(p[1], p[2]);
                                    markRan(command);
                                } else if (handler.isTeachUseItemDone()) {
                                    markDone(command);
                                }
                                break;
                            case 6:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.teachDefend(p[0]);
                                    // count keeps the parsed value so the canDo check on later
                                    // passes can use it after the label is cleared.
                                    command.count = p[0];
                                    markRan(command);
                                } else if (handler.canDo(command.count)) {
                                    markDone(command);
                                }
                                break;
                            case 7:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.teachDie(p[0]);
                                    command.count = p[0];
                                    markRan(command);
                                } else if (handler.isTeachDieDone(command.count)) {
                                    markDone(command);
                                }
                                break;
                            case 8:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.teachWarSelectBaseAction(p[0], p[1], p[2]);
                                    markRan(command);
                                } else if (handler.isSelectBaseActionDone()) {
                                    markDone(command);
                                }
                                break;
                            case 9:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.teachWarSelectSkillAction(p[0], p[1], p[2]);
                                    markRan(command);
                                } else if (handler.isSelectSkillActionDone()) {
                                    markDone(command);
                                }
                                break;
                            case 10:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.teachWarSelectItemAction(p[0], p[1], p[2]);
                                    markRan(command);
                                } else if (handler.isSelectItemActionDone()) {
                                    markDone(command);
                                }
                                break;
                            case 11:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.teachWarSetObject(p[0], p[1]);
                                    markRan(command);
                                } else if (handler.isSetObjectDone()) {
                                    markDone(command);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Kind 3 mixes waiting cases (0, 1, 2, 3, 6, 7 and 8) with cases that finish
                    // in the pass they start.
                    case 3:
                        switch (command.action) {
                            case 0:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    // Each wait takes the next slot number and keeps it in count,
                                    // so tickWait polls that same slot; the first two waits of a
                                    // new runner get slots 0 and 1.
                                    handler.addWait(nextSlot, p[0]);
                                    command.count = nextSlot++;
                                    markRan(command);
                                } else if (handler.tickWait(command.count)) {
                                    markDone(command);
                                }
                                break;
                            case 1:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.showBanner(p[0], p[1], p[2]);
                                    markRan(command);
                                } else if (handler.updateTextBox()) {
                                    markDone(command);
                                }
                                break;
                            case 2:
                                if (start) {
                                    // The label is split by the two separators into a matrix that
                                    // is passed whole.
                                    handler.setChoices(ActionHandler.parseIntMatrix(command.label, "/", ":"));
                                    markRan(command);
                                } else if (handler.updateChoices()) {
                                    markDone(command);
                                }
                                break;
                            case 3:
                                if (start) {
                                    handler.openSaveWindow();
                                    markRan(command);
                                } else if (handler.isSaveWindowClosed()) {
                                    markDone(command);
                                }
                                break;
                            case 4:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.setBackColor(p[0]);
                                    markDone(command);
                                }
                                break;
                            case 5:
                                if (start) {
                                    handler.resetBackColor();
                                    markDone(command);
                                }
                                break;
                            case 6:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.paintString(p[0], p[1], p[2], p[3], p[4], p[5]);
                                    command.count = p[0];
                                    markRan(command);
                                } else if (handler.updatePaintString(command.count)) {
                                    markDone(command);
                                }
                                break;
                            case 7:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.waitTicks(p[0]);
                                    markRan(command);
                                } else if (handler.isSceneDone()) {
                                    markDone(command);
                                }
                                break;
                            case 8:
                                // Case 8 calls no handler. The first pass marks it running and the
                                // next marks it done, so commands that depend on it start one pass
                                // later.
                                if (start) {
                                    markRan(command);
                                } else {
                                    markDone(command);
                                }
                                break;
                            case 9:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.setLoadingTip(p[0]);
                                    markDone(command);
                                }
                                break;
                            case 10:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, null);
                                    handler.playBgm(p[0]);
                                    markDone(command);
                                }
                                break;
                            case 11:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.setFlag(p[0], p[1]);
                                    markDone(command);
                                }
                                break;
                            case 12:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.setMosaic(p[0], p[1], p[2], p[3], p[4], p[5]);
                                    markDone(command);
                                }
                                break;
                            case 13:
                                if (start) {
                                    handler.endMosaic();
                                    markDone(command);
                                }
                                break;
                            case 14:
                                if (start) {
                                    int[] p = ActionHandler.parseIntList(command.label, ",");
                                    handler.loadCg(p[0], p[1], p[2]);
                                    markDone(command);
                                }
                                break;
                            case 15:
                                if (start) {
                                    handler.clearCg();
                                    markDone(command);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Finished commands leave the list, and i steps back so the command that moved into
            // slot i is not skipped.
            if (states[step] == 2) {
                commands.remove(i);
                i--;
            }
        }
    }

    /**
     * Returns true when states is null, because no arrays were built, or when every state is 2; a
     * script read with no commands also counts as finished.
     */
    public final boolean isFinished() {
        if (states == null) {
            return true;
        }
        for (int i = 0; i < states.length; i++) {
            if (states[i] != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the command running and drops its label, which is only read when the command starts;
     * values needed later are kept in count instead.
     */
    private void markRan(CommandTable command) {
        states[indexOf(command.id)] = 1;
        command.label = null;
    }

    /**
     * Marks the command done; run removes it from the list at the end of the same iteration.
     */
    private void markDone(CommandTable command) {
        states[indexOf(command.id)] = 2;
        command.label = null;
    }

    /**
     * An exchange sort on id: after each outer step, position i holds the smallest id among the
     * entries from i on, so the list ends ascending. It takes quadratic time, which load pays once
     * per script.
     */
    private void sortCommands() {
        for (int i = 0; i < commands.size() - 1; i++) {
            for (int j = i + 1; j < commands.size(); j++) {
                if (((CommandTable) commands.get(j)).id < ((CommandTable) commands.get(i)).id) {
                    commands.swap(i, j);
                }
            }
        }
    }

    /**
     * Finds an id's position in ids by binary search, which relies on the ascending order that
     * load builds.
     */
    private int indexOf(int target) {
        return ActionHandler.binarySearchShort(ids, target);
    }
}
