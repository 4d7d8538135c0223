/*
 * Keeps the level grid and its art as static state, and loads, edits and draws it.
 * loadGraphicsHeader must run before loadLevel, because level sizes are multiplied by tileWidth
 * and tileHeight. loadLevel reads a level file into tileFlags, transposing it on portrait screens,
 * and fills the switch, bridge and splitTile lists through addEntity. drawVisibleTiles walks the
 * grid by pixel position, maps each cell index to an isometric screen point with indexToScreenX/Y,
 * and clips one cell of the tile sheet there. A separate timer cycles currentColor through
 * fadePalette, and fillGradient paints striped gradients.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	/**
	 * Cell index waiting to be cleared, or -1 for none; clearPendingTile writes flag 3 into that
	 * cell and then clears it.
	 */
	public static short pendingTileIndex = -1;
	public static byte tileWidth;
	public static byte tileHeight;
	public static byte spriteStride;
	public static byte isoStepX;
	public static byte isoStepY;
	public static byte isoRowX;
	public static byte isoRowY;
	public static short originX;
	public static short originY = 0;
	/**
	 * loadLevel sets these to the grid width and height, which makes the neighbour lookups clamp
	 * to the grid corners.
	 */
	public static int viewRadiusX;
	public static int viewRadiusY;
	/**
	 * One byte per cell, indexed x + y * gridWidth. When drawing, a positive value is a 1-based
	 * record number in tileInfo.
	 */
	public static byte[] tileFlags;
	public static short pixelWidth;
	public static short pixelHeight;
	public static short tileCount;
	public static short gridWidth;
	public static short gridHeight;
	/**
	 * Three bytes per record: a type byte, then the source row and source column of the tile in
	 * the tile sheet.
	 */
	public static byte[] tileInfo;
	/**
	 * These lists get fixed capacities in loadLevel; each count is the number of slots created so
	 * far, active or not.
	 */
	public static MapObject[] switches;
	public static short switchCount = 0;
	public static MapObject[] bridges;
	public static short bridgeCount = 0;
	public static MapObject[] splitTiles;
	public static short splitTileCount = 0;
	public static MapObject[] bridgeEffects;
	public static short bridgeEffectCount = 0;
	public static Image background;
	public static int currentColor;

	/**
	 * Cycled in order by advanceColorFade; paletteIndex wraps to 0 after the last entry.
	 */
	public static final int[] fadePalette = new int[] { 0xffffff, 0xff8b3b,
			0xff4a3b, 0xff72a0 };
	public static int paletteIndex = 0;
	public static int previousColor;
	public static int targetColor;
	public static int blendedColor;
	public static long blendStartTime;
	/**
	 * updateBlendedColor uses this as the blend duration, while advanceColorFade waits
	 * stepInterval between steps.
	 */
	public static int defaultStepInterval = 2000;
	public static long lastStepTime = 0;
	public static long stepInterval = defaultStepInterval;
	public static boolean colorFadeEnabled = true;

	public static final void clearPendingTile() {

		if (pendingTileIndex != -1) {

			tileFlags[pendingTileIndex] = 3;
		}
		pendingTileIndex = -1;
	}

	/**
	 * Callers must keep x and y inside the grid; cellIndex does no column check, so (gridWidth, 0)
	 * addresses the same cell as (0, 1).
	 */
	public static final void setTile(int x, int y, byte tile) {

		tileFlags[cellIndex(x, y)] = tile;
	}

	public static final byte getTile(int x, int y) {

		return tileFlags[cellIndex(x, y)];
	}

	/**
	 * Code 8 stores flag 5, code 9 stores flag 6, and any other code stores 0.
	 */
	public static final void setTileCode(int x, int y, byte code) {

		int flag = 0;

		if (code == 8) {

			flag = 5;
		} else if (code == 9)
			flag = 6;
		setTile(x, y, (byte) flag);
	}

	public static final void markBlocked(int x, int y) {

		setTile(x, y, (byte) 4);
	}

	/**
	 * Adds a type-3 entry to bridgeEffects at the cell, playing sequence 1 when open is 1 and
	 * sequence 0 otherwise. When all 10 slots are taken and active, addEntity returns -1 and
	 * nothing is shown.
	 */
	public static final void setEntityOpen(int x, int y, byte open) {

		byte index;

		if ((index = addEntity((byte) 3, (byte) 2, loadEntityImage((byte) 2),
				x, y, (byte) 0)) != -1) {

			if (open == 1)

				MapObject.play(TileMap.bridgeEffects[index], (byte) 1, true, (byte) 1);
			else
				MapObject.play(TileMap.bridgeEffects[index], (byte) 0, true, (byte) 1);

			TileMap.bridgeEffects[index].active = true;
		}
	}

	/**
	 * Types 15-19 cover the cell and its right neighbour, 20-24 the cell and the one below, and
	 * 10-14 one cell; other types change nothing. For example, type 17 at (3,5) with kind 1 sets
	 * (3,5) and (4,5) to 8. A kind of 1 writes flag 8 and any other kind writes 0. With check
	 * true, an effect is added on each covered cell.
	 */
	public static final void placeTile(int x, int y, byte type, byte kind,
			boolean check) {

		if (type >= 15 && type <= 19) {

			if (kind == 1) {

				setTile(x, y, (byte) 8);

				setTile(x + 1, y, (byte) 8);
			} else {
				setTile(x, y, (byte) 0);

				setTile(x + 1, y, (byte) 0);
			}
			if (check) {

				setEntityOpen(x, y, kind);

				setEntityOpen(x + 1, y, kind);
			}
		} else if (type >= 20 && type <= 24) {

			if (kind == 1) {

				setTile(x, y, (byte) 8);

				setTile(x, y + 1, (byte) 8);
			} else {
				setTile(x, y, (byte) 0);

				setTile(x, y + 1, (byte) 0);
			}
			if (check) {

				setEntityOpen(x, y, kind);

				setEntityOpen(x, y + 1, kind);
			}
		} else if (type >= 10 && type <= 14) {

			if (kind == 1)

				setTile(x, y, (byte) 8);
			else
				setTile(x, y, (byte) 0);

			if (check)

				setEntityOpen(x, y, kind);
		}
	}

	/**
	 * Integer division picks the containing cell: with tileWidth 16, tileHeight 8 and gridWidth
	 * 10, pixel (35,17) gives 2 + 2 * 10 = 22.
	 */
	public static final short pixelToIndex(int px, int py) {

		return (short) (px / tileWidth + py / tileHeight * gridWidth);
	}

	public static final short cellIndex(int x, int y) {

		return (short) (x + y * gridWidth);
	}

	/**
	 * Uses gridHeight as the row length; loadLevel uses it only to read the file layout when
	 * portrait has swapped the grid sizes.
	 */
	public static final short cellIndexWithHeight(int x, int y) {

		return (short) (x + y * gridHeight);
	}

	public static final short indexToPixelX(short index) {

		return (short) (index % gridWidth * tileWidth);
	}

	/**
	 * The column is counted from the right edge. With gridWidth 10, originX 120, isoStepX 8 and
	 * isoRowX 8, index 23 (column 3, row 2) gives steps 7 and 120 - 56 + 16 = 80.
	 */
	public static final short indexToScreenX(short index) {

		int steps;
		int column = index % gridWidth;
		int row = index / gridWidth;

		steps = gridWidth - column;
		return (short) (originX - steps * isoStepX + row * isoRowX);
	}

	/**
	 * Same column and row split as indexToScreenX; with isoStepY 4 and isoRowY 4, index 23 gives
	 * originY + 28 + 8.
	 */
	public static final short indexToScreenY(short index) {

		int steps;
		int column = index % gridWidth;
		int row = index / gridWidth;

		steps = gridWidth - column;
		return (short) (originY + steps * isoStepY + row * isoRowY);
	}

	/**
	 * Moves viewRadiusX columns right and viewRadiusY rows up, clamped to the grid. With the radii
	 * that loadLevel sets, the result is always (gridWidth - 1, 0).
	 */
	public static final short upRightNeighbor(short index) {

		int cx, cy, nx;
		int cz = index % gridWidth;
		int i = index / gridWidth;

		nx = cz + viewRadiusX;

		cx = nx >= gridWidth ? gridWidth - 1 : nx;

		cz = i - viewRadiusY;

		cy = cz < 0 ? 0 : cz;

		return cellIndex(cx, cy);
	}

	/**
	 * Mirror of upRightNeighbor; with the radii that loadLevel sets, it yields (0, gridHeight -
	 * 1).
	 */
	public static final short downLeftNeighbor(short index) {

		int cx, cy, nx;

		int cz = index % gridWidth;
		int i = index / gridWidth;

		nx = cz - viewRadiusX;

		cx = nx < 0 ? 0 : nx;

		cz = i + viewRadiusY;

		cy = cz >= gridHeight ? gridHeight - 1 : cz;

		return cellIndex(cx, cy);
	}

	public static final short indexToPixelY(short index) {
		return (short) (index / gridWidth * tileHeight);
	}

	/**
	 * Returns the type byte of the tile's tileInfo record; tile 0 or below yields 3.
	 */
	public static final byte tileInfoType(int tile) {

		if (tile > 0)
			return tileInfo[(tile - 1) * 3];
		return 3;
	}

	public static final byte getTileFlag(int index) {

		return tileFlags[index];
	}

	/**
	 * Reads ten header bytes straight from the resource, discarding the third. It also sets the
	 * MapObject anchor used for sprites.
	 */
	public static final void loadGraphicsHeader() throws Exception {

		InputStream resourceAsStream = TileMap.class
				.getResourceAsStream("/graphics.dat");
		DataInputStream in = new DataInputStream(resourceAsStream);

		tileWidth = in.readByte();
		tileHeight = in.readByte();
		in.readByte();
		spriteStride = in.readByte();

		isoStepX = in.readByte();
		isoStepY = in.readByte();

		isoRowX = in.readByte();
		isoRowY = in.readByte();

		MapObject.anchorX = in.readByte();
		MapObject.anchorY = in.readByte();

		in.close();
	}

	/**
	 * The record count is a signed byte, so the file can describe at most 127 tiles.
	 */
	public static final void loadTileInfo() throws Exception {

		byte data[] = ImageLoader.loadData("t0d.dat");
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteInput);
		byte count = in.readByte();
		tileInfo = new byte[count * 3];
		for (short i = 0; i < count; i++) {
			tileInfo[i * 3] = in.readByte();
			tileInfo[i * 3 + 1] = in.readByte();
			tileInfo[i * 3 + 2] = in.readByte();
		}

		in.close();
	}

	/**
	 * Reads the frame tables for MapObject in two passes. The first pass gives, per sequence, rows
	 * of byte values; negative values leave the array's 0 in place. The second pass gives a short
	 * total, then per sequence a frame count followed by six shorts per frame.
	 */
	public static final void loadSpriteMap() throws Exception {

		byte data[] = ImageLoader.loadData("s0d.dat");
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteInput);

		byte sequenceCount = in.readByte();
		short offset = 0;

		MapObject.sequences = new byte[sequenceCount][][];
		for (short i = 0; i < sequenceCount; i++) {
			byte rowCount = in.readByte();
			MapObject.sequences[i] = new byte[rowCount][];
			for (short row = 0; row < rowCount; row++) {
				byte length = in.readByte();
				MapObject.sequences[i][row] = new byte[length];
				for (short col = 0; col < length; col++) {
					byte value = in.readByte();
					if (value > -1) {
						MapObject.sequences[i][row][col] = value;
					}

				}
			}
		}

		// frameData gets total - sequenceCount slots, so total must equal six shorts per frame
		// plus one count per sequence. For example, sequences of 1 and 2 frames need total 20 and
		// hold 18 shorts.
		short total = in.readShort();
		MapObject.frameData = new short[total - sequenceCount];
		MapObject.frameOffsets = new short[sequenceCount];

		int pos = 0;

		for (short i = 0; i < sequenceCount; i++) {

			// frameOffsets advances by frameDataSize per frame, while pos advances by six; the two
			// agree only when MapObject.frameDataSize is 6.
			MapObject.frameOffsets[i] = offset;
			// The frame count is read as a short but cut to a byte.
			byte frames = (byte) in.readShort();
			offset = (short) (offset + frames * MapObject.frameDataSize);
			for (int frame = 0; frame < frames; frame++) {
				MapObject.frameData[pos] = in.readShort();
				pos = pos + 1;
				MapObject.frameData[pos] = in.readShort();
				pos = pos + 1;
				MapObject.frameData[pos] = in.readShort();
				pos = pos + 1;
				MapObject.frameData[pos] = in.readShort();
				pos = pos + 1;
				MapObject.frameData[pos] = in.readShort();
				pos = pos + 1;
				MapObject.frameData[pos] = in.readShort();
				pos = pos + 1;

			}

		}

		in.close();
	}

	/**
	 * Same layout as loadSpriteMap for Effect, except every field is a short and each frame has
	 * four shorts, matched to Effect.frameDataSize.
	 */
	public static final void loadSecondSpriteData() throws Exception {

		byte data[] = ImageLoader.loadData("s1d.dat");
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteInput);

		short sequenceCount = in.readShort();
		short offset = 0;
		Effect.sequences = new short[sequenceCount][][];
		for (int i = 0; i < sequenceCount; i++) {
			short rowCount = in.readShort();
			Effect.sequences[i] = new short[rowCount][];
			for (int row = 0; row < rowCount; row++) {
				short length = in.readShort();
				Effect.sequences[i][row] = new short[length];
				for (int col = 0; col < length; col++) {
					short value = in.readShort();
					if (value > -1) {
						Effect.sequences[i][row][col] = value;
					}
				}
			}
		}

		short total = in.readShort();
		Effect.frameData = new short[total - sequenceCount];
		Effect.frameOffsets = new short[sequenceCount];

		int pos = 0;
		for (short i = 0; i < sequenceCount; i++) {
			Effect.frameOffsets[i] = offset;
			short frames = in.readShort();
			offset = (short) (offset + frames * Effect.frameDataSize);
			for (int frame = 0; frame < frames; frame++) {
				Effect.frameData[pos] = in.readShort();
				pos++;
				Effect.frameData[pos] = in.readShort();
				pos++;
				Effect.frameData[pos] = in.readShort();
				pos++;
				Effect.frameData[pos] = in.readShort();
				pos++;

			}
		}
		in.close();
	}

	/**
	 * Returns true after a full parse. Any exception, including end of file or a full entity list,
	 * resets currentLevel to 1 and returns false. The finally block runs on both paths, so each
	 * load ends with a collection and a 300 ms pause.
	 */
	public static final boolean loadLevel(GameCanvas canvas, final byte level) {

		DataInputStream in;
		int fileWidth;
		int fileHeight;

		boolean loadedOK = false;
		int portrait = 0;

		// a portrait screen loads the level rotated by swapping its axes
		if (ScreenInfo.height > ScreenInfo.width)

			portrait = 1;

		GameCanvas.resetBoardState();

		try {
			loadBackground(level);
			canvas.addProgress(70);

			byte data[] = ImageLoader.loadData("l" + level + ".dat");

			ByteArrayInputStream byteInput = new ByteArrayInputStream(data);

			// The header is three shorts: the cell count, the width and the height in cells.
			tileCount = (in = new DataInputStream(byteInput)).readShort();

			fileWidth = in.readShort();

			fileHeight = in.readShort();
			// Multiplying and then dividing by the tile size leaves gridWidth and gridHeight equal
			// to the file's width and height.
			pixelWidth = (short) (fileWidth * tileWidth);
			pixelHeight = (short) (fileHeight * tileHeight);
			gridWidth = (short) (pixelWidth / tileWidth);
			gridHeight = (short) (pixelHeight / tileHeight);

			if (portrait != 0) {

				pixelWidth = (short) (fileHeight * tileWidth);
				pixelHeight = (short) (fileWidth * tileHeight);
				gridWidth = (short) (pixelWidth / tileWidth);
				gridHeight = (short) (pixelHeight / tileHeight);
			}
			// The origin starts at the top centre of the screen; in portrait it is swapped to the
			// left edge, halfway down the screen.
			originX = (short) (GameCanvas.screenWidth >> 1);
			originY = 0;

			viewRadiusX = gridWidth;
			viewRadiusY = gridHeight;

			if (portrait != 0) {

				short t = TileMap.originX;
				TileMap.originX = originY;
				TileMap.originY = t;
			}

			GameCanvas.splitActive = false;
			tileFlags = new byte[tileCount];
			int index = 0;
			int offset = 0;
			// read may return fewer bytes than asked, so the loop keeps reading until tileCount
			// bytes have arrived. If the stream ends first, read returns -1 and the next readByte
			// throws, so the load fails.
			do {
				if ((index = in.read(tileFlags, offset, tileCount - offset)) == -1
						|| (offset += index) >= tileCount) {
					// In portrait the file rows are gridHeight cells long, so file cell (j, i) is
					// copied to (i, j), transposing the grid.
					if (portrait != 0) {
						byte[] tmp = new byte[tileCount];
						for (int i = 0; i < gridWidth; i++) {
							for (int j = 0; j < gridHeight; j++) {
								tmp[cellIndex(i, j)] = tileFlags[cellIndexWithHeight(
										j, i)];
							}
						}
						tileFlags = tmp;
					}

					byte recordCount = in.readByte();
					byte switchSlots = in.readByte();
					byte bridgeSlots = in.readByte();
					byte splitSlots = in.readByte();

					switchCount = 0;
					bridgeCount = 0;
					splitTileCount = 0;

					// The second, third and fourth counts size the lists of types 1, 2 and 4; the
					// first count is the number of entity records that follow. bridgeEffectCount is not
					// reset here and bridgeEffects always gets room for 10 entries.
					switches = new MapObject[switchSlots];
					bridges = new MapObject[bridgeSlots];
					splitTiles = new MapObject[splitSlots];
					bridgeEffects = new MapObject[10];

					// Each record starts with a type byte and x, y shorts, which are swapped in
					// portrait to match the transposed grid. Types not handled below read nothing
					// more.
					for (short i = 0; i < recordCount; i++) {
						byte type = in.readByte();
						short x = in.readShort();
						short y = in.readShort();
						short t;
						if (portrait != 0) {

							t = x;
							x = y;
							y = t;
						}

						// Type 0 is the start cell: block slot A is placed, shown and reset to
						// animation 0, and the cell is kept as the spawn point.
						if (type == 0) {
							GameCanvas.activeBlock = GameCanvas.blockSlotA;
							GameCanvas.otherBlock = GameCanvas.blockSlotB;

							GameCanvas.blocks[GameCanvas.blockSlotA].startAt(x, y,
									true);

							GameCanvas.blocks[GameCanvas.blockSlotA].setup(
									(byte) 0, (byte) 0, x, y);

							GameCanvas.blocks[GameCanvas.blockSlotA].visible = true;

							GameCanvas.blocks[GameCanvas.blockSlotA].animTimer = 0;

							GameCanvas.blocks[GameCanvas.blockSlotA].animFrame = 0;
							GameCanvas.blocks[GameCanvas.blockSlotA].setAnimation((byte) 0);

							GameCanvas.spawnX = x;
							GameCanvas.spawnY = y;
						} else if (type >= 8 && type <= 9) {

							byte colour = in.readByte();
							byte linked = in.readByte();
							// In portrait the linked piece type swaps between the 15-19 and 20-24
							// ranges, since a piece along x now lies along y.
							if (portrait != 0) {

								if (linked == 15) {

									linked = 20;
								} else if (linked == 16) {

									linked = 21;
								} else if (linked == 17) {

									linked = 22;
								} else if (linked == 18) {

									linked = 23;
								} else if (linked == 19) {

									linked = 24;
								} else if (linked == 20) {

									linked = 15;
								} else if (linked == 21) {

									linked = 16;
								} else if (linked == 22) {

									linked = 17;
								} else if (linked == 23) {

									linked = 18;
								} else if (linked == 24) {

									linked = 19;
								}
							}

							// If the switch list is full, index2 is -1 and the array access
							// throws, which fails the load.
							byte index2 = addEntity((byte) 1, type,
									loadEntityImage(type), x, y, colour);

							switches[index2].linkedType = linked;
							setTileCode(x, y, type);
						} else if (type >= 10 && type <= 24) {

							byte colour = in.readByte();

							// Same 15-19 and 20-24 swap as for linked types, so placeTile covers
							// the transposed pair of cells.
							if (portrait != 0) {

								if (type == 15) {

									type = 20;
								} else if (type == 16) {

									type = 21;
								} else if (type == 17) {

									type = 22;
								} else if (type == 18) {

									type = 23;
								} else if (type == 19) {

									type = 24;
								} else if (type == 20) {

									type = 15;
								} else if (type == 21) {

									type = 16;
								} else if (type == 22) {

									type = 17;
								} else if (type == 23) {

									type = 18;
								} else if (type == 24) {

									type = 19;
								}
							}

							addEntity((byte) 2, type, loadEntityImage(type), x,
									y, colour);

							// check is false, so loading adds no bridge effects.
							placeTile(x, y, type, colour, false);
						} else if (type == 25) {

							short x1 = in.readShort();
							short y1 = in.readShort();
							short x2 = in.readShort();
							short y2 = in.readShort();

							byte index2 = addEntity((byte) 4, type,
									loadEntityImage(type), x, y, (byte) 0);

							// The two link cells are swapped in portrait like the record's own
							// coordinates.
							if (portrait != 0) {

								splitTiles[index2].linkX1 = y1;
								splitTiles[index2].linkY1 = x1;

								splitTiles[index2].linkX2 = y2;
								splitTiles[index2].linkY2 = x2;
							} else {
								splitTiles[index2].linkX1 = x1;
								splitTiles[index2].linkY1 = y1;

								splitTiles[index2].linkX2 = x2;
								splitTiles[index2].linkY2 = y2;
							}

							markBlocked(x, y);
						}
					}

					in.close();

					loadedOK = true;
					canvas.addProgress(30);
					return true;
				}
			} while (true);

		} catch (Exception exception) {
			GameCanvas.currentLevel = 1;
		} finally {

			System.gc();

			try {
				Thread.sleep(300L);
			} catch (Exception ignored) {
			}
		}
		return loadedOK;

	}

	/**
	 * 
	 * Fills a rectangle from (x1, y1) to (x2, y2) with a gradient by using
	 * filled rectangles
	 * 
	 * @param g
	 *            the Graphics object to use to perform the filling
	 * 
	 * @param x1
	 *            the top-left X-coordinate of the rectangle to be filled
	 * 
	 * @param y1
	 *            the top-left Y-coordinate of the rectangle to be filled
	 * 
	 * @param x2
	 *            the bottom-right X-coordinate of the rectangle to be filled
	 * 
	 * @param y2
	 *            the bottom-right Y-coordinate of the rectangle to be filled
	 * 
	 * @param c1r
	 *            the red component of the first gradient colour
	 * 
	 * @param c1g
	 *            the green component of the first gradient colour
	 * 
	 * @param c1b
	 *            the blue component of the first gradient colour
	 * 
	 * @param c2r
	 *            the red component of the second gradient colour
	 * 
	 * @param c2g
	 *            the green component of the second gradient colour
	 * 
	 * @param c2b
	 *            the blue component of the second gradient colour
	 * 
	 * @param direction
	 *            1 to vary the colour along the X axis, any other value to
	 *            vary it along the Y axis
	 * 
	 * @param numstripes
	 *            the thickness of each stripe in pixels, or 0 if it should be
	 *            calculated automatically
	 */
	public static final void fillGradient(Graphics g, int x1, int y1, int x2,
			int y2, int c1r, int c1g, int c1b, int c2r, int c2g, int c2b,
			int direction, int numstripes) {
		// The gradient runs along the width when direction is 1, and along the height otherwise.
		int gradientLength = direction == 1 ? (x2 - x1) : (y2 - y1);

		// fill in rectangle with solid colour if both colours are the same
		if (c1r == c2r && c1g == c2g && c1b == c2b) {
			g.setColor(c1r, c1g, c1b);
			g.fillRect(x1, y1, x2 - x1, y2 - y1);
			return;
		}

		if (gradientLength <= 0) {
			return;
		}

		// Colour steps use three fractional bits. Red from 0 to 255 over 100 pixels gives 2040 /
		// 100 = 20, about 2.5 per pixel.
		int colorDiffR8 = (c2r - c1r) << 3;
		int colorDiffG8 = (c2g - c1g) << 3;
		int colorDiffB8 = (c2b - c1b) << 3;

		int dR8 = colorDiffR8 / gradientLength;
		int dG8 = colorDiffG8 / gradientLength;
		int dB8 = colorDiffB8 / gradientLength;

		int j = 0;
		int stripeLength = 0;

		if (numstripes > 0) {
			stripeLength = numstripes;
		} else {
			// The automatic stripe width is a third of the largest step; the red example above
			// gives 20 / 3 = 6 pixels.
			stripeLength = Math.max(Math.max(Math.abs(dR8), Math.abs(dG8)),
					Math.abs(dB8)) / 3;
		}

		// Small colour changes can give a width of 0, so the minimum is 1 to make sure j advances.
		if (stripeLength <= 0) {
			stripeLength = 1;
		}

		while (j < gradientLength) {
			// Each stripe takes the colour at its start. In the example, j = 6 gives red 0 + (6 *
			// 20 >> 3) = 15.
			g.setColor(c1r + ((j * dR8) >> 3), c1g + ((j * dG8) >> 3), c1b
					+ ((j * dB8) >> 3));

			if (direction == 1) {
				g.fillRect(x1 + j, y1, stripeLength, y2 - y1);
			} else {
				g.fillRect(x1, y1 + j, x2 - x1, stripeLength);
			}

			j += stripeLength;
		}
	}

	/**
	 * Blends previousColor towards targetColor by the time elapsed since
	 * blendStartTime (fixed point, 1000000 = fully blended) and stores the
	 * result in currentColor. With fading disabled currentColor is white.
	 */
	public static final void updateBlendedColor() {

		if (!colorFadeEnabled) {

			currentColor = 16777215;
			return;
		}

		long mixingValue;

		// The mix is elapsed time over defaultStepInterval on the 1000000 scale, so 500 ms into a
		// 2000 ms blend gives 250000.
		if ((mixingValue = FixedMath.divide(
				FixedMath.multiply(1000000L, (System.currentTimeMillis() - blendStartTime)
						* 1000000L), defaultStepInterval * 1000000L)) > 1000000L) {

			// Once the blend is complete, previousColor equals targetColor, so advanceColorFade
			// stops blending until the next palette step.
			blendStartTime = -1L;
			mixingValue = 1000000L;

			previousColor = targetColor;

		}

		// Channels are split by subtracting the higher parts. For 0x123456, R is 0x12, G is
		// (0x123456 - 0x120000) >> 8 = 0x34, and B is the rest, 0x56.
		int prevR = previousColor >> 16;
		int prevG = (previousColor - (prevR << 16)) >> 8;
		int prevB = previousColor - (prevG << 8)
				- (prevR << 16);

		int targetR = targetColor >> 16;
		int targetG = (targetColor - (targetR << 16)) >> 8;
		int targetB = targetColor
				- (targetG << 8)
				- (targetR << 16);

		// Weight the previous colour by 1 - mixingValue
		long iPrevR = FixedMath.multiply(prevR * 1000000L,
				1000000L - mixingValue);
		long iPrevG = FixedMath.multiply(prevG * 1000000L,
				1000000L - mixingValue);
		long iPrevB = FixedMath.multiply(prevB * 1000000L,
				1000000L - mixingValue);

		// Weight the target colour by mixingValue
		long iTargetR = FixedMath.multiply(targetR * 1000000L,
				mixingValue);
		long iTargetG = FixedMath.multiply(targetG * 1000000L,
				mixingValue);
		long iTargetB = FixedMath.multiply(targetB * 1000000L,
				mixingValue);

		// Add the 2 colors together and convert from fixed point to integer,
		// then shift and combine into an integer
		blendedColor = (FixedMath.toInt(iPrevR + iTargetR) << 16)
				+ (FixedMath.toInt(iPrevG + iTargetG) << 8)
				+ (FixedMath.toInt(iPrevB + iTargetB));

		currentColor = blendedColor;

	}

	/**
	 * Moves on to the next palette colour once stepInterval milliseconds have
	 * passed, and keeps blending while the previous and target colours
	 * differ.
	 */
	public static final void advanceColorFade() {
		// With lastStepTime 0, the first call steps at once. Afterwards a step happens once
		// stepInterval ms have passed since the last one.
		if (lastStepTime + stepInterval <= System.currentTimeMillis()) {
			lastStepTime = System.currentTimeMillis();

			// The old target becomes the start of the new blend, and the palette entry at
			// paletteIndex becomes the target. For example, paletteIndex 3 targets the last entry
			// and then wraps to 0.
			previousColor = targetColor;
			targetColor = fadePalette[paletteIndex];

			paletteIndex++;

			blendStartTime = System.currentTimeMillis();

			if (paletteIndex >= fadePalette.length) {
				paletteIndex = 0;
			}
		}

		// only blend while the colour is still changing
		if (targetColor != previousColor) {
			updateBlendedColor();
		}

	}

	public static final synchronized void drawBackground(Graphics g,
			byte level) {

		// Draws the whole background image at the top-left corner.
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

	}

	public static final synchronized void drawVisibleTiles(Graphics g,
			byte level) {

		// The camera position is saved here and written back before the full-screen clip is
		// restored.
		int origX = GameCanvas.cameraX;
		int origY = GameCanvas.cameraY;

		// Starting from the top-centre cell, the neighbour lookups give the top-right and
		// bottom-left corners. Rows are then drawn top to bottom, and each row right to left, so
		// later tiles are painted over earlier ones.
		short centre = cellIndex(gridWidth / 2, 0);

		short top = upRightNeighbor(centre);

		short bottom = downLeftNeighbor(centre);

		short endY = indexToPixelY(bottom);
		short endX = indexToPixelX(bottom);

		int px;
		short startX = (short) (px = indexToPixelX(top));
		int py = indexToPixelY(top);

		for (; py <= endY && py >= 0; py += tileHeight) {
			for (; px >= endX && px >= 0; px -= tileWidth) {
				short index;
				// Walking in pixels and converting back to an index keeps the loop in grid steps;
				// an index outside tileFlags ends drawing at once.
				if ((index = pixelToIndex(px, py)) >= tileCount || index < 0) {
					return;
				}
				short screenX = indexToScreenX(index);
				short screenY = indexToScreenY(index);
				byte tile;
				if ((tile = getTileFlag(index)) > 0) {
					int info = (tile - 1) * 3;
					byte sourceRow = tileInfo[info + 1];
					byte sourceColumn = tileInfo[info + 2];

					// Screen position relative to the camera, moved down by the canvas's top
					// inset.
					short drawX = (short) (screenX - GameCanvas.cameraX);
					short drawY = (short) (screenY - GameCanvas.cameraY + GameCanvas.topInset);
					short clipWidth = tileWidth;
					short clipX;
					// A tile that starts left of the screen is clipped from x = 0 with a narrower
					// width. For example, drawX -5 gives clip width tileWidth - 5.
					if (drawX < 0) {
						clipX = 0;
						clipWidth += drawX;
					} else {
						clipX = drawX;
					}

					// setClip replaces the previous clip, so each tile is limited to its own cell.
					g.setClip(clipX, drawY, clipWidth, tileHeight);

					// The tile sheet is shifted so the cell at (sourceColumn, sourceRow) of tileInfo falls under
					// the clip.
					short sheetX = (short) (drawX - sourceColumn * tileWidth);
					short sheetY = (short) (drawY - sourceRow * tileHeight);

					g.drawImage(GameCanvas.tileSheetImage, sheetX, sheetY, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Each new row restarts from the rightmost column.
			px = startX;
		}
		GameCanvas.cameraX = origX;
		GameCanvas.cameraY = origY;

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * type 1, 2, 3 and 4 select switches, bridges, bridgeEffects and splitTiles in that order.
	 * Returns the slot index, or -1 for an unknown type or a full list; the matching count only
	 * grows when a new slot is created.
	 */
	public static final byte addEntity(byte type, byte kind, byte image, int x,
			int y, byte colour) {

		short index = -1;

		short limit = 0;
		MapObject[] list = null;

		if (type == 1) {
			limit = switchCount;

			list = switches;
		} else if (type == 2) {
			limit = bridgeCount;
			list = bridges;
		} else if (type == 3) {
			limit = bridgeEffectCount;
			list = bridgeEffects;
		} else if (type == 4) {
			limit = splitTileCount;
			list = splitTiles;
		}

		if (list != null) {
			boolean done = false;
			// reuse the first inactive slot before growing the list
			for (short i = 0; i < limit && !done; i++) {
				if (!list[i].active) {

					list[i].reset(kind, image, x, y, colour);
					index = i;
					done = true;
				}
			}

			if (index == -1 && limit < list.length) {
				index = limit++;

				list[index] = new MapObject(kind, image, x, y, colour);
				done = true;
			}
		}

		if (index != -1) {
			if (type == 1) {
				switchCount = limit;
			} else if (type == 2) {
				bridgeCount = limit;
			} else if (type == 3) {
				bridgeEffectCount = limit;
			} else if (type == 4) {
				splitTileCount = limit;
			}
		}

		byte result = -1;
		if (index != -1) {
			result = (byte) index;
		}
		return result;
	}

	/**
	 * Type 1 uses images[1] and type 2 uses images[3], each loaded only if still null. Other
	 * types, and any load failure, return -1. loadLevel passes record types 8-25, so those all get
	 * -1.
	 */
	public static final byte loadEntityImage(byte type) {

		int slot = -1;
		try {
			if (type == 1) {
				if (GameCanvas.images[1] == null) {
					GameCanvas.images[1] = ImageLoader.loadImage("a.png");
				}
				slot = 1;

			} else if (type == 2) {
				if (GameCanvas.images[3] == null) {
					GameCanvas.images[3] = ImageLoader.loadImage("s01.png");
				}

				slot = 3;
			}

		} catch (Exception e) {
			slot = -1;
		}

		return (byte) slot;
	}

	public static final void loadBackground(byte level) throws IOException {

		String imageName = "t01.png";
		String bg = "bg0";

		// Math.abs(nextInt() % 3) lies in 0-2, so the background is bg01, bg02 or bg03 at random.
		backgroundVariant = Math.abs(GameCanvas.random.nextInt() % 3) + 1;

		bg = bg + backgroundVariant;

		// The tile sheet is loaded once and kept for later levels.
		if (tileSetLoaded != 1) {

			GameCanvas.tileSheetImage = ImageLoader.loadImage(imageName);
			tileSetLoaded = 1;
		}

		// A background is reloaded only when the chosen name differs from the last one; .png is
		// tried first and then .jpg.
		if (!backgroundName.equals(bg)) {

			background = ImageLoader.loadImage(bg + ".png");

			if (background == null) {
				background = ImageLoader.loadImage(bg + ".jpg");
			}
			backgroundName = bg;
		}
	}

	/**
	 * Set to 1 once the tile sheet has been loaded.
	 */
	private static byte tileSetLoaded = 0;

	/**
	 * Name of the background currently held in background.
	 */
	private static String backgroundName = "";

	private static int backgroundVariant = 0;

	/**
	 * Replaces GameCanvas.images with 31 empty slots, so any image cached earlier by
	 * loadEntityImage is loaded again on demand. Slots not filled here stay null.
	 */
	public static final void loadImages(GameCanvas canvas) throws IOException {

		GameCanvas.images = new Image[31];

		GameCanvas.images[0] = ImageLoader.loadImage("z.png");
		canvas.addProgress(2);
		GameCanvas.images[1] = ImageLoader.loadImage("a.png");
		canvas.addProgress(2);

		GameCanvas.images[2] = ImageLoader.loadImage("s04.png");
		canvas.addProgress(2);
		GameCanvas.images[4] = ImageLoader.loadImage("s03.png");
		canvas.addProgress(2);
		GameCanvas.images[8] = ImageLoader.loadImage("s02.png");
		canvas.addProgress(2);

		GameCanvas.backgroundImage = ImageLoader.loadImage("b.png");
		canvas.addProgress(2);

		// The .jpg is tried only when the .png load returns null.
		GameCanvas.headerImage = ImageLoader.loadImage("menu.png");
		if (GameCanvas.headerImage == null) {
			GameCanvas.headerImage = ImageLoader.loadImage("menu.jpg");
		}

		GameCanvas.blockImageA = ImageLoader.loadImage("zA.png");
		GameCanvas.blockImageB = ImageLoader.loadImage("aA.png");
		GameCanvas.digitsImage = ImageLoader.loadImage("n.png");
		GameCanvas.images[5] = ImageLoader.loadImage("p.png");

		canvas.addProgress(2);

		GameCanvas.images[9] = ImageLoader.loadImage("aE.png");
		canvas.addProgress(2);

		GameCanvas.images[10] = ImageLoader.loadImage("aE2.png");
		canvas.addProgress(2);

		GameCanvas.images[6] = ImageLoader.loadImage("zE.png");
		canvas.addProgress(2);

		GameCanvas.images[7] = ImageLoader.loadImage("exit-sij.png");
		canvas.addProgress(2);

		GameCanvas.images[11] = ImageLoader.loadImage("zE2.png");
		canvas.addProgress(2);
	}

	/**
	 * Builds the shared sprites kept on GameCanvas. Some start inactive and others start
	 * invisible, with their sequence 0 already playing. Only slot 3 of tileSprites is filled here.
	 */
	public static final void createEntities(GameCanvas canvas)

	{
		GameCanvas.fallingTileSprite = new MapObject((byte) 4, (byte) 2, 0, 0);
		GameCanvas.fallingTileSprite.active = false;

		GameCanvas.hudSprite = new MapObject((byte) 5, (byte) 4, 0, 0);
		GameCanvas.hudSprite.active = false;

		GameCanvas.hudSprite.setPosition(GameCanvas.scoreX, GameCanvas.scoreY);

		MapObject.play(GameCanvas.hudSprite, (byte) 0, true, (byte) -1);

		GameCanvas.selectorSprite = new MapObject((byte) 26, (byte) 5, 0, 0);

		MapObject.play(GameCanvas.selectorSprite, (byte) 0, true, (byte) -1);

		GameCanvas.selectorSprite.visible = false;

		GameCanvas.selectorA = new MapObject((byte) 29, (byte) 9, 0, 0);

		MapObject.play(GameCanvas.selectorA, (byte) 0, true, (byte) -1);

		GameCanvas.selectorA.visible = false;

		GameCanvas.selectorB = new MapObject((byte) 29, (byte) 9, 0, 0);

		MapObject.play(GameCanvas.selectorB, (byte) 0, true, (byte) -1);
		GameCanvas.selectorB.visible = false;

		GameCanvas.joinSprite = new MapObject((byte) 30, (byte) 10, 0, 0);

		MapObject.play(GameCanvas.joinSprite, (byte) 0, true, (byte) -1);
		GameCanvas.joinSprite.visible = false;

		GameCanvas.fadeSpriteA = new MapObject((byte) 27, (byte) 6, 0, 0);
		GameCanvas.fadeSpriteA.active = false;

		GameCanvas.moveSprite = new MapObject((byte) 31, (byte) 11, 0, 0);
		MapObject.play(GameCanvas.moveSprite, (byte) 0, true, (byte) -1);
		GameCanvas.moveSprite.visible = false;

		GameCanvas.fadeSpriteB = new MapObject((byte) 28, (byte) 7, 0, 0);
		GameCanvas.fadeSpriteB.active = false;

		GameCanvas.tileSprites = new MapObject[31];

		GameCanvas.tileSprites[3] = new MapObject((byte) 3, (byte) 8, 0, 0);

	}

}
