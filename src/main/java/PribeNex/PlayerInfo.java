package PribeNex;

/** One row of the arena list (ranking). */
public class PlayerInfo {
    /**
     * Parsed with Long.parseLong from field 0 of an op=list or op=opp record.
     */
    public long uid;
    public String nickName = "";
    public int sex;
    public int score;
    /** "win&lost&sex" */
    public String dataKey = "";
    /** the uploaded team, hex */
    public String dataValue = "";
}
