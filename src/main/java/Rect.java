/*
 * A filled rectangle for a render layer: set turns two corners into an origin and a size and packs
 * the colour, render fills it, and copy duplicates the fields.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect extends RenderItem {

    public int x;
    public int y;
    public int width;
    public int height;
    public int color;

    // The rectangle spans (x1, y1) to (x2, y2), filled with the colour r, g, b.
    public final void set(int x1, int y1, int x2, int y2, int r, int g, int b) {
        this.x = x1;
        this.y = y1;
        // Sizes are corner differences, so (10, 20) to (30, 25) fills 20 by 5 pixels and the
        // second corner lies just outside.
        this.width = x2 - x1;
        this.height = y2 - y1;
        this.color = (r << 16) | (g << 8) | b;
    }

    public final void render(Graphics graphics, GameCanvas canvas) {
        graphics.setColor(this.color);
        graphics.fillRect(this.x, this.y, this.width, this.height);
    }

    public final RenderItem copy() {
        Rect copy = new Rect();
        copy.x = this.x;
        copy.y = this.y;
        copy.width = this.width;
        copy.height = this.height;
        copy.color = this.color;
        return copy;
    }
}
