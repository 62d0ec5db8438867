/*
 * Worker thread that takes requests off a shared queue one at a time for as long as the queue
 * reports it is running. It waits on the queue's lock until something is pending and removes the
 * head request under that lock. Outside the lock it sleeps 100 ms, clears cancelled and passes the
 * request to RequestQueue.executeRequest with itself as the worker.
 */
package app.ui;

final class DispatchWorker extends Thread {

    private RequestQueue queue;
    volatile boolean cancelled;

    DispatchWorker(RequestQueue queue) {
        this.queue = queue;
        this.cancelled = false;
    }

    @Override
    public final void run() {
        outer:
        while (RequestQueue.isRunning(queue)) {
            HttpRequest req;
            synchronized (RequestQueue.getLock(queue)) {
                while (true) {
                    if (RequestQueue.getPending(queue).size() != 0) {
                        req = (HttpRequest) RequestQueue.getPending(queue).firstElement();
                        // A normal-priority worker leaves a head request whose retry count is 1 in
                        // place. It waits up to 400 ms and restarts the outer loop, which rechecks
                        // isRunning.
                        if (getPriority() == Thread.NORM_PRIORITY) {
                            if (req.getRetryCount() == 1) {
                                try {
                                    RequestQueue.getLock(queue).wait(400L);
                                } catch (InterruptedException e) {
                                }
                                continue outer;
                            }
                        }
                        RequestQueue.getPending(queue).removeElement(req);
                        break;
                    }
                    try {
                        RequestQueue.getLock(queue).wait();
                    } catch (InterruptedException e) {
                    }
                    if (!RequestQueue.isRunning(queue)) {
                        return;
                    }
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            this.cancelled = false;
            RequestQueue.executeRequest(queue, req, this, false);
        }
    }
}
