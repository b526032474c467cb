package PribeNex;

/** Gets the outcome of one HttpRequest; called on the RequestWorker thread. */
interface ResponseHandler {
    /**
     * Called on the worker thread, so a slow handler delays every later request.
     */
    void onResponse(HttpRequest response);

    void onError(HttpRequest response);
}
