/*
 * Checks three engine rules, each test starting from play(): tick clears released keys only after
 * the world has read them, a channel-4 message holds the world in state 2, and loadLevel files
 * each edge under both its end nodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's rules that play rests on: keys, messages, the loaded graph. */
public class EngineTest extends Play {
	@Test
	public void aTapIsSeenOnceAHeldKeyStaysAndConsumingClearsIt() throws Exception {
		play();
		final int x = PlayerUnit.spare.posX;
		// RIGHT is both held and released, so the first tick moves the pointer 7 pixels and then
		// clears it, while DOWN stays held until consumed.
		Effects.keyState = RIGHT | DOWN;
		Effects.keysReleased = RIGHT;
		tick(1);
		assertEquals(x + 7, PlayerUnit.spare.posX);
		tick(1);
		assertEquals(x + 7, PlayerUnit.spare.posX);
		assertFalse(Effects.keyPressed(RIGHT, false));
		assertTrue(Effects.keyPressed(UP | DOWN, true));
		assertFalse(Effects.keyPressed(DOWN, false));
	}

	@Test
	public void aMessageWaitsInState2ForFireOrItsTime() throws Exception {
		play();
		Effects.playEffect((short) 12, (byte) 4, 0);
		assertEquals(2, GameWorld.state);
		assertEquals("Hostage freed!", GameWorld.hintLines[0]);
		tick(Effects.MESSAGE_TICKS - 1);
		assertEquals(2, GameWorld.state);
		press(FIRE);
		assertEquals(16, Effects.soundIds[4]);
		assertEquals(2, GameWorld.state);
		tick(Effects.MESSAGE_TICKS + 1);
		assertEquals(0, GameWorld.state);
	}

	@Test
	public void theLoaderBuildsTheNavigationGraph() throws Exception {
		play();
		assertEquals(9, GameWorld.nodeBounds.length);
		assertEquals(8, GameWorld.edgeA.length);
		int ends = 0;
		for (int node = 0; node < 9; node++) {
			for (int i = 0; i < GameWorld.adjacentCount[node]; i++) {
				final int edge = GameWorld.adjacentEdges[node][i];
				assertTrue(GameWorld.edgeA[edge] == node || GameWorld.edgeB[edge] == node);
				ends++;
			}
		}
		// Each of the 8 edges is filed under both end nodes, so the lists hold 16 entries in all.
		assertEquals(16, ends);
		assertEquals(3, GameWorld.edgeNode[0]);
		assertFalse(GameWorld.edgeEnabled[GameWorld.edgeNode[1]]);
		// The map is 40 tiles of 16 pixels, so 640 - 208 = 432; its 24 rows give 384 - 186 = 198.
		assertEquals(432, GameWorld.cameraMaxX);
		assertEquals(198, GameWorld.cameraMaxY);
		assertEquals(2, GameWorld.distances[0][1]);
		assertEquals(0, GameWorld.nextHop[0][1]);
		assertEquals(127, GameWorld.distances[0][4]);
	}
}
