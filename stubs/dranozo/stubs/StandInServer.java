// Stand-in for the DranoZo game server (stream frames and the HTTP API), for tests and the example;
// not the real server. It listens on 127.0.0.1 only.
package dranozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dranozo.sdk.streamconnection.GCMessage;
import dranozo.sdk.utilities.Streams;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private final int streamPort;
    private final int httpPort;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger userCounter = new AtomicInteger(1000);
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    // e-mail -> the login code issued for it
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private HttpServer httpServer;

    /** The type of every frame received, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    /** The name of every event received in type-8 batches. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The access token field of the last login frame. */
    public volatile String lastAccessToken;

    public StandInServer(int streamPort, int httpPort) {
        this.streamPort = streamPort;
        this.httpPort = httpPort;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), streamPort));
        Thread acceptThread = new Thread(this::acceptLoop, "StandIn Accept");
        acceptThread.setDaemon(true);
        acceptThread.start();

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0);
        httpServer.createContext("/", this::handleHttp);
        httpServer.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
        dropClients();
    }

    /** Writes the frame to every connected client. */
    public void send(GCMessage message) {
        for (Socket client : clients) {
            write(client, message);
        }
    }

    /** Closes every client socket; the client then reconnects. */
    public void dropClients() {
        for (Socket client : clients) {
            close(client);
        }
    }

    /** The login code issued for that e-mail, or null. */
    public String issuedCode(String email) {
        return codes.get(email);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                client.setTcpNoDelay(true);
                clients.add(client);
                Thread thread = new Thread(() -> clientLoop(client), "StandIn Client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        }
    }

    private void clientLoop(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                // The length counts its own 4 bytes; anything odd ends this client.
                int length = in.readInt();
                if (length < 8 || length > 10 * 1024 * 1024) {
                    break;
                }
                byte[] payload = new byte[length - 4];
                in.readFully(payload);
                GCMessage message = new GCMessage(payload);
                int type = (int) message.readInt();
                received.add(type);
                try {
                    onFrame(client, type, message);
                } catch (RuntimeException e) {
                    System.err.println("StandInServer: bad frame of type " + type + ": " + e);
                }
            }
        } catch (IOException e) {
            // the client went away or was dropped
        }
        close(client);
    }

    private void onFrame(Socket client, int type, GCMessage message) {
        if (type == 1) {
            // sdkVersion, apiKey and sharedSessionToken come first; platform, deviceId, userAgent
            // and the rest follow the access token and are not needed here.
            for (int i = 0; i < 3; ++i) {
                message.readString();
            }
            String accessToken = message.readString();
            lastAccessToken = accessToken;

            GCMessage accepted = new GCMessage(256);
            accepted.writeInt(1001);
            accepted.writeString(accessToken.isEmpty() ? UUID.randomUUID().toString() : accessToken);
            accepted.writeInt(userCounter.incrementAndGet());
            accepted.writeString(""); // email
            accepted.writeString(""); // welcome
            accepted.writeInt(0); // hadTrial
            accepted.writeInt(0); // hadPaidSubscription
            accepted.writeString("dranozo_monthly");
            write(client, accepted);

            GCMessage experiments = new GCMessage(256);
            experiments.writeInt(1016);
            // name, variant, value
            String[][] list = {{"Tokens", "Enabled", ""},
                               {"RechargeTokens", "Default", "2,5"},
                               {"RechargeEveryHours", "Default", "24"}};
            experiments.writeInt(list.length);
            for (String[] experiment : list) {
                for (String field : experiment) {
                    experiments.writeString(field);
                }
            }
            write(client, experiments);

            GCMessage gates = new GCMessage(64);
            gates.writeInt(1017);
            gates.writeString("{\"description\":\"Stand-in gates\"}");
            write(client, gates);
        } else if (type == 6) {
            GCMessage ad = new GCMessage(256);
            ad.writeInt(1006);
            ad.writeString(UUID.randomUUID().toString());
            ad.writeString("Image");
            ad.writeInt(30); // seconds
            ad.writeString("http://127.0.0.1/ad.png");
            ad.writeString("Interstitial");
            ad.writeString("OpenStore");
            ad.writeString("dranozo.sudoku");
            ad.writeString("Sudoku Garden");
            ad.writeString("Try our new game");
            write(client, ad);
        } else if (type == 7) {
            // receipt, product and appUser follow the id; the stand-in refuses them unread.
            String id = message.readString();
            GCMessage answer = new GCMessage(64);
            answer.writeInt(1005);
            answer.writeString(id);
            answer.writeInt(0); // member type 0: every receipt is refused
            write(client, answer);
        } else if (type == 8) {
            GCMessage ack = new GCMessage(256);
            ack.writeInt(1003);
            // The batch has no count: reading until it throws is the end, as for 1003.
            try {
                while (true) {
                    long id = message.readInt();
                    String name = message.readString();
                    long argCount = message.readInt();
                    for (long i = 0; i < argCount; ++i) {
                        message.readString(); // key
                        long tag = message.readInt();
                        if (tag == 2) {
                            message.readInt();
                        } else if (tag == 3) {
                            message.readString();
                        }
                    }
                    events.add(name);
                    ack.writeInt(id);
                }
            } catch (RuntimeException end) {
            }
            write(client, ack);
        }
    }

    private void write(Socket client, GCMessage message) {
        // send() may run on a test thread while the client thread answers.
        synchronized (client) {
            try {
                OutputStream out = client.getOutputStream();
                out.write(message.getData());
                out.flush();
            } catch (IOException e) {
                close(client);
            }
        }
    }

    private void close(Socket client) {
        clients.remove(client);
        try {
            client.close();
        } catch (IOException e) {
        }
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (JSONException e) {
            // only put() declares it, and these keys and values never trigger it
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (!post || !(path.equals("/login/email") || path.equals("/login/code"))) {
            respond(exchange, 404, error("not_found", "Not found"));
            return;
        }
        JSONObject body = readJson(exchange);
        String email = body.optString("email");
        if (path.equals("/login/email")) {
            // "existing" makes no difference here: every e-mail gets a new code.
            codes.put(email, String.format("%06d", random.nextInt(1000000)));
            respond(exchange, 200, new JSONObject().put("needCode", true));
        } else {
            String code = codes.get(email);
            if (code != null && code.equals(body.optString("code"))) {
                respond(exchange, 200, new JSONObject()
                        .put("accessToken", UUID.randomUUID().toString())
                        .put("userId", Integer.toString(userCounter.incrementAndGet())));
            } else {
                respond(exchange, 401, error("invalid_code", "That code is not valid."));
            }
        }
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** The request body as JSON; a body that is not JSON reads as an empty object. */
    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        String body = Streams.readText(exchange.getRequestBody());
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void respond(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
