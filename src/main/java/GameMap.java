import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map of 16-pixel cells, filled by GameData.loadMap. The cells in view are drawn into an
 * off-screen buffer one cell larger than the screen, which is redrawn only when the camera
 * crosses a cell edge.
 */
public final class GameMap {
    private static GameMap instance;
    /** Map size in pixels. */
    public int width;
    public int height;
    public int columns;
    public int rows;
    /** Tile image index per cell, row by row; -1 draws nothing. */
    public byte[] cells;
    /** Walk code per cell as Mover reads it: -2 and 0 solid, 1-8 blocked at named edges, 9-17 exits. */
    public byte[] codes;
    /** Tile sheet: 16x16 tiles side by side, tile i at x = 16 * i. */
    public Image tiles;
    private Image buffer;
    public Graphics bufferGraphics;
    public int bufferWidth = 256;
    public int bufferHeight = 336;
    /** First column and row held in the buffer. */
    private int bufferColumn;
    private int bufferRow;
    private int viewX;
    private int viewY;

    private GameMap() {
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    public static GameMap getInstance() {
        if (instance == null) {
            instance = new GameMap();
        }
        return instance;
    }

    public final void loadTiles() {
        this.tiles = RandomUtil.loadImage("/u/tile");
    }

    /**
     * Cells outside the map read as -2, so they are solid.
     */
    public final byte getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= this.columns || row >= this.rows) {
            return -2;
        }
        return this.codes[row * this.columns + col];
    }

    public final void setView(int camX, int camY) {
        this.viewX = camX;
        this.viewY = camY;
        if (camX >> 4 != this.bufferColumn || camY >> 4 != this.bufferRow) {
            this.redrawBuffer(camX, camY);
        }
    }

    /**
     * Draws every cell the buffer holds for a camera at camX, camY. Cells without a tile are
     * filled black.
     */
    public final void redrawBuffer(int camX, int camY) {
        this.bufferColumn = camX >> 4;
        this.bufferRow = camY >> 4;
        for (int row = 0; row < this.bufferHeight >> 4; row++) {
            for (int col = 0; col < this.bufferWidth >> 4; col++) {
                int c = this.bufferColumn + col;
                int r = this.bufferRow + row;
                int tile = c < 0 || r < 0 || c >= this.columns || r >= this.rows ? -1 : this.cells[r * this.columns + c];
                if (tile < 0) {
                    Painter.fillRect(this.bufferGraphics, 0, col << 4, row << 4, 16, 16);
                } else {
                    Painter.drawClippedImage(this.bufferGraphics, this.tiles, tile << 4, 0, 16, 16, 0, col << 4, row << 4);
                }
            }
        }
    }

    /**
     * Draws the buffer so that the camera position set by setView lands at x, y.
     */
    public final void draw(Graphics g, int x, int y) {
        g.drawImage(this.buffer, x - this.viewX + (this.bufferColumn << 4), y - this.viewY + (this.bufferRow << 4), Graphics.TOP | Graphics.LEFT);
    }
}
