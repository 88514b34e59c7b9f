/* 
 * Logic/sprite class for enemy game objects. 
 */
public final class EnemySprite {
	public int timer, type, charge, drift, health, direction;
	private boolean animating, scored;
	private int frameOffset, animFrame, phase, phaseStep, cooldown, shape, tileOffset;
	public boolean active;
	/**
	 * swayDir starts at 1 and also serves as gravity per frame for the falling and jumping types.
	 */
	private int velocity, swayDir = 1, dropOffset;
	public short[] path, position, partPositions;
	public byte[] partStates;
	public int pathIndex, delay, activeParts, bank, group;
	public static final byte[] baseTile = { 0, 2, 4, 4, 6, 6, 6, 8, 8, 10, 12, 7, 16, 18, 19, 20, 21, 22, 30, 31 };
	// Movement steps for each entity type.
	public static final byte[] moveStep = { 4, 12, 6, 6, 6, 6, 6, 8, 8, 6, 4, 0, 0 };
	// Point values for each entity type.
	public static final short[] points = { 100, 500, 100, 100, 100, 100, 100, 300, 300, 300, 3000, 200, 0 };
	public static final byte[] ticksPerFrame = { 1, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1 };
	// Animation lengths for each entity type.
	public static final byte[] animLength = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1 };
	// Behavior flags bitmask for each entity type.
	public static final byte[] behaviorFlags = { 1, 1, 2, 2, 5, 1, 3, 2, 2, 5, 2, 0, 0 };
	// Maximum health values.
	public static final byte[] maxHealth = { 1, 1, 1, 1, 2, 2, 2, 4, 4, 1, 10, 2, 4 };
	public static final int[] xOffsetTable = { 4, 1, 8, 1 }; 										// Horizontal anchors for each laser shape.
	public static final int[] yOffsetTable = { 2, 16, 2, 32 }; 										// Vertical anchors for each laser shape.
	public static final int[] transformTable = { 4, 2, 7, 0 }; 											// Sprite transforms for each laser shape.

	// Constructor
	public EnemySprite(byte type, short[] spawnPos, byte[] spawnFlags, byte group) {
		// Setup the entity type, position and group.
		byte bank = 5, modifier = 0, width = 0;
		timer = -1;
		animating = active = true;
		if (spawnFlags != null) {
			// Spawn data entries are single bits. Here bits 4 and 3 give a modifier of 0..3.
			modifier = (byte) ((spawnFlags[4] << 1) + spawnFlags[3]);
			// Bits 2..0 give a width of 0..7, used below in multiples of 64 px.
			width = (byte) ((spawnFlags[2] << 2) + (spawnFlags[1] << 1) + spawnFlags[0]);
			direction = spawnFlags[5];
		}
		this.bank = bank;
		this.type = type;
		this.animating = (type != 1 && type != 10 && type != 11);
		this.group = group;
		this.scored = false;
		this.direction = direction;
		drift = 0;
		if (type <= 12) {
			// Setup modifiable parameters if needed.
			if (modifier == 3) {
				// A modifier of 3 means the value is chosen at spawn time from the current energy.
				if (GameCanvas.weaponType == 0)
					modifier += GameCanvas.randomInt(100) / 75;
				else
					modifier = (byte) (5 - GameCanvas.weaponType);
			}
			// For enemies, charge is what addObject receives on death; 0 spawns nothing.
			charge = modifier;
		} else if (type == 17) {
			// If we're a laser, setup our shape, timer and tile offset parameters.
			tileOffset = (byte) (spawnFlags[3] << 2);
			shape = (byte) ((spawnFlags[5] << 1) + spawnFlags[4]);
			// The cooldown is 10 frames per unit of a 3-bit value, so 0..70.
			cooldown = (byte) (10 * ((spawnFlags[2] << 2) + (spawnFlags[1] << 1) + spawnFlags[0]));
			charge = cooldown;
		}
		active = (type != 1 && type != 13 && type != 14 && type != 15 && type != 18);
		// Setup the waypoints used for enemy movement, depending on the type.
		if (type == 6) {
			// Our path has 3 waypoints.
			path = new short[6];
			path[0] = spawnPos[0];
			path[1] = spawnPos[1];
			// With width 2 and direction 0, this gives x + 32 and y + 32; direction 1 gives x -
			// 32. The last waypoint is then x ± 64 at the start height.
			path[2] = (short) (spawnPos[0] + ((width * 64) >> 2) - ((((width * 64) * direction) >> 1)));
			path[3] = (short) (spawnPos[1] + ((width * 64) >> 2));
			path[4] = (short) (spawnPos[0] + ((width * 64) >> 1) - ((width * 64) * direction));
			path[5] = spawnPos[1];
		} else if (type == 17) {
			// Our path has 1 waypoint.
			path = new short[2];
			path[0] = spawnPos[0];
			path[1] = spawnPos[1];
			// Shifts the only waypoint 1 px along axis spawnFlags[4]. A spawnFlags[5] of 0 gives -1
			// and 1 gives +1.
			path[spawnFlags[4]] += (spawnFlags[5] << 1) - 1;
		} else if (type == 11) {
			// Our path has only the start point; we drift towards the player.
			path = new short[2];
			path[0] = spawnPos[0];
			path[1] = spawnPos[1];
			drift = (byte) ((GameCanvas.playerPos[0] - spawnPos[0]) / 20);
		} else {
			// 2 waypoints.
			path = new short[4];
			path[0] = spawnPos[0];
			path[1] = spawnPos[1];
			if (type == 1) {
				// Type 1 travels to the left or right edge of the level.
				path[2] = (short) (GameCanvas.tileCols[GameCanvas.levelIndex] * 64 * (1 - direction));
				path[3] = spawnPos[1];
				pathIndex = 1;
			} else if (type == 10) {
				// Type 10 heads for the player's position.
				path[2] = (short) GameCanvas.playerPos[0];
				path[3] = (short) GameCanvas.playerPos[1];
				pathIndex = 1;
			} else if (type <= 12) {
				// The second waypoint lies on the x- or y-axis depending on our behavior.
				if ((behaviorFlags[type] & 1) == 1) {
					path[2] = (short) (spawnPos[0] + ((width * 64) >> 1) - ((width * 64) * direction));
					path[3] = spawnPos[1];
				}
				if ((behaviorFlags[type] & 2) == 2) {
					byte reverse = 0;
					if (type == 7 || type == 3)
						reverse = 1;
					path[2] = spawnPos[0];
					path[3] = (short) (spawnPos[1] + ((width * 64) >> 1) - ((width * 64) * reverse));
				}
			} else if (type <= 14) {
				// Movers offset the second waypoint along the axis given by the spawn data.
				path[2] = path[0];
				path[3] = path[1];
				path[2 + spawnFlags[4]] = (short) (spawnPos[spawnFlags[4]] + ((width * 64) >> 1) - ((width * 64) * direction));
				charge = spawnFlags[3];
				drift = spawnFlags[3];
			} else if (type == 15) {
				// Six bits give 0..63, so the second waypoint lies 0..2016 px to the right.
				byte distance = (byte) ((spawnFlags[5] << 5) + (spawnFlags[4] << 4) + (spawnFlags[3] << 3) + (spawnFlags[2] << 2) + (spawnFlags[1] << 1) + spawnFlags[0]);
				path[2] = (short) (path[0] + ((distance * 64) >> 1));
				path[3] = path[1];
			}
		}
		position = new short[2];
		// Initialize our parts arrays for the types that have children.
		if (type == 7 || type == 8 || type == 10 || type == 16 || type == 12 || type == 9) {
			partPositions = new short[12];
			partStates = new byte[6];
			delay = 10;
		}
		// And initialize the sprite itself, picking our starting health and position.
		init();
	}

	// Reset the timer.
	public final void resetTimer() {
		// Only starts an object that hasn't started yet. Enemies then wait 4 frames, showing the
		// spawn effect, and other types start at once.
		if (timer != -1)
			return;
		if (type <= 12)
			timer = 4;
		else
			timer = 0;
	}

	// Initialize the sprite.
	private void init() {
		if (type == 11) {
			timer = 0;
			health = maxHealth[type];
		} else if (type <= 12) {
			timer = -1;
			health = maxHealth[type];
		} else {
			timer = 0;
			// charge gates movement for these types. For types 13 and 15 it is 0 until set
			// elsewhere, and for type 14 it comes from spawn data.
			if (type == 18 || type == 15 || type == 13 || type == 14) {
				// These types start inactive until triggered.
				active = false;
				velocity = 1;
				if (type == 13)
					drift = 0;
				charge = drift;
			}
		}
		if (type == 10)
			velocity = 1;
		position[0] = path[0];
		position[1] = path[1];
		pathIndex = 1;
		phase = 0;
		// Reset our children data if applicable.
		if (partStates != null) {
			for (int i = 0; i < partStates.length; i++)
				partStates[i] = 0;
			activeParts = 0;
		}
	}

	// Sample the tiles underneath our sprite.
	private byte sampleTiles() {
		byte flag;
		byte[] tiles = new byte[3];
		// Samples three points 16 px apart, 16 px below position[1].
		tiles[0] = GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(position[0], position[1] + 16) & 0x3f];
		tiles[1] = GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(position[0] + 16, position[1] + 16) & 0x3f];
		tiles[2] = GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(position[0] + 32, position[1] + 16) & 0x3f];
		flag = 0;
		// Enemies that are still spawning or are dead report no ground.
		if (type <= 12 && (timer != 0 || health <= 0))
			return flag;
		for (int i = 0; i < tiles.length; i++) {
			flag = (byte) Math.max(flag, tiles[i]);
		}
		return flag;
	}

	// Update method for movement and AI. Takes into account patterns and behaviors in implementing each.
	private void updateMovement() {
		boolean moved = false;
		boolean byAxis[] = { false, false };
		int dist = 0, axis = -1, swayAxis = -1, step = 0;
		byte dir;

		if (type == 1) {
			if (direction == 0)
				active = (GameCanvas.playerPos[0] >= path[0] && GameCanvas.playerPos[0] <= path[2]);
			else
				active = (GameCanvas.playerPos[0] <= path[0] && GameCanvas.playerPos[0] >= path[2]);

			// Once it has left its start point, or is dead, a type 1 enemy keeps moving regardless
			// of the player.
			active = (active && Math.abs(GameCanvas.playerPos[1] - position[1]) <= 16) || (position[0] != path[0]) || (health <= 0);
		} else if (type == 9) {
			// If dead or the player is far enough away horizontally, activate.
			active = (health <= 0 || GameCanvas.abs(GameCanvas.playerPos[0] - position[0]) >= 16);
		} else { // Mover.
			if (type == 15 || type == 14 || type == 13) {
				active = (charge != 0);
			} else if (type == 18) {
				// Becomes active once the player has come within 64 pixels horizontally.
				active = (charge != 0);
				if (GameCanvas.abs(GameCanvas.playerPos[0] - position[0]) <= 64)
					charge = 1;
			}
		}
		if (!active) // Can't move, so we're done.
			return;

		// If we died to a player's attack, fall off the screen at an increasing rate of speed.
		if (type < 12 && health <= 0) {
			// phaseStep runs -3, -2, -1, 0, 1, …, so a killed enemy rises 6 px before falling
			// faster each frame.
			if (phase == 0) {
				phase = 1;
				phaseStep = -3;
			}
			position[1] += phaseStep;
			phaseStep += phase;
			return;
		} else if (type == 1) {
			// Move horizontally in our direction.
			position[0] += moveStep[type] - ((direction * moveStep[type]) << 1);
			return;
		} else if (type == 10) {
			position[1] += velocity;
			if (sampleTiles() != 0) {
				// If we hit a solid tile, bounce and retarget the player.
				velocity = (byte) -velocity;
				path[2] = (short) GameCanvas.playerPos[0];
			} else
				velocity += swayDir;
			// Below half health, also chase the target horizontally.
			if (health < (maxHealth[10] >> 1))
				position[0] += moveStep[type] * GameCanvas.sign(path[2] - position[0]);
			return;
		} else if (type == 11) {
			// Keeps x within [0, level width - frame width], using 64 px tiles.
			short nextX = (short) Math.max(0, Math.min((GameCanvas.tileCols[GameCanvas.levelIndex] * 64) - GameCanvas.getFrameWidth(bank, baseTile[type]), position[0] + drift));
			// Only move horizontally if the tile flags don't block this direction.
			dir = (byte) (((GameCanvas.tileMap[(position[1] / 64) * GameCanvas.tileCols[GameCanvas.levelIndex] + (nextX / 64)] >> 6) & 0x3));
			if ((dir != 1 || drift <= 0) && (dir != 2 || drift >= 0))
				position[0] = nextX;
			position[1] = (short) Math.max(0, position[1] + velocity);
			// charge is 0 while airborne and 1 on the ground or when dead; draw uses it as the
			// frame offset.
			charge = 0;
			if (GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(position[0], position[1]) & 0x3f] != 0) {
				// Landed: jump again towards the player.
				velocity = (byte) Math.min(-12, 3 - velocity);
				if (GameCanvas.sign(GameCanvas.playerPos[0] - position[0]) == 1)
					drift = (byte) Math.max(3, (GameCanvas.playerPos[0] - position[0]) / 30);
				else
					drift = (byte) Math.min(-3, (GameCanvas.playerPos[0] - position[0]) / 30);
				charge = 1;
			} else
				velocity += swayDir;
			if (health <= 0)
				charge = 1;
			return;
		} else if (type <= 12) {
			delay = 10;
			dir = moveStep[type];
			if ((type == 7 || type == 8))
				dir += (byte) (2 * (maxHealth[type] - health)); // Types 7 and 8 move faster as they lose health.
			// Pick the axes we move along.
			if ((behaviorFlags[type] & 1) == 1) {
				byAxis[0] = true;
				axis = 0;
			}
			if ((behaviorFlags[type] & 2) == 2) {
				byAxis[1] = true;
				axis = 1;
			}
			// The sway axis is the one not travelled. It assumes flag 4 only comes with flag 1 or
			// 2, as in the table.
			if ((behaviorFlags[type] & 4) == 4)
				swayAxis = (byte) (1 - axis);

			for (int i = 0; i < byAxis.length; i++) {
				if (byAxis[i]) {
					dist = path[2 * pathIndex + i] - position[i];
					// Stops within one step of the waypoint without overshooting. Once no axis
					// moves, moved stays false and the next waypoint is chosen.
					if (GameCanvas.abs(dist) <= dir || dist == 0)
						continue;
					position[i] += dir * GameCanvas.abs(dist) / dist;
					moved = true;
				}
			}
			// Sway back and forth on the secondary axis.
			if (swayAxis != -1) {
				// velocity swings between -4 and 4. With step 6, the sway is 6 * 5 / 4 = 7 px at
				// velocity 0 and 1 px at ±4.
				if (velocity <= -4 || velocity >= 4)
					swayDir = (byte) -swayDir;
				velocity += swayDir;
				if (swayDir < 0)
					position[swayAxis] -= dir * GameCanvas.abs(5 - Math.abs(velocity)) / 4;
				else
					position[swayAxis] += dir * GameCanvas.abs(5 - Math.abs(velocity)) / 4;
			}
		} else if (type == 14) {
			// Platform.
			for (int i = 0; i < position.length; i++) {
				dist = path[2 * pathIndex + i] - position[i];
				if (GameCanvas.abs(dist) <= 4 || dist == 0)
					continue;
				position[i] += 4 * GameCanvas.abs(dist) / dist;
				moved = true;
			}
		} else if (type == 13) {
			// Falling object: wait a few frames, then fall while near the screen.
			if (drift < 4)
				drift++;
			else if (position[1] - GameCanvas.cameraPos[1] <= 320)
				position[1] += 4;
		} else if (type == 15) {
			position[0] += 16;
			moved = true;
			// Past the second waypoint, start falling.
			if (position[0] >= path[2]) {
				position[1] += velocity;
				velocity += swayDir;
			}
		} else if (type == 17) {
			// Laser. If we're not currently animating, count down.
			if (!animating && charge > 0)
				charge--;
		} else if (type == 18) {
			position[1] += velocity;
			if (sampleTiles() != 0) { // If we hit a solid tile, bounce up.
				velocity = -4;
				return;
			}
			if (GameCanvas.abs(position[1] - path[1]) < 4) {
				velocity = 1;
				return;
			}
			if (velocity > 0) // Add gravity if not moving upwards.
				velocity += swayDir;
			return;
		}
		// If we didn't actually move, use the next waypoint.
		if (!moved)
			pathIndex = (byte) ((pathIndex + 1) % (path.length >> 1));
	}

	// Sign of the distance to the current waypoint, on the first axis where it isn't zero.
	public final byte getDirectionToTarget() {
		if (type == 15)
			return 1;
		int dist = 0;
		for (int i = 0; i < position.length; i++) {
			dist = path[2 * pathIndex + i] - position[i];
			if (dist != 0)
				break;
		}
		if (dist == 0)
			return 1;
		// Returns ±1, and returns 1 when already at the waypoint.
		return (byte) (GameCanvas.abs(dist) / dist);
	}

	// Are we at the waypoint's location?
	public final byte isAtWaypoint() {
		// Only x is compared.
		if (position[0] == path[2 * pathIndex])
			return 1;
		return 0;
	}

	// Update enemies' children.
	private void updateParts() {
		if (partPositions == null)
			return;
		int cameraX = GameCanvas.cameraPos[0];
		// Holds the camera's y.
		int cameraY = GameCanvas.cameraPos[1];
		if (type == 7 || type == 8) {
			if (health > 0 && activeParts == 0) {
				// Launch a new volley of parts.
				if (cooldown != 0) {
					cooldown--;
				} else {
					cooldown = (byte) GameCanvas.randomInt(10);
					// activeParts counts live parts. Every removal decrements it, here and in
					// removePart, and a new volley fires only once it is back to 0.
					activeParts = 6;
					// Part state bits: 1 is left, 2 is right, 8 is up and 4 is down. Parts 0-2 go
					// left and parts 3-5 go right, each set as up-diagonal, straight and
					// down-diagonal.
					for (int i = 0; i < partStates.length; i++) {
						partStates[i] = 0;
						if (i % 3 == 0)
							partStates[i] |= 8;
						else if (i % 3 == 2)
							partStates[i] |= 4;
						if (i / 3 == 0)
							partStates[i] |= 1;
						else
							partStates[i] |= 2;
						// Setup origin.
						if (i % 3 == 1)
							partPositions[2 * i] = (short) (position[0] + GameCanvas.getFrameWidth(bank, baseTile[type]) * (1 - i / 3));
						else
							partPositions[2 * i] = (short) (position[0] + GameCanvas.getFrameWidth(bank, baseTile[type]) / 2);
						partPositions[2 * i + 1] = (short) (position[1] - GameCanvas.getFrameHeight(bank, baseTile[type]) / 2);
					}
				}
			}
			for (int i = 0; i < partStates.length; i++) {
				byte flag;
				if (partStates[i] == 0)
					continue;
				flag = partStates[i];
				// Diagonals move 3 px sideways and 6 px vertically per frame; straight shots move
				// 6 px.
				if ((flag & 9) == 9) {
					partPositions[2 * i] -= 3;
					partPositions[2 * i + 1] -= 6;
				} else if ((flag & 10) == 10) {
					partPositions[2 * i] += 3;
					partPositions[2 * i + 1] -= 6;
				} else if ((flag & 5) == 5) {
					partPositions[2 * i] -= 3;
					partPositions[2 * i + 1] += 6;
				} else if ((flag & 6) == 6) {
					partPositions[2 * i] += 3;
					partPositions[2 * i + 1] += 6;
				} else if ((flag & 1) == 1)
					partPositions[2 * i] -= 6;
				else if ((flag & 2) == 2)
					partPositions[2 * i] += 6;
				// Parts are dropped outside a 240x224 area from the camera.
				if ((partPositions[2 * i] - cameraX) < 0 || (partPositions[2 * i] - cameraX) > 240 || (partPositions[2 * i + 1] - cameraY) < 0 || (partPositions[2 * i + 1] - cameraY) > 224) {
					partStates[i] = 0;
					activeParts--;
				}
				// The state is re-checked so a part already removed off-screen isn't counted
				// twice.
				if (partStates[i] != 0) {
					if (GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(partPositions[2 * i], partPositions[2 * i + 1]) & 0x3f] == 1) {
						partStates[i] = 0;
						activeParts--;
					}
				}
			}
		}
		// Type 9 drops a single part straight down.
		if (type == 9) {
			// Type 9 drops one part every 10 frames, falling 16 px per frame.
			if (health > 0 && delay == 0) {
				delay = 10;
				partStates[0] = 4;
				partPositions[0] = (short) (position[0] + GameCanvas.getFrameWidth(bank, baseTile[type]) / 2);
				partPositions[1] = position[1];
			} else {
				delay--;
				if (partStates[0] != 0) {
					partPositions[1] += 16;
					if ((partPositions[0] - cameraX) < 0 || (partPositions[0] - cameraX) > 240 || (partPositions[1] - cameraY) < 0 || (partPositions[1] - cameraY) > 224)
						partStates[0] = 0;
					if (partStates[0] != 0) {
						if (GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(partPositions[0], partPositions[1]) & 0x3f] == 1)
							partStates[0] = 0;
					}
				}
			}

		}

		// Type 10 fires a single part horizontally towards the player.
		if (type == 10) {
			if (delay > 0)
				delay--;
			if (activeParts == 0 && delay == 0 && health > 0) {
				activeParts = 1;
				dropOffset = 0;
				if (position[0] > GameCanvas.playerPos[0])
					partStates[0] = 1;
				else
					partStates[0] = 2;
				partPositions[0] = position[0];
				partPositions[1] = position[1];
			} else if (activeParts != 0) {
				// Part state 1 gives (2 - 3) * 12 = -12 (left) and state 2 gives (4 - 3) * 12 =
				// +12 (right).
				partPositions[0] += (byte) (12 * ((partStates[0] << 1) - 3));
				// When we hit something or leave the screen, remove the part and wait.
				if (GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(partPositions[0], partPositions[1]) & 0x3f] != 0
						|| partPositions[0] - GameCanvas.cameraPos[0] < 0 || partPositions[0] - GameCanvas.cameraPos[0] > 240) {
					partStates[0] = 0;
					activeParts = 0;
					delay = 20;
				}
				// Fall with increasing speed while there is no ground below.
				if (GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(partPositions[0], partPositions[1] + 16) & 0x3f] == 0) {
					partPositions[1] += dropOffset;
					dropOffset += 4;
				}
			}
		}

		// Type 12 debris burst.
		if (type == 12) {
			// Once, on the first update after death: draw then counts charge up from 0.
			if (health <= 0 && activeParts == 0 && charge == 0) {
				// The shards fly out in five fixed directions.
				activeParts = 5;
				partStates[0] = 1;
				partStates[1] = 9;
				partStates[2] = 8;
				partStates[3] = 10;
				partStates[4] = 2;
				for (int i = 0; i < 5; i++) {
					partPositions[2 * i] = (short) (position[0] + GameCanvas.getFrameWidth(bank, baseTile[type]) / 2);
					partPositions[2 * i + 1] = (short) (position[1] - GameCanvas.getFrameHeight(bank, baseTile[type]) / 2);
				}
			}
			for (int i = 0; i < partStates.length; i++) {
				if (partStates[i] == 0)
					continue;
				if (partStates[i] == 1)
					partPositions[2 * i] -= 6;
				else if (partStates[i] == 2)
					partPositions[2 * i] += 6;
				else if (partStates[i] == 8)
					partPositions[2 * i + 1] -= 6;
				else if (partStates[i] == 9) {
					partPositions[2 * i] -= 4;
					partPositions[2 * i + 1] -= 4;
				} else if (partStates[i] == 10) {
					partPositions[2 * i] += 4;
					partPositions[2 * i + 1] -= 4;
				}
				if ((partPositions[2 * i] - cameraX) < 0 || (partPositions[2 * i] - cameraX) > 240 || (partPositions[2 * i + 1] - cameraY) < 0
						|| (partPositions[2 * i + 1] - cameraY) > 224) {
					partStates[i] = 0;
					activeParts--;
				}
				if (partStates[i] != 0) {
					if (GameCanvas.collisionMap[GameCanvas.levelIndex][GameCanvas.getTile(partPositions[2 * i], partPositions[2 * i + 1]) & 0x3f] == 1) {
						partStates[i] = 0;
						activeParts--;
					}
				}
			}
		}

		if (type == 16) {
			if (partStates[0] == 0) {
				partPositions[0] = (short) (position[0] + direction * GameCanvas.getFrameWidth(bank, baseTile[type]));
				partPositions[1] = (short) (position[1] - (GameCanvas.getFrameWidth(3, 22) / 2));
				partStates[0] = 8;
			}
			// While the timer runs, move the part up and then down again over 28 frames.
			if (timer != 0) {
				// The timer runs 1..27 and then wraps to 0, giving offsets -13..+13. These sum to
				// zero, so the part ends where it started.
				partPositions[1] += ((timer - 14));
				timer = (byte) ((timer + 1) % 28);
			}
		}
	}

	// Update method for our objects.
	public final void update() {
		if (timer == -1)
			return;
		else if (type <= 12) {
			// Make sure our timer is counting down first (if greater than zero).
			if (timer > 0) {
				timer--;
				return;
			}
			// scored makes the death reward, both the drop and the points, happen only once.
			if (health <= 0 && !scored) {
				if (charge > 0) {
					GameCanvas.addObject((byte) charge, true,
							(short) (position[0] + GameCanvas.getFrameWidth(bank, baseTile[type] + frameOffset) / 2),
							(short) (position[1] - GameCanvas.getFrameHeight(bank, baseTile[type] + frameOffset) / 2));
					charge = 0;
				}
				// If we died, add our points and flag it so that we don't add them again.
				GameCanvas.score += points[type];
				scored = true;
			}
		}
		// Update movement and parts.
		updateMovement();
		updateParts();
	}

	// Remove a part at a given index.
	public final void removePart(int index) {
		if (index < 0 || index >= partStates.length)
			return;
		partStates[index] = 0;
		if (type == 7 || type == 8)
			activeParts--;
	}

	// Draw sprite.
	public final void draw() {
		if (timer == -1)
			// Not activated yet.
			return;

		// Position relative to the camera.
		short screenX = (short) (position[0] - GameCanvas.cameraPos[0]), screenY = (short) (position[1] - GameCanvas.cameraPos[1]);
		int transform = 0, anchor = 36;
		// If we have children, draw them first.
		if (partPositions != null) {
			byte baseFrame = 0, frame = 0;
			if (type == 7 || type == 8) {
				baseFrame = 9;
			} else if (type == 9) {
				baseFrame = 10;
			} else if (type == 10) {
				baseFrame = (byte) (11 + (animFrame / 2));
				animFrame = (byte) ((animFrame + 1) % 4);
				// This evaluates to 1 for a part moving left (state 1) and 0 for one moving right
				// (state 2).
				frame = (byte) (2 - partStates[0]);
			} else if (type == 12) {
				baseFrame = (byte) (23 + ((GameCanvas.tickTime / 200) % 2));
			} else if (type == 16) {
				baseFrame = 22;
			}
			for (int part = 0; part < partStates.length; part++) {
				if (partStates[part] == 0)
					continue;
				GameCanvas.drawSprite(3, baseFrame, partPositions[2 * part] - GameCanvas.cameraPos[0], partPositions[2 * part + 1] - GameCanvas.cameraPos[1], frame, 3);
			}
		}
		// If we aren't on-screen, we're done.
		if (screenX + 32 >= 0 && screenX <= 240 && screenY + 48 >= 0 && screenY <= 320) {
			if (type > 12 || timer <= 0) {
				byte baseFrame = baseTile[type];
				if (type < 12) {
					if (type == 10 && GameCanvas.playerPos[0] < position[0])
						transform = 1;
					else if (type != 11 && path[2 * pathIndex] < position[0])
						transform = 1;
					// If we're dead, don't walk.
					if (health <= 0) {
						transform |= 2;
						frameOffset = 0;
					}
					if (type == 9 && delay == 10)
						frameOffset = 1;
					else if (type == 10)
						frameOffset = (byte) (animFrame >> 1);
					else if (type == 11)
						frameOffset = charge;
				} else if (type == 12 && health <= 0) {
					// charge counts 1..6, giving frames 0, 0, 1, 1, 1, 2. At 6 the body is no
					// longer drawn.
					charge = (byte) Math.min(1 + charge, 6);
					frameOffset = (byte) (charge / 3);
				} else if (type == 13 && direction == 1) {
					transform = 1;
				} else if (type == 16) {
					if (timer == 0)
						transform = (1 * direction);
					else
						transform = (1 * (1 - direction));
				} else if (type == 17) {
					// Setup the transform, anchor and frame offset for our shape.
					transform = transformTable[shape];
					// Both anchors are ORed together; for example, shape 0 gives 4 | 2 = 6.
					anchor = xOffsetTable[shape] | yOffsetTable[shape];
					baseFrame += tileOffset;
				}
				// Draw ourselves.
				if (type != 12 || health > 0 || charge < 6)
					GameCanvas.drawSprite(bank, (baseFrame + frameOffset), screenX, screenY, transform, anchor);
				if (type == 1)
					animating = (position[0] != path[0] || (GameCanvas.abs(position[0] - GameCanvas.playerPos[0]) < 64));
				else if (type == 17)
					animating = (charge == 0);
				if (animating) {
					// animFrame counts ticks per frame, and frameOffset advances only when it
					// wraps.
					animFrame = (byte) ((animFrame + 1) % ticksPerFrame[type]);
					if (animFrame == 0)
						// Advance to the next frame of the animation sequence.
						frameOffset = (byte) ((frameOffset + 1) % animLength[type]);
					if (type == 17) {
						// The laser cycle is: charge counts down the cooldown while not animating,
						// the frames then play, and wrapping to frame 0 reloads the cooldown. A
						// nonzero tileOffset also holds the last frame for 10 ticks.
						if (frameOffset == 0) {
							// Back at the start of the sequence: restart the cooldown.
							charge = cooldown;
							return;
						} else if (frameOffset == animLength[type] - 1 && tileOffset != 0) {
							// On the last frame, hold for 10 frames.
							charge = 10;
						}
					}
				}
			} else {
				// Still spawning: draw the spawn effect.
				GameCanvas.drawSprite(3, 6 + (timer + 1) / 2, screenX, screenY, 0, 36);
			}
		}
	}

	// Return the boundaries.
	public final int[] getBounds() {
		int b[] = new int[4], w = GameCanvas.getFrameWidth(bank, baseTile[type] + frameOffset), h = GameCanvas.getFrameHeight(bank, baseTile[type] + frameOffset);
		b[0] = position[0];
		// Boxes are {left, top, right, bottom} and position is the bottom-left corner.
		b[1] = position[1] - h;
		b[2] = position[0] + w;
		b[3] = position[1];
		if (type <= 12 && health <= 0) {
			// A dead enemy shrinks to a 1 px box.
			b[1] = position[1] - 1;
			b[2] = position[0] + 1;
		} else if (type == 17) {
			w = GameCanvas.getFrameWidth(bank, baseTile[type] + tileOffset + frameOffset);
			h = GameCanvas.getFrameHeight(bank, baseTile[type] + tileOffset + frameOffset);
			// Get our boundaries based on our width, height and shape.
			b[shape] = position[shape % 2];
			// For lasers the shape picks the anchored edge of {left, top, right, bottom}, and the
			// beam runs one frame height from it. With h = 32: shape 0 spans x..x+32, shape 2
			// spans x-32..x, shape 1 spans y..y+32, and shape 3 spans y-32..y.
			b[(shape + 2) % 4] = position[shape % 2] + h - ((h << 1) * (shape >> 1));
			if (shape % 2 == 0) {
				// Across the beam the box is centred on the position and is one frame width wide.
				b[1] = position[1] - (w >> 1);
				b[3] = position[1] + (w >> 1);
			} else if (shape % 2 == 1) {
				b[0] = position[0] - (w >> 1);
				b[2] = position[0] + (w >> 1);
			}
		}
		return b;
	}

	// Center's x position.
	public final int getCenterX() {
		return position[0] + (GameCanvas.getFrameWidth(bank, baseTile[type] + frameOffset) >> 1);
	}

	// Center's y position.
	public final int getCenterY() {
		// Subtracts because position[1] is the bottom edge.
		return position[1] - (GameCanvas.getFrameHeight(bank, baseTile[type] + frameOffset) >> 1);
	}
}
