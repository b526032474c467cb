package PribeNex;

/** The logged-in user, as the server keeps him. */
public final class UserInfo {
    /** 1: a challenge started in the forum is still pending */
    public int status;
    /** 0 unknown, 1 female, 2 male */
    public int sex;
    /**
     * Set from field 1 of the op=user record; the uid in field 0 is not kept.
     */
    public String nickName = "";
    public int score;
    public int win;
    public int lost;
}
