/*
 * Plays level 0 feature by feature in play order, through the Play helpers only: start() or play()
 * loads the level with loadLevel, an order moves the pointer, taps FIRE and ticks, and a tap sets
 * a key in both keyState and keysReleased so the world sees it for one tick. Assertions then read
 * static state: GameWorld fields and timers, PlayerUnit counts, the HUD arrays and the last id per
 * soundIds channel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test for each thing the game does, in play order, through the game's own path. */
public class GameTest extends Play {
	@Test
	public void theStartLoadsLevel0WithTheSquadAndTheBriefingUntilFire() throws Exception {
		start();
		// Level 0's map is 40 by 24 tiles, one byte per tile read by next().
		assertEquals(40 * 24, GameWorld.tileData.length);
		assertEquals(2, PlayerUnit.liveCount);
		assertEquals(LEADER, PlayerUnit.head.linkId);
		assertEquals(3, GameWorld.state);
		assertEquals("Free both hostages,", GameWorld.hintLines[0]);
		assertTrue(GameWorld.latchIndex >= 0);
		press(FIRE);
		assertEquals(0, GameWorld.state);
		obj(HOSTAGE).flags |= 0x80;
		GameWorld.updateNearby();
		boolean drawn = false;
		for (int i = GameWorld.latchIndex; i >= 0; i = GameWorld.nearbyNext[i]) {
			drawn |= GameWorld.nearbySprites[i] == obj(HOSTAGE);
		}
		assertTrue(drawn);
		// Clones MAX_NEARBY more copies at the leader's spot, so updateNearby runs with more
		// candidates than that constant; the test only needs the call to return.
		for (int i = 0; i < GameWorld.MAX_NEARBY; i++) {
			obj(HOSTAGE).cloneAt(PlayerUnit.head.posX, PlayerUnit.head.posY, 0x200, (byte) 0);
		}
		GameWorld.updateNearby();
	}

	@Test
	public void thePointerMovesStaysOnScreenAndTheCameraFollows() throws Exception {
		play();
		final int x = PlayerUnit.spare.posX;
		// Set directly with no release bit, RIGHT stays held for all 60 ticks.
		Effects.keyState = RIGHT;
		tick(60);
		assertTrue(PlayerUnit.spare.posX > x + 100);
		assertTrue(PlayerUnit.spare.posX <= GameWorld.viewportLeft + 208);
		assertTrue(GameWorld.viewportLeft > 0);
		// Bit 10 is KEY_CODES index 6, the 6 key.
		Effects.keyState = 1 << 10;
		tick(5);
		assertTrue(PlayerUnit.spare.posX <= GameWorld.viewportLeft + 208);
	}

	@Test
	public void theSquadWalksAroundWallsAndFormsUp() throws Exception {
		play();
		order(150, 150, 40);
		order(60, 240, 60);
		assertTrue(leaderNear(60, 240, 8));
		assertTrue(PlayerUnit.head.next.isNear(60, 240, 30));
	}

	@Test
	public void anUnlockedDoorOpens() throws Exception {
		play();
		PlayerUnit.gold = PlayerUnit.stone = 0;
		order(184, 96, 1);
		int countdown = 0;
		for (int i = 0; i < 70; i++) {
			tick(1);
			// timers[10] is the number paint shows at the HUD's lower left while it is above 0;
			// the largest value seen over the 70 ticks is kept, so a count that has ended by the
			// last tick still passes.
			countdown = Math.max(countdown, GameWorld.getEventTimers()[10]);
		}
		assertTrue(countdown > 0);
		assertEquals(1, obj(DOOR).phase);
		assertEquals(0, GameWorld.tileAt(11, 5, false, 16));
		assertTrue(GameWorld.edgeEnabled[3]);
		assertEquals(3, Effects.soundIds[1]);
		assertTrue(GameWorld.activeSprites.contains(obj(CALLED)));
	}

	@Test
	public void theDoorMenuOpensAndThrowsStoneBeyond() throws Exception {
		play();
		order(184, 96, 1);
		// State 1 is the one in which paint draws activeSprite's frame over text 36.
		assertEquals(1, GameWorld.state);
		press(DOWN);
		tick(12);
		assertEquals(0, GameWorld.state);
		order(184, 96, 1);
		press(LEFT);
		tick(80);
		assertEquals(1, obj(DOOR).phase);
		assertEquals(1, PlayerUnit.stone);
	}

	@Test
	public void aHostageIsFreed() throws Exception {
		play();
		openDoor();
		order(240, 56, 70);
		assertEquals(1, obj(HOSTAGE).phase);
		// statistics[8] is the figure paint shows after text 33 in the summary.
		assertEquals(1, GameWorld.statistics[8]);
		// Text 12 is the one whose first line EngineTest reads as "Hostage freed!".
		assertEquals(12, Effects.soundIds[4]);
	}

	@Test
	public void aChargeIsSabotaged() throws Exception {
		play();
		toCharge();
		order(420, 56, 60);
		assertEquals(1, obj(CHARGE).phase);
		assertEquals(27, Effects.soundIds[4]);
	}

	@Test
	public void enteringAnArmedZoneFiresItsLinks() throws Exception {
		play();
		order(150, 150, 40);
		order(60, 240, 60);
		assertTrue(inCell(obj(RECRUIT_ZONE)));
		order(50, 300, 40);
		assertEquals(3, PlayerUnit.liveCount);
		assertFalse(inCell(obj(RECRUIT_ZONE)));
		obj(RECRUIT_ZONE).handleMessage(1, -1, -1);
		obj(RECRUIT_ZONE).handleMessage(2, -1, -1);
		assertFalse(GameWorld.activeSprites.contains(obj(RECRUIT_ZONE)));
	}

	@Test
	public void aWaitingMemberJoins() throws Exception {
		play();
		obj(WAITING).handleMessage(1, -1, -1);
		assertEquals(3, PlayerUnit.liveCount);
		assertTrue(PlayerUnit.head.next.next == obj(WAITING));
		// Health sits in the high 16 bits and its maximum in the low ones, so this is 200 of 200,
		// a full 22-pixel bar in the third HUD slot.
		assertEquals(200 << 16 | 200, Effects.hudHealth[2]);
		assertEquals(19, Effects.soundIds[4]);
	}

	@Test
	public void goldFound() throws Exception {
		play();
		obj(GOLD).handleMessage(5, GOLD_ZONE, GOLD_ZONE);
		assertEquals(6, PlayerUnit.gold);
		// hudCounters[2] is the G count in the HUD string.
		assertEquals(6, Effects.hudCounters[2]);
		assertEquals(14, Effects.soundIds[4]);
	}

	@Test
	public void aCheckpointSavesTheState() throws Exception {
		play();
		throughLockedDoor();
		order(520, 290, 40);
		assertTrue(GameWorld.snapshotSaved);
		assertEquals(15, Effects.soundIds[4]);
	}

	@Test
	public void theSquadShootsAndTakesDownASoldierNextToTheLeader() throws Exception {
		play(TURNER);
		openDoor();
		order(240, 100, 30);
		point(340, 110);
		Effects.keyState = FIRE;
		tick(40);
		Effects.keyState = 0;
		assertFalse(obj(TURNER).isAlive());
		// statistics[2] is the figure paint shows after text 32 in the summary.
		assertEquals(1, GameWorld.statistics[2]);
		play(GUARD);
		openDoor();
		order(242, 36, 30);
		point(270, 30);
		assertEquals(4, PlayerUnit.aim);
		press(FIRE);
		assertFalse(obj(GUARD).isAlive());
		assertEquals(1, GameWorld.statistics[3]);
	}

	@Test
	public void placeModeClosesInAndTakesDown() throws Exception {
		play(GUARD);
		openDoor();
		order(220, 100, 30);
		// NUM1 is bit 4, KEY_CODES index 0, the 1 key.
		press(NUM1);
		assertEquals(1, PlayerUnit.mode);
		point(270, 30);
		press(FIRE);
		assertTrue(PlayerUnit.dragging);
		tick(60);
		assertFalse(obj(GUARD).isAlive());
		assertEquals(1, GameWorld.statistics[3]);
		assertEquals(0, PlayerUnit.mode);
	}

	@Test
	public void aimModeSwaysFollowsAndShootsStrong() throws Exception {
		play(TURNER);
		openDoor();
		order(240, 100, 30);
		press(NUM0);
		assertEquals(2, PlayerUnit.mode);
		assertEquals(240, PlayerUnit.head.speed);
		point(340, 110);
		final int x = PlayerUnit.spare.posX;
		tick(2);
		assertTrue(PlayerUnit.spare.posX != x);
		tick(4);
		// 104 is half the 208-pixel view width, so the camera stays centred within 3 pixels on the
		// pointer while aiming and, at the end, on the leader.
		assertEquals(PlayerUnit.spare.posX - 104, GameWorld.viewportLeft, 3);
		press(FIRE);
		tick(2);
		assertFalse(obj(TURNER).isAlive());
		press(NUM0);
		assertEquals(0, PlayerUnit.mode);
		assertEquals(40, PlayerUnit.head.speed);
		assertEquals(PlayerUnit.head.posX - 104, GameWorld.viewportLeft, 3);
	}

	@Test
	public void goldBlastsAndStoneStuns() throws Exception {
		play(TURNER, GUARD);
		openDoor();
		order(240, 100, 30);
		point(335, 120);
		// NUM7 is bit 7, KEY_CODES index 3; NUM3 below is bit 5, index 1.
		press(NUM7);
		assertEquals(3, PlayerUnit.gold);
		assertEquals(3, Effects.hudCounters[2]);
		tick(20);
		assertFalse(obj(TURNER).isAlive());
		point(270, 45);
		press(NUM3);
		assertEquals(1, Effects.hudCounters[3]);
		boolean flash = false;
		for (int i = 0; i < 20; i++) {
			tick(1);
			// A nonzero timers[2] makes paint cover the view in white, so the loop looks for it on
			// any tick.
			flash |= GameWorld.getEventTimers()[2] != 0;
		}
		assertTrue(flash);
		final Soldier stunned = (Soldier) obj(GUARD);
		assertTrue(stunned.stunTimer > 0);
		final int heading = stunned.heading;
		final int x = stunned.posX;
		tick(8);
		assertTrue(stunned.heading != heading);
		assertEquals(x, stunned.posX);
	}

	@Test
	public void aSoldierSpotsTheSquadAlertsAndAttacks() throws Exception {
		play(TURNER);
		toCharge();
		order(420, 120, 30);
		for (int i = 0; i < 60 && ((Soldier) obj(TURNER)).state == 0; i++) {
			tick(1);
		}
		assertTrue(((Soldier) obj(TURNER)).state != 0);
		// Channel 0 of soundIds is the alert channel.
		assertEquals(11, Effects.soundIds[0]);
		assertTrue(GameWorld.alarmRaised);
		boolean hit = false;
		for (int i = 0; i < 150 && !hit; i++) {
			tick(1);
			hit = PlayerUnit.head.health < 200 || PlayerUnit.head.next.health < 200;
		}
		assertTrue(hit);
		assertEquals(1, Effects.getRequestedTrack());
	}

	@Test
	public void theWholeSquadDeadFailsTheMission() throws Exception {
		play();
		final PlayerUnit second = PlayerUnit.head.next;
		PlayerUnit.head.takeDamage(null, 200);
		second.takeDamage(null, 200);
		tick(1);
		assertEquals(5, GameWorld.state);
		// A timers[15] of 2 makes paint title the summary with text 31 (29 + 2), and tick scores
		// the level on the first tick it turns nonzero.
		assertEquals(2, GameWorld.getEventTimers()[15]);
		assertEquals(3, Effects.getRequestedTrack());
	}

	@Test
	public void stagesEndInMissionComplete() throws Exception {
		play(PATROL);
		obj(HOSTAGE).activate(true);
		obj(HOSTAGE2).activate(true);
		obj(CHARGE).activate(true);
		obj(PATROL).takeDamage(PlayerUnit.head, 612);
		assertTrue(tickUntilState(3, 600));
		assertEquals("Well done! The east", GameWorld.hintLines[0]);
		assertTrue((obj(LOCKED_DOOR).flags & 0x10) != 0);
		assertTrue(GameWorld.routeLength > 0);
		press(FIRE);
		obj(EXIT).activate(true);
		assertTrue(tickUntilState(5, 600));
		// 1 selects text 30 as the summary title.
		assertEquals(1, GameWorld.getEventTimers()[15]);
		assertEquals(2, Effects.getRequestedTrack());
		assertEquals(2, GameWorld.statistics[8]);
		assertTrue(GameWorld.statistics[0] > 0);
	}

	@Test
	public void afterTheSummaryGoOnRetryOrRestart() throws Exception {
		play();
		GameWorld.setPhase(PlayerUnit.head, 1);
		tick(20);
		press(FIRE);
		assertTrue(GameWorld.latchIndex < 0 || GameWorld.nearbySprites[GameWorld.latchIndex] != null);
		tick(2);
		// The level does not advance: loadLevel changes level only when won and next are both
		// true.
		assertEquals(0, Effects.level);
		assertEquals(3, GameWorld.state);
		press(FIRE);
		tick(12);
		obj(CHECKPOINT).activate(true);
		GameWorld.setPhase(PlayerUnit.head, -1);
		tick(50);
		press(FIRE);
		assertEquals(0, GameWorld.state);
		assertEquals(2, PlayerUnit.liveCount);
		assertTrue(leaderNear(488, 296, 4));
		assertEquals(MAIN_STAGE, GameWorld.spawnedSprites.linkId);
		// statistics[0] is the figure paint shows after text 34 in the summary.
		assertEquals(-2000, GameWorld.statistics[0]);
		GameWorld.setPhase(PlayerUnit.head, -1);
		tick(50);
		// LEFT_SOFT is bit 16, KEY_CODES index 12, key code -6.
		press(LEFT_SOFT);
		tick(2);
		assertEquals(3, GameWorld.state);
		assertFalse(GameWorld.snapshotSaved);
		assertEquals(0, GameWorld.statistics[0]);
	}

	@Test
	public void theLevelMusicLoopsAndEveryTrackLoadsWhole() throws Exception {
		start();
		// loadLevel ends with setTrack(0, true), and no MusicThread is started here to clear
		// playRequested.
		assertEquals(0, Effects.getRequestedTrack());
		assertTrue(Effects.trackLoops && Effects.isPlayRequested());
		for (int i = 0; i < 4; i++) {
			new MusicThread().loadTrack(i);
			final byte[] track = Effects.getTrackData();
			// Each track must start with the MIDI header MThd and end with the end-of-track event
			// FF 2F 00, whose 2F is the second-last byte.
			assertEquals("MThd", new String(track, 0, 4));
			assertEquals(0x2f, track[track.length - 2]);
		}
	}
}
