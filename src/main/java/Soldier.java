/*
 * Runs one enemy soldier: a per-frame state machine that idles, patrols or sweeps, wakes on sight,
 * hits or messages, then returns to a point or engages a target, and finally plays a death
 * animation and removes itself. The update method computes the shared static ranges first, then
 * dispatches on state; chooseTarget and moveToward drive the engaged state, while rateTarget and
 * findTarget pick targets. Messages (mainly 9) wake the soldier, and takeDamage decodes a packed
 * hit value. Soldiers share static state: the frame-parity pending lists filled by enqueue and
 * read by findTarget, the six-slot aim-point buffers, and the attack-choice cycle.
 */
import javax.microedition.lcdui.Graphics;

public final class Soldier extends GameObject {

    /**
     * Set to 100 by initialize. The health bar in paint scales it as (health + 3) * 20 / 103, so
     * 100 gives 20 pixels and 1 gives 0.
     */
    short health;
    /**
     * Set to 60 when the soldier wakes with alarm code 51 and counted down in update. Reaching
     * zero sends message 5 and switches the alarm to -127.
     */
    byte chaseTimer;
    /**
     * Cleared on every active update and set by chooseTarget when the line to a kind-0 target is
     * clear.
     */
    boolean blocked;
    /**
     * 0 idle, 1 alerted and turning to face, 2 returning to a point, 3 engaged; 64 dying and 65
     * dead. Update handles every value of 64 or more before any AI runs.
     */
    byte state;
    /**
     * Starts at the spawn point. It also serves as the patrol waypoint, the return point taken
     * from params[12]/[13], and in moveToward the anchor of the moving aim point.
     */
    short homeX;
    short homeY;
    /**
     * Nodes of the return point from GameWorld.nodesAt, passed to chooseStep while in state 2.
     */
    byte cellX;
    byte cellY;
    /**
     * Set to 100 by a hit carrying bit 1024. While it is positive, all AI is skipped and the
     * soldier spins in place.
     */
    byte stunTimer;
    /**
     * Shared countdown whose meaning depends on state: patrol wait, sentry turn timer, alert
     * countdown, and the every-other-call throttle of chooseTarget.
     */
    byte delay;
    /**
     * Index into GameWorld.sprites, or -1 when there is no target.
     */
    short targetIndex;
    /**
     * Counts down on each moveToward call, and an attack fires once it drops below zero. Message 9
     * and chooseTarget reset it to 40 while the target is out of reach.
     */
    byte attackTimer;
    /**
     * Position in the current movePatterns or turnPatterns row, wrapped to zero at the row's
     * length.
     */
    byte patternIndex;
    byte animFrame;          // base animation state; the heading is added to it
    /**
     * Slots read here include 0 (dead-body timer), 6, 7 (behaviour nibble and motion mode), 8
     * (linked sprite index), 10-11 (patrol step), 12-13 (return point), 14 (ability bits) and 15
     * (alarm code).
     */
    short[] params;          // the soldier's parameters: its attribute slots

    // two lists used alternately depending on frame parity
    public static GameObject[] pendingA = new GameObject[10];
    /**
     * Capped at 10 by enqueue; further entries are dropped.
     */
    public static int countA = 0;
    public static GameObject[] pendingB = new GameObject[10];
    public static int countB = 0;
    /**
     * Recomputed on every active update from params[14], before the AI switch reads them. Bit 2
     * gives 300 for both ranges. Otherwise maxDistance is 180, and attackRange is 70 with bit
     * 0x10, 20 with bit 0x100, or else 125. Bit 0x20 then adds a quarter to each, turning 125 into
     * 156 and 180 into 225.
     */
    static int attackRange;
    static int maxDistance;
    /**
     * Aim points recorded by moveToward in mode 1, stored 16 pixels above the aim. Each point has
     * a matching pathPriority entry, and pathCount stops filling at 6.
     */
    public static short[] pathX = new short[6];
    public static short[] pathY = new short[6];
    public static short[] pathPriority = new short[6];
    public static int pathCount = 0;
    public static int waitTimer = 0;
    public static int resetTimer = -2;
    public static int pauseTimer = -3;
    /**
     * Update assigns it from the alarm code: 60 - chaseTimer for -126, pauseTimer for -127, and
     * waitTimer for 51 while it is still negative.
     */
    public static int cooldownValue = resetTimer;

    /**
     * Sentry sweeps, with one row per motion mode. Each entry is added to the heading modulo 8, so
     * 2 is a quarter turn. Row 1 (+2, -2, -2, +2) looks to one side, back, to the other side and
     * back again, returning to the start heading.
     */
    public static final byte[][] turnPatterns = {
        {2, -2},
        {2, -2, -2, 2},
        {2, 2, 2, 2},
    };

    /**
     * Patrol rows indexed by motion mode. Each entry is a heading whose dirX/dirY signs shift the
     * patrol waypoint by params[10] horizontally and params[11] vertically.
     */
    public static final byte[][] movePatterns = {
        {3, 7},
        {2, 6, 4, 0},
        {4, 0, 6, 2, 0, 4, 2, 6},
        {2, 4, 6, 0},
        {4, 2, 0, 6},
        {2, 4, 0, 6},
        {4, 2, 6, 0},
    };

    /**
     * Melee mode cycles through this table: the first swing in every three deals damage, and the
     * other two only nudge non-kind-0 targets with zero damage.
     */
    static final byte[] choiceTable = {1, 0, 0};

    static byte choiceIndex = 0;

    public final boolean isAlive() {
        return health > 0;
    }

    /**
     * Splits animState into a base frame (all but the low 3 bits) and a heading (the low 3 bits);
     * if the base has its top bit set, the heading is doubled. For example, animState -125 gives
     * base -128 and heading 3, which doubles to 6. The spawn point becomes the home point, there
     * is no target yet, and health is 100.
     */
    public final void initialize() {
        params = attributes;
        super.initialize();
        animFrame = (byte) (animState & ~7);
        heading = (byte) (animState - animFrame);
        if ((animFrame & 0x80) != 0) {
            heading = (byte) (heading << 1);
        }
        homeX = posX;
        homeY = posY;
        state = 0;
        targetIndex = (short) -1;
        health = 100;
    }

    public final void update() {
        int n;

        // Death states return early, so a dying soldier never runs AI, movement or the effect
        // registration below.
        if (state >= 64) {
            // Dead body: once the animation has ended, params[0] counts up every frame, and past
            // 126 the soldier leaves the update list and collectedItems.
            if (state == 65) {
                if (animEnded) {
                    params[0]++;
                    if (params[0] > 126) {
                        removeFromUpdateList();
                        GameObject.collectedItems.removeElement(this);
                    }
                } else {
                    advanceAnimation();
                }
                return;
            }
            // The first dying frame takes the death animation that takeDamage queued in nextAnim
            // and switches to the dead sprite set. Once animEnded holds, the soldier becomes a
            // state-65 body with flag 0x40 and sends messages 3 and 1.
            if (state == 64) {
                if (nextAnim != -1) {
                    animFrame = nextAnim;
                    nextAnim = (byte) -1;
                    animEnded = true;
                    spriteSet = GameWorld.deadSpriteSet;
                    animState = (byte) -1;
                    setFrameOffset(animFrame, heading);
                } else {
                    advanceAnimation();
                }
                if (animEnded) {
                    GameWorld.outcomeChanged = true;
                    state = 65;
                    animFrame = (byte) -128;
                    setFrameOffset(animFrame, heading);
                    flags |= 0x40;
                    sendMessage(3, linkId);
                    sendMessage(1, linkId);
                } else {
                    pushOutOfWall();
                }
                return;
            }
            return;
        }
        // Effect code 2 while idle and 3 otherwise, with the heading in the high byte; heading 5
        // in state 1 gives 3 + 1280 = 1283.
        if (state == 0) {
            GameWorld.addEffect(this, (short) (2 + (heading << 8)));
        } else {
            GameWorld.addEffect(this, (short) (3 + (heading << 8)));
        }
        // A queued one-shot animation overrides AI and movement for this frame. The hit reaction
        // 40 stays queued until it ends, and any other value is cleared after one frame.
        if (nextAnim != -1) {
            if (animFrame != nextAnim) {
                animFrame = nextAnim;
                setFrameOffset(animFrame, heading);
            }
            advanceAnimation();
            if (nextAnim != 40 || animEnded) {
                nextAnim = (byte) -1;
            }
            return;
        }
        if (stunTimer > 0) {
            animFrame = (byte) 8;
            if ((stunTimer & 3) == 0) {
                // Turns one step every fourth tick, clockwise or counter-clockwise depending on
                // linkId parity (+7 is -1 modulo 8). A 100-tick stun gives 25 turns.
                heading = (byte) (heading + (((linkId & 1) != 0) ? 1 : 7) & 7);
            }
            stunTimer--;
        } else {
            if (params[15] == -126) {
                cooldownValue = 60 - chaseTimer;
            } else if (params[15] == -127) {
                cooldownValue = pauseTimer;
            } else if (params[15] == 51 && cooldownValue < 0) {
                cooldownValue = waitTimer;
            }
            // On expiry, the alarm is briefly 52 while message 5 goes out, so receivers see 52. It
            // is then -127, and delay -1 restarts the throttle in chooseTarget.
            if (chaseTimer > 0) {
                chaseTimer--;
                if (chaseTimer <= 0) {
                    params[15] = 52;
                    sendMessage(5, linkId);
                    params[15] = -127;
                    delay = -1;
                }
            }
            if (((n = params[14]) & 2) != 0) {
                maxDistance = 300;
                attackRange = 300;
            } else {
                maxDistance = 180;
                if ((n & 0x10) != 0) {
                    attackRange = 70;
                } else if ((n & 0x100) != 0) {
                    attackRange = 20;
                } else {
                    attackRange = 125;
                }
                if ((n & 0x20) != 0) {
                    attackRange += attackRange >> 2;
                    maxDistance += maxDistance >> 2;
                }
            }
            // Reset each frame so that only the current chooseTarget call can set it.
            blocked = false;
            switch (state) {
                case 0: {
                    GameObject wandererRef;
                    // The low nibble of params[7] picks the idle behaviour: 2 patrols, 3 sweeps as
                    // a sentry, and 4 ignores players and items when spotting; any other value
                    // just stands.
                    int targetMask = params[7] & 0xf;
                    if ((wandererRef = findTarget(targetMask == 4)) != null) {
                        Effects.playEffect((short) 11, (byte) 0, 0);
                        // A spotted non-kind-0 object is treated as an alarm that points at the
                        // lead player unit; message 9 then wakes this soldier.
                        if (wandererRef.kind != 0) {
                            wandererRef = PlayerUnit.head;
                        }
                        targetIndex = wandererRef.linkId;
                        handleMessage(9, linkId, linkId);
                        break;
                    }
                    // Bits 4-6 select the row of movePatterns or turnPatterns.
                    int motionMode = (params[7] & 0x70) >> 4;
                    if (targetMask == 2) {
                        // Patrol cycle: a positive delay waits, zero picks the next waypoint, and
                        // -1 walks until within 4 units, which then sets a 40-frame wait.
                        if (delay > 0) {
                            delay--;
                            break;
                        }
                        if (delay == 0) {
                            byte heading2 = movePatterns[motionMode][patternIndex];
                            patternIndex++;
                            if (patternIndex >= movePatterns[motionMode].length) {
                                patternIndex = 0;
                            }
                            if (GameObject.dirX[heading2] < 0) {
                                homeX -= params[10];
                            } else if (GameObject.dirX[heading2] > 0) {
                                homeX += params[10];
                            }
                            if (GameObject.dirY[heading2] < 0) {
                                homeY -= params[11];
                            } else if (GameObject.dirY[heading2] > 0) {
                                homeY += params[11];
                            }
                            animFrame = (byte) 8;
                            delay = -1;
                            break;
                        }
                        if (isNear(homeX, homeY, 4)) {
                            animFrame = (byte) 8;
                            delay = 40;
                            break;
                        }
                        heading = GameWorld.directionBetween(homeX - posX, homeY - posY);
                        animFrame = (byte) 0;
                        break;
                    }
                    if (targetMask == 3) {
                        // The delay counts from 1 to 51, so the sentry turns once every 51 frames
                        // and stands facing the same way in between.
                        if (++delay > 50) {
                            heading = (byte) (heading + turnPatterns[motionMode][patternIndex] & 7);
                            patternIndex++;
                            if (patternIndex >= turnPatterns[motionMode].length) {
                                patternIndex = 0;
                            }
                            delay = 0;
                            break;
                        }
                        animFrame = (byte) 8;
                        break;
                    }
                    animFrame = (byte) 8;
                    break;
                }
                case 1: {
                    animFrame = (byte) 8;
                    // Safe to index because message 9 always sets a non-negative targetIndex
                    // before entering state 1. The countdown of 3 from message 9 reaches -1 on the
                    // fourth frame, which plays a cue chosen by the kind of the params[8] sprite
                    // and then engages.
                    heading = GameWorld.directionBetween(GameWorld.sprites[targetIndex].posX - posX, GameWorld.sprites[targetIndex].posY - posY);
                    delay--;
                    if (delay < 0) {
                        GameObject.tempValue = params[8];
                        if (GameObject.tempValue >= 0) {
                            GameObject.tempValue = GameWorld.sprites[GameObject.tempValue].kind;
                            if (GameObject.tempValue == 3) {
                                Effects.playEffect((short) 9, (byte) 0, 0);
                            } else if (GameObject.tempValue == 5) {
                                Effects.playEffect((short) 10, (byte) 0, 0);
                            }
                        }
                        state = 3;
                    }
                    break;
                }
                case 2:
                    // Runs (frame 28) along chooseStep's next heading toward the return point and
                    // cells; a negative step means stand still. It engages once within 4 units.
                    GameObject.loopIndex = GameWorld.chooseStep(this, homeX, homeY, cellX, cellY, true);
                    if (GameObject.loopIndex < 0) {
                        animFrame = (byte) 8;
                    } else {
                        animFrame = (byte) 28;
                        heading = GameObject.loopIndex;
                    }
                    if (isNear(homeX, homeY, 4)) {
                        state = 3;
                    }
                    break;
                case 3:
                    chooseTarget();
                    break;
            }
        }
        setFrameOffset(animFrame, heading);
        advanceAnimation();
        // Frame 28 runs with the dirXAlt velocity and frame 0 walks with the dirXSmall velocity.
        // Any other frame stands, and a zero velocity skips move entirely.
        if (animFrame == 28) {
            velX = GameObject.dirXAlt[heading];
            velY = GameObject.dirYAlt[heading];
        } else if (animFrame == 0) {
            velX = GameObject.dirXSmall[heading];
            velY = GameObject.dirYSmall[heading];
        } else {
            velX = 0;
            velY = 0;
        }
        if (velX == 0 && velY == 0) {
            return;
        }
        // Only the idle state passes false as move's second argument.
        if (state != 0) {
            move(true, true);
            return;
        }
        move(true, false);
    }

    public final void handleMessage(int msg, int sender, int receiver) {
        switch (msg) {
            case 1:
                // Dead soldiers answer message 1 straight back to the sender; living ones pass it
                // to the superclass.
                if (!isAlive()) {
                    sendMessage(1, sender);
                    return;
                }
                break;
            case 5:
                // Activates the soldier and, if it has no linked sprite and is off screen, pushes
                // a route point. It then falls through to message 3, which wakes it with message 9
                // before also reaching the superclass.
                addToUpdateList();
                insertIntoCell();
                if (params[8] < 0 && !GameWorld.boxesOverlap(GameWorld.viewport, getBounds())) {
                    GameWorld.pushRoute(posX, posY, 6);
                }
            case 3:
                handleMessage(9, linkId, linkId);
                break;
            case 9:
                // Only a living idle soldier wakes, but the message is relayed to the sender in
                // every case, and 9 never reaches the superclass. The collectedItems check keeps
                // the entry unique.
                if (isAlive() && state == 0) {
                    if (!GameObject.collectedItems.contains(this)) {
                        GameObject.collectedItems.addElement(this);
                    }
                    addToUpdateList();
                    insertIntoCell();
                    if (targetIndex < 0) {
                        targetIndex = PlayerUnit.head.linkId;
                    }
                    // Alarm 51 sends the soldier to the point in params[12]/[13] with a 60-frame
                    // chase timer; otherwise it is alerted with a 3-frame countdown.
                    if (params[15] == 51) {
                        state = 2;
                        chaseTimer = 60;
                        params[15] = -126;
                        homeX = params[12];
                        homeY = params[13];
                        byte[] pos = GameWorld.nodesAt(homeX, homeY, -1, -1);
                        cellX = pos[0];
                        cellY = pos[1];
                    } else {
                        state = 1;
                        delay = 3;
                    }
                    // 35 is 0x23: behaviour nibble 3 and motion mode 2, so a soldier that later
                    // drops back to idle sweeps with the full-circle turn row instead of its
                    // original behaviour.
                    params[7] = 35;
                    attackTimer = 40;
                }
                sendMessage(msg, sender);
                return;
        }
        if (msg != 3) {
            super.handleMessage(msg, sender, receiver);
        }
    }

    public final void paint(Graphics g) {
        Effects.drawSprite(g, this);
        int alarm = 0;
        boolean showIcon = true;
        if (isAlive()) {
            // Armoured soldiers draw an overlay using the body's own animState and frame index.
            if ((params[14] & 16) != 0) {
                setPosition(GameWorld.armourSprite, animState, frameIndex, posX, posY);
                GameWorld.armourSprite.paint(g);
            }
            // One status icon 42 pixels above the soldier, chosen in this priority order: stunned,
            // alerted or returning, spotting mode 4, bit 256 (a different icon when engaged), a
            // linked sprite, and bit 2.
            if (stunTimer > 0) {
                setPosition(GameWorld.focusSprite, 5, GameWorld.frameCount, posX, posY - 42);
            } else if (state == 1 || state == 2) {
                setPosition(GameWorld.focusSprite, 3, GameWorld.frameCount, posX, posY - 42);
            } else if ((params[7] & 15) == 4) {
                setPosition(GameWorld.focusSprite, 8, GameWorld.frameCount, posX, posY - 42);
            } else if ((params[14] & 256) != 0) {
                if (state == 3) {
                    setPosition(GameWorld.focusSprite, 9, GameWorld.frameCount, posX, posY - 42);
                } else {
                    setPosition(GameWorld.focusSprite, 10, GameWorld.frameCount, posX, posY - 42);
                }
            } else if (params[8] >= 0) {
                setPosition(GameWorld.focusSprite, 6, GameWorld.frameCount, posX, posY - 42);
            } else if ((params[14] & 2) != 0) {
                setPosition(GameWorld.focusSprite, 12, GameWorld.frameCount, posX, posY - 42);
            } else {
                showIcon = false;
            }
            if (showIcon) {
                GameWorld.focusSprite.paint(g);
            }
            // A second icon shows the alarm: one for 52, -126 and -127, and another for 51.
            if ((alarm = params[15]) == 52 || alarm == -126 || alarm == -127) {
                setPosition(GameWorld.focusSprite, 0, GameWorld.frameCount, posX, posY - 42);
                GameWorld.focusSprite.paint(g);
            } else if (alarm == 51) {
                setPosition(GameWorld.focusSprite, 1, GameWorld.frameCount, posX, posY - 42);
                GameWorld.focusSprite.paint(g);
            }
            if (state != 0) {
                // Converted to screen space by subtracting the viewport origin; at 50 health the
                // bar is 53 * 20 / 103 = 10 of 20 pixels.
                Effects.drawBar(g, posX - 10 - GameWorld.viewportLeft, posY - 40 - GameWorld.viewportTop, 20, (health + 3) * 20 / 103);
            }
        }
    }

    /**
     * The value packs the damage in its low 8 bits, plus flags: 256 counts towards kill statistics
     * 4 and 7, 512 is a push hit, and 1024 stuns for 100 frames without damage.
     */
    public final void takeDamage(GameObject attacker, int value) {
        int damage;
        if (!isAlive()) {
            return;
        }
        // Captured before the wake-up below, which changes state, so the doubled damage for idle
        // victims still applies.
        int wasAggro = state;
        // Push hits wake the soldier only while the alarm code is 0. A kind-0 attacker becomes the
        // target; any other attacker redirects to the lead player unit.
        if ((value & 512) == 0 || params[15] == 0) {
            if (attacker.kind == 0) {
                targetIndex = attacker.linkId;
            } else {
                targetIndex = PlayerUnit.head.linkId;
            }
            handleMessage(9, linkId, linkId);
        }
        if ((value & 1024) != 0) {
            stunTimer = (byte) 100;
            return;
        }
        // Bit 256 of params[14] fires one projectile on the first hit and is then cleared (-257 is
        // ~256).
        if ((params[14] & 256) != 0) {
            spawnProjectile(heading, posX, posY, (short) -1, (byte) 2, true);
            params[14] = (short) (params[14] & -257);
        }
        if ((damage = value & 255) == 0) {
            return;
        }
        boolean armoured = (params[14] & 16) != 0;
        // Adjustment applies only when none of bits 8-14 are set. For example, 25 against an idle
        // armoured soldier gives 50, then 12; the result is never below 1.
        if ((value & 32512) == 0) {
            if (wasAggro == 0) {
                damage <<= 1;
            }
            if (armoured) {
                damage >>= 2;
            }
            if (damage < 1) {
                damage = 1;
            }
        }
        // Push hits knock the soldier 16 away from the attacker; other hits add the attacker to
        // this frame's pending list.
        if ((value & 512) != 0) {
            GameObject.loopIndex = GameWorld.directionBetween(posX - attacker.posX, posY - attacker.posY);
            push(GameObject.loopIndex, 16);
        } else {
            enqueue(attacker);
        }
        health -= damage;
        if (!isAlive()) {
            GameObject.enemyCount--;
            GameWorld.statistics[2]++;
            GameWorld.fillTileBits(posX, posY, posX, posY, 8, true);
            // A soldier killed while returning clears its alarm code, so the alarm icon
            // disappears.
            if (state == 2) {
                params[15] = 0;
            }
            state = (byte) 64;
            // The death animation depends on the hit: push and armoured gives -120, push gives
            // -124, armoured gives -112, and plain gives -116.
            if ((value & 256) != 0) {
                GameWorld.statistics[4]++;
                if (armoured) {
                    GameWorld.statistics[7]++;
                }
            }
            if ((value & 512) != 0) {
                GameWorld.statistics[3]++;
                if (armoured) {
                    GameWorld.statistics[6]++;
                    nextAnim = (byte) -120;
                } else {
                    nextAnim = (byte) -124;
                }
            } else if (armoured) {
                GameWorld.statistics[5]++;
                nextAnim = (byte) -112;
            } else {
                nextAnim = (byte) -116;
            }
            return;
        }
        // A hit reaction plays unless the soldier is armoured and params[6] is above 25.
        if (!armoured || params[6] <= 25) {
            animEnded = false;
            nextAnim = (byte) 40;
        }
    }

    /**
     * Returns an approximate distance, or -1 if the candidate is rejected. This overwrites the
     * inherited stepX/stepY/deltaX/deltaY fields. Mode 0 checks the candidate against the headings
     * on both sides of the soldier, mode 1 checks it against the soldier's own heading, and mode 2
     * skips both the direction and line-of-sight tests.
     */
    final int rateTarget(GameObject cand, int best, int mode) {
        stepX = cand.posX - posX;
        deltaX = stepX > 0 ? stepX : -stepX;
        stepY = cand.posY - posY;
        deltaY = stepY > 0 ? stepY : -stepY;
        // approximate distance without a square root
        int m = deltaX > deltaY ? deltaY : deltaX;
        // Equals max + 5/16 of min: with dx 30 and dy 40, m is 30 and 70 - 15 - 7 + 1 gives 49,
        // against a true distance of 50.
        int rating = deltaX + deltaY - (m >> 1) - (m >> 2) + (m >> 4);
        if (best < rating) {
            return -1;
        }
        if (rating > maxDistance) {
            return -1;
        }
        // Close candidates, under 30, need only lie in the soldier's own heading.
        if (rating < 30 && mode == 0) {
            mode = 1;
        }
        if (mode == 0) {
            if (!GameWorld.isForwardDir(heading + 1 & 7, stepX, stepY)) {
                return -1;
            }
            if (!GameWorld.isForwardDir(heading + 7 & 7, stepX, stepY)) {
                return -1;
            }
        } else if (mode == 1 && !GameWorld.isForwardDir(heading, stepX, stepY)) {
            return -1;
        }
        if (mode != 2) {
            // For headings 3 to 5 the sight line is traced from 16 units higher at both ends.
            if (heading > 2 && heading < 6) {
                if (GameWorld.traceLine(posX, posY - 16, cand.posX, cand.posY - 16, 6, GameWorld.TF_ALL, GameObject.scratchPair)) {
                    return -1;
                }
            } else if (GameWorld.traceLine(posX, posY, cand.posX, cand.posY, 6, GameWorld.TF_ALL, GameObject.scratchPair)) {
                return -1;
            }
        }
        return rating;
    }

    /**
     * Prefers the nearest visible player unit. Failing that, it takes the first acceptable
     * collected item, not the nearest. Social soldiers skip both searches. As a last resort it
     * takes the first pending entry within 150 units in any direction.
     */
    final GameObject findTarget(boolean social) {
        GameObject best = null;
        int bestRating = 10000;
        if (!social) {
            int rating;
            GameObject pu = PlayerUnit.head;
            while (pu != null) {
                if (pu.isAlive() && (rating = rateTarget(pu, bestRating, 0)) >= 0 && rating < bestRating) {
                    bestRating = rating;
                    best = pu;
                }
                pu = ((PlayerUnit) pu).next;
            }
            if (best == null) {
                for (int i = 0; i < GameObject.collectedItems.size(); ++i) {
                    GameObject item = (GameObject) GameObject.collectedItems.elementAt(i);
                    if (rateTarget(item, bestRating, 0) < 0) continue;
                    best = item;
                    break;
                }
            }
        }
        if (best == null) {
            GameObject[] pending;
            // Reads the list that enqueue does not write this frame, so the entries come from the
            // previous frame's hits and attacks.
            if ((GameWorld.frameCount & 1) != 0) {
                pending = pendingA;
                GameObject.tempValue = countA;
            } else {
                pending = pendingB;
                GameObject.tempValue = countB;
            }
            for (int i = 0; i < GameObject.tempValue; ++i) {
                GameObject candidate = pending[i];
                if (rateTarget(candidate, 150, 2) < 0) continue;
                return candidate;
            }
        }
        return best;
    }

    /**
     * Picks the frame from frameTable[spriteSet][set] using tick modulo the row length; negative
     * ticks are shifted up first so the index is not negative.
     */
    public static final void setPosition(GameObject sprite, int set, int tick, int x, int y) {
        if (tick < 0) {
            tick += 575769600;
        }
        tick %= GameObject.frameTable[sprite.spriteSet][set].length;
        sprite.frameId = GameObject.frameTable[sprite.spriteSet][set][tick];
        sprite.posX = (short) x;
        sprite.posY = (short) y;
    }

    /**
     * Writes the list for the current frame parity, which findTarget reads on the next frame.
     */
    public final void enqueue(GameObject target) {
        if ((GameWorld.frameCount & 1) == 0) {
            if (countA < 10) {
                pendingA[countA++] = target;
            }
        } else if (countB < 10) {
            pendingB[countB++] = target;
        }
    }

    /**
     * Returns true while an attack animation plays or when an attack fires this call. The
     * params[14] bits pick the mode: 260 (bits 256 or 4) is a one-shot mode with the timer zeroed
     * so it fires immediately; 2 is ranged; 16 is armoured; anything else is melee. The speed is
     * passed as the damage value.
     */
    final boolean moveToward(GameObject target) {
        int mode;
        int speed;
        int patience;
        int reach;
        GameObject.tempValue = params[14];
        if ((GameObject.tempValue & 260) != 0) {
            mode = 2;
            speed = 200;
            patience = 20;
            reach = 8;
            attackTimer = 0;
            params[14] = (short) (params[14] & -261);
        } else if ((GameObject.tempValue & 2) != 0) {
            mode = 1;
            speed = 100;
            patience = 40;
            reach = 16;
        } else if ((GameObject.tempValue & 16) != 0) {
            mode = 5;
            speed = 100;
            patience = 12;
            reach = 16;
        } else {
            mode = 0;
            speed = 25;
            patience = 5;
            reach = 16;
        }
        // The timer decrements before the swing check, so it keeps running during the attack
        // animation.
        attackTimer = (byte) (attackTimer - 1);
        if (animFrame == reach && !animEnded) {
            return true;
        }
        heading = GameWorld.directionBetween(target.posX - posX, target.posY - posY);
        if (attackTimer > patience) {
            attackTimer = (byte) patience;
        }
        if (attackTimer < 0) {
            animFrame = (byte) reach;
            if (mode == 2) {
                if ((GameObject.tempValue & 256) != 0) {
                    spawnProjectile(heading, posX, posY, (short) -1, (byte) 2, true);
                }
            } else if (mode == 0) {
                // After every swing, the soldier also enqueues itself, making it a pending
                // candidate for soldiers searching on the next frame.
                if (choiceTable[choiceIndex++] != 0) {
                    target.takeDamage(this, speed);
                } else {
                    if (target.kind != 0) {
                        target.takeDamage(this, 0);
                    }
                }
                Effects.setTrack(1, false);
                enqueue(this);
                if (choiceIndex >= choiceTable.length) {
                    choiceIndex = 0;
                }
            } else {
                target.takeDamage(this, speed);
                Effects.setTrack(1, false);
                enqueue(this);
            }
            // After firing, the timer restarts at patience and the aim anchor resets to the
            // current position.
            attackTimer = (byte) patience;
            homeX = posX;
            homeY = posY;
            return true;
        }
        animFrame = (byte) 8;
        // Ranged aiming: the aim point moves toward the target by half the gap on each axis, with
        // any half above 8 becoming 15. A gap of (40, -6) moves it by (+15, -3), and the larger
        // axis, over 20, delays the shot by one.
        if (mode == 1 && attackTimer < 30 && pathCount < 6) {
            int k;
            stepX = target.posX - homeX;
            stepY = target.posY - homeY;
            if (stepX != 0 || stepY != 0) {
                deltaX = stepX < 0 ? -stepX : stepX;
                deltaY = stepY < 0 ? -stepY : stepY;
                k = deltaX < deltaY ? deltaY : deltaX;
                if (k > 20) {
                    attackTimer = (byte) (attackTimer + 1);
                }
                if (deltaX > 1) {
                    deltaX >>= 1;
                }
                if (deltaY > 1) {
                    deltaY >>= 1;
                }
                if (deltaX > 8) {
                    deltaX = 15;
                }
                if (deltaY > 8) {
                    deltaY = 15;
                }
                if (stepX < 0) {
                    stepX = -deltaX;
                } else {
                    stepX = deltaX;
                }
                if (stepY < 0) {
                    stepY = -deltaY;
                } else {
                    stepY = deltaY;
                }
                homeX = (short) (homeX + stepX);
                homeY = (short) (homeY + stepY);
            }
            pathX[pathCount] = homeX;
            pathY[pathCount] = (short) (homeY - 16);
            if (attackTimer > 12) {
                int k2;
                stepX = target.posX - posX;
                stepY = target.posY - posY;
                deltaX = stepX < 0 ? -stepX : stepX;
                deltaY = stepY < 0 ? -stepY : stepY;
                k2 = deltaX < deltaY ? deltaY : deltaX;
                // A moving, distant target delays the shot further: by 1 if its relative heading
                // is not the same or opposite, by another 1 if the relative heading is odd, and by
                // 1 more beyond 80. The result is capped at 30 and stored as the point's priority.
                if (k2 > 20 && (target.velX != 0 || target.velY != 0)) {
                    k = (byte) (target.heading - heading + 8 & 7);
                    if ((k & 3) != 0) {
                        attackTimer = (byte) (attackTimer + 1);
                        if ((k & 1) != 0) {
                            attackTimer = (byte) (attackTimer + 1);
                        }
                    }
                    if (k2 > 80) {
                        attackTimer = (byte) (attackTimer + 1);
                    }
                }
            }
            if (attackTimer > 30) {
                attackTimer = (byte) 30;
            }
            pathPriority[pathCount] = attackTimer;
            ++pathCount;
        }
        return false;
    }

    final void chooseTarget() {
        boolean leashed;
        int minDelta;
        int distance;
        GameObject target;
        // Acts only on the second call: the delay climbs from 0 to 2 and then resets.
        delay = (byte) (delay + 1);
        if (delay < 2) {
            return;
        }
        delay = (byte) 0;
        target = null;
        // A leash exists only while params[7] is exactly 1. Message 9 writes 35, so a woken
        // soldier is never leashed.
        leashed = params[7] == 1;
        if (targetIndex >= 0) {
            target = GameWorld.sprites[targetIndex];
        }
        GameObject.tempValue = params[8];
        // A live linked sprite overrides the stored target, and a missing or finished target falls
        // back to the lead player unit.
        if (GameObject.tempValue >= 0 && GameWorld.sprites[GameObject.tempValue] != null) {
            target = GameWorld.sprites[GameObject.tempValue];
        }
        if (target == null) {
            target = PlayerUnit.head;
        } else if (target.getOutcome() != 0) {
            target = PlayerUnit.head;
        }
        boolean lost = false;
        if (target == null) {
            lost = true;
        }
        if (!lost && target.getOutcome() != 0) {
            lost = true;
        }
        if (!lost) {
            stepX = target.posX - posX;
            stepY = target.posY - posY;
            deltaX = stepX >= 0 ? stepX : -stepX;
            deltaY = stepY >= 0 ? stepY : -stepY;
            if (leashed && (deltaX > maxDistance || deltaY > maxDistance)) {
                lost = true;
            }
        }
        // Losing the target returns the soldier to idle with no target.
        if (lost) {
            targetIndex = (short) -1;
            animFrame = 8;
            state = 0;
            return;
        }
        boolean outOfReach = false;
        minDelta = deltaX > deltaY ? deltaY : deltaX;
        distance = deltaX + deltaY - (minDelta >> 1) - (minDelta >> 2) + (minDelta >> 4);
        // A blocked sight line (flags 63) or a distance above attackRange counts as out of reach.
        if (GameWorld.traceLine(posX, posY, target.posX, target.posY, 6, 63, GameObject.scratchPair)) {
            outOfReach = true;
        } else if (target.kind == 0) {
            blocked = true;
        }
        if (distance > attackRange) {
            outOfReach = true;
        }
        if (outOfReach) {
            attackTimer = 40;
            if (leashed) {
                animFrame = 8;
                return;
            }
            // Out of reach, the soldier runs toward the target's nodes, and the aim anchor
            // restarts at its own position; a leashed soldier instead stands still.
            homeX = posX;
            homeY = posY;
            animFrame = 28;
            byte step;
            if ((step = GameWorld.chooseStep(this, target.posX, target.posY, target.nodeA, target.nodeB, false)) < 0) {
                animFrame = 8;
                return;
            }
            heading = step;
        } else {
            moveToward(target);
        }
    }

}
