/*
 * Stand-in for the remote log server that 002_client's RemoteSaveSendLog and RemoteSavePushLog
 * post to (a server of the operators, not among the parts): it answers 200 to each form post and
 * keeps and prints its Data field.
 */
package com.lc.mq.stub.logserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LogServerStandIn {
    private final HttpServer server;
    private final List<String> data = new CopyOnWriteArrayList<String>();


    /**
     * Listens on 127.0.0.1 at the port, for posts to any path.
     */
    public LogServerStandIn(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = read(exchange.getRequestBody());
                for (String field : form.split("&")) {
                    if (field.startsWith("Data=")) {
                        String value = URLDecoder.decode(field.substring(5), "UTF-8");
                        data.add(value);
                        System.out.println("[log-server] " + exchange.getRequestURI().getPath() + " Data=" + value);
                    }
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
    }


    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }


    public void start() {
        this.server.start();
    }


    public void stop() {
        this.server.stop(0);
    }


    /**
     * The Data fields received so far, in order.
     */
    public List<String> getData() {
        return data;
    }


    /**
     * Args: the port (8090 unless given).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new LogServerStandIn(port).start();
        System.out.println("The stand-in log server listens on 127.0.0.1:" + port);
    }
}
