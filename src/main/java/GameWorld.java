/*
 * Runs a tile-map game level held entirely in static fields: it sets up a level, advances it one
 * tick at a time, and records or restores a retry point. `startLevel` builds the spatial cell
 * grid, chains the stage objects and allocates the node-graph tables; it requires `sprites`, the
 * node arrays and the tile map to be filled first. Each `update` moves the camera, updates
 * objects, recomputes at most one breadth-first row of graph distances, rebuilds the draw list in
 * `updateNearby` and then checks stage outcomes in `updatePhase`. Many helpers share scratch
 * statics (`dx`, `dy`, `tileX`, `nodePair`, `hitPoint`), so a caller must read those results
 * before the next helper call overwrites them.
 */
import java.util.Vector;

public final class GameWorld 
{
	/**
	 * Side in pixels of the square buckets in `cells`; startLevel rounds the map size up to whole
	 * cells, e.g. a 640-pixel-wide map gives (639/128)+1 = 5 columns.
	 */
	static final int CELL_SIZE = 128;
	/**
	 * Half of the 208x186 view that updateCamera builds, so a route point minus the pivot gives
	 * the viewport's top-left corner.
	 */
	static final int PIVOT_X = 104;
	static final int PIVOT_Y = 93;
	/**
	 * Largest per-axis move updateCamera makes while following a route; the other axis is scaled
	 * down to keep the direction.
	 */
	static final int MAX_CAMERA_SPEED = 20; // px per tick
	/**
	 * Capacity of the draw list built by updateNearby; objects past this count still get pickup
	 * and focus handling but are not drawn.
	 */
	static final int MAX_NEARBY = 30;
	/**
	 * tileAt returns 7 outside the map, and chooseStep treats any masked value above TF_WALKABLE
	 * as blocked, so map edges count as walls.
	 */
	static final int TF_ALL = 55;
	static final int TF_WALKABLE = 1;

	static final int OUTCOME_OPEN = 0;
	static final int OUTCOME_FAILED = -1;

	/**
	 * Each row is {left, top, right, bottom}, with inclusive edges as read by containsPoint.
	 */
	static short nodeBounds[][];  // rectangles describing graph nodes
	/**
	 * adjacentCount[n] entries of adjacentEdges[n] are valid; each holds an edge index into edgeA,
	 * edgeB and edgeEnabled.
	 */
	static byte adjacentCount[];
	static byte adjacentEdges[][];
	/**
	 * Disabled edges are skipped by computeDistances; setEdgeEnabled is the only shown writer
	 * during play.
	 */
	static boolean edgeEnabled[];
		
	/**
	 * chooseStep indexes these with the edge numbers stored in nextHop, taking them as the
	 * waypoint to walk to when the goal is one or more hops away.
	 */
	static short nodeX[];
	static short nodeY[];
	
	/**
	 * edgeA and edgeB hold the two nodes a graph edge joins; nodesAt and computeDistances take
	 * whichever end is not the current node.
	 */
	static byte edgeA[];
	static byte edgeB[];
	/**
	 * Maps the edge number passed to setEdgeEnabled onto a graph edge index.
	 */
	static byte edgeNode[];
	
	/**
	 * nextHop[s][t] is the first edge to take from node s towards node t, or -1 when t is
	 * unreachable or equals s.
	 */
	static byte nextHop[][];
	/**
	 * Hop counts from computeDistances; 127 marks unreachable, and chooseStep returns -1 when that
	 * is the best it finds.
	 */
	static byte distances[][];

	public static int frameCount = 0;
	public static Vector spawnList = new Vector(5); // the stages while a level loads
	
	/**
	 * Work queue of nodes whose rows must be recomputed; processNextNode takes one entry from
	 * orderHead per tick, and queued marks nodes already added so none is queued twice.
	 */
	static byte nodeOrder[];
	static int orderCount;
	static int orderHead;
	static boolean queued[];
	
	/**
	 * Scratch state of one computeDistances run, reset at its start.
	 */
	static boolean reached[];
	static int hitPoint[] = new int[2];
	/**
	 * nodesAt returns this shared array itself, so callers must copy both entries before calling
	 * it again.
	 */
	static byte nodePair[] = new byte[2]; // two node indices at a time
	static byte bfsQueue[];
	static int bfsCount;
	static int queueHead;

	/**
	 * Offsets added to the heading by chooseStep, tried in order: straight ahead, then turns of
	 * one, two and three steps alternating sides; the clockwise table tries +1 first, the other
	 * tries -1 (7) first.
	 */
	static byte cwDirOrder[] = {0,1,7,2,6,3,5};
	static byte ccwDirOrder[] = {0,7,1,6,2,5,3};

	/**
	 * Square reaching 150 pixels around the blast centre, used only to choose which cells explode
	 * scans.
	 */
	static short blastBounds[] = new short[4];
	public static boolean alarmRaised = false;

	public static short pathLength = 0;
	/**
	 * addPathPoint drops points once all 10 slots are used; update raises event timer 14 while any
	 * point is stored.
	 */
	public static short pathX[] = new short[10];
	public static short pathY[] = new short[10];

	public static GameObject sprites[];
	public static boolean outcomeChanged;

	public static short cellCountX;
	public static short cellCountY;
	public static short cellX[], cellY[];
	/**
	 * cells[row][col] is the head of a list linked through nextInCell; startLevel links the stage
	 * chain through the same nextInCell and prevInCell fields.
	 */
	public static GameObject cells[][];
	public static GameObject nearbySprites[];
	/**
	 * nearbyNext[i] is the draw-list index after nearbySprites[i]; -1 ends the list.
	 */
	public static short nearbyNext[];

	static GameObject lastSprite;

	/**
	 * {left, top, right, bottom} of the view, rebuilt by updateCamera as a 208x186 box.
	 */
	public static short viewport[] = new short[4];
	public static boolean scrollFinished;
	public static short viewportLeft;
	public static short cameraMaxX;
	public static short viewportTop;
	public static short cameraMaxY;

	/**
	 * Smooth scroll state set by setScrollTarget and consumed one step per tick by updateCamera.
	 */
	private static int scrollOffsetX;
	private static int scrollOffsetY;
	private static int scrollSteps;
	private static int scrollRemainX;
	private static int scrollRemainY;
	private static int stepDeltaX;
	private static int stepDeltaY;

	public static int flags;

	static GameObject activeSprite;
	static GameObject hoverSprite;
	static short latchIndex = -1; // head of the draw list built by updateNearby()
	static GameObject targetSprite;
	static byte targetDir;
	public static boolean gamePaused;
	public static GameObject pendingBlast = null;
	static GameObject selectedSprite;

	public static int updatePhase; // 0 playing, 2 stage done, 3 starting, 1 won, -1 lost
	public static String levelTexts[];

	public static int mapHeight;
	public static byte tileData[];
	public static int mapWidth;

	public static short sourceLink;
	/**
	 * 0 is normal play; any other value pauses the world in update, apart from state 5's
	 * every-fifth-tick window.
	 */
	public static byte state;
	public static int stateTimer;

	/**
	 * Retry data written by saveSnapshot and read back by restoreSnapshot when startLevel is
	 * called with connected set.
	 */
	static int retryCount = 0;
	static short savedMeta[] = new short[11];
	static int savedStats[] = new int[11];
	static short savedItems[] = new short[4];
	static boolean snapshotSaved = false;
	static int statistics[] = new int[11];

	/**
	 * Pixel coordinates are shifted right by tileShift to get tile coordinates.
	 */
	public static int tileSize;
	public static int tileShift;

	static GameObject spritePool[];
	static GameObject overlaySprite;  // template of a squad member's overlay
	static GameObject armourSprite;   // template of an armoured soldier's overlay
	static GameObject focusSprite;    // icons drawn over heads
	static byte deadSpriteSet;        // sprite set of the dead
	public static boolean autoPlay;   // easier play: more gold and stone

	/**
	 * Each entry is {x, y, code}; addEffect stops adding at 10, and update clears the list on each
	 * unpaused tick.
	 */
	public static short effects[][] = new short[10][3];
	public static short effectCount = 0;

	/**
	 * Nineteen slots; setEventTimer ignores ids outside 0 to 18.
	 */
	private static int eventTimers[] = new int[19];

	public static Vector activeSprites = new Vector(10);

	public static int routeLength = 0;
	/**
	 * pushRoute stores at most 7 waypoints in these 8-slot arrays.
	 */
	public static byte routeDir[] = new byte[8];
	public static short routeX[] = new short[8];
	public static short routeY[] = new short[8];
	/**
	 * Ticks left waiting at the current route point; -1 means waiting has not started there.
	 */
	public static int dwellTicks = -1;
	public static int routeIdx = 0;

	public static GameObject spawnedSprites; // the current stage
	public static String hintLines[];

	public static Vector forwardSprites = new Vector(10);
	public static GameObject firstSprite; // the first stage, its text the briefing
	public static short nearbyIndices[] = new short[10];
	public static short nearbyCount = 0;

	static int absDx,absDy; // absolute delta x, y
	
	/**
	 * Scratch values shared by chooseStep and other helpers; they hold only the last call's
	 * values.
	 */
	static short tileX, tileY;
	static short prevTileX, prevTileY;
	static byte dir;
	static int dx, dy;

	/**
	 * clearLevel indexes both arrays, so they must exist before it runs.
	 */
	public GameWorld()
	{
		Soldier.pendingA = new GameObject[10];
		Soldier.pendingB = new GameObject[10];
	}

	/**
	 * Adds a camera waypoint for updateCamera and clamps it so that the viewport stays between 0
	 * and the camera limit on each axis. On the first call the current view pivot is stored, then
	 * the call recurses with the requested point, which lands in slot 0 and pushes the start to
	 * slot 1. Each later call copies the last entry one slot on and writes the new point into the
	 * old last slot. The view's starting point therefore stays last, and the tour ends back where
	 * it began.
	 */
	final static void pushRoute(int x, int y, int dir) 
	{
		// Limit of 7 waypoints; further calls are ignored.
		if(routeLength < 7)
		{
			final int ofs;
			
			if(routeLength == 0)
			{
				// dx and dy hold the requested point across the recursive call, because x and y
				// are replaced by the current pivot here.
				dx = x;
				dy = y;
				x = viewportLeft + PIVOT_X;
				y = viewportTop + PIVOT_Y;
				ofs = 0;
			}
			else
			{
				// Shift the final entry, the starting view point, one slot later so the new point
				// goes in front of it.
				routeX[routeLength] = routeX[routeLength-1];
				routeY[routeLength] = routeY[routeLength-1];
				routeDir[routeLength] = routeDir[routeLength-1];
				ofs = routeLength-1;
			}
			
			// Clamp to [PIVOT_X, cameraMaxX+PIVOT_X-1], so viewportLeft = x - PIVOT_X ends in [0,
			// cameraMaxX-1].
			if(x<PIVOT_X) x = PIVOT_X;
			else if(x>=cameraMaxX+PIVOT_X) x = cameraMaxX + PIVOT_X - 1;
	
			routeX[ofs] = (short)x;
			
			if(y<PIVOT_Y) y = PIVOT_Y;	
			else if(y>=cameraMaxY+ PIVOT_Y) y = cameraMaxY + PIVOT_Y - 1;
	
			routeY[ofs] = (short)y;
		
			// The starting point gets direction 3; updateCamera passes each entry's direction to
			// event timer 16, which chooses the caption.
			if((++routeLength) == 1)
			{
				routeDir[ofs] = 3;
				pushRoute(dx, dy, dir);
				return;
			}
			routeDir[ofs] = (byte)dir;
		}
	}

	public static final void addPathPoint(short x, short y)
	{
		if(pathLength < pathX.length)
		{
			pathX[pathLength] = x;
			pathY[pathLength] = y; 
			pathLength++;
		}
	}

	public static final void addEffect(GameObject obj, int fx) 
	{
		if(effectCount < effects.length)
		{
			effects[effectCount][0] = obj.posX;
			effects[effectCount][1] = obj.posY;
			effects[effectCount][2] = (short)fx;
			effectCount++;
			
			// A low byte of 3 sets alarmRaised, which stays set until update clears it on the next
			// unpaused tick.
			if((fx & 0xff) == 3) alarmRaised = true;
		}
	}

	/**
	 * Releases all level data.
	 */
	public static final void clearLevel()
	{
		setEventTimer(0, 15);
		
		sprites = null;
		pendingBlast = null;
		levelTexts = null;
		tileData = null;
		nodeBounds = null;
		adjacentCount = null;
		adjacentEdges = null;
		edgeEnabled = null;
		nodeX = null;
		nodeY = null;
		edgeA = null;
		edgeB = null;
		edgeNode = null;
		
		// trimToSize shrinks each vector's backing array after emptying it, so nothing from the
		// old level stays reachable through it.
		activeSprites.removeAllElements();
		activeSprites.trimToSize();
		forwardSprites.removeAllElements();
		forwardSprites.trimToSize();
		spawnList.removeAllElements();
		spawnList.trimToSize();
		
		spawnedSprites = null;
		firstSprite = null;
		cellX = null;
		cellY = null;
		cells = null;
		nearbySprites = null;
		nearbyNext = null;
		latchIndex = -1;
		nextHop = null;
		distances = null;
		nodeOrder = null;
		queued = null;
		reached = null;
		bfsQueue = null;
		
		routeIdx = 0;
		routeLength = 0;
		pathLength = 0;
		effectCount = 0;
		frameCount = 0;
		hintLines = null;
		
		GameObject.hostageList.removeAllElements();
		GameObject.hostageList.trimToSize();
		GameObject.hostageCount = 0;
		GameObject.chargeCount = 0;
		GameObject.recruitCount = 0;
		GameObject.enemyCount = 0;
		GameObject.collectedItems.removeAllElements();
		GameObject.collectedItems.trimToSize();
		
		PlayerUnit.focus = null;
		PlayerUnit.marker = null;
		PlayerUnit.head = null;
		PlayerUnit.selected = null;
		PlayerUnit.head = null;
		
		Soldier.pathCount = 0;
		Soldier.countA = 0;
		Soldier.countB = 0;
		
		for(int i = 0 ; i < 10 ; i++)
		{
			Soldier.pendingA[i] = null;
			Soldier.pendingB[i] = null;
		}
	}

	/**
	 * Returns one of eight directions numbered clockwise: 0 is negative y, 2 positive x, 4
	 * positive y, 6 negative x, and odd values are the diagonals between them. (0,0) gives 0.
	 */
	public final static byte directionBetween(int dx, int dy)
	{
		if(dx == 0)
		{
			if(dy > 0) return 4;
			else return 0;
		}
		else if (dy == 0)
		{
			if(dx > 0) return 2;
			else return 6;
		}
		else
		{
			absDx = dx > 0 ? dx : -dx;
			absDy = dy > 0 ? dy : -dy;
			// |dy|/|dx| in 8-bit fixed point, compared with tan 22.5 and tan 67.5 degrees. For
			// example dx=10, dy=5 gives 1280/10 = 128, which falls between 106 and 618, so the
			// result is the diagonal 3.
			final int ratio = (absDy << 8) / absDx;
			
			if(ratio < 106 /*0.414*256*/)
			{
				if(dx > 0) return 2;
				else return 6;
			}
			else if (ratio < 618 /*2.414*256*/)
			{
				if(dx > 0)
				{
					if(dy > 0) return 3;
					else return 1;
				}
				else
				{
					if(dy < 0) return 7;
					else return 5;
				}
			}
			else
			{
				if(dy > 0) return 4;
				else return 0;
			}
		}
	}

	/**
	 * Returns the tile byte masked by flagMask, or 7 for any coordinate outside the map; pixel set
	 * means x and y are pixels and not tiles.
	 */
	public static final byte tileAt(int x, int y, boolean pixel, int flagMask )
	{
		if(pixel)
		{
			// An arithmetic shift keeps negative pixels negative (-1 >> n is -1), so they still
			// hit the bounds checks below.
			x >>= tileShift;
			y >>= tileShift;
		}

		if(x<0) return 7;
		if(x>=mapWidth) return 7;
		if(y<0) return 7;
		if(y>=mapHeight) return 7;

		return (byte)(tileData[y*mapWidth + x] & flagMask);
	}

	public static final int[] getEventTimers()
	{
		// Returns the live array, so callers read and can change the current timer values.
		return eventTimers;
	}

	/**
	 * Adds the weighted bonuses into statistics[0], minus statistics[1], and floors the total at
	 * 0. For example statistics[1]=50 and statistics[2]=3 add -50+300 = 250. The sum is added onto
	 * statistics[0] itself, so calling this a second time counts the bonuses again.
	 */
	public final static void computeScore()
	{
		statistics[0] -= statistics[1];
		statistics[0] += statistics[2]*100 + statistics[3]*50 + statistics[4]*100;
		statistics[0] += statistics[5]*200 + statistics[6]*150 + statistics[7]*300;
		statistics[0] += statistics[9]*1000 + statistics[10]*10;
		statistics[0] += statistics[8]*1000;
		if(statistics[0] < 0) statistics[0] = 0;
	}

	/**
	 * Finds the graph nodes containing the given point, starting from the known nodes if any.
	 */
	public static final byte[] nodesAt(int x, int y, int nodeA, int nodeB)
	{
		nodePair[0] = (byte)nodeA;
		nodePair[1] = (byte)nodeB;
		
		// With no second node known, either look only among the first node's neighbours or, with
		// neither known, scan every node.
		if(nodeB < 0)
		{
			if(nodeA >= 0)
			{
				// The first neighbour containing the point decides: if the point is also in nodeA,
				// the pair becomes (nodeA, neighbour); otherwise it moves to (neighbour, nodeB).
				// Edges are used whether enabled or not.
				for(short i = 0 ; i < adjacentCount[nodeA] ; i++)
				{
					final byte edge = adjacentEdges[nodeA][i];
					final byte neighbor = nodeA != edgeA[edge] ? edgeA[edge] : edgeB[edge];
					
					if(containsPoint(nodeBounds[neighbor], x, y))
					{
						if(containsPoint(nodeBounds[nodeA], x, y))
						{
							nodePair[1] = neighbor;
							break;
						}
						nodePair[0] = neighbor;
						break;
					}
				}
			}
			else
			{
				// Keeps at most the first two nodes that contain the point; if none do, the pair
				// stays as passed in.
				int found = 0;
				for(byte i = 0 ; i < nodeBounds.length ; i++)
				{
					if(containsPoint(nodeBounds[i], x, y))
					{
						nodePair[found++] = i;
						if(found >= 2) break;
					}
				}
			}
		}
		else if(!containsPoint(nodeBounds[nodeB], x, y))
		{
			// Both nodes were known: drop nodeB once the point has left it.
			nodePair[1] = -1;
		}
		else if(!containsPoint(nodeBounds[nodeA], x, y))
		{
			// The point is only in nodeB, so it moves into slot 0 and slot 1 is cleared.
			nodePair[0] = (byte)nodeB;
			nodePair[1] = -1;
		}
		
		return nodePair;
	}

	public static final void startLevel(boolean connected) throws Exception
	{
		viewportLeft = 0;
		viewportTop = 0;
		setState((byte)0,0);
		
		sourceLink = -1;

		setEventTimer(1,11);
		setEventTimer(1,8);
		setEventTimer(1,9);
		
		for(int i=0 ; i<11 ; i++) statistics[i] = 0;
		
		PlayerUnit.needsInit = true;
				
		// Round up so that a partial cell at the right or bottom edge still gets a bucket.
		cellCountX = (short)((mapWidth * tileSize - 1 ) / CELL_SIZE + 1);
		cellCountY = (short)((mapHeight * tileSize - 1 ) / CELL_SIZE + 1);

		cellX = new short[cellCountX];
		cellY = new short[cellCountY];
		cells = new GameObject[cellCountY][cellCountX];
		
		for(int i=0 ; i < cellX.length ; i++) cellX[i] = (short)(i * CELL_SIZE);
		for(int i=0 ; i < cellY.length ; i++) cellY[i] = (short)(i * CELL_SIZE);

		nearbySprites = new GameObject[MAX_NEARBY];
		nearbyNext = new short[MAX_NEARBY];
					
		// sprites may contain null slots; only filled ones are initialised.
		for(int i=0 ; i< sprites.length ; i++)
		{
			if(sprites[i] != null) sprites[i].initialize();
		}
	
		// link the spawn entries into a chain by their parent attribute
		for(int i=0;i<spawnList.size();i++)
		{
			// Each stage's attributes[8] is the index of the next stage; the stage with a negative
			// value is the last, and the walk back through prevInCell below finds the head.
			GameObject obj = (GameObject)spawnList.elementAt(i);
			final short next = obj.attributes[8];
			if ( next >= 0)
			{
				sprites[next].prevInCell = obj;
				obj.nextInCell = sprites[next];
			}
			else firstSprite = obj;
		}
		
		spawnList.removeAllElements();
		spawnList.trimToSize();

		while(firstSprite.prevInCell != null) firstSprite = firstSprite.prevInCell;
		// spawnedSprites is the current stage; phase 3 makes updatePhase switch to play on the
		// next unpaused tick and force an objective check.
		spawnedSprites = firstSprite;
		updatePhase = 3;
		
		// Timers 13 and 18 take attributes 1 and 3 of the first stage, with negative values stored
		// as 0.
		dx = firstSprite.attributes[1];
		
		if(dx>0) setEventTimer(dx,13);
		else setEventTimer(0,13);
		
		dx = firstSprite.attributes[3];
		
		if(dx>0) setEventTimer(dx,18);
		else setEventTimer(0,18);
		
		setScrollTarget(PlayerUnit.head.posX, PlayerUnit.head.posY, 1, 2);
			
		// Node indices are stored in bytes, so the graph must have at most 127 nodes.
		final int nodeCount = nodeBounds.length;
		nextHop = new byte[nodeCount][nodeCount];
		distances = new byte[nodeCount][nodeCount];
		bfsQueue = new byte[nodeCount];
		
		reached = new boolean[nodeCount];
		nodeOrder = new byte[nodeCount];
		queued = new boolean[nodeCount];

		orderCount = nodeCount;
		orderHead = 0;
					
		// Queue every node, so that processNextNode fills one row of nextHop and distances per
		// tick; rows not yet reached keep the array default of 0.
		for(byte i=0 ; i<nodeCount ; i++)
		{
			nodeOrder[i] = i;
			queued[i] = true;
		}
				
		// A retry restores the saved point; a fresh start discards it.
		if(connected) 
			restoreSnapshot();
		else
		{
			retryCount = 0; 
			snapshotSaved = false;
		}
	}
	
	public final static void restoreSnapshot() 
	{
		// Without a saved point the level stays as startLevel left it.
		if (!snapshotSaved) return;
		
		retryCount++;
								
		// savedMeta[0] is the leader's slot and savedMeta[2] the stage that was current when
		// saved.
		spawnedSprites = sprites[savedMeta[2]];
		updatePhase = 0;

		GameObject leader = sprites[savedMeta[0]];

		// restore counter 
		GameObject.hostageCount = savedMeta[3];
		GameObject.chargeCount = savedMeta[4];
		GameObject.recruitCount = savedMeta[5];
		GameObject.enemyCount = savedMeta[6];

		for(PlayerUnit squad = PlayerUnit.head; squad != null ; squad = squad.next)
		{
			squad.removeFromCell();
		}

		PlayerUnit.needsInit = true;
		PlayerUnit.head = null;

		// place the saved squad around the leader
		for(int i=0 ;i < savedItems.length;i++)
		{
			// Positive entries are sprite indices, and bit 0x800 marks a member to be killed after
			// placement.
			short liveId = savedItems[i];
				
			if(liveId > 0)
			{
				// Slots 0 to 3 map to directions 0, 2, 4 and 6, so members stand above, right of,
				// below and left of the leader at 3 times the direction step.
				int dir8 = ((i << 1) & 7);
				PlayerUnit live = (PlayerUnit)sprites[(liveId & ~0x800)];
				live.posX = (short)(leader.posX + GameObject.dirX[dir8] * 3);
				live.posY = (short)(leader.posY + GameObject.dirY[dir8] * 3);
				live.flags |= 0x208;
				live.flags &= ~0x400;
				live.removeFromCell();
				live.initialize();
				live.heading = 0;
			}
		}

		for(int i=0 ;i < savedItems.length;i++)
		{
			short liveId = savedItems[i];
							
			// Second pass: members flagged with 0x800 are damaged and taken out of the cells, the
			// update list and activeSprites.
			if(liveId > 0 && ((liveId & 0x800) == 0x800))
			{
				PlayerUnit live = (PlayerUnit)sprites[(liveId & ~0x800)];
				live.takeDamage(null,200);
				live.removeFromCell();
				live.removeFromUpdateList();
				activeSprites.removeElement(live);
			}
		}

		setEventTimer(0,3);

		// attributes[1] loses bit 0x10 and attributes[3] gains it and is inserted into its cell,
		// as saveSnapshot also does.
		if(leader.attributes[2] >= 0)
			leader.sendMessage(2,leader.linkId);

		if(leader.attributes[1] >= 0)
		{
			sprites[leader.attributes[1]].flags &= ~0x10;
		}

		dx = leader.attributes[3];

		if(dx >= 0)
		{
			sprites[dx].flags |= 0x10;
			sprites[dx].insertIntoCell();
		}
		
		leader.removeFromCell();
		leader.removeFromUpdateList();

		// squad items
		System.arraycopy(savedItems,0, PlayerUnit.slotTypes,0,4);
		PlayerUnit.spare.posX = PlayerUnit.head.posX; 
		PlayerUnit.spare.posY = PlayerUnit.head.posY;
		
		// restore statistics
		savedStats[0] -= 2000;
		// Each retry takes 2000 more from the saved score, because the penalty is applied to
		// savedStats itself: -2000 on the first retry and -4000 on the second, never below -10000.
		if(savedStats[0] < -10000)
			savedStats[0] = -10000;
		
		System.arraycopy(savedStats,0, statistics,0,11);
		setScrollTarget(PlayerUnit.head.posX, PlayerUnit.head.posY, 1, 2);			
	}
	
	public final static void fillTileBits(int x1, int y1, int x2, int y2, int mask, boolean cut) {

		// Converts the pixel corners to tiles; the rectangle includes both corner tiles and must
		// lie inside the map, since no bounds are checked.
		x1 >>= tileShift;
		y1 >>= tileShift;
		x2 >>= tileShift;
		y2 >>= tileShift;
		
		int tileWidth = mapWidth;
		int offSet = y1 * tileWidth + x1;
		final int x = x1;

		// cut clears the mask bits in each tile; otherwise they are set.
		final int val = (cut ? ~mask : mask);
				
		while(y1 <= y2)
		{
			int off = offSet;
			
			x1 = x;
			while (x1 <= x2)  
			{
				if(cut)
					tileData[off++] &= val;
				else
					tileData[off++] |= val;
				
				x1++;
			}

			offSet += tileWidth;
			y1++;
		}
		
	}
		
	/** 
	 * Picks the next walking direction towards the given point or the next edge on the way to it.
	 * @return direction or -1 if no step is possible
	 */
	public static final byte chooseStep(GameObject obj, int x1, int y1, int nodeA, int nodeB, boolean tolerant)
	{
		int mask;
		boolean headOnly;

		// The goal tile must be walkable and must not lie inside any visible sprite listed by
		// updateCamera in nearbyIndices.
		if(tileAt(x1,y1, true, TF_ALL ) > TF_WALKABLE) return -1;
		for(int i=0 ; i< nearbyCount ; i++)
		{
			if(containsPoint(sprites[nearbyIndices[i]].getBounds(), x1, y1)) return -1;
		}

		// Take the shortest hop count between either node of the object and either node of the
		// goal, with the first edge of that route; 127 means no route was found.
		short bestDist = 127;
		short targetNode = -1;
		
		if(obj.nodeA >= 0)
		{
			short alt;
			if(nodeA>=0)
			{
				alt = (short) distances[obj.nodeA][nodeA];
				if(alt < 127)
				{
					bestDist = alt;
					targetNode = (short)nextHop[obj.nodeA][nodeA];
				}
			}
							
			if(nodeB>=0)
			{
				alt = (short) distances[obj.nodeA][nodeB];
				if(alt < bestDist)
				{
					bestDist = alt;
					targetNode = (short)nextHop[obj.nodeA][nodeB];
				}               
			}
		}
		
		if(obj.nodeB >= 0)
		{
			short alt;
			
			if(nodeA>=0)
			{
				alt = (short) distances[obj.nodeB][nodeA];
				if(alt < bestDist)
				{
					bestDist = alt;
					targetNode = (short)nextHop[obj.nodeB][nodeA];
				}               
			}
			
			if(nodeB>=0)
			{
				alt = (short) distances[obj.nodeB][nodeB];
				if(alt < bestDist)
				{
					bestDist = alt;
					targetNode = (short)nextHop[obj.nodeB][nodeB];
				}               
			}
		}
		
		if(bestDist == 127) return -1;
		
		final short startX = obj.posX;
		final short startY = obj.posY;

		// not in a neighbouring node yet: head for the next edge first
		if(bestDist > 0)
		{
			// Zero hops means a shared node, so the object walks straight to the point; otherwise
			// it walks to the waypoint of the first edge.
			x1 = nodeX[targetNode];
			y1 = nodeY[targetNode];
		}
	
		dx = x1 - startX;
		dy = y1 - startY;
		dir = directionBetween(dx, dy);
		// Even directions are straight along an axis and return at once when the next tile is
		// free; diagonals also check the turns beside them.
		headOnly = ((dir & 1) == 0);
		
		tileX = (short)(x1 >> tileShift);
		tileY = (short)(y1 >> tileShift);

		if(tileX < 0) return -1;
		if(tileX > mapWidth-1) return -1;
		if(tileY < 0) return -1;
		if(tileY > mapHeight-1) return -1;
											  
		prevTileX = (short) (startX >> tileShift);
		prevTileY = (short) (startY >> tileShift);

		// Still inside the starting tile, so no tile test is needed.
		if(tileX == prevTileX && tileY == prevTileY) return dir;

		if(tileAt(tileX, tileY, false, TF_ALL) > TF_WALKABLE) return -1;
		
		// Turn clockwise first when the goal lies on the clockwise side, i.e. forward of the
		// direction 90 degrees clockwise from dir. For example heading 2 with the goal slightly
		// towards positive y tests direction 4, finds dy>0, and tries 3 before 1.
		final boolean clockWise = isForwardDir(((dir + 2) & 7), dx, dy); 
		final byte blockTest[] = clockWise ? cwDirOrder : ccwDirOrder;
		int blocked;
  
		// While a turn animation has not ended and is before frame 5, keep the current heading so
		// the object does not change direction mid-animation.
		if(!obj.animEnded)
		{
			if(obj.kind == 0)
			{
				if(((PlayerUnit)obj).cursor.frameIndex < 5) return ((PlayerUnit)obj).cursor.heading;
			}
			else
			{
				if(obj.kind == 1)
				{
					if(obj.frameIndex < 5) return obj.heading;
				}
			}
		}
		
		// TF_ALL is 55 and omits bit 8, so kind 0 objects pass tiles that only carry that bit;
		// others test all six low bits.
		if(obj.kind == 0) mask = TF_ALL; else mask = 63;
			
		blocked = 0;
		for(int i = 0 ; i < blockTest.length ; i++ )
		{
			final int stepDir = (dir + blockTest[i]) & 7;
			
			tileX = (short) (prevTileX + GameObject.dirX[stepDir]);
			tileY = (short) (prevTileY + GameObject.dirY[stepDir]);
			
			if(i == 0) 
			{
				blocked = tileAt(tileX, tileY, false, mask);
				if(blocked > TF_WALKABLE) blocked = 1; else blocked = 0;
				// For a straight heading only the first probe decides; if it is blocked the turns
				// below are tried.
				if(headOnly && blocked == 0) return dir;
			}
			else
			{
				final int tf = tileAt(tileX, tileY, false, mask);
			
				if(tf <=TF_WALKABLE)
				{
					// A free one-step turn is taken only when straight ahead is blocked; for a
					// diagonal heading with a free straight tile, dir is kept. Larger turns are
					// taken as soon as they are free.
					if(i < 3)
					{ 
						if(blocked == 1) return (byte)stepDir;
						
						return dir; 	
					}
					else return (byte)stepDir;
				}
			}
		}							   
		
		return -1;
	}

	final static void setEventTimer(int timer, int id)
	{
		if(id >= 0 && id < 19)
		{
			eventTimers[id] = timer;
			
			// A zero or negative timer is stored and does nothing more.
			if(timer <=0)
				return;
			
			// Timer 5 loads the current stage's text, selected by attributes[7], as the hint
			// lines.
			if(id == 5)
			{
				hintLines = Effects.formatText(levelTexts[spawnedSprites.attributes[7]],"#");
				return;
			}
			
			// Timer 16 picks the caption by value: 5 and 6 take fixed hint entries, 2 the stage
			// text, and any other value a "#"-only text.
			if(id == 16)
			{
				if(timer == 5)
					hintLines = Effects.formatText(Effects.hintTable[104],"#");
				else if(timer == 6)
					hintLines = Effects.formatText(Effects.hintTable[103],"#");
				else if(timer == 2)
					hintLines = Effects.formatText(levelTexts[spawnedSprites.attributes[7]],"#");
				else
					hintLines = Effects.formatText("#", "#");
			}
		}
	}

	/**
	 * Applies the blast of the given object to everything close enough around it.
	 */
	public static final void explode(GameObject sprite)
	{
		final short power = sprite.attributes[2];
		final short cx = sprite.posX;
		final short cy = sprite.posY;
		final short damage;
		final int radius;
		
		// Type 3 does 1024 damage within 100 pixels; others do the power with bit 0x800 set,
		// within 50 pixels.
		if(sprite.attributes[1] == 3)
		{
			damage = 1024;
			radius = 100;
		}
		else
		{
			damage = (short)(power | 0x800);
			radius = 50;
		}
		
		blastBounds[0] = (short)(cx - 150);
		blastBounds[2] = (short)(cx + 150);
		blastBounds[1] = (short)(cy - 150);
		blastBounds[3] = (short)(cy + 150);
		
		// Start from the cell holding the square's top-left corner, clamped to the grid, and stop
		// once a row starts below its bottom.
		int row = blastBounds[1] / CELL_SIZE;
		if(row < 0) row = 0;
		
		int firstCol = blastBounds[0] / CELL_SIZE;
		if(firstCol < 0) firstCol = 0;
		
		for( ; row < cellY.length ; row++)
		{
			if(cellY[row] > blastBounds[3]) return;
			
			for(int col = firstCol ; col < cellX.length && cellX[col] <= blastBounds[2] ; col++)
			{
				GameObject obj = cells[row][col];
				
				while(obj != null)
				{
					final GameObject target = obj;
					// The next link is read before the target is handled, so the walk carries on
					// even if handling unlinks the target from its cell.
					obj = obj.nextInCell;
					
					// Objects of the kind given by attributes[6] are not affected.
					if(sprite.attributes[6] != target.kind)
					{
						final int offX = target.posX - cx;
						final int absX = offX < 0 ? -offX : offX;
						int offY = target.posY - cy;
						// Below the centre the vertical offset is reduced by 28 pixels before the
						// distance is measured.
						if(offY > 0) offY -= 28;
						final int absY = offY < 0 ? -offY : offY;
						final int minor = absX > absY ? absY : absX;
						// approximated euclidean distance
						final int dist = absX + absY - (minor >> 1) - (minor >> 2) + (minor >> 4);
						
						// The distance is max + 5/16 min; for offsets 30 and 40 it gives 70-15-7+1
						// = 49 against the true 50. Damage also needs a clear line: traceLine
						// returns false when no tile above 6 lies between.
						if(dist < radius && !traceLine(cx, cy, target.posX, target.posY, 6, TF_ALL, hitPoint))
						{
							if(sprite.attributes[1] == 2)
								target.push(directionBetween(offX, offY), 32);
							
							target.takeDamage(sprite, damage);
						}
						
						// Living kind-1 objects with flag 8 within 150 pixels receive message 9,
						// and a sound plays for each, whether or not they took damage.
						if(dist < 150 && target.isAlive() && target.kind == 1 && (target.flags & 8) == 8)
						{
							target.handleMessage(9, target.linkId, target.linkId);
							Effects.playEffect((short)11, (byte)0, 0);
						}
					}
				}
			}
		}
	}

	public static final void clearHudTimers()
	{
		eventTimers[3] = 0;
		eventTimers[16] = 0;
		eventTimers[7] = 0;
	}

	public final static void setScrollTarget(int dstL, int dstT, int duration, int style)
	{
		// Phase -1 freezes the camera target once the game is lost.
		if(updatePhase == -1) return; // game over
		
		switch(style)
		{
			// Style 2 stores the offset from the current view pivot to the target and splits it
			// over duration steps; style 3 and other styles change nothing, and a duration of 0 or
			// less is ignored.
			case 2:
				if(duration>0)
				{
					scrollRemainX = dstL - viewportLeft - PIVOT_X;
					scrollRemainY = dstT - viewportTop - PIVOT_Y;
				
					scrollSteps = duration;
		
					// Integer division leaves a remainder, which updateCamera adds in one extra
					// step. For example 100 over 3 steps moves 33, 33, 33, then 1.
					stepDeltaX = scrollRemainX / scrollSteps;
					stepDeltaY = scrollRemainY / scrollSteps;
				}
				break;
			case 3:
				return;
			default:
				break;
		}
	}

	public static final void setPhase(GameObject source, int newPhase)
	{
		// The camera moves to the object that caused the change, over 4 steps.
		if(source != null)
			setScrollTarget(source.posX, source.posY, 4, 2);
		
		PlayerUnit.selected = null;
	
		// Timer 15 gets 1 for a win and 2 for anything else.
		setEventTimer(newPhase == 1 ? 1 : 2,15);
		updatePhase = newPhase;
		
		if(newPhase == 1)
		{
			Effects.setTrack(2, false);
			setState((byte)5,20);
			
			statistics[9] = PlayerUnit.liveCount;
			
			// Adds the health of squad members from the head up to the first dead one; members
			// after a dead one are not counted.
			for(PlayerUnit squad = PlayerUnit.head ; squad != null && squad.isAlive() ; squad = squad.next)
				statistics[10] += squad.health;
		}
		else if(newPhase == -1)
		{
			Effects.setTrack(3, false);
			setState((byte)5,50);
		}
		
		setEventTimer(0, 6);
		setEventTimer(0, 10);
	}

	public final static void setEdgeEnabled(int edge, boolean signal)
	{
		final byte graphEdge = edgeNode[edge];
		
		// No change means no recompute.
		if(edgeEnabled[graphEdge] == signal) return;
		
		edgeEnabled[graphEdge] = signal;		
		
		// recompute distances starting from both ends of the changed edge
		for(int i = 0 ; i<nodeOrder.length ; i++)
			queued[i] = false;
			
		// Restart the work queue with only the two ends of the edge; computeDistances adds their
		// neighbours as it runs, so the recompute spreads outwards one node per tick. Both ends
		// are queued because a disabled edge no longer leads from one to the other.
		orderHead = 0;
		orderCount = 0;
		
		nodeOrder[orderCount++] = edgeA[graphEdge];
		queued[edgeA[graphEdge]] = true;
		
		nodeOrder[orderCount++] = edgeB[graphEdge];
		queued[edgeB[graphEdge]] = true;
	}

	public final static void setState(byte newState, int initialTimer)
	{
		// States only rise, except for 0, which always resets. For example, while state 5 holds,
		// updateCamera's setState(4) is ignored.
		if(newState < state && newState != 0) return;
		
		if(newState == 0)
		{
			setEventTimer(0, 4);
			setEventTimer(0, 16);
			setEventTimer(0, 5);
			setEventTimer(0, 3);
		}
		
		// Entering any state other than 1 clears timer 12.
		if(newState != 1) setEventTimer(0, 12);
		
		state = newState;
		stateTimer = initialTimer;
		
		setEventTimer(1,7);
	}

	public final static boolean hasFlag(int index)
	{
		// index must be 0 to 31.
		return (flags & (1<<index)) != 0;
	}
	
	/**
	 * Walks from (x1,y1) to (x2,y2) in half tile steps.
	 * @return true if a tile above the threshold is hit; out then holds the last free point
	 */
	public final static boolean traceLine(int x1, int y1, int x2, int y2, int threshold, int mask, int out[] )
	{
		int steps;

		dx = x2 - x1;
		dy = y2 - y1;
 
		// Two samples per tile along the longer axis, plus one. With 16-pixel tiles (tileShift 4),
		// a 40-pixel trace gives 2 tiles and 5 steps of 8 pixels, the last landing on the end
		// point.
		steps = Math.max(Math.abs(dx) >> tileShift, Math.abs(dy) >> tileShift);
		steps = (steps << 1);
		steps++; 
		 
		// 12-bit fixed point keeps fractional steps; coordinates and deltas must fit in 19 bits to
		// avoid overflow.
		final int fixedX = x1 << 12;
		final int fixedY = y1 << 12;

		out[0] = fixedX;
		out[1] = fixedY;
		
		final int stepX = (dx << 12) / steps;
		final int stepY = (dy << 12) / steps;
		
		int posX = fixedX + stepX;
		int posY = fixedY + stepY;

		// The first sample is tested with TF_ALL whatever mask is passed; later samples use mask.
		if(tileAt(posX >> 12, posY >> 12, true, TF_ALL) > threshold)
		{
			out[0] >>= 12;
			out[1] >>= 12;
			
			return true;
		}
		
		// out trails one sample behind the tested position, so on a hit it holds the last free
		// point in pixels.
		for(int i = 0 ; i< steps-1 ; i++)
		{
			posX += stepX;
			posY += stepY;
 
			out[0] += stepX;
			out[1] += stepY;
			 
			if(tileAt(posX >> 12, posY >> 12, true, mask) > threshold)
			{
				out[0] >>= 12;
				out[1] >>= 12;
 
				return true;
			}
		}
		// No hit: out is the end point itself.
		out[0] = x2;
		out[1] = y2;
	   
		return false;
	}
	
	public final static boolean containsPoint(final short r[], int dx, int dy)
	{
		// Inclusive on all four edges; r is {left, top, right, bottom}.
		if(dx < r[0]) return false;
		if(dx > r[2]) return false;
		if(dy < r[1]) return false;
		if(dy > r[3]) return false;
		return true;
	}

	public final static boolean boxesOverlap(final short r[], final short r2[])
	{
		// Boxes that only share an edge count as overlapping.
		if(r[2] < r2[0]) return false;
		if(r[0] > r2[2]) return false;
		if(r[3] < r2[1]) return false;
		if(r[1] > r2[3]) return false;
		return true;
	}
		
	public final static boolean isForwardDir(final int dir, int dx, int dy )
	{
		// Keeps only the components along the direction's axes, with their signs, so the sum is
		// positive when (dx, dy) points more forward than back along dir.
		if(GameObject.dirX[dir] < 0) dx = -dx; else if(GameObject.dirX[dir] == 0) dx = 0;
		if(GameObject.dirY[dir] < 0) dy = -dy; else if(GameObject.dirY[dir] == 0) dy = 0;
		return dx + dy > 0;               
	} 
		
	public final static void update() throws Exception
	{
		GameObject obj;
			
		// The camera moves even while paused, so route tours and scrolling run during any state.
		updateCamera();

		boolean paused = false;
		// Any state other than 0 pauses the world and disables building.
		if(state != 0)
		{
			paused = true;
			PlayerUnit.canBuild = false;
			
			switch(state) 
			{
				case 1:
					obj = activeSprite;

					// A stateTimer of -1 waits for a choice; a choice changes the frame, and a
					// frame differing from animState starts a 10-tick animation, after which state
					// 0 resumes.
					if(stateTimer == -1)
					{
						if(Effects.keyPressed(65,true) || Effects.keyPressed(262656,true))
						{
							PlayerUnit.tryPlace(66, PlayerUnit.focus, 0,0);
							obj.setFrame((byte)(obj.frame + 1));
						}
						else if(Effects.keyPressed(260,true) && obj.frame != 9)
						{
							PlayerUnit.tryPlace(70, PlayerUnit.focus, 0,0);
							obj.setFrame((byte)(obj.frame + 2));
						}
						else if(Effects.keyPressed(1032,true) && obj.frame != 5)
						{
							PlayerUnit.tryPlace(74, PlayerUnit.focus, 0,0);
							if(obj.frame == 0)	obj.setFrame((byte)(obj.frame + 3));
							else obj.setFrame((byte)(obj.frame + 2));
						}
						else if(Effects.keyPressed(4098,true))
						{
							PlayerUnit.selected = null;
							PlayerUnit.head.planPath();
																	
							if(obj.frame == 0)	obj.setFrame((byte)(obj.frame + 4));
							else obj.setFrame((byte)(obj.frame + 3));
						}
				
						if(obj.frame != obj.animState)
							stateTimer = 10;
				
						break;
					}
					
					activeSprite.advanceAnimation();
				
					if(--stateTimer == 0) 
						setState((byte)0,0);
				
					break;
				case 2:
					// States 2 and 3 count down, and a key press ends them at once.
					if(!Effects.keyPressed(262656,true) && (--stateTimer >= 0)) break;
			
					setState((byte)0,0);
			
					if(Effects.soundIds[4] == 12)
						Effects.playEffect((short)16,(byte)4,0);
					else if(Effects.soundIds[4] == 13)
						Effects.playEffect((short)17,(byte)4,0);
				
					break;
				case 3:
					if(!Effects.keyPressed(262656,true) && (--stateTimer >= 0)) break;			
					setState((byte)0,0);			
					break;
				case 5: // game over/won
					// When the countdown is over, the two keys reload the level with different
					// flags; until one is pressed, timer 2 is cleared each tick.
					if(!(stateTimer > 0))
					{
						if(Effects.keyPressed(393728,true))
						{
							Effects.loadLevel(updatePhase == 1,true);
							return;
						}
						else if (Effects.keyPressed(65536,true))
						{
							Effects.loadLevel(updatePhase == 1,false);
							return;
						}                  	
						
						setEventTimer(0,2);
					}
					else if (Effects.keyPressed(393728,true) && (stateTimer < 20))
					{
						// After the first 30 ticks of a 50-tick countdown, the key skips straight
						// to the end.
						stateTimer = 0;
					}
					
					stateTimer--;
				   
					// let the world advance on every fifth frame of the summary countdown
					if(stateTimer > 20 && ((stateTimer % 5 == 1)))
						paused = false;
					break;
				default: 
					break;
			}
		}
		else PlayerUnit.canBuild = true;

		// For example, after a loss (timer 50) the world advances at timers 46, 41, 36, 31, 26 and
		// 21, six ticks in total.
		if(!paused)
		{
			effectCount = 0;
			alarmRaised = false;
			Soldier.cooldownValue = Soldier.resetTimer;
				
			if (pendingBlast != null)
			{
				explode(pendingBlast);
				pendingBlast = null;
			}
	
			Soldier.pathCount = 0;
				
			// Objects with any flag bit above 0x7fff leave the update list and their cell before
			// the updates run.
			for(int i = 0 ; i < activeSprites.size(); i++) // remove moved objects from their previous cell
			{
				obj = (GameObject)activeSprites.elementAt(i);
				if((obj.flags & ~0x7fff) != 0)
				{
					obj.removeFromUpdateList();
					obj.removeFromCell();
				}
			}
			
			for(int i = 0 ; i < activeSprites.size(); i++)
			{
				((GameObject)activeSprites.elementAt(i)).update();
			}
							  
			// The squad is updated from the head up to the first dead member.
			for(PlayerUnit squad = PlayerUnit.head ; squad != null && squad.isAlive() ; squad = squad.next)
			{
				squad.update();
			}

			if(pathLength > 0)
				setEventTimer(1,14);
	
			// One node's row per tick spreads the graph recompute over frames.
			processNextNode();
		}
	
		// Runs while paused too, so focus and the draw list follow the camera.
		updateNearby();
		
		if(!paused)
		{
			updatePhase(); // checks for the required transitions before rendering
		}
	
		frameCount++;

		// Every 512 frames the vectors' spare capacity is released.
		if((frameCount & 511)==0) 
		{
			activeSprites.trimToSize();
			GameObject.collectedItems.trimToSize();
		}

		// Even frames reset Soldier.countA and odd frames countB.
		if((frameCount & 1) == 0)
		{
			Soldier.countA=0;
			return;
		}
		Soldier.countB=0;
	}
	
	public final static void updateCamera() 
	{
		// A route set by pushRoute takes priority over smooth scrolling.
		if(routeIdx < routeLength) 
		{
			// The skip key jumps to the final waypoint and ends any wait.
			if(Effects.keyPressed(262656,true)) // skip intro scroll
			{
				routeIdx = routeLength-1;
				viewportLeft = (short)(routeX[routeIdx] - PIVOT_X);
				viewportTop = (short)(routeY[routeIdx] - PIVOT_Y);
				dwellTicks = -1;
				Effects.cameraJumped = true;
			}
		
			dx = routeX[routeIdx] - PIVOT_X - viewportLeft;
			dy = routeY[routeIdx] - PIVOT_Y - viewportTop;
				
			absDx = dx < 0 ? -dx : dx;
			absDy = dy < 0 ? -dy : dy;
				
			// Move half the remaining distance per tick, then cap the larger axis at 20 and scale
			// the other to match. For example a gap of (100, 30) halves to (50, 15) and is capped
			// to (20, 6). A one-pixel gap is not halved, so the camera reaches the point exactly.
			if(absDx > 1) absDx >>= 1;
			if(absDy > 1) absDy >>= 1;
				
			if(absDx >= absDy)
			{
				if(absDx > MAX_CAMERA_SPEED)
				{
					absDy = MAX_CAMERA_SPEED * absDy / absDx;
					absDx = MAX_CAMERA_SPEED;
				}
			}
			else if(absDy > MAX_CAMERA_SPEED)
			{
				absDx = MAX_CAMERA_SPEED * absDx / absDy;
				absDy =  MAX_CAMERA_SPEED;
			}
			
			if(dx < 0) dx = -absDx; else dx = absDx;
			if(dy < 0) dy = -absDy; else dy = absDy;

			setEventTimer(routeDir[routeIdx], 16);
			setState((byte)4,0);
				
			// At a waypoint the camera waits 30 ticks, or none at the last one, then moves on;
			// after the last waypoint the route is emptied and state 0 returns.
			if(dx == 0 && dy == 0)
			{
				if(dwellTicks < 0) // start waiting at this point
				{
					if(routeIdx == (routeLength-1)) 
						dwellTicks = 0;
					else 
						dwellTicks = 30;
				}
					
				if(dwellTicks >= 0)
				{
					if(dwellTicks == 0)
					{
						if(++routeIdx >= routeLength)
						{
							setState((byte)0,0);
							routeIdx = routeLength = 0;
						}
					}
						
					--dwellTicks;
				}
			}
			else // apply delta
			{
				viewportLeft += dx;
				viewportTop += dy;
			}
		}
		else
		{
			// Steps still left add their delta; at 0 the remainder delta is added one last time,
			// and scrollSteps then drops to -1.
			if(scrollSteps >= 0)
			{
				scrollOffsetX += stepDeltaX;
				scrollOffsetY += stepDeltaY;
				
				scrollRemainX -= stepDeltaX;
				scrollRemainY -= stepDeltaY;
				
				if(--scrollSteps == 0) // take the remainder on the last step
				{
					stepDeltaX = scrollRemainX;
					stepDeltaY = scrollRemainY;
				}   
			}
				  
			scrollFinished = scrollSteps < 0;

			// The offset is added to the view and clamped to [0, cameraMaxX]; a zero offset leaves
			// the view as it is.
			if(scrollOffsetX != 0)
			{
				scrollOffsetX += viewportLeft;
				if(scrollOffsetX > cameraMaxX) scrollOffsetX = cameraMaxX;
				else if(scrollOffsetX < 0) scrollOffsetX = 0;
				viewportLeft = (short) scrollOffsetX;

				scrollOffsetX = 0;
			}

			if(scrollOffsetY != 0)
			{
				scrollOffsetY += viewportTop;
				if(scrollOffsetY > cameraMaxY) scrollOffsetY = cameraMaxY;
				else if(scrollOffsetY < 0) scrollOffsetY = 0;
				viewportTop = (short) scrollOffsetY;

				scrollOffsetY = 0;
			}
		}

		// Timers 0 and 1 publish the view position.
		setEventTimer(viewportLeft,0);
		setEventTimer(viewportTop,1);

		viewport[2] = viewport[0] = viewportLeft;
		viewport[3] = viewport[1] = viewportTop;
		viewport[2] += 208;
		viewport[3] += 186;
		nearbyCount = 0;

		// Up to 10 forward sprites overlapping the view are kept by index; chooseStep treats them
		// as obstacles.
		for(int i = 0 ; i < forwardSprites.size() ; i++) // collect the visible ones
		{
			final GameObject sprite = (GameObject)forwardSprites.elementAt(i);
			if(boxesOverlap(sprite.getBounds(), viewport))
				if(nearbyCount < nearbyIndices.length)	
					nearbyIndices[nearbyCount++] = sprite.linkId;
		}
	}
	
	/**
	 * Walks the cells around the viewport, handles pickups and the player's focus
	 * and builds the draw list of visible objects.
	 */
	public static final void updateNearby()
	{
		int cely;
		int celx;
		
		// The scan reaches 60 pixels above and below the view and 30 pixels to each side, so
		// objects partly inside the view are included.
		cely = (viewport[1] - 60)/CELL_SIZE;
		if(cely < 0) cely = 0;
		
		celx = (viewport[0] - 30)/CELL_SIZE;
		if(celx < 0) celx = 0;

		GameObject obj;
		short tag = 0;

		short sortedFirst = -1;
		short sortedLast = -1;
		short stickyStart = -1; // drawn first, newest in front
		short stickyEnd = -1;
		short nearbyStart = -1; // drawn last, in insertion order
		short nearbyEnd = -1;

		// Focus and aim are chosen again on each call.
		PlayerUnit.focus = null;
		PlayerUnit.aim = 0;
		
		int aim = 0;
		
		for( ; cely < cellY.length && cellY[cely] <= viewport[3] + 60 ; cely++)
		{
			for(int col = celx ; col < cellX.length && cellX[col] <= viewport[2] + 30 ; col++)
			{
				obj = cells[cely][col];
		
				while (obj != null)
				{
					final GameObject cur = obj;
					obj = obj.nextInCell;

					// Kind 24 activates when the head stands inside it while bit 0x10 is set.
					if(cur.kind == 24) 
					{
						if((cur.flags & 0x10) == 16 && containsPoint(cur.getBounds(),PlayerUnit.head.posX,PlayerUnit.head.posY))
							cur.activate( true );
					}
					else if(cur.kind == 11)
					{
						// pickups are collected here and never drawn
						try{
							// A pickup is collected only during play, outside the forced check
							// tick, while bit 0x10 is set and the head is inside its bounds.
							// Exceptions are swallowed so that one bad pickup cannot stop the
							// scan.
							if(updatePhase == 0 && !outcomeChanged && (cur.flags & 0x10) == 16
									&& containsPoint(cur.getBounds(),PlayerUnit.head.posX,PlayerUnit.head.posY))
							{
								cur.removeFromCell();
								cur.sendMessage( 5, cur.linkId );
								cur.sendMessage( 1, cur.linkId );
								cur.sendMessage( 2, cur.linkId );
								cur.sendMessage( 3, cur.linkId );
								cur.sendMessage( 9, cur.linkId );
								if((cur.flags & 0x400)!=0)
									cur.activate( true );
								cur.sendMessage( 4, cur.linkId );
							}
							continue;
						}
						catch (Exception ex) { 
							continue;
						}
					}
				
					// Kind 3 objects with an open outcome add effect 1 on each scan.
					if(cur.kind == 3 && cur.getOutcome() == OUTCOME_OPEN)
						addEffect(cur,1);
				
					if(PlayerUnit.head != null && cur.isAlive() && cur.kind != 0)
					{
						// Aim levels: 0 when the pointer and the soldier both have a blocked line
						// from the head (unless the soldier is marked blocked), 1 near the head of
						// the soldier, 2 or 3 inside the soldier's bounds depending on the pointer
						// height, and 4 when within reach of the head.
						if(cur.kind == 1) 
						{
							final Soldier sol = (Soldier)cur;
							GameObject candidate;
							
							if(PlayerUnit.spare.isNear(cur.posX,cur.posY - 16 ,30))
								PlayerUnit.slowPointer = true;
							
							if(containsPoint(cur.getBounds(),PlayerUnit.spare.posX, PlayerUnit.spare.posY) )
							{
								candidate = cur;
															
								if(!sol.blocked
										&& traceLine(PlayerUnit.head.posX, PlayerUnit.head.posY, PlayerUnit.spare.posX, PlayerUnit.spare.posY, 6, TF_ALL, hitPoint)
										&& traceLine(PlayerUnit.head.posX, PlayerUnit.head.posY, cur.posX, cur.posY, 6, TF_ALL, hitPoint))
									aim = 0;
								else if(PlayerUnit.spare.posY < cur.posY - 28)
									aim = 3;
								else
									aim = 2;
							}
							else if(PlayerUnit.spare.isNear(cur.posX,cur.posY - 16 ,14))									
							{
								candidate = cur;
							
								if(!sol.blocked && traceLine(PlayerUnit.head.posX, PlayerUnit.head.posY, PlayerUnit.spare.posX, PlayerUnit.spare.posY, 6, TF_ALL, hitPoint))
									aim = 0;
								else
									aim = 1;
							}
							else candidate = null;
							
							if(candidate != null)
							{
								int sp;
								
								// Reach is 30 when the head is in front of the soldier's heading
								// and 40 otherwise; mode 2 passes -1.
								if(PlayerUnit.mode == 2)
									sp = -1;
								else if(isForwardDir(cur.heading, PlayerUnit.head.posX - cur.posX, PlayerUnit.head.posY - cur.posY)) 
									sp = 30;
								else
									sp = 40;
									
								if(cur.isNear(PlayerUnit.head.posX,PlayerUnit.head.posY, sp))
									aim = 4;
								
								// Ties also replace the focus, so among equal aims the last
								// soldier scanned wins.
								if(aim >= PlayerUnit.aim)
								{
									PlayerUnit.focus = candidate;
									PlayerUnit.aim = (byte)aim;
								}
							}
						}
						else if(PlayerUnit.focus == null && PlayerUnit.mode != 2
								&& containsPoint(cur.getBounds(),PlayerUnit.spare.posX, PlayerUnit.spare.posY))
						{
							PlayerUnit.focus = cur;
							PlayerUnit.slowPointer = true;								
						}
					}

					// When the list is full the object is not drawn, but its pickup and focus
					// handling above has already run.
					if(tag >= MAX_NEARBY) continue; // the draw list is full
					nearbySprites[tag] = cur; 
							
					// Bit 0x40 objects are pushed onto the front of their list, so the newest is
					// drawn first.
					if((cur.flags & 0x40) != 0)
					{
						if(stickyStart < 0)
						{
							nearbyNext[tag] = -1;
							stickyStart = stickyEnd = tag;
						}
						else
						{
							nearbyNext[tag] = stickyStart;
							stickyStart = tag;
						}
					}
					else if((cur.flags & 0x80) != 0)
					{
						// Bit 0x80 objects are appended, keeping the scan order.
						if(nearbyEnd < 0)
						{
							nearbyNext[tag] = -1;
							nearbyStart = nearbyEnd = tag;							
						}
						else
						{
							nearbyNext[tag] = -1;
							nearbyNext[nearbyEnd] = tag;
							nearbyEnd = tag;
						}
					}
					else if(sortedFirst >= 0)
					{
						// insert sorted by y
						short j, p;
						int cy;

						p = -1;
						cy = cur.posY;
						
						// Kinds 0 and 7 sort 2 pixels higher, so they are drawn before others up
						// to 2 pixels lower; e.g. at y 100 one sorts as 98 and goes ahead of an
						// object at 99.
						if(cur.kind == 0 || cur.kind == 7) cy -= 2;
												
						// Find the first entry lower on screen; equal y values go after the
						// existing ones, so the sort is stable.
						for(j = sortedFirst ; j >= 0 && cy >= nearbySprites[j].posY ; j = nearbyNext[j])
							p = j;

						nearbyNext[tag] = j;
							
						if(p < 0) sortedFirst = tag;
						else nearbyNext[p] = tag;
							
						if(j < 0) sortedLast = tag;
					}
					else
					{
						nearbyNext[tag] = -1;
						sortedFirst = sortedLast = tag;
					}
																									
					tag++;
				}
			}
		}		
			
		// chain the lists: sticky, sorted, then the rest
		latchIndex = -1;
		
		// The draw order is the 0x40 list, then the y-sorted list, then the 0x80 list; nearbyStart
		// may be -1, which ends the chain.
		if(stickyStart >= 0)
		{
			latchIndex = stickyStart;
			
			if(sortedFirst >= 0)
			{
				nearbyNext[stickyEnd] = sortedFirst;
				nearbyNext[sortedLast] = nearbyStart;
			}
			else
				nearbyNext[stickyEnd] = nearbyStart;
			return;
		}
		
		if(sortedFirst >= 0)
		{
			latchIndex = sortedFirst;
			nearbyNext[sortedLast] = nearbyStart;
			return;
		}
		
		if(nearbyStart >= 0) latchIndex = nearbyStart;
	}
	
	public static final void updatePhase() {

		// During the won or lost summary nothing changes.
		if(state == 5) return;
		
		if(PlayerUnit.liveCount<=0) // force to death screen
		{
			setPhase(PlayerUnit.head, -1);
			return;
		}
		
		// Phase 3 is set by startLevel; this tick starts play and forces an objective check on the
		// next unpaused tick.
		if(updatePhase == 3)
		{
			updatePhase = 0;
			outcomeChanged = true;
			return;
		}
		
		// Phase 2 moves to the next stage along nextInCell, skipping stages with no objective
		// chain; when none is left, the level is won.
		if(updatePhase == 2)
		{
			spawnedSprites = spawnedSprites.nextInCell;
			
			if(spawnedSprites != null)
			{
				while(spawnedSprites.attributes[6] < 0)
				{
					spawnedSprites = spawnedSprites.nextInCell;					
				}
			
				updatePhase = 0;
				return;
			}
			
			setPhase(PlayerUnit.head,1);
			return;
		}
		
		// The objectives are linked through attributes[6]: any open one keeps play going, the
		// first failed one loses the level, and if all are done the stage ends.
		if(outcomeChanged)
		{
			outcomeChanged = false;
			updatePhase = 2;
			
			for(short spid = spawnedSprites.attributes[6] ; spid >= 0 ; spid = sprites[spid].attributes[6])
			{
				final int t = sprites[spid].getOutcome();
				if(t == OUTCOME_OPEN) updatePhase = 0;
				else if(t == OUTCOME_FAILED)
				{
					setPhase(sprites[spid], -1);
					break;
				}
			}
			
			// A finished stage shows its text and waits in state 3 for 200 ticks.
			if (updatePhase == 2)
			{
				setEventTimer(1,5);
				setEventTimer(0,4);
				setState((byte)3,200);
				
				// Later stages get their end messages; the first stage instead records
				// attributes[9] as sourceLink and sets timer 17, or clears both when it is
				// negative.
				if(spawnedSprites != firstSprite)
				{
					spawnedSprites.sendMessage( 1, spawnedSprites.linkId );
					spawnedSprites.sendMessage( 2, spawnedSprites.linkId );
					spawnedSprites.sendMessage( 3, spawnedSprites.linkId );
					spawnedSprites.sendMessage( 5, spawnedSprites.linkId );
					spawnedSprites.sendMessage( 4, spawnedSprites.linkId );
					return;
				}
				
				dx = spawnedSprites.attributes[9];
				if(dx >= 0)
				{
					sourceLink = (short)dx;
					setEventTimer(1,17);
					return;
				}
				
				sourceLink = -1;
				setEventTimer(0,17);
			}
		}
	}
	
	private static void processNextNode()
	{
		// Does nothing once the queue is drained, until setEdgeEnabled refills it.
		if(orderHead < orderCount)
		{
			computeDistances(nodeOrder[orderHead]);
			orderHead++;
		}		
	}

	/**
	 * Breadth first search from one node: hop counts and the first edge to take.
	 */
	private static void computeDistances(final int sourceIdx)
	{	
		// Each target starts unreachable (127) with no first edge, except the source, at 0.
		for(byte target = 0 ; target < nodeBounds.length ; target++)
		{
			reached[target] = false;
		
			nextHop[sourceIdx][target] = -1;
		
			if(sourceIdx == target)
				distances[sourceIdx][target] = 0;
			else
				distances[sourceIdx][target] = 127;
		}
		
		queueHead = 0;
		bfsCount = 0;
		reached[sourceIdx] = true;
		queued[sourceIdx] = true;
		
		// Direct neighbours over enabled edges get distance 1 with their own edge as first hop.
		// Those not yet queued are added to the work queue, which is how a recompute spreads
		// across the graph.
		for(byte i = 0 ; i < adjacentCount[sourceIdx] ; i++)
		{
			final byte edge = adjacentEdges[sourceIdx][i];
		
			if(edgeEnabled[edge])
			{
				final byte neighbor = edgeA[edge] != sourceIdx ? edgeA[edge] : edgeB[edge];
		
				bfsQueue[bfsCount++] = neighbor;
				reached[neighbor] = true;
				distances[sourceIdx][neighbor] = 1;
				nextHop[sourceIdx][neighbor] = edge;
			
				if(!queued[neighbor])
				{
					nodeOrder[orderCount++] = neighbor;
					queued[neighbor] = true;				
				}
			}
		}
			
		// Deeper nodes inherit the first edge of the node they were reached from. For example, in
		// a chain 0 -e5- 1 -e7- 2, node 2 gets distance 2 and first edge 5 from node 0.
		while(queueHead < bfsCount)
		{
			final byte current  = bfsQueue[queueHead++];
		
			for(byte i = 0 ; i < adjacentCount[current] ; i++)
			{
				final byte edge = adjacentEdges[current][i];
			
				if(edgeEnabled[edge])
				{
					final byte neighbor = edgeA[edge] != current ? edgeA[edge] : edgeB[edge];
				
					if(!reached[neighbor])
					{
						bfsQueue[bfsCount++] = neighbor;
						reached[neighbor] = true;
						distances[sourceIdx][neighbor] = (byte)(distances[sourceIdx][current] + 1);
						nextHop[sourceIdx][neighbor] = nextHop[sourceIdx][current];
					}
				}
			}	
		}
	}

	public final static void saveSnapshot(int savedUnitSlot)
	{
		// Like restoreSnapshot, the sprite in attributes[3] gets bit 0x10 and is inserted into its
		// cell.
		dx = sprites[savedUnitSlot].attributes[3];
		
		if(dx >= 0)
		{
			sprites[dx].flags |= 0x10;
			sprites[dx].insertIntoCell();
		}
		
		// The leader's slot, the current stage and the global counters are stored so that
		// restoreSnapshot can rebuild the squad around the leader.
		savedMeta[0] = (short)savedUnitSlot; 
		savedMeta[1] = (short)PlayerUnit.liveCount;
		savedMeta[2] = spawnedSprites.linkId;
		savedMeta[3] = (short)GameObject.hostageCount;
		savedMeta[4] = (short)GameObject.chargeCount;
		savedMeta[5] = (short)GameObject.recruitCount;
		savedMeta[6] = (short)GameObject.enemyCount; 
		
		System.arraycopy(statistics,0,savedStats,0,11);
		System.arraycopy(PlayerUnit.slotTypes,0,savedItems,0, 4); 
			
		// From here a later startLevel with connected set restores this point.
		snapshotSaved = true;
	}
}
