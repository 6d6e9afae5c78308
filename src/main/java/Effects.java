import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** The engine: the MIDlet's canvas, the game loop, keys, sounds, music, loading and drawing. */
public class Effects extends Canvas implements Runnable {
	/** True while the game loop runs. */
	boolean running;

	/** Keys held, a bit per key: 0 up, 1 down, 2 left, 3 right, 4..17 the keys of KEY_CODES, 18 fire. */
	static int keyState;

	/** Keys let go during this tick; cleared from keyState at its end. */
	static int keysReleased;

	/** Key codes of the key bits 4 to 17: 1 3 2 7 4 5 6 9 8 * 0 #, left and right soft key. */
	static final int[] KEY_CODES = {KEY_NUM1, KEY_NUM3, KEY_NUM2, KEY_NUM7, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM9, KEY_NUM8, KEY_STAR, KEY_NUM0, KEY_POUND, -6, -7};

	/** Last sound or message id per channel: 0 alerts, 1 effects, 4 messages. */
	static short[] soundIds = new short[5];

	/** The game's texts by id (text.txt). */
	static String[] hintTable;

	/** Set when the camera jumped. */
	static boolean cameraJumped;

	/** Number of the level being played. */
	static int level;

	/** Ticks a message waits for FIRE. */
	static final int MESSAGE_TICKS = 60;

	/** Result timer seen at the last tick, to score a level once. */
	static int shownResult;

	/** Squad members' health (high 16 bits) over its maximum (low ones), by slot. */
	static int[] hudHealth = new int[4];

	/** HUD counters: 2 gold, 3 stone. */
	static int[] hudCounters = new int[4];

	/** One image strip per sprite set. */
	static Image[] spriteImages;

	/** Text of the number file being read, and the read position. */
	static String data;
	static int dataPos;

	/** Colours of the terrain values, and of a closed door. */
	static final int[] TILE_COLORS = {0x586058, 0x486838, 0x707070, 0x707070, 0x707070, 0x707070, 0x8a6a40, 0x202020};
	static final int DOOR_COLOR = 0xa05020;

	/** Colours of the view marks: leader, item, calm and alerted soldier. */
	static final int[] MARK_COLORS = {0xffffff, 0xffff00, 0x00ff00, 0xff0000};

	/** Music: the track files, their sizes, and what MusicThread loads and plays. */
	static final String[] trackFiles = {"/0.mid", "/1.mid", "/2.mid", "/3.mid"};
	static final int[] trackSizes = {74, 42, 58, 58};
	static DataInputStream trackStream;
	static byte[] trackData;
	static Player player;
	static int loadedTrack = -1;
	static int requestedTrack;
	static boolean playRequested;
	static boolean trackLoops;

	/** Starts or resumes the game loop; the first start loads the game and level 0. */
	public void start() {
		// A second start while the loop runs would start a second loop thread, so it returns at
		// once.
		if (this.running) {
			return;
		}
		this.running = true;
		// Loading happens only while the sprite array is unset. The array is made after loadData,
		// so a failure there leaves it null and the next start loads again. A resume keeps the
		// level in play.
		if (spriteImages == null) {
			try {
				loadData();
				// There is one image strip per animation set, so the files spr0.png up to one less
				// than the set count must exist.
				spriteImages = new Image[GameObject.frameTable.length];
				for (int i = 0; i < spriteImages.length; i++) {
					spriteImages[i] = Image.createImage("/spr" + i + ".png");
				}
				// The music thread starts before the level loads; loadLevel only sets the request
				// fields it reads.
				new Thread(new MusicThread()).start();
				loadLevel(false, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		this.setFullScreenMode(true);
		Display.getDisplay(CMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/** Loads the texts, the animations and the object templates. */
	static void loadData() throws Exception {
		hintTable = readTexts("/text.txt");
		open("/anims.dat");
		// anims.dat holds the set count, then for each set its state count, then for each state
		// its frame count and frame values, in that order.
		GameObject.frameTable = new byte[next()][][];
		for (int set = 0; set < GameObject.frameTable.length; set++) {
			final byte[][] states = GameObject.frameTable[set] = new byte[next()][];
			for (int state = 0; state < states.length; state++) {
				states[state] = new byte[next()];
				for (int i = 0; i < states[state].length; i++) {
					states[state][i] = (byte) next();
				}
			}
		}
		open("/objects.dat");
		// objects.dat holds the pool, then five single records, then the dead sprite set. The
		// order of these reads must match the file.
		GameWorld.spritePool = readObjects();
		GameWorld.overlaySprite = readObject();
		GameWorld.armourSprite = readObject();
		GameWorld.focusSprite = readObject();
		GameWorld.activeSprite = readObject();
		PlayerUnit.spare = readObject();
		GameWorld.deadSpriteSet = (byte) next();
	}

	public void run() {
		while (this.running) {
			final long start = System.currentTimeMillis();
			try {
				// A failing tick is printed and the loop goes on, so one bad tick does not stop
				// the game.
				tick();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.repaint();
			this.serviceRepaints();
			// Ticks are 66 ms apart, about 15 a second. A 20 ms tick sleeps 46 ms. A tick of 62 ms
			// or more still sleeps 5 ms.
			final long rest = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException ex) {
			}
		}
	}

	/** One tick: the world, then the keys let go, and the score once the result shows. */
	static void tick() throws Exception {
		// The world runs before released keys are cleared, so a key that went down and up within
		// one tick is seen by exactly one update.
		GameWorld.update();
		synchronized (Effects.class) {
			keyState &= ~keysReleased;
			keysReleased = 0;
		}
		// Event timer 15 is the result shown. The score is computed only on the tick it turns from
		// zero to nonzero.
		final int result = GameWorld.getEventTimers()[15];
		if (result != 0 && shownResult == 0) {
			GameWorld.computeScore();
		}
		shownResult = result;
	}

	/** The key state bit of a key code; 0 for a key the game does not use. */
	final int keyBit(final int keyCode) {
		// Number and soft keys are matched before game actions, so a key that also maps to a game
		// action gets its own bit. KEY_NUM0, at index 10, gives 1 << 14.
		for (int i = 0; i < KEY_CODES.length; i++) {
			if (KEY_CODES[i] == keyCode) {
				return 1 << (i + 4);
			}
		}
		switch (this.getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 1 << 18;
		default:
			return 0;
		}
	}

	protected void keyPressed(final int keyCode) {
		final int bit = this.keyBit(keyCode);
		synchronized (Effects.class) {
			keyState |= bit;
			// A press cancels a release still pending in this tick, so the key stays down past the
			// tick's end.
			keysReleased &= ~bit;
		}
	}

	protected void keyReleased(final int keyCode) {
		final int bit = this.keyBit(keyCode);
		synchronized (Effects.class) {
			// The bit stays set until the end of the tick, so even a short tap is seen.
			keysReleased |= bit;
		}
	}

	/** True if a key of the mask is down; consume clears those keys until they are pressed again. */
	static synchronized boolean keyPressed(final int mask, final boolean consume) {
		final boolean down = (keyState & mask) != 0;
		if (consume) {
			// Consumed bits stay off until the key is pressed again, even while it is still held.
			keyState &= ~mask;
		}
		return down;
	}

	/** Plays a sound on channel 0 or 1, or shows text id as a message on channel 4. */
	static void playEffect(final short id, final byte channel, final int param) {
		// The channel must be 0 to 4. Channels 2 and 3 only record the id.
		soundIds[channel] = id;
		if (channel == 4) {
			// The text id must exist in text.txt: a null entry throws in formatText. A '#' in the
			// text starts a new line.
			GameWorld.hintLines = formatText(hintTable[id], "#");
			GameWorld.setState((byte) 2, MESSAGE_TICKS);
		} else if (channel < 2) {
			try {
				// The tone is MIDI note 60 + id, for 120 ms at volume 60. Id 0 plays note 60. A
				// tone that fails to play is ignored.
				Manager.playTone(60 + id, 120, 60);
			} catch (MediaException ex) {
			}
		}
	}

	/** HUD values: 0 clears, 1 and 3 a member's health, 2 counter index. */
	static void setHudValue(final int type, final int index, final int value) {
		// Type 0 zeroes all four slots of both arrays. Types 1 and 3 both fall to the health
		// branch. The index must be 0 to 3.
		if (type == 0) {
			for (int i = 0; i < 4; i++) {
				hudHealth[i] = hudCounters[i] = 0;
			}
		} else if (type == 2) {
			hudCounters[index] = value;
		} else {
			hudHealth[index] = value;
		}
	}

	/** The pieces of text between separators. */
	static String[] formatText(final String text, final String separator) {
		final Vector pieces = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			pieces.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		pieces.addElement(text.substring(start));
		final String[] lines = new String[pieces.size()];
		pieces.copyInto(lines);
		return lines;
	}

	/** Starts a level from the summary: the next when won, else this one from its checkpoint or its start. */
	static void loadLevel(final boolean won, final boolean next) throws Exception {
		// Only a won level moved on advances. The number goes up before the probe, and a missing
		// file wraps back to level 0.
		if (won && next) {
			final InputStream probe = Effects.class.getResourceAsStream("/level" + ++level + ".dat");
			if (probe == null) {
				level = 0;
			} else {
				probe.close();
			}
		}
		GameWorld.clearLevel();
		open("/level" + level + ".dat");
		// The tile size is a power of two: shift 4 gives 16 pixels.
		GameWorld.tileShift = next();
		GameWorld.tileSize = 1 << GameWorld.tileShift;
		GameWorld.mapWidth = next();
		GameWorld.mapHeight = next();
		// Tiles are row by row, at index y * mapWidth + x.
		GameWorld.tileData = new byte[GameWorld.mapWidth * GameWorld.mapHeight];
		for (int i = 0; i < GameWorld.tileData.length; i++) {
			GameWorld.tileData[i] = (byte) next();
		}
		final int nodes = next();
		GameWorld.nodeBounds = new short[nodes][];
		GameWorld.adjacentCount = new byte[nodes];
		GameWorld.adjacentEdges = new byte[nodes][];
		for (int i = 0; i < nodes; i++) {
			GameWorld.nodeBounds[i] = readShorts(4);
		}
		// Each edge record is: end a, end b, x, y, enabled. Ends are node indexes kept in bytes,
		// so a level holds at most 128 nodes.
		final int edges = next();
		GameWorld.edgeA = new byte[edges];
		GameWorld.edgeB = new byte[edges];
		GameWorld.nodeX = new short[edges];
		GameWorld.nodeY = new short[edges];
		GameWorld.edgeEnabled = new boolean[edges];
		for (int i = 0; i < edges; i++) {
			GameWorld.edgeA[i] = (byte) next();
			GameWorld.edgeB[i] = (byte) next();
			GameWorld.nodeX[i] = (short) next();
			GameWorld.nodeY[i] = (short) next();
			GameWorld.edgeEnabled[i] = next() != 0;
			// The first pass counts each node's edges. The arrays are then made at that size and
			// the counts reset, and the fill pass brings each count back to the node's degree.
			GameWorld.adjacentCount[GameWorld.edgeA[i]]++;
			GameWorld.adjacentCount[GameWorld.edgeB[i]]++;
		}
		for (int i = 0; i < nodes; i++) {
			GameWorld.adjacentEdges[i] = new byte[GameWorld.adjacentCount[i]];
			GameWorld.adjacentCount[i] = 0;
		}
		// The edge index is a byte, so a level holds at most 127 edges. Beyond that it wraps
		// negative.
		for (byte i = 0; i < edges; i++) {
			GameWorld.adjacentEdges[GameWorld.edgeA[i]][GameWorld.adjacentCount[GameWorld.edgeA[i]]++] = i;
			GameWorld.adjacentEdges[GameWorld.edgeB[i]][GameWorld.adjacentCount[GameWorld.edgeB[i]]++] = i;
		}
		GameWorld.edgeNode = new byte[next()];
		for (int i = 0; i < GameWorld.edgeNode.length; i++) {
			GameWorld.edgeNode[i] = (byte) next();
		}
		GameWorld.sprites = readObjects();
		// The camera limits are the map size in pixels minus the 208×186 view. A 40×24 map of
		// 16-pixel tiles gives 432 and 198.
		GameWorld.cameraMaxX = (short) (GameWorld.mapWidth * GameWorld.tileSize - 208);
		GameWorld.cameraMaxY = (short) (GameWorld.mapHeight * GameWorld.tileSize - 186);
		GameWorld.levelTexts = readTexts("/level" + level + ".txt");
		// This is true only when a lost level is retried.
		GameWorld.startLevel(!won && next);
		setTrack(0, true);
	}

	/** A resource as text. */
	static String readResource(final String name) throws Exception {
		// A missing resource gives null here, and the read below throws.
		final InputStream in = Effects.class.getResourceAsStream(name);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[512];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		// Bytes are decoded with the platform's default encoding.
		return new String(out.toByteArray());
	}

	/** Reads "id text" lines into a table indexed by id. */
	static String[] readTexts(final String name) throws Exception {
		final String text = readResource(name);
		String[] table = new String[0];
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// trim drops a trailing '\r', so CRLF files read the same.
			final String line = text.substring(start, end).trim();
			start = end + 1;
			final int space = line.indexOf(' ');
			// Blank lines and lines without a space after the id are skipped.
			if (space > 0) {
				final int id = Integer.parseInt(line.substring(0, space));
				if (id >= table.length) {
					final String[] grown = new String[id + 1];
					System.arraycopy(table, 0, grown, 0, table.length);
					table = grown;
				}
				table[id] = line.substring(space + 1);
			}
		}
		return table;
	}

	/** Opens a number file for next(). */
	static void open(final String name) throws Exception {
		data = readResource(name);
		dataPos = 0;
	}

	/** The next number of the open file; "//" comments run to the end of the line. */
	static int next() {
		char c;
		while ((c = data.charAt(dataPos)) <= ' ' || c == '/') {
			dataPos = c == '/' ? data.indexOf('\n', dataPos) : dataPos + 1;
		}
		final int start = dataPos;
		while (dataPos < data.length() && data.charAt(dataPos) > ' ') {
			dataPos++;
		}
		return Integer.parseInt(data.substring(start, dataPos));
	}

	static short[] readShorts(final int count) {
		final short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = (short) next();
		}
		return values;
	}

	/** A count of object records; each object's link id is its index. */
	static GameObject[] readObjects() {
		// The loop index is a short, so a count above 32767 never ends.
		final GameObject[] objects = new GameObject[next()];
		for (short i = 0; i < objects.length; i++) {
			(objects[i] = readObject()).linkId = i;
		}
		return objects;
	}

	/** An object record: kind x y flags spriteSet animState heading, 16 attributes, 4 bounds. */
	static GameObject readObject() {
		final int kind = next();
		// Kind 0 makes a PlayerUnit, kind 1 a Soldier, any other kind a plain GameObject.
		final GameObject obj = kind == 0 ? new PlayerUnit() : kind == 1 ? (GameObject) new Soldier() : new GameObject();
		obj.kind = (short) kind;
		obj.posX = (short) next();
		obj.posY = (short) next();
		obj.flags = (short) next();
		obj.spriteSet = (byte) next();
		obj.animState = (byte) next();
		obj.heading = (byte) next();
		obj.attributes = readShorts(16);
		obj.bounds = readShorts(4);
		return obj;
	}

	/** Requests a music track: 0 the level, 1 the hit cue, 2 complete, 3 failed. */
	static void setTrack(final int track, final boolean loop) {
		requestedTrack = track;
		trackLoops = loop;
		playRequested = true;
	}

	/** 0 stops and closes the player. */
	static void setMusicState(final int state) {
		// Other states do nothing. Resetting the loaded track makes the next request load it
		// again.
		if (state == 0 && player != null) {
			try {
				player.stop();
			} catch (MediaException ex) {
			}
			player.close();
			loadedTrack = -1;
		}
	}

	static String[] getTrackFiles() {
		return trackFiles;
	}

	static int[] getTrackSizes() {
		return trackSizes;
	}

	static DataInputStream getTrackStream() {
		return trackStream;
	}

	static void setTrackStream(final DataInputStream stream) {
		trackStream = stream;
	}

	static byte[] getTrackData() {
		return trackData;
	}

	static void setTrackData(final byte[] bytes) {
		trackData = bytes;
	}

	static Player getPlayer() {
		return player;
	}

	/** Takes the new player; a looping track plays on and on. */
	static void setPlayer(final Player newPlayer) {
		player = newPlayer;
		if (trackLoops) {
			// A loop count of -1 repeats without end.
			player.setLoopCount(-1);
		}
	}

	static int getLoadedTrack() {
		return loadedTrack;
	}

	static void setLoadedTrack(final int track) {
		loadedTrack = track;
	}

	static int getRequestedTrack() {
		return requestedTrack;
	}

	static boolean isPlayRequested() {
		return playRequested;
	}

	static void setPlayRequested(final boolean requested) {
		playRequested = requested;
	}

	/** Draws frame of sprite set with its top-left at x, y on screen. */
	static void drawFrame(final Graphics g, final int set, final int frame, final int x, final int y) {
		final Image image = spriteImages[set];
		// Frames are square with the strip's height as side: with a height of 16, frame 3 starts
		// at x 48.
		final int size = image.getHeight();
		g.drawRegion(image, frame * size, 0, size, size, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws an object's frame, bottom centre at its position. */
	static void drawSprite(final Graphics g, final GameObject obj) {
		final int size = spriteImages[obj.spriteSet].getHeight();
		// Size 16 at world x 100, with viewportLeft 0, draws from x 92 and 16 pixels above posY.
		drawFrame(g, obj.spriteSet, obj.frameId, obj.posX - GameWorld.viewportLeft - size / 2, obj.posY - GameWorld.viewportTop - size);
	}

	/** Type 1: blast circle of diameter value at x, y on screen; type 0: objective icon value over world point x, y. */
	static void drawIndicator(final Graphics g, final int x, final int y, final int value, final int type) {
		if (type == 1) {
			g.setColor(0xffffff);
			// x and y are the top-left of the circle's box, not its centre.
			g.drawArc(x, y, value, value, 0, 360);
		} else {
			// The icon is offset 4 left and 8 up from the world point.
			drawFrame(g, GameWorld.focusSprite.spriteSet, value, x - GameWorld.viewportLeft - 4, y - GameWorld.viewportTop - 8);
		}
	}

	/** A bar on screen, fill of width pixels full. */
	static void drawBar(final Graphics g, final int x, final int y, final int width, final int fill) {
		g.setColor(0x600000);
		g.fillRect(x, y, width, 4);
		g.setColor(0x00e000);
		g.fillRect(x, y, fill, 4);
	}

	/** Draws lines of text in a box centred at y. */
	static void drawTextBox(final Graphics g, final String[] lines, final int y) {
		final int height = g.getFont().getHeight();
		// Three 15-pixel lines at y 140 start at 140 - 22 = 118.
		final int top = y - lines.length * height / 2;
		g.setColor(0x000040);
		g.fillRect(4, top - 3, 200, lines.length * height + 6);
		g.setColor(0xffffff);
		// drawRect covers width + 1 and height + 1 pixels, so 199 and +5 outline the filled box
		// exactly.
		g.drawRect(4, top - 3, 199, lines.length * height + 5);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 104, top + i * height, Graphics.TOP | Graphics.HCENTER);
		}
	}

	protected void paint(final Graphics g) {
		final int left = GameWorld.viewportLeft;
		final int top = GameWorld.viewportTop;
		final int size = GameWorld.tileSize;
		final int[] timers = GameWorld.getEventTimers();
		// The map uses the top 208×186 pixels; the 22 rows below are the HUD.
		g.setClip(0, 0, 208, 186);
		// Only tiles that overlap the view are filled.
		for (int y = top / size; y < GameWorld.mapHeight && y * size < top + 186; y++) {
			for (int x = left / size; x < GameWorld.mapWidth && x * size < left + 208; x++) {
				final int tile = GameWorld.tileData[y * GameWorld.mapWidth + x];
				// Tile bit 16 means a closed door. The low three bits pick the terrain colour.
				g.setColor((tile & 16) != 0 ? DOOR_COLOR : TILE_COLORS[tile & 7]);
				g.fillRect(x * size - left, y * size - top, size, size);
			}
		}
		// The nearby list is linked through nearbyNext and ends at a negative index.
		for (int i = GameWorld.latchIndex; i >= 0; i = GameWorld.nearbyNext[i]) {
			GameWorld.nearbySprites[i].paint(g);
		}
		for (int i = 0; i < GameWorld.effectCount; i++) {
			final short[] mark = GameWorld.effects[i];
			final int x = mark[0] - left;
			final int y = mark[1] - top;
			// The low two bits pick the colour. Bit 1, set for both soldier colours, also draws
			// the 24-pixel facing line. Bits 8 to 10 give the direction.
			final int dir = mark[2] >> 8 & 7;
			g.setColor(MARK_COLORS[mark[2] & 3]);
			g.drawRect(x - 5, y - 2, 10, 4);
			if ((mark[2] & 2) != 0) {
				g.drawLine(x, y - 10, x + GameObject.dirX[dir] * 24, y - 10 + GameObject.dirY[dir] * 24);
			}
		}
		g.setColor(0xff0000);
		for (int i = 0; i < Soldier.pathCount; i++) {
			g.drawLine(Soldier.pathX[i] - left - 3, Soldier.pathY[i] - top, Soldier.pathX[i] - left + 3, Soldier.pathY[i] - top);
			g.drawLine(Soldier.pathX[i] - left, Soldier.pathY[i] - top - 3, Soldier.pathX[i] - left, Soldier.pathY[i] - top + 3);
		}
		g.setColor(0xffff00);
		for (int i = 0; i < GameWorld.pathLength; i++) {
			g.fillRect(GameWorld.pathX[i] - left - 2, GameWorld.pathY[i] - top - 2, 5, 5);
		}
		// The route is drawn once, then cleared, so it shows only when set again before the next
		// paint.
		GameWorld.pathLength = 0;
		PlayerUnit.spare.paint(g);
		if (PlayerUnit.marker != null) {
			PlayerUnit.marker.paint(g);
		}
		if (timers[2] != 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 208, 186);
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(0x000000);
		g.fillRect(0, 186, 208, 22);
		for (int i = 0; i < 4; i++) {
			if (hudHealth[i] != 0) {
				// The fill is 22 × health / max: 100 of 200 gives 11. A nonzero slot must have a
				// nonzero max, or this divides by zero.
				drawBar(g, 4 + i * 26, 190, 22, 22 * (hudHealth[i] >> 16) / (hudHealth[i] & 0xffff));
			}
		}
		g.setColor(timers[6] != 0 ? 0xff4040 : 0xffffff);
		g.drawString((timers[6] != 0 ? "AIM " : "") + "G" + hudCounters[2] + " S" + hudCounters[3], 204, 188, Graphics.TOP | Graphics.RIGHT);
		if (timers[10] > 0) {
			g.drawString("" + timers[10], 4, 195, Graphics.TOP | Graphics.LEFT);
		}
		final byte state = GameWorld.state;
		if (state >= 2 && state <= 4 && GameWorld.hintLines != null) {
			drawTextBox(g, GameWorld.hintLines, 140);
		} else if (state == 1) {
			drawFrame(g, GameWorld.activeSprite.spriteSet, GameWorld.activeSprite.frameId, 92, 20);
			drawTextBox(g, formatText(hintTable[36], "#"), 100);
		} else if (state == 5 && timers[15] != 0) {
			final int[] stats = GameWorld.statistics;
			// Text 30 is mission complete (result 1) and text 31 is failed (result 2).
			drawTextBox(g, formatText(hintTable[29 + timers[15]] + "#" + hintTable[32] + " " + stats[2] + "#" + hintTable[33] + " " + stats[8] + "#" + hintTable[34] + " " + stats[0] + "#" + hintTable[35], "#"), 93);
		}
	}
}
