package com.sigmob.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the ad service, which is not rebuilt here: a small HTTP server on a free loopback
 * port for the tests and the example. It answers an ad request (a POST) with the ad in its folder's
 * file "placement_id.json" under a fresh request_id, with no ad when there is no such file, and with
 * error_code 500 when that file is not valid JSON. A GET under /track/ is answered as a tracking
 * call; any other GET is served from the folder (video, end card). Every request is logged.
 */
public class StubAdServer implements HttpHandler {

    private final File folder;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StubAdServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * @return each request line so far, a POST followed by its body
     */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        int status = 200;
        byte[] answer = new byte[0];
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                line += " " + body;
                answer = answerAdRequest(new JSONObject(body)).toString().getBytes("UTF-8");
            } else if (!path.startsWith("/track/")) {
                File file = new File(folder, path);
                if (file.isFile()) {
                    answer = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        requests.add(line);
        System.out.println("stub ad server: " + line + " -> " + status);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answerAdRequest(JSONObject request) throws JSONException, IOException {
        JSONObject answer = new JSONObject().put("request_id", UUID.randomUUID().toString());
        File adFile = new File(folder, request.optString("placement_id") + ".json");
        if (adFile.isFile()) {
            try {
                answer.put("ad", new JSONObject(new String(Files.readAllBytes(adFile.toPath()), "UTF-8")));
            } catch (JSONException e) {
                answer.put("error_code", 500).put("error_message", "bad ad file: " + e.getMessage());
            }
        }
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
