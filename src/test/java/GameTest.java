/*
 * Drives a GameCanvas through its tick loop by setting the same down and hit key arrays that its
 * key listener fills, then checks positions, counters and frame-buffer pixels. The @Before method
 * resets the three static settings that single tests change, since a canvas reads them when built
 * and on each tick. A test then builds a fresh canvas, mostly through game(), which clears the
 * starting pause. Helpers keep key state and camera consistent: press holds a key for some ticks,
 * and place moves an actor and recentres the camera.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.Before;
import org.junit.Test;

// The jobs as a player meets them: keys held through the canvas's ticks.
public class GameTest {
	GameCanvas c;

	/**
	 * coopMode and largeScreen are static and set the actor count and view size when a canvas is
	 * built, so a test that sets them would otherwise leak into the next one.
	 */
	@Before
	public void plainStart() {
		GameCanvas.coopMode = false;
		GameCanvas.largeScreen = false;
		GameCanvas.exitArea = 0;
	}

	// area 0, past its starting pause
	GameCanvas game() {
		c = new GameCanvas();
		// A pause counter of -1 skips START_PAUSE, so the first tick already moves actors.
		c.pauseCounter = -1;
		return c;
	}

	void press(int key, int ticks) {
		// GameCanvas.take clears hit on the first tick that reads it, so a one-shot action fires
		// once while down stays true for every tick.
		c.down[key] = c.hit[key] = true;
		ticks(ticks);
		c.down[key] = false;
	}

	void ticks(int n) {
		for (int i = 0; i < n; i++) {
			c.tick();
		}
	}

	void place(Actor a, int x, int y) {
		a.mapDrawX = x;
		a.mapDrawY = y;
		// Recentring keeps cameraX and cameraY matched to the new place, which the pixel checks
		// rely on.
		c.centerCamera();
	}

	@Test
	public void startLoadsArea0AndPlaysAfterThePause() {
		c = new GameCanvas();
		Actor p = c.players[0];
		assertEquals(0, c.currentArea);
		assertEquals(5, c.players.length);
		assertTrue(c.players[1].passive);
		// The counter starts at 25 and loses one per tick, so after these 25 ticks it is 0 and the
		// player has not moved; the next tick takes it to -1 and the step happens.
		press(KeyEvent.VK_UP, GameCanvas.START_PAUSE);
		assertEquals(48, p.mapDrawX);
		press(KeyEvent.VK_UP, 1);
		assertNotEquals(48, p.mapDrawX);
	}

	@Test
	public void steeringWalksTurnsStrafesAndSlidesAlongWalls() {
		game();
		Actor p = c.players[0];
		p.heading = 0;
		int camera = c.cameraX;
		press(KeyEvent.VK_UP, 1);
		// Heading 0 points along +x, so one forward step takes x from 48 to 52 and the camera
		// scrolls by the same 4.
		assertEquals(52, p.mapDrawX);
		assertEquals(camera + 4, c.cameraX);
		press(KeyEvent.VK_DOWN, 1);
		assertEquals(48, p.mapDrawX);
		press(KeyEvent.VK_RIGHT, 1);
		assertEquals(20, p.heading);
		press(KeyEvent.VK_LEFT, 1);
		press(KeyEvent.VK_SLASH, 1);
		assertEquals(180, p.heading);
		press(KeyEvent.VK_COMMA, 1);
		// Facing 180 with y growing downwards, left is +y, so the strafe takes y from 48 to 52.
		assertEquals(52, p.mapDrawY);
		c.slowed[0] = true;
		c.playerTimers[0] = 5;
		press(KeyEvent.VK_UP, 1);
		// Slowed, the step halves: 48 minus 2 is 46.
		assertEquals(46, p.mapDrawX);
		c.slowed[0] = false;
		c.frozen[0] = true;
		press(KeyEvent.VK_UP, 1);
		assertEquals(46, p.mapDrawX);
		c.frozen[0] = false;
		// straight into the wall nothing moves; the slide widens until a way is free
		place(p, 26, 100);
		press(KeyEvent.VK_UP, 1);
		assertEquals(26, p.mapDrawX);
		press(KeyEvent.VK_UP, 2);
		assertEquals(24, p.mapDrawX);
		assertEquals(97, p.mapDrawY);
	}

	@Test
	public void drawPutsTheTurnedActorItsShadowAndItemAtItsScreenPlace() {
		game();
		Actor p = c.players[0];
		// at heading 89 the parts are drawn unturned
		p.heading = 89;
		c.render();
		// The frame-buffer index of the actor's screen point: the camera-relative row times
		// viewWidth plus the camera-relative column.
		int at = (p.mapDrawY - c.cameraY) * c.viewWidth + p.mapDrawX - c.cameraX;
		assertEquals(GameCanvas.TYPE_COLORS[0], c.framebuf[at]);
		assertEquals(GameCanvas.TYPE_COLORS[0] ^ 0xffffff, c.framebuf[at + 3 * c.viewWidth + 10]);
		// 0x182d18 is the grass colour 0x305a30 shifted right once and masked with 0x7f7f7f, as
		// the shadow pass does at shadeLevel 1.
		assertEquals(0x182d18, c.framebuf[at + 9]);
		// Masked to 24 bits so that only the RGB value is compared.
		assertEquals(0x305a30, c.framebuf[at + 30] & 0xffffff);
	}

	@Test
	public void sleepingCreatureWakesWithin120AndFlees() {
		game();
		Actor p = c.players[0];
		Actor b = c.players[1];
		place(p, 400, 72);
		c.tick();
		assertTrue(b.passive);
		place(p, 500, 72);
		c.tick();
		assertFalse(b.passive);
		ticks(10);
		assertTrue(c.geometry.distance(p, b) > 100);
	}

	@Test
	public void loneFleeingCreatureDoesNotSwerveForCrowding() {
		game();
		Actor b = c.players[1];
		place(c.players[0], 400, 72);
		b.passive = false;
		b.heading = 0;
		b.turnAway(false, -1);
		assertEquals(350, b.heading);
		// with no player able to hunt, it idles instead of fleeing
		c.players[0].inactive = true;
		b.turnAway(false, -1);
		assertEquals(350, b.heading);
		assertEquals(9, b.curState);
	}

	@Test
	public void catchHoldsCountsCompletesAndFireEndsTheHold() {
		game();
		Actor p = c.players[0];
		Actor b = c.players[1];
		// With one left, a single catch completes the level.
		c.actorsLeft = 1;
		place(p, 590, 72);
		ticks(2);
		assertEquals(1, c.catchesP1);
		assertEquals(21, p.curState);
		assertEquals(b.slot, p.linkedSlot);
		assertTrue(c.status().contains("level complete"));
		ticks(5);
		assertFalse(b.inactive);
		// Fire while linkedSlot is not 126 ends the hold in GameCanvas.tick.
		press(KeyEvent.VK_SPACE, 1);
		assertTrue(b.inactive);
		assertEquals(126, p.linkedSlot);
		assertEquals(9, p.curState);
	}

	@Test
	public void touchingARivalWithTeamsOnIsAFight() {
		game().loadArea(1, -1);
		c.pauseCounter = -1;
		Actor p = c.players[0];
		Actor r = c.players[4];
		assertEquals(3, c.actorsLeft);
		place(p, r.mapDrawX - 10, r.mapDrawY);
		ticks(2);
		assertEquals(1, c.effects.size());
		ticks(c.holdDuration + 2);
		assertTrue(r.inactive);
		assertEquals(126, p.linkedSlot);
		assertEquals(p.homeState, p.curState);
		assertEquals(3, c.actorsLeft);
	}

	@Test
	public void anItemIsUsedOnceAPressAndItsEffectEnds() {
		game();
		Actor p = c.players[0];
		// Held for five ticks, the fire key is still one press, so only one item is used.
		press(KeyEvent.VK_SPACE, 5);
		assertEquals(1, c.itemCounts[0][0]);
		assertTrue(c.hasted[0]);
		p.heading = 0;
		press(KeyEvent.VK_UP, 1);
		// With haste one step covers 8: 48 to 56.
		assertEquals(56, p.mapDrawX);
		ticks(GameCanvas.EFFECT_TIME);
		assertFalse(c.hasted[0]);
		press(KeyEvent.VK_ENTER, 1);
		assertEquals(1, c.selectedItem[0]);
		c.itemCounts[0][1] = 0;
		press(KeyEvent.VK_SPACE, 1);
		assertFalse(c.slowed[1]);
	}

	@Test
	public void flameMakesTheCreatureAheadBlinkDieAndLeave() {
		game();
		Actor p = c.players[0];
		Actor b = c.players[1];
		place(p, 570, 72);
		p.heading = 0;
		c.selectedItem[0] = 3;
		press(KeyEvent.VK_SPACE, 1);
		assertEquals(7, c.itemCounts[0][3]);
		assertEquals(3, c.actorsLeft);
		boolean[] seen = new boolean[2];
		for (int i = 0; i < 2; i++) {
			c.tick();
			c.render();
			seen[i] = c.framebuf[(b.mapDrawY - c.cameraY) * c.viewWidth + b.mapDrawX - c.cameraX] == GameCanvas.TYPE_COLORS[2];
		}
		// The colour at the creature's place differs between two ticks in a row, so it blinks
		// while it burns.
		assertNotEquals(seen[0], seen[1]);
		for (int t = 0; b.curState != b.deadState && t < 40; t++) {
			c.tick();
		}
		assertEquals(b.deadState, b.curState);
		assertFalse(b.inactive);
		ticks(6);
		assertTrue(b.inactive);
	}

	@Test
	public void theBlockDropsWhereThePlayerStoodAndBlocksOthers() {
		game();
		Actor p = c.players[0];
		c.selectedItem[0] = 6;
		press(KeyEvent.VK_SPACE, 1);
		press(KeyEvent.VK_UP, 1);
		// Point 50, 50 lies in tile 2, 2 (50 / 24), which now holds the block value 43, so
		// canMoveTo refuses it.
		assertEquals(43, c.tileMap[2][2]);
		assertFalse(c.canMoveTo(50, 50, c.players[1]));
		assertEquals(5, c.selectedItem[0]);
		assertNotEquals(48, p.mapDrawX);
	}

	@Test
	public void edgeExitEntersTheOtherAreaUnlessTheLevelIsComplete() {
		game();
		place(c.players[0], 710, 240);
		c.levelComplete = true;
		// A complete level keeps the exit shut; the area changes only on the tick after
		// levelComplete is cleared, and loadArea then resets the pause counter.
		c.tick();
		assertEquals(0, c.currentArea);
		c.levelComplete = false;
		c.tick();
		Actor p = c.players[0];
		assertEquals(1, c.currentArea);
		assertEquals(60, p.mapDrawX);
		assertEquals(192, p.mapDrawY);
		assertEquals(8, p.yTile);
		assertEquals(GameCanvas.START_PAUSE, c.pauseCounter);
	}

	@Test
	public void innerExitCountsOnlyInExitArea() {
		game();
		// The inner exit of area 0 counts only while exitArea is 0.
		GameCanvas.exitArea = 1;
		place(c.players[0], 360, 240);
		c.tick();
		assertEquals(0, c.currentArea);
		GameCanvas.exitArea = 0;
		c.tick();
		assertEquals(1, c.currentArea);
		assertEquals(288, c.players[0].mapDrawX);
	}

	@Test
	public void closedGateBlocksTheExitAndSaysSo() {
		game().loadArea(1, -1);
		c.pauseCounter = -1;
		place(c.players[0], 10, 192);
		c.tick();
		assertEquals(1, c.currentArea);
		assertTrue(c.status().contains("the exit is closed"));
		place(c.players[0], 100, 192);
		c.tick();
		assertFalse(c.exitBlocked[0]);
	}

	@Test
	public void coopSecondPlayerSteersFromLettersAndCountsItsOwnCatch() {
		GameCanvas.coopMode = true;
		game();
		Actor p2 = c.players[1];
		Actor b = c.players[2];
		p2.heading = 0;
		press(KeyEvent.VK_W, 1);
		assertEquals(53, p2.mapDrawX);
		assertEquals(48, c.players[0].mapDrawX);
		place(p2, b.mapDrawX - 10, b.mapDrawY);
		ticks(2);
		assertEquals(1, c.catchesP2);
		assertEquals(0, c.catchesP1);
		ticks(c.holdDuration + 2);
		assertTrue(b.inactive);
	}

	@Test
	public void largeViewSpeedsCreaturesAndWidensTheExitMargin() {
		GameCanvas.largeScreen = true;
		game();
		Actor b = c.players[1];
		b.passive = false;
		b.heading = 0;
		b.steer(false, false, false, true, false, false, false, false, -1);
		assertEquals(604, b.mapDrawX);
		place(c.players[0], 690, 240);
		// In the large view x 690 already reaches the exit, while the plain view test uses 710.
		c.tick();
		assertEquals(1, c.currentArea);
	}
}
