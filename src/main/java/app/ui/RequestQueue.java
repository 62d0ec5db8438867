/*
 * Holds outgoing HTTP requests in a bounded list guarded by one lock object, starts a
 * DispatchWorker thread, and runs a single request end to end in executeRequest. enqueue adds
 * under the lock and wakes waiters; stop and cancel empty the list under the same lock, and cancel
 * also flags the worker so a request in progress gives up. executeRequest opens the connection
 * directly or through a WAP gateway, tries once more over the other route on failure, follows
 * redirects, reads the body with a size limit and reports to the request's callback. The static
 * useGateway keeps the route that worked for later requests.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class RequestQueue {
    private DispatchWorker worker;
    private volatile boolean running = false;
    /**
     * Shared by all instances. executeRequest reads it as the first route to try and writes it
     * back after a request that did not fail.
     */
    public static boolean useGateway;
    // the operator's CMWAP gateway, unless a run sets -Dmbox.gateway
    public static String gatewayUrl = System.getProperty("mbox.gateway") != null ? System.getProperty("mbox.gateway") : "http://10.0.0.172:80";
    private Vector pending;
    private final int capacity;
    private MboxApp app;
    /**
     * The empty array serves only as a monitor; enqueue, stop and cancel synchronize and notify on
     * it.
     */
    private int[] lock = new int[0];

    /**
     * The capacity is fixed at 20 pending requests.
     */
    public RequestQueue(MboxApp app, int size) {
        this.capacity = 20;
        this.pending = new Vector(20);
        this.app = app;
    }

    public final void enqueue(HttpRequest request) {
        synchronized (this.lock) {
            // When 20 requests are already pending the new one is dropped, and no error reaches
            // the caller.
            if (this.pending.size() < this.capacity) {
                this.pending.addElement(request);
                this.lock.notifyAll();
            }

        }
    }

    public final void start() {
        // Calling start while running does nothing; after stop a new worker thread is created.
        if (!this.running) {
            this.running = true;
            this.worker = new DispatchWorker(this);
            this.worker.setPriority(Thread.NORM_PRIORITY);
            this.worker.start();
        }
    }

    /**
     * A body read in progress in executeRequest stops at its next chunk, because that loop checks
     * running.
     */
    public final void stop() {
        this.running = false;
        synchronized (this.lock) {
            this.pending.removeAllElements();
            this.lock.notifyAll();
        }
    }

    /**
     * Needs a prior start, since worker is dereferenced. Once cancelled is set, executeRequest
     * returns without a callback after the response code arrives, and a body read stops at its
     * next chunk.
     */
    public final void cancel() {
        synchronized (this.lock) {
            this.pending.removeAllElements();
            this.lock.notifyAll();
        }

        this.worker.cancelled = true;
    }

    /**
     * These static accessors give package code the running flag, lock and pending list.
     */
    static boolean isRunning(RequestQueue queue) {
        return queue.running;
    }

    static int[] getLock(RequestQueue queue) {
        return queue.lock;
    }

    static Vector getPending(RequestQueue queue) {
        return queue.pending;
    }

    /**
     * Runs on the calling thread. A fresh HttpRequest carries either the body or an error message
     * to the callback. The loop repeats once per retry or redirect. It exits by break after a
     * final answer, by return on cancel, or by an exception handled in the catches below.
     */
    static void executeRequest(RequestQueue queue, HttpRequest request, DispatchWorker worker, boolean unused) {
        HttpRequest response = new HttpRequest(null, null, null);
        Callback callback = request.getCallback();
        HttpConnection connection = null;
        DataInputStream input = null;
        OutputStream output = null;
        ByteArrayOutputStream received = null;
        int failed = 0;
        // Starts with the last route that worked; a retry flips only this local copy.
        boolean viaGateway = useGateway;
        boolean retried = false;

        try {
            try {
                int redirects = 0;
                while (true) {
                    String url = request.getUrl();
                    HttpConnection opened;
                    if (viaGateway) {
                        // go through the WAP gateway and pass the real host in a header
                        int hostStart = "http://".length();
                        String host;
                        String path;
                        int pathStart;
                        if ((pathStart = url.indexOf('/', hostStart)) < 0) {
                            host = url.substring(hostStart);
                            path = "";
                        } else {
                            host = url.substring(hostStart, pathStart);
                            path = url.substring(pathStart);
                        }

                        opened = (HttpConnection)Connector.open(gatewayUrl + path);
                        opened.setRequestProperty("X-Online-Host", host);
                    } else {
                        opened = (HttpConnection)Connector.open(url);
                    }

                    opened.setRequestMethod(request.getMethod());
                    opened.setRequestProperty("Q-UA", queue.app.getVersionString());
                    opened.setRequestProperty("screen", queue.app.getScreenSizeKey());
                    opened.setRequestProperty("bigchar", queue.app.getLargeFontKey());
                    opened.setRequestProperty("midchar", queue.app.getMediumFontKey());
                    opened.setRequestProperty("smlchar", queue.app.getSmallFontKey());
                    connection = opened;
                    if (request.getMethod().equals("POST")) {
                        byte[] body = request.getBody();
                        // Content-Length is set to the body's byte count before the output stream
                        // is opened and written.
                        connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                        output = ((OutputConnection)connection).openOutputStream();
                        output.write(body);
                    }

                    int responseCode;
                    try {
                        // Waits 3 seconds when 'wtk' appears in the version string after its first
                        // character; indexOf > 0 ignores a match at position 0.
                        if (queue.app.getVersionString().indexOf("wtk") > 0) {
                            Thread.sleep(3000L);
                        }

                        responseCode = connection.getResponseCode();
                        // A cancel seen here returns with no callback at all; the finally block
                        // still closes the streams and connection.
                        if (worker.cancelled) {
                            return;
                        }
                    } catch (Throwable e) {
                        // Only getResponseCode and the sleep get this second try. A failure in
                        // Connector.open or while writing the body goes straight to the outer
                        // catches. A redirect also sets retried, so after any redirect a failure
                        // is not tried again.
                        if (retried) {
                            throw e;
                        }

                        // first failure: switch between direct and gateway access and try once more
                        viaGateway = !viaGateway;
                        retried = true;

                        try {
                            if (output != null) {
                                output.close();
                            }

                            // Errors while closing are ignored so the second attempt still
                            // happens.
                            connection.close();
                            Thread.sleep(80L);
                        } catch (Throwable ignored) {
                        }
                        continue;
                    }

                    // Follows 301 and 302 while fewer than 16 redirects have been taken; a 17th
                    // redirect response falls through to the error branch below.
                    if ((responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) && redirects < 16) {
                        String location;
                        if ((location = connection.getHeaderField("Location")) == null) {
                            // This IOException reaches the IOException catch and is reported with
                            // its message unless the worker was cancelled.
                            throw new IOException("Redirect failed!");
                        }

                        try {
                            if (output != null) {
                                output.close();
                            }

                            connection.close();
                            Thread.sleep(80L);
                        } catch (Throwable ignored) {
                        }

                        // The caller's request object is changed in place: it keeps the new URL
                        // and becomes a GET, so a POST body is not sent again.
                        request.setUrl(location);
                        request.setMethod("GET");
                        retried = true;
                        redirects++;
                    } else if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
                        failed = 1;
                        new StringBuffer(String.valueOf(responseCode)).append(" ").append(connection.getResponseMessage()).toString();
                        response.setErrorMessage("网络连接遇到未知错误, 请稍后再试!");
                        break;
                    } else {
                        input = ((InputConnection)connection).openDataInputStream();
                        boolean tooLarge = false;
                        received = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int read;
                        // Reads in 1024-byte chunks until read returns -1 or 0. bytesRead lives on
                        // the request and counts every chunk read.
                        while ((read = input.read(chunk)) > 0) {
                            request.bytesRead += read;
                            // Unless isAborted() is true, reading stops once the total reaches
                            // 409600 bytes; with full 1024-byte chunks that is the 400th read, and
                            // that chunk is not kept. The request then fails without an error
                            // message set here.
                            if (!request.isAborted() && request.bytesRead >= 409600L) {
                                tooLarge = true;
                                break;
                            }

                            // stop() or cancel() during the read ends it with an IOException,
                            // handled below.
                            if (!queue.running || worker.cancelled) {
                                throw new IOException("HttpCommunicator closed or msg caceled!");
                            }

                            received.write(chunk, 0, read);
                        }

                        received.flush();
                        byte[] content = received.toByteArray();
                        if (tooLarge) {
                            failed = 1;
                        } else {
                            response.setBody(content);
                        }
                        break;
                    }
                }
            } catch (IllegalArgumentException e) {
                failed = 1;
                response.setErrorMessage("网络连接遇到非法错误, 请检查您的网络设置再试!");
            } catch (ConnectionNotFoundException e) {
                failed = 1;
                response.setErrorMessage("无法找到指定网络连接, 请稍后再试!");
            } catch (IOException e) {
                // After a cancel this exception does not mark a failure, so the success path below
                // runs but skips onSuccess; a stop without cancel is reported as an error.
                if (!worker.cancelled) {
                    failed = 1;
                    response.setErrorMessage("连接超时,请重试.");
                }
            } catch (SecurityException e) {
                failed = 1;
                response.setErrorMessage("连接错误,请重试.");
            } catch (Throwable e) {
                failed = 1;
                response.setErrorMessage("网关连接遇到未知错误, 请确认后再试!");
            }
        } finally {
            // Each resource is closed in its own try so one failing close does not keep the others
            // open.
            if (received != null) {
                try {
                    received.close();
                } catch (IOException ignored) {
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {
                }
            }

        }

        if (failed != 0) {
            try {
                // Exceptions from the callback are printed and not passed on to the caller.
                callback.onError(response);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else {
            // Stores the route that worked, including one reached by the second attempt, as the
            // starting route for later requests.
            if (RequestQueue.useGateway != viaGateway) {
                RequestQueue.useGateway = viaGateway;
            }

            try {
                if (!worker.cancelled) {
                    callback.onSuccess(response);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }
}
