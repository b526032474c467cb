package PribeNex;

/** The opponent of the challenge the user started in the forum (BBS). */
public final class OppUserInfo extends PlayerInfo {
}
