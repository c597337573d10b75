/*
 * Plays one sequence of an Animation at a time, tracking the frame, the time it has left and a
 * play mode. changeSequence and setSequenceAt choose a sequence and load the current frame's
 * duration. advance counts that duration down each tick and steps frames, looping in mode 0 and
 * stopping on the last frame in modes 1 and 2. isLastFrame reports that stop, and in mode 2 the
 * draw methods then draw the finished frame only once more, tracked by dirty. Every method except
 * getFrameCount uses animation without a null check, so one must be set first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    /** 当前动画数据 */
    private Animation animation;

    /** 当前帧索引 */
    private int frame;

    /** 当前序列索引 */
    private int sequence;

    /** 播放模式 */
    private byte mode;

    /** 当前帧剩余时间 */
    private short remaining;

    /** 是否需要重绘 */
    private boolean dirty;

    /** 获取指定序列最后一帧的索引 */
    public final int lastFrameIndex(int seqIndex) {
        return animation.sequenceLength(seqIndex) - 1;
    }

    public Sprite(Animation animation) {
        this.animation = animation;
    }
    
    public Sprite() {}
    
    /** 设置动画 */
    public final void setAnimation(Animation animation) {
        this.animation = animation;
        this.sequence = 0;
        this.frame = 0;
        this.remaining = 0;
        this.mode = 0;
        this.dirty = false;
    }

    /** 获取当前动画 */
    public final Animation getAnimation() {
        return animation;
    }

    /** 获取播放模式 */
    public final byte getMode() {
        return mode;
    }

    /** 设置播放模式 */
    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /** 获取下一帧的停留时间 */
    private short nextDuration() {
        // Called after frame or sequence changes, so it reads attribute 5 of the frame just
        // selected.
        return animation.frameAttribute(sequence, frame, (byte) 5);
    }

    public final short getBoxValue(int box, byte attr) {
        return animation.boxAttribute(sequence, frame, box, attr);
    }

    public final short getBoxCount() {
        return animation.boxCount(sequence, frame);
    }

    /** 获取当前序列索引 */
    public final int getSequence() {
        return sequence;
    }

    /** 获取当前帧索引 */
    public final int getFrame() {
        return frame;
    }

    /** 切换序列 */
    public final void changeSequence(int targetSeq, byte mode) {
        // Asking for the sequence already playing does nothing, so frame, time and mode carry on.
        // BattleContext.draw relies on this when it calls it every frame.
        if (targetSeq != sequence) {
            sequence = targetSeq;
            frame = 0;
            remaining = nextDuration();
            this.mode = mode;
            dirty = true;
        }
    }

    /** 设置帧索引 */
    public final void setFrame(int frameIndex) {
        // Leaves remaining and dirty unchanged, so the old frame's leftover time still applies.
        frame = frameIndex;
    }

    public final int getFrameCount(int seqIndex) {
        if (animation == null) return -1;
        // Returns -1 when no animation is set; otherwise it reads attribute 3 of the sequence's
        // first frame.
        return animation.frameAttribute(seqIndex, 0, (byte)3);
    }

    public final int getHeight(int seqIndex) {
        return animation.frameAttribute(seqIndex, 0, (byte)4);
    }

    /** 设置指定序列和帧 */
    public final void setSequenceAt(int sequence, int frame, byte mode) {
        this.sequence = sequence;
        this.frame = frame;
        remaining = nextDuration();
        this.mode = mode;
        dirty = true;
    }

    /** 更新动画播放 */
    public final void advance() {
        short seqlen = animation.sequenceLength(sequence);
        // An empty sequence, or a length of -1, leaves the frame and time untouched.
        if (seqlen == -1 || seqlen == 0) return;

        switch (mode) {
            case 0: // 循环播放
                if (--remaining <= 0) {
                    // Wraps to 0 after the last frame: with a length of 4, frame 3 goes to 0.
                    frame = ++frame % seqlen;
                    remaining = nextDuration();
                }
                break;
            case 1: // 播放到最后一帧停止
            case 2:
                // Holds on the last frame with remaining at 0, which is what makes isLastFrame true;
                // remaining stops there, as a short counting on below zero would wrap.
                if (remaining > 0) {
                    --remaining;
                }
                // The last-frame test blocks the wrap, so a sequence of length 4 holds at frame 3.
                if (remaining <= 0 && 
                    frame != animation.sequenceLength(sequence) - 1) {
                    frame = ++frame % seqlen;
                    remaining = nextDuration();
                }
                break;
        }
    }

    /** 是否已播放完最后一帧 */
    public final boolean isLastFrame() {
        return frame == animation.sequenceLength(sequence) - 1 && remaining <= 0;
    }

    /** 在指定位置绘制当前帧 */
    public final void drawAt(Graphics g, int x, int y) {
        drawFrame(g, x, y, sequence, frame);
    }

    /** 在指定位置绘制指定帧 */
    public final void drawFrame(Graphics g, int x, int y, int seqIndex, int frameIndex) {
        // Mode 3 draws like modes 0 and 1, and any mode not listed draws nothing.
        switch (mode) {
            case 0:
            case 1:
            case 3:
                animation.draw(g, x, y, seqIndex, frameIndex, 0, 0, 0, 0);
                break;
            case 2: // 播放完毕后只在需要重绘时再画一次
                if (!isLastFrame()) {
                    animation.draw(g, x, y, seqIndex, frameIndex, 0, 0, 0, 0);
                } else if (dirty) {
                    animation.draw(g, x, y, seqIndex, frameIndex, 0, 0, 0, 0);
                    dirty = false;
                }
                break;
        }
    }

    /** 带附加参数的绘制 */
    public final void drawTransformed(Graphics g, int x, int y, 
                                    int seqIndex, int frameIndex, 
                                    int shiftX, int shiftY, 
                                    int unused1, int unused2) {
        // Follows the same mode rules as drawFrame, passing shiftX, shiftY and the two extra ints
        // on to Animation.draw.
        switch (mode) {
            case 0:
            case 1:
            case 3:
                animation.draw(g, x, y, seqIndex, frameIndex, 
                           shiftX, shiftY, unused1, unused2);
                break;
            case 2: // 播放完毕后只在需要重绘时再画一次
                if (!isLastFrame()) {
                    animation.draw(g, x, y, seqIndex, frameIndex, 
                               shiftX, shiftY, unused1, unused2);
                } else if (dirty) {
                    animation.draw(g, x, y, seqIndex, frameIndex, 
                               shiftX, shiftY, unused1, unused2);
                    dirty = false;
                }
                break;
        }
    }
}
