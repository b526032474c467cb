// animation cursor over ResourceTable.spriteAnims: sheet, animation, frame, draw offset, flip
public class BattleSprite {
    // activeFlag: -1 free/finished, 0 set up and waiting, 1 playing
    public byte spriteId, action, frame, flipFlag, activeFlag = -1;
    public int offsetX, offsetY;
    private short tick;

    public final void init(int sheet, int anim, int x, int y, int flip) {
        spriteId = (byte) sheet;
        action = (byte) anim;
        offsetX = x;
        offsetY = y;
        flipFlag = (byte) flip;
        frame = 0;
        tick = 0;
        activeFlag = 0;
    }

    // one tick; true once the last frame has run its time
    private boolean step() {
        short[][] a = ResourceTable.spriteAnims[spriteId][action];
        // a[frame][1] is the frame's time in ticks; a time of 0 or 1 still moves on every tick.
        if (++tick < a[frame][1]) return false;
        tick = 0;
        if (frame < a.length - 1) {
            frame++;
            return false;
        }
        return true;
    }

    // looping animation (cursors, markers)
    public final void advanceFrame() {
        if (step()) frame = 0;
    }

    // one-shot animation: holds the last frame and frees the slot at the end
    public final void advance() {
        if (step()) activeFlag = -1;
    }

    public final boolean isDone() {
        return activeFlag == -1;
    }

    // skip to the end
    public final void update() {
        // The last frame stays showing, the same frame advance() stops on.
        frame = (byte) (ResourceTable.spriteAnims[spriteId][action].length - 1);
        activeFlag = -1;
    }
}
