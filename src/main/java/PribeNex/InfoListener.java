package PribeNex;

/** Told by PribeNex when a request it queued has been answered. */
public interface InfoListener {
    /**
     * @param type 1 upload done, 2 own info, 3 opponent info, 4 player list;
     *             PribeNex.getServerRespone() already holds the answer's status.
     */
    void notifyInfo(int type);
}
