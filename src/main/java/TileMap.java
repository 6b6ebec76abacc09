import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling tile layer. Each map row is stored as a short header plus a run of
// explicit tiles. Every tile number has a flag byte with collision bits, whose
// top two bits select the drawing transform. The map also carries trigger
// objects that are tested against sprites.
public final class TileMap {

	private boolean              active = true;

	// # of bits each tile position shifts rightwards
	public static int            tileShift = 4;

	// tile size in pixels
	public static int            tileSize = 1 << tileShift;

	// Dimensions of the whole map area in pixels, set by setBounds.
	public int                   widthPx;
	public int                   heightPx;

	// Row data: for each row a 4-byte header followed by its explicit tiles
    private                      byte[]        tileRuns;

	// dimension of the map, in units of *tiles*
	private int                  mapWidth;
	private int                  mapHeight;

	public byte                  format;

	// Offset of each row's data within tileRuns.
	private short[]              rowOffsets;

	// One byte describing each tile number: collision bits, and in the top
	// two bits the drawing transform.
	private byte[]               tileFlags;

	// Packed object entries, -1 once removed or hidden.
	public int[] objects;

	// Object size in tiles: width in the high nibble, height in the low nibble.
	public byte[] objectSizes;

	// Tile coordinates within the map of the last hasTileFlag lookup.
	public int tileX;
	public int tileY;

	// Horizontal offset added to the view position.
	public int offsetX;

	// Bounds for the top-left visible tile.
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	// Sheet frame for tile numbers above 2.
	private int[] tileMapping;

	// Image holding all tile frames.
	public static Image tileSheet;

	// Off-screen buffer of the visible tiles, used while active.
	private Image cacheImage;

	// Where drawTile draws to.
	private Graphics targetGraphics;

	// # of tile columns in tileSheet
	public static int sheetColumns;
	
	private int viewWidth;

	private int viewHeight;

	// Top-left visible tile.
    private int viewTileX;
    private int viewTileY;

	// Tile position within cacheImage that holds the top-left visible tile;
	// the buffer wraps around instead of being redrawn as a whole.
	private int fracX;
	private int fracY;

	// # of tiles displayed by viewport
	private int visibleCols;
	private int visibleRows;

	public int parallaxX;
	public int parallaxY;

	public int drawShiftX;
	public int drawShiftY;

	// Header of the row cachedRow: start of explicit tiles, tile used before
	// them, their count and tile used after them.
	private int runStart;
	private int runBefore;
	private int runLength;
	private int runAfter;

	private int cachedRow;

	// Position of the first explicit tile of cachedRow within tileRuns.
	private int runPos;

	// Bounds of the object being checked, in tiles.
	private int objLeft;
	private int objTop;
	private int objRight;
	private int objBottom;

	public final void ensureBuffer(int width, int height) {

		if (!active) {
			return;
		}

		// # of tile columns and rows needed to cover the given area,
		// including partially visible ones.
		int cols = ((width + (tileSize >> 1) + 1) >> tileShift) + 1;
		int rows = ((height + (tileSize >> 1) + 1) >> tileShift) + 1;

		if (cacheImage == null) {
			cacheImage = Image.createImage(cols*tileSize, rows*tileSize);
			targetGraphics = cacheImage.getGraphics();
		}
	}

	// Wraps value into the range [0, modulus).
	public static final int wrap(int value, int modulus) {
		while (value < 0)
			value += modulus;
		if (value >= modulus)
			value %= modulus;
		return value;
	}


	public TileMap(int viewWidth, int viewHeight) {
		this.viewWidth  = viewWidth;
		this.viewHeight = viewHeight;
	}

	// ==================================================================
	// UPDATE VIEW
	// ==================================================================

	// Moves the view to the given pixel position and brings cacheImage up to
	// date. A step of one tile only redraws the newly exposed row and/or
	// column, larger steps redraw everything. Returns whether the view tile
	// changed.
	public final boolean moveView(int viewX, int viewY) {

		if (!active) {
			return false;
		}

		viewX += offsetX;

		int dx = viewTileX;
		int dy = viewTileY;

		viewTileX = (viewX >> tileShift);
		viewTileY = (viewY >> tileShift);

		// can't go beyond bounds
		if (viewTileX < minX) {
			viewTileX = minX;
		}
		if (viewTileY < minY) {
			viewTileY = minY;
		}
		if (viewTileX > maxX) {
			viewTileX = maxX;
		}
		if (viewTileY > maxY) {
			viewTileY = maxY;
		}

		dx = (viewTileX - dx);
		dy = (viewTileY - dy);

		if (dx == 0 && dy == 0) {
			return false;
		}

		int endX = viewTileX + visibleCols;
		int endY = viewTileY + visibleRows;

		if (Math.abs(dx) >= 2 || Math.abs(dy) >= 2) {

			fracX = 0;
			fracY = 0;

			// redraw the whole buffer
			for (int i = viewTileX; i < endX ; ++i) {
				for (int k = viewTileY; k < endY; ++k) {
					drawTile(i, k);
				}
			}

			return true;
		}

		// shift the wrap-around origin of the buffer
		fracX = wrap(fracX + dx, visibleCols);
		fracY = wrap(fracY + dy, visibleRows);

		// redraw only the newly exposed row and column
		if (dy > 0) {

			for (int i = viewTileX; i < endX; ++i) {
				drawTile(i, endY - 1);
			}
		}

		if (dy < 0) {

			for (int i = viewTileX; i < endX; ++i) {
				drawTile(i, viewTileY);
			}
		}

		if (dx > 0) {

			for (int i = viewTileY; i < endY; ++i) {
				drawTile(endX - 1, i);
			}
		}

		if (dx < 0) {

			for (int i = viewTileY; i < endY; ++i) {
				drawTile(viewTileX, i);
			}
		}

		return true;
	}

	// ==============================================================================
	// DRAW
	// ==============================================================================

	// Draws the map to the screen. While active, the wrapped cacheImage is
	// copied in up to four parts; otherwise the visible tiles are drawn
	// directly to the screen.
	public final void draw(int viewX, int viewY) {

		viewX += offsetX;

		if (active) {

			// pixel offset of the view inside the top-left visible tile
			int x0 = viewX - (viewTileX << tileShift);
			int y0 = viewY - (viewTileY << tileShift);

			int w0 = (visibleCols - fracX)<<tileShift; 
			int h0 = (visibleRows - fracY)<<tileShift;

			int w1 = Math.min(viewWidth, w0-x0);
			int h1 = Math.min(viewHeight, h0-y0);

			int w2 = viewWidth - w1;
			int h2 = viewHeight - h1;

			if (w1 > 0 && h1 > 0) {
				Game.g.setClip(0, 0, w1, h1);
				Game.g.drawImage(cacheImage, -(x0 + (fracX<< tileShift)), -(y0 + (fracY<< tileShift)), Graphics.TOP|Graphics.LEFT);
			}

			if (w2 > 0 && h1 > 0) {
				Game.g.setClip(w1, 0, w2, h1);
				Game.g.drawImage(cacheImage, w1, -(y0 + (fracY<< tileShift)), Graphics.TOP|Graphics.LEFT);
			}

			if (w1 > 0 && h2 > 0) {
				Game.g.setClip(0, h1, w1, h2);
				Game.g.drawImage(cacheImage, -(x0 + (fracX<< tileShift)), h1, Graphics.TOP|Graphics.LEFT);
			}

			if (w2 > 0 && h2 > 0) {
				Game.g.setClip(w1, h1, w2, h2);
				Game.g.drawImage(cacheImage, w1, h1, Graphics.TOP|Graphics.LEFT);
			}

		} else {

			viewTileX = (viewX >> tileShift);
			viewTileY = (viewY >> tileShift);

			// can't go beyond bounds
			if (viewTileX < minX) {
				viewTileX = minX;
			}
			if (viewTileY < minY) {
				viewTileY = minY;
			}
			if (viewTileX > maxX) {
				viewTileX = maxX;
			}
			if (viewTileY > maxY) {
				viewTileY = maxY;
			}

			int endX = viewTileX + visibleCols;
			int endY = viewTileY + visibleRows;

			targetGraphics = Game.g;

			fracX = 0;
			fracY = 0;

			int shiftX = viewX - (viewTileX << tileShift);
			int shiftY = viewY - (viewTileY << tileShift);

			Game.g.translate(-shiftX, -shiftY);
			for (int i = viewTileX; i < endX ; ++i) {
				for (int k = viewTileY; k < endY; ++k) {
					drawTile(i, k);
				}
			}
			Game.g.translate(shiftX, shiftY);
		}
	}

	// ======================
	// LOOK UP TILE
	// ======================
	// Returns the tile number at map position (mx, my). The header of the
	// last looked-up row is cached.
	private int lookupTile(int mx, int my) {

		if (my != cachedRow) {
			runPos = rowOffsets[my];
			runStart = tileRuns[runPos++] & 0xFF;
			runBefore = tileRuns[runPos++] & 0xFF;
			runLength = tileRuns[runPos++] & 0xFF;
			runAfter = tileRuns[runPos++] & 0xFF;
			cachedRow = my;
		}

		if (mx < runStart) {
			return runBefore;
		}

		if (mx >= runStart + runLength) {
			return runAfter;
		}

		return tileRuns[runPos + mx - runStart] & 0xFF;
	}

	// Draws the tile at world tile position (useX, useY) into targetGraphics.
	private void drawTile(int useX, int useY) {

		int x;
		int y;
		int u; // tile number
		int v; // transform bits
		int frame; // frame within tileSheet

		u = lookupTile(wrap(useX, mapWidth), wrap(useY, mapHeight));

		v = tileFlags[u] & 0xC0;

		if (!active && u == 0) {
			return;
		}

		// position inside the wrapped buffer
		x = wrap(useX - viewTileX + fracX, visibleCols)<<tileShift;
		y = wrap(useY - viewTileY + fracY, visibleRows)<<tileShift;

		frame = u - 1;

		if (u == 0) {
			return;
		}

		if (u > 2) {
			frame = tileMapping[u - 3] + 2;
		}

		// transform values as used by javax.microedition.lcdui.game.Sprite
		int t = 0;

		switch (v) {
			case 64:
				t = 2; // mirror
				break;
			case 128:
				t = 1; // mirror + rotate 180
				break;
			case 192:
				t = 3; // rotate 180
				break;
			default:
				break;
		}

		targetGraphics.setClip(x, y, tileSize, tileSize);
		targetGraphics.drawRegion(tileSheet, (frame%sheetColumns)<<tileShift, (frame/sheetColumns)<<tileShift, tileSize, tileSize, t, x, y, Graphics.TOP|Graphics.LEFT);
	}

	// Redraws the tile if it is currently in view.
	private void drawTileIfVisible(int x, int y) {
		if (x >= viewTileX && x < viewTileX+visibleCols && y >= viewTileY && y < viewTileY+visibleRows) {
			drawTile(x, y);
		}
	}

	// ==================================================================
	// CONSTRUCT
	// ==================================================================

	// Reads the map layout, tile flags and objects from the stream.
	public final void load(DataInputStream stream) throws IOException {

		format = stream.readByte();

		tileSize = stream.readByte();
		stream.readByte();

		mapWidth = stream.readShort();
		mapHeight = stream.readShort();

		active = (stream.readByte() != 0);

		parallaxX = stream.readByte();
		parallaxY = stream.readByte();

		drawShiftX = stream.readShort();
		drawShiftY = stream.readShort();

		// offsets in the file count from the start of the offset table
		int headerSize = (mapHeight + 1) * 2;
		rowOffsets = new short[mapHeight];

		for (int i = 0; i < mapHeight; ++i) {

			rowOffsets[i] = (short)(stream.readShort() - headerSize);
		}

		tileRuns = new byte[stream.readShort() - headerSize];
		stream.readFully(tileRuns);

		int mappingCount = (stream.readByte() & 0xFF);
		int tileCount = (stream.readByte() & 0xFF) + 1;

		tileMapping = new int[tileCount];

		for (; mappingCount > 0; --mappingCount) {
			int frame = stream.readShort() - 3;
			tileMapping[(stream.readByte() & 0xFF) - 3] = frame;
		}

		byte defaultFlags = stream.readByte();
		tileFlags = new byte[tileCount + 3];

		for (int k = tileFlags.length - 1; k >= 0; --k) {
			tileFlags[k] = defaultFlags;
		}

		tileFlags[0] = 0;
		tileFlags[1] = 0;
		tileFlags[2] = 0;

		// flags that differ from the default
		int flagCount = stream.readShort();

		while (flagCount-- > 0) {
			tileFlags[stream.readByte() & 0xFF] = stream.readByte();
		}

		stream.readShort();
		stream.readByte();

		short objectCount = stream.readShort();

		objects = new int[objectCount];
		objectSizes = new byte[objectCount];

		for (int p = 0; p < objectCount; ++p) {

			int value = stream.readInt();
			byte size = stream.readByte();

			// hide objects that don't belong to the current mode
			int visibility = (value >> 29) & 0x3;
			if (visibility == 1 && Game.levelFlagSet || visibility == 2 && !Game.levelFlagSet) {
				value = -1;
			}

			objects[p] = value;
			objectSizes[p] = size;
		}

		cachedRow = -1000;
	}

	// --------------------------------------------------------------
	// Sets the area (in map units) this TileMap covers and computes the
	// view size and scrolling limits.
	public final void setBounds(int x0, int y0, int x1, int y1) {

		// Dimension of the area in tiles.
		int fullX = mapWidth * (x1 - x0);
		int fullY = mapHeight * (y1 - y0);

		widthPx = fullX << tileShift;
		heightPx = fullY << tileShift;

		visibleCols = (1 + ((viewWidth + (tileSize>>1) + 1)>>tileShift));
		visibleRows = (1 + ((viewHeight + (tileSize>>1) + 1)>>tileShift));

		if (visibleCols > fullX) {
			visibleCols = fullX;
		}
		if (visibleRows > fullY) {
			visibleRows = fullY;
		}

		minX = x0 * mapWidth;
		minY = y0 * mapHeight;
		maxX = x1 * mapWidth - visibleCols;
		maxY = y1 * mapHeight - visibleRows;

		// forces a full redraw on the next moveView
		viewTileX = 0xC0000000;
	}

	// ==================================================================================
	// SENSORY FUNCTIONS

	private boolean inBounds(int x, int y) {
		return (x >= minX && x < (maxX + visibleCols) && y >= minY && y < (maxY + visibleRows));
	}

	// ==================================================================================
	// MODIFIER FUNCTIONS

	// Replaces an explicit tile of a row; tiles outside the explicit run are
	// left unchanged.
	public final void setTile(int x, int y, byte type) {
	
		if (y != cachedRow) {
			runPos = rowOffsets[y];
			runStart = tileRuns[runPos++] & 0xFF;
			runBefore = tileRuns[runPos++] & 0xFF;
			runLength = tileRuns[runPos++] & 0xFF;
			runAfter = tileRuns[runPos++] & 0xFF;
			cachedRow = y;
		}

		if (x < runStart) {
			return;
		}

		if (x >= runStart + runLength) {
			return;
		}

		tileRuns[runPos + x - runStart] = type;

		drawTileIfVisible(x, y);
	}

	// ==================================================================================
	// LEFT-RIGHT COLLISION RESOLVER
	// ==================================================================================

	// Pushes the sprite out of solid tiles on its left and right side.
	public final void resolveMovement(Sprite sprite) {

		int firstRow;
		int lastRow;

		int row;

		firstRow = sprite.getTopY() >> tileShift;
		lastRow = (sprite.posY - 1) >> tileShift;

		for (row = firstRow; row <= lastRow; ++row) {

			int left = sprite.getLeft();
			int col = left >> tileShift;
			if (hasTileFlag(col, row, 1)) {

				int push = ((col + 1) << tileShift) - left;
				sprite.posX += push;
				sprite.velX = 0;
			}

			int right = sprite.getRight();
			col = (right - 1) >> tileShift;
			if (hasTileFlag(col, row, 1)) {

				int push = right - (col << tileShift);
				sprite.posX -= push;
				sprite.velX = 0;
			}
		}
	}

	// Pushes the sprite out of the floor (when canResolveV) and the ceiling
	// (when canResolveH). Returns true if it was moved.
	public final boolean resolveCollision(Sprite sprite, boolean canResolveH, boolean canResolveV) {

		boolean foundGround = false;

		int firstCol;
		int lastCol;

		int row;
		int push;

		firstCol = sprite.getLeft() >> tileShift;
		lastCol = (sprite.getRight() - 1) >> tileShift;

		for (int i = firstCol; i <= lastCol; ++i) {

			// resolve ground

			if (canResolveV) {

				int bottom = sprite.posY;
				row = (bottom - 1) >> tileShift;

				if (hasTileFlag(i, row, sprite.hitTarget ? 1 : 5) && sprite.prevY <= (row<<tileShift)) {

					push = bottom - (row<<tileShift);

					sprite.posY -= push;
					sprite.velY = 0;
					foundGround = true;
				}
			}

			// resolve ceiling

			if (canResolveH) {

				int top = sprite.getTopY();
				row = top >> tileShift;

				if (hasTileFlag(i, row, 1)) {

			 		push = ((row + 1)<<tileShift) - top;

					sprite.posY += push;
					sprite.velY = 0;
					foundGround = true;
				}
			}
		}

		return foundGround;
	}

	// Tests the flags of the tile at tile position (x, y) against typeFlag.
	private boolean hasTileFlag(int x, int y, int typeFlag) {

		if (inBounds(x, y)) {

			int tile;
			byte flags;

			tileX = x % mapWidth;
			tileY = y % mapHeight;

			tile = lookupTile(tileX, tileY);

			flags = tileFlags[tile];

			if ((flags & typeFlag) != 0) {
				return true;
			}
		}

		return false;
	}

	// Returns true if any tile overlapping the pixel rectangle has one of the
	// given flags.
	public final boolean anyTileFlag(int left, int top, int right, int bottom, int typeFlag) {

		int tile;
		byte flags;

		int firstCol = left >> tileShift;
		int lastCol = (right - 1) >> tileShift;

		int firstRow = top >> tileShift;
		int lastRow = (bottom - 1) >> tileShift;

		for (int y = firstRow; y <= lastRow; ++y) {
			for (int x = firstCol; x <= lastCol; ++x) {

				if (inBounds(x, y)) {

					tile = lookupTile(x % mapWidth, y % mapHeight);

					flags = tileFlags[tile];
					if ((flags & (typeFlag)) != 0) {
						return true;
					}
				}
			}
		}

		return false;
	}

	// Stops horizontal movement if there is no ground at the position the
	// sprite is moving into.
 	public final void snapToGround(Sprite sprite) {

		int mp_x;
		int mp_y;

		int dx = sprite.velX;

		if (dx < 0) {
			mp_x = (dx + sprite.getLeft()) >> tileShift;
		} else if (dx > 0) {
			mp_x = ((dx + sprite.getRight()) - 1) >> tileShift;
		} else {
			return;
		}
		mp_y = sprite.posY >> tileShift;

		if (!hasTileFlag(mp_x, mp_y, 5)) {
			sprite.velX = 0;
		}
	}

	// Returns true if more than two consecutive tiles within two tiles left
	// and right of the sprite have the ground flags.
	public final boolean wallAhead(Sprite sprite) {

		int mp_x;
		int mp_y;

		int center = sprite.posX >> tileShift;
		int r = 0;

		mp_y = sprite.posY >> tileShift;

		for (mp_x = center - 2; mp_x <= center + 2; ++mp_x) {
			if (hasTileFlag(mp_x, mp_y, 5)) {
				++r;
			} else {
				r = 0;
			}
			if (r > 2) {
				return true;
			}
		}

		return false;
	}

	// Returns true if a ceiling tile lies within the given height above the
	// sprite's bottom.
	public final boolean hasCeilingAbove(Sprite sprite, int height) {

		int x;
		int y;

		int bottomRow;
		int topRow;

		x = (sprite.posX) >> tileShift;

		bottomRow = (sprite.posY - 1) >> tileShift;
		topRow = (sprite.posY - height) >> tileShift;

		for (y = topRow + 1; y <= bottomRow; ++y) {

			if (hasTileFlag(x, y, 4)) {
				return true;
			}
		}

		return false;
	}

	// ===================================
	//  OBJECTS
	// ===================================

	// Triggers object i if it overlaps the sprite's bounds. One-shot objects
	// are removed. Returns true if triggered.
	private boolean collectItem(Sprite sprite, int i) {

		int entry;

		if (!sprite.collidable) {
			return false;
		}

		entry = objects[i];
		if (entry == -1) {
			return false;
		}

		int x0 = sprite.getLeft() >> tileShift;
		int x1 = (sprite.getRight() - 1) >> tileShift;
		int y0 = sprite.getTopY() >> tileShift;
		int y1 = (sprite.posY - 1) >> tileShift;

		if (x0 >= objRight || x1 < objLeft || y0 >= objBottom || y1 < objTop) {
			return false;
		}

		if ((entry >> 25 & 0x1) == 0) {
			objects[i] = -1;
		}

		Game.startScript(entry >> 18 & 0x7f, objLeft, objTop);

		return true;
	}

	// Like collectItem, but uses the sprite's box bounds.
	private void touchItem(Sprite sprite, int i) {

		int entry;

		if (!sprite.collidable) {
			return;
		}

		entry = objects[i];
		if (entry == -1) {
			return;
		}

		int x0 = sprite.getCollisionLeft() >> tileShift;
		int x1 = (sprite.getCollisionRight() - 1) >> tileShift;
		int y0 = sprite.getCollisionTop() >> tileShift;
		int y1 = (sprite.getCollisionBottom() - 1) >> tileShift;

		if (x0 >= objRight || x1 < objLeft || y0 >= objBottom || y1 < objTop) {
			return;
		}

		if ((entry >> 25 & 0x1) == 0) {
			objects[i] = -1;
		}

		Game.startScript(entry >> 18 & 0x7f, objLeft, objTop);
	}

	// Checks all objects against the sprites.
	// Object entry bits: 0-8 x, 9-17 y, 18-24 event, 25 repeatable,
	// 26-28 type, 29-30 visibility.
	public final void updateObjects(Sprite player, Sprite[] partners, Game g) {

		int type;
		int entry;

		for (int i  = 0; i < objects.length; ++i) {

			entry = objects[i];
			if (entry == -1) {
				continue;
			}

			objLeft = entry & 0x1FF;
			objTop = (entry >> 9) & 0x1FF;
			objRight = objLeft + ((objectSizes[i] & 0xFF) >> 4);
			objBottom = objTop + (objectSizes[i] & 0x0F);

			type = entry>>26 & 0x7;

			if (type == 3) {
				if (Game.stageKind == 0 && player.next.pauseActive) {
					touchItem(player.next, i);
				}
			} else if (type == 6) {
				if (Game.stageKind == 3) {
					if (g.leftBullet.pauseActive) {
						touchItem(g.leftBullet, i);
					}
					if (g.rightBullet.pauseActive) {
						touchItem(g.rightBullet, i);
					}
				}
			} else {
				if (type == 4) {
					if (Game.stageKind == 1 && (g.heldKeys & 0x80) != 0 && collectItem(player, i)) {
						Game.specialPressed = false;
					}
				} else if (type == 5 && Game.stageKind == 2 && (g.heldKeys & 0x80) != 0 && collectItem(player, i)) {
					Game.specialPressed = false;
				}

				if ((type == 0 || type == 2) && player.collidable) {
					collectItem(player, i);
				}

				if (type == 1 || type == 2) {
					for (int k=0; k < partners.length; ++k) {
						if (partners[k].collidable) {
							collectItem(partners[k], i);
						}
					}
				}
			}
		}
	}
}
