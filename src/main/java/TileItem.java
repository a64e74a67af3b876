/*
 * A render item that draws one cell of a tile sheet at left and top by clipping to the cell and
 * offsetting the whole sheet. Mode 1 uses tileSet16 with tileSize cells, mode 2 uses tileSet32
 * with doubleTileSize cells, and other modes draw nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class TileItem extends RenderItem {

    public int left;
    public int top;
    public int frame;
    public int mode = 1;
    public int scale = 1;

    public final void render(Graphics graphics, GameCanvas canvas) {
        if (this.mode == 1) {
            int tilesPerRow = canvas.tileSet16.getWidth() / GameCanvas.tileSize;
            // Frames count along rows; a 128-pixel sheet with 16-pixel tiles holds 8 per row, so
            // frame 10 is column 2, row 1, and the sheet is drawn at left - 32, top - 16.
            int tileCol = this.frame % tilesPerRow;
            int tileRow = this.frame / tilesPerRow;
            graphics.setClip(this.left, this.top, GameCanvas.tileSize, GameCanvas.tileSize);
            graphics.drawImage(canvas.tileSet16, this.left - tileCol * GameCanvas.tileSize,
                    this.top - tileRow * GameCanvas.tileSize, Graphics.TOP | Graphics.LEFT);
        } else if (this.mode == 2) {
            int tilesPerRow = canvas.tileSet32.getWidth() / GameCanvas.doubleTileSize;
            int tileCol = this.frame % tilesPerRow;
            int tileRow = this.frame / tilesPerRow;
            graphics.setClip(this.left, this.top, GameCanvas.doubleTileSize, GameCanvas.doubleTileSize);
            graphics.drawImage(canvas.tileSet32, this.left - tileCol * GameCanvas.doubleTileSize,
                    this.top - tileRow * GameCanvas.doubleTileSize, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Copies all five fields into a new item.
     */
    public final RenderItem copy() {
        TileItem copy = new TileItem();
        copy.left = this.left;
        copy.top = this.top;
        copy.frame = this.frame;
        copy.scale = this.scale;
        copy.mode = this.mode;
        return copy;
    }
}
