/**
 * Models one moving figure on a tile map, with position kept in map units of 24 per tile and
 * per-type numbers read from columns of canvas.stateTable indexed by actorType. steer turns the
 * actor, moves it with wall sliding and a carried remainder, and fires items. turnAway steers team
 * 1 non-player actors relative to the nearest team-0 player, spreads them apart, and can step them
 * through steer. update runs once per tick for animation, the queued state, catches, exits and
 * waking; linked pairs run through updateWithTarget, and draw renders rotated sprite parts. Every
 * state change goes through setStateDelayed, which restarts the animation counters, while canvas
 * and geo are static fields that each constructor overwrites.
 */
public final class Actor {
	private boolean draining;
	int queuedState;
	int queuedDelay;
	short curState;
	short stateFrames;
	short deadState;
	short frame;
	short animStep;
	/**
	 * A negative value holds frame for that many updates before it advances again; see update.
	 */
	short clampFrame;
	boolean inactive;
	boolean coop = GameCanvas.coopMode;
	static GameCanvas canvas;
	boolean movedSinceDraw;
	byte bonusStep;
	boolean alreadyDrawn;
	boolean active;
	byte linkedSlot;
	short slot;
	byte fireHeld;
	static Geometry geo;
	boolean shouldDraw;
	short screenX;
	short screenY;
	short heading;
	short turnStep;
	/**
	 * Grows by turnStep with each blocked forward step and returns to 0 after any successful move.
	 */
	short slideAngle;
	short mapTileX;
	short mapTileY;
	int mapDrawX;
	int mapDrawY;
	short pendingDelaySteps;
	boolean idle;
	short homeState;
	short xTile;
	short yTile;
	boolean passive;
	int pauseTimer;
	short speed;
	/**
	 * Distance lost to rounding in the last forward move, added to the next step and then cleared.
	 */
	short carryOver;
	/**
	 * -1 when not counting; update counts it down to -1.
	 */
	byte burnTimer;
	byte team;
	short actorType;
	byte speedAdjust;

	public Actor(GameCanvas game, int x, int y, int speed, int type, int slot) {
		this.frame = 0;
		this.animStep = 0;
		this.curState = 9;
		this.deadState = 13;
		this.stateFrames = 0;
		this.heading = 0;
		this.slideAngle = 0;
		this.turnStep = 20;
		this.speed = 0;
		this.screenX = 0;
		this.screenY = 0;
		this.shouldDraw = false;
		this.linkedSlot = 126;
		this.inactive = false;
		this.passive = true;
		this.alreadyDrawn = false;
		this.movedSinceDraw = false;
		this.team = 0;
		this.speedAdjust = 0;
		this.pauseTimer = 0;
		this.carryOver = 0;
		this.bonusStep = 0;
		this.fireHeld = 0;
		this.queuedDelay = -1;
		this.queuedState = -1;
		this.burnTimer = -1;
		this.idle = false;
		this.draining = false;
		this.active = true;

		canvas = game;
		geo = canvas.geometry;
		// The casts to short make map coordinates beyond 32767 wrap.
		this.mapDrawX = (short) x;
		this.mapDrawY = (short) y;
		this.slot = (short) slot;
		this.actorType = (short) type;

		if (GameCanvas.largeScreen && this.actorType > 1) {
			// speedScale acts as a 16.16 fixed-point factor: a factor of 1.5 (98304) turns speed 4
			// into 6, and the result is never below 2. Types 0 and 1 keep their speed.
			speed = Math.max(2, speed * GameCanvas.speedScale >> 16);
		}
		this.speed = (short) speed;
		this.pendingDelaySteps = canvas.stateTable[2][actorType];

		// Row 1 of stateTable gives each type's team, and row 2 gives the delay that is reused
		// when linking.
		this.team = (byte) canvas.stateTable[1][actorType];
		// Non-player slots turn in half steps, so turnStep 20 becomes 10.
		if (slot > (coop ? 1 : 0)) {
			turnStep = (short) (turnStep >> 1);
		}

		// Only team 1 actors in non-player slots start passive and sleep until tryResume wakes
		// them.
		passive = false;
		if (team == 1 && slot > (coop ? 1 : 0)) {
			passive = true;
		}
		// Runs while curState is still 9, so homeState becomes 9 and the spawn tile is stored for
		// reset.
		syncTile();

		// pick an initial heading that points into the level
		if ((team == 0 || (coop && slot <= 1))) {
			int levelAreaWidth = canvas.tileMap.length * 24;
			int levelAreaHeight = canvas.tileMap[0].length * 24;
			// Each quarter of the map starts from a heading one turnStep off 0 or 180.
			if (x < (levelAreaWidth >> 1)) {
				if (y < (levelAreaHeight >> 1)) {
					heading = (short) -turnStep;
				} else {
					heading = turnStep;
				}
			} else {
				if (y < (levelAreaHeight >> 1)) {
					heading = ((short) (180 + turnStep));
				} else {
					heading = ((short) (180 - turnStep));
				}
			}
			// Near the top the heading is rebuilt by stepping. At turnStep 20 the loop stops at
			// 280, or 300 on the left half, which the mirror below turns into 60.
			if (y < (levelAreaHeight >> 2)) {
				heading = 0;
				while (heading <= 270)
					heading += turnStep;
				if (x < (levelAreaWidth >> 1))
					heading += turnStep;
			}
			// In the bottom quarter at turnStep 20, the loop stops at 100, or at 80 on the right
			// half, before the mirror.
			if (y > (levelAreaHeight - (levelAreaHeight >> 2))) {
				heading = 0;
				while (heading <= 90)
					heading += turnStep;
				if (x > (levelAreaWidth >> 1))
					heading -= turnStep;
			}
			heading = Geometry.wrap(0, 360, heading);
			// The value is mirrored as 360 minus heading and wrapped again, because a heading of 0
			// would otherwise become 360.
			heading = ((short) (360 - heading));
			heading = Geometry.wrap(0, 360, heading);
		}

		// The return value is discarded here.
		canvas.canMoveTo(mapDrawX, mapDrawY, this);

		pauseTimer = 0;
	}

	/**
	 * The turns rotate heading by turnStep, and a turnToAng of -1 leaves heading alone.
	 */
	public final void steer(boolean turnRight, boolean back,
			boolean turnLeft, boolean forward, boolean fire,
			boolean strafeLeft, boolean strafeRight,
			boolean aboutFace, int turnToAng) {
		// The game runs only while pauseCounter is negative, and update returns early under the
		// same test.
		if (canvas.pauseCounter >= 0) {
			return;
		}
		// Linked and dead actors ignore all input.
		if (inactive || passive || linkedSlot != 126
				|| curState == deadState) {
			return;
		}

		// With moving true and moved false, updateStatus acts only while a drain is armed, and
		// then drops the selected item.
		if (back || forward || strafeLeft || strafeRight) {
			updateStatus(true, false);
		}

		if (aboutFace) {
			heading += 180;
			heading = Geometry.wrap(0, 360, heading);
		}
		if (turnRight || turnLeft) {
			if (turnRight) {
				heading += turnStep;
			} else {
				if (turnLeft) {
					heading -= turnStep;
				}
			}
			heading = Geometry.wrap(0, 360, heading);
		}
		if (turnToAng >= 0) {
			heading = ((short) turnToAng);
		}
		if (!strafeLeft && !strafeRight && !forward && !back) {
			if (curState == 7) {
				setState(9);
			}
		} else {
			int deltaForward = speed * (back ? -1 : 1);
			if (actorType == 1) {
				if (bonusStep < 3) {
					// Type 1 gains one unit on two of every three moving calls. bonusStep cycles 1,
					// 2, 3 and gives no bonus when it wraps to 1.
					bonusStep++;
					deltaForward++;
				} else {
					bonusStep = 1;
				}
			}
			byte speedMode = speedAdjust;
			// Slow takes priority over haste, and freezing applies only when neither is set.
			if (slot <= 1) {
				if (canvas.slowed[slot]) {
					speedMode = -2;
				} else if (canvas.hasted[slot]) {
					speedMode = 2;
				} else if (canvas.frozen[slot]) {
					deltaForward = 0;
				}
			}

			if (speedMode < -1) {
				// Slow multiplies the magnitude by slowdownTable[2] as a 16.16 factor and then
				// restores the sign, so backing up stays negative. Haste multiplies by 2, turning
				// speed 4 into 8.
				deltaForward = Math.abs(deltaForward * GameCanvas.slowdownTable[-speedMode] >> 16)
						* (back ? -1 : 1);
			}
			if (speedMode > 1) {
				deltaForward *= speedMode;
			}
			// speedAdjust lasts for a single moving call.
			speedAdjust = 0;

			int step = deltaForward + carryOver;
			carryOver = 0;

			if (strafeLeft || strafeRight) {
				if (forward || back) {
					// Strafing while moving forward or back halves the step for both moves.
					step >>= 1;
				}

				int deltaSide = Math.abs(step) * (back ? -1 : 1);

				short moveAng = Geometry.wrap(0, 360, heading
						+ (90 * (strafeLeft ? -1 : 1)));
				short newCol = geo.offsetX(mapDrawX, deltaSide, moveAng);
				short newRow = geo.offsetY(mapDrawY, deltaSide, moveAng);
				// The strafe and forward moves each call updateStatus(true, true), so a diagonal
				// move can lower the cooldown twice.
				if (canvas.canMoveTo(newCol, newRow, this)) {
					if (slot == canvas.followedPlayer) {
						canvas.scrollBy(newCol - mapDrawX, newRow - mapDrawY);
					}
					mapDrawX = newCol;
					mapDrawY = newRow;
					alreadyDrawn = true;
					slideAngle = 0;
					movedSinceDraw = true;

					updateStatus(true, true);
				}
			}

			if (forward || back) {
				boolean isFreePath = false;
				short newCol = geo.offsetX(mapDrawX, step, heading);
				short newRow = geo.offsetY(mapDrawY, step, heading);

				if (canvas.canMoveTo(newCol, newRow, this)) {
					isFreePath = true;
				} else if (!canvas.canMoveTo(mapDrawX, mapDrawY, this)) {
					// already stuck inside an obstacle: let it move out
					isFreePath = true;
				} else {
					// Each blocked step widens the slide angle by turnStep (10, 20, 30 at
					// turnStep 10). Any move resets it.
					slideAngle += turnStep;
				}
				// After a blocked step slideAngle is nonzero, so a slide is always tried unless
				// turnStep is 0.
				if ((!isFreePath) && (slideAngle != 0)) {
					// try to slide around the obstacle at an angle
					step = speed * (back ? -1 : 1);
					// The turn toward +slideAngle is tried first, then the turn toward
					// -slideAngle.
					for (int i = 0; (!isFreePath) && i < 2; i++) {
						int turnAng = heading
								+ (slideAngle * (i == 0 ? 1 : -1));
						newCol = geo.offsetX(mapDrawX, step, turnAng);
						newRow = geo.offsetY(mapDrawY, step, turnAng);

						if (canvas.canMoveTo(newCol, newRow, this)) {
							isFreePath = true;
							// Only non-player slots keep the slide heading; players keep facing
							// where they were.
							if (slot >= (coop ? 2 : 1)) {
								heading = ((short) turnAng);
								heading = Geometry.wrap(0, 360, heading);
							}
						}
					}
				}
				if (isFreePath) {
					// For example, a step of 6 that covers only 5 leaves carryOver 1 for the next
					// call. Backing up, -6 minus -5 leaves -1.
					carryOver = ((short) (step - geo.distanceBetween(mapDrawX, mapDrawY, newCol, newRow)
							* (back ? -1 : 1)));
					if (slot == canvas.followedPlayer) {
						canvas.scrollBy(newCol - mapDrawX, newRow - mapDrawY);
					}
					mapDrawX = newCol;
					mapDrawY = newRow;
					alreadyDrawn = true;
					slideAngle = 0;
					movedSinceDraw = true;

					updateStatus(true, true);
				}

				// The switch from 9 to 7 happens even when every move was blocked.
				if (curState == 9) {
					setState(7);
				}
			}
		}
		if (!fire) {
			fireHeld = 0;
		}
		// fireHeld latches one shot per press: while fire is held it suppresses later calls. Items
		// 6 and 3 clear the latch, so they fire on every call.
		if (fireHeld == 1) {
			fire = false;
		}
		if (fire) {
			if (canvas.selectedItem[slot] != 6
					&& canvas.selectedItem[slot] != 3) {
				fireHeld = 1;
			} else {
				fireHeld = 0;
			}
		}

		// The state must not already be 11, so an item cannot be reused until update returns the
		// actor from 11 to 9.
		if (fire && team == 0 && curState != 11
				&& slot < (coop ? 2 : 1)
				&& canvas.useItem(-1, slot, canvas.selectedItem[slot])) {
			setState(11);
			canvas.applyItem(this);
		}
	}

	final boolean isEnemyOf(Actor other) {
		short[] sides = canvas.stateTable[4];
		// Returns false whenever teamsEnabled is off. Otherwise it compares the types' entries in
		// row 4 of stateTable.
		return canvas.teamsEnabled && sides[actorType] != sides[other.actorType];
	}

	public final void update() {
		if (canvas.pauseCounter >= 0) {
			return;
		}
		if (burnTimer >= 0) {
			burnTimer--;
		}
		// Ticking the queue first lets a queued state apply before this update's frame counting.
		setQueuedState(-1, -1, true);

		// With clampFrame -3, the next updates go to -2, -1 and 0 without advancing frame, and
		// frame advances on the fourth.
		if (clampFrame > -1) {
			this.frame++;
			clampFrame = 0;
		} else {
			clampFrame++;
		}

		if (curState < canvas.stateTable.length) {
			// setStateDelayed sets animStep to -1, so the first update after a state change yields
			// 0.
			animStep++;
			short stateLength = canvas.stateTable[curState + 1][actorType];

			if (animStep >= stateLength) {
				animStep = 0;
			}
		} else {
			animStep = 0;
		}

		short frameCount;
		// states above the table size use the shared column 19
		if (curState > canvas.stateTable.length) {
			frameCount = canvas.stateTable[curState + 1 - 100][19];
		} else {
			frameCount = canvas.stateTable[curState + 1][actorType];
		}
		// When frame passes the state's count, state 11 returns to 9, and the dead state returns
		// to 9 and hands the actor to canvas.releaseActor.
		if (this.frame >= frameCount) {
			this.frame = 0;

			if (curState == 11) {
				setState(9);
			}
			if (curState == deadState) {
				setState(9);

				canvas.releaseActor(this);
			}
		}
		if (this.curState == deadState) {
			return;
		}

		if (!inactive && !passive) {
			if (team == 1) {
				Actor hitBy = null;
				// Player 0 is tested first, so player 1 is caught only when player 0 is not within
				// 18 units.
				if (canvas.players[0].team == 0 && !canvas.players[0].inactive
						&& geo.distance(this, canvas.players[0]) <= 18) {
					hitBy = canvas.players[0];
				} else if (canvas.players[1].team == 0 && !canvas.players[1].inactive
						&& geo.distance(this, canvas.players[1]) <= 18) {
					hitBy = canvas.players[1];
				}
				if (hitBy != null
						&& (hitBy.slot >= 2 || !canvas.immune[hitBy.slot])) {
					boolean fight = isEnemyOf(hitBy);
					// holdTimer becomes at least 1 here and then gains holdDuration, so the linked
					// player waits that many updates.
					if (canvas.holdTimer <= 0) {
						canvas.holdTimer = 1;
					}

					if (fight) {
						canvas.showEffect(mapDrawX, mapDrawY, 300, hitBy.slot);
					} else {
						canvas.registerCatch(-1, hitBy.slot);

						if (coop && slot <= 1) {
							canvas.respawnAtHome = true;
							canvas.showEffect(mapDrawX, mapDrawY, 300, slot);
						}
					}

					// In coop each player's catches are counted separately; otherwise every catch
					// goes to catchesP1.
					if (coop) {
						if (hitBy.slot == 0) {
							canvas.catchesP1++;
						}
						if (hitBy.slot == 1) {
							canvas.catchesP2++;
						}
					} else if (hitBy.team == 0) {
						canvas.catchesP1++;
					}
					// Link both actors. The player stores this actor's slot as an index into
					// canvas.players, and this actor stores the player's slot negated, which
					// updateWithTarget reads with Math.abs. 126 means unlinked. Each side's delay
					// comes from the other's type.
					hitBy.setStateDelayed(21, canvas.stateTable[2][actorType]);
					hitBy.linkedSlot = (byte) slot;
					setStateDelayed(21, canvas.stateTable[2][hitBy.actorType]);
					linkedSlot = (byte) -hitBy.slot;
					// Setting passive makes this actor skip this branch, steer and turnAway while
					// it stays linked.
					passive = true;
					canvas.holdTimer += canvas.holdDuration;
					canvas.triggerEvent(1);
					if (!fight) {
						canvas.playerTimers[hitBy.slot] = 0;
					}
				}
			}
			if (team == 0 && slot <= 1) {
				if (!canvas.exitsDisabled && !canvas.levelComplete) {
					int safeStepSize = GameCanvas.largeScreen ? 36 : 24;

					boolean foundExit = false;
					// isGoingOutside is true within safeStepSize of any map edge.
					boolean isGoingOutside = !(mapDrawX >= safeStepSize
							&& mapDrawY >= safeStepSize
							&& mapDrawX <= (canvas.tileMap.length * 24) - safeStepSize
							&& mapDrawY <= (canvas.tileMap[0].length * 24) - safeStepSize);
					if (canvas.exits != null
							&& (isGoingOutside || canvas.currentArea == GameCanvas.exitArea)) {

						short[][] exits = canvas.exits;
						for (int i = 0; i < exits[0].length; i++) {
							// Away from the edge, only exits whose row 3 is 1 are considered. Rows
							// 0 and 1 hold the position and row 2 the entry.
							if (isGoingOutside || exits[3][i] == 1) {
								if (Math.abs(exits[0][i] - mapDrawX) <= safeStepSize
										&& Math.abs(exits[1][i] - mapDrawY) <= safeStepSize) {
									foundExit = true;
									// exitBlocked latches a closed gate once, so the exit is
									// retried only after the player leaves every exit box and the
									// latch clears.
									if (!canvas.exitBlocked[slot]) {
										if (!GameCanvas.exitGate.isOpen()) {
											canvas.exitBlocked[slot] = true;
										} else {
											canvas.exitTarget = exits[3][i];
											canvas.exitEntry = exits[2][i];
											canvas.playerTimers[slot] = 0;
										}
									}
									break;
								}
							}
						}
					}
					if (!foundExit) {
						canvas.exitBlocked[slot] = false;
					}
				}
				// A linked player spends each update counting holdTimer down and does nothing else
				// until it reaches 0.
				if (linkedSlot != 126) {
					if (canvas.holdTimer > 0) {
						canvas.holdTimer--;
						return;
					}

					Actor hitter = canvas.players[linkedSlot];
					boolean fight = isEnemyOf(hitter);

					// Only a fight ends the link here: both actors return to homeState and both
					// are unlinked. A catch that is not a fight stays linked in this branch.
					if (fight) {
						hitter.setState(hitter.homeState);
						setState(homeState);
						hitter.linkedSlot = 126;
						linkedSlot = 126;
						hitter.passive = false;
						passive = false;
						canvas.releaseActor(hitter);
					}
				}
			}
			return;
		}
		if (!inactive && passive && team == 1 && linkedSlot == 126) {
			// A passive team 1 actor wakes when any awake team-0 player comes within 120 units.
			if (!canvas.players[0].inactive
					&& canvas.players[0].team == 0
					&& geo.distance(this, canvas.players[0]) <= 120) {
				tryResume(true, false);
			} else if (!canvas.players[1].inactive
					&& canvas.players[1].team == 0
					&& geo.distance(this, canvas.players[1]) <= 120) {
				tryResume(true, false);
			}
		}
	}

	final void turnAway(boolean stepInHeadingIfPossible, int overrideSteering) {
		if (inactive || passive || curState == deadState) {
			return;
		}
		// Only team 1 actors in non-player slots are steered here.
		if (!(team == 1 && this.slot > (coop ? 1 : 0))) {
			return;
		}
		// Steering runs only while no team-0 player is linked. Otherwise the actor falls back to
		// state 9.
		if ((canvas.players[0].team != 0 || canvas.players[0].linkedSlot == 126)
				&& (canvas.players[1].team != 0 || canvas.players[1].linkedSlot == 126)) {
			short originHeading = this.heading;
			if (overrideSteering == -1) {
				overrideSteering = turnStep;
			}

			// The nearest awake team-0 player is chosen, and player 0 wins ties because player 1
			// replaces it only when strictly closer.
			Actor hunter = canvas.players[0];
			if (hunter.team != 0 || hunter.inactive) {
				hunter = null;
			}
			Actor probe = canvas.probe;
			if (canvas.players[1].team == 0 && !canvas.players[1].inactive && (hunter == null
					|| geo.distance(hunter, this) > geo.distance(canvas.players[1], this))) {
				hunter = canvas.players[1];
			}

			if (hunter != null) {
				// The probe is a point 10 units ahead, used to test on which side of the line to
				// the player the heading lies.
				probe.mapDrawX = geo.offsetX(this.mapDrawX, 10, this.heading);
				probe.mapDrawY = geo.offsetY(this.mapDrawY, 10, this.heading);

				int side = geo.sideOf(hunter, this, probe);
				// A side of 0 counts as -1.
				byte oldSide = (byte) (side > 0 ? 1 : -1);

				if (side < 0) {
					this.heading += overrideSteering;
				} else {
					this.heading -= overrideSteering;
				}
				this.heading = Geometry.wrap(0, 360, this.heading);
				probe.mapDrawX = geo.offsetX(this.mapDrawX, 10, this.heading);
				probe.mapDrawY = geo.offsetY(this.mapDrawY, 10, this.heading);

				int newSide = geo.sideOf(hunter, this, probe);

				// spread out from nearby actors
				Actor[] players = canvas.players;
				int crowding = 0;
				// Every other awake actor in play within 48 counts.
				for (int other = 0; other < players.length; other++) {
					if (other != this.slot && !players[other].passive && !players[other].inactive
							&& Math.abs(players[other].mapDrawX - mapDrawX) < 48
							&& Math.abs(players[other].mapDrawY - mapDrawY) < 48) {
						// With steering 10, two close neighbours add 10. Slot 5 gives 5 >> 2 = 1,
						// which is odd, so heading gains 10; slot 2 gives 0, so heading loses 10.
						crowding += overrideSteering >> 1;
					}
				}
				if (crowding != 0) {
					// The sign depends on slot >> 2, so each run of four slots pushes the same
					// way.
					crowding *= Geometry.isOdd(this.slot >> 2) ? 1 : -1;
				}
				// If the first turn crossed the line, or crowding applies, the actor turns once
				// more toward the new side and adds the crowding amount.
				if (newSide * oldSide < 0 || crowding != 0) {
					if (newSide < 0) {
						this.heading += overrideSteering;
					} else {
						this.heading -= overrideSteering;
					}
					this.heading += crowding;
					this.heading = Geometry.wrap(0, 360, this.heading);
				}

				if (stepInHeadingIfPossible && curState != deadState) {
					steer(false, false, false, true, false, false, false, false, -1);
				}
				// movedSinceDraw is set by a move in steer and cleared in draw. If the step did not
				// move, the old heading returns.
				if (!movedSinceDraw && stepInHeadingIfPossible) {
					this.heading = originHeading;
				}
				return;
			}
			// With no awake team-0 player, an unlinked actor falls back to state 9.
			if (curState != 9 && linkedSlot == 126) {
				setState(9);
			}
			return;
		}
		if (curState != 9 && linkedSlot == 126) {
			setState(9);
		}
	}

	final void tryResume(boolean waitForPause, boolean idle) {
		// With waitForPause, pauseTimer must reach zero first. Waking turns away three times at
		// steering 50 without stepping.
		if (passive && canvas.freezeFrames <= 0) {
			this.idle = idle;
			if (waitForPause && pauseTimer > 0) {
				pauseTimer--;
				return;
			}
			this.passive = false;
			for (int i = 0; i < 3; i++) {
				turnAway(false, 50);
			}
		}
	}

	final void draw(int[] framebuf, int colorMap, int mask) {
		// Passive actors are not drawn, and while hideActive is set, actors with active set are
		// hidden too.
		if (inactive || passive || canvas.hideActive && active) {
			return;
		}

		// While burnTimer counts down, the actor blinks by skipping odd counts.
		if (burnTimer >= 0 && Geometry.isOdd(burnTimer)) {
			return;
		}

		// Clearing movedSinceDraw here lets turnAway detect whether its own step moved.
		movedSinceDraw = false;
		short[][] sprites = canvas.spriteFrames;
		short[][] geninfo = canvas.spriteInfo;
		short[][] stateinfo = canvas.stateTable;

		int lastScrX = canvas.viewWidth;
		int lastScrY = canvas.viewHeight;

		int startX = GameCanvas.toScreenX(mapDrawX) - canvas.cameraX;
		int startY = GameCanvas.toScreenY(mapDrawY) - canvas.cameraY;

		shouldDraw = true;

		this.screenX = ((short) (startX));
		this.screenY = ((short) (startY));

		// This turns heading into a table index: heading 0 gives 89 and heading 90 gives 359.
		int ang = 360 - heading - 1 + 90;
		if (ang >= 360) {
			ang -= 360;
		}
		short sub = actorType;
		int state = curState;

		// States above the table size are shifted down by 100 and read from column 19, as update
		// does.
		if (state > stateinfo.length) {
			state -= 100;
			sub = 19;
		}

		short frame = this.frame;

		int highestFrame = sprites.length;

		// A frame beyond the state's count, which row state + 1 gives, is drawn as frame 0.
		if (frame >= stateinfo[state + 1][sub]) {
			frame = 0;
		}

		int layer = 0;
		int frameNum;
		if (state == 21 && canvas.altCatchAnim && team == 0) {
			frameNum = 408 + frame;
		} else {
			// The frame number adds the type's base in row 0, the state's offset in row state, the
			// current frame and stateFrames from setStateDelayed.
			frameNum = stateinfo[0][sub] + stateinfo[state][sub] + frame
					+ stateFrames;
		}

		int costh = Geometry.cosTable[ang];
		int sinth = Geometry.sinTable[ang];
		int bankSize = canvas.baseSprites[0].length;
		boolean shaded = mask != -1;
		short shadeRow = geninfo[0][0];

		// each part is stored as three rows: x, y, sprite index
		for (int i = 2; i < highestFrame && sprites[i][frameNum] != 0; i += 3) {
			short part = sprites[i][frameNum];
			short partX = sprites[i - 2][frameNum];
			int partY = -sprites[i - 1][frameNum];
			// The part is positioned from its own offset minus the origin in rows 4 and 5. Shading
			// shifts it by the shadeRow value on x and half that on y.
			int drawX = startX + partX - geninfo[4][part] + (shaded ? geninfo[shadeRow][part] : 0);
			int drawY = startY + partY - geninfo[5][part] + (shaded ? geninfo[shadeRow][part] >> 1 : 0);
			// A part is skipped when its box, using the size in rows 2 and 3, lies fully outside
			// the view.
			if (drawX + geninfo[2][part] >= 0 && drawY + geninfo[3][part] >= 0
					&& drawX <= lastScrX && drawY <= lastScrY) {
				if (shaded) {
					// When shaded, parts whose row 6 is 0 are not drawn.
					if (geninfo[6][part] != 0) {
						SpriteRenderer.drawSpriteShaded(framebuf, part + bankSize, drawX, drawY,
								-partX, -partY, mask, costh, sinth, 0, canvas.shadeLevel);
					}
				} else {
					SpriteRenderer.drawSprite(framebuf, part + bankSize, drawX, drawY,
							-partX, -partY, colorMap, costh, sinth, 0);
				}
			}
		}

		if (sub <= 1 && slot <= 1 && team == 0
				&& curState < stateinfo.length && state != 21) {
			canvas.drawHeldItem(framebuf, colorMap, mask, GameCanvas.toScreenX(mapDrawX),
					GameCanvas.toScreenY(mapDrawY), ang, 12 + canvas.selectedItem[slot], state, animStep,
					slot == canvas.followedPlayer);
		}
	}

	final void updateStatus(boolean moving, boolean moved) {
		if (moved) {
			// A completed move lowers the item cooldown, but only for team 0.
			if (team == 0 && canvas.itemCooldown > 0) {
				canvas.itemCooldown--;
			}
			return;
		}
		if (moving && !draining) {
			return;
		}
		// The first stop arms the drain. If a cooldown is running it restarts at
		// itemCooldownReset; otherwise itemDropped is cleared.
		if (!moving) {
			if (!draining) {
				if (canvas.itemCooldown > 0) {
					canvas.itemCooldown = canvas.itemCooldownReset;
				} else {
					canvas.itemDropped = false;
				}
			}
			draining = true;
			return;
		}
		// Reached only when moving while the drain is armed: this drops the item by writing tile
		// 43 and stepping back the selection.
		canvas.itemDropped = true;
		canvas.tileMap[this.mapTileX][mapTileY] = 43;
		int item;
		// step back to the previous item that still has a count
		for (item = canvas.selectedItem[slot] - 1; item >= 0 && canvas.itemCounts[slot][item] <= 0; item--) {
		}
		// If no earlier item has a count, selectedItem becomes -1.
		canvas.selectedItem[slot] = (byte) item;
		// Item 6's count is set to -1 for this slot.
		canvas.itemCounts[slot][6] = -1;
		draining = false;
	}

	final void reset() {
		idle = false;

		if (team == 0) {
			// Team 0 returns to its spawn tile only when respawnAtHome is set. Team 1 actors that
			// are not dead always return.
			if (canvas.respawnAtHome) {
				mapDrawX = xTile * 24;
				mapDrawY = yTile * 24;
			}

			setState(homeState);
			this.linkedSlot = 126;
			this.passive = false;
			this.alreadyDrawn = false;
			this.movedSinceDraw = false;
			this.speedAdjust = 0;
		}
		if (team == 1 && curState != deadState) {
			mapDrawX = xTile * 24;
			mapDrawY = yTile * 24;

			setState(homeState);
			this.linkedSlot = 126;
			// Non-player team 1 actors go back to sleeping as passive.
			if (slot > (coop ? 1 : 0)) {
				this.passive = true;
			} else {
				this.passive = false;
			}

			this.alreadyDrawn = false;
			this.movedSinceDraw = false;
		}
		pauseTimer = 0;
	}

	final void syncTile() {
		// Positions become whole tiles: x 50 gives tile 2, so reset later places the actor at 48.
		xTile = (short) (mapDrawX / 24);
		yTile = (short) (mapDrawY / 24);
		homeState = curState;
	}

	private void setStateDelayed(int newstate, int delay) {
		int delta = 0;

		if (actorType == 4) {
			delta = 0;
			// Type 4 starts state 9 ten frames earlier in the sprite sequence when player 0, or
			// player 1 in coop, is within 96 units.
			if (newstate == 9
					&& (geo.distance(this, canvas.players[0]) < 96
							|| coop && geo.distance(this, canvas.players[1]) < 96)) {
				delta = -10;
			}
		}

		// stateFrames shifts the drawn frame number for the whole state, so the link delay offsets
		// state 21's frames.
		this.stateFrames = (short) (delay + delta);
		this.clampFrame = 0;
		this.frame = 0;
		animStep = -1;

		// The byte cast keeps only the low eight bits, signed, so state numbers must stay within
		// -128 to 127.
		curState = ((short) ((byte) newstate));
	}

	private void setState(int newState) {
		setStateDelayed(newState, 0);
	}

	/**
	 * With fromSelf false, this only queues newState in queuedState with delay in queuedDelay.
	 * Update's own call counts the delay down, so delay 3 applies on the fourth update. -1 means
	 * nothing is queued.
	 */
	final void setQueuedState(int newState, int delay, boolean fromSelf) {
		if (fromSelf) {
			// A queued state applies with no frame delay, and both fields return to -1.
			if (queuedDelay == 0) {
				setStateDelayed(queuedState, 0);
				queuedDelay = -1;
				queuedState = -1;
			}
			if (queuedDelay >= 0) {
				queuedDelay--;
			}
			return;
		}
		queuedDelay = delay;
		queuedState = newState;
	}

	final void updateWithTarget() {
		if (this.linkedSlot != 126) {
			// The player holds the partner's slot and the partner holds the player's slot negated,
			// so Math.abs gives a players index from either side.
			int linkedSlot = Math.abs(this.linkedSlot);
			// Zeroing holdTimer first lets the player's update skip the hold countdown in this
			// call.
			canvas.holdTimer = 0;
			this.update();
			canvas.players[linkedSlot].update();
		}
	}
}
