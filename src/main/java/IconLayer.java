/*
 * Draws one image at an anchor point on a render layer; set turns two small indices into a
 * Graphics anchor, getWidth and render treat a missing image as nothing, and copy makes an item
 * that refers to the same Image object.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLayer extends RenderItem {

    private static final int[] HORIZONTAL = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
    private static final int[] VERTICAL = {Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM};

    public Image image;
    public int x;
    public int y;
    public int anchor;

    // h: 0 left, 1 centre, 2 right; v: 0 top, 1 centre, 2 bottom. (x, y) is that anchor point.
    public final void set(Image image, int x, int y, int h, int v) {
        this.image = image;
        this.x = x;
        this.y = y;
        // One horizontal and one vertical constant are ORed together; h 1, v 2 gives HCENTER |
        // BOTTOM, and an index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        this.anchor = HORIZONTAL[h] | VERTICAL[v];
    }

    public final int getWidth() {
        return this.image == null ? 0 : this.image.getWidth();
    }

    public final void render(Graphics graphics, GameCanvas canvas) {
        if (this.image != null) {
            graphics.drawImage(this.image, this.x, this.y, this.anchor);
        }
    }

    public final RenderItem copy() {
        IconLayer copy = new IconLayer();
        copy.image = this.image;
        copy.x = this.x;
        copy.y = this.y;
        copy.anchor = this.anchor;
        return copy;
    }
}
