import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Scanner;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The area, its rules, the camera, the keys and the window around the actors. Start with
 * java -jar target/catchgame.jar [coop] [large].
 */
public final class GameCanvas extends JPanel {
	static boolean coopMode;
	static boolean largeScreen;
	// 1.5 in 16.16
	static int speedScale = 98304;
	// a step's scale at each slow level, 16.16
	static int[] slowdownTable = { 65536, 49152, 32768 };
	// the area where an inner exit to area 1 counts
	static int exitArea = 0;
	static ExitGate exitGate = new ExitGate();

	static final int TICK_MS = 40;
	// in ticks
	static final int START_PAUSE = 25;
	static final int EFFECT_TIME = 150;
	static final int BURN_TIME = 25;
	// per player: turn left, turn right, forward, back, strafe left, strafe right, about-face,
	// fire, next item
	static final int[][] KEYS = {
			{ KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_COMMA,
					KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, KeyEvent.VK_SPACE, KeyEvent.VK_ENTER },
			{ KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W, KeyEvent.VK_S, KeyEvent.VK_Q, KeyEvent.VK_E,
					KeyEvent.VK_X, KeyEvent.VK_F, KeyEvent.VK_R } };
	static final String[] ITEM_NAMES = { "haste", "slow", "freeze", "flame", "immunity", "freeze all",
			"block" };
	// per actor type; the players' colours mark their effects
	static final int[] TYPE_COLORS = { 0x3060ff, 0x30d0d0, 0xffd020, 0xff3020 };

	Geometry geometry = new Geometry();
	short[][] stateTable = table("tables", "state");
	short[][] spriteFrames = table("tables", "frames");
	short[][] spriteInfo = table("tables", "info");
	short[][] baseSprites = table("tables", "banks");

	int currentArea;
	short[][] tileMap;
	// rows x, y, entry, target
	short[][] exits;
	short[][] entries;
	Actor[] players;
	Actor probe;
	boolean teamsEnabled;
	int actorsLeft;
	boolean levelComplete;
	int exitTarget = -1;
	int exitEntry;
	boolean[] exitBlocked = new boolean[2];
	boolean exitsDisabled;
	boolean hideActive;
	boolean altCatchAnim;

	int pauseCounter;
	boolean[] slowed = new boolean[2];
	boolean[] hasted = new boolean[2];
	boolean[] frozen = new boolean[2];
	boolean[] immune = new boolean[2];
	int[] playerTimers = new int[2];
	int freezeFrames;
	byte[] selectedItem = new byte[2];
	short[][] itemCounts;
	int itemCooldown;
	int itemCooldownReset;
	boolean itemDropped;

	int holdTimer;
	int holdDuration = 25;
	boolean respawnAtHome;
	int catchesP1;
	int catchesP2;
	// x, y, milliseconds left, player slot
	ArrayList<int[]> effects = new ArrayList<>();

	int viewWidth = largeScreen ? 480 : 320;
	int viewHeight = largeScreen ? 360 : 240;
	int cameraX;
	int cameraY;
	int followedPlayer = 0;
	int shadeLevel = 1;
	BufferedImage image = new BufferedImage(viewWidth, viewHeight, BufferedImage.TYPE_INT_RGB);
	int[] framebuf = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	boolean[] down = new boolean[256];
	boolean[] hit = new boolean[256];

	GameCanvas() {
		loadArea(0, -1);
		setPreferredSize(new Dimension(viewWidth * 2, viewHeight * 2));
		setFocusable(true);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() < 256) {
					down[e.getKeyCode()] = hit[e.getKeyCode()] = true;
				}
			}

			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() < 256) {
					down[e.getKeyCode()] = false;
				}
			}
		});
	}

	public static void main(String[] args) {
		for (String arg : args) {
			coopMode |= arg.equals("coop");
			largeScreen |= arg.equals("large");
		}
		GameCanvas game = new GameCanvas();
		JFrame frame = new JFrame("Catch");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(game);
		frame.pack();
		frame.setVisible(true);
		game.requestFocusInWindow();
		new Timer(TICK_MS, e -> {
			game.tick();
			game.repaint();
		}).start();
	}

	/**
	 * The rows that follow the line `name` in a resource file, up to the next name. A row of '#'
	 * and '.' gives a wall (1) or a free tile (0) per character.
	 */
	static short[][] table(String file, String name) {
		ArrayList<short[]> rows = new ArrayList<>();
		boolean inside = false;
		try (Scanner in = new Scanner(GameCanvas.class.getResourceAsStream("/" + file + ".txt"))) {
			while (in.hasNextLine()) {
				String line = in.nextLine().trim();
				if (Character.isLetter(line.charAt(0))) {
					inside = line.equals(name);
				} else if (inside) {
					boolean tiles = line.charAt(0) == '#' || line.charAt(0) == '.';
					String[] words = line.split(" ");
					short[] row = new short[tiles ? line.length() : words.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = tiles ? (short) (line.charAt(i) == '#' ? 1 : 0) : Short.parseShort(words[i]);
					}
					rows.add(row);
				}
			}
		}
		return rows.toArray(new short[0][]);
	}

	/**
	 * Enters an area. With an entry of -1 the players start where the area file puts them, else at
	 * that entry point.
	 */
	final void loadArea(int area, int entry) {
		String file = "area" + area;
		currentArea = area;
		exitGate.open = table(file, "gate")[0][0] != 0;
		teamsEnabled = table(file, "teams")[0][0] != 0;
		itemCounts = table(file, "items");
		entries = table(file, "entries");
		exits = table(file, "exits");
		short[][] map = table(file, "map");
		tileMap = new short[map[0].length][map.length];
		for (int row = 0; row < map.length; row++) {
			for (int col = 0; col < map[0].length; col++) {
				tileMap[col][row] = map[row][col];
			}
		}
		// The players come first; the second one plays only in coop.
		short[][] list = table(file, "actors");
		int humans = coopMode ? 2 : 1;
		players = new Actor[list.length - 2 + humans];
		for (int i = 0; i < players.length; i++) {
			short[] a = list[i < humans ? i : i + 2 - humans];
			boolean atEntry = i < humans && entry >= 0;
			players[i] = new Actor(this, atEntry ? entries[entry][0] : a[1], atEntry ? entries[entry][1] : a[2],
					a[3], a[0], i);
		}
		probe = new Actor(this, 0, 0, 0, 0, players.length);
		actorsLeft = 0;
		for (Actor b : players) {
			if (b.team == 1 && !players[0].isEnemyOf(b)) {
				actorsLeft++;
			}
		}
		levelComplete = false;
		exitTarget = -1;
		holdTimer = 0;
		selectedItem[0] = selectedItem[1] = -1;
		pickItem(0);
		pickItem(1);
		effects.clear();
		pauseCounter = START_PAUSE;
		centerCamera();
	}

	final void tick() {
		if (pauseCounter >= 0) {
			pauseCounter--;
		}
		int humans = coopMode ? 2 : 1;
		for (int p = 0; p < humans; p++) {
			int[] key = KEYS[p];
			Actor a = players[p];
			if (take(key[8])) {
				pickItem(p);
			}
			// fire during a hold ends it at once
			if (take(key[7]) && a.linkedSlot != 126) {
				a.updateWithTarget();
			}
			a.steer(down[key[1]], down[key[3]], down[key[0]], down[key[2]], down[key[7]], down[key[4]],
					down[key[5]], take(key[6]), -1);
		}
		for (int i = humans; i < players.length; i++) {
			players[i].turnAway(true, -1);
		}
		for (Actor a : players) {
			a.update();
		}
		// A catch ends when its hold has run out: the caught actor leaves play and every actor is
		// reset. The actors end a fight themselves.
		for (int p = 0; p < humans; p++) {
			Actor a = players[p];
			if (a.linkedSlot != 126 && holdTimer <= 0 && !a.isEnemyOf(players[a.linkedSlot])) {
				releaseActor(players[a.linkedSlot]);
				for (Actor b : players) {
					b.reset();
				}
			}
		}
		for (int s = 0; s < 2; s++) {
			if (playerTimers[s] > 0) {
				playerTimers[s]--;
			}
			if (playerTimers[s] == 0) {
				slowed[s] = hasted[s] = frozen[s] = immune[s] = false;
			}
		}
		if (freezeFrames > 0) {
			freezeFrames--;
		}
		effects.removeIf(e -> (e[2] -= TICK_MS) <= 0);
		if (exitTarget >= 0) {
			loadArea(exitTarget, exitEntry);
		}
	}

	// whether the key was pressed since the last call
	final boolean take(int key) {
		boolean pressed = hit[key];
		hit[key] = false;
		return pressed;
	}

	// map units are screen pixels
	static int toScreenX(int x) {
		return x;
	}

	static int toScreenY(int y) {
		return y;
	}

	// Inside the map and on a free tile, which the actor then records.
	final boolean canMoveTo(int x, int y, Actor actor) {
		if (x < 0 || y < 0 || x >= tileMap.length * 24 || y >= tileMap[0].length * 24
				|| tileMap[x / 24][y / 24] != 0) {
			return false;
		}
		actor.mapTileX = (short) (x / 24);
		actor.mapTileY = (short) (y / 24);
		return true;
	}

	final void scrollBy(int dx, int dy) {
		cameraX += dx;
		cameraY += dy;
	}

	final void centerCamera() {
		cameraX = toScreenX(players[followedPlayer].mapDrawX) - viewWidth / 2;
		cameraY = toScreenY(players[followedPlayer].mapDrawY) - viewHeight / 2;
	}

	// the next item that the slot still has, or none
	final void pickItem(int slot) {
		for (int i = 1; i <= 7; i++) {
			int item = Math.floorMod(selectedItem[slot] + i, 7);
			if (itemCounts[slot][item] > 0) {
				selectedItem[slot] = (byte) item;
				return;
			}
		}
		selectedItem[slot] = -1;
	}

	final boolean useItem(int delta, int slot, int item) {
		if (item < 0 || itemCounts[slot][item] <= 0) {
			return false;
		}
		itemCounts[slot][item] += delta;
		return true;
	}

	// Effects on a slot last until its timer runs out.
	final void applyItem(Actor a) {
		int own = a.slot;
		int other = 1 - own;
		switch (selectedItem[own]) {
		case 0:
			hasted[own] = true;
			playerTimers[own] = EFFECT_TIME;
			break;
		case 1:
			slowed[other] = true;
			playerTimers[other] = EFFECT_TIME;
			break;
		case 2:
			frozen[other] = true;
			playerTimers[other] = EFFECT_TIME;
			break;
		case 3: {
			// The team 1 actor just ahead burns while the flame lasts, and dies when it stops.
			int x = geometry.offsetX(a.mapDrawX, 24, a.heading);
			int y = geometry.offsetY(a.mapDrawY, 24, a.heading);
			for (Actor b : players) {
				if (b.team == 1 && !b.inactive && b.curState != b.deadState
						&& geometry.distanceBetween(x, y, b.mapDrawX, b.mapDrawY) <= 24) {
					if (b.burnTimer < 0 && !a.isEnemyOf(b)) {
						registerCatch(-1, own);
					}
					b.burnTimer = BURN_TIME;
					b.setQueuedState(b.deadState, BURN_TIME, false);
					break;
				}
			}
			break;
		}
		case 4:
			immune[own] = true;
			playerTimers[own] = EFFECT_TIME;
			break;
		case 5:
			freezeFrames = EFFECT_TIME;
			break;
		default:
			// the block: the next step drops it
			a.updateStatus(false, false);
		}
	}

	// One team 1 actor fewer is left; at none the level is complete.
	final void registerCatch(int delta, int slot) {
		actorsLeft += delta;
		levelComplete = actorsLeft <= 0;
	}

	final void releaseActor(Actor a) {
		a.inactive = true;
	}

	// a mark at x, y for time milliseconds
	final void showEffect(int x, int y, int time, int slot) {
		effects.add(new int[] { x, y, time, slot });
	}

	// no sound files: every event beeps
	final void triggerEvent(int id) {
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * The held item in the player's hand at map place x, y, turned with it; on the shadow pass it
	 * darkens, offset like the parts' shadows.
	 */
	final void drawHeldItem(int[] buf, int colorMap, int mask, int x, int y, int ang, int image, int state,
			int animStep, boolean followed) {
		// image 11 is item -1: none
		if (image < 12) {
			return;
		}
		int handX = x - cameraX + 8 + (mask == -1 ? 0 : 4);
		int handY = y - cameraY + 2 + (mask == -1 ? 0 : 2);
		int cos = Geometry.cosTable[ang];
		int sin = Geometry.sinTable[ang];
		if (mask == -1) {
			SpriteRenderer.drawSprite(buf, image, handX, handY, -8, -2, colorMap ^ 0xffffff, cos, sin, 0);
		} else {
			SpriteRenderer.drawSpriteShaded(buf, image, handX, handY, -8, -2, mask, cos, sin, 0, shadeLevel);
		}
	}

	// tiles, exits, shadows, actors with their held items, effects
	final void render() {
		Graphics g = image.getGraphics();
		g.clearRect(0, 0, viewWidth, viewHeight);
		for (int col = 0; col < tileMap.length; col++) {
			for (int row = 0; row < tileMap[0].length; row++) {
				short tile = tileMap[col][row];
				g.setColor(new Color(tile == 0 ? 0x305a30 : tile == 43 ? 0xc08040 : 0x808080));
				g.fillRect(toScreenX(col * 24) - cameraX, toScreenY(row * 24) - cameraY, 24, 24);
			}
		}
		g.setColor(Color.WHITE);
		for (int i = 0; i < exits[0].length; i++) {
			g.drawRect(toScreenX(exits[0][i]) - cameraX - 12, toScreenY(exits[1][i]) - cameraY - 12, 24, 24);
		}
		// the shadow pass halves each colour channel (shadeLevel 1)
		for (Actor a : players) {
			a.draw(framebuf, 0, 0x7f7f7f);
		}
		for (Actor a : players) {
			a.draw(framebuf, TYPE_COLORS[a.actorType], -1);
		}
		for (int[] e : effects) {
			g.setColor(new Color(TYPE_COLORS[e[3]]));
			g.drawOval(toScreenX(e[0]) - cameraX - 12, toScreenY(e[1]) - cameraY - 12, 24, 24);
		}
		g.dispose();
	}

	protected void paintComponent(Graphics g) {
		render();
		g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		g.setColor(Color.WHITE);
		g.drawString(status(), 8, 16);
	}

	// the scores, the items and the state of the area
	final String status() {
		String status = "P1 " + catchesP1 + "  " + itemText(0);
		if (coopMode) {
			status += "    P2 " + catchesP2 + "  " + itemText(1);
		}
		status += "    left " + actorsLeft;
		if (exitBlocked[0] || exitBlocked[1]) {
			status += "    the exit is closed";
		}
		if (levelComplete) {
			status += "    level complete";
		}
		return status;
	}

	final String itemText(int slot) {
		int item = selectedItem[slot];
		return item < 0 ? "no item" : ITEM_NAMES[item] + " " + itemCounts[slot][item];
	}
}
