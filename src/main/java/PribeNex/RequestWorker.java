/*
 * Sends queued requests oldest first, sleeping on the queue lock while the queue is empty and
 * stopping once the communicator no longer runs.
 */
package PribeNex;

import java.util.Vector;

/** The one thread that sends HttpCommunicator's queued requests, in order. */
final class RequestWorker extends Thread {
    /** set by cancelAll(): the request in flight gets no answer */
    volatile boolean cancelled = false;
    private final HttpCommunicator communicator;

    RequestWorker(HttpCommunicator communicator) {
        this.communicator = communicator;
    }

    public void run() {
        while (HttpCommunicator.isRunning(communicator)) {
            HttpRequest request;
            int lock[] = HttpCommunicator.getQueueLock(communicator);
            synchronized (lock) {
                Vector queue = HttpCommunicator.getQueue(communicator);
                if (queue.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                    // After a wake-up or interrupt, loops back to recheck the running state and
                    // the queue.
                    continue;
                }
                request = (HttpRequest) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // Cleared for each request, so a cancel set during an earlier one does not drop this
            // answer.
            cancelled = false;
            // Sent after leaving the synchronized block, so the lock is not held during the
            // request.
            HttpCommunicator.processRequest(communicator, request, this, false);
        }
    }
}
