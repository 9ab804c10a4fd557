/*
 * Draws or measures one animated sprite whose frames are described by tables on GameScreen. The
 * bank and animation choose a timed frame sequence, and the current frame lists its parts. Each
 * part may be swapped through a per-slot remap table, then offset, flipped or transposed, and
 * finally drawn as an image frame or filled as a coloured rectangle. setBankSlot must come before
 * startAnimation because the bank indexes the duration table; advanceTime and setFrame then move
 * the sequence state held in frameData. draw and measureBounds share drawParts, which paints in
 * one mode and grows the bounds box in the other.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer {

    /**
     * A single reusable entry holding part id, x offset and y offset for the part being handled.
     */
    public short[][] partBuffer;
    public short[][] tempParts;

    /**
     * -1 means no animation; drawing, measuring and advancing then do nothing.
     */
    public int animationId;
    /**
     * flipFlags holds the FLIP_ bits and drawFlags the FILTER_PARTS bit; offsetX and offsetY shift
     * drawing only, not the measured bounds.
     */
    public int slot, bank, flipFlags, drawFlags, offsetX, offsetY;
    /**
     * Sequence state from GameScreen.initSequence; row 0 at index 8 holds the current position in
     * the sequence.
     */
    public int[][] frameData;
    public Graphics graphics;

    public SpriteRenderer() {
        partBuffer = new short[1][3];
        tempParts = new short[2][3];
        animationId = -1;
    }

    public SpriteRenderer startAnimation(int newAnimation, int flipFlags, boolean loopAnim, int sequenceDelay, int drawFlags) {
        this.animationId = newAnimation;
        if (newAnimation != -1) {
            // bank must already be set because it selects the duration table; each non-negative id
            // restarts the sequence state.
            frameData = GameScreen.initSequence(GameScreen.newFrameState(), GameScreen.sequenceDurations[this.bank][this.animationId], 1, 1, loopAnim, sequenceDelay);
            this.flipFlags = flipFlags;
            this.drawFlags = drawFlags;
        }
        return this;
    }

    public void draw(Graphics g) {
        // graphics is set only for the length of this call; drawParts paints through it.
        graphics = g;
        g.translate(offsetX, offsetY);
        drawParts(MODE_PAINT);
        g.translate(-offsetX, -offsetY);
        graphics = null;
    }
    /**
     * Left, top, right and bottom after measureBounds, relative to the sprite origin without
     * offsetX or offsetY.
     */
    public int[] bounds;

    public void measureBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        // Starting from the extremes lets each part only widen the box. If no part is measured,
        // left stays Integer.MAX_VALUE and right Integer.MIN_VALUE.
        bounds[BOUNDS_LEFT] = bounds[BOUNDS_TOP] = Integer.MAX_VALUE;
        bounds[BOUNDS_RIGHT] = bounds[BOUNDS_BOTTOM] = Integer.MIN_VALUE;
        drawParts(MODE_BOUNDS);
    }

    public void advanceTime(int elapsedMs) {
        if (animationId != -1) {
            GameScreen.moveSequence(frameData, elapsedMs);
        }
    }

    public SpriteRenderer setBankSlot(int bank, int slot) {
        this.bank = bank;
        this.slot = slot;
        return this;
    }

    public SpriteRenderer setFrame(int targetFrame) {
        // Needs frameData from startAnimation.
        GameScreen.seekSequence(frameData, targetFrame);
        return this;
    }
    private static final int MODE_BOUNDS = 2, MODE_PAINT = 0;
    private static final int BOUNDS_LEFT = 0, BOUNDS_TOP = 1, BOUNDS_RIGHT = 2, BOUNDS_BOTTOM = 3;
    private static final int FLIP_VERTICAL = 1, FLIP_HORIZONTAL = 2, FLIP_ROTATE = 4;
    private static final int SEQ_FRAME_INDEX = 8;
    private static final int FILTER_PARTS = 0x10;
    // parts below this index are image frames, the rest are filled rectangles
    private static final int IMAGE_PART_LIMIT = 645;

    private void drawParts(int passMode) {
        if (animationId == -1) {
            return;
        }
        // The sequence position selects the frame to draw from the animation's frame list.
        short animFrame = GameScreen.sequenceFrames[bank][animationId][frameData[0][SEQ_FRAME_INDEX]];

        int remapIndex;
        int x, y, w, h;
        int len;

        short[][] parts;

        // Runs exactly once, with sequenceNum 0.
        for (int sequenceNum = 0; sequenceNum >= 0; sequenceNum--) {
            len = GameScreen.framePartCounts[bank][animFrame] - 1;

            int idx;
            short partIdx;

            // Parts are walked from last to first, so part 0 is painted last and ends up on top.
            for (int i = len; i >= 0; i--) {
                partIdx = GameScreen.framePartIds[bank][animFrame][i];
                // -1 means this slot has no remap table. Otherwise a part found in remapFrom is
                // replaced by the matching remapTo entry plus its x and y offsets, and a part not
                // found is drawn unchanged.
                remapIndex = GameScreen.variantRemaps[bank][slot];
                if (remapIndex == -1) {
                    setPart(partBuffer[0], partIdx, (short) 0, (short) 0);
                } else {
                    idx = findIndex(GameScreen.remapFrom[remapIndex], partIdx);
                    if (idx == -1) {
                        setPart(partBuffer[0], partIdx, (short) 0, (short) 0);
                    } else {
                        setPart(partBuffer[0], GameScreen.remapTo[remapIndex][idx], GameScreen.remapX[remapIndex][idx], GameScreen.remapY[remapIndex][idx]);
                    }
                }

                parts = partBuffer;
                for (int p = 0; p < parts.length; p++) {
                    partIdx = parts[p][0];

                    x = GameScreen.framePartX[bank][animFrame][i] + parts[p][1];
                    y = GameScreen.framePartY[bank][animFrame][i] + parts[p][2];

                    w = GameScreen.tileWidths[partIdx];
                    h = GameScreen.tileHeights[partIdx];

                    if ((flipFlags & FLIP_HORIZONTAL) != 0) {
                        // Mirrors around the origin: a part at x 5 with width 10 covers 5 to 15
                        // and becomes x -15, covering -15 to -5.
                        x = -(x + w);
                    }

                    if ((flipFlags & FLIP_VERTICAL) != 0) {
                        y = -(y + h);
                    }

                    // Rotation swaps the axes and the width and height after any flips.
                    if ((flipFlags & FLIP_ROTATE) != 0) {
                        idx = x;
                        x = y;
                        y = idx;
                        idx = w;
                        w = h;
                        h = idx;
                    }

                    // When FILTER_PARTS is set, GameScreen.filterPart can skip a part; it receives
                    // the already transformed position.
                    if ((drawFlags & FILTER_PARTS) != 0 && GameScreen.filterPart(this, partIdx, x, y)) {
                        continue;
                    }

                    if (passMode == MODE_PAINT) {
                        if (partIdx < IMAGE_PART_LIMIT) {
                            int drawMode = GameScreen.tileModes[partIdx];
                            // The tile's own mode is combined with the sprite flips. The rotate
                            // bit toggles directly, and for tile modes 0 to 7 with the rotate bit
                            // 4 set, the two flip bits swap places. For tile mode 4 with
                            // FLIP_HORIZONTAL, (2 << 1) & 2 is 0 and (2 >> 1) & 1 is 1, so the
                            // mode becomes 5.
                            drawMode ^= ((flipFlags & FLIP_ROTATE) | (((flipFlags << (drawMode >> 2)) & FLIP_HORIZONTAL) | ((flipFlags >> (drawMode >> 2)) & FLIP_VERTICAL)));
                            Sprite sprite = GameScreen.frameSprites[partIdx];

                            GameScreen.drawFrame(graphics, sprite, x, y, drawMode);
                        } else {
                            idx = GameScreen.resourceIds[partIdx];
                            // A colour value of -1 leaves the part undrawn.
                            if (idx != -1) {
                                graphics.setColor(idx);
                                graphics.fillRect(x, y, w, h);
                            }
                        }
                    } else if (passMode != 1) {
                        bounds[BOUNDS_LEFT] = x < bounds[BOUNDS_LEFT] ? x : bounds[BOUNDS_LEFT];
                        bounds[BOUNDS_RIGHT] = (x + w) < bounds[BOUNDS_RIGHT] ? bounds[BOUNDS_RIGHT] : (x + w);

                        bounds[BOUNDS_TOP] = y < bounds[BOUNDS_TOP] ? y : bounds[BOUNDS_TOP];
                        bounds[BOUNDS_BOTTOM] = (y + h) < bounds[BOUNDS_BOTTOM] ? bounds[BOUNDS_BOTTOM] : (y + h);
                    }
                }
            }
        }
    }

    private static void setPart(short[] part, short partId, short partDx, short partDy) {
        part[0] = partId;
        part[1] = partDx;
        part[2] = partDy;
    }

    /**
     * This is a binary search, so each remapFrom row must be sorted ascending; it returns -1 when
     * the value is absent or the array is empty.
     */
    private static int findIndex(short[] arr, int val) {
        int min = 0, max = arr.length - 1, idx;
        short t;
        while (min <= max) {
            idx = (min + max) >> 1;
            if ((t = arr[idx]) == val) {
                return idx;
            } else if (val < t) {
                max = idx - 1;
            } else if (val > t) {
                min = idx + 1;
            }
        }
        return -1;
    }
}
