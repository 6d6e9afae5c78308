/** Drives the game as the engine does: level 0 loaded by loadLevel, keys in the engine's key state, ticks. */
abstract class Play {
	/**
	 * These match Effects.keyBit: NUM1, NUM3, NUM7, NUM0 and the left soft key sit at KEY_CODES
	 * indexes 0, 1, 3, 10 and 12, plus four.
	 */
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, NUM1 = 16, NUM3 = 32, NUM7 = 128, NUM0 = 1 << 14;
	static final int LEFT_SOFT = 1 << 16, FIRE = 1 << 18;

	/** Level 0 ids: the stages, the squad, zones, doors, items and soldiers. */
	static final int MAIN_STAGE = 1, LEADER = 3, WAITING = 5, RECRUIT_ZONE = 6, GOLD_ZONE = 8, GOLD = 9;
	static final int DOOR = 10, LOCKED_DOOR = 11, HOSTAGE = 12, HOSTAGE2 = 13, CHARGE = 14;
	static final int PATROL = 15, TURNER = 16, GUARD = 17, RUNNER = 19, CALLED = 20, SNIPER = 21, BOMBER = 22, ARMOURED = 23, CHECKPOINT = 25, EXIT = 26;

	/** Starts level 0 as the first start does; the briefing shows. */
	static void start() throws Exception {
		Effects.keyState = 0;
		// The data files load once per run; each start still reloads the level.
		if (GameObject.frameTable == null) {
			Effects.loadData();
		}
		Effects.loadLevel(false, false);
		tick(3);
	}

	/** Starts level 0, goes past the briefing and sends away every soldier but those kept. */
	static void play(final int... keep) throws Exception {
		start();
		press(FIRE);
		tick(12);
		// Ids 15 to 24 are level 0's soldiers. Message 2 sends each away unless kept.
		for (int id = PATROL; id <= 24; id++) {
			boolean kept = false;
			for (int i = 0; i < keep.length; i++) {
				kept |= keep[i] == id;
			}
			if (!kept) {
				obj(id).handleMessage(2, -1, -1);
			}
		}
	}

	static void tick(final int count) throws Exception {
		for (int i = 0; i < count; i++) {
			Effects.tick();
		}
	}

	/** A tap: the keys go down and up within one tick. */
	static void press(final int keys) throws Exception {
		// Both down and released before the tick, as a real tap within one frame, so exactly one
		// update sees it.
		Effects.keyState |= keys;
		Effects.keysReleased |= keys;
		Effects.tick();
	}

	/** Puts the pointer on a world point and lets the world see it there. */
	static void point(final int x, final int y) throws Exception {
		// The pointer is PlayerUnit.spare; the tick lets the world react to its new place.
		PlayerUnit.spare.posX = (short) x;
		PlayerUnit.spare.posY = (short) y;
		tick(1);
	}

	/** FIRE with the pointer on a world point, then ticks. */
	static void order(final int x, final int y, final int ticks) throws Exception {
		point(x, y);
		press(FIRE);
		tick(ticks);
	}

	static GameObject obj(final int id) {
		return GameWorld.sprites[id];
	}

	static boolean leaderNear(final int x, final int y, final int distance) {
		return PlayerUnit.head.isNear(x, y, distance);
	}

	/** Opens the first door through its menu. */
	static void openDoor() throws Exception {
		order(184, 96, 1);
		press(UP);
		tick(70);
	}

	/** Opens the first door and walks into the hall towards the charge. */
	static void toCharge() throws Exception {
		openDoor();
		order(240, 100, 40);
		order(320, 90, 40);
	}

	/** Opens the first door and walks through the hall to the west side of the locked door. */
	static void toLockedDoor() throws Exception {
		openDoor();
		order(240, 100, 40);
		order(330, 120, 40);
		order(400, 190, 40);
		order(420, 290, 40);
	}

	/** Walks to the locked door, unlocks it with message 3 and opens it through its menu. */
	static void throughLockedDoor() throws Exception {
		toLockedDoor();
		obj(LOCKED_DOOR).handleMessage(3, -1, -1);
		order(456, 296, 1);
		press(UP);
		tick(60);
	}

	/** True if the object is on the map: in its cell's list. */
	static boolean inCell(final GameObject target) {
		for (GameObject o = GameWorld.cells[target.tileY][target.tileX]; o != null; o = o.nextInCell) {
			if (o == target) {
				return true;
			}
		}
		return false;
	}

	/** Ticks until the state is reached, at most limit ticks; false if it never came. */
	static boolean tickUntilState(final int state, final int limit) throws Exception {
		for (int i = 0; i < limit && GameWorld.state != state; i++) {
			Effects.tick();
		}
		return GameWorld.state == state;
	}
}
