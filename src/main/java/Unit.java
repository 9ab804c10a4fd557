import javax.microedition.lcdui.Graphics;

/**
 * Holds one board position with 2, 4 or 6 slots and at most one BattleUnit, driven by a state code
 * from 0 to 7. State 0 accepts a monster. States 1 and 5 count down actionTimer. States 2, 3 and 6
 * drain the monster through tickTimers. State 4 is a timed interruption that returns to
 * savedState. State 7 waits out cooldown before releasing the monster.
 */
public final class Unit
{
    public int state;
    public int savedState;
    public int slotCount;
    public int[] slotTypes;
    public int[] slotLevels;
    public int unitIndex;
    public int actionTimer;
    public int cooldown;
    public int attackTimer;
    public int[] slotIds;	//slot Ids in this unit
    public int[] slotOrder;
    public BattleUnit monster;
    public boolean extraTurn;
    public boolean idle;
    public boolean pendingMove;
    public boolean ready;
    public int buffTimer;
    public boolean enraged;
    public boolean countered;
    public int rageTimer;
    public boolean attacking;
    public SpriteRenderer statusEffect;
    private SpriteRenderer healEffect;
    private SpriteRenderer skillEffect;
    public boolean mirrored;
    public static SpriteRenderer enrageIcon;
    public static SpriteRenderer spellEffect;
    public static SpriteRenderer attackEffect;
    public static SpriteRenderer defendEffect;
    public SpriteRenderer actionEffect;

    public static Sprite[] spriteFrames;
    private int frameIndex;

    public static Sprite[] attackFrames;
    public static Sprite shadowSprite;
    public static Sprite timerSprite;
    static
    {
        char[][] colorPalette = {
            { '*', '2' },
            { '*', '3' },
            { '*', '4' },
        };
    }
    public static Sprite[] hitFrames;
    public static int frameW;
    public static int frameH;



    public int tickAccum;


    /**
     * unitIndex -1 marks the unit as unused; finishMove ignores such units and release sets it
     * back.
     */
    public Unit()
    {
        statusEffect = new SpriteRenderer();
        healEffect = new SpriteRenderer();
        skillEffect = new SpriteRenderer();
        actionEffect = new SpriteRenderer();
        unitIndex = -1;
    }

    /**
     * The types and levels arrays are stored, not copied, so attackSlots writes its retyping and
     * level changes straight into the caller's arrays. levels must be at least as long as types,
     * and index must be a valid row of GameScreen.animTable2.
     */
    public final void setup(int index, int[] types, int[] levels)
    {
        slotCount = types.length;
        slotTypes = types;
        slotLevels = levels;
        unitIndex = index;
        actionTimer = 0;
        cooldown = 0;
        attackTimer = 0;
        slotIds = new int[slotCount];
        slotOrder = new int[slotCount];
        idle = true;
        buffTimer = 0;
        rageTimer = 0;
        pendingMove = false;
        state = 0;
        monster = null;
        enraged = false;
        countered = false;
        attacking = false;
        statusEffect.setBankSlot(1, 0);
        // updateIdleAnim picks its sprite from slotCount, so it has to run after slotCount is set.
        updateIdleAnim(false);
        statusEffect.offsetX = GameScreen.animTable2[unitIndex][0];
        statusEffect.offsetY = GameScreen.animTable2[unitIndex][1];
        healEffect.setBankSlot(2, 0);
        healEffect.setSprite(9, 0, true, 0, 0);
        healEffect.offsetX = GameScreen.animTable2[unitIndex][0];
        healEffect.offsetY = GameScreen.animTable2[unitIndex][1];
        skillEffect.setBankSlot(2, 0);
        frameIndex = -1;
        actionEffect.setBankSlot(5, 0);
        tickAccum = 0;
    }

    public final void release()
    {
        unitIndex = -1;
        enraged = false;
        monster = null;
    }

    /**
     * Accepted only in state 0 and only when the monster needs no more slots than this unit has;
     * otherwise nothing changes and false is returned.
     */
    public final boolean assignMonster(BattleUnit monster)
    {
        boolean accepted;
        if (state == 0 && monster != null && monster.slotCount <= slotCount)
        {
            this.monster = monster;
            int offset = GameScreen.adjustedIndex(slotCount, this.monster.slotCount);
            int index = 0;
            for (int i = 0; i < slotIds.length; i++)
            {
                int localId;
                // Slot i takes the monster's item (slotCount - offset + i) % slotCount when that
                // index fits. With 4 slots, a 2-slot monster and an offset of 1, slots 1 and 2 get
                // items 0 and 1, while slots 0 and 3 stay -1. offset must lie between 0 and
                // slotCount, or the remainder turns negative.
                if ((localId = (slotCount - offset + i) % slotCount) < this.monster.slotCount)
                {
                    slotIds[i] = this.monster.itemIds[localId];
                    // slotOrder numbers the filled slots 0, 1, 2 and so on in slot order, and
                    // marks empty ones -1.
                    slotOrder[i] = index++;
                    continue;
                }
                slotIds[i] = -1;
                slotOrder[i] = -1;
            }

            // Type 5 starts non-idle, while type 4 keeps its idle flag. Both get a buff period of
            // stat 5 plus 2000 ms; every other type gets none.
            if (this.monster.typeIndex == 5)
            {
                idle = false;
                buffTimer = this.monster.getStat(5) + 2000;
                actionEffect.setSprite(4, 0, true, 0, 0);
            }
            else
            {
                Unit unit;
                int ticks;
                if (this.monster.typeIndex == 4)
                {
                    unit = this;
                    ticks = this.monster.getStat(5) + 2000;
                }
                else
                {
                    unit = this;
                    ticks = 0;
                }
                unit.buffTimer = ticks;
            }

            // enraged survives releaseMonster, so a new monster on an enraged unit starts with a
            // fresh 15000 ms rage timer.
            if (enraged)
            {
                rageTimer = 15000;
            }
            countered = false;
            this.monster.enterState(2);
            pendingMove = false;
            ready = true;
            playAnim(0, false);
            accepted = true;
        }
        else
        {
            accepted = false;
        }
        return accepted;
    }

    /**
     * Scores the filled slots at the start of an action, skipping slots of type 6. A slot whose
     * item differs from its type takes the item as its new type at level 0; a matching slot heals
     * by stat 1. Gold uses the level before it is raised. Two matching slots at levels 2 and 3 pay
     * 500 gold, show 500 on the label, and end at levels 3 and 4, the cap.
     */
    public final void attackSlots()
    {
        if (monster == null || state == 7)
        {
            return;
        }
        int healing = 0;
        int gold = 0;
        int totalLevels = 0;
        for (int s = 0; s < slotCount; s++)
        {
            if (slotIds[s] != -1 && slotTypes[s] != 6)
            {
                if (slotTypes[s] != slotIds[s])
                {
                    slotTypes[s] = slotIds[s];
                    slotLevels[s] = 0;
                }
                else
                {
                    healing += monster.getStat(1);
                }
                gold += 100 * slotLevels[s];
                totalLevels += slotLevels[s];
                if (slotLevels[s] < 4)
                {
                    slotLevels[s]++;
                }
            }
        }

        if (totalLevels > 0)
        {
            GameScreen.showScorePopup(1, unitIndex, 100 * totalLevels, new StringBuffer().append(String.valueOf(GameScreen.separatorChar)).append(String.valueOf(totalLevels)).toString());
        }
        setState((byte)1);
        monster.heal(healing);
        GameScreen.addScore(gold);

        if (monster.team != 0)
        {
            GameScreen.showTutorial(2);
            selectAnim(1);
        }

        // With alarmCount at 0, extraTurn is already true, so the halfway roll in state 1 never
        // happens.
        extraTurn = GameScreen.alarmCount == 0;
    }

    /**
     * Called when the monster's health reaches 0. Sets state 7 with a 2000 ms cooldown and ready
     * set to true, so update releases the monster and then returns to state 0.
     */
    private void removeUnit()
    {
        int reward = GameScreen.bonusCost(GameScreen.timerTicks);
        GameScreen.addScore(reward);        
        GameScreen.showScorePopup(1, unitIndex, reward, null);
        if (GameScreen.endlessMode)
        {
            GameScreen.tickCooldown();
        }
        setState((byte)7);
        cooldown = 2000;
        GameScreen.removeEffectByType(1, unitIndex);
        // Runs only when no type 3 effect was pending for this unit. If its tower cooldown is 0,
        // the first entry for it in actionIndices is zeroed, or failing that the first match is
        // taken out of eventQueue.
        if (!GameScreen.removeEffectByType(3, unitIndex))
        {
            if (GameScreen.cooldowns[GameScreen.towerIndex(unitIndex)] == 0)
            {
                boolean found = false;
                for (int i = 0; i < GameScreen.actionIndices.length; i++)
                {
                    if (GameScreen.actionIndices[i] == unitIndex)
                    {
                        GameScreen.actionIndices[i] = 0;
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    for (int i = 0; i < GameScreen.eventQueue.size(); i++)
                    {
                        if (((Integer)GameScreen.eventQueue.elementAt(i)).intValue() == unitIndex)
                        {
                            GameScreen.eventQueue.removeElementAt(i);
                            break;
                        }
                    }
                }
            }
            GameScreen.cooldowns[GameScreen.towerIndex(unitIndex)] = 0;
        }
        playAnim(-1, false);
        if (monster.typeIndex == 5 && idle)
        {
            actionEffect.setSprite(3, 0, false, 0, 0);
        }
        attacking = false;
        ready = true;
        frameIndex = -1;
    }

    /**
     * Returns true when some command was consumed this call. A pending type 6 effect on a non-idle
     * unit takes priority and skips everything else.
     */
    public final boolean tryCommand()
    {
        boolean dodged = false;
        attacking = false;
        if (monster != null && state != 7 && !idle && GameScreen.removeEffectByType(6, -1))
        {
            dropLastSlot();
            return true;
        }

        switch (state)
        {
            default:
                break;

            case 2: // '\002'
                if (GameScreen.addEffect((byte)1, unitIndex))
                {
                    GameScreen.addCombo(0);
                    setState((byte)3);
                    if (monster.team != 0)
                    {
                        GameScreen.showTutorial(3);
                    }
                    dodged = true;
                }
                break;

            case 3: // '\003'
                if (GameScreen.removeEffectByType(3, unitIndex))
                {
                    GameScreen.addCombo(2);
                    monster.heal(1);
                    setState((byte)5);
                    ready = false;
                    frameIndex = 0;
                    if (enraged)
                    {
                        countered = true;
                    }
                    if (monster.team != 0)
                    {
                        GameScreen.showTutorial(8);
                    }
                    dodged = true;
                }
                break;

            case 4: // '\004'
                if (GameScreen.removeEffectByType(2, -1))
                {
                    // State is restored directly, not through setState, so the interrupted
                    // actionTimer keeps its remaining time. animFrame is decremented to undo the
                    // increment made on entering state 4.
                    state = savedState;
                    GameScreen.animFrame--;
                    // Pays 3 only for a quick response. With stat 18 at 3000 and stat 17 at 1000,
                    // the reply must come while attackTimer is still 2000 or more.
                    if (attackTimer >= monster.getStat(18) - monster.getStat(17))
                    {
                        monster.heal(3);
                    }
                    GameScreen.addScore(GameScreen.comboScores[4]);
                    GameScreen.showScorePopup(1, unitIndex, GameScreen.comboScores[4], null);
                    selectAnim(state);
                    dodged = true;
                }
                break;

            case 6: // '\006'
                if (GameScreen.addEffect((byte)0, -1))
                {
                    GameScreen.addCombo(3);
                    skillEffect.setSprite(11, 0, false, 0, 0);
                    setState((byte)7);
                    cooldown = 2000;
                    if (monster.team != 0)
                    {
                        GameScreen.showTutorial(10);
                    }
                    dodged = true;
                }

                break;

            case 7: // '\007'
                if (!ready && GameScreen.addEffect((byte)4, -1))
                {
                    GameScreen.addCombo(1);
                    ready = true;
                    frameIndex = -1;
                    if (GameScreen.messageTimer != 0)
                    {
                        GameScreen.showTutorial(11);
                    }
                    dodged = true;
                }
                break;
        }
        // Clearing rage needs a type 7 effect; otherwise any call while the rage timer runs
        // restarts it at 15000 ms.
        if (enraged && GameScreen.removeEffectByType(7, -1))
        {
            enraged = false;
            dodged = true;
            rageTimer = 0;
            GameScreen.addScore(GameScreen.comboScores[5]);
            GameScreen.showScorePopup(1, unitIndex, GameScreen.comboScores[5], null);
            if (monster != null && state != 7 && monster.health > 0)
            {
                selectAnim(state);
            }
        }
        else if (rageTimer > 0)
        {
            rageTimer = 15000;
            if (monster != null && monster.health > 0)
            {
                selectAnim(state);
            }
        }
        // A strike fires only when nothing else was consumed and the unit is mid-action with a
        // monster.
        if (!dodged && state != 6 && state != 7 && monster != null && state != 0 && GameScreen.removeEffectByType(5, -1))
        {
            beginStrike();
            dodged = true;
        }
        return dodged;
    }

    /**
     * actionTimer falls back to 0 when there is no monster. Each transition heals by stat 0 while
     * effectOffset is positive. The field is assigned last, so the animation and timer lookups use
     * the parameter.
     */
    public void setState(byte state)
    {
        actionTimer = 0;
        selectAnim(state);
        if (monster != null)
        {
            if (monster.effectOffset > 0)
            {
                monster.heal(monster.getStat(0));
            }
            monster.setAnimationFrame(state);
            actionTimer = monster.getActionValue(state);
        }
        this.state = state;
    }

    /**
     * Rotates both arrays right by one together: ids [a, b, c, d] become [d, a, b, c].
     */
    public final void rotateSlots()
    {
        int lastType = slotIds[slotIds.length - 1];
        int lastOrder = slotOrder[slotOrder.length - 1];
        for (int i = slotIds.length - 1; i > 0; i--)
        {
            slotIds[i] = slotIds[i - 1];
            slotOrder[i] = slotOrder[i - 1];
        }
        slotIds[0] = lastType;
        slotOrder[0] = lastOrder;
        updateIdleAnim(true);
    }

    private void beginStrike()
    {
        // Reads the odd entry for the current comboCount, so comboCount must stay below half the
        // table length.
        monster.heal(GameScreen.effectTable[GameScreen.comboCount * 2 + 1]);
        playAnim(8, false);
    }

    /**
     * A non-idle monster uses up one ammo. If one of the two command timers holds 6 and the count
     * would drop below 0, it is held at 0 and that effect is removed.
     */
    private void releaseMonster()
    {
        if (!idle)
        {
            boolean unlimited = true;
            for (int i = 0; i < 2; i++)
            {
                if (GameScreen.commandTimers[i] == 6)
                {
                    GameScreen.ammoCount--;
                    if (GameScreen.ammoCount < 0)
                    {
                        GameScreen.ammoCount = 0;
                        GameScreen.removeEffect(i);
                    }
                    unlimited = false;
                    break;
                }
            }
            if (unlimited)
            {
                GameScreen.ammoCount--;
            }
        }
        idle = true;
        monster.finish();
        monster = null;
        buffTimer = 0;
    }

    /**
     * Order matters: rage first, then the state machine, then the buff timer, monster animation,
     * status effect and tickAccum.
     */
    public final void update(int deltaMs)
    {
        if (enraged && rageTimer > 0 && monster != null)
        {
            rageTimer -= deltaMs;
            // During the last 10000 ms of rage, update returns here and skips every other step.
            // State timers, buff and animations all stay frozen until rage ends or is cleared.
            if (rageTimer <= 10000)
            {
                if (rageTimer <= 0)
                {
                    rageTimer = 15000;
                    selectAnim(state);
                    if (monster.takeDamage(1) && monster.typeIndex == 5 && idle)
                    {
                        buffTimer = 2000;
                    }
                    if (monster.health <= 0)
                    {
                        removeUnit();
                        return;
                    }
                }
                else if (monster.mainSprite.frame != 4)
                {
                    playAnim(4, false);
                }
                return;
            }
        }
        // Scaled step for the drain counters, a percentage of deltaMs: 40 ms at 150 gives 60. It
        // is raised to 1 so the counters still move when the product truncates to 0. States 1, 4,
        // 5 and 7 use raw deltaMs instead.
        int t = deltaMs * GameScreen.scoreSteps[GameScreen.indexC] / 100;
        if (t == 0)
        {
            t = 1;
        }

        switch (state)
        {


            case 0: // '\0'
                // Runs only while health is above 1.
                if (monster != null && monster.health > 1)
                {
                    monster.animFrame -= t;
                    if (monster.animFrame <= 0)
                    {
                        if (monster.takeDamage(1))
                        {
                            playAnim(5, false);
                        }
                        monster.animFrame = monster.getStat(8);
                    }
                }
                break;

            case 1: // '\001'
                actionTimer -= deltaMs;
                if (actionTimer <= 0)
                {
                    setState((byte)2);
                    if (monster.team != 0)
                    {
                        GameScreen.showTutorial(4);
                    }
                    break;
                }
                // One roll per action at the halfway point. With an action value of 4000 it
                // happens once actionTimer falls below 2000, and alarmCount is the percent chance
                // of entering state 4.
                if (!extraTurn && actionTimer < monster.getActionValue((byte)1) >> 1)
                {
                    extraTurn = true;
                    if (GameScreen.randomInt(100) < GameScreen.alarmCount)
                    {
                        GameScreen.animFrame++;
                        savedState = 1;
                        attackTimer = monster.getStat(18);
                        state = 4;
                        selectAnim(state);
                    }
                }
                break;

            case 2: // '\002'
                tickTimers(t, 11);
                break;

            case 3: // '\003'
                tickTimers(t, 13);
                break;

            case 4: // '\004'
                attackTimer -= deltaMs;
                if (attackTimer <= 0)
                {
                    state = savedState;
                    GameScreen.animFrame--;
                    tickTimers(t, 11);
                    selectAnim(state);
                }
                break;


            case 5: // '\005'
                actionTimer -= deltaMs;
                frameIndex = GameScreen.remainingSteps(5, actionTimer, monster.getActionValue((byte)5));
                if (actionTimer <= 0)
                {
                    setState((byte)6);
                    if (monster.team != 0)
                    {
                        GameScreen.showTutorial(9);
                    }
                    break;
                }
                // countered is set before the roll so auto mode rolls only once per action; stat 4
                // is the percent chance of rage.
                if (GameScreen.autoMode && !countered && !enraged && actionTimer < monster.getActionValue((byte)5) >> 1)
                {
                    int roll = GameScreen.randomInt(100);
                    countered = true;
                    if (roll < monster.getStat(4))
                    {
                        enraged = true;
                        countered = true;
                        rageTimer = 15000;
                        GameScreen.lives++;
                    }
                }
                break;

            case 6: // '\006'
                tickTimers(t, 16);
                break;

            case 7: // '\007'
                skillEffect.transform(deltaMs);
                if (cooldown != 0)
                {
                    // Checks before subtracting so cooldown ends at exactly 0 rather than below
                    // it.
                    if (cooldown <= deltaMs)
                    {
                        cooldown = 0;
                        if (monster.health > 0)
                        {
                            int widthGain = monster.getTotalWidth();
                            GameScreen.addScore(widthGain);
                            GameScreen.showScorePopup(1, unitIndex, widthGain, null);
                        }
                        releaseMonster();
                    }
                    else
                    {
                        cooldown -= deltaMs;
                    }
                }
                else if (ready)
                {
                    // After release, the unit returns to state 0 only once ready is true; the
                    // state 7 case in tryCommand sets it when it was cleared.
                    setState((byte)0);
                }
                break;
        }

        if (monster != null && monster.getStat(5) > 0 && buffTimer > 0)
        {
            buffTimer -= deltaMs;
            // The last 2000 ms of each buff period plays the heal effect.
            if (buffTimer > 0 && buffTimer <= 2000)
            {
                healEffect.transform(deltaMs);
                if (monster.typeIndex == 5 && !idle)
                {
                    if (actionEffect.frame != 0)
                    {
                        actionEffect.setSprite(0, 0, true, 0, 0);
                    }
                }
            }
            else if (buffTimer <= 0)
            {
                healEffect.setFrame(0);
                // Only non-idle monsters and type 4 restart the period. For others buffTimer stays
                // at or below 0 and this block stops running.
                if (!idle || monster.typeIndex == 4)
                {
                    buffTimer = monster.getStat(5) + 2000;
                }
                if (monster.typeIndex == 5)
                {
                    actionEffect.setSprite(idle ? 1 : 4, 0, true, 0, 0);
                }

                GameScreen.linkNeighbours(unitIndex);
            }
        }
        if (monster != null)
        {
            monster.update(deltaMs);

            if (monster.typeIndex == 5)
            {
                actionEffect.transform(deltaMs);
            }

            if (GameScreen.isCharged(monster.mainSprite))
            {
                // A finished bank 6 animation ends any pending cooldown early and releases the
                // monster. Any other finished animation restarts the one for the current state.
                if (monster.mainSprite.bank == 6)
                {
                    if (cooldown > 0)
                    {
                        cooldown = 0;
                        releaseMonster();
                    }
                }
                else
                {
                    selectAnim(state);
                }
            }
        }
        if (statusEffect != null)
        {
            statusEffect.transform(deltaMs);
            if (GameScreen.isCharged(statusEffect))
            {
                updateIdleAnim(false);
            }
        }

        // Clamped only for tickAccum, which stays in 0 to 999; paintOverlay turns it into a 500 ms
        // step.
        if (deltaMs > 1000)
        {
            deltaMs = 1000;
        }
        tickAccum = (tickAccum + deltaMs) % 1000;
    }

    /**
     * steps is the scaled tick, and offset is the stat index that reloads animFrame, which differs
     * per state (11, 13 or 16). May end the unit through removeUnit, which changes state to 7.
     */
    private void tickTimers(int steps, int offset)
    {
        if (monster.effectOffset > 0)
        {
            monster.effectOffset -= steps;
        }
        monster.animFrame -= steps;
        if (monster.animFrame <= 0)
        {
            if (monster.takeDamage(1))
            {
                playAnim(5, false);
                if (monster.typeIndex == 5 && idle)
                {
                    buffTimer = 2000;
                    actionEffect.setSprite(2, 0, true, 0, 0);
                }
            }
            monster.animFrame = monster.getStat(offset);
        }
        if (monster.health <= 0)
        {
            removeUnit();
        }
    }

    /**
     * Applies a pending move's damage of stat 7 once. pendingMove stays set if the monster is
     * missing or already dead.
     */
    public final void finishMove()
    {
        if (unitIndex != -1)
        {
            if (monster == null || !pendingMove || monster.health <= 0)
            {
                return;
            }
            if (monster.takeDamage(monster.getStat(7)))
            {
                playAnim(6, false);
            }
            if (monster.health <= 0)
            {
                removeUnit();
            }
            pendingMove = false;
        }
    }

    private void dropLastSlot()
    {
        // Marks the unit idle, stops its buff and heals by 1 before moving the item.
        idle = true;
        buffTimer = 0;
        monster.heal(1);
        actionEffect.setSprite(1, 0, true, 0, 0);
        // move the item in the last slot into the first free slot
        if (slotIds[slotCount - 1] != -1)
        {
            for (int i = 0; i < slotCount; i++)
            {
                if (slotIds[i] == -1)
                {
                    slotIds[i] = slotIds[slotCount - 1];
                    slotOrder[i] = slotOrder[slotCount - 1];
                    break;
                }
            }
            // If every other slot is full, the item is dropped rather than moved.
            slotIds[slotCount - 1] = -1;
            slotOrder[slotCount - 1] = -1;
        }
    }

    /**
     * Maps state codes to animation keys. States 2, 4 and 6 share key 4, only state 5 loops, and
     * state 0 plays nothing without a monster.
     */
    private void selectAnim(int stateKey)
    {
        int animId = -1;
        boolean repeat = false;
        switch (stateKey)
        {
            case 0:
                if (monster != null)
                {
                    animId = 0;
                }
                break;

            case 1:
                animId = 1;
                break;

            case 3:
                animId = 2;
                break;

            case 5:
                animId = 3;
                repeat = true;
                break;

            case 7:
                animId = 9;
                break;

            case 2:
            case 4:
            case 6:
                animId = 4;
                break;
        }

        if (animId != -1)
        {
            playAnim(animId, repeat);
        }
    }

    /**
     * Requires monster to be non-null.
     */
    private void playAnim(int key, boolean repeat)
    {
        monster.playEffect(key, 0, repeat, 0, 16);
    }

    /**
     * Slot counts 2, 4 and 6 map to keys 0, 1 and 2, with 3, 4 and 5 for the rotation variants;
     * any other count uses key 0.
     */
    private void updateIdleAnim(boolean rotating)
    {
        int key = 0;
        switch (slotCount)
        {
            case 2:
                key = rotating ? 3 : 0;
                break;

            case 4:
                key = rotating ? 4 : 1;
                break;

            case 6:
                key = rotating ? 5 : 2;
                break;

            default:
                break;
        }

        statusEffect.setSprite(key, 0, false, 0, 16);
    }

    public final void paint(Graphics g)
    {
        int x = GameScreen.animTable2[unitIndex][0];
        int y = GameScreen.animTable2[unitIndex][1];

        statusEffect.draw(g);

        if (buffTimer > 0 && buffTimer < 2000)
        {
            healEffect.draw(g);
        }

        // The marker shows during the last 10000 ms of rage or while state 4 runs, and state 4
        // takes the attack effect. Anchor 33 is BOTTOM | HCENTER, and the effect sits half the
        // shadow's height above that point.
        if (rageTimer <= 10000 && rageTimer > 0 || state == 4)
        {
            shadowSprite.drawWithAnchor(g, x, y, 33);

            SpriteRenderer fx;
            if (state == 4)
            {
                attackEffect.offsetX = x;
                attackEffect.offsetY = y - (shadowSprite.height >> 1);
                fx = attackEffect;
            }
            else
            {
                defendEffect.offsetX = x;
                defendEffect.offsetY = y - (shadowSprite.height >> 1);
                fx = defendEffect;
            }

            fx.draw(g);
        }
    }



    /**
     * cmd is a signed byte, so the negative cases stand for codes above 127. Returns false for
     * unknown codes, and for -84 when no monster is assigned.
     */
    public final boolean paintCommand(Graphics g, int frame, int x, int y, byte cmd)
    {
        boolean handled = true;

        switch (cmd)
        {
            default:
                handled = false;
                break;

            case -90:
            case -89:
            case -88:
            case -74:
            case -73:
            case -72:
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
            case 57: // '9'
            case 58: // ':'
            case 59: // ';'
                paintSlotIcon(g, x, y, 2, cmd);
                break;

            case -87:
            case -71:
            case 38: // '&'
            case 39: // '\''
            case 40: // '('
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
                paintSlotIcon(g, x, y, 0, cmd);
                break;

            case -84:
                if (enraged)
                {
                    enrageIcon.offsetX = x + (GameScreen.frameSprites[frame].width >> 1);
                    enrageIcon.offsetY = y + 8;
                    enrageIcon.draw(g);
                }
                if (monster != null)
                {
                    monster.drawHealthBar(g, x + 0, y + 0, GameScreen.frameSprites[frame].width, 8);
                }
                else
                {
                    handled = false;
                }
                break;

            case 1:
                paintOverlay(g, x, y);
                break;

            case 22: // '\026'
            case 23: // '\027'
            case 24: // '\030'
                paintFrame(g, x, y, 0, cmd);
                break;

            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 108: // 'l'
                paintFrame(g, x, y, 2, cmd);
                break;

            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
                paintCombo(g, x, y, 0, cmd);
                break;

            case 73: // 'I'
            case 74: // 'J'
            case 75: // 'K'
                paintCombo(g, x, y, 2, cmd);
                break;
        }

        return handled;
    }

    /**
     * flip 2 is passed as the drawRegion transform, Sprite.TRANS_MIRROR. Code 108 draws only the
     * action effect of an idle type 5 monster, which also hides slot code 26 on 4 slots and 27 on
     * 6 slots.
     */
    private void paintFrame(Graphics g, int x, int y, int flip, byte cmd)
    {
        Sprite[] sprites = spriteFrames;
        int slot = GameScreen.tileOffset(slotCount, cmd);

        if (flip == 0)
        {
            sprites[slotTypes[slot]].draw(g, x, y);
            return;
        }
        Sprite[] arr;
        if (monster == null || monster.typeIndex != 5 || !idle)
        {
            if (cmd == 108)
            {
                return;
            }
            arr = sprites;
        }
        else if (cmd == 108)
        {
            actionEffect.offsetX = x;
            actionEffect.offsetY = y;
            actionEffect.draw(g);
            return;
        }
        else
        {
            if (slotCount == 4 && cmd == 26 || slotCount == 6 && cmd == 27)
            {
                return;
            }
            arr = sprites;
        }

        // The sprites are static and shared by all units, so the transform is put back to 0 right
        // after drawing.
        arr[slotTypes[slot]].transform = flip;
        sprites[slotTypes[slot]].draw(g, x, y);
        sprites[slotTypes[slot]].transform = 0;
    }

    private void paintSlotIcon(Graphics g, int x, int y, int flip, byte cmd)
    {
        int slot = GameScreen.tileOffset(slotCount, cmd);

        if (monster != null && slotIds[slot] != -1)
        {
            // The mirror test looks at the high nibble. 41 (0x29) and -90 (0xA6) give 32 and 160
            // and count as mirrored, while 57 (0x39) gives 48 and does not. mirrored is a field,
            // so each call leaves the last tested value behind.
            mirrored = (cmd & 0xF0) == 32 || (cmd & 0xF0) == 160;

            // A non-mirrored slot is hidden when hasNeighbour reports a filled neighbour.
            if (mirrored || !hasNeighbour(slot))
            {
                monster.drawSprite(g, slotIds[slot], x, y, flip, slotOrder[slot]);
            }
        }
    }

    /**
     * Shows the spell effect in state 2 and an attack frame while frameIndex is set in state 5.
     * Anchor 6 is VCENTER | LEFT and 10 is VCENTER | RIGHT.
     */
    private void paintCombo(Graphics g, int x, int y, int flip, byte cmd)
    {
        int slot = GameScreen.tileOffset(slotCount, cmd);

        if (slotIds[slot] != -1)
        {
            if (state == 2)
            {
                spellEffect.flipFlags = flip;
                spellEffect.offsetX = x;
                spellEffect.offsetY = y;
                spellEffect.draw(g);
            }
            else if (frameIndex != -1)
            {
                if (flip == 0)
                {
                    attackFrames[frameIndex].drawWithAnchor(g, x, y, 6);
                }
                else
                {
                    attackFrames[frameIndex].drawWithAnchor(g, x, y, 10);
                }
            }
        }

        // Level badges appear only in state 0 with a selection and at level 2 or more. hitFrames
        // indices 0 to 2 therefore cover levels 2 to 4, and slot types must be at least 1.
        if (state == 0 && GameScreen.hasSelection && slotLevels[slot] > 1)
        {
            // Outer slots shift down and inner slots up, by 4 px in status frame 1 and 8 px in
            // frame 2.
            if (statusEffect.frame == 1)
            {
                if (slot == 0 || slot == slotCount - 1)
                {
                    y += 4;
                }
                else
                {
                    y -= 4;
                }
            }
            else if (statusEffect.frame == 2)
            {
                if (slot == 0 || slot == slotCount - 1)
                {
                    y += 8;
                }
                else if (slot == 2 || slot == 3)
                {
                    y -= 8;
                }
            }
            GameScreen.drawFramedRect(g, BattleUnit.colorPalette[slotTypes[slot] - 1], 0, x - (frameW >> 1), y - (frameH >> 1), frameW, frameH);
            hitFrames[slotLevels[slot] - 2].drawWithAnchor(g, x, y, 3);
        }
    }

    // draws the command prompt above the unit when an action is available
    private void paintOverlay(Graphics g, int x, int y)
    {
        boolean show = false;
        if (GameScreen.hasSelection)
        {
            show = state == 0 && slotCount >= GameScreen.selectedUnitValue();
        }
        else
        {
            switch (state)
            {
                default:
                    break;

                case 0:
                    show = monster != null;
                    break;

                case 2:
                case 6:
                case 7:
                    show = true;
                    break;

                case 3:
                    show = GameScreen.findEffectSlot(3, unitIndex) != -1;
                    break;

                case 4:
                    show = GameScreen.findEffectSlot(2, -1) != -1;
                    break;
            }
        }
        // Outside states 0 and 7, a pending type 5 effect also shows the prompt, as does a type 6
        // effect on a non-idle unit.
        if (state != 0 && state != 7)
        {
            if (GameScreen.findEffectSlot(5, -1) != -1)
            {
                show = true;
            }
            
            if (!idle && GameScreen.findEffectSlot(6, -1) != -1)
            {
                show = true;
            }
        }
        if (enraged && GameScreen.findEffectSlot(7, -1) != -1)
        {
            show = true;
        }

        if (show)
        {
            GameScreen.drawNumber(g, GameScreen.fontSprites, unitIndex - 4, x, y - GameScreen.fontSprites[0].height, 17, true);
            
            if (GameScreen.hasSelection)
            {
                y -= GameScreen.fontSprites[0].height;
                // tickAccum / 500 is 0 or 1, so the timer sprite jumps one font height every 500
                // ms.
                timerSprite.drawWithAnchor(g, x, y - 
                        GameScreen.fontSprites[0].height * (tickAccum / 500), 33);
            }
        }

        if (state == 7 && skillEffect.frame != -1 && !GameScreen.isCharged(skillEffect))
        {
            skillEffect.offsetX = x;
            skillEffect.offsetY = y;
            skillEffect.draw(g);
        }
    }

    /**
     * With 4 slots, slot 1 counts as blocked by slot 0 and slot 2 by slot 3. With 6 slots, 1 is
     * blocked by 0, 2 by 1, 3 by 4 and 4 by 5. Outer slots never count, and the result is always
     * false without a monster.
     */
    private boolean hasNeighbour(int slot)
    {
        boolean blocked = false;
        switch (slotCount)
        {
            case 4: // '\004'
                blocked = slot == 1 && slotIds[0] != -1 || slot == 2 && slotIds[3] != -1;
                break;

            case 6: // '\006'
                blocked = slot == 1 && slotIds[0] != -1 || slot == 2 && slotIds[1] != -1 || slot == 3 && slotIds[4] != -1 || slot == 4 && slotIds[5] != -1;
                break;
        }
        if (blocked && monster != null)
        {
            return true;
        }
        return false;
    }
}
