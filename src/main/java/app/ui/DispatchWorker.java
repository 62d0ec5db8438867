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
        while (dispatcher.isRunning()) {
            HttpRequest req;
            synchronized (dispatcher.getLock()) {
                while (true) {
                    if (dispatcher.getPending().size() != 0) {
                        req = (HttpRequest) dispatcher.getPending().firstElement();
                        if (getPriority() == 5) {
                            if (req.getRetryCount() == 1) {
                                try {
                                    Thread.sleep(400L);
                                } catch (InterruptedException e) {
                                }
                                continue outer;
                            }
                        }
                        dispatcher.getPending().removeElement(req);
                        break;
                    }
                    try {
                        dispatcher.getLock().wait();
                    } catch (InterruptedException e) {
                    }
                    if (!dispatcher.isRunning()) {
                        return;
                    }
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            this.running = false;
            dispatcher.executeRequest(req, this, false);
        }
    }
}
