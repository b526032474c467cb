/** Loads on its own thread: mode 3 first start, 1 new game, 2 continue (then view.cursorState = 3). */
public class ProgressTask implements Runnable {
    private final BattleScreen view;
    private final byte mode;

    public ProgressTask(BattleScreen view, int mode) {
        this.view = view;
        this.mode = (byte) mode;
        // The thread starts in the constructor; the fields are assigned first, so run() sees them.
        new Thread(this).start();
    }

    public final void run() {
        if (mode == 3) {
            view.canvas.initialize();
            // First start returns without setting cursorState.
            return;
        }
        if (mode == 1) {
            view.startGame();
        } else {
            // Any mode other than 1 and 3 continues a saved game.
            view.reloadData();
        }
        view.cursorState = 3;
    }
}
