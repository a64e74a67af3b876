// A run of tile frames: length frames from start, each held for step updates.
public final class Animation {

    public int start;
    public int length;
    public int step;

    /**
     * Frames run from start to start + length - 1. For example, init(50, 3, 2) shows 50, 50, 51,
     * 51, 52, 52.
     */
    public final void init(int start, int length, int step) {
        this.start = start;
        this.length = length;
        this.step = step;
    }
}
