import javax.microedition.lcdui.Graphics;

// One thing the canvas draws on a layer; Board.addLayer keeps a copy of it.
public abstract class RenderItem {

    public abstract void render(Graphics graphics, GameCanvas canvas);

    /**
     * addLayer stores what copy returns, so a caller may change and reuse the original afterwards.
     */
    public abstract RenderItem copy();
}
