import javax.microedition.lcdui.Graphics;

/**
 * One customer group of the diner, waiting in line (state 1) or seated (state 2). Its sprites come
 * from shared static pools, so initPools must run before any group enters state 1 or 2.
 */
public final class BattleUnit {
    // Stats per group type, indexed by column.
    public final static short[][] unitStats = {
        {3, 1, 10, 10, 0, 0, 0, 1, 0, 5000, 0, 0, 0, 0, 5000, 0, 0, 0, 0},
        {3, 1, 10, 10, 0, 0, 0, 1, 10000, 14000, 4000, 12000, 6000, 13000, 14000, 4000, 12000, 8000, 12000},
        {3, 1, 5, 10, 0, 0, 0, 1, 15000, 21000, 4000, 17000, 6000, 17000, 21000, 4000, 17000, 8000, 17000},
        {3, 1, 20, 10, 0, 0, 0, 1, 7000, 10000, 4000, 9000, 6000, 10000, 9500, 4000, 10000, 8000, 10000},
        {3, 1, 20, 10, 0, 7000, 10, 0, 7000, 10000, 4000, 9000, 6000, 10000, 9500, 4000, 10000, 8000, 10000},
        {3, 1, 15, 10, 70, 7000, 0, 0, 10000, 14000, 4000, 12000, 6000, 13000, 14000, 4000, 12000, 8000, 12000},
        {3, 1, 10, 10, 0, 0, 0, 2, 15000, 21000, 4000, 17000, 6000, 17000, 21000, 4000, 17000, 8000, 17000},
        {3, 1, 10, 10, 0, 0, 0, 0, 10000, 14000, 4000, 12000, 6000, 13000, 14000, 4000, 12000, 8000, 12000}
    };
    public static final int[] spriteBanks = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 4, 5, 6};
    public static final int[] spriteSlotOffsets = {0, 0, 5, 10, 15, 20, 25, 30, 35, 0, 0, 0};

    public static int spriteHeight;
    public static int cellWidth;
    public static Sprite[] colorIcons;
    public int quickServiceTimer;           // current effect offset
    public static int cellHeight;
    
    public static int[] colorPalette = {
        0xff0000,
        0xffff00,
        0x00ff00,
        0x0000ff,
        0xce34d6,
    };
    public static int backgroundColor = 0xffffff;
    public static int filledBarColor = 0xfe308c;
    public static int emptyBarColor = 0x63466a;
    public static SpriteRenderer[] slotSprites;
    public static SpriteRenderer[] primarySprites;    // left sprite of a paired unit
    public static SpriteRenderer[] secondarySprites;  // right sprite of a paired unit
    public static boolean[] slotInUse;
    public static boolean[] pairInUse;
    public int slotCount;
    public int typeIndex;
    public int tutorialFlag;
    public int hearts;
    public int drainTimer;
    public int[] memberColors = new int[6];
    public SpriteRenderer mainSprite;
    public SpriteRenderer leftSprite;
    public SpriteRenderer rightSprite;
    private int slotIndex;   // assigned slot in the shared sprite pool
    private int pairIndex;   // assigned slot in the paired sprite pools
    public int state;

    /**
     * Pool sizes cap how many units can hold sprites at once: 11 single sprites and 6 left/right
     * pairs.
     */
    public static void initPools() {
        slotSprites = new SpriteRenderer[11];
        slotInUse = new boolean[11];
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i] = new SpriteRenderer();
        }

        primarySprites = new SpriteRenderer[6];
        secondarySprites = new SpriteRenderer[6];
        pairInUse = new boolean[6];
        for (int i = 0; i < 6; i++) {
            primarySprites[i] = new SpriteRenderer();
            secondarySprites[i] = new SpriteRenderer();
        }
    }

    /**
     * Only clears the in-use flags. Units still keep their sprite references, so a later
     * enterState can hand the same renderer to a second unit.
     */
    public static void resetPools() {
        for (int i = 0; i < slotInUse.length; i++) {
            slotInUse[i] = false;
        }
        for (int i = 0; i < pairInUse.length; i++) {
            pairInUse[i] = false;
        }
    }

    public BattleUnit(int groupType, int slotCount, int tutorialFlag, int[] colors) {
        setup(groupType, slotCount, tutorialFlag, colors);
    }

    public final void setup(int groupType, int slotCount, int tutorialFlag, int[] colors) {
        this.slotCount = slotCount;
        this.typeIndex = groupType;
        this.tutorialFlag = tutorialFlag;
        // colors must hold at least 6 entries, or arraycopy throws.
        System.arraycopy(colors, 0, this.memberColors, 0, 6);
        this.hearts = 6;
        this.enterState(0);
        this.mainSprite = null;
    }

    /**
     * State 1 takes the first free pool slot, and only if no sprite is held yet. If all 11 are
     * busy, mainSprite stays null. State 2 takes a pair only for type 5; with no free pair, left
     * and right are left unchanged.
     */
    public final void enterState(int state) {
        this.state = state;
        if (this.state == 1) {
            if (this.mainSprite == null) {
                for (int i = 0; i < slotInUse.length; i++) {
                    if (!slotInUse[i]) {
                        slotIndex = i;
                        slotInUse[i] = true;
                        this.mainSprite = slotSprites[i];
                        // For type 5 this picks bank 7, slot spriteSlotOffsets[5] + 1 - 1 = 25.
                        setSpriteVariant(this.mainSprite, this.typeIndex, 1);
                        this.playAnimation(10, 0, false, 0, 0);
                        return;
                    }
                }
            }
        } else if (this.state == 2 && this.typeIndex == 5) {
            for (int i = 0; i < pairInUse.length; i++) {
                if (!pairInUse[i]) {
                    pairIndex = i;
                    pairInUse[i] = true;
                    leftSprite = primarySprites[i];
                    rightSprite = secondarySprites[i];
                    setSpriteVariant(leftSprite, 8, 1);
                    setSpriteVariant(rightSprite, 9, 1);
                    return;
                }
            }
        }
    }

    /**
     * The pair is released only in the state where enterState took one, and the pool slot only
     * when one is held.
     */
    public final void finish() {
        if (typeIndex == 5 && state == 2) {
            pairInUse[pairIndex] = false;
        }
        if (mainSprite != null) {
            slotInUse[slotIndex] = false;
        }
        state = 3;
    }

    /**
     * Hearts are capped at 10. Returns false, with no effect, when hearts are already 10 or value is
     * 0. For example, 8 + 5 gives 10.
     */
    public final boolean addHearts(int value) {
        this.drainTimer = unitStats[this.typeIndex][8];
        if (this.hearts != 10 && value != 0) {
            this.hearts = Math.min(this.hearts + value, 10);
            if (this.state == 1) {
                this.playAnimation(11, 0, false, 0, 0);
            } else {
                this.playAnimation(7, 0, false, 0, 16);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only tutorialFlag 0 loses hearts, and never below 0. Returns true only when the unit survives a
     * positive hit: with hearts 6, damage 6 leaves 0 and returns false.
     */
    public final boolean loseHearts(int damage) {
        if (this.tutorialFlag == 0) {
            this.hearts = Math.max(0, this.hearts - damage);
            return this.hearts != 0 && damage > 0;
        } else {
            return false;
        }
    }

    /**
     * Types other than 0, 2, 3 and 6 leave both values at 0.
     */
    public final void startStateTimers(byte tableState) {
        quickServiceTimer = 0;
        this.drainTimer = 0;
        switch (tableState) {
            case 0:
                this.quickServiceTimer = 0;
                this.drainTimer = unitStats[typeIndex][8];
                break;
            case 2:
                this.quickServiceTimer = unitStats[this.typeIndex][10];
                this.drainTimer = unitStats[this.typeIndex][11];
                break;
            case 3:
                this.quickServiceTimer = unitStats[this.typeIndex][12];
                this.drainTimer = unitStats[this.typeIndex][13];
                break;
            case 6:
                this.quickServiceTimer = unitStats[this.typeIndex][15];
                this.drainTimer = unitStats[this.typeIndex][16];
        }
    }

    public final int getStateDuration(byte timedState) {
        short value = 0;
        switch (timedState) {
            case 1:
                value = unitStats[this.typeIndex][9];
                break;
            case 5:
                value = unitStats[this.typeIndex][14];
        }

        return value;
    }

    public final int getStat(int statColumn) {
        return unitStats[this.typeIndex][statColumn];
    }

    /**
     * Type 0 (columns 2 and 3 both 10) with hearts 6 and slotCount 2 gives 10 + 60 + 20 = 90.
     */
    public final int getTip() {
        return this.getStat(2) + this.hearts * this.getStat(3) + this.slotCount * this.getStat(2);
    }

    /**
     * colorVariant is 1-based. Indices up to 8 share bank 7 in blocks of 5 slots; higher indices get
     * their own bank. Index 3, mode 2 gives bank 7, slot 11. Index 9, mode 1 gives bank 4, slot 0.
     */
    public static void setSpriteVariant(SpriteRenderer sprite, int animIdx, int colorVariant) {
        if (animIdx > 8) {
            sprite.setBankSlot(spriteBanks[animIdx], colorVariant - 1);
        } else {
            sprite.setBankSlot(7, spriteSlotOffsets[animIdx] + colorVariant - 1);
        }
    }
    
    /**
     * Same slot arithmetic as setSpriteVariant, but it leaves the bank unchanged.
     */
    private static int computeSlot(int animIdx, int variantNo) {
        return (animIdx > 8 ? variantNo : spriteSlotOffsets[animIdx] + variantNo) - 1;
    }

    /**
     * Slots 35–38 are modes 1–4 of index 8's block; the bank is not checked.
     */
    public static boolean isPairLeftSlot(SpriteRenderer sprite) {
        return sprite.slot >= 35 && sprite.slot < 39;
    }

    public static boolean isType3Slot(SpriteRenderer sprite) {
        return sprite.slot >= 15 && sprite.slot < 19;
    }

    /**
     * Needs mainSprite to be set, which happens only after enterState(1) found a slot.
     */
    public final void playAnimation(int animKey, int flipBits, boolean loopFlag, int seqDelay, int renderFlags) {
        if (animKey == -1) {
            this.mainSprite.setBankSlot(6, 0);
            this.mainSprite.startAnimation(0, flipBits, loopFlag, seqDelay, 0);
        } else {
            this.mainSprite.startAnimation(animKey, flipBits, loopFlag, seqDelay, renderFlags);
            if (this.typeIndex == 5 && this.state == 2) {
                this.leftSprite.startAnimation(animKey, flipBits, loopFlag, seqDelay, renderFlags);
                this.rightSprite.startAnimation(animKey, flipBits, loopFlag, seqDelay, renderFlags);
            }
        }
    }

    public final void update(int delta) {
        if (this.state != 0) {
            this.mainSprite.advanceTime(delta);
            if (this.typeIndex == 5 && this.state == 2) {
                this.leftSprite.advanceTime(delta);
                this.rightSprite.advanceTime(delta);
            }

            // At 2 hearts or less, effect 12 replaces effect 10.
            if (this.state == 1 && GameScreen.isAnimationDone(this.mainSprite)) {
                if (this.hearts <= 2) {
                    this.playAnimation(12, 0, false, 0, 0);
                } else {
                    this.playAnimation(10, 0, false, 0, 0);
                }
            }

        }
    }

    /**
     * While the main sprite is on bank 6, index 11 is forced so the slot math matches that bank.
     * memberIndex 0 draws the left sprite, 2 the right, and anything
     * else the main one.
     */
    public final void drawSprite(Graphics g, int memberColor, int u, int v, int flipMode, int memberIndex) {
        SpriteRenderer sprite = this.mainSprite;
        int frame = this.typeIndex;
        if (this.mainSprite.bank != 6) {
            if (this.typeIndex == 5) {
                if (memberIndex == 0) {
                    sprite = this.leftSprite;
                    frame = 8;
                } else if (memberIndex == 2) {
                    sprite = this.rightSprite;
                    frame = 9;
                }
            }
        } else {
            frame = 11;
        }
        
        sprite.slot = computeSlot(frame, memberColor);
        sprite.offsetX = u;
        sprite.offsetY = v;
        sprite.flipFlags = flipMode;
        sprite.draw(g);
    }

    public final void drawUnit(Graphics g, int x, int y, boolean isActive) {
        if (isActive) {
            g.setColor(GameScreen.hasSelection ? 0xf2b700 : 0xffffff);
            g.fillRect(x, y, cellWidth, cellHeight);
        }

        this.drawHeartBar(g, x + 2, y + cellHeight, cellWidth - 4, 8);

        int spriteX = x + (cellWidth >> 1);
        int spriteY = y + (cellHeight - spriteHeight);

        this.mainSprite.slot = computeSlot(this.typeIndex,memberColors[0]);
        this.mainSprite.offsetX = spriteX;
        this.mainSprite.offsetY = spriteY + (spriteHeight >> 1);
        this.mainSprite.draw(g);

        spriteY -= 3;
        // With slotCount 4, counters start at level 1. The first half goes right at levels 1 and
        // 0; the second half goes left at levels 0 and 1. Item id 0 means an empty slot; other ids
        // are 1-based into colorIcons.
        int stackLevel = Math.max(0, (this.slotCount >> 1) - 1);

        for (int i = 0; i < this.slotCount; ++i) {
            if (this.memberColors[i] != 0) {
                if (i + 1 > this.slotCount >> 1) {
                    colorIcons[this.memberColors[i] - 1].drawWithAnchor(g, spriteX - 1, spriteY - stackLevel * (colorIcons[0].height + 1), 40);
                    ++stackLevel;
                } else {
                    colorIcons[this.memberColors[i] - 1].drawWithAnchor(g, spriteX + 1, spriteY - stackLevel * (colorIcons[0].height + 1), 36);
                    --stackLevel;
                }

                stackLevel = Math.max(0, stackLevel);
            }
        }

    }

    public final void drawHeartBar(Graphics g, int x, int y, int width, int height) {
        // With hearts 6 and width 36 this gives 21 + 1 = 22. The extra pixel keeps a 1-pixel fill
        // even at 0 hearts.
        int filledWidth = this.hearts * width / 10;
        filledWidth++;
        GameScreen.drawFramedRect(g, backgroundColor, 0, x - 2, y, width + 4, height);
        g.setColor(emptyBarColor);
        g.fillRect(x + filledWidth, y + 2, width - filledWidth + 1, height - 4 + 1);
        g.setColor(filledBarColor);
        // The filled height stays fixed at 5; it matches the empty part only when height is 8.
        g.fillRect(x, y + 2, filledWidth, 5);
    }

    public static boolean isWalking(SpriteRenderer sprite) {
        return sprite.bank == 4 || sprite.bank == 5 || sprite.bank == 7;
    }
}
