package app.ui;

final class DispatchWorker extends Thread {

    private RequestQueue dispatcher;
    volatile boolean running;

    DispatchWorker(RequestQueue parent) {
        this.dispatcher = parent;
        this.running = false;
    }

    @Override
    public final void run() {
        outer:
        while (RequestQueue.isRunning(dispatcher)) {
            HttpRequest req;
            synchronized (RequestQueue.getLock(dispatcher)) {
                while (true) {
                    if (RequestQueue.getPending(dispatcher).size() != 0) {
                        req = (HttpRequest) RequestQueue.getPending(dispatcher).firstElement();
                        if (getPriority() == 5) {
                            if (req.getRetryCount() == 1) {
                                try {
                                    RequestQueue.getLock(dispatcher).wait(400L);
                                } catch (InterruptedException e) {
                                }
                                continue outer;
                            }
                        }
                        RequestQueue.getPending(dispatcher).removeElement(req);
                        break;
                    }
                    try {
                        RequestQueue.getLock(dispatcher).wait();
                    } catch (InterruptedException e) {
                    }
                    if (!RequestQueue.isRunning(dispatcher)) {
                        return;
                    }
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            this.running = false;
            RequestQueue.executeRequest(dispatcher, req, this, false);
        }
    }
}
