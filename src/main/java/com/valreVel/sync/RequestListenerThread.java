/*
 * A small blocking HTTP server. The constructor binds the port and builds one HttpService that all
 * connections share. run accepts sockets and hands each one to a daemon WorkerThread, which serves
 * requests on that connection one after another until the connection closes or the server stops.
 * Open connections are kept in a synchronized set so that shutdown can close them along with the
 * listening socket.
 */
package com.valreVel.sync;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Accepts the sync server's connections on the given port and serves each one on its own thread
 * through the handler registry. Each request gets a context of its own whose parent is the
 * server's context (with "service"), plus "RemoteAddress", the client's IP address.
 */
public class RequestListenerThread extends Thread {

    private final ServerSocket serverSocket;
    private final HttpParams params;
    private final HttpService httpService;
    private final HttpContext serverContext;
    /**
     * Connections being served: each worker adds and removes its own, and shutdown closes a
     * snapshot of them.
     */
    private final Set<HttpServerConnection> connections =
            Collections.synchronizedSet(new HashSet<HttpServerConnection>());
    /**
     * The accept loop and every worker read this without a lock, and volatile makes the false
     * written by shutdown visible to them.
     */
    private volatile boolean running = true;

    public RequestListenerThread(int port, HttpRequestHandlerRegistry registry, HttpContext context)
            throws IOException {
        super("RequestListenerThread");
        serverSocket = new ServerSocket();
        // Set before bind so a restart can rebind a port still in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        // Port 0 binds any free port, and getPort then reports the one chosen.
        serverSocket.bind(new InetSocketAddress(port));
        serverContext = context;

        params = new BasicHttpParams();
        // A read idle for 60000 ms throws, which ends that connection's worker; Nagle's algorithm
        // is off.
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "AirSync/1.0");

        // Response interceptors add the Date, the Server header (the origin name above),
        // Content-Length or chunking, and Connection headers.
        BasicHttpProcessor processor = new BasicHttpProcessor();
        processor.addInterceptor(new ResponseDate());
        processor.addInterceptor(new ResponseServer());
        processor.addInterceptor(new ResponseContent());
        processor.addInterceptor(new ResponseConnControl());

        httpService = new HttpService(processor, new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());
        httpService.setParams(params);
        httpService.setHandlerResolver(registry);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        Log.d("RequestListenerThread", "listening on port " + serverSocket.getLocalPort());
        while (running && !Thread.interrupted()) {
            try {
                // Blocks until a client connects; closing the socket in shutdown makes this throw.
                Socket socket = serverSocket.accept();
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                conn.bind(socket, params);
                // The client's IP is captured once and set on each request's context as
                // RemoteAddress.
                Thread worker = new WorkerThread(conn, socket.getInetAddress().getHostAddress());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // After shutdown the error is expected and is not logged; in both cases the loop
                // ends, so any accept failure stops the server.
                if (running) {
                    Log.e("RequestListenerThread", "accept error", e);
                }
                break;
            }
        }
    }

    /** Stops accepting, closes the listening socket and every open connection. */
    public void shutdown() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.e("RequestListenerThread", "close error", e);
        }
        // The set is copied under its own lock, which iterating a synchronized set needs, because
        // workers remove themselves concurrently.
        HttpServerConnection[] open;
        synchronized (connections) {
            open = connections.toArray(new HttpServerConnection[0]);
        }
        for (HttpServerConnection conn : open) {
            try {
                // Errors are ignored so the remaining connections still get closed.
                conn.shutdown();
            } catch (IOException ignore) {
            }
        }
    }

    private class WorkerThread extends Thread {
        private final HttpServerConnection conn;
        private final String remoteAddress;

        WorkerThread(HttpServerConnection conn, String remoteAddress) {
            super("SyncWorker");
            this.conn = conn;
            this.remoteAddress = remoteAddress;
        }

        @Override
        public void run() {
            // Registered so shutdown can close this connection from another thread.
            connections.add(conn);
            SyncService service = (SyncService) serverContext.getAttribute("service");
            try {
                while (running && conn.isOpen()) {
                    // A fresh child context per request keeps attributes from carrying over
                    // between requests, while lookups of "service" still reach the server context.
                    HttpContext context = new BasicHttpContext(serverContext);
                    context.setAttribute("RemoteAddress", remoteAddress);
                    try {
                        httpService.handleRequest(conn, context);
                    } finally {
                        // Runs even when handling throws.
                        if (service != null) service.onRequestEnd(context);
                    }
                }
            } catch (ConnectionClosedException e) {
                // client closed the connection
            } catch (IOException e) {
                Log.d("RequestListenerThread", "I/O error: " + e.getMessage());
            } catch (HttpException e) {
                Log.e("RequestListenerThread", "protocol error", e);
            } finally {
                // However the loop ends, the connection leaves the set and is shut down.
                connections.remove(conn);
                try {
                    conn.shutdown();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
