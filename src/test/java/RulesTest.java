import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Faults in the rules, branches and error paths that play rests on. */
public class RulesTest extends Play {
	/** FIRE at a point where no one can go: the refusal tone, and nobody moves. */
	static void assertRefused(final int x, final int y) throws Exception {
		final int leaderX = PlayerUnit.head.posX;
		// Cleared to -1 first so that the 0 checked below can only come from this order.
		Effects.soundIds[1] = -1;
		order(x, y, 20);
		assertEquals(0, Effects.soundIds[1]);
		assertEquals(leaderX, PlayerUnit.head.posX);
	}

	@Test
	public void aWallAClosedDoorsOtherSideAndACrateAreRefusedWalkTargets() throws Exception {
		play();
		assertRefused(176, 40);
		assertRefused(200, 150);
		order(150, 150, 40);
		order(60, 240, 60);
		assertRefused(144, 322);
	}

	@Test
	public void aLockedDoorRefusesUntilMessage3ReachesIt() throws Exception {
		play();
		toLockedDoor();
		order(456, 296, 1);
		assertEquals(24, Effects.soundIds[1]);
		assertEquals(0, GameWorld.state);
		obj(LOCKED_DOOR).handleMessage(3, -1, -1);
		order(456, 296, 1);
		assertEquals(1, GameWorld.state);
	}

	@Test
	public void theGuardKillingTheMustSaveHostageFailsTheMission() throws Exception {
		play(GUARD);
		obj(GUARD).handleMessage(9, GUARD, GUARD);
		assertTrue(tickUntilState(5, 600));
		assertEquals(-1, obj(HOSTAGE).phase);
		// Mission failure shows as state 5 with event timer 15 at 2, the same in both failure
		// tests.
		assertEquals(2, GameWorld.getEventTimers()[15]);
	}

	@Test
	public void goldThrownOnTheChargeBlowsItUpAndFailsTheMission() throws Exception {
		play();
		toCharge();
		point(420, 60);
		press(NUM7);
		assertTrue(tickUntilState(5, 600));
		assertEquals(-1, obj(CHARGE).phase);
		assertEquals(2, GameWorld.getEventTimers()[15]);
	}

	@Test
	public void placeModeLeavesWith1AndIsRefusedWhileASoldierIsAlerted() throws Exception {
		play(TURNER);
		press(NUM1);
		assertEquals(1, PlayerUnit.mode);
		press(NUM1);
		assertEquals(0, PlayerUnit.mode);
		obj(TURNER).handleMessage(9, TURNER, TURNER);
		tick(1);
		// Cleared again so that a 0 here would come from this refused press, not from the alert.
		Effects.soundIds[1] = -1;
		press(NUM1);
		assertEquals(0, PlayerUnit.mode);
		assertEquals(0, Effects.soundIds[1]);
	}

	@Test
	public void aPatrolWalksItsRoundAndATurnerTurnsBothShowingTheirView() throws Exception {
		play(PATROL, TURNER);
		final Soldier patrol = (Soldier) obj(PATROL);
		final Soldier turner = (Soldier) obj(TURNER);
		final int heading = turner.heading;
		tick(20);
		// Allows 4 either side of 286 after 20 ticks.
		assertEquals(286, patrol.posX, 4);
		tick(40);
		assertTrue(turner.heading != heading);
		boolean shown = false;
		for (int i = 0; i < GameWorld.effectCount; i++) {
			// Entry field 2 packs kind 2 in the low byte and the heading from bit 8 up; heading 3
			// gives 2 | 768 = 770. A match also needs the entry at the turner's x.
			shown |= GameWorld.effects[i][2] == (2 | turner.heading << 8) && GameWorld.effects[i][0] == turner.posX;
		}
		assertTrue(shown);
	}

	@Test
	public void theAlarmRunnerRunsToHisPointThenCallsHelp() throws Exception {
		play(RUNNER);
		final Soldier runner = (Soldier) obj(RUNNER);
		runner.handleMessage(9, RUNNER, RUNNER);
		assertEquals(2, runner.state);
		tick(100);
		assertTrue(runner.isNear(300, 40, 8));
		assertTrue(GameWorld.activeSprites.contains(obj(CALLED)));
		assertTrue(((Soldier) obj(CALLED)).state != 0);
	}

	@Test
	public void theSniperShowsHisAim() throws Exception {
		play(SNIPER);
		throughLockedDoor();
		order(480, 200, 40);
		order(560, 100, 1);
		boolean aimed = false;
		// Polls for at most 150 ticks and stops on the first tick with a path drawn.
		for (int i = 0; i < 150 && !aimed; i++) {
			tick(1);
			aimed = Soldier.pathCount > 0;
		}
		assertTrue(aimed);
	}

	@Test
	public void armourTakesAQuarterABombCarrierBlowsUpWhenHitAndTheDeadStayDown() throws Exception {
		play(BOMBER, ARMOURED);
		final Soldier armoured = (Soldier) obj(ARMOURED);
		armoured.takeDamage(PlayerUnit.head, 40);
		assertEquals(80, armoured.health);
		final Soldier bomber = (Soldier) obj(BOMBER);
		bomber.takeDamage(PlayerUnit.head, 40);
		// Bit 256 must be clear straight after the hit, before any tick runs.
		assertEquals(0, bomber.params[14] & 256);
		tick(20);
		assertFalse(bomber.isAlive());
		tick(200);
		assertEquals(65, bomber.state);
		assertTrue(inCell(bomber));
		armoured.handleMessage(9, ARMOURED, ARMOURED);
		armoured.state = 0; // lost his target
		armoured.handleMessage(9, ARMOURED, ARMOURED);
		armoured.takeDamage(PlayerUnit.head, 612);
		tick(400);
		assertFalse(GameObject.collectedItems.contains(armoured));
	}
}
