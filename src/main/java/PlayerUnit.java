/*
 * Runs the player's party and the on-screen pointer. Members form a doubly linked list from the
 * static head; the first member added after needsInit becomes head and resets the shared statics.
 * Each tick the head's update calls tick(), which moves spare, switches among modes 0, 1 and 2,
 * and sets wantsAttack before any member acts. tryPlace gives every member an order (flags2) and
 * phase 1; the head walks to the anchor, planPath then sends the followers to formation spots
 * (phase 2), and the head counts down in phase 3 before activating selected.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A member of the player's party. The first member ({@code head}) leads and the
 * others follow it in formation. The static part moves the on-screen pointer
 * ({@code spare}) and handles the pointer modes.
 */
public final class PlayerUnit extends GameObject {

    /**
     * Moves to head.next when the head is unlinked, but stays put if it is the only member left.
     */
    static PlayerUnit head;
    /**
     * Target of the current order, set by tryPlace and by a mode 1 drag; the head clears it after
     * its phase 3 countdown runs out.
     */
    static GameObject selected;
    /**
     * Ring sprite cloned from spare. Its frame counts up by one each tick from a negative start,
     * and tick() drops it once the frame reaches -1.
     */
    static GameObject marker;
    /**
     * Object under the pointer as read by tick() and interact(); kind 1 counts as a unit that can
     * be shot.
     */
    static GameObject focus;
    static GameObject spare;
    /**
     * Start value for countdown when an order carrying bit 64 reaches phase 3.
     */
    public static short cooldownTicks;

    /**
     * The HUD gets 200 in the low bits and the health in the high 16 bits.
     */
    short health;

    public PlayerUnit() {
        this.health = (short) 200;
    }
    byte slot;                     // member index in the party

    static byte liveCount;  // how many members are alive
    static byte count;      // how many members ever recruited

    /**
     * Formation spot from planPath: x, y, then the two node values for chooseStep, stored in that
     * order at [2] and [3].
     */
    short[] pathPoints = new short[4];
    byte phase;              // follower state (1 chase leader, 2 reach point, 3 idle)
    int flags2;              // the order: 64 new, 8 throw gold and 4 stone beyond a door
    short speed;             // damage of the member's shot
    PlayerUnit prev;
    PlayerUnit next;
    GameObject cursor;       // overlay drawn over the member
    static boolean dragging;
    /**
     * Shared target point. tryPlace sets it to the order's destination, and planPath moves it to
     * 12 px behind the head.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Ticks left before the head activates selected in phase 3; tryPlace sets it to 0.
     */
    public static short countdown;
    /**
     * Set to 5 on each pass with wantsAttack and decremented on other passes. Any value above zero
     * makes tryPlace fail, and moving the pointer sets it to 0.
     */
    static byte cooldown;
    /**
     * Direction from tryPlace. planPath fans the followers around it, and phase 3 throws along it.
     */
    private static byte dirIndex;
    /**
     * Sway counters for mode 2. Each runs from -8 to 8 and wraps, nudging the idle pointer by -1
     * while at or below zero and by +1 above zero.
     */
    private static short swayX;
    private static short swayY;
    static byte gold;      // gold carried
    static byte stone;     // stone carried
    static boolean needsInit;
    static byte mode;        // 0 normal, 1 place, 2 action
    static boolean canBuild; // the leader runs the pointer update
    /**
     * Node pair of the anchor point, passed to chooseStep along with anchorX and anchorY.
     */
    private static byte[] anchorTile = new byte[2];

    /**
     * Indexed by slot, with four entries. Holds each member's linkId, and bit 2048 is set when
     * that member falls.
     */
    static short[] slotTypes;

    static boolean wantsAttack;
    static byte scrollDx;
    static byte scrollDy;
    static byte aim;        // how the focused soldier is hit: 0 not, 1 near, 2 body, 3 head, 4 take-down

    static {
        slotTypes = new short[4];
    }

    /**
     * When set, tick() skips pointer acceleration for one tick and then clears the flag.
     */
    static boolean slowPointer;

    /**
     * Links this member into the party. Each call takes the next slot and adds supplies: 4 gold
     * and 2 stone under autoPlay, otherwise 2 gold and 1 stone. Gold is capped at 9; stone is not
     * capped.
     */
    public final void addToUpdateList() {
        // Clears the low three bits, e.g. 21 becomes 16.
        this.frame = (byte) (this.animState & -8);
        this.heading = GameWorld.directionBetween(spare.posX - this.posX, spare.posY - this.posY);
        setFrameOffset(this.frame, this.heading);
        // The first member added after needsInit becomes head and resets all shared pointer and
        // party state before its own slot is counted.
        if (needsInit) {
            needsInit = false;
            head = this;
            selected = null;
            this.prev = null;
            this.next = null;
            // -1 marks an empty slot.
            slotTypes[0] = slotTypes[1] = slotTypes[2] = slotTypes[3] = -1;
            spare.frame = (byte) 6;
            spare.setFrame(spare.frame);
            spare.posX = head.posX;
            spare.posY = head.posY;
            spare.addToUpdateList();
            canBuild = true;
            mode = (byte) 0;
            scrollDy = (byte) 0;
            scrollDx = (byte) 0;
            marker = null;
            focus = null;
            dragging = false;
            wantsAttack = false;
            liveCount = (byte) 0;
            gold = (byte) 0;
            stone = (byte) 0;
            count = (byte) 0;
            Effects.setHudValue(0, (byte) 0, 0);
        } else {
            // Walks to the tail, so members stay in the order they were added and each follower
            // chases the one before it.
            PlayerUnit tail = head;
            while (tail.next != null) {
                tail = tail.next;
            }
            tail.next = this;
            this.prev = tail;
            this.next = null;
        }
        // Takes count before the increment, so the first member is slot 0.
        this.slot = count;
        slotTypes[this.slot] = linkId;
        count++;
        liveCount++;
        if (GameWorld.autoPlay) {
            gold = (byte) (gold + 4);
            stone = (byte) (stone + 2);
        } else {
            gold = (byte) (gold + 2);
            stone = (byte) (stone + 1);
        }
        // Example: 8 gold plus 2 would be 10, which is stored as 9.
        if (gold > 9) {
            gold = (byte) 9;
        }
        this.speed = GameWorld.spritePool[0].attributes[2];
        Effects.setHudValue(2, (byte) 2, gold);
        Effects.setHudValue(2, (byte) 3, stone);
        // With full health the packed value is 200 | (200 << 16).
        Effects.setHudValue(3, this.slot, 200 | (this.health << 16));
    }

    public final boolean isAlive() {
        return (this.health > (short) 0);
    }

    /**
     * Damage to a member that is already dead, or while flag 0 is set, is ignored, but the cursor
     * is still snapped to the body. A lethal hit clamps health to 0, starts the -80 death
     * animation and unlinks the member. Any other hit plays hurt frame 40 and adds a path point 16
     * px above.
     */
    public final void takeDamage(GameObject attacker, int damage) {
        if (this.health <= (short) 0 || GameWorld.hasFlag(0)) {
            this.cursor.posX = this.posX;
            this.cursor.posY = this.posY;
            return;
        }
        // Example: 200 - 356 gives -156, which is clamped to 0 below.
        this.health = (short) (this.health - damage);
        if (this.health <= (short) 0) {
            slotTypes[this.slot] |= 2048; // mark the member's slot as fallen
            this.health = (short) 0;
            nextAnim = -80;
            liveCount = (byte) (liveCount - 1);
            removeFromUpdateList();
            Effects.playEffect((short) 2, (byte) 1, 0);
            Effects.setHudValue(3, this.slot, 200 | (this.health << 16));
        } else {
            nextAnim = 40;
            GameWorld.addPathPoint(this.posX, (short) (this.posY - 16));
            Effects.setHudValue(1, this.slot, 200 | (this.health << 16));
        }
        GameWorld.setEventTimer(1, 3);
    }

    /**
     * For a kind 7 focus, a pending cooldown only consumes the action key. Without flag bit 16 the
     * effect 24 plays. With empty hands it sends a plain order; otherwise it opens state 1,
     * picking a frame by what is carried. Any other focus gets an order from iconFor.
     */
    public static final void interact() {
        if (focus != null && focus.kind == (short) 7) {
            if (cooldown > (byte) 0) {
                Effects.keyPressed(262656, true);
            } else if ((focus.flags & 16) == 0) {
                Effects.playEffect((short) 24, (byte) 1, 0);
            } else if (gold == (byte) 0 && stone == (byte) 0) {
                tryPlace(iconFor(focus), focus, spare.posX, spare.posY);
            } else {
                GameWorld.setState((byte) 1, -1);
                GameWorld.setEventTimer(1, 12);
                // sum equals gold only when stone is 0 (frame 9), and equals stone only when gold
                // is 0 (frame 5). Both nonzero gives frame 0; both zero was handled above.
                int sum = gold + stone;
                if (sum == gold) {
                    GameWorld.activeSprite.frame = (byte) 9;
                } else if (sum == stone) {
                    GameWorld.activeSprite.frame = (byte) 5;
                } else {
                    GameWorld.activeSprite.frame = (byte) 0;
                }
                GameWorld.activeSprite.setFrame(GameWorld.activeSprite.frame);
            }
        } else {
            tryPlace(iconFor(focus), focus, spare.posX, spare.posY);
        }
    }

    public final void paint(Graphics g) {
        Effects.drawSprite(g, this);
        // The overlay is hidden once the member is dead.
        if (this.health > (short) 0) {
            Effects.drawSprite(g, this.cursor);
        }
    }

    /**
     * Maps target kinds 3, 5 and 7 to order values, each with bit 64 set. null and any other kind
     * give 1, which tryPlace treats as a move to a point.
     */
    private static int iconFor(GameObject target) {
        if (target != null) {
            switch (target.kind) {
                case (short) 3:
                    return 97;

                case (short) 5:
                    return 81;

                case (short) 7:
                    return 67;
            }
        }
        return 1;
    }

    /**
     * Fails while cooldown runs, for a non-move order without a target, for a non-kind-7 target
     * that is already selected, or when the head has no first step to the anchor. On success it
     * stores the anchor and gives all members the order value and phase 1.
     */
    public static final boolean tryPlace(int icon, GameObject target, int x, int y) {
        if (cooldown > (byte) 0) {
            return false;
        }
        if (icon == 1) {
            byte[] cell = GameWorld.nodesAt(x, y, -1, -1);
            // A result of -1 means no step exists; effect 0 marks the refusal, as elsewhere.
            if (GameWorld.chooseStep(head, x, y, cell[0], cell[1], true) == -1) {
                Effects.playEffect((short) 0, (byte) 1, 0);
                return false;
            }
            anchorX = x;
            anchorY = y;
            dirIndex = head.heading;
        } else if (target == null) {
            return false;
        } else {
            dirIndex = (byte) target.attributes[7];
            if (target.kind != (short) 7 && target == selected) {
                return false;
            }
            // Example: a target at (100, 200) facing direction d puts the anchor 32 px out, at
            // (100 + dirX[d]*32, 200 + dirY[d]*32).
            anchorX = target.posX + GameObject.dirX[dirIndex] * 32;
            anchorY = target.posY + GameObject.dirY[dirIndex] * 32;
            // Kind 7 targets facing direction 0 get the anchor another 32 px up.
            if (target.kind == (short) 7 && dirIndex == 0) {
                anchorY -= 32;
            }
            byte[] cell = GameWorld.nodesAt(anchorX, anchorY, -1, -1);
            if (GameWorld.chooseStep(head, anchorX, anchorY, cell[0], cell[1], false) == -1) {
                Effects.playEffect((short) 0, (byte) 1, 0);
                return false;
            }
            // The stored direction is turned by 4 steps after the path check, so planPath and
            // phase 3 use the turned value.
            dirIndex = GameObject.wrapDirection(dirIndex, 4);
        }
        updateCursor(target, true, spare.frame);
        countdown = 0;
        selected = target;
        setAll(icon, (byte) 1);
        // Caches the anchor's node pair for the head's phase 1 steps.
        byte[] cell2 = GameWorld.nodesAt(anchorX, anchorY, -1, -1);
        anchorTile[0] = cell2[0];
        anchorTile[1] = cell2[1];
        return true;
    }

    public final void initialize() {
        // -1 until addToUpdateList assigns a real slot.
        this.slot = (byte) -1;
        super.initialize();
        // Each member gets its own overlay cloned from the shared overlay sprite, drawn by paint
        // and moved with the member.
        this.cursor = GameWorld.overlaySprite.cloneAt(this.posX, this.posY, 0, GameWorld.overlaySprite.animState);
        this.cursor.frame = (byte) 0;
        this.cursor.setFrameOffset(this.cursor.frame, this.heading);
    }

    /**
     * Unlinks the member from the party list. A lone head returns before unlinking, so head always
     * names some member.
     */
    public final void removeFromUpdateList() {
        super.addToUpdateList();
        if (this == head) {
            if (head.next == null) {
                return;
            }
            head = head.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        if (this.prev != null) {
            this.prev.next = this.next;
        }
    }

    /**
     * Writes the order value into flags2 and the phase into every member from head to tail.
     */
    private static void setAll(int frame, byte angle) {
        PlayerUnit soldier = head;
        while (soldier != null) {
            soldier.flags2 = frame;
            soldier.phase = angle;
            soldier = soldier.next;
        }
    }

    /**
     * Chooses the pointer frame from the target's kind (and from aim for kind 1). When selecting,
     * it also shows a ring frame; when not selecting, a null target shows idleFrame. Kinds with no
     * case leave the frame unchanged.
     */
    public static final void updateCursor(GameObject target, boolean selecting, byte idleFrame) {
        byte ring = (byte) -1;
        if (target == null) {
            if (selecting) {
                ring = (byte) 7;
            } else {
                spare.frame = idleFrame;
            }
        } else if (target.kind == (short) 1) {
            switch (aim) {
                case (byte) 1:
                    spare.frame = (byte) 10;
                    break;
                case (byte) 2:
                    spare.frame = (byte) 2;
                    break;
                default:
                    spare.frame = (byte) 13;
                    break;
                case (byte) 3:
                    spare.frame = (byte) 3;
                    break;
                // Aim 4 is the only aim that gets a ring.
                case (byte) 4:
                    spare.frame = (byte) 9;
                    ring = (byte) 12;
                    break;
            }
        } else {
            switch (target.kind) {
                case (short) 3:
                    spare.frame = (byte) 8;
                    break;
                case (short) 5:
                    spare.frame = (byte) 4;
                    ring = (byte) 5;
                    break;
                case (short) 7:
                    spare.frame = (byte) 0;
                    ring = (byte) 1;
                    break;
                case (short) 22:
                    spare.frame = (byte) 14;
                    break;
                case (short) 24:
                    spare.frame = (byte) 15;
            }
        }
        // -60 gives the ring 59 ticks of life, since tick() adds one per tick and drops it at -1.
        if (selecting && ring >= 0) {
            if (marker != null) {
                marker.posX = spare.posX;
                marker.posY = spare.posY;
                marker.setFrame(ring);
            } else {
                marker = spare.cloneAt(spare.posX, spare.posY, 520, ring);
            }
            marker.frame = -60;
        } else if (selecting && marker != null) {
            marker.frame = (byte) -1;
        }
    }

    /**
     * Shoots target with this member's damage, shaped by aim. Aim 0 only plays the refusal effect,
     * and aim 4 is a 612 take-down only the head can do. Frame 16 means a shot is already showing,
     * so the call does nothing.
     */
    private void attack(GameObject target) {
        if (target == null || frame == 16) {
            return;
        }
        short damage = this.speed;
        // Frame count modulo 4 decides hits: aim 1 hits on one frame in four (rate 0), while aim 2
        // misses on that frame and hits on the other three.
        int rate = GameWorld.frameCount & 3;
        if (aim == 0) {
            Effects.playEffect((short) 0, (byte) 1, 0);
            return;
        } else if (aim == 4) {
            if (this != head) {
                return;
            }
            damage = (short) 612;
            nextAnim = 32;
            Effects.playEffect((short) 3, (byte) 1, 0);
        } else {
            nextAnim = 16;
            Effects.setTrack(1, false);
        }
        if ((aim == 1 && rate != 0) || (aim == 2 && rate == 0)) {
            damage = 0;
        } else if (aim == 3) {
            damage = 356;
            Effects.playEffect((short) 4, (byte) 1, 0);
        }
        if (damage > 0 && target != null) {
            GameWorld.addPathPoint(target.posX, (short) (target.posY - 16));
        }
        // Called even when damage is 0, so a miss still goes through the target's damage handling.
        target.takeDamage(this, damage);
    }

    /**
     * Run on the head. It sets the anchor 12 px behind the head and gives each follower a spot 12
     * px from the anchor, spread by rank. A spot the head cannot step toward falls back to the
     * anchor itself. Followers get phase 2 and this member phase 3.
     */
    public final void planPath() {
        byte formation = liveCount;
        int rank = 1;
        anchorX = head.posX - dirX[head.heading] * 12;
        anchorY = head.posY - dirY[head.heading] * 12;
        byte[] cell = GameWorld.nodesAt(anchorX, anchorY, head.nodeA, head.nodeB);
        anchorTile[0] = cell[0];
        anchorTile[1] = cell[1];
        PlayerUnit soldier = head.next;
        while (soldier != null) {
            // The spread step is 6 minus the live count. Example: with 4 alive the ranks turn by
            // 2, 4 and 6; with 3 alive by 3 and 6.
            byte heading = GameObject.wrapDirection(dirIndex, rank * (6 - formation));
            // With 3 alive, rank 2 turns by 5 instead of 6.
            if (formation == 3 && rank == 2) {
                heading = GameObject.wrapDirection(heading, -1);
            }
            int x = anchorX + dirX[heading] * 12;
            int y = anchorY + dirY[heading] * 12;
            if (GameWorld.chooseStep(this, x, y, anchorTile[0], anchorTile[1], false) < 0) {
                x = anchorX;
                y = anchorY;
            }
            soldier.pathPoints[0] = (short) x;
            soldier.pathPoints[1] = (short) y;
            cell = GameWorld.nodesAt(x, y, anchorTile[0], anchorTile[1]);
            soldier.pathPoints[3] = (short) cell[1];

            soldier.pathPoints[2] = (short) cell[0];

            soldier.phase = (byte) 2;
            soldier = soldier.next;
            rank++;
        }
        this.phase = (byte) 3;
        if (marker != null) {
            marker.frame = (byte) -1;
        }
    }

    /**
     * Throws gold (kind 2) or stone (kind 3) at the pointer. Mode 2 always refuses, and with
     * consume the throw is refused when traceLine from the member to the pointer returns true.
     * Flag 2 keeps the supply from shrinking. With nothing of that kind, left stays -1 and nothing
     * is thrown.
     */
    public final void tryUpgrade(byte kind, boolean consume) {
        byte left = (byte) -1;
        if (consume && GameWorld.traceLine(this.posX, this.posY, spare.posX, spare.posY, 6, GameWorld.TF_ALL, GameObject.scratchPair) || mode == 2) {
            Effects.playEffect((short) 0, (byte) 1, 0);
            return;
        }
        if (kind == 2 && gold > 0) {
            if (!GameWorld.hasFlag(2)) {
                gold--;
            }
            left = gold;
        } else if (kind == 3 && stone > 0) {
            if (!GameWorld.hasFlag(2)) {
                stone--;
            }
            left = stone;
        }
        if (left >= 0) {
            Effects.setHudValue(2, kind, left);
            super.spawnProjectile(this.heading, spare.posX, spare.posY, this.kind, kind, false);
            nextAnim = 24;
        }
    }

    /**
     * Per-member tick. Running tick() first on the head sets the pointer, focus handling and
     * wantsAttack before any member acts on them this tick.
     */
    public final void update() {
        boolean leader = this == head;
        if (leader && canBuild) {
            tick();
            GameWorld.addEffect(this, 0);
        }
        // A new animation is switched to and the tick ends there. On the next tick frame already
        // equals nextAnim, so the request is cleared and normal play resumes.
        if (this.nextAnim != -1) {
            if (this.frame != this.nextAnim) {
                this.frame = this.nextAnim;
                setFrameOffset(this.frame, this.heading);
                if (this.frame == 40) {
                    this.cursor.frame = (byte) 24;
                    this.cursor.heading = this.heading;
                    this.cursor.setFrameOffset(this.cursor.frame, this.cursor.heading);
                    return;
                } else if (this.frame == 16) {
                    this.cursor.frame = (byte) 0;
                    this.cursor.heading = this.heading;
                    this.cursor.setFrameOffset(this.cursor.frame, this.cursor.heading);
                    return;
                } else {
                    this.cursor.advanceAnimation();
                    return;
                }
            }
            this.nextAnim = -1;
        }
        advanceAnimation();
        this.cursor.advanceAnimation();
        // Frames 16 and up, and -80 and below, are one-shot animations that hold the member still
        // until animEnded. The death frame -80 keeps pushing out of walls, then switches to -76,
        // sets flag 64 and leaves the update list.
        if (this.frame >= 16 || this.frame <= -80) {
            if (!this.animEnded) {
                if (this.frame == -80) {
                    pushOutOfWall();
                }
                return;
            } else if (this.frame == -80) {
                this.frame = (byte) -76;
                setFrameOffset(this.frame, this.heading);
                this.flags |= 64;
                super.removeFromUpdateList();
                return;
            }
        }
        if (wantsAttack) {
            // In mode 2 only the head shoots; in other modes every member shoots at focus.
            if (mode != 2 || leader) {
                attack(focus);
            }
            cooldown = (byte) 5;
        } else if (cooldown > (byte) 0) {
            cooldown = (byte) (cooldown - 1);
        }
        if (leader) {
            if (Effects.keyPressed(8320, true)) {
                tryUpgrade((byte) 2, true);
            } else if (Effects.keyPressed(2080, true)) {
                tryUpgrade((byte) 3, true);
            }
        }
        // A shot or throw started above ends the turn before any movement.
        if (this.nextAnim != -1) {
            return;
        }
        byte dir = (byte) -1;
        if (this.phase == 1) {
            if (this.prev != null) {
                // The assignment inside the condition runs only when the member is not yet near
                // the target, so dir stays -1 once it arrives.
                if (!isNear(this.prev.posX, this.prev.posY, 16)) {
                    dir = GameWorld.chooseStep(this, this.prev.posX, this.prev.posY, this.prev.nodeA, this.prev.nodeB, true);
                }
            } else if (dragging) {
                // A drag ends within 16 px of the unit with an aim 4 take-down and a new
                // formation.
                if (isNear(selected.posX, selected.posY, 16)) {
                    aim = (byte) 4;
                    dragging = false;
                    mode = (byte) 0;
                    attack(selected);
                    planPath();
                    return;
                } else {
                    dir = GameWorld.chooseStep(this, selected.posX, selected.posY, selected.nodeA, selected.nodeB, true);
                }
            } else if (isNear(anchorX, anchorY, 6) || (dir = GameWorld.chooseStep(this, anchorX, anchorY, anchorTile[0], anchorTile[1], false)) < 0) {
                planPath();
            }
        } else if (this.phase == 2) {
            if (isNear(this.pathPoints[0], this.pathPoints[1], 12) || (dir = GameWorld.chooseStep(this, this.pathPoints[0], this.pathPoints[1], this.pathPoints[2], this.pathPoints[3], true)) < 0) {
                this.phase = (byte) 3;
            }
        } else if (this.phase == 3 && leader && selected != null) {
            // Bit 64 marks a new order: the countdown starts at cooldownTicks and every member
            // gets phase 3 with bit 64 cleared, so the reset happens only once.
            if ((this.flags2 & 64) != 0) {
                cooldownTicks = (short) 10;
                countdown = cooldownTicks;
                setAll(this.flags2 & -65, (byte) 3);
            }
            countdown = (short) (countdown - 1);
            // From 10 the count first goes below zero on the eleventh tick of phase 3.
            if (countdown < 0) {
                if (selected.kind == (short) 7) {
                    if ((this.flags2 & 8) != 0) {
                        // Aims the pointer 96 px beyond the anchor along dirIndex and throws
                        // without the line check.
                        spare.posX = (short) (anchorX + dirX[dirIndex] * 96);
                        spare.posY = (short) (anchorY + dirY[dirIndex] * 96);
                        this.heading = GameWorld.directionBetween(spare.posX - this.posX, spare.posY - this.posY);
                        tryUpgrade((byte) 2, false);
                    } else if ((this.flags2 & 4) != 0) {
                        spare.posX = (short) (anchorX + dirX[dirIndex] * 96);
                        spare.posY = (short) (anchorY + dirY[dirIndex] * 96);
                        this.heading = GameWorld.directionBetween(spare.posX - this.posX, spare.posY - this.posY);
                        tryUpgrade((byte) 3, false);
                    }
                }
                selected.activate(true);
                selected = null;
            } else {
                GameWorld.setEventTimer(countdown, 10);
            }
        }
        // Members face the pointer unless the drag branch below overrides it.
        this.heading = GameWorld.directionBetween(spare.posX - this.posX, spare.posY - this.posY);
        // A step gives 8-way velocity with walk frame 0; no step stops the member on frame 8.
        if (dir >= 0) {
            this.cursor.heading = dir;
            this.cursor.frame = (byte) 8;
            this.velX = dirX8[dir];
            this.velY = dirY8[dir];
            this.frame = (byte) 0;
        } else {
            this.cursor.heading = this.heading;
            this.cursor.frame = (byte) 0;
            this.velY = 0;
            this.velX = 0;
            this.frame = (byte) 8;
        }
        if (dragging && leader) {
            this.heading = GameWorld.directionBetween(selected.posX - this.posX, selected.posY - this.posY);
            // -1 forces setFrameOffset to apply frame 32 while the head drags.
            this.animState = -1;
            setFrameOffset((byte) 32, this.heading);
        } else {
            setFrameOffset(this.frame, this.heading);
        }
        this.cursor.setFrameOffset(this.cursor.frame, this.cursor.heading);
        // The overlay is only moved when the member moved.
        if (this.velX != 0 || this.velY != 0) {
            move(false, true);
            this.cursor.posX = this.posX;
            this.cursor.posY = this.posY;
        }
    }

    /**
     * Moves the pointer from the arrow keys and handles the mode keys; the head calls it once per
     * tick. It decides wantsAttack and the camera target.
     */
    public static final void tick() {
        spare.advanceAnimation();
        if (marker != null) {
            marker.advanceAnimation();
            marker.frame = (byte) (marker.frame + 1);
            if (marker.frame >= -1) {
                marker = null;
            }
        }
        int dx = 0;
        int dy = 0;
        // Each axis moves 5 px plus a speed that grows by 2 per held tick up to ±10. Example:
        // holding right gives 7 px on the first tick and 15 px from the fifth.
        if (Effects.keyPressed(260, false)) {
            dx = -5;
            if (scrollDx > (byte) -10) {
                scrollDx -= 2;
            }
        }
        if (Effects.keyPressed(1032, false)) {
            dx = 5;
            if (scrollDx < (byte) 10) {
                scrollDx += 2;
            }
        }
        if (Effects.keyPressed(65, false)) {
            dy = -5;
            if (scrollDy > (byte) -10) {
                scrollDy -= 2;
            }
        }
        if (Effects.keyPressed(4098, false)) {
            dy = 5;
            if (scrollDy < (byte) 10) {
                scrollDy += 2;
            }
        }
        // Releasing an axis resets its speed; after a slowPointer tick the speeds are kept but not
        // applied.
        if (!slowPointer) {
            if (dx == 0) {
                scrollDx = (byte) 0;
            } else {
                dx += scrollDx;
            }
            if (dy == 0) {
                scrollDy = (byte) 0;
            } else {
                dy += scrollDy;
            }
        } else {
            slowPointer = false;
        }
        // Any pointer movement clears the shot cooldown. In mode 2 an idle pointer sways by one
        // pixel per axis.
        if (dx != 0 || dy != 0) {
            cooldown = (byte) 0;
        } else if (mode == 2) {
            swayX++;
            if (swayX <= 0) {
                dx = -1;
            } else {
                dx = 1;
                if (swayX > 8) {
                    swayX = (short) -8;
                }
            }
            swayY++;
            if (swayY <= 0) {
                dy = -1;
            } else {
                dy = 1;
                if (swayY > 8) {
                    swayY = (short) -8;
                }
            }
        }
        dx += spare.posX;
        dy += spare.posY;
        // A move that would leave the viewport is dropped. A pointer already outside is clamped to
        // 208 px right of viewportLeft and 186 px below viewportTop.
        if (!GameWorld.containsPoint(GameWorld.viewport, dx, dy)) {
            if (!GameWorld.containsPoint(GameWorld.viewport, spare.posX, spare.posY)) {
                if (spare.posX < GameWorld.viewportLeft) {
                    spare.posX = (short) GameWorld.viewportLeft;
                } else if (spare.posX > GameWorld.viewportLeft + 208) {
                    spare.posX = (short) (GameWorld.viewportLeft + 208);
                }
                if (spare.posY < GameWorld.viewportTop) {
                    spare.posY = (short) GameWorld.viewportTop;
                } else if (spare.posY > GameWorld.viewportTop + 186) {
                    spare.posY = (short) (GameWorld.viewportTop + 186);
                }
            }
        } else if (mode != 2 || head.isNear(dx, dy, 350) && !GameWorld.traceLine(head.posX, head.posY, dx, dy, 6, GameWorld.TF_ALL, GameObject.scratchPair)) {
            spare.posX = (short) dx;
            spare.posY = (short) dy;
        }
        boolean overUnit = focus != null && focus.kind == (short) 1;
        wantsAttack = false;
        switch (mode) {
            case (byte) 0:
                updateCursor(focus, false, (byte) 6);
                if (Effects.keyPressed(16, true)) {
                    if (GameWorld.alarmRaised) {
                        Effects.playEffect((short) 0, (byte) 1, 0);
                        break;
                    }
                    spare.frame = (byte) 9;
                    mode = (byte) 1;
                    break;
                } else if (Effects.keyPressed(16384, true)) {
                    spare.frame = (byte) 11;
                    mode = (byte) 2;
                    GameWorld.setEventTimer(1, 6);
                    swayX = (short) 0;
                    swayY = (short) -4;
                    head.speed = (short) (head.speed + 200);
                    break;
                } else if (Effects.keyPressed(262656, false)) {
                    if (overUnit) {
                        wantsAttack = true;
                        break;
                    }
                    Effects.keyPressed(262656, true);
                    interact();
                    break;
                }
                break;
            case (byte) 1:
                // Mode 1 always uses the take-down aim, which also gives tryPlace a ring to create
                // the marker.
                aim = (byte) 4;
                updateCursor(focus, false, (byte) 9);
                if (!GameWorld.autoPlay && (Effects.keyPressed(16, true) || GameWorld.alarmRaised)) {
                    mode = (byte) 0;
                    dragging = false;
                    break;
                } else if (GameWorld.autoPlay && Effects.keyPressed(16384, true)) {
                    spare.frame = (byte) 11;
                    mode = (byte) 2;
                    GameWorld.setEventTimer(1, 6);
                    swayX = (short) 0;
                    swayY = (short) -4;
                    head.speed = (short) (head.speed + 200);
                } else if (overUnit) {
                    spare.frame = (byte) 12;
                    if (Effects.keyPressed(262656, true) && tryPlace(1, focus, focus.posX, focus.posY)) {
                        selected = focus;
                        dragging = true;
                    }
                } else if (Effects.keyPressed(262656, true)) {
                    interact();
                }
                // A drag ends when the selected unit is gone, dead or not kind 1. Otherwise the
                // marker follows it, and -3 keeps it from running out.
                if (dragging) {
                    if (selected == null || !selected.isAlive() || selected.kind != (short) 1) {
                        dragging = false;
                        mode = (byte) 0;
                        break;
                    }
                    marker.posX = selected.posX;
                    marker.posY = selected.posY;
                    marker.frame = (byte) -3;
                    break;
                }
                break;
            case (byte) 2:
                spare.frame = (byte) 11;
                // Leaving mode 2 snaps the pointer and camera back to the head and undoes the +200
                // damage boost.
                if (Effects.keyPressed(16384, true)) {
                    spare.posX = head.posX;
                    spare.posY = head.posY;
                    GameWorld.setScrollTarget(spare.posX, spare.posY, 1, 2);
                    GameWorld.updateCamera();
                    Effects.cameraJumped = true;
                    GameWorld.setEventTimer(0, 6);
                    head.speed = (short) (head.speed - 200);
                    if (GameWorld.autoPlay) {
                        mode = (byte) 1;
                        spare.frame = (byte) 9;
                        break;
                    } else {
                        spare.frame = (byte) 6;
                        mode = (byte) 0;
                        break;
                    }
                } else if (overUnit) {
                    updateCursor(focus, false, (byte) 11);
                    if (Effects.keyPressed(262656, false)) {
                        wantsAttack = true;
                        break;
                    }
                }
                break;
        }
        // setFrame runs only when the chosen frame differs from the current one.
        if (spare.frame != spare.animState) {
            spare.setFrame(spare.frame);
        }
        // Mode 2 follows the pointer. Otherwise, once the last scroll has finished, the camera
        // aims midway between head and pointer, with its y capped at head.posY - 35 + PIVOT_Y.
        if (mode == 2) {
            GameWorld.setScrollTarget(spare.posX, spare.posY, 1, 2);
        } else if (GameWorld.scrollFinished) {
            dx = ((head.posY + spare.posY) >> 1) - GameWorld.PIVOT_Y + 35;
            if (head.posY > dx) {
                GameWorld.setScrollTarget((head.posX + spare.posX) >> 1, (head.posY + spare.posY) >> 1, 3, 2);
            } else {
                GameWorld.setScrollTarget((head.posX + spare.posX) >> 1, head.posY - 35 + GameWorld.PIVOT_Y, 3, 2);
            }
        }
    }

}
