import javax.microedition.lcdui.Graphics;

/**
 * One table of the diner with 2, 4 or 6 seats and at most one seated customer group (a BattleUnit),
 * driven by a state code from 0 to 7. State 0 accepts a group. States 1 and 5 count down
 * actionTimer. States 2, 3 and 6 drain the group through drainPatience. State 4 is a timed
 * mid-meal request that returns to savedState. State 7 waits out cooldown before releasing the
 * group.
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
    public int requestTimer;
    public int[] slotIds;	//slot Ids in this unit
    public int[] slotOrder;
    public BattleUnit seatedGroup;
    public boolean requestRolled;
    public boolean calm;
    public boolean disturbed;
    public boolean ready;
    public int disturbTimer;
    public boolean enraged;
    public boolean rageRolled;
    public int rageTimer;
    public boolean fetchingFood;
    public SpriteRenderer tableSprite;
    private SpriteRenderer disturbEffect;
    private SpriteRenderer paidEffect;
    public boolean mirrored;
    public static SpriteRenderer enrageIcon;
    public static SpriteRenderer orderEffect;
    public static SpriteRenderer requestIcon;
    public static SpriteRenderer rageRequestIcon;
    public SpriteRenderer actionEffect;

    public static Sprite[] chairSprites;
    private int mealFrame;

    public static Sprite[] mealFrames;
    public static Sprite bubbleSprite;
    public static Sprite pointerSprite;
    static
    {
        char[][] colorPalette = {
            { '*', '2' },
            { '*', '3' },
            { '*', '4' },
        };
    }
    public static Sprite[] badgeFrames;
    public static int badgeW;
    public static int badgeH;



    public int tickAccum;


    /**
     * unitIndex -1 marks the unit as unused; applyDisturbance ignores such units and release sets it
     * back.
     */
    public Unit()
    {
        tableSprite = new SpriteRenderer();
        disturbEffect = new SpriteRenderer();
        paidEffect = new SpriteRenderer();
        actionEffect = new SpriteRenderer();
        unitIndex = -1;
    }

    /**
     * The types and levels arrays are stored, not copied, so takeSeats writes its retyping and
     * level changes straight into the caller's arrays. levels must be at least as long as types,
     * and index must be a valid row of GameScreen.slotPositions.
     */
    public final void setup(int index, int[] types, int[] levels)
    {
        slotCount = types.length;
        slotTypes = types;
        slotLevels = levels;
        unitIndex = index;
        actionTimer = 0;
        cooldown = 0;
        requestTimer = 0;
        slotIds = new int[slotCount];
        slotOrder = new int[slotCount];
        calm = true;
        disturbTimer = 0;
        rageTimer = 0;
        disturbed = false;
        state = 0;
        seatedGroup = null;
        enraged = false;
        rageRolled = false;
        fetchingFood = false;
        tableSprite.setBankSlot(1, 0);
        // updateIdleAnim picks its sprite from slotCount, so it has to run after slotCount is set.
        updateIdleAnim(false);
        tableSprite.offsetX = GameScreen.slotPositions[unitIndex][0];
        tableSprite.offsetY = GameScreen.slotPositions[unitIndex][1];
        disturbEffect.setBankSlot(2, 0);
        disturbEffect.startAnimation(9, 0, true, 0, 0);
        disturbEffect.offsetX = GameScreen.slotPositions[unitIndex][0];
        disturbEffect.offsetY = GameScreen.slotPositions[unitIndex][1];
        paidEffect.setBankSlot(2, 0);
        mealFrame = -1;
        actionEffect.setBankSlot(5, 0);
        tickAccum = 0;
    }

    public final void release()
    {
        unitIndex = -1;
        enraged = false;
        seatedGroup = null;
    }

    /**
     * Accepted only in state 0 and only when the group needs no more slots than this unit has;
     * otherwise nothing changes and false is returned.
     */
    public final boolean seatGroup(BattleUnit newGroup)
    {
        boolean accepted;
        if (state == 0 && newGroup != null && newGroup.slotCount <= slotCount)
        {
            this.seatedGroup = newGroup;
            int offset = GameScreen.seatingOffset(slotCount, this.seatedGroup.slotCount);
            int index = 0;
            for (int i = 0; i < slotIds.length; i++)
            {
                int localId;
                // Slot i takes the group's item (slotCount - offset + i) % slotCount when that
                // index fits. With 4 slots, a 2-slot group and an offset of 1, slots 1 and 2 get
                // items 0 and 1, while slots 0 and 3 stay -1. offset must lie between 0 and
                // slotCount, or the remainder turns negative.
                if ((localId = (slotCount - offset + i) % slotCount) < this.seatedGroup.slotCount)
                {
                    slotIds[i] = this.seatedGroup.memberColors[localId];
                    // slotOrder numbers the filled slots 0, 1, 2 and so on in slot order, and
                    // marks empty ones -1.
                    slotOrder[i] = index++;
                    continue;
                }
                slotIds[i] = -1;
                slotOrder[i] = -1;
            }

            // Type 5 starts uncalmed, while type 4 keeps its calm flag. Both get a disturbance period of
            // stat 5 plus 2000 ms; every other type gets none.
            if (this.seatedGroup.typeIndex == 5)
            {
                calm = false;
                disturbTimer = this.seatedGroup.getStat(5) + 2000;
                actionEffect.startAnimation(4, 0, true, 0, 0);
            }
            else
            {
                if (this.seatedGroup.typeIndex == 4)
                {
                    this.disturbTimer = this.seatedGroup.getStat(5) + 2000;
                }
                else
                {
                    this.disturbTimer = 0;
                }
            }

            // enraged survives releaseGroup, so a new group on an enraged unit starts with a
            // fresh 15000 ms rage timer.
            if (enraged)
            {
                rageTimer = 15000;
            }
            rageRolled = false;
            this.seatedGroup.enterState(2);
            disturbed = false;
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
    public final void takeSeats()
    {
        if (seatedGroup == null || state == 7)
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
                    healing += seatedGroup.getStat(1);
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
            GameScreen.showScorePopup(1, unitIndex, 100 * totalLevels, new StringBuffer().append(GameScreen.multiplierChar).append(totalLevels).toString());
        }
        setState((byte)1);
        seatedGroup.addHearts(healing);
        GameScreen.addScore(gold);

        if (seatedGroup.tutorialFlag != 0)
        {
            GameScreen.showTutorial(2);
            selectAnim(1);
        }

        // With requestChance at 0, requestRolled is already true, so the halfway roll in state 1 never
        // happens.
        requestRolled = GameScreen.requestChance == 0;
    }

    /**
     * Called when the group's hearts reaches 0. Sets state 7 with a 2000 ms cooldown and ready
     * set to true, so update releases the group and then returns to state 0.
     */
    private void loseGroup()
    {
        int reward = GameScreen.walkoutPenalty(GameScreen.currentStage);
        GameScreen.addScore(reward);        
        GameScreen.showScorePopup(1, unitIndex, reward, null);
        if (GameScreen.endlessMode)
        {
            GameScreen.takeStrike();
        }
        setState((byte)7);
        cooldown = 2000;
        GameScreen.dropItem(1, unitIndex);
        // Runs only when no type 3 effect was pending for this unit. If its cooking timer is 0,
        // the first entry for it in plateTables is zeroed, or failing that the first match is
        // taken out of dishQueue.
        if (!GameScreen.dropItem(3, unitIndex))
        {
            if (GameScreen.cooldowns[GameScreen.tableOfSlot(unitIndex)] == 0)
            {
                boolean found = false;
                for (int i = 0; i < GameScreen.plateTables.length; i++)
                {
                    if (GameScreen.plateTables[i] == unitIndex)
                    {
                        GameScreen.plateTables[i] = 0;
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    for (int i = 0; i < GameScreen.dishQueue.size(); i++)
                    {
                        if (((Integer)GameScreen.dishQueue.elementAt(i)).intValue() == unitIndex)
                        {
                            GameScreen.dishQueue.removeElementAt(i);
                            break;
                        }
                    }
                }
            }
            GameScreen.cooldowns[GameScreen.tableOfSlot(unitIndex)] = 0;
        }
        playAnim(-1, false);
        if (seatedGroup.typeIndex == 5 && calm)
        {
            actionEffect.startAnimation(3, 0, false, 0, 0);
        }
        fetchingFood = false;
        ready = true;
        mealFrame = -1;
    }

    /**
     * Returns true when some command was consumed this call. A pending type 6 effect on a uncalmed
     * unit takes priority and skips everything else.
     */
    public final boolean tryCommand()
    {
        boolean actionTaken = false;
        fetchingFood = false;
        if (seatedGroup != null && state != 7 && !calm && GameScreen.dropItem(6, -1))
        {
            calmGroup();
            return true;
        }

        switch (state)
        {
            default:
                break;

            case 2: // '\002'
                if (GameScreen.takeItem((byte)1, unitIndex))
                {
                    GameScreen.addCombo(0);
                    setState((byte)3);
                    if (seatedGroup.tutorialFlag != 0)
                    {
                        GameScreen.showTutorial(3);
                    }
                    actionTaken = true;
                }
                break;

            case 3: // '\003'
                if (GameScreen.dropItem(3, unitIndex))
                {
                    GameScreen.addCombo(2);
                    seatedGroup.addHearts(1);
                    setState((byte)5);
                    ready = false;
                    mealFrame = 0;
                    if (enraged)
                    {
                        rageRolled = true;
                    }
                    if (seatedGroup.tutorialFlag != 0)
                    {
                        GameScreen.showTutorial(8);
                    }
                    actionTaken = true;
                }
                break;

            case 4: // '\004'
                if (GameScreen.dropItem(2, -1))
                {
                    // State is restored directly, not through setState, so the interrupted
                    // actionTimer keeps its remaining time. pendingRequests is decremented to undo the
                    // increment made on entering state 4.
                    state = savedState;
                    GameScreen.pendingRequests--;
                    // Pays 3 only for a quick response. With stat 18 at 3000 and stat 17 at 1000,
                    // the reply must come while requestTimer is still 2000 or more.
                    if (requestTimer >= seatedGroup.getStat(18) - seatedGroup.getStat(17))
                    {
                        seatedGroup.addHearts(3);
                    }
                    GameScreen.addScore(GameScreen.comboScores[4]);
                    GameScreen.showScorePopup(1, unitIndex, GameScreen.comboScores[4], null);
                    selectAnim(state);
                    actionTaken = true;
                }
                break;

            case 6: // '\006'
                if (GameScreen.takeItem((byte)0, -1))
                {
                    GameScreen.addCombo(3);
                    paidEffect.startAnimation(11, 0, false, 0, 0);
                    setState((byte)7);
                    cooldown = 2000;
                    if (seatedGroup.tutorialFlag != 0)
                    {
                        GameScreen.showTutorial(10);
                    }
                    actionTaken = true;
                }

                break;

            case 7: // '\007'
                if (!ready && GameScreen.takeItem((byte)4, -1))
                {
                    GameScreen.addCombo(1);
                    ready = true;
                    mealFrame = -1;
                    if (GameScreen.messageTimer != 0)
                    {
                        GameScreen.showTutorial(11);
                    }
                    actionTaken = true;
                }
                break;
        }
        // Clearing rage needs a type 7 effect; otherwise any call while the rage timer runs
        // restarts it at 15000 ms.
        if (enraged && GameScreen.dropItem(7, -1))
        {
            enraged = false;
            actionTaken = true;
            rageTimer = 0;
            GameScreen.addScore(GameScreen.comboScores[5]);
            GameScreen.showScorePopup(1, unitIndex, GameScreen.comboScores[5], null);
            if (seatedGroup != null && state != 7 && seatedGroup.hearts > 0)
            {
                selectAnim(state);
            }
        }
        else if (rageTimer > 0)
        {
            rageTimer = 15000;
            if (seatedGroup != null && seatedGroup.hearts > 0)
            {
                selectAnim(state);
            }
        }
        // A strike fires only when nothing else was consumed and the unit is mid-action with a
        // group.
        if (!actionTaken && state != 6 && state != 7 && seatedGroup != null && state != 0 && GameScreen.dropItem(5, -1))
        {
            giveCoffee();
            actionTaken = true;
        }
        return actionTaken;
    }

    /**
     * actionTimer falls back to 0 when there is no group. Each transition heals by stat 0 while
     * quickServiceTimer is positive. The field is assigned last, so the animation and timer lookups use
     * the parameter.
     */
    public void setState(byte state)
    {
        actionTimer = 0;
        selectAnim(state);
        if (seatedGroup != null)
        {
            if (seatedGroup.quickServiceTimer > 0)
            {
                seatedGroup.addHearts(seatedGroup.getStat(0));
            }
            seatedGroup.startStateTimers(state);
            actionTimer = seatedGroup.getStateDuration(state);
        }
        this.state = state;
    }

    /**
     * Rotates both arrays right by one together: ids [a, b, c, d] become [d, a, b, c].
     */
    public final void rotateSlots()
    {
        int lastId = slotIds[slotIds.length - 1];
        int lastOrder = slotOrder[slotOrder.length - 1];
        for (int i = slotIds.length - 1; i > 0; i--)
        {
            slotIds[i] = slotIds[i - 1];
            slotOrder[i] = slotOrder[i - 1];
        }
        slotIds[0] = lastId;
        slotOrder[0] = lastOrder;
        updateIdleAnim(true);
    }

    private void giveCoffee()
    {
        // Reads the odd entry for the current coffeeLevel, so coffeeLevel must stay below half the
        // table length.
        seatedGroup.addHearts(GameScreen.coffeeTable[GameScreen.coffeeLevel * 2 + 1]);
        playAnim(8, false);
    }

    /**
     * An uncalmed group takes one back from starPickups. If one of the two hands holds 6 and the count
     * would drop below 0, it is held at 0 and that effect is removed.
     */
    private void releaseGroup()
    {
        if (!calm)
        {
            boolean noneHeld = true;
            for (int i = 0; i < 2; i++)
            {
                if (GameScreen.heldItems[i] == 6)
                {
                    GameScreen.starPickups--;
                    if (GameScreen.starPickups < 0)
                    {
                        GameScreen.starPickups = 0;
                        GameScreen.emptyHand(i);
                    }
                    noneHeld = false;
                    break;
                }
            }
            if (noneHeld)
            {
                GameScreen.starPickups--;
            }
        }
        calm = true;
        seatedGroup.finish();
        seatedGroup = null;
        disturbTimer = 0;
    }

    /**
     * Order matters: rage first, then the state machine, then the disturbance timer, group animation,
     * status effect and tickAccum.
     */
    public final void update(int deltaMs)
    {
        if (enraged && rageTimer > 0 && seatedGroup != null)
        {
            rageTimer -= deltaMs;
            // During the last 10000 ms of rage, update returns here and skips every other step.
            // State timers, disturbance and animations all stay frozen until rage ends or is cleared.
            if (rageTimer <= 10000)
            {
                if (rageTimer <= 0)
                {
                    rageTimer = 15000;
                    selectAnim(state);
                    if (seatedGroup.loseHearts(1) && seatedGroup.typeIndex == 5 && calm)
                    {
                        disturbTimer = 2000;
                    }
                    if (seatedGroup.hearts <= 0)
                    {
                        loseGroup();
                        return;
                    }
                }
                else if (seatedGroup.mainSprite.animationId != 4)
                {
                    playAnim(4, false);
                }
                return;
            }
        }
        // Scaled step for the drain counters, a percentage of deltaMs: 40 ms at 150 gives 60. It
        // is raised to 1 so the counters still move when the product truncates to 0. States 1, 4,
        // 5 and 7 use raw deltaMs instead.
        int t = deltaMs * GameScreen.drainPercents[GameScreen.decorLevel] / 100;
        if (t == 0)
        {
            t = 1;
        }

        switch (state)
        {


            case 0: // '\0'
                // Runs only while hearts is above 1.
                if (seatedGroup != null && seatedGroup.hearts > 1)
                {
                    seatedGroup.drainTimer -= t;
                    if (seatedGroup.drainTimer <= 0)
                    {
                        if (seatedGroup.loseHearts(1))
                        {
                            playAnim(5, false);
                        }
                        seatedGroup.drainTimer = seatedGroup.getStat(8);
                    }
                }
                break;

            case 1: // '\001'
                actionTimer -= deltaMs;
                if (actionTimer <= 0)
                {
                    setState((byte)2);
                    if (seatedGroup.tutorialFlag != 0)
                    {
                        GameScreen.showTutorial(4);
                    }
                    break;
                }
                // One roll per action at the halfway point. With an action value of 4000 it
                // happens once actionTimer falls below 2000, and requestChance is the percent chance
                // of entering state 4.
                if (!requestRolled && actionTimer < seatedGroup.getStateDuration((byte)1) >> 1)
                {
                    requestRolled = true;
                    if (GameScreen.randomInt(100) < GameScreen.requestChance)
                    {
                        GameScreen.pendingRequests++;
                        savedState = 1;
                        requestTimer = seatedGroup.getStat(18);
                        state = 4;
                        selectAnim(state);
                    }
                }
                break;

            case 2: // '\002'
                drainPatience(t, 11);
                break;

            case 3: // '\003'
                drainPatience(t, 13);
                break;

            case 4: // '\004'
                requestTimer -= deltaMs;
                if (requestTimer <= 0)
                {
                    state = savedState;
                    GameScreen.pendingRequests--;
                    drainPatience(t, 11);
                    selectAnim(state);
                }
                break;


            case 5: // '\005'
                actionTimer -= deltaMs;
                mealFrame = GameScreen.remainingSteps(5, actionTimer, seatedGroup.getStateDuration((byte)5));
                if (actionTimer <= 0)
                {
                    setState((byte)6);
                    if (seatedGroup.tutorialFlag != 0)
                    {
                        GameScreen.showTutorial(9);
                    }
                    break;
                }
                // countered is set before the roll so auto mode rolls only once per action; stat 4
                // is the percent chance of rage.
                if (GameScreen.rageEnabled && !rageRolled && !enraged && actionTimer < seatedGroup.getStateDuration((byte)5) >> 1)
                {
                    int roll = GameScreen.randomInt(100);
                    rageRolled = true;
                    if (roll < seatedGroup.getStat(4))
                    {
                        enraged = true;
                        rageRolled = true;
                        rageTimer = 15000;
                        GameScreen.poundPickups++;
                    }
                }
                break;

            case 6: // '\006'
                drainPatience(t, 16);
                break;

            case 7: // '\007'
                paidEffect.advanceTime(deltaMs);
                if (cooldown != 0)
                {
                    // Checks before subtracting so cooldown ends at exactly 0 rather than below
                    // it.
                    if (cooldown <= deltaMs)
                    {
                        cooldown = 0;
                        if (seatedGroup.hearts > 0)
                        {
                            int tip = seatedGroup.getTip();
                            GameScreen.addScore(tip);
                            GameScreen.showScorePopup(1, unitIndex, tip, null);
                        }
                        releaseGroup();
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

        if (seatedGroup != null && seatedGroup.getStat(5) > 0 && disturbTimer > 0)
        {
            disturbTimer -= deltaMs;
            // The last 2000 ms of each disturbance period plays the warning effect.
            if (disturbTimer > 0 && disturbTimer <= 2000)
            {
                disturbEffect.advanceTime(deltaMs);
                if (seatedGroup.typeIndex == 5 && !calm)
                {
                    if (actionEffect.animationId != 0)
                    {
                        actionEffect.startAnimation(0, 0, true, 0, 0);
                    }
                }
            }
            else if (disturbTimer <= 0)
            {
                disturbEffect.setFrame(0);
                // Only uncalmed groups and type 4 restart the period. For others disturbTimer stays
                // at or below 0 and this block stops running.
                if (!calm || seatedGroup.typeIndex == 4)
                {
                    disturbTimer = seatedGroup.getStat(5) + 2000;
                }
                if (seatedGroup.typeIndex == 5)
                {
                    actionEffect.startAnimation(calm ? 1 : 4, 0, true, 0, 0);
                }

                GameScreen.disturbNeighbours(unitIndex);
            }
        }
        if (seatedGroup != null)
        {
            seatedGroup.update(deltaMs);

            if (seatedGroup.typeIndex == 5)
            {
                actionEffect.advanceTime(deltaMs);
            }

            if (GameScreen.isAnimationDone(seatedGroup.mainSprite))
            {
                // A finished bank 6 animation ends any pending cooldown early and releases the
                // group. Any other finished animation restarts the one for the current state.
                if (seatedGroup.mainSprite.bank == 6)
                {
                    if (cooldown > 0)
                    {
                        cooldown = 0;
                        releaseGroup();
                    }
                }
                else
                {
                    selectAnim(state);
                }
            }
        }
        if (tableSprite != null)
        {
            tableSprite.advanceTime(deltaMs);
            if (GameScreen.isAnimationDone(tableSprite))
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
     * steps is the scaled tick, and statIndex is the stat index that reloads drainTimer, which differs
     * per state (11, 13 or 16). May end the unit through loseGroup, which changes state to 7.
     */
    private void drainPatience(int steps, int statIndex)
    {
        if (seatedGroup.quickServiceTimer > 0)
        {
            seatedGroup.quickServiceTimer -= steps;
        }
        seatedGroup.drainTimer -= steps;
        if (seatedGroup.drainTimer <= 0)
        {
            if (seatedGroup.loseHearts(1))
            {
                playAnim(5, false);
                if (seatedGroup.typeIndex == 5 && calm)
                {
                    disturbTimer = 2000;
                    actionEffect.startAnimation(2, 0, true, 0, 0);
                }
            }
            seatedGroup.drainTimer = seatedGroup.getStat(statIndex);
        }
        if (seatedGroup.hearts <= 0)
        {
            loseGroup();
        }
    }

    /**
     * Applies a pending move's damage of stat 7 once. disturbed stays set if the group is
     * missing or already dead.
     */
    public final void applyDisturbance()
    {
        if (unitIndex != -1)
        {
            if (seatedGroup == null || !disturbed || seatedGroup.hearts <= 0)
            {
                return;
            }
            if (seatedGroup.loseHearts(seatedGroup.getStat(7)))
            {
                playAnim(6, false);
            }
            if (seatedGroup.hearts <= 0)
            {
                loseGroup();
            }
            disturbed = false;
        }
    }

    private void calmGroup()
    {
        // Marks the group calm, stops its disturbance timer and gives 1 heart before moving the item.
        calm = true;
        disturbTimer = 0;
        seatedGroup.addHearts(1);
        actionEffect.startAnimation(1, 0, true, 0, 0);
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
     * state 0 plays nothing without a group.
     */
    private void selectAnim(int stateKey)
    {
        int animId = -1;
        boolean repeat = false;
        switch (stateKey)
        {
            case 0:
                if (seatedGroup != null)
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
     * Requires group to be non-null.
     */
    private void playAnim(int key, boolean repeat)
    {
        seatedGroup.playAnimation(key, 0, repeat, 0, 16);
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

        tableSprite.startAnimation(key, 0, false, 0, 16);
    }

    public final void paint(Graphics g)
    {
        int x = GameScreen.slotPositions[unitIndex][0];
        int y = GameScreen.slotPositions[unitIndex][1];

        tableSprite.draw(g);

        if (disturbTimer > 0 && disturbTimer < 2000)
        {
            disturbEffect.draw(g);
        }

        // The marker shows during the last 10000 ms of rage or while state 4 runs, and state 4
        // takes the request icon. Anchor 33 is BOTTOM | HCENTER, and the effect sits half the
        // bubble's height above that point.
        if (rageTimer <= 10000 && rageTimer > 0 || state == 4)
        {
            bubbleSprite.drawWithAnchor(g, x, y, 33);

            SpriteRenderer fx;
            if (state == 4)
            {
                requestIcon.offsetX = x;
                requestIcon.offsetY = y - (bubbleSprite.height >> 1);
                fx = requestIcon;
            }
            else
            {
                rageRequestIcon.offsetX = x;
                rageRequestIcon.offsetY = y - (bubbleSprite.height >> 1);
                fx = rageRequestIcon;
            }

            fx.draw(g);
        }
    }



    /**
     * cmd is a signed byte, so the negative cases stand for codes above 127. Returns false for
     * unknown codes, and for -84 when no group is assigned.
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
                paintCustomer(g, x, y, 2, cmd);
                break;

            case -87:
            case -71:
            case 38: // '&'
            case 39: // '\''
            case 40: // '('
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
                paintCustomer(g, x, y, 0, cmd);
                break;

            case -84:
                if (enraged)
                {
                    enrageIcon.offsetX = x + (GameScreen.frameSprites[frame].width >> 1);
                    enrageIcon.offsetY = y + 8;
                    enrageIcon.draw(g);
                }
                if (seatedGroup != null)
                {
                    seatedGroup.drawHeartBar(g, x, y, GameScreen.frameSprites[frame].width, 8);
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
                paintChair(g, x, y, 0, cmd);
                break;

            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 108: // 'l'
                paintChair(g, x, y, 2, cmd);
                break;

            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
                paintSeatExtras(g, x, y, 0, cmd);
                break;

            case 73: // 'I'
            case 74: // 'J'
            case 75: // 'K'
                paintSeatExtras(g, x, y, 2, cmd);
                break;
        }

        return handled;
    }

    /**
     * flip 2 is passed as the drawRegion transform, Sprite.TRANS_MIRROR. Code 108 draws only the
     * action effect of an calm type 5 group, which also hides slot code 26 on 4 slots and 27 on
     * 6 slots.
     */
    private void paintChair(Graphics g, int x, int y, int flip, byte cmd)
    {
        int slot = GameScreen.slotOfPart(slotCount, cmd);

        if (flip == 0)
        {
            chairSprites[slotTypes[slot]].draw(g, x, y);
            return;
        }
        if (seatedGroup == null || seatedGroup.typeIndex != 5 || !calm)
        {
            if (cmd == 108)
            {
                return;
            }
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
        }

        // The sprites are static and shared by all units, so the transform is put back to 0 right
        // after drawing.
        chairSprites[slotTypes[slot]].transform = flip;
        chairSprites[slotTypes[slot]].draw(g, x, y);
        chairSprites[slotTypes[slot]].transform = 0;
    }

    private void paintCustomer(Graphics g, int x, int y, int flip, byte cmd)
    {
        int slot = GameScreen.slotOfPart(slotCount, cmd);

        if (seatedGroup != null && slotIds[slot] != -1)
        {
            // The mirror test looks at the high nibble. 41 (0x29) and -90 (0xA6) give 32 and 160
            // and count as mirrored, while 57 (0x39) gives 48 and does not. mirrored is a field,
            // so each call leaves the last tested value behind.
            mirrored = (cmd & 0xF0) == 32 || (cmd & 0xF0) == 160;

            // A non-mirrored slot is hidden when hasNeighbour reports a filled neighbour.
            if (mirrored || !hasNeighbour(slot))
            {
                seatedGroup.drawSprite(g, slotIds[slot], x, y, flip, slotOrder[slot]);
            }
        }
    }

    /**
     * Shows the order effect in state 2 and a meal frame while mealFrame is set in state 5.
     * Anchor 6 is VCENTER | LEFT and 10 is VCENTER | RIGHT.
     */
    private void paintSeatExtras(Graphics g, int x, int y, int flip, byte cmd)
    {
        int slot = GameScreen.slotOfPart(slotCount, cmd);

        if (slotIds[slot] != -1)
        {
            if (state == 2)
            {
                orderEffect.flipFlags = flip;
                orderEffect.offsetX = x;
                orderEffect.offsetY = y;
                orderEffect.draw(g);
            }
            else if (mealFrame != -1)
            {
                if (flip == 0)
                {
                    mealFrames[mealFrame].drawWithAnchor(g, x, y, 6);
                }
                else
                {
                    mealFrames[mealFrame].drawWithAnchor(g, x, y, 10);
                }
            }
        }

        // Level badges appear only in state 0 with a selection and at level 2 or more. badgeFrames
        // indices 0 to 2 therefore cover levels 2 to 4, and slot types must be at least 1.
        if (state == 0 && GameScreen.hasSelection && slotLevels[slot] > 1)
        {
            // Outer slots shift down and inner slots up, by 4 px in status frame 1 and 8 px in
            // frame 2.
            if (tableSprite.animationId == 1)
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
            else if (tableSprite.animationId == 2)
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
            GameScreen.drawFramedRect(g, BattleUnit.colorPalette[slotTypes[slot] - 1], 0, x - (badgeW >> 1), y - (badgeH >> 1), badgeW, badgeH);
            badgeFrames[slotLevels[slot] - 2].drawWithAnchor(g, x, y, 3);
        }
    }

    // draws the command prompt above the unit when an action is available
    private void paintOverlay(Graphics g, int x, int y)
    {
        boolean show = false;
        if (GameScreen.hasSelection)
        {
            show = state == 0 && slotCount >= GameScreen.selectedGroupSize();
        }
        else
        {
            switch (state)
            {
                default:
                    break;

                case 0:
                    show = seatedGroup != null;
                    break;

                case 2:
                case 6:
                case 7:
                    show = true;
                    break;

                case 3:
                    show = GameScreen.findHandFor(3, unitIndex) != -1;
                    break;

                case 4:
                    show = GameScreen.findHandFor(2, -1) != -1;
                    break;
            }
        }
        // Outside states 0 and 7, a pending type 5 effect also shows the prompt, as does a type 6
        // effect on a uncalmed unit.
        if (state != 0 && state != 7)
        {
            if (GameScreen.findHandFor(5, -1) != -1)
            {
                show = true;
            }
            
            if (!calm && GameScreen.findHandFor(6, -1) != -1)
            {
                show = true;
            }
        }
        if (enraged && GameScreen.findHandFor(7, -1) != -1)
        {
            show = true;
        }

        if (show)
        {
            GameScreen.drawNumber(g, GameScreen.digitGlyphs, unitIndex - 4, x, y - GameScreen.digitGlyphs[0].height, 17, true);
            
            if (GameScreen.hasSelection)
            {
                y -= GameScreen.digitGlyphs[0].height;
                // tickAccum / 500 is 0 or 1, so the timer sprite jumps one font height every 500
                // ms.
                pointerSprite.drawWithAnchor(g, x, y - 
                        GameScreen.digitGlyphs[0].height * (tickAccum / 500), 33);
            }
        }

        if (state == 7 && paidEffect.animationId != -1 && !GameScreen.isAnimationDone(paidEffect))
        {
            paidEffect.offsetX = x;
            paidEffect.offsetY = y;
            paidEffect.draw(g);
        }
    }

    /**
     * With 4 slots, slot 1 counts as blocked by slot 0 and slot 2 by slot 3. With 6 slots, 1 is
     * blocked by 0, 2 by 1, 3 by 4 and 4 by 5. Outer slots never count, and the result is always
     * false without a group.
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
        if (blocked && seatedGroup != null)
        {
            return true;
        }
        return false;
    }
}
