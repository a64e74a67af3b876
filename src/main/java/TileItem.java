import javax.microedition.lcdui.Graphics;

public final class TileItem extends RenderItem {

    public int left;
    public int top;
    public int frame;
    public int mode = 1;
    public int scale = 1;

    /**
     * Mode 1 draws from the 16-pixel tile sheet and mode 2 from the 32-pixel sheet. Any other mode
     * draws nothing. The clip limits drawing to one tile, and the sheet is offset so that the
     * frame's column and row land on it.
     */
    public final void render(Graphics graphics, GameCanvas lt) {
        int opts = this.left;
        int n = this.mode == 1 ? GameCanvas.tileSize : GameCanvas.doubleTileSize;
        if (this.mode == 1) {
            int tilesPerRow = lt.tileSet16.getWidth() / GameCanvas.tileSize;
            int tileCol = this.frame % tilesPerRow;
            int tileRow = this.frame / tilesPerRow;
            graphics.setClip(opts, this.top, n, GameCanvas.tileSize);
            opts = this.left - tileCol * GameCanvas.tileSize;
            n = this.top - tileRow * GameCanvas.tileSize;
            graphics.drawImage(lt.tileSet16, opts, n, 20);
        } else if (this.mode == 2) {
            int tilesPerRow = lt.tileSet32.getWidth() / GameCanvas.doubleTileSize;
            int tileCol = this.frame % tilesPerRow;
            int tileRow = this.frame / tilesPerRow;
            graphics.setClip(opts, this.top, n, GameCanvas.doubleTileSize);
            graphics.drawImage(lt.tileSet32, this.left - tileCol * GameCanvas.doubleTileSize,
                    this.top - tileRow * GameCanvas.doubleTileSize, 20);
        }
    }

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
