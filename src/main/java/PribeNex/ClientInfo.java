package PribeNex;

/** What every request tells the server about the handset (HTTP headers). */
final class ClientInfo {
    static String userAgent = "PribeNex/2";
    /**
     * Set by the PribeNex constructor as width + "x" + height, e.g. "240x320".
     */
    static String screenSize = "";
    static String bigCharSize = "";
    static String midCharSize = "";
    static String smallCharSize = "";
}
