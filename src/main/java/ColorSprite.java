/*
 * Turns a centre point, a diameter and two colours into one round sprite for a render layer;
 * render fills the disc before outlining it, and copy duplicates all five fields so the layer
 * keeps its own copy.
 */
import javax.microedition.lcdui.Graphics;

// A disc of diameter length centred on (left, top) in the base colour, its rim in the shade colour.
public final class ColorSprite extends RenderItem {

    public int left;
    public int top;
    public int length;
    public int baseColor;
    public int shadeColor;

    public final void setBaseColor(int r, int g, int b) {
        this.baseColor = (r << 16) | (g << 8) | b;
    }

    public final void setShadeColor(int r, int g, int b) {
        this.shadeColor = (r << 16) | (g << 8) | b;
    }

    public final void render(Graphics graphics, GameCanvas canvas) {
        // Integer halving moves the corner up and left; with length 9 the corner is 4 pixels
        // before the centre on each axis.
        int x = this.left - this.length / 2;
        int y = this.top - this.length / 2;
        graphics.setColor(this.baseColor);
        graphics.fillArc(x, y, this.length, this.length, 0, 360);
        // The outline is drawn after the fill so the rim stays visible on top of it.
        graphics.setColor(this.shadeColor);
        graphics.drawArc(x, y, this.length, this.length, 0, 360);
    }

    public final RenderItem copy() {
        ColorSprite copy = new ColorSprite();
        copy.left = this.left;
        copy.top = this.top;
        copy.length = this.length;
        copy.baseColor = this.baseColor;
        copy.shadeColor = this.shadeColor;
        return copy;
    }
}
