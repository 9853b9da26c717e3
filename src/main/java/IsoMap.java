/*
 * Renders and edits an isometric map of stacked tile layers, with up to 30 movable objects drawn
 * over it. init reads the tile definitions from resource 0. Sector chunks are read from that
 * resource, or from a byte array, into cellData, and encodeSector writes the map back in the same
 * chunk format. Each draw centres the camera on the anchor, repaints only the strips of a
 * wrap-around back buffer that the camera change exposed, blits that buffer to the view, then
 * draws depth-sorted objects and repaints the tiles in front of them. All state is static and
 * shared, and many helpers return their results through public fields such as cellX, isoX and
 * pixelX. init must run before a map loads, and resetView must create the back buffer before the
 * first draw.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsoMap {

	/**
	 * Passed in drawArgs[2]. Drawing code sets the mirror flag from tile flag bit 64 or object
	 * state bit 0, and the flip flag from tile flag bit 128 or object state bit 1.
	 */
	public static final int SPRITE_MIRROR_FLAG = 8192;
	public static final int SPRITE_FLIP_FLAG = 16384;

	/**
	 * Tile ids 0..255 are stored in bytes as id minus 128. Stored 127 (id 255) is an empty slot,
	 * 126 (id 254) a filler written by blocking tiles and objects, and 125 (id 253) a slot in a
	 * column that is empty on every layer; drawing skips any stored value of 125 or more.
	 */
	private static final int TILE_ID_OFFSET = 128;
	/**
	 * Slot count of every object array; findFreeObjectSlot and collectVisibleObjects stop at it.
	 */
	private static final int MAX_OBJECTS = 30;
	/**
	 * Object state bits: bit 0 mirror, bit 1 flip, bit 2 hidden, bit 3 reuse the current drawArgs,
	 * bit 4 slot in use, bit 5 skip the tile repaint in front, bit 6 sort by cell, and bit 7,
	 * which makes the byte negative, swaps heldTile into the map while drawing.
	 */
	private static final int STATE_MIRRORED = 1;
	private static final int STATE_HIDDEN = 4;
	private static final int STATE_FOLLOWS = 8;
	private static final int STATE_IN_USE = 16;
	private static final int STATE_ON_TOP = 32;

	/**
	 * Added to map iso coordinates to get view coordinates; updateCamera recomputes it on each
	 * draw from the anchor.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Map iso point that updateCamera places at the view centre, subject to clamping.
	 */
	public static int anchorX;
	public static int anchorY;
	/**
	 * Where the view's top-left sits on the Graphics passed to draw.
	 */
	public static int viewOffsetX;
	public static int viewOffsetY;
	/**
	 * When set, updateCamera keeps the map's bounds over the view.
	 */
	private static boolean clampToMap;
	/**
	 * Headroom in pixels above the map. It is subtracted from minY to give scrollLimit and widens
	 * the rows drawTileLayer walks; scrollLimit picks up a change only at the next computeBounds
	 * or fitBounds.
	 */
	private static int heightOffset;
	/**
	 * Map size in cells, a multiple of 8 after allocateMap; layerCount is the number of slots
	 * stacked in each cell.
	 */
	public static int mapCols;
	public static int mapRows;
	public static int layerCount;
	public static int cellCount;
	/**
	 * Bytes per map row, mapCols * layerCount.
	 */
	public static int rowStride;
	/**
	 * Tile per slot at index y * rowStride + x * layerCount + z, stored as tile id minus 128.
	 */
	public static byte[] cellData;
	/**
	 * One optional extra tile per cell, indexed y * mapCols + x, with the layer slot and frame it
	 * is drawn at; 127 in overlayTiles means none.
	 */
	private static byte[] overlayTiles;
	private static byte[] overlaySlots;
	private static byte[] overlayFrames;
	/**
	 * Per-tile tables indexed by tile id, filled by loadTiles. In tileFlags, bits 0-2 hold the
	 * height in layers, bit 3 keeps the tile out of the repaint over objects, bit 4 makes it write
	 * 254 fillers, bit 5 makes it an object, bit 6 mirrors and bit 7 flips.
	 */
	public static byte[] tileFlags;
	/**
	 * Shift from a cell's draw point to the sprite's draw point; addObject copies them into
	 * objectBiasX and objectBiasY.
	 */
	public static byte[] tileOffsetX;
	public static byte[] tileOffsetY;
	/**
	 * Object footprint in pixels, stored minus 128; tiles without flag bit 5 get -116, a 12-pixel
	 * footprint.
	 */
	public static byte[] tileBoundsX;
	public static byte[] tileBoundsY;
	/**
	 * Sprite id per tile, negative when the tile has no image; tileSpriteSet then holds -1.
	 */
	public static short[] tileSpriteIds;
	public static byte[] tileSpriteSet;
	/**
	 * Per-object arrays indexed by slot 0..29. Positions are world pixels, 12 per cell, and
	 * objectSize is the height in 12-pixel layers. objectDepthKey is the first sort key in
	 * collectVisibleObjects, and lower keys are drawn first.
	 */
	public static short[] objectSprite;
	public static byte[] objectSpriteSet;
	public static byte[] objectVariant;
	public static byte[] objectSubFrame;
	public static byte[] objectState;
	public static short[] objectX;
	public static short[] objectY;
	public static short[] objectZ;
	public static byte[] objectFootprintX;
	public static byte[] objectFootprintY;
	public static byte[] objectSize;
	public static byte[] objectBiasX;
	public static byte[] objectBiasY;
	public static byte[] objectDepthKey;
	/**
	 * Tile each object swaps into its cell for the length of a draw.
	 */
	private static byte[] heldTile;
	/**
	 * Draw order built by collectVisibleObjects: object slots and their screen positions, with the
	 * first sortedCount entries valid.
	 */
	private static short[] sortedIds;
	private static short[] sortedScreenX;
	private static short[] sortedScreenY;
	private static short sortedCount;
	/**
	 * Map extent in iso pixels, without the camera; scrollLimit, minY minus heightOffset, is the
	 * top edge the camera clamps to.
	 */
	public static int maxX;
	public static int minX;
	public static int maxY;
	public static int scrollLimit;
	public static int minY;
	private static int margin;
	/**
	 * Size of the view, and of the back buffer when resetView creates it.
	 */
	private static int viewWidth;
	private static int viewHeight;
	/**
	 * Rows of cells redrawTilesInFront walks below each object.
	 */
	private static int occlusionRows;
	/**
	 * First strip computeWrap asks draw to repaint: the buffer columns from srcX, srcWidth wide,
	 * whose tiles come from view column dstX. wrapHorizontal marks it in use.
	 */
	private static int srcX;
	private static int srcY;
	private static int srcWidth;
	private static int srcHeight;
	private static int dstX;
	private static boolean wrapHorizontal;
	/**
	 * Second horizontal piece when a strip crosses the buffer's left or right edge;
	 * wrapHorizontalOverflow marks it in use.
	 */
	private static int wrapSecondSrcX;
	private static int wrapSecondSrcY;
	private static int wrapSecondWidth;
	private static int wrapSecondHeight;
	private static int wrapSecondDstX;
	/**
	 * Vertical counterparts: a strip across the full width whose tiles come from view row
	 * wrapVDstY, and its second piece when it crosses the top or bottom edge of the buffer.
	 */
	private static int wrapVSrcX;
	private static int wrapVSrcY;
	private static int wrapVWidth;
	private static int wrapVHeight;
	private static int wrapVDstY;
	private static int wrapVSecondSrcX;
	private static int wrapVSecondSrcY;
	private static int wrapVSecondWidth;
	private static int wrapVSecondHeight;
	private static int wrapVSecondDstY;
	private static boolean wrapHorizontalOverflow;
	private static boolean wrapVertical;
	private static boolean wrapVerticalOverflow;
	/**
	 * Buffer column and row shown at the view's top-left; the back buffer works as a ring on both
	 * axes.
	 */
	private static int wrapOffsetX;
	private static int wrapOffsetY;
	/**
	 * Camera at the previous draw; the difference is the scroll computeWrap handles.
	 */
	private static int lastCameraX;
	private static int lastCameraY;
	/**
	 * Set by readChunk so the next updateCamera repaints everything instead of scrolling.
	 */
	private static boolean mapJustLoaded;
	/**
	 * Off-screen copy of the tile layers, viewWidth by viewHeight when resetView made it.
	 */
	private static Image backBuffer;
	private static Graphics backGraphics;
	/**
	 * Tile repaints requested by queueTile since the last draw, up to 30, with coordinates kept as
	 * signed bytes.
	 */
	private static int queueSize;
	private static byte[] queuedCol;
	private static byte[] queuedRow;
	private static byte[] queuedLayer;
	private static byte[] queuedTile;
	private static byte[] queuedFrame;
	/**
	 * Set by requestRedraw; the next draw repaints the whole buffer and drops the queue.
	 */
	private static boolean redrawPending;
	/**
	 * Results of setCellCoords, toCell and indexToCell.
	 */
	public static int cellX;
	public static int cellY;
	public static int cellZ;
	/**
	 * Results of cellToPixel.
	 */
	public static int pixelX;
	public static int pixelY;
	public static int pixelZ;
	/**
	 * Results of worldToScreen, cellToScreen and computeObjectScreenPos.
	 */
	public static int isoX;
	public static int isoY;
	/**
	 * Filled by GameEngine.getSpriteBounds with the width and height, then the two offsets
	 * subtracted from the draw point to get the top-left corner.
	 */
	public static int[] spriteBounds = {
		0, 0, 0, 0
	};

	/**
	 * Colour drawTileLayer fills each region with before it draws tiles.
	 */
	private static int[] fillColor = {
		0, 0, 0
	};
	/**
	 * When set, drawTileLayer outlines every cell it walks at cursorLayer.
	 */
	private static boolean showCursor = true;

	private static int[] cursorColor = {
		255, 0, 0
	};
	/**
	 * Layer at which drawTileLayer draws the cell outlines.
	 */
	private static int cursorLayer;

	/**
	 * Per-tile-id counters for encodeSector, reused there as write positions.
	 */
	private static short[] tileCounts;

	/**
	 * Must run before any map loads, because loadTiles fills the tile tables that readers and
	 * drawers index. It sets a 10 by 10 view, clamping and 96 pixels of headroom; the back buffer
	 * is not created here.
	 */
	public static void init() {
		tileCounts = new short[256];
		objectSprite = new short[MAX_OBJECTS];
		objectSpriteSet = new byte[MAX_OBJECTS];
		objectVariant = new byte[MAX_OBJECTS];
		objectSubFrame = new byte[MAX_OBJECTS];
		objectState = new byte[MAX_OBJECTS];
		objectX = new short[MAX_OBJECTS];
		objectY = new short[MAX_OBJECTS];
		objectZ = new short[MAX_OBJECTS];
		objectFootprintX = new byte[MAX_OBJECTS];
		objectFootprintY = new byte[MAX_OBJECTS];
		objectSize = new byte[MAX_OBJECTS];
		objectBiasX = new byte[MAX_OBJECTS];
		objectBiasY = new byte[MAX_OBJECTS];
		objectDepthKey = new byte[MAX_OBJECTS];
		heldTile = new byte[MAX_OBJECTS];
		sortedIds = new short[MAX_OBJECTS];
		sortedScreenX = new short[MAX_OBJECTS];
		sortedScreenY = new short[MAX_OBJECTS];
		queuedCol = new byte[30];
		queuedRow = new byte[30];
		queuedLayer = new byte[30];
		queuedTile = new byte[30];
		queuedFrame = new byte[30];
		loadTiles();
		viewWidth = 10;
		viewHeight = 10;
		clampToMap = true;
		heightOffset = 96;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		resetObjects();
	}

	/**
	 * Clears every state byte, which frees all slots and drops all flags; other object data stays
	 * until addObject overwrites it.
	 */
	public static void resetObjects() {
		for (int i = 0; i < MAX_OBJECTS; i++) {
			objectState[i] = 0;
		}
	}

	public static void setViewOffset(int x, int y) {
		viewOffsetX = x;
		viewOffsetY = y;
	}

	/**
	 * The buffer takes a new size only when resetView next creates it, so a size change needs
	 * releaseBuffer before resetView; draw uses these sizes as the buffer's limits.
	 */
	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Zeroes camera and anchor and syncs lastCamera so the next draw sees no scroll from the old
	 * position. An existing buffer keeps its size.
	 */
	public static void resetView() {
		cameraX = 0;
		cameraY = 0;
		IsoMap.anchorX = 0;
		IsoMap.anchorY = 0;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		if (backBuffer == null) {
			backBuffer = Image.createImage(viewWidth, viewHeight);
			backGraphics = backBuffer.getGraphics();
			backGraphics.setColor(0, 0, 0);
		}
	}

	/**
	 * draw cannot run again until resetView makes a new buffer.
	 */
	public static void releaseBuffer() {
		backBuffer = null;
		backGraphics = null;
	}

	/** Frees a race's map and back buffer; the tile tables stay for the next map. */
	public static void unload() {
		releaseBuffer();
		cellData = overlayTiles = overlaySlots = overlayFrames = null;
	}

	/** Clears the cars a race left on the map and the back buffer, before the editor sizes its view. */
	public static void reset() {
		resetObjects();
		releaseBuffer();
	}

	public static void setClampToMap(boolean on) {
		clampToMap = on;
	}

	public static void setHeightOffset(int offset) {
		heightOffset = offset;
	}

	public static void setOcclusionRows(int count) {
		occlusionRows = count;
	}

	/**
	 * The order matters. updateCamera fixes the strips to repaint, the held tiles go into the map,
	 * strips and queued tiles are painted into the buffer through GameEngine, the buffer goes to
	 * the view, and objects are drawn over it. The second swapHeldTiles puts the map back, and it
	 * hits the same cells because nothing here moves objects.
	 */
	public static void draw(Graphics graphics) {
		// Saved so the caller's clip can be restored at the end.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int width = viewWidth;
		int height = viewHeight;
		updateCamera(width, height);
		// resetWrap replaces the scroll strips with one strip covering the whole buffer.
		if (redrawPending) {
			resetWrap();
		}
		// Tile sprites drawn by GameEngine go into the back buffer until restoreGraphics.
		GameEngine.setGraphics(backGraphics);
		swapHeldTiles();
		int offX = wrapOffsetX;
		int offY = wrapOffsetY;
		int firstPart;
		// A horizontal strip spans the whole buffer height. When rows are rotated by wrapOffsetY
		// it is painted in two parts, so each buffer row gets the tiles of the view row it will
		// show. Example with height 160 and offset 40: buffer rows 40..159 take view rows 0..119,
		// and rows 0..39 take view rows 120..159.
		if (wrapHorizontal) {
			if (wrapOffsetY == 0) {
				drawTileLayer(backGraphics, srcX, srcY, dstX, 0, srcWidth,
					srcHeight);
			} else {
				firstPart = height - offY;
				drawTileLayer(backGraphics, srcX, offY, dstX, 0, srcWidth,
					firstPart);
				drawTileLayer(backGraphics, srcX, 0, dstX, firstPart,
					srcWidth, offY);
			}
		}
		if (wrapHorizontalOverflow) {
			if (wrapOffsetY == 0) {
				drawTileLayer(backGraphics, wrapSecondSrcX, wrapSecondSrcY,
					wrapSecondDstX, 0, wrapSecondWidth, wrapSecondHeight);
			} else {
				firstPart = height - offY;
				drawTileLayer(backGraphics, wrapSecondSrcX, offY, wrapSecondDstX,
					0, wrapSecondWidth, firstPart);
				drawTileLayer(backGraphics, wrapSecondSrcX, 0, wrapSecondDstX,
					firstPart, wrapSecondWidth, offY);
			}
		}
		// Vertical strips span the whole width and are split the same way by wrapOffsetX.
		if (wrapVertical) {
			if (wrapOffsetX == 0) {
				drawTileLayer(backGraphics, wrapVSrcX, wrapVSrcY, 0, wrapVDstY,
					wrapVWidth, wrapVHeight);
			} else {
				firstPart = width - offX;
				drawTileLayer(backGraphics, offX, wrapVSrcY, 0, wrapVDstY,
					firstPart, wrapVHeight);
				drawTileLayer(backGraphics, 0, wrapVSrcY, firstPart,
					wrapVDstY, offX, wrapVHeight);
			}
		}
		if (wrapVerticalOverflow) {
			if (wrapOffsetX == 0) {
				drawTileLayer(backGraphics, wrapVSecondSrcX, wrapVSecondSrcY, 0,
					wrapVSecondDstY, wrapVSecondWidth, wrapVSecondHeight);
			} else {
				firstPart = width - offX;
				drawTileLayer(backGraphics, offX, wrapVSecondSrcY, 0,
					wrapVSecondDstY, firstPart, wrapVSecondHeight);
				drawTileLayer(backGraphics, 0, wrapVSecondSrcY,
					firstPart, wrapVSecondDstY, offX,
					wrapVSecondHeight);
			}
		}
		// After a full repaint the queued tiles are already current.
		if (redrawPending) {
			redrawPending = false;
			queueSize = 0;
		} else {
			drawQueue(width, height);
		}
		GameEngine.restoreGraphics();
		// From here on drawing is in view coordinates on the caller's Graphics.
		graphics.translate(viewOffsetX, viewOffsetY);
		graphics.setClip(0, 0, width, height);
		// Buffer column wrapOffsetX and row wrapOffsetY land at the view's top-left. With both
		// offsets set, the buffer is drawn four times, each copy clipped to the quadrant it fills.
		if (wrapOffsetX == 0) {
			if (wrapOffsetY == 0) {
				graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(backBuffer, 0, -offY, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(backBuffer, 0, height - offY, Graphics.TOP | Graphics.LEFT);
			}
		} else if (wrapOffsetY == 0) {
			graphics.drawImage(backBuffer, -offX, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(backBuffer, width - offX, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(backBuffer, -offX, -offY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(width - offX, 0, offX, height - offY);
			graphics.drawImage(backBuffer, width - offX, -offY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, height - offY, width - offX, offY);
			graphics.drawImage(backBuffer, -offX, height - offY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(width - offX, height - offY, offX, offY);
			graphics.drawImage(backBuffer, width - offX, height - offY,
				Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, width, height);
		// Objects are drawn after the blit, with GameEngine back on its restored Graphics, so
		// scrolling the buffer never has to repaint them.
		collectVisibleObjects();
		drawObjects(graphics, width, height);
		swapHeldTiles();
		graphics.translate(-viewOffsetX, -viewOffsetY);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Repaints a rectangle given in map iso coordinates into the ring buffer. It adds the camera,
	 * trims to the view of limitX by limitY and returns if nothing is left, then adds the wrap
	 * offsets and splits the rectangle where it passes the buffer's right or bottom edge. Example
	 * with width 240, wrapOffsetX 200 and a view rectangle at x 20, w 30: buffer x 220 takes 20
	 * columns from view x 20, and buffer x 0 takes 10 columns from view x 40.
	 */
	private static void drawClipped(int x, int y, int w, int h,
		int limitX, int limitY) {
		x += cameraX;
		y += cameraY;
		if (x < 0) {
			if (x + w <= 0) {
				return;
			}
			w += x;
			x = 0;
		}
		if (y < 0) {
			if (y + h <= 0) {
				return;
			}
			h += y;
			y = 0;
		}
		if (x + w > limitX) {
			if (x >= limitX) {
				return;
			}
			w = limitX - x;
		}
		if (y + h > limitY) {
			if (y >= limitY) {
				return;
			}
			h = limitY - y;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		// the back buffer is a ring buffer, so a region may wrap on both axes
		x += wrapOffsetX;
		y += wrapOffsetY;
		if (x + w > limitX && x < limitX) {
			if (y + h > limitY && y < limitY) {
				drawTileLayer(backGraphics, x, y, x - wrapOffsetX, y
					- wrapOffsetY, limitX - x, limitY - y);
				drawTileLayer(backGraphics, 0, y, limitX - wrapOffsetX, y
					- wrapOffsetY, x + w - limitX, limitY - y);
				drawTileLayer(backGraphics, x, 0, x - wrapOffsetX, limitY
					- wrapOffsetY, limitX - x, y + h - limitY);
				drawTileLayer(backGraphics, 0, 0, limitX - wrapOffsetX,
					limitY - wrapOffsetY, x + w - limitX, y + h - limitY);
			} else {
				// Only x straddles the edge; a y already past the bottom edge is brought back to
				// the top.
				int startY = y - wrapOffsetY;
				if (y >= limitY) {
					y -= limitY;
				}
				drawTileLayer(backGraphics, x, y, x - wrapOffsetX, startY, limitX - x,
					h);
				drawTileLayer(backGraphics, 0, y, limitX - wrapOffsetX, startY, x + w
					- limitX, h);
			}
		} else {
			// x does not straddle the edge; if it lies wholly past it, it shifts back by limitX.
			int startX = x - wrapOffsetX;
			if (x >= limitX) {
				x -= limitX;
			}
			if (y + h > limitY && y < limitY) {
				drawTileLayer(backGraphics, x, y, startX, y - wrapOffsetY, w, limitY
					- y);
				drawTileLayer(backGraphics, x, 0, startX, limitY - wrapOffsetY, w, y
					+ h - limitY);
			} else if (y >= limitY) {
				drawTileLayer(backGraphics, x, y - limitY, startX, y - wrapOffsetY,
					w, h);
			} else {
				drawTileLayer(backGraphics, x, y, startX, y - wrapOffsetY, w, h);
			}
		}
	}

	/**
	 * Repaints in the buffer the area each queued tile's sprite covers, through drawClipped, which
	 * redraws every tile and overlay in that rectangle from the map. The queued frame only sizes
	 * that area through getSpriteBounds, so the map must already hold the change. Entries with id
	 * 253 or above, or whose tile has no sprite, are skipped.
	 */
	private static void drawQueue(int width, int height) {
		for (int i = 0; i < queueSize; i++) {
			int queuedTileId;
			if ((queuedTileId = queuedTile[i]) < 125) {
				queuedTileId += TILE_ID_OFFSET;
				if (tileSpriteIds[queuedTileId] >= 0) {
					cellToScreen(queuedCol[i], queuedRow[i]);
					int screenX = isoX
						+ tileOffsetX[queuedTileId];
					// Same placement as drawTileLayer: 12 down to the cell's centre and 12 up per
					// layer.
					int screenY = isoY + 12
						+ tileOffsetY[queuedTileId] - queuedLayer[i]
							* 12;
					MapRenderer.drawArgs[0] = tileSpriteIds[queuedTileId];
					MapRenderer.drawArgs[1] = queuedFrame[i];
					byte tileFlag = tileFlags[queuedTileId];
					int drawFlags = 0;
					if ((tileFlag & 64) > 0) {
						drawFlags = SPRITE_MIRROR_FLAG;
						screenX += 2;
					}
					if ((tileFlag & 128) > 0) {
						drawFlags |= SPRITE_FLIP_FLAG;
						++screenY;
					}
					MapRenderer.drawArgs[2] = drawFlags;
					MapRenderer.drawArgs[3] = -1;
					GameEngine.selectImage(
						tileSpriteSet[queuedTileId], 0);
					GameEngine.getSpriteBounds(MapRenderer.drawArgs,
						spriteBounds);
					int spriteW = spriteBounds[0];
					int spriteH = spriteBounds[1];
					int x = screenX - spriteBounds[2];
					int y = screenY - spriteBounds[3];
					// The test is inclusive, so a sprite that only touches a view edge is still
					// passed on; drawClipped then drops empty parts.
					if (x + cameraX <= width && y + cameraY <= height
						&& x + cameraX + spriteW >= 0 && y + cameraY + spriteH >= 0) {
						drawClipped(x, y, spriteW, spriteH, width, height);
					}
				}
			}
		}
		queueSize = 0;
	}

	/**
	 * Turns a scroll of dx, dy pixels, positive when view content moves left or up, into up to two
	 * horizontal and two vertical strips to repaint, and moves wrapOffsetX and wrapOffsetY around
	 * the buffer. A scroll as large as the buffer on either axis repaints everything at offset 0.
	 */
	private static void computeWrap(int dx, int dy) {
		int absDx = 0;
		int absDy = 0;
		if (dx < 0) {
			absDx = -dx;
		} else {
			absDx = dx;
		}
		if (dy < 0) {
			absDy = -dy;
		} else {
			absDy = dy;
		}
		int viewportW = backBuffer.getWidth();
		int viewportH = backBuffer.getHeight();
		int currentOffsetX = wrapOffsetX;
		int currentOffsetY = wrapOffsetY;
		int horizontalSrcHeight = viewportH;
		wrapHorizontal = false;
		wrapHorizontalOverflow = false;
		wrapVertical = false;
		wrapVerticalOverflow = false;
		if (absDx >= viewportW || absDy >= viewportH) {
			wrapOffsetX = wrapOffsetY = 0;
			srcX = 0;
			srcY = 0;
			srcWidth = viewportW;
			srcHeight = viewportH;
			dstX = 0;
			wrapHorizontal = true;
			return;
		}
		// Example with width 240, offset 200 and dx 60: buffer columns 200..239 take view x
		// 180..219, columns 0..19 take view x 220..239, and the new offset is 20. A strip ending
		// exactly at the edge sets the offset to 0 with no second piece.
		if (dx > 0) {
			if (currentOffsetX + dx >= viewportW) {
				srcX = currentOffsetX;
				srcY = 0;
				srcWidth = viewportW - currentOffsetX;
				srcHeight = horizontalSrcHeight;
				dstX = viewportW - dx;
				wrapHorizontal = true;
				if (currentOffsetX + dx > viewportW) {
					wrapSecondSrcX = 0;
					wrapSecondSrcY = 0;
					wrapSecondWidth = dx - srcWidth;
					wrapSecondHeight = horizontalSrcHeight;
					wrapHorizontalOverflow = true;
					wrapSecondDstX = dstX + srcWidth;
					wrapOffsetX = wrapSecondWidth;
				} else {
					wrapOffsetX = 0;
				}
			} else {
				srcX = currentOffsetX;
				srcY = 0;
				srcWidth = dx;
				srcHeight = horizontalSrcHeight;
				wrapHorizontal = true;
				wrapOffsetX = currentOffsetX + dx;
				dstX = viewportW - dx;
			}
		} else if (dx < 0) {
			// Content moves right by absDx, and the exposed strip comes from just before the old
			// offset. Crossing buffer column 0 splits it. Example with width 240, offset 10 and dx
			// -30: columns 220..239 go to screen x 0, columns 0..9 go to screen x 20, and the new
			// offset is 220.
			if (currentOffsetX + dx < 0) {
				wrapSecondWidth = absDx - currentOffsetX;
				wrapSecondSrcX = viewportW - wrapSecondWidth;
				wrapSecondSrcY = 0;
				wrapSecondHeight = horizontalSrcHeight;
				wrapSecondDstX = 0;
				wrapHorizontalOverflow = true;
				if (currentOffsetX != 0) {
					srcX = 0;
					srcY = 0;
					srcWidth = currentOffsetX;
					srcHeight = horizontalSrcHeight;
					dstX = wrapSecondWidth;
					wrapHorizontal = true;
				}
				wrapOffsetX = wrapSecondSrcX;
			} else {
				srcX = currentOffsetX + dx;
				srcY = 0;
				srcWidth = absDx;
				srcHeight = horizontalSrcHeight;
				wrapHorizontal = true;
				dstX = 0;
				wrapOffsetX = srcX;
			}
		}
		// Rows follow the same rules. Example with height 160, offset 150 and dy 20: rows 150..159
		// take view y 140..149, rows 0..9 take view y 150..159, and the new offset is 10.
		if (dy > 0) {
			if (currentOffsetY + dy >= viewportH) {
				wrapVSrcX = 0;
				wrapVSrcY = currentOffsetY;
				wrapVWidth = viewportW;
				wrapVHeight = viewportH - currentOffsetY;
				wrapVDstY = viewportH - dy;
				wrapVertical = true;
				if (currentOffsetY + dy > viewportH) {
					wrapVSecondSrcX = 0;
					wrapVSecondSrcY = 0;
					wrapVSecondWidth = viewportW;
					wrapVSecondHeight = dy - wrapVHeight;
					wrapVSecondDstY = wrapVDstY + wrapVHeight;
					wrapVerticalOverflow = true;
					wrapOffsetY = wrapVSecondHeight;
				} else {
					wrapOffsetY = 0;
				}
			} else {
				wrapVSrcX = 0;
				wrapVSrcY = currentOffsetY;
				wrapVWidth = viewportW;
				wrapVHeight = dy;
				wrapVertical = true;
				wrapVDstY = viewportH - dy;
				wrapOffsetY = currentOffsetY + dy;
			}
		} else if (dy < 0) {
			// Example with height 160, offset 5 and dy -20: rows 145..159 go to view y 0, rows
			// 0..4 go to view y 15, and the new offset is 145.
			if (currentOffsetY + dy < 0) {
				wrapVSecondSrcX = 0;
				wrapVSecondHeight = absDy - currentOffsetY;
				wrapVSecondSrcY = viewportH - wrapVSecondHeight;
				wrapVSecondWidth = viewportW;
				wrapVSecondDstY = 0;
				wrapVerticalOverflow = true;
				if (currentOffsetY != 0) {
					wrapVSrcX = 0;
					wrapVSrcY = 0;
					wrapVWidth = viewportW;
					wrapVHeight = currentOffsetY;
					wrapVDstY = wrapVSecondHeight;
					wrapVertical = true;
				}
				wrapOffsetY = wrapVSecondSrcY;
			} else {
				wrapVSrcX = 0;
				wrapVSrcY = currentOffsetY + dy;
				wrapVWidth = viewportW;
				wrapVHeight = absDy;
				wrapVertical = true;
				wrapVDstY = 0;
				wrapOffsetY = wrapVSrcY;
			}
		}
	}

	/**
	 * Sets up one strip covering the whole buffer at offset 0 and syncs lastCamera, so the next
	 * draw repaints everything and the scroll after it starts from the current camera. Queued
	 * tiles are dropped because the full repaint includes them.
	 */
	private static void resetWrap() {
		srcX = 0;
		srcY = 0;
		srcWidth = backBuffer.getWidth();
		srcHeight = backBuffer.getHeight();
		dstX = 0;
		wrapHorizontal = true;
		wrapOffsetX = 0;
		wrapOffsetY = 0;
		wrapHorizontalOverflow = false;
		wrapVertical = false;
		wrapVerticalOverflow = false;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		queueSize = 0;
	}

	public static void requestRedraw() {
		redrawPending = true;
	}

	/**
	 * Stores one overlay tile per cell, drawn at layer slot with the given frame; a later call
	 * for the same cell replaces it.
	 */
	public static void setOverlayTile(int tile, int frame, int x, int y, int slot) {
		// The slot is drawn only if it is below layerCount, since drawing matches it against each
		// layer index.
		int index = y * mapCols + x;
		overlayTiles[index] = (byte) (tile - TILE_ID_OFFSET);
		overlaySlots[index] = (byte) slot;
		overlayFrames[index] = (byte) frame;
	}

	/**
	 * Records a repaint for draw; the caller changes the map separately. The arrays hold 30
	 * entries, and queueSize returns to 0 after each draw or resetWrap.
	 */
	public static void queueTile(int tile, int frame, int col,
		int row, int layer) {
		queuedCol[queueSize] = (byte) col;
		queuedRow[queueSize] = (byte) row;
		queuedLayer[queueSize] = (byte) layer;
		queuedTile[queueSize] = (byte) (tile - TILE_ID_OFFSET);
		queuedFrame[queueSize] = (byte) frame;
		queueSize++;
	}

	// objects carrying a tile put it into the map for drawing and take it back afterwards
	private static void swapHeldTiles() {
		for (int i = 0; i < MAX_OBJECTS; i++) {
			if ((objectState[i] & STATE_IN_USE) != 0
				&& objectState[i] <= 0) {
				updateObjectCell(i);
				if (isInBounds(cellX, cellY, cellZ)) {
					int cellIdx = cellIndex(cellX, cellY, cellZ);
					byte held = heldTile[i];
					heldTile[i] = cellData[cellIdx];
					cellData[cellIdx] = held;
				}
			}
		}
	}

	/**
	 * Centres the anchor in the view. When clampToMap is set, the map's bounds are kept over the
	 * view: a map narrower than the view is centred, otherwise the camera is pushed back so no
	 * edge shows past maxX/minX or maxY/scrollLimit. Using scrollLimit rather than minY leaves
	 * heightOffset pixels of headroom above the map.
	 */
	private static void updateCamera(int viewWidth, int viewHeight) {
		cameraX = -anchorX + (viewWidth >> 1);
		cameraY = -anchorY + (viewHeight >> 1);

		if (clampToMap) {
			int overRight;
			int overLeft;
			if (viewWidth >= maxX - minX) {
				// Example with view 240 and a map from minX -50 to maxX 150: cameraX = (240 - 200)
				// / 2 + 50 = 70, so the map spans view x 20..220.
				cameraX = (viewWidth - (maxX - minX) >> 1) - minX;
			} else {
				// Example with view 240, minX -200, maxX 300 and anchorX 290: cameraX starts at
				// -170, which would put the right edge at 130, so it moves by 110 to -60 and the
				// right edge lands on 240.
				if ((overRight = viewWidth - (cameraX + maxX)) > 0) {
					cameraX += overRight;
				}
				if ((overLeft = cameraX + minX) > 0) {
					cameraX -= overLeft;
				}
			}
			int overBottom;
			int overTop;
			if (viewHeight >= maxY - scrollLimit) {
				cameraY = (viewHeight - (maxY - scrollLimit) >> 1) - scrollLimit;
			} else {
				if ((overBottom = viewHeight - (cameraY + maxY)) > 0) {
					cameraY += overBottom;
				}
				if ((overTop = cameraY + scrollLimit) > 0) {
					cameraY -= overTop;
				}
			}
		}
		// mapJustLoaded is set after a sector loads and forces a full repaint.
		if (!mapJustLoaded) {
			// The delta is the old camera minus the new, so a falling cameraX scrolls content left
			// and exposes a strip on the right.
			computeWrap(-(cameraX - lastCameraX), -(cameraY - lastCameraY));
			lastCameraX = cameraX;
			lastCameraY = cameraY;
		} else {
			resetWrap();
			mapJustLoaded = false;
		}
	}

	private static int getTileHeight(int tileIndex) {
		return tileFlags[tileIndex] & 7;
	}

	public static boolean isTileMirrored(int tileIndex) {
		return (tileFlags[tileIndex] & 64) > 0;
	}

	public static boolean isObjectMirrored(int objectIndex) {
		return (objectState[objectIndex] & STATE_MIRRORED) > 0;
	}

	public static boolean isObjectVisible(int objectIndex) {
		return (objectState[objectIndex] & STATE_HIDDEN) == 0;
	}

	/**
	 * Objects with STATE_HIDDEN set are left out of collectVisibleObjects.
	 */
	public static void setObjectVisible(int objectIndex, boolean shown) {
		if (shown) {
			objectState[objectIndex] &= ~STATE_HIDDEN;
		} else {
			objectState[objectIndex] |= STATE_HIDDEN;
		}
	}

	public static void setFillColor(int red, int green, int blue) {
		fillColor[0] = red;
		fillColor[1] = green;
		fillColor[2] = blue;
	}

	public static void setObjectVariant(int objectIndex, int variant) {
		objectVariant[objectIndex] = (byte) variant;
	}

	/**
	 * Each call opens resource 0 afresh at its start, so loadTiles and loadSector both read from
	 * the beginning.
	 */
	private static DataInputStream openDataStream() {
		return new DataInputStream(GameEngine.openResource(0));
	}

	/**
	 * The resource starts with a two-byte length, then a tile count byte stored minus 128 and one
	 * record per tile: flags, x offset, y offset, two bounds bytes only with flag bit 5, a
	 * big-endian sprite id, and a sprite set byte only when the id is not negative. A record with
	 * bounds and a sprite takes 8 bytes. Any read error ends loading silently; tiles not yet read
	 * stay zero.
	 */
	private static void loadTiles() {
		try {
			DataInputStream inputStream;
			(inputStream = openDataStream()).skip(2L);
			int tileCount;
			tileFlags = new byte[tileCount = inputStream
				.readByte()
				+ TILE_ID_OFFSET];
			tileOffsetX = new byte[tileCount];
			tileOffsetY = new byte[tileCount];
			tileBoundsX = new byte[tileCount];
			tileBoundsY = new byte[tileCount];
			tileSpriteIds = new short[tileCount];
			tileSpriteSet = new byte[tileCount];
			for (int i = 0; i < tileCount; i++) {
				tileFlags[i] = inputStream
					.readByte();
				tileOffsetX[i] = inputStream
					.readByte();
				tileOffsetY[i] = inputStream
					.readByte();
				if ((tileFlags[i] & 32) > 0) {
					tileBoundsX[i] = inputStream
						.readByte();
					tileBoundsY[i] = inputStream
						.readByte();
				} else {
					tileBoundsX[i] = -116;
					tileBoundsY[i] = -116;
				}
				tileSpriteIds[i] = inputStream
					.readShort();
				if (tileSpriteIds[i] >= 0) {
					tileSpriteSet[i] = inputStream
						.readByte();
				} else {
					tileSpriteSet[i] = -1;
				}
			}
			inputStream.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Estimates the extent from the map size alone. Example for 16 by 16 cells, 4 layers and
	 * headroom 96, not tight: maxX 432, minX -432, maxY 384, minY -48 and scrollLimit -144. tight
	 * pulls both x edges in by 24.
	 */
	private static void computeBounds(boolean tight) {
		int centerShift = 0;
		if (tight) {
			centerShift = 24;
		}
		maxX = ((mapCols >> 1) + 1) * 48 - centerShift;
		minX = -(((mapRows >> 1) + 1) * 48 - centerShift);
		maxY = ((mapCols + mapRows - 1 >> 1) + 1) * 24;
		minY = -12 * layerCount;
		scrollLimit = minY - heightOffset;
	}

	/**
	 * Measures the extent of drawable tiles: left and right from each tile's cell point, bottom
	 * from that point plus 24, and top from that bottom less the tile's y offset and its slot plus
	 * height in 12-pixel layers. Without tight, 24 pixels pad each side. If no tile has a sprite,
	 * the extremes stay near ±32767 and maxX ends below minX.
	 */
	public static void fitBounds(boolean tight) {
		int left = 32767;
		int right = -32767;
		int top = 32767;
		int bottom = -32767;
		for (int row = 0; row < mapRows; row++) {
			int base = row * rowStride;
			for (int col = 0; col < mapCols; col++) {
				int colBase = base + col * layerCount;
				for (int slot = 0; slot < layerCount; slot++) {
					int tileId;
					if ((tileId = cellData[colBase + slot]) < 125) {
						tileId += TILE_ID_OFFSET;
						if (tileSpriteIds[tileId] >= 0) {
							cellToScreen(col, row);
							if (isoX < left) {
								left = isoX;
							}
							if (isoX > right) {
								right = isoX;
							}
							isoY += 24;
							int tileTop;
							// Example: a tile of height 2 at slot 1 with y offset 0 and cell point
							// y 100 reaches up to 124 - 36 = 88.
							if ((tileTop = isoY - tileOffsetY[tileId]
									- (slot + getTileHeight(tileId)) * 12) < top) {
								top = tileTop;
							}
							if (isoY > bottom) {
								bottom = isoY;
							}
						}
					}
				}
			}
		}
		if (!tight) {
			right += 24;
			left -= 24;
		}
		maxX = right;
		minX = left;
		maxY = bottom;
		minY = top;
		scrollLimit = minY - heightOffset;
	}

	/**
	 * Jumps past the tile table using its leading length, then searches the chunk list for
	 * sectorId. Returns false for a missing sector or any read error; a sector that fails partway
	 * may already have replaced the map.
	 */
	public static boolean loadSector(int sectorId) {
		try {
			DataInputStream inputStream;
			(inputStream = openDataStream()).skip(inputStream
				.readShort());
			boolean loaded = readChunk(sectorId, inputStream);
			inputStream.close();
			return loaded;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Scans chunks until a zero length, skipping those for other sectors. A match carries a size
	 * byte with columns in the low 4 bits and rows in the high 4, both in 8-cell blocks, so at
	 * most 15 each. A byte holding twice the layer count follows, then one readBlock group per 8
	 * by 8 block and per 4 layers. Returns false when the sector is absent or the data ends early.
	 */
	private static boolean readChunk(int sectorId, DataInputStream stream) {
		try {
			short chunkLen;
			while ((chunkLen = stream.readShort()) != 0) {
				int index = stream.readByte()
					+ TILE_ID_OFFSET;
				if (index != sectorId) {
					// The length counts the id byte already read, hence the minus one.
					stream.skip(chunkLen - 1);
				} else {
					byte sizeByte;
					int cols = (sizeByte = stream
						.readByte())
						& 15;
					// Example: size byte 0x32 gives 2 block columns and 3 block rows, a 16 by 24
					// cell map.
					int rows = sizeByte >> 4 & 15;
					int layers = stream
						.readByte() >> 1;
					allocateMap(cols, rows, layers);
					int layerParts;
					// Layers are read in groups of 4, rounding up, so 6 layers need 2 groups and 8
					// layers also need 2.
					if ((layers & 3) != 0) {
						layerParts = (layers >> 2) + 1;
					} else {
						layerParts = layers >> 2;
					}
					for (int row = 0; row < rows; row++) {
						for (int col = 0; col < cols; col++) {
							for (int part = 0; part < layerParts; part++) {
								readBlock(stream, col, row,
									part);
							}
						}
					}
					// Runs after all blocks so only columns still empty everywhere get the free
					// marker.
					markFreeCells();
					mapJustLoaded = true;
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads one 8 by 8 by 4 block: a group count, then per group a tile id, an entry count and
	 * that many position bytes, with counts stored minus 128. A position byte holds x in bits 0-2,
	 * y in bits 3-5 and z in bits 6-7 within the block, so 83 is x 3, y 2, z 1. Tiles with flag
	 * bit 5 become objects, the rest go into cellData.
	 */
	private static void readBlock(DataInput stream, int col, int row, int part)
		throws IOException {
		int baseX = col << 3;
		int baseY = row << 3;
		int baseZ = part << 2;
		for (int groups = stream.readByte() + TILE_ID_OFFSET; groups > 0; groups--) {
			int tileId = stream.readByte() + TILE_ID_OFFSET;
			byte entryByte;
			for (int entries = stream
				.readByte() + TILE_ID_OFFSET; entries > 0; entries--) {
				int x = ((entryByte = stream
					.readByte()) & 7)
					+ baseX;
				int y = (entryByte >> 3 & 7) + baseY;
				// The & 3 drops the sign bits that >> copies from a negative byte.
				int z = (entryByte >> 6 & 3) + baseZ;
				if ((tileFlags[tileId] & 32) > 0) {
					addObject(tileId, x, y, z);
				} else {
					writeCell(tileId, x, y, z);
				}
			}
		}
	}

	/**
	 * Takes sizes in 8-cell blocks: 2 by 3 blocks with 4 layers gives 16 by 24 cells, rowStride 64
	 * and 1536 slots. All map arrays are replaced, so earlier overlays are lost; objects are not
	 * cleared, and bounds use the current heightOffset.
	 */
	public static void allocateMap(int cols, int rows, int layers) {
		mapCols = cols << 3;
		mapRows = rows << 3;
		layerCount = layers;
		cellCount = mapCols * mapRows;
		rowStride = mapCols * layerCount;
		cellData = new byte[cellCount * layerCount];
		overlayTiles = new byte[cellCount];
		overlaySlots = new byte[cellCount];
		overlayFrames = new byte[cellCount];
		clearCells();
		computeBounds(false);
	}

	/**
	 * Every slot starts empty; overlaySlots and overlayFrames keep their zero values, which matter only
	 * where an overlay tile is set.
	 */
	private static void clearCells() {
		for (int i = 0; i < cellData.length; i++) {
			cellData[i] = 127;
		}
		for (int i = 0; i < overlayTiles.length; i++) {
			overlayTiles[i] = 127;
		}
	}

	// columns with no tile at all are marked so they can be skipped quickly
	private static void markFreeCells() {
		// A column counts as empty only when every layer holds 127, so a 254 filler keeps it
		// unmarked. Marked slots read as id 253, the same id getTile returns outside the map.
		int cellIdx = 0;
		int colIdx = 0;
		while (cellIdx < cellCount) {
			boolean allEmpty = true;
			for (int layer = 0; layer < layerCount; layer++) {
				if (cellData[colIdx + layer] != 127) {
					allEmpty = false;
					break;
				}
			}
			if (allEmpty) {
				for (int layer = 0; layer < layerCount; layer++) {
					cellData[colIdx + layer] = 125;
				}
			}
			cellIdx++;
			colIdx += layerCount;
		}
	}

	/**
	 * Paints the buffer rectangle at vx, vy of vw by vh with the tiles that belong at view point
	 * startX, startY, so one routine serves scroll strips and repaint areas. It finds the cell
	 * under the region's top-left with toCell, backs off a little, and walks cells along screen
	 * rows: column +1 and row -1 moves 48 pixels right at the same height. Within a cell, layers
	 * go bottom to top, each map tile followed by that slot's overlay.
	 */
	private static void drawTileLayer(Graphics g,
		int vx, int vy, int startX, int startY, int vw, int vh) {
		byte lastSet = -1;
		g.setClip(vx, vy, vw, vh);
		g.setColor(fillColor[0], fillColor[1], fillColor[2]);
		g.fillRect(vx, vy, vw, vh);
		g.setColor(cursorColor[0], cursorColor[1], cursorColor[2]);
		toCell(startX - cameraX, startY - cameraY);
		int startCol = cellX - margin - 2;
		int startRow = cellY - margin;
		// Extra columns and rows cover sprites reaching in from outside; rows grow with the stack
		// height and headroom because tall stacks lower on the map draw upward. Example with vw
		// 240, vh 16, 4 layers and headroom 96: 9 columns and 13 + 3 rows plus margin.
		int cols = vw / 48 + 2 + 2;
		int rows = (vh + 12 * layerCount + heightOffset) / 12 + 3 + margin;
		cellToScreen(startCol, startRow);
		// Subtracting startX - vx turns view x into buffer x; the extra 12 moves from the cell's
		// top corner to its centre.
		int originX = isoX + cameraX - (startX - vx);
		int originY = isoY + 12 + cameraY - (startY - vy);
		boolean flip = true;
		int maxRight = vx + vw;
		int maxBottom = vy + vh;
		int outerCol = startCol;
		int outerRow = startRow;
		int cursorX = originX;
		int cursorY = originY;
		// Index steps for the next cell along a screen row, column +1 and row -1, in slot and cell
		// indexes.
		int cellBaseStep = layerCount - rowStride;
		int cellBase = outerRow * rowStride
			+ outerCol * layerCount;
		int cellIdxStep = 1 - mapCols;
		int rowStartCellIdx = outerRow * mapCols
			+ outerCol;
		int rowCellIdx = rowStartCellIdx;
		for (int r = 0; r < rows; r++) {
			int rowColXSave = outerCol;
			int rowColYSave = outerRow;
			int rowCellBaseSave = cellBase;
			int rowCellIdxSave = rowCellIdx;
			// Along a row, once the row goes negative or the column passes mapCols the walk cannot
			// re-enter the map, so the row stops; cells off the other two edges are skipped but
			// walked.
			for (int c = 0; c < cols && outerRow >= 0 && outerCol < mapCols; c++) {
				if (outerCol >= 0 && outerRow < mapRows) {
					for (int layer = 0; layer < layerCount; layer++) {
						// The cursor is a diamond outline at this layer's height, drawn in
						// cursorColor, the colour last set.
						if (showCursor && layer == cursorLayer) {
							g.setClip(vx, vy,
								vw, vh);
							// This runs for every in-map cell of the walk, so the outline forms a
							// grid at cursorLayer; tiles drawn afterwards at that cell cover it.
							int slotDepth = layer * 12;
							int diamondCenterX = cursorX;
							int diamondCenterY = cursorY - slotDepth;
							g.drawLine(diamondCenterX + 1,
								diamondCenterY - 12, diamondCenterX + 24,
								diamondCenterY);
							g.drawLine(diamondCenterX + 24,
								diamondCenterY, diamondCenterX + 1,
								diamondCenterY + 12);
							g.drawLine(diamondCenterX,
								diamondCenterY + 12, diamondCenterX - 24,
								diamondCenterY);
							g.drawLine(diamondCenterX - 24
								+ 1, diamondCenterY,
								diamondCenterX, diamondCenterY - 12);
						}
						byte tileByte;
						if ((tileByte = cellData[cellBase
							+ layer]) < 125) {
							int tileId = tileByte + TILE_ID_OFFSET;
							short sprite;
							if ((sprite = tileSpriteIds[tileId]) >= 0) {
								int slotDepth = layer * 12;
								int drawX = cursorX + tileOffsetX[tileId];
								int drawY = cursorY + tileOffsetY[tileId]
									- slotDepth;
								MapRenderer.drawArgs[0] = tileSpriteIds[tileId];
								MapRenderer.drawArgs[1] = 0;
								byte flags = tileFlags[tileId];
								int extraFlags = 0;
								// Every tile path handles flags the same way: bit 64 gives
								// SPRITE_MIRROR_FLAG and moves 2 pixels right, bit 128 gives SPRITE_FLIP_FLAG
								// and moves 1 pixel down.
								if ((flags & 64) > 0) {
									extraFlags = SPRITE_MIRROR_FLAG;
									drawX += 2;
								}
								if ((flags & 128) > 0) {
									extraFlags |= SPRITE_FLIP_FLAG;
									++drawY;
								}
								MapRenderer.drawArgs[2] = extraFlags;
								MapRenderer.drawArgs[3] = -1;
								// lastSet starts at -1 on each call, so the first tile always
								// selects its image even if other code selected another.
								if (lastSet != tileSpriteSet[tileId]) {
									GameEngine.selectImage(lastSet = tileSpriteSet[tileId],
										0);
								}
								GameEngine.getSpriteBounds(MapRenderer.drawArgs, spriteBounds);
								int boundX;
								int boundY;
								// Only sprites that overlap the region are drawn, and the clip is
								// set again before each one.
								if ((boundX = drawX - spriteBounds[2]) < maxRight
									&& (boundY = drawY - spriteBounds[3]) < maxBottom
									&& boundX + spriteBounds[0] > vx
									&& boundY + spriteBounds[1] > vy) {
									g.setClip(vx, vy, vw, vh);
									GameEngine.drawSprite(drawX, drawY,
										MapRenderer.drawArgs);
								}
							}
						}
						// The overlay tile from setOverlayTile is drawn only at its own slot,
						// after that slot's map tile, with overlayFrames as its frame.
						byte overlayByte;
						if ((overlayByte = overlayTiles[rowCellIdx]) < 125
							&& overlaySlots[rowCellIdx] == layer) {
							int tileId = overlayByte + TILE_ID_OFFSET;
							short sprite;
							if ((sprite = tileSpriteIds[tileId]) >= 0) {
								int slotDepth = layer * 12;
								int drawX = cursorX + tileOffsetX[tileId];
								int drawY = cursorY + tileOffsetY[tileId]
									- slotDepth;
								MapRenderer.drawArgs[0] = tileSpriteIds[tileId];
								MapRenderer.drawArgs[1] = overlayFrames[rowCellIdx];
								byte flags = tileFlags[tileId];
								int extraFlags = 0;
								if ((flags & 64) > 0) {
									extraFlags = SPRITE_MIRROR_FLAG;
									drawX += 2;
								}
								if ((flags & 128) > 0) {
									extraFlags |= SPRITE_FLIP_FLAG;
									++drawY;
								}
								MapRenderer.drawArgs[2] = extraFlags;
								MapRenderer.drawArgs[3] = -1;
								if (lastSet != tileSpriteSet[tileId]) {
									GameEngine.selectImage(lastSet = tileSpriteSet[tileId],
										0);
								}
								GameEngine.getSpriteBounds(MapRenderer.drawArgs, spriteBounds);
								int boundX;
								int boundY;
								if ((boundX = drawX - spriteBounds[2]) < maxRight
									&& (boundY = drawY - spriteBounds[3]) < maxBottom
									&& boundX + spriteBounds[0] > vx
									&& boundY + spriteBounds[1] > vy) {
									g.setClip(vx, vy, vw, vh);
									GameEngine.drawSprite(drawX, drawY,
										MapRenderer.drawArgs);
								}
							}
						}
					}
				}
				outerCol++;
				outerRow--;
				cursorX += 48;
				cellBase += cellBaseStep;
				rowCellIdx += cellIdxStep;
			}
			// Rows alternate: the next one starts from the saved cell's row + 1, 24 pixels left,
			// and the one after from its column + 1 at the origin x; either way 12 pixels lower.
			flip = !flip;
			cursorY += 12;
			cursorX = originX;
			if (flip) {
				outerCol = rowColXSave + 1;
				outerRow = rowColYSave;
				cellBase = rowCellBaseSave + layerCount;
				rowCellIdx = rowCellIdxSave + 1;
			} else {
				outerCol = rowColXSave;
				outerRow = rowColYSave + 1;
				cellBase = rowCellBaseSave + rowStride;
				rowCellIdx = rowCellIdxSave + mapCols;
				cursorX -= 24;
			}
		}
	}

	/**
	 * Gathers in-use objects that have a sprite and STATE_HIDDEN clear, up to 30, and orders them
	 * back to front for drawObjects.
	 */
	private static void collectVisibleObjects() {
		sortedCount = 0;
		for (int i = 0; i < MAX_OBJECTS && sortedCount < MAX_OBJECTS; i++) {
			if ((objectState[i] & STATE_IN_USE) != 0 && objectSprite[i] >= 0
				&& (objectState[i] & STATE_HIDDEN) <= 0) {
				if ((objectState[i] & 64) > 0) {
					// sorted by the map cell it stands on
					updateObjectCell(i);
					cellToScreen(cellX, cellY);
					sortedIds[sortedCount] = (short) i;
					sortedScreenX[sortedCount] = (short) isoX;
					sortedScreenY[sortedCount] = (short) isoY;
					sortedCount++;
				} else {
					worldToScreen(objectX[i], objectY[i]);
					sortedIds[sortedCount] = (short) i;
					sortedScreenX[sortedCount] = (short) isoX;
					sortedScreenY[sortedCount] = (short) isoY;
					sortedCount++;
				}
			}
		}
		// selection sort by depth key, then screen row and height
		for (int i = 0; i < sortedCount; i++) {
			int best = i;
			for (int j = i + 1; j < sortedCount; j++) {
				byte keyJ = objectDepthKey[sortedIds[j]];
				byte keyBest = objectDepthKey[sortedIds[best]];
				// Lower depth keys always go first. With equal keys and screen rows within 12
				// pixels, heights decide: if the height ranges overlap the higher object goes
				// first, otherwise the lower. Example: an object at z 0 of size 1 spans 0..12, so
				// one at z 6 goes before it and one at z 24 after it.
				if (keyJ < keyBest) {
					best = j;
				} else if (keyJ == keyBest) {
					int dy = sortedScreenY[j] - sortedScreenY[best];
					if ((dy < 0 ? -dy : dy) < 12) {
						int dz = objectZ[sortedIds[j]] - objectZ[sortedIds[best]];
						if (dz > 0) {
							if (objectZ[sortedIds[best]] + objectSize[sortedIds[best]] * 12 > objectZ[sortedIds[j]]) {
								best = j;
							}
							continue;
						}
						if (dz < 0) {
							if (objectZ[sortedIds[j]] + objectSize[sortedIds[j]] * 12 > objectZ[sortedIds[best]]) {
								continue;
							}
							best = j;
							continue;
						}
					}
					// Otherwise the smaller screen y goes first; on equal y, the smaller y plus z,
					// then the lower slot.
					if (dy < 0) {
						best = j;
					} else if (dy == 0) {
						int depthJ = sortedScreenY[j] + objectZ[sortedIds[j]];
						int depthBest = sortedScreenY[best] + objectZ[sortedIds[best]];
						if (depthJ < depthBest) {
							best = j;
						} else if (depthJ == depthBest && sortedIds[j] < sortedIds[best]) {
							best = j;
						}
					}
				}
			}
			if (best != i) {
				short id = sortedIds[i];
				sortedIds[i] = sortedIds[best];
				sortedIds[best] = id;
				short screenX = sortedScreenX[i];
				sortedScreenX[i] = sortedScreenX[best];
				sortedScreenX[best] = screenX;
				short screenY = sortedScreenY[i];
				sortedScreenY[i] = sortedScreenY[best];
				sortedScreenY[best] = screenY;
			}
		}
		// Objects sorted by cell now get their real position for drawing.
		for (int i = 0; i < sortedCount; i++) {
			short objectIndex = sortedIds[i];
			if ((objectState[objectIndex] & 64) > 0) {
				worldToScreen(objectX[objectIndex], objectY[objectIndex]);
				sortedScreenX[i] = (short) isoX;
				sortedScreenY[i] = (short) isoY;
			}
		}
	}

	/**
	 * Draws the sorted objects in order. The footprint shift moves the sprite to about the
	 * footprint centre in iso terms, as worldToScreen of (ox / 2, oy / 2) would, so a 12 by 12
	 * footprint adds 0 to x and 12 to y. Each visible object is followed by the tiles in front of
	 * it unless STATE_ON_TOP is set.
	 */
	private static void drawObjects(Graphics g, int viewWidth, int viewHeight) {
		for (int i = 0; i < sortedCount; i++) {
			short objectIndex = sortedIds[i];
			GameEngine.selectImage(
				objectSpriteSet[objectIndex], objectVariant[objectIndex]);
			int x = sortedScreenX[i] + objectBiasX[objectIndex]
				+ cameraX;
			int y = sortedScreenY[i] + objectBiasY[objectIndex]
				+ cameraY - objectZ[objectIndex];
			int ox = objectFootprintX[objectIndex] + TILE_ID_OFFSET;
			int oy = objectFootprintY[objectIndex] + TILE_ID_OFFSET;
			x += ox - oy;
			y += (ox >> 1) + (oy >> 1);
			if ((ox & 1) > 0) {
				++y;
			}
			// With STATE_FOLLOWS the object reuses drawArgs exactly as the last draw here or in
			// redrawTilesInFront left them.
			if ((objectState[objectIndex] & STATE_FOLLOWS) <= 0) {
				MapRenderer.drawArgs[0] = objectSprite[objectIndex];
				MapRenderer.drawArgs[1] = objectSubFrame[objectIndex];
				byte flags = objectState[objectIndex];
				int drawFlags = 0;
				if ((flags & STATE_MIRRORED) > 0) {
					drawFlags = SPRITE_MIRROR_FLAG;
					x += 2;
				}
				if ((flags & 2) > 0) {
					drawFlags |= SPRITE_FLIP_FLAG;
					++y;
				}
				MapRenderer.drawArgs[2] = drawFlags;
				MapRenderer.drawArgs[3] = -1;
			}
			GameEngine.getSpriteBounds(MapRenderer.drawArgs,
				spriteBounds);
			int w = spriteBounds[0];
			int h = spriteBounds[1];
			int spriteLeft = x - spriteBounds[2];
			int spriteTop = y - spriteBounds[3];
			if (spriteLeft < viewWidth && spriteTop < viewHeight && spriteLeft + w > 0
				&& spriteTop + h > 0) {
				g.setClip(0, 0, viewWidth, viewHeight);
				GameEngine.drawSprite(x, y,
					MapRenderer.drawArgs);
				if ((objectState[objectIndex] & STATE_ON_TOP) <= 0) {
					redrawTilesInFront(g, viewWidth, viewHeight, spriteLeft, spriteTop, w, h,
						objectX[objectIndex], objectY[objectIndex], objectZ[objectIndex], ox, oy,
						objectSize[objectIndex] * 12);
				}
			}
		}
	}

	// redraws the tiles that stand in front of an object over it
	private static void redrawTilesInFront(Graphics g, int viewWidth,
		int viewHeight, int vx, int vy, int vw, int vh, int ox, int oy, int oz,
		int w, int h, int d) {
		// Repaints, clipped to the object's sprite rectangle vx, vy, vw by vh, the map and overlay
		// tiles near it that should cover it; ox, oy, oz are its world position, w and h its
		// footprint and d its height. A tile qualifies when flag bit 3 is clear, its top is above
		// the object's base, the object starts before the cell's far x and y edges, and the tile
		// lies at or past the object's far x edge, far y edge or top.
		byte lastSet = -1;
		// Starts one column left and one row below the object's cell and walks 3 columns by
		// occlusionRows rows, so occlusionRows 0 redraws nothing.
		int startCol = ox / 12 - 1;
		int startRow = oy / 12 + 1;
		// Example: an object at 30, 30 starts at column 1, row 3; at x -5 the column is -2.
		if (ox < 0) {
			--startCol;
		}
		if (oy < 0) {
			--startRow;
		}
		int rows = occlusionRows;
		int cols = 3;
		cellToScreen(startCol, startRow);
		// No buffer offset here, since drawing goes straight to view coordinates.
		int originX = isoX + cameraX;
		int originY = isoY + 12 + cameraY;
		int maxRight = vx + vw;
		int maxBottom = vy + vh;
		int objRight = ox + w;
		int objBottom = oy + h;
		int objTop = oz + d;
		boolean flip = false;
		int outerCol = startCol;
		int outerRow = startRow;
		int cursorX = originX;
		int cursorY = originY;
		int cellBase = outerRow * rowStride
			+ outerCol * layerCount;
		int cellBaseStep = layerCount - rowStride;
		int cellIdxStep = 1 - mapCols;
		int rowStartCellIdx = outerRow * mapCols
			+ outerCol;
		int rowCellIdx = rowStartCellIdx;
		for (int r = 0; r < rows; r++) {
			int rowColXSave = outerCol;
			int rowColYSave = outerRow;
			int rowCellBaseSave = cellBase;
			int rowCellIdxSave = rowCellIdx;
			for (int c = 0; c < cols && outerRow >= 0 && outerCol < mapCols; c++) {
				if (outerCol >= 0 && outerRow < mapRows) {
					for (int layer = 0; layer < layerCount; layer++) {
						byte tileByte;
						if ((tileByte = cellData[cellBase
							+ layer]) < 125) {
							int tileId = tileByte + TILE_ID_OFFSET;
							short sprite;
							if ((sprite = tileSpriteIds[tileId]) >= 0
								&& (tileFlags[tileId] & 8) <= 0) {
								int slotZ = layer * 12;
								int slotH = (tileFlags[tileId] & 7)
									* 12;
								int cellPixelX = outerCol * 12;
								int cellPixelY = outerRow * 12;
								// Example: an object at oz 0 with footprint 12 at x 30 has
								// objRight 42; a height-1 tile at layer 0 in column 4, pixel x 48,
								// passes because 0 < 12, 30 < 60 and 48 >= 42, provided oy is also
								// before the row's far edge.
								if (oz < slotZ + slotH
									&& ox < cellPixelX + 12
									&& oy < cellPixelY + 12
									&& (cellPixelX >= objRight
										|| cellPixelY >= objBottom || slotZ >= objTop)) {
									int drawX = cursorX + tileOffsetX[tileId];
									int drawY = cursorY + tileOffsetY[tileId]
										- slotZ;
									MapRenderer.drawArgs[0] = tileSpriteIds[tileId];
									MapRenderer.drawArgs[1] = 0;
									byte flags = tileFlags[tileId];
									int extraFlags = 0;
									if ((flags & 64) > 0) {
										extraFlags = SPRITE_MIRROR_FLAG;
										drawX += 2;
									}
									if ((flags & 128) > 0) {
										extraFlags |= SPRITE_FLIP_FLAG;
										++drawY;
									}
									MapRenderer.drawArgs[2] = extraFlags;
									MapRenderer.drawArgs[3] = -1;
									if (lastSet != tileSpriteSet[tileId]) {
										GameEngine.selectImage(tileSpriteSet[tileId],
											0);
										lastSet = tileSpriteSet[tileId];
									}
									GameEngine.getSpriteBounds(MapRenderer.drawArgs, spriteBounds);
									int boundX;
									int boundY;
									// The sprite must meet both the view and the object's
									// rectangle; the clip then limits the repaint to that
									// rectangle.
									if ((boundX = drawX - spriteBounds[2]) < viewWidth
										&& (boundY = drawY - spriteBounds[3]) < viewHeight
										&& boundX + spriteBounds[0] > 0
										&& boundY + spriteBounds[1] > 0
										&& vx < boundX + spriteBounds[0]
										&& boundX < maxRight
										&& vy < boundY + spriteBounds[1]
										&& boundY < maxBottom) {
										g.setClip(vx, vy, vw, vh);
										GameEngine.drawSprite(drawX, drawY,
											MapRenderer.drawArgs);
									}
								}
							}
						}
						byte overlayByte;
						if ((overlayByte = overlayTiles[rowCellIdx]) < 125
							&& overlaySlots[rowCellIdx] == layer) {
							int tileId = overlayByte + TILE_ID_OFFSET;
							short sprite;
							if ((sprite = tileSpriteIds[tileId]) >= 0
								&& (tileFlags[tileId] & 8) <= 0) {
								int slotZ = layer * 12;
								int slotH = (tileFlags[tileId] & 7)
									* 12;
								int cellPixelX = outerCol * 12;
								int cellPixelY = outerRow * 12;
								if (oz < slotZ + slotH
									&& ox < cellPixelX + 12
									&& oy < cellPixelY + 12
									&& (cellPixelX >= objRight
										|| cellPixelY >= objBottom || slotZ >= objTop)) {
									int drawX = cursorX + tileOffsetX[tileId];
									int drawY = cursorY + tileOffsetY[tileId]
										- slotZ;
									MapRenderer.drawArgs[0] = tileSpriteIds[tileId];
									MapRenderer.drawArgs[1] = overlayFrames[rowCellIdx];
									byte flags = tileFlags[tileId];
									int extraFlags = 0;
									if ((flags & 64) > 0) {
										extraFlags = SPRITE_MIRROR_FLAG;
										drawX += 2;
									}
									if ((flags & 128) > 0) {
										extraFlags |= SPRITE_FLIP_FLAG;
										++drawY;
									}
									MapRenderer.drawArgs[2] = extraFlags;
									MapRenderer.drawArgs[3] = -1;
									if (lastSet != tileSpriteSet[tileId]) {
										GameEngine.selectImage(tileSpriteSet[tileId],
											0);
										lastSet = tileSpriteSet[tileId];
									}
									GameEngine.getSpriteBounds(MapRenderer.drawArgs, spriteBounds);
									int boundX;
									int boundY;
									if ((boundX = drawX - spriteBounds[2]) < viewWidth
										&& (boundY = drawY - spriteBounds[3]) < viewHeight
										&& boundX + spriteBounds[0] > 0
										&& boundY + spriteBounds[1] > 0
										&& vx < boundX + spriteBounds[0]
										&& boundX < maxRight
										&& vy < boundY + spriteBounds[1]
										&& boundY < maxBottom) {
										g.setClip(vx, vy, vw, vh);
										GameEngine.drawSprite(drawX, drawY,
											MapRenderer.drawArgs);
									}
								}
							}
						}
					}
				}
				outerCol++;
				outerRow--;
				cursorX += 48;
				cellBase += cellBaseStep;
				rowCellIdx += cellIdxStep;
			}
			// Rows alternate the other way from drawTileLayer: first the next column 24 pixels
			// right, then the next row at the origin x.
			flip = !flip;
			cursorY += 12;
			if (flip) {
				outerCol = rowColXSave + 1;
				outerRow = rowColYSave;
				cursorX = originX + 24;
				cellBase = rowCellBaseSave + layerCount;
				rowCellIdx = rowCellIdxSave + 1;
			} else {
				outerCol = rowColXSave;
				outerRow = rowColYSave + 1;
				cursorX = originX;
				cellBase = rowCellBaseSave + rowStride;
				rowCellIdx = rowCellIdxSave + mapCols;
			}
		}
	}

	/**
	 * Projects world pixels to iso pixels without the camera. The split into a multiple of 12 plus
	 * a remainder cancels out, so isoX = 2 * (x - y) and isoY = x + y; (24, 12) gives 24 and 36.
	 */
	public static void worldToScreen(int pixelX, int pixelY) {
		int snappedX = pixelX / 12 * 12;
		int snappedY = pixelY / 12 * 12;
		int localX = pixelX - snappedX;
		int localY = pixelY - snappedY;
		int screenX = (snappedX << 1) - (snappedY << 1)
			+ (localX << 1) - (localY << 1);
		snappedX = snappedX + snappedY + localX + localY;
		isoX = screenX;
		isoY = snappedX;
	}

	/**
	 * Inverts cellToScreen: cellX comes from (px + 2py) / 48 and cellY from (2py - px) / 48.
	 * Division truncates toward zero, so a negative sum moves one lower: px + 2py = -10 gives
	 * cellX -1 rather than 0. Example: iso point (24, 36) is cell (2, 1).
	 */
	public static void toCell(int px, int py) {
		int twiceY = py << 1;
		cellX = (px + twiceY) / 48;
		cellY = (px - twiceY) / -48;
		if (cellX <= 0 && px + twiceY < 0) {
			cellX += -1;
		}
		if (cellY <= 0 && -px + twiceY < 0) {
			cellY += -1;
		}
	}

	/**
	 * Iso point of a cell's top corner, 24 right and 12 down per column and 24 left and 12 down
	 * per row; equal to worldToScreen at 12 pixels per cell.
	 */
	public static void cellToScreen(int col, int row) {
		isoX = col * 24 - (row << 1) * 12;
		isoY = (col << 1) * 6 + row * 12;
	}

	public static void updateObjectCell(int index) {
		setCellCoords(objectX[index], objectY[index],
			objectZ[index]);
	}

	/**
	 * Divides by 12 and moves negative x and y one lower, so x -5 gives -1; z is only truncated.
	 */
	private static void setCellCoords(int x, int y, int z) {
		cellX = x / 12;
		cellY = y / 12;
		cellZ = z / 12;
		if (x < 0) {
			--cellX;
		}
		if (y < 0) {
			--cellY;
		}
	}

	public static void cellToPixel(int x, int y, int z) {
		pixelX = x * 12;
		pixelY = y * 12;
		pixelZ = z * 12;
	}

	/**
	 * Object position as drawObjects places it, with camera, bias and footprint shift but without
	 * the mirror or flip nudge.
	 */
	public static void computeObjectScreenPos(int objectIndex) {
		worldToScreen(objectX[objectIndex], objectY[objectIndex]);
		int x = isoX + objectBiasX[objectIndex] + cameraX;
		int y = isoY + objectBiasY[objectIndex] + cameraY
			- objectZ[objectIndex];
		int ox = objectFootprintX[objectIndex] + TILE_ID_OFFSET;
		int oy = objectFootprintY[objectIndex] + TILE_ID_OFFSET;
		x += ox - oy;
		y += (ox >> 1) + (oy >> 1);
		if ((ox & 1) > 0) {
			++y;
		}
		isoX = x;
		isoY = y;
	}

	/**
	 * Stores the tile; a tile with flag bit 4 then fills the slots above it, up to its height,
	 * with id 254 while they are free. Example: height 3 at z 1 fills z 2 and 3, stopping at the
	 * first occupied slot or the top layer.
	 */
	private static void writeCell(int tileId, int x, int y, int z) {
		int cellIdx = cellIndex(x, y, z);
		cellData[cellIdx] = (byte) (tileId - TILE_ID_OFFSET);
		byte flags;
		if (((flags = tileFlags[tileId]) & 16) == 0) {
			return;
		}
		fillRunIfFree(x, y, z + 1, (flags & 7) - 1, 254);
	}

	private static void fillRun(int x, int y, int z,
		int len, int tileId) {
		// Writes len slots upward from z in one column, overwriting, capped at the top layer; len
		// 0 or less writes nothing.
		int cellIdx = cellIndex(x, y, z);
		int max = layerCount - z;
		if (len <= max) {
			max = len;
		}
		for (int i = cellIdx; i < cellIdx + max; i++) {
			cellData[i] = (byte) (tileId - TILE_ID_OFFSET);
		}
	}

	private static void fillRunIfFree(int x, int y, int z,
		int len, int tileId) {
		// Stops at the first slot holding a real tile, below id 253, so real tiles are never
		// covered.
		int cellIdx = cellIndex(x, y, z);
		int max = layerCount - z;
		if (len <= max) {
			max = len;
		}
		for (int i = cellIdx; i < cellIdx + max; i++) {
			if (cellData[i] >= 125) {
				cellData[i] = (byte) (tileId - TILE_ID_OFFSET);
			} else {
				return;
			}
		}
	}

	private static boolean isInBounds(int x, int y, int z) {
		return x < 0 || y < 0 || z < 0 || x >= mapCols
			|| y >= mapRows || z >= layerCount ? false : true;
	}

	/**
	 * Turns a tile placed at cell (x, y, z) into an object in the first free slot. The position
	 * centres the footprint in the cell, e.g. footprint 12 at x 3 gives 3 * 12 + 6 - 6 = 36. Tile
	 * flag bits 6 and 7 become state bits 0 and 1, which drawObjects turns into SPRITE_MIRROR_FLAG and
	 * SPRITE_FLIP_FLAG.
	 */
	public static int addObject(int tileId, int x, int y, int z) {
		// With all 30 slots taken the slot is -1 and the first array store throws
		// ArrayIndexOutOfBoundsException; during loading readChunk catches it and returns false.
		int slot = findFreeObjectSlot();
		objectSprite[slot] = tileSpriteIds[tileId];
		objectSpriteSet[slot] = tileSpriteSet[tileId];
		objectFootprintX[slot] = tileBoundsX[tileId];
		objectFootprintY[slot] = tileBoundsY[tileId];
		objectBiasX[slot] = tileOffsetX[tileId];
		objectBiasY[slot] = tileOffsetY[tileId];
		objectVariant[slot] = 0;
		objectSubFrame[slot] = 0;
		objectZ[slot] = (short) (z * 12);
		objectDepthKey[slot] = 0;
		objectX[slot] = (short) (x * 12 + 6 - (tileBoundsX[tileId]
			+ TILE_ID_OFFSET >> 1));
		objectY[slot] = (short) (y * 12 + 6 - (tileBoundsY[tileId]
			+ TILE_ID_OFFSET >> 1));
		byte flags = tileFlags[tileId];
		objectState[slot] = (byte) (STATE_IN_USE | flags >> 6 & 3);
		objectSize[slot] = (byte) (flags & 7);
		// A blocking object fills its own slots with 254 for its full height, replacing what is
		// there.
		if ((flags & 16) > 0) {
			fillRun(x, y, z, objectSize[slot], 254);
		}
		return slot;
	}

	private static int findFreeObjectSlot() {
		for (int i = 0; i < MAX_OBJECTS; i++) {
			if ((objectState[i] & STATE_IN_USE) == 0) {
				return i;
			}
		}
		return -1;
	}

	private static void moveObject(int objectIndex, int dx,
		int dy, int dz) {
		objectX[objectIndex] += dx;
		objectY[objectIndex] += dy;
		objectZ[objectIndex] += dz;
	}

	/**
	 * Direction 0 is -y, 1 is -x, 2 is +y, 3 is +x, 4 is +z, and any other value is -z. Positions
	 * are shorts, so moving past 32767 wraps.
	 */
	public static void moveObjectInDirection(int objectIndex,
		int direction, int amount) {
		if (direction == 0) {
			moveObject(objectIndex, 0, -amount, 0);
		} else if (direction == 2) {
			moveObject(objectIndex, 0, amount, 0);
		} else if (direction == 3) {
			moveObject(objectIndex, amount, 0, 0);
		} else if (direction == 1) {
			moveObject(objectIndex, -amount, 0, 0);
		} else if (direction == 4) {
			moveObject(objectIndex, 0, 0, amount);
		} else {
			moveObject(objectIndex, 0, 0, -amount);
		}
	}

	public static int cellIndex(int x, int y, int z) {
		return y * rowStride + x * layerCount + z;
	}

	/**
	 * Inverse of cellIndex. Example with 16 columns and 4 layers: index 1234 gives x 4, y 19, z 2.
	 */
	public static void indexToCell(int index) {
		int remaining = index;
		cellX = (remaining /= layerCount) % mapCols;
		cellZ = index % layerCount;
		cellY = remaining / mapCols;
	}

	/**
	 * Undoes the 128 offset; outside the map it returns 253, the free-column id.
	 */
	public static int getTile(int x, int y, int z) {
		return x < 0 || y < 0 || z < 0 || x >= mapCols
			|| y >= mapRows || z >= layerCount ? 253
			: cellData[cellIndex(x, y, z)] + TILE_ID_OFFSET;
	}

	/**
	 * Sets the anchor to the object's iso point with bias and height but without the footprint
	 * shift, so the next draw centres it.
	 */
	public static void centerOnObject(int objectIndex) {
		worldToScreen(objectX[objectIndex], objectY[objectIndex]);
		anchorX = isoX + objectBiasX[objectIndex];
		anchorY = isoY + objectBiasY[objectIndex]
			- objectZ[objectIndex];
	}

	public static void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public static void setShowCursor(boolean visible) {
		showCursor = visible;
	}

	/**
	 * Copies the first three entries, so later changes to the caller's array have no effect.
	 */
	public static void setCursorColor(int[] color) {
		cursorColor[0] = color[0];
		cursorColor[1] = color[1];
		cursorColor[2] = color[2];
	}

	/**
	 * Walks length-prefixed chunks from offset and deletes the first one for sectorId by shifting
	 * everything after it left over it, length bytes included. The array keeps its size, so its
	 * last bytes are left duplicated.
	 */
	private static void removeChunk(int sectorId, byte[] data, int offset) {
		int chunkLen;
		for (int pos = offset; (chunkLen = (data[pos] & 255) << 8
			| data[pos + 1] & 255) != 0; pos += chunkLen) {
			// pos now points at the id byte, which the length counts, so pos + chunkLen is the
			// next chunk.
			if (data[pos += 2] + TILE_ID_OFFSET != sectorId) {
				continue;
			}
			int next = pos + chunkLen;
			System.arraycopy(data, next, data, pos - 2, data.length
				- next);
			break;
		}
	}

	/**
	 * Writes the current map at offset as a sector chunk in the format readChunk reads, followed
	 * by a zero length, and returns its size with its two length bytes. A chunk for the same
	 * sector found from offset on is removed first.
	 */
	public static int encodeSector(int sectorIndex, byte[] buffer, int offset) {
		int pos = offset;
		int chunkLen;
		// After a removal the loop reads the same position again, which now holds the following
		// chunk.
		while ((chunkLen = (buffer[pos] & 255) << 8
			| buffer[pos + 1] & 255) != 0) {
			if (buffer[pos += 2] + TILE_ID_OFFSET != sectorIndex) {
				pos += chunkLen;
			} else {
				pos -= 2;
				removeChunk(sectorIndex, buffer, pos);
			}
		}
		int blockRows = mapRows >> 3;
		int blockCols = mapCols >> 3;
		// Layers are written in whole groups of 4.
		int blockLayers = layerCount >> 2;
		pos = offset + 2;
		buffer[pos++] = (byte) (sectorIndex - TILE_ID_OFFSET);
		buffer[pos++] = (byte) (blockRows << 4 | blockCols);
		buffer[pos++] = (byte) (layerCount << 1);
		// Byte steps in cellData for 8 columns, 8 map rows and one map row; with 16 columns and 4
		// layers they are 32, 512 and 64.
		int blockColStep = layerCount << 3;
		int blockRowStep = blockCols * (layerCount << 6);
		int mapRowStep = blockCols * blockColStep;
		int rowBase = 0;
		for (int blockRow = 0; blockRow < blockRows; blockRow++) {
			int colBase = rowBase;
			for (int blockCol = 0; blockCol < blockCols; blockCol++) {
				int cellBase = colBase;
				for (int blockLayer = 0; blockLayer < blockLayers; blockLayer++) {
					// First pass counts, per tile id, the slots in this 8 by 8 by 4 block holding
					// a real tile, below id 253.
					for (int k = 0; k < 256; k++) {
						tileCounts[k] = 0;
					}
					int cellPos = cellBase;
					// rowInBlock steps by a full map row and colInBlock by one column, so rowInBlock is
					// the y coordinate, matching readBlock's bits 3-5.
					for (int rowInBlock = 0; rowInBlock < 8; rowInBlock++) {
						int rowPos = cellPos;
						for (int colInBlock = 0; colInBlock < 8; colInBlock++) {
							int tileVal;
							for (int dz = 0; dz < 4; dz++) {
								if ((tileVal = cellData[rowPos
									+ dz] + TILE_ID_OFFSET) < 253) {
									tileCounts[tileVal]++;
								}
							}
							rowPos += layerCount;
						}
						cellPos += mapRowStep;
					}
					// Each block holds a count of distinct ids, then per id in ascending order its
					// id byte, entry count and entries. One id in 5 slots takes 1 + 1 + 1 + 5 = 8
					// bytes; an empty block takes 1.
					int distinct = 0;
					for (int k = 0; k < 256; k++) {
						if (tileCounts[k] > 0) {
							distinct++;
						}
					}
					buffer[pos++] = (byte) (distinct - TILE_ID_OFFSET);
					if (distinct > 0) {
						// counts become write positions for each tile's entries
						for (int k = 0; k < 256; k++) {
							if (tileCounts[k] > 0) {
								buffer[pos++] = (byte) (k - TILE_ID_OFFSET);
								buffer[pos] = (byte) (tileCounts[k] - TILE_ID_OFFSET);
								pos += tileCounts[k] + 1;
								// Once pos has skipped the reserved entries, pos minus the count
								// is where this id's entries start.
								tileCounts[k] = (short) (pos - tileCounts[k]);
							}
						}
					}
					int fillPos = cellBase;
					for (int rowInBlock = 0; rowInBlock < 8; rowInBlock++) {
						int rowPos = fillPos;
						for (int colInBlock = 0; colInBlock < 8; colInBlock++) {
							int tileVal;
							for (int dz = 0; dz < 4; dz++) {
								if ((tileVal = cellData[rowPos
									+ dz] + TILE_ID_OFFSET) < 253) {
									// Second pass fills each id's reserved space in the same scan
									// order, advancing its write position.
									buffer[tileCounts[tileVal]++] = (byte) (dz << 6
											| rowInBlock << 3 | colInBlock);
								}
							}
							rowPos += layerCount;
						}
						fillPos += mapRowStep;
					}
					// Next group of 4 layers in the same block.
					cellBase += 4;
				}
				colBase += blockColStep;
			}
			rowBase += blockRowStep;
		}
		// The length is big-endian, the order readShort uses, and counts the bytes after it, as
		// readChunk and removeChunk skip them; the two zero bytes after the chunk end the list.
		int totalLen = pos - offset;
		buffer[offset] = (byte) (totalLen - 2 >> 8);
		buffer[offset + 1] = (byte) (totalLen - 2 & 255);
		buffer[pos] = 0;
		buffer[pos + 1] = 0;
		return totalLen;
	}

	/**
	 * Reads a chunk list like the one encodeSector writes, starting at offset; unlike loadSector
	 * there is no tile table to skip. Returns false for an absent sector or a read error.
	 */
	public static boolean loadChunkFromBytes(int sectorId, byte[] data,
		int offset) {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(
				new ByteArrayInputStream(data))).skip(offset);
			boolean loaded = readChunk(sectorId, stream);
			stream.close();
			return loaded;
		} catch (Exception e) {
			return false;
		}
	}
}
