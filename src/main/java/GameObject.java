import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A single map object: unit, item, switch, projectile or effect. */
public class GameObject {
	/** X deltas for the eight headings, followed by a zero entry. */
	public static final byte[] dirX;

	/** Y deltas for the eight headings, followed by a zero entry. */
	public static final byte[] dirY;

	/** Shared result buffer returned by getBounds(). */
	static short[] hitBox;

	/** Script id of this object; -1 for clones. */
	short linkId;

	/** Object type; selects the per-type behaviour. */
	short kind;

	/** Current X coordinate in pixels. */
	short posX;

	/** Current Y coordinate in pixels. */
	short posY;

	/** State bit flags. */
	short flags;

	/** Sprite set (visual appearance) selector index. */
	byte spriteSet;

	/** Current animation state index within the sprite set. */
	byte animState;

	/** Frame index inside the active animation sequence. */
	byte frameIndex;

	/** True once the active animation sequence has completed a loop. */
	boolean animEnded;

	/** Frame currently shown, taken from frameTable. */
	byte frameId;

	/** Base animation state that the per-kind logic picks; a heading is added to it. */
	byte frame;

	/** Owning cell row (Y index into GameWorld.cells). */
	byte tileY;

	/** Owning cell column (X index into GameWorld.cells). */
	byte tileX;

	/** First graph node that holds the current position (GameWorld.nodesAt). */
	byte nodeA;

	/** Second graph node that holds the current position, or -1. */
	byte nodeB;

	/** Attribute slot table (meaning depends on kind). */
	short[] attributes;

	/** Collision box (left, top, right, bottom). */
	short[] bounds;

	/** Movement direction (0..7). */
	byte heading;

	/** Movement velocity along X axis. */
	byte velX;

	/** Movement velocity along Y axis. */
	byte velY;

	/** Linked-list next object in the cell bucket. */
	GameObject nextInCell;

	/** Linked-list previous object in the cell bucket. */
	GameObject prevInCell;

	/** Sub-state counter used by per-kind logic. */
	byte phase;

	/** Action animation to show next (hit, shot, throw, death); -1 none. */
	byte nextAnim;

	/** Direction offset tables for the eight headings. */
	static final byte[] dirXSmall;
	static final byte[] dirXAlt;
	static final byte[] dirX8;
	static final byte[] dirYSmall;
	static final byte[] dirYAlt;
	static final byte[] dirY8;

	/** Scratch X offset used by push helpers and move(). */
	static int deltaX;

	/** Scratch Y offset used by push helpers and move(). */
	static int deltaY;

	/** Shared scratch value. */
	static int tempValue;

	/** On-screen frame table: [spriteSet][animState][frameNumber]. */
	static byte[][][] frameTable;

	static byte[][][] animTable;

	static int[] scratchPair;

	/** Shared byte scratch value and loop counter. */
	static byte loopIndex;

	/** Scratch step along X. */
	static int stepX;

	/** Scratch step along Y. */
	static int stepY;

	/** Number of type-1 objects initialized. */
	public static int enemyCount;

	/** Hostages (kind 3) currently linked into cells. */
	public static Vector hostageList = new Vector(3);

	/** Number of hostages still to free. */
	public static int hostageCount = 0;

	/** Number of charges (kind 5) still to sabotage. */
	public static int chargeCount = 0;

	/** Number of units recruited into the squad (kind 0 with a negative slot). */
	public static int recruitCount;

	static int[] indexTable;

	static byte[][] byteRows;

	/** Deactivated objects that are still counting down before removal. */
	public static Vector collectedItems;

	static {
		enemyCount = 0;
		recruitCount = 0;
		collectedItems = new Vector(5);
		dirX8 = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
		dirY8 = new byte[]{-4, -3, 0, 3, 4, 3, 0, -3};
		dirXSmall = new byte[]{0, 2, 2, 2, 0, -2, -2, -2};
		dirYSmall = new byte[]{-2, -2, 0, 2, 2, 2, 0, -2};
		dirXAlt = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
		dirYAlt = new byte[]{-4, -3, 0, 3, 4, 3, 0, -3};
		scratchPair = new int[2];
		dirX = new byte[]{0, 1, 1, 1, 0, -1, -1, -1, 0};
		dirY = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1, 0};
		hitBox = new short[4];
	}

	/** Pushes the object up to distance pixels along a heading, stopping at walls. */
	final void push(final int direction, int distance) {
		if (!this.isAlive()) {
			return;
		}
		if (this.kind != 3 && this.kind != 0 && this.kind != 1) {
			return;
		}
		// diagonal pushes are shortened by a quarter
		if ((direction & 1) == 1) {
			// A diagonal push moves the full distance on both axes, so it is cut first: a distance
			// of 16 becomes 12.
			distance -= distance >> 2;
		}
		// Clears this object's own bit 8 mark so the wall test below (mask 63) does not stop on
		// it.
		GameWorld.fillTileBits(this.posX, this.posY, this.posX, this.posY, 8, true);
		if (dirX[direction] > 0) {
			stepX = (byte) distance;
		} else if (dirX[direction] < 0) {
			stepX = (byte) -distance;
		} else {
			stepX = 0;
		}
		if (dirY[direction] > 0) {
			stepY = (byte) distance;
		} else if (dirY[direction] < 0) {
			stepY = (byte) -distance;
		} else {
			stepY = 0;
		}
		final int shift = GameWorld.tileShift;
		// Each sub-step stays under one tile so no wall tile is skipped. With a shift of 4 and
		// stepX 40, that is 3 steps of 13; integer division drops the remainder.
		final int steps = Math.max(Math.abs(stepX) >> shift, Math.abs(stepY) >> shift) + 1;
		final int stepDX = stepX / steps;
		final int stepDY = stepY / steps;
		for (int step = 0; step < steps; step++) {
			this.posX += stepDX;
			this.posY += stepDY;
			// A tile value above 1 blocks: the last sub-step is undone and the push ends there.
			if (GameWorld.tileAt(this.posX, this.posY, true, 63) > 1) {
				this.posX -= stepDX;
				this.posY -= stepDY;
				break;
			}
		}
		if (this.kind == 1) {
			GameWorld.fillTileBits(this.posX, this.posY, this.posX, this.posY, 8, false);
		}
		this.updateCell();
	}

	/** Adds this object to the update list for its kind. */
	public void addToUpdateList() {
		// Bit 8 records list membership; initialize() re-adds objects that carry it.
		this.flags |= 8;
		Vector targetList = null;
		if (this.kind == 2) {
			targetList = GameWorld.forwardSprites;
		} else if (this.kind == 10) {
			targetList = GameWorld.spawnList;
		} else {
			targetList = GameWorld.activeSprites;
		}

		if (targetList != null && !targetList.contains(this)) {
			targetList.addElement(this);
		}
	}

	/** Places the object in the cell bucket matching its tileX/tileY. */
	public final void insertIntoCell() {
		GameObject cursor = GameWorld.cells[this.tileY][this.tileX];

		// Only an unlinked object is inserted. An object alone in a bucket has both links null, so
		// the head comparison stops a second insert.
		if (this.nextInCell == null && this.prevInCell == null && this != cursor) {
			this.nextInCell = cursor;
			this.prevInCell = null;
			if (cursor != null) {
				cursor.prevInCell = this;
			}

			GameWorld.cells[this.tileY][this.tileX] = this;
		}

		// Runs even when the object was already linked; the contains check keeps the list free of
		// duplicates.
		if (this.kind == 3 && !hostageList.contains(this)) {
			hostageList.addElement(this);
		}
	}

	/** True when the object is active: type 7 or both 0x410 flag bits set, and phase 0. */
	public boolean isAlive() {
		// 0x410 needs both the 0x400 and 0x10 bits; kind 7 skips the flag test but still needs
		// phase 0.
		if (this.kind != 7 && (this.flags & 0x410) != 0x410) {
			return false;
		} else if (this.phase == 0) {
			return true;
		} else {
			return false;
		}
	}

	/** Applies a hit; the low byte of value is the damage. */
	public void takeDamage(final GameObject other, final int value) {
		if (!GameWorld.hasFlag(1)) {
			tempValue = value;
			// Only the low byte is damage, doubled: value 0x40A gives 20. The high bits stay in
			// tempValue for the 1024/3072 tests.
			final int damage = (value & 255) << 1;
			if (this.kind == 3) {
				if (this.attributes[8] > 0) {
					if ((tempValue & 3072) == 0) {
						GameWorld.addPathPoint(this.posX, (short)(this.posY - 16));
					}

					this.attributes[8] -= damage;
					if (this.attributes[8] <= 0) {
						// A freed hostage (phase 1) is reset to phase 0 first, because activate()
						// returns early on a non-zero outcome. The -4 and the statistics decrement
						// undo what activate(true) added.
						if (this.phase == 1) {
							this.phase = 0;
							--GameWorld.statistics[8];
							this.animState -= 4;
						}

						this.activate(false);
					}
				}
			} else if (this.kind == 5 && this.attributes[8] > 0) {
				// A hit without bit 1024 sets the charge to -1 at once; a hit with the bit leaves
				// it unchanged.
				if ((tempValue & 1024) != 1024) {
					this.attributes[8] = -1;
				}

				if (this.attributes[8] <= 0) {
					this.activate(false);
				}
			}
		}
	}

	/** Reacts to a message from a linked object and passes it on to this object's own link. */
	public void handleMessage(int intent, final int value, final int type) {
		switch (intent) {
		case 1:
			if (this.kind == 0) {
				this.activate(true);
			} else {
				this.addToUpdateList();
				this.insertIntoCell();
			}
			break;
		case 2:
		case 8:
			this.removeFromUpdateList();
			this.removeFromCell();
			// Intent 8 is forwarded onward as intent 2.
			intent = 2;
			if (this.kind == 2) {
				this.sendMessage(1, this.linkId);
			}
			break;
		case 3:
			this.flags |= 0x10;
			break;
		case 4:
			GameWorld.pushRoute(this.posX, this.posY, 2);
			break;
		case 5:
			this.activate(true);
			break;
		default:
			break;
		}

		// Intent 3 only sets a flag here and is never forwarded.
		if (intent != 3) {
			sendMessage(intent, value);
		}

	}


	/**
	 * Moves the object away from walls found one and two steps away in the four
	 * straight directions.
	 */
	final void pushOutOfWall() {
		deltaX = 0;
		deltaY = 0;
		loopIndex = 0;
		// Indices 0, 2, 4 and 6 are the four straight headings. A wall at 8 px or 16 px adds 2 px
		// each, so walls at both above give deltaY -4 and posY moves down 4.
		while (loopIndex < 7) {
			stepX = dirX[loopIndex] * 8;
			stepY = dirY[loopIndex] * 8;
			if (GameWorld.tileAt(this.posX + stepX, this.posY + stepY, true, 63) > 1) {
				deltaX += dirX[loopIndex] + dirX[loopIndex];
				deltaY += dirY[loopIndex] + dirY[loopIndex];
			}
			if (GameWorld.tileAt(this.posX + stepX + stepX, this.posY + stepY + stepY, true, 63) > 1) {
				deltaX += dirX[loopIndex] + dirX[loopIndex];
				deltaY += dirY[loopIndex] + dirY[loopIndex];
			}
			loopIndex += 2;
		}
		this.posX -= deltaX;
		this.posY -= deltaY;
		this.updateCell();
	}

	/** Creates an initialized copy of this object at the given position. */
	public final GameObject cloneAt(final short spawnX, final short spawnY, final int newFlags, final byte newAnimState) {
		GameObject clone = new GameObject();
		// A clone has no script id, so no script message is addressed to it.
		clone.linkId = -1;
		clone.kind = this.kind;
		clone.flags |= newFlags;
		clone.spriteSet = this.spriteSet;
		clone.animState = this.animState;
		clone.setFrame(newAnimState);
		clone.heading = this.heading;
		clone.posX = spawnX;
		clone.posY = spawnY;
		clone.velX = this.velX;
		clone.velY = this.velY;
		final int length;
		// Copied because initialize() writes attributes[0] and must not change the template.
		if ((length = this.attributes.length) > 0) {
			clone.attributes = new short[length];
			System.arraycopy(this.attributes, 0, clone.attributes, 0, length);
		}
		// Copied because initialize() shifts bounds to absolute coordinates, which would otherwise
		// move the template's box too.
		clone.bounds = new short[4];
		System.arraycopy(this.bounds, 0, clone.bounds, 0, 4);
		clone.initialize();
		return clone;
	}

	public void paint(final Graphics g) {
		if (this.kind == 15 && this.animState == 0) {
			// Grows from 0 toward 50 across the animation: frame 5 of 10 gives 25, drawn as a 50
			// px wide indicator centred on the object.
			tempValue = this.frameIndex * 50 / GameObject.frameTable[this.spriteSet][this.animState].length;
			if (tempValue > 0) {
				Effects.drawIndicator(g, this.posX - GameWorld.viewportLeft - tempValue, this.posY - GameWorld.viewportTop - tempValue, tempValue << 1, 1);
			}
		}

		Effects.drawSprite(g, this);
		if (this.kind == 3 && this.phase == 0) {
			tempValue = this.attributes[10];
			if (tempValue >= 0) {
				Effects.drawIndicator(g, this.posX, this.posY - 33, tempValue, 0);
			}
		}

	}

	/** Returns the absolute collision box. */
	public final short[] getBounds() {
		// With bit 32 clear the bounds were made absolute in initialize(). Otherwise the shared
		// hitBox is filled, and its contents last only until the next call.
		if ((this.flags & 32) == 0) {
			return this.bounds;
		} else {
			hitBox[0] = hitBox[2] = this.posX;
			hitBox[1] = hitBox[3] = this.posY;
			if (kind == 1) {
				hitBox[0] -= 10;
				hitBox[2] += 10;
				hitBox[1] -= 40;
			} else {
				hitBox[0] += this.bounds[0];
				hitBox[2] += this.bounds[2];
				hitBox[1] += this.bounds[1];
				hitBox[3] += this.bounds[3];
			}
			return hitBox;
		}
	}

	/** Adds step direction to byte direction and wraps inside an 8 range mask. */
	public static final byte wrapDirection(final byte direction, final int step) {
		// Adding 56 keeps the sum non-negative before masking, for steps down to -56: heading 1
		// with step -2 gives 55 & 7 = 7.
		return (byte)(direction + step + 7 * 8 & 7);
	}

	public void initialize() {
		this.nextAnim = -1;

		this.setFrame(this.animState);

		final byte[] nodes = GameWorld.nodesAt(this.posX, this.posY, -1, -1);
		this.nodeA = nodes[0];
		this.nodeB = nodes[1];

		if ((this.flags & 0x400) != 0) {
			this.phase = 0;
		}

		if ((this.flags & 8) != 0) {
			this.addToUpdateList();
		}

		this.tileY = (byte)(this.posY / GameWorld.CELL_SIZE);
		this.tileX = (byte)(this.posX / GameWorld.CELL_SIZE);

		if ((this.flags & 0x200) != 0) {
			this.insertIntoCell();
		}

		// Converts bounds to absolute once; calling initialize() again would shift them a second
		// time.
		if ((this.flags & 32) == 0) {
			this.bounds[0] += this.posX;
			this.bounds[2] += this.posX;
			this.bounds[1] += this.posY;
			this.bounds[3] += this.posY;
		}

		if (this.kind == 7) {
			this.flags |= 0x40;
			final short[] box = this.getBounds();
			GameWorld.fillTileBits(box[0], box[1], box[2], box[3], 16, false);
		} else if (this.kind != 2) {
			if (this.kind == 3) {
				++hostageCount;
			} else if (this.kind == 5) {
				++chargeCount;
			} else if (this.kind == 1) {
				++enemyCount;
			}
		}

		// Starts the removal countdown used by update(): from -127 up to 127 takes 254 updates
		// after the outcome is set.
		this.attributes[0] = -127;
	}

	/** Returns the phase (0 open, 1 done, -1 failed); a fallen unit has failed, a fallen soldier is done. */
	public final int getOutcome() {
		byte outcome = 0;
		if (this.kind == 0) {
			if (!this.isAlive()) {
				outcome = -1;
			}
		} else if (this.kind == 1) {
			if (!this.isAlive()) {
				outcome = 1;
			}
		} else {
			outcome = this.phase;
		}

		return outcome;
	}

	/** Returns true when the object lies within range of the given point on both axes. */
	public final boolean isNear(final int x, final int y, final int range) {
		if ((this.posX > x ? this.posX - x : x - this.posX) > range) {
			return false;
		} else if ((this.posY > y ? this.posY - y : y - this.posY) > range) {
			return false;
		} else {
			return true;
		}
	}

	/** Removes the object from the per-kind update list. */
	public void removeFromUpdateList() {
		this.flags &= ~8;
		if (this.kind == 2) {
			GameWorld.forwardSprites.removeElement(this);
			return;
		} else if (this.kind == 10) {
			GameWorld.spawnList.removeElement(this);
			return;
		} else {
			GameWorld.activeSprites.removeElement(this);
			return;
		}
	}

	/** Detaches the object from the current cell bucket linked list. */
	public final void removeFromCell() {
		final GameObject prev = this.prevInCell;
		final GameObject next = this.nextInCell;
		this.prevInCell = null;
		this.nextInCell = null;
		if (next != null) {
			next.prevInCell = prev;
		}

		if (prev != null) {
			prev.nextInCell = next;
		} else if (this == GameWorld.cells[this.tileY][this.tileX]) {
			GameWorld.cells[this.tileY][this.tileX] = next;
		}

		if (this.kind == 3) {
			hostageList.removeElement(this);
		}
	}

	/** Sets the animation state from a base and an offset; a base with the top bit set halves the offset. */
	public final void setFrameOffset(final byte baseAnimState, final byte relativeAnimState) {
		final byte lastFrame = this.animState;
		// A base of 0x85 with offset 6 gives 5 + 3 = 8.
		if ((baseAnimState & 128) != 0) {
			this.animState = (byte)((baseAnimState & 127) + (relativeAnimState >> 1));
		} else {
			this.animState = (byte)(baseAnimState + relativeAnimState);
		}

		if (lastFrame != this.animState) {
			this.setFrame(this.animState);
		}
	}

	/** Sets the active animation state (sequence index) on this object. */
	public final void setFrame(final byte frame) {
		// Tests the current animState, not the new one, so a negative state blocks every change.
		if (this.animState < 0) {
			return;
		}

		this.animEnded = false;
		this.animState = frame;
		this.frameIndex = 0;
		this.frameId = frameTable[this.spriteSet][this.animState][this.frameIndex];
	}

	/** Switches the object on (state true) or off, with the per-kind side effects. */
	public final void activate(final boolean state) {
		// Once the outcome is non-zero the object is not switched again.
		if (this.getOutcome() != 0) {
			return;
		}

		GameWorld.outcomeChanged = true;
		switch (this.kind) {
		case 0:
			if (((PlayerUnit)this).slot < 0) {
				++recruitCount;
				this.flags &= ~0x400;
				this.addToUpdateList();
				this.insertIntoCell();
				// slot is negative here: slot -1 plays effect 16.
				Effects.playEffect((short)(18 + ((PlayerUnit)this).slot - 1), (byte)4, 0);
				return;
			}
			break;
		case 3:
			if (!collectedItems.contains(this)) {
				collectedItems.addElement(this);
			}

			// Decremented before the effect is chosen, so freeing the last hostage plays effect
			// 28.
			--hostageCount;
			if (state) {
				this.phase = 1;
				this.animState += 4;
				this.sendMessage(1, this.linkId);
				this.sendMessage(3, this.linkId);
				this.sendMessage(9, this.linkId);
				++GameWorld.statistics[8];
				if (hostageCount > 0) {
					Effects.playEffect((short)12, (byte)4, 0);
				} else {
					Effects.playEffect((short)28, (byte)4, 0);
				}
			} else {
				this.phase = -1;
				this.pushOutOfWall();
				this.pushOutOfWall();
				// Keeps the group of four and picks death state 8 or 9 within it: animState 7
				// becomes 4 + 9 = 13.
				loopIndex = this.animState;
				if (this.animState >= 8) {
					loopIndex += 2;
				}

				loopIndex &= 3;
				this.animState -= loopIndex;
				loopIndex >>= 1;
				this.animState += (byte)(8 + loopIndex);
				// With no indicator id, a death outside the viewport pushes a route point to it.
				if (this.attributes[10] < 0) {
					if (!GameWorld.containsPoint(GameWorld.viewport, this.posX, this.posY)) {
						GameWorld.pushRoute(this.posX, this.posY, 5);
					}
				} else {
					GameWorld.spawnedSprites.attributes[6] = this.linkId;
				}
			}

			hostageList.removeElement(this);
			this.addToUpdateList();
			break;
		case 5:
			collectedItems.addElement(this);
			--chargeCount;
			if (state) {
				this.phase = 1;
				this.animState = 1;
				this.sendMessage(1, this.linkId);
				this.sendMessage(3, this.linkId);
				this.sendMessage(9, this.linkId);
				if (chargeCount > 0) {
					Effects.playEffect((short)13, (byte)4, 0);
				} else {
					Effects.playEffect((short)27, (byte)4, 0);
				}
				break;
			} else {
				GameWorld.spawnedSprites.attributes[6] = this.linkId;
				this.animState = 1;
				this.phase = -1;
				this.removeFromCell();
				this.spawnProjectile(this.heading, this.posX, this.posY, this.kind, (byte)2, true);
			}
			break;
		case 7:
			// Switches use phase as their open state, so activate(false) returns them to 0 and
			// allows switching again.
			this.phase = (byte)(state ? 1 : 0);
			this.removeFromCell();
			if (state) {
				this.sendMessage(1, this.linkId);
				this.sendMessage(2, this.linkId);
				this.sendMessage(8, this.linkId);
				this.sendMessage(9, this.linkId);
				this.sendMessage(4, this.linkId);
				this.sendMessage(3, this.linkId);
				Effects.playEffect((short)3, (byte)1, 0);
			}

			tempValue = this.attributes[10];
			if (tempValue >= 0) {
				GameWorld.setEdgeEnabled(tempValue, state);
			}

			this.animState += (byte)(state ? 1 : -1);
			short[] box;
			// Opening clears wall bit 16 over the box; closing sets it again.
			GameWorld.fillTileBits((box = this.getBounds())[0], box[1], box[2], box[3], 16, state);
			break;
		case 11:
			this.phase = 1;
			break;
		case 22:
			this.removeFromCell();
			this.removeFromUpdateList();
			this.phase = 1;
			Effects.playEffect((short)14, (byte)4, 0);
			if (GameWorld.autoPlay) {
				PlayerUnit.gold += 4;
			} else {
				PlayerUnit.gold += 2;
			}

			// Gold is capped at 9.
			if (PlayerUnit.gold > 9) {
				PlayerUnit.gold = 9;
			}

			Effects.setHudValue(2, 2, PlayerUnit.gold);
			break;
		case 24:
			this.flags &= ~0x10;
			GameWorld.saveSnapshot(this.linkId);
			Effects.playEffect((short)15, (byte)4, 0);
			this.removeFromUpdateList();
			break;
		default:
			break;
		}

	}

	/** Spawns a projectile from a template; it either stays in place or flies toward (targetX, targetY). */
	public final GameObject spawnProjectile(final byte direction, final short targetX, final short targetY, final short sparedKind, final byte poolIndex, final boolean inPlace) {
		GameObject projectile;
		if (inPlace) {
			(projectile = GameWorld.spritePool[poolIndex].cloneAt(this.posX, this.posY, 520, (byte)1)).phase = -1;
		} else {
			projectile = GameWorld.spritePool[poolIndex].cloneAt(this.posX, (short)(this.posY - 28), 520, (byte)1);
			byte side;
			// side is perpendicular to the heading, two steps away, and gives the sideways curve.
			if (direction <= 4 && direction != 0) {
				side = wrapDirection(direction, -2);
			} else {
				side = wrapDirection(direction, 2);
			}

			// phase is the flight time in updates: 8 beyond 80 px on either axis, else 6. A target
			// 96 px right with phase 8 gives 12 per update before the sideways part.
			if (!this.isNear(targetX, targetY, 80)) {
				projectile.phase = 8;
			} else {
				projectile.phase = 6;
			}

			projectile.velX = (byte)((targetX - projectile.posX) / projectile.phase + (dirX[side] << 2));
			projectile.velY = (byte)((targetY - projectile.posY) / projectile.phase + (dirY[side] << 2));
			projectile.heading = direction;
		}

		projectile.attributes[6] = sparedKind;
		return projectile;
	}

	/** Forwards a message to the linked object, if one is defined. */
	public final void sendMessage(final int intent, final int origin) {
		final short linked;
		// attributes[intent] holds the linked sprite index. A negative index or a link back to the
		// origin is not sent, which stops messages bouncing between two objects.
		if ((linked = this.attributes[intent]) >= 0 && origin != linked) {
			GameWorld.sprites[linked].handleMessage(intent, origin, this.linkId);
			if (intent == 1) {
				// An intent 1 link fires once and is then cleared.
				this.attributes[1] = -1;
			}
		}

	}

	public void update() {
		this.advanceAnimation();
		switch (this.kind) {
		case 3:
		case 5:
			if (this.getOutcome() != 0) {
				if (this.attributes[0] > 126) {
					this.removeFromUpdateList();
					collectedItems.removeElement(this);
				} else {
					++this.attributes[0];
				}

				return;
			}
			break;
		case 7:
			if (this.animEnded) {
				this.removeFromUpdateList();
				return;
			}
			break;
		case 15:
			if (this.animState == 0) {
				if (this.animEnded) {
					this.removeFromCell();
					// The short keeps only bit 15 of this mask.
					this.flags |= 0xffff8000;
					GameWorld.setEventTimer(0, 2);
					GameWorld.setEventTimer(1, 7);
				}

				return;
			} else if (--this.phase < 0) {
				if (GameWorld.pendingBlast == null) {
					Effects.playEffect((short)4, (byte)1, 0);
					this.setFrame((byte)0);
					GameWorld.pendingBlast = this;
					if (this.attributes[1] == 3) {
						this.removeFromCell();
						GameWorld.setEventTimer(1, 2);
					}
				}

				return;
			} else {
				byte side;
				if (this.heading <= 4 && this.heading != 0) {
					side = wrapDirection(this.heading, -2);
				} else {
					side = wrapDirection(this.heading, 2);
				}

				// The sideways velocity shrinks each update, bending the path toward the target.
				this.velX -= dirX[side];
				this.velY -= dirY[side];
				if (this.velX == 0 && this.velY == 0) {
					break;
				}

				this.posX += this.velX;
				this.posY += this.velY;
				this.updateCell();
			}
			break;
		case 16:
			this.flags |= 0xffff8000;
			return;
		default:
			break;
		}

	}

	/** Steps to the next frame of the current animation, wrapping at its end, and refreshes frameId. */
	public final void advanceAnimation() {
		// The increment comes before the lookup, so frame 0 shows again only after a wrap or
		// setFrame().
		++this.frameIndex;
		final byte[] frames = frameTable[this.spriteSet][this.animState];
		if (this.frameIndex >= frames.length) {
			this.frameIndex = 0;
			this.animEnded = true;
		}
		this.frameId = frames[this.frameIndex];
	}

	/** Refreshes the cell bucket membership after the object moved. */
	public final void updateCell() {
		byte nx = this.tileX;
		byte ny = this.tileY;
		// At most one cell per axis per call; a larger jump is followed over later calls.
		if (this.posX < GameWorld.cellX[this.tileX]) {
			--nx;
		} else if (this.posX > GameWorld.cellX[this.tileX] + GameWorld.CELL_SIZE) {
			++nx;
		}

		if (this.posY < GameWorld.cellY[this.tileY]) {
			--ny;
		} else if (this.posY > GameWorld.cellY[this.tileY] + GameWorld.CELL_SIZE) {
			++ny;
		}

		if (nx != this.tileX || ny != this.tileY) {
			this.removeFromCell();
			this.tileX = nx;
			this.tileY = ny;
			this.insertIntoCell();
		}

	}

	/**
	 * Moves the object by velX/velY, optionally sliding along walls.
	 */
	public final void move(final boolean haveDynamicWalls, final boolean fixBorderBias) {
		int tiles = GameWorld.TF_ALL;
		if (haveDynamicWalls) {
			// Own bit 8 mark is cleared during the move and set again at the new position below.
			GameWorld.fillTileBits(this.posX, this.posY, this.posX, this.posY, 8, true);
			tiles = 63;
		}

		if (fixBorderBias) {
			// Axes are tested separately so the object slides along a wall; tile values below 6
			// pass.
			if (GameWorld.tileAt(this.posX + this.velX, this.posY, true, tiles) < 6) {
				this.posX += this.velX;
			}

			if (GameWorld.tileAt(this.posX, this.posY + this.velY, true, tiles) < 6) {
				this.posY += this.velY;
			}

			// Keeps 5 px clear of a blocking tile on the near side: with tileSize 16, posX 34 and
			// a wall at 29, posX becomes 37.
			tempValue = GameWorld.tileSize >> 1;
			deltaX = this.posX >> GameWorld.tileShift << GameWorld.tileShift;
			if (this.posX - deltaX < tempValue) {
				if (GameWorld.tileAt(this.posX - 5, this.posY, true, tiles) >= 6) {
					this.posX = (short)(deltaX + 5);
				}
			} else if (GameWorld.tileAt(this.posX + 5, this.posY, true, tiles) >= 6) {
				this.posX = (short)(deltaX - 5 + GameWorld.tileSize);
			}

			deltaY = this.posY >> GameWorld.tileShift << GameWorld.tileShift;
			if (this.posY - deltaY < tempValue) {
				if (GameWorld.tileAt(this.posX, this.posY - 5, true, tiles) >= 6) {
					this.posY = (short)(deltaY + 5);
				}
			} else if (GameWorld.tileAt(this.posX, this.posY + 5, true, tiles) >= 6) {
				this.posY = (short)(deltaY - 5 + GameWorld.tileSize);
			}
		} else {
			this.posX += this.velX;
			this.posY += this.velY;
		}

		if (haveDynamicWalls) {
			GameWorld.fillTileBits(this.posX, this.posY, this.posX, this.posY, 8, false);
		}

		final byte[] nodes = GameWorld.nodesAt(this.posX, this.posY, this.nodeA, this.nodeB);
		this.nodeA = nodes[0];
		this.nodeB = nodes[1];

		this.updateCell();
	}
}
