// Stand-in for the SDK's backend (test/example only): an HTTPS server on 127.0.0.1:443 (the hosts file's address) answering the
// calls the SDK makes to https://api.vendor.example/journey/... . The JVM reaches it through the hosts
// file stubs/backend/hosts (-Djdk.net.hosts.file) and trusts it through the key store the build
// generates (-Djavax.net.ssl.trustStore), from which the server also loads its own key.
package com.jaltezo.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String BASE_PATH = "/journey";
    /** Robolectric loads this class once per sandbox: the server of another copy is found here and stopped. */
    private static final String SERVER_PROPERTY = "backend.stub.server";
    private static BackendServer running;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Journeys journeys;

    private BackendServer(HttpsServer server, ExecutorService executor, Journeys journeys) {
        this.server = server;
        this.executor = executor;
        this.journeys = journeys;
    }

    /** Starts the server with the data of stubs/backend/backend-data.json, or returns the running one. */
    public static synchronized BackendServer start() {
        Object current = System.getProperties().get(SERVER_PROPERTY);
        if (running != null && running.server == current) return running;
        if (current instanceof HttpServer other) other.stop(0);
        try {
            String store = System.getProperty("javax.net.ssl.trustStore");
            if (store == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set (see pom.xml)");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(new File(store), password), password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("api.vendor.example"), 443), 0); // where the hosts file points
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            ExecutorService executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "backend-stub");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            Journeys journeys = new Journeys(Files.readString(Paths.get("stubs", "backend", "backend-data.json")));
            BackendServer backend = new BackendServer(server, executor, journeys);
            server.createContext("/", backend::handle);
            server.start();
            System.getProperties().put(SERVER_PROPERTY, server);
            running = backend;
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the running server; its journeys are gone with it. */
    public static synchronized void stop() {
        if (running == null) return;
        System.getProperties().remove(SERVER_PROPERTY, running.server);
        running.server.stop(0);
        running.executor.shutdownNow();
        running = null;
    }

    public Journeys journeys() {
        return journeys;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject body;
        try {
            body = answer(new Call(exchange));
        } catch (HttpError e) {
            status = e.status;
            body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("message", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = new JsonObject();
            body.addProperty("success", false);
            body.addProperty("message", String.valueOf(e));
        }
        try {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(Call call) {
        String path = call.path.startsWith(BASE_PATH + "/") ? call.path.substring(BASE_PATH.length()) : call.path;
        String base = "https://" + call.header("Host") + BASE_PATH;
        if (path.startsWith("/upload-data/")) {
            // the recording itself: the URL handed out names the record, no authorization header
            call.expect("PUT");
            journeys.upload(path.substring("/upload-data/".length()), call.body);
            return null;
        }
        if (path.startsWith("/summary/")) {
            call.expect("GET");
            return journeys.summary(customer(call), path.substring("/summary/".length()));
        }
        switch (path) {
            case "/client-sdk/authenticate": {
                call.expect("POST");
                JsonObject response = new JsonObject();
                response.addProperty("authorization_token", journeys.authenticate(call.header("authorization")));
                return response;
            }
            case "/client-sdk-config":
                call.expect("GET");
                return journeys.clientConfig(customer(call), call.required("journeyDefId"), base);
            case "/white-label":
                call.expect("GET");
                customer(call);
                return journeys.whiteLabel(call.required("journeyDefId"), call.param("locale"));
            case "/journey-definition":
                call.expect("GET");
                customer(call);
                return journeys.definition(call.required("journeyDefId"));
            case "/start-async":
                call.expect("POST");
                return journeys.start(customer(call), call.required("journeyDefId"), call.param("appMetadata"));
            case "/resume": {
                call.expect("POST");
                String journeyId = call.param("journeyId") != null ? call.param("journeyId") : call.required("journey_id");
                return journeys.resume(customer(call), journeyId);
            }
            case "/process-step-async":
                call.expect("POST");
                if ("1".equals(call.param("isSkipped"))) {
                    return journeys.skip(customer(call), call.required("journeyId"), call.required("stepId"));
                }
                return journeys.process(customer(call), call.required("journeyId"), call.required("stepId"),
                        call.param("attemptId"), call.param("additionalData"), call.bytes("image"),
                        call.bytes("biometricImage"), call.param("nfcFields"));
            case "/confirm-step":
                call.expect("POST");
                return journeys.confirm(customer(call), call.required("journeyId"), call.required("stepId"));
            case "/complete":
                call.expect("POST");
                return journeys.complete(customer(call), call.required("journeyId"));
            case "/pause":
                call.expect("POST");
                return journeys.pause(customer(call), call.required("journeyId"));
            case "/upload-data-url":
                call.expect("POST");
                return journeys.dataUrl(customer(call), call.required("journey_id"), call.required("step_id"),
                        call.param("data_role"), base);
            case "/acknowledge-data-uploaded":
                call.expect("PUT");
                return journeys.acknowledge(customer(call), call.required("journey_id"), call.required("record_id"));
            default:
                throw new HttpError(404, "No such endpoint " + call.path);
        }
    }

    private String customer(Call call) {
        return journeys.customer(call.header("authorization"));
    }

    /** One request: its query, and its form or multipart fields (a field left empty counts as absent). */
    private static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final byte[] body;
        private Map<String, byte[]> fields;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        void expect(String expected) {
            if (!method.equals(expected)) throw new HttpError(405, method + " is not allowed on " + path);
        }

        byte[] bytes(String name) {
            if (fields == null) {
                fields = new HashMap<>();
                decodeForm(exchange.getRequestURI().getRawQuery(), fields);
                String type = header("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    for (Part part : Part.parse(body, type)) fields.put(part.name, part.bytes);
                } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    decodeForm(new String(body, StandardCharsets.UTF_8), fields);
                }
            }
            byte[] value = fields.get(name);
            return value == null || value.length == 0 ? null : value;
        }

        String param(String name) {
            byte[] value = bytes(name);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        String required(String name) {
            String value = param(name);
            if (value == null) throw new HttpError(400, "Missing " + name);
            return value;
        }

        private static void decodeForm(String form, Map<String, byte[]> into) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                into.put(name, value.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] bytes;

        Part(String name, String filename, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.bytes = bytes;
        }

        static List<Part> parse(byte[] body, String contentType) {
            String boundary = parameter(contentType, "boundary");
            if (boundary == null) throw new HttpError(400, "Multipart body without boundary");
            byte[] dashBoundary = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            List<Part> parts = new ArrayList<>();
            int at = indexOf(body, dashBoundary, 0);
            while (at >= 0) {
                int start = at + dashBoundary.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int end = indexOf(body, delimiter, start);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (end < 0 || headersEnd < 0 || headersEnd > end) throw new HttpError(400, "Malformed multipart body");
                String name = null;
                String filename = null;
                for (String header : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    if (header.toLowerCase().startsWith("content-disposition:")) {
                        name = parameter(header, "name");
                        filename = parameter(header, "filename");
                    }
                }
                if (name == null) throw new HttpError(400, "Multipart part without name");
                byte[] content = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.add(new Part(name, filename, content));
                at = end + 2;
            }
            return parts;
        }

        /** The value of name=value or name="value" in a header. */
        private static String parameter(String header, String name) {
            for (String item : header.split(";")) {
                String[] pair = item.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(name)) {
                    String value = pair[1].trim();
                    return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                            ? value.substring(1, value.length() - 1) : value;
                }
            }
            return null;
        }

        /** Where needle first occurs in haystack at or after from, or -1. */
        private static int indexOf(byte[] haystack, byte[] needle, int from) {
            outer:
            for (int i = from; i + needle.length <= haystack.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (haystack[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
