package PribeNex;

/** A request for HttpCommunicator; a fresh one carries the answer back to the handler. */
final class HttpRequest {
    String url;
    private String method;
    /**
     * The caller's array is kept as given, so it must not change after the request is queued.
     */
    private final byte postData[];
    private final ResponseHandler handler;
    /** bytes of the answer read so far */
    int received;
    int errorCode;
    private byte data[];
    private String errorMessage;
    private String errorDetail;

    /** POST when postData is non-null, else GET */
    HttpRequest(String url, byte postData[], ResponseHandler handler) {
        this.url = url;
        this.postData = postData;
        this.handler = handler;
        // Any non-null body makes a POST, even an empty one; setMethod can still change it
        // afterwards.
        method = postData == null ? "GET" : "POST";
    }

    String getMethod() {
        return method;
    }

    void setMethod(String method) {
        this.method = method;
    }

    byte[] getPostData() {
        return postData;
    }

    ResponseHandler getHandler() {
        return handler;
    }

    byte[] getData() {
        return data;
    }

    void setData(byte data[]) {
        this.data = data;
    }

    void setErrorMessage(String s) {
        errorMessage = s;
    }

    String getErrorDetail() {
        return errorDetail;
    }

    void setErrorDetail(String s) {
        errorDetail = s;
    }
}
