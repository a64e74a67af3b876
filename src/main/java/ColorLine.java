/*
 * A coloured line for a render layer: render sets the packed colour and draws from (x1, y1) to
 * (x2, y2), and copy gives the layer its own instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorLine extends RenderItem {

    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int color;

    public final void setColor(int r, int g, int b) {
        // Packs channels as 0xRRGGBB, each expected in 0 to 255; r 255, g 128, b 0 gives 0xFF8000.
        this.color = (r << 16) | (g << 8) | b;
    }

    public final void render(Graphics graphics, GameCanvas canvas) {
        graphics.setColor(this.color);
        graphics.drawLine(this.x1, this.y1, this.x2, this.y2);
    }

    public final RenderItem copy() {
        ColorLine copy = new ColorLine();
        copy.x1 = this.x1;
        copy.y1 = this.y1;
        copy.x2 = this.x2;
        copy.y2 = this.y2;
        copy.color = this.color;
        return copy;
    }
}
