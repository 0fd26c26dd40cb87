/*
 * Keeps one framed socket session to a backend host alive. A background loop opens a TCP or TLS
 * socket, logs in, and reconnects after every disconnect. Each connection attempt gets a number,
 * and a per-socket receiver thread reads length-prefixed frames and passes them to a dispatcher
 * keyed on message type. The dispatcher updates global SDK state, ads, experiments and listeners.
 * Outgoing messages (login, batched events, ad fetches, receipts) go through the shared output
 * stream only while the state is connected. Only a disconnect ends an attempt: it clears the
 * current socket id, so stale receiver threads stop and the loop can start again.
 */
package dranozo.sdk.streamconnection;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCExperiments;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.ui.ads.GCAds;
import dranozo.sdk.utilities.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotActiveException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class GCConnection {
    private final static Log log = new Log("Stream", true, true, true);
    private static final int RETRY_COUNT = 1;
    private static final long RETRY_DELAY = 1000;
    /**
     * Static counter shared by every instance; each connection attempt takes the next value as its
     * socket number.
     */
    private static int socketCtr = 0;
    private final GCAds ads;
    /**
     * Added to the timezone offset in the login message; the login field is always offset plus
     * this value.
     */
    private final int SECURETIME_DIFF = 1000000;
    private Socket socket;
    /**
     * Number of the current attempt, or -1 after a disconnect; receiver threads compare their own
     * number against it to tell whether they are still current.
     */
    private int socketID = -1;
    /**
     * Read by the connection loop, receiver threads and send threads without a common lock; only
     * disconnect and the receiver's connected transition hold the instance monitor.
     */
    private ConnectionState state = ConnectionState.disconnected;
    /**
     * Decides what the connection loop does after a disconnect: Eventually waits 5 seconds before
     * the next attempt, Immediately retries at once.
     */
    private ReconnectMode reconnectMode = ReconnectMode.Eventually;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String hostTemplate;
    private String apiKey;
    private int port;
    private String host;
    private String sdkVersion;
    private DranoZo.Mode mode;
    private int deviceWidth;
    private int deviceHeight;
    private boolean secureConnection;
    private ConnectionListener listener;
    private Thread receiveThread;
    private GCEventLog eventlog;
    private int eventCnt;
    private GCMessage eventMessage;
    /**
     * Receipts still waiting for a response, keyed by the id sent with them; every access
     * synchronizes on the map itself.
     */
    private HashMap<String, TransactionListener> waitingTransactions = new HashMap<>();
    /**
     * Monitor that setAllowReconnect notifies to wake the connection loop while reconnects are
     * paused.
     */
    private Object allowReconnectSem = new Object();
    private boolean allowReconnect = true;

    public GCConnection(String host,
                        int port,
                        String sdkVersion,
                        DranoZo.Mode mode,
                        String apiKey,
                        boolean secureConnection,
                        GCEventLog eventLog,
                        GCAds ads,
                        int deviceWidth,
                        int deviceHeight,
                        ConnectionListener listener) {
        this.hostTemplate = host;
        // The connection loop picks a new host before each attempt, so this value only lasts until
        // the first attempt.
        this.host = pickhost();
        this.port = port;
        this.sdkVersion = sdkVersion;
        this.apiKey = apiKey;
        this.mode = mode;
        this.secureConnection = secureConnection;
        this.eventlog = eventLog;
        this.listener = listener;
        this.ads = ads;
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;

        (new Thread(this::connectionLoop, "Connection Thread")).start();
    }

    /**
     * Replaces every '#' in the host template with a random number from 1 to 100, so for example
     * "node#" becomes "node42"; a template without '#' is returned unchanged.
     */
    private String pickhost() {
        Random r = new Random(System.currentTimeMillis());
        int rand = r.nextInt(100) + 1;
        return hostTemplate.replace("#", Integer.toString(rand));
    }

    @SneakyThrows
    private void connectionLoop() {
        for (;;) {
            // The flag is checked again after each wake-up, so a notify that leaves reconnects
            // disallowed sends the loop back to waiting.
            while (!allowReconnect) {
                try {
                    synchronized (allowReconnectSem) {
                        allowReconnectSem.wait();
                    }
                } catch (InterruptedException e) {

                }
            }
            state = ConnectionState.connecting;
            host = pickhost();
            try {
                // Emulator builds always use a fixed local host and port 5443 instead of the
                // picked host; any exception from the emulator check keeps the picked host.
                if (GCConfig.isEmulator()) {
                    host = "192.168.200.1";
                    port = 5443;
                }
            }
            catch (Exception exc) {
            }
            try {
                log.info("Connecting to " + host + ":" + port);
                // Taking a fresh number and storing it in socketID makes all earlier receiver
                // threads stale: their reads now throw NotActiveException.
                final int socketNum = socketCtr++;
                socketID = socketNum;

                // Reset for each attempt, so an Immediately left over from the previous disconnect
                // does not skip the delay after this one.
                reconnectMode = ReconnectMode.Eventually;
                if (secureConnection) {
                    SSLContext context = SSLContext.getInstance("TLS");
                    // Null arguments make the context use the platform's default key managers,
                    // trust managers and random source.
                    context.init(null, null, null);
                    SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
                    // The handshake also checks that the certificate names the picked host.
                    SSLParameters sslParameters = sslSocket.getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(sslParameters);
                    socket = sslSocket;
                } else {
                    socket = SocketFactory.getDefault().createSocket(host, port);
                }
                socket.setTcpNoDelay(true);
                // Reads block for at most 6 seconds; the receiver treats a timeout as a chance to
                // check login state, not as an error.
                socket.setSoTimeout(6000);
                inputStream = new BufferedInputStream(socket.getInputStream());
                outputStream = socket.getOutputStream();

                // The receiver captures this attempt's socket and streams in finals, because
                // disconnect nulls the fields and a later attempt replaces them.
                final Socket theSocket = socket;
                final InputStream theInputStream = inputStream;
                final OutputStream theOutputStream = outputStream;
                receiveThread = new Thread(() ->
                {
                    // The state is set here rather than after connect() returns, and only while
                    // this attempt is still current, so a reconnect() during the attempt is not
                    // undone. Login runs on its own thread so that sending it never holds up this
                    // read loop.
                    synchronized (this) {
                        if (socketNum == socketID) {
                            state = ConnectionState.connected;
                            (new Thread(() -> this.onConnect())).start();
                        }
                    }

                    // Loops until any disconnect sets the shared state; a stale thread also exits
                    // because readFromStream throws once its number is no longer current.
                    while (state == ConnectionState.connected) {
                        try {
                            int length = 0;
                            for (int i = 0; i < 4; ++i) {
                                // Builds a big-endian 32-bit length from four bytes, for example
                                // 00 00 01 0A gives 266.
                                length = (length << 8) | (readFromStream(socketNum) & 0xff);
                            }
                            // The length counts its own 4 bytes, and frames above 10 MiB
                            // (10485760) end this attempt with a delayed reconnect.
                            if (length > 10 * 1024 * 1024) {
                                if (socketNum == socketID) {
                                    disconnect(new Exception("Invalid message length (" + length + ") - trying to reconnect!"), ReconnectMode.Eventually);
                                }
                                break;
                            }

                            int readLen = 0;
                            // 266 leaves a 262-byte payload; a length below 4 makes the array size
                            // negative, and the resulting exception takes the generic disconnect
                            // path below.
                            byte[] data = new byte[length - 4];
                            while (readLen < length - 4) {
                                data[readLen++] = (byte) (readFromStream(socketNum) & 0xFF);
                            }
                            if (socketNum == socketID) {
                                onMessage(new GCMessage(data));
                            }
                        } catch (SocketTimeoutException ste) {
                            if (socketNum == socketID) {
                                // A read timeout with no access token forces an immediate
                                // reconnect, which sends a fresh login; with a token the timeout
                                // is ignored and reading goes on.
                                if (GCState.getAccessToken() == null || GCState.getAccessToken().length() == 0) {
                                    disconnect(null, ReconnectMode.Immediately);
                                }
                            }
                            // After the disconnect above socketID is -1, so this thread leaves the
                            // loop instead of reading from a discarded stream.
                            if (socketNum != socketID) {
                                break;
                            }
                        } catch (Exception exc) {
                            if (socketNum == socketID) {
                                disconnect(exc, ReconnectMode.Eventually);
                            }
                            break;
                        }
                    }
                    // Each close is tried on its own, so a failure on one stream still closes the
                    // others and the socket.
                    try {
                        theInputStream.close();
                    }
                    catch (Exception exc) {
                        log.error("Failed to close input stream", exc);
                    }
                    try {
                        theOutputStream.close();
                    }
                    catch (Exception exc) {
                        log.error("Failed to close output stream", exc);
                    }
                    try {
                        theSocket.close();
                    }
                    catch (Exception exc) {
                        log.error("Failed to close socket", exc);
                    }
                    log.info("Read thread for socket #" + socketNum + " ended.");
                }, "Receiver Thread");
                // As a daemon the receiver does not keep the JVM alive.
                receiveThread.setPriority(Thread.MIN_PRIORITY);
                receiveThread.setDaemon(true);
                receiveThread.start();
            } catch (Exception exc) {
                // Any failure while opening the socket or streams ends this attempt with a delayed
                // reconnect.
                disconnect(exc, ReconnectMode.Eventually);
            }
            // Polls every 50 ms until some disconnect sets the state; the connected state itself
            // is set only by the receiver thread.
            while (state != ConnectionState.disconnected) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {}
            }
            if (reconnectMode == ReconnectMode.Eventually) {
                log.debug("waiting 5 seconds before attempting reconnect.");
                Thread.sleep(5000);
            }
        }
    }

    /**
     * Reads one byte only while the caller's socket number is still current; end of stream (-1)
     * and a stale number both throw NotActiveException, which the receiver handles as a disconnect
     * or an exit.
     */
    private int readFromStream(int socketNum) throws IOException {
        if (socketNum == socketID) {
            int temp = inputStream.read();
            if (temp >= 0) {
                return temp;
            } else {
                throw new NotActiveException("socket is closed");
            }
        }
        throw new NotActiveException("expired read thread.");
    }

    /**
     * Returns false without trying when not connected; a write or flush failure disconnects with a
     * delayed reconnect and also returns false.
     */
    private boolean sendIfPossible(GCMessage message) {
        if (state == ConnectionState.connected) {
            try {
                log.debug("Sending " + message.size() + " bytes to " + host + ":" + port);
                outputStream.write(message.getData());
                outputStream.flush();
                return true;
            } catch (Exception e) {
                log.debug("Failed to send " + message.size() +  " bytes to " + host + ":" + port + " (" + e.getMessage() + ")");
                disconnect(e, ReconnectMode.Eventually);
            }
        }
        return false;
    }
    
    /**
     * Sends on a new thread so callers never block. While the state is not connected it sleeps 1
     * second and checks again without using up an attempt, so a message sent while offline waits
     * for the next connection. With RETRY_COUNT 1 there is a single send attempt once connected.
     */
    private void sendWithRetry(final GCMessage message) {
        Runnable runnable = () -> {
            int retry = RETRY_COUNT;
            boolean succeeded = false;
            while (retry > 0) {
                if (state == ConnectionState.connected) {
                    succeeded = sendIfPossible(message);
                    
                    if (succeeded) {
                        return;
                    }

                    retry--;
                    if (retry > 0) {
                        log.debug("Retrying send in approximately " + RETRY_DELAY + "ms");
                    }
                    else {
                        log.debug("Failed to send after " + RETRY_COUNT + " attempts.");
                    }
                }

                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {}
            }
        };
        (new Thread(runnable)).start();
    }
        
    /**
     * Synchronized on the instance, as is the receiver's connected transition, so those two steps
     * never interleave. Clearing socketID makes every running receiver thread stale, and setting
     * the state to disconnected releases the connection loop.
     */
    private synchronized void disconnect(Exception exc, ReconnectMode mode) {
        // The log names the exception's message and the second frame of its stack trace.
        log.debug("Disconnecting" + (exc == null?"":" due to " + exc.getMessage() + " in " + exc.getStackTrace()[1]) + " (Reconnect: " + mode + ")");

        reconnectMode = mode;
        socketID = -1;
        socket = null;
        inputStream = null;
        outputStream = null;
        state = ConnectionState.disconnected;
    }

    private void onConnect() {
        log.debug("Logging in");

        String userAgent = System.getProperty("http.agent");

        // Login, message type 1: SDK version, API key, session token, access token, platform tag,
        // device id, user agent, an optional mode field, timezone value, screen size, and a
        // trailing empty string.
        GCMessage message = new GCMessage(256);
        message.writeInt(1); // messageType 1 (login)
        message.writeString(sdkVersion);
        message.writeString(apiKey);
        message.writeString(GCState.getSharedSessionToken());
        message.writeString(GCState.getAccessToken());
        message.writeString("androidsdk");
        message.writeString(GCState.getDeviceIdentifier());
        message.writeString(userAgent==null?"Unknown":userAgent);

        // Only these two modes add a field; in any other mode nothing is written here, so the
        // timezone value comes right after the user agent.
        switch (mode) {
            case CONSUMERGATE:
                message.writeString("initialpaywall");
                break;
            case PUBLISH_WITH_ADS:
                message.writeString("adsupported");
                break;
        }

        TimeZone z = TimeZone.getDefault();
        // Offset in seconds at the current instant, daylight saving included: UTC+2 gives 7200,
        // sent as 1007200.
        int offset = z.getOffset(System.currentTimeMillis()) / 1000;
        log.debug("Timezoneoffset: " + offset);
        message.writeInt(offset+SECURETIME_DIFF);
        message.writeInt(deviceWidth);
        message.writeInt(deviceHeight);
        message.writeString("");

        // Sent directly, without a retry thread: if the connection has already dropped, the login
        // is lost and the next attempt sends a new one.
        sendIfPossible(message);
    }

    /**
     * Reads the message type and branches on it; read errors in most branches are not caught
     * locally and reach the outer handler, which only logs them, so the rest of that message is
     * skipped.
     */
    private void onMessage(GCMessage message) {

        try {
            int messageType = (int) message.readInt();

            if (messageType == 1010) {
                log.debug("1010: Got response!");
            } else if (messageType == 1011) {
                log.debug("1011: Home tab unread count!");
                try {
                    message.readInt();
                } catch (Exception e) {
                    log.error("unhandled exception", e);
                }
            } else if (messageType == 1001) {
                log.debug("1001: Session accepted!");

                // The token and welcome reads have their own handlers, so a session-accepted
                // message without them still goes on to the trial, subscription and plans fields.
                String tokenString = "";
                try {
                    tokenString = message.readString();
                    DranoZo.saveTokens(tokenString, false);

                    // the welcome part is only read when the token was read
                    String welcomeMessage = "";
                    try {
                        long userId = message.readInt();
                        String email = message.readString();
                        welcomeMessage = message.readString();

                        log.debug("Welcome !" + userId + ":" + email + " here's a URL; " + welcomeMessage);
                    } catch (Exception exc) {
                        log.debug("No welcomeMessage in SessionAccepted message!");
                    }
                } catch (Exception exc) {
                    log.debug("No tokenString in SessionAccepted message!");
                }

                // These three fields are read after the optional part, and a failure here reaches
                // the outer handler before the event delegate is installed or an ad is fetched.
                GCState.setHadTrial(message.readInt() == 1);
                GCState.setHadPaidSubscription(message.readInt() == 1);
                GCState.setPlans(message.readString());

                // Installs the event sender. Events are appended to one shared type-8 message,
                // kept in eventMessage and eventCnt between calls, and nothing is buffered while
                // the connection is down.
                eventlog.setDelegate( (event, deferFlush) -> {
                    if (state == ConnectionState.connected) {
                        if (eventMessage == null) {
                            eventMessage = new GCMessage(10 * 1024);
                            eventMessage.writeInt(8);
                        }

                        eventMessage.writeInt(event.id);
                        eventMessage.writeString(event.name);
                        eventMessage.writeInt(event.args.size());

                        for (Map.Entry<String, Object> pair : event.args.entrySet()) {
                            eventMessage.writeString(pair.getKey());

                            Object value = pair.getValue();
                            // Booleans are written as a bare 1 or 0. Integers and longs get tag 2
                            // before their value, and any other value gets tag 3 and its toString
                            // text.
                            if (value instanceof Boolean) {
                                eventMessage.writeInt(((Boolean) value) ? 1 : 0);
                            } else if (value instanceof Integer) {
                                eventMessage.writeInt(2);
                                eventMessage.writeInt((int) value);
                            } else if (value instanceof Long) {
                                eventMessage.writeInt(2);
                                eventMessage.writeInt((long) value);
                            } else {
                                eventMessage.writeInt(3);
                                eventMessage.writeString(value.toString());
                            }
                        }

                        ++eventCnt;
                        // An event that is not deferred flushes the batch at once; deferred events
                        // build up until the buffer passes 9 KiB (9216 bytes). After a flush the
                        // buffer is discarded whether or not the send worked.
                        if (!deferFlush || eventMessage.size() > 9 * 1024) {
                            log.debug("Flushing " + eventCnt + " events");
                            sendIfPossible(eventMessage);
                            eventMessage = null;
                            eventCnt = 0;
                        }
                    }
                });

                // The first ad request follows each accepted session.
                fetchAd();
            } else if (messageType == 1002) {
                log.debug("1002: User logged off!");
                String redirect = "";
                try {
                    redirect = message.readString();
                } catch (Exception e) {
                }
                // The redirect stays empty when the message has no string after the type.
                listener.onSessionEnd(redirect);
            } else if (messageType == 1003) {
                log.debug("1003: Events ACK'ed!");
                HashSet<Long> ids = new HashSet<>();
                try {
                    // read ids until the message is exhausted
                    while (true) {
                        ids.add(message.readInt());
                    }
                } catch (Exception exc) {
                    log.debug("ACK'ing " + ids.size() + " events!");
                    eventlog.removeIds(ids);
                }
            } else if (messageType == 1004) {
                log.debug("1004: Session pause!");
                String nextState = "";
                String title = "";
                try {
                    nextState = message.readString();
                } catch (Exception e) {
                }
                try {
                    title = message.readString();
                } catch (Exception e) {
                }
                // Either field stays empty if it is missing, and the listener is still called.
                listener.onSessionPause(nextState, title);
            } else if (messageType == 1005) {
                log.debug("1005: Got response!");
                try {
                    String id = message.readString();
                    long memberType = message.readInt();
                    log.debug("1005: ID=" + id + " MemberType=" + memberType);

                    GCState.setMemberType(Long.toString(memberType));
                    DranoZo.events().track("Got Receipt Response", "MemberType", Long.toString(memberType), "ID", id);

                    synchronized (waitingTransactions) {
                        // Removing the entry means a second response with the same id finds no
                        // listener; this local listener hides the connection listener field.
                        TransactionListener listener = waitingTransactions.remove(id);
                        if (listener != null) {
                            // Member type 1 counts as Success, and any other value as Failed.
                            listener.onReceiptProcessed(id, memberType == 1 ? TransactionListener.Result.Success : TransactionListener.Result.Failed);
                        }
                    }
                } catch (Exception exc) {
                    log.debug("1005: Failed to handle response due to " + exc);
                }
            } else if (messageType == 1006) {
                log.debug("1006: Fetch ads response!");
                // Fields are read in constructor argument order; a name that matches no enum
                // constant makes valueOf throw, the outer handler logs it, and no ad is loaded.
                ads.load(new GCAds.Ad(message.readString(),
                                      GCAds.Ad.AdType.valueOf(message.readString()),
                                      (int)message.readInt(),
                                      message.readString(),
                                      GCAds.Ad.PresentationType.valueOf(message.readString()),
                                      GCAds.Ad.ActionType.valueOf(message.readString()),
                                      message.readString(),
                                      message.readString(),
                                      message.readString()));
            } else if (messageType == 1013) {
                // ignored
            } else if (messageType == 1014) {
                log.debug("1014: Award!");
                String productIdentifier = message.readString();
                String awardName = message.readString();
                String awardIdentifier = message.readString();
                String iconUrl = message.readString();
                byte[] iconData = message.readBytes();

                DranoZo.iconWindow.queueNotification(awardName, awardIdentifier, 5.0f, iconData, true, true, false, false, null);
            } else if (messageType == 1015) {
                // The flag is set, and the tracking event sent, only the first time a value of 1
                // arrives; 0 and repeats change nothing.
                if (message.readInt() == 1) {
                    if (!GCState.isLegacyUpgrade()) {
                        GCState.setIsLegacyUpgrade(true);
                        DranoZo.events().track("Backend Legacy Unlock");
                    }
                }
            } else if (messageType == 1016) {
                log.debug("1016: experiments");
                // A count, then for each experiment its name followed by two strings; a repeated
                // name overwrites the earlier entry, and the whole set replaces the current
                // experiments.
                long numExperiments = message.readInt();
                HashMap<String, GCExperiments.Experiment> experiments = new HashMap<>();
                for (int i = 0; i < numExperiments; ++i) {
                    String experiment = message.readString();
                    experiments.put(experiment, new GCExperiments.Experiment(experiment, message.readString(), message.readString()));
                }
                GCExperiments.setExperiments(experiments);
            } else if (messageType == 1017) {
                log.debug("1017: gatesconfig");
                String config = message.readString();
                // Parsing runs only when the JSON text differs from the stored copy. The copy is
                // saved after a successful parse, so a parse failure leaves the stored text as it
                // was.
                if (!config.equals(GCState.getGatesConfigJSON())) {
                    GCConfig.C.gatesconfig = new GCConfig.GatesConfig(new JSONObject(config));
                    GCState.setGatesConfigJSON(config);
                }
            } else if (messageType == 9999) {
                log.debug("9999: Debug!");
                listener.onDebugMessage(message);
            } else {
                log.debug("GCConnection.onMessage: unknown type\u00a0" + messageType);
            }
        } catch (Exception e) {
            log.error("Failed to read message type", e);
        }
    }

    /**
     * Only affects the check before the next attempt; an open connection stays up. The notify
     * wakes the connection loop if it is waiting.
     */
    public void setAllowReconnect(boolean value) {
        synchronized (allowReconnectSem) {
            allowReconnect = value;
            allowReconnectSem.notify();
        }
    }

    /**
     * Ends the current connection at once; the connection loop skips the 5-second wait and starts
     * a new attempt, which logs in again.
     */
    public void reconnect() {
        disconnect(null, ReconnectMode.Immediately);
    }

    public void fetchAd() {
        // Nothing is queued when the state is not connected; a retry thread is started only if the
        // request passes this check.
        if (state == ConnectionState.connected) {
            GCMessage message = new GCMessage(9);
            message.writeInt(6); // messageType 6 (fetch ad)
            sendWithRetry(message);
        }
    }

    public void sendReceipt(String appUserIdentifier, String receiptBase64, final String productIdentifier, TransactionListener listener) {
        // Registered before sending so that a fast type-1005 response with this id finds its
        // listener; the listener stays registered until such a response arrives.
        final String id = Long.toString(System.nanoTime());
        synchronized (waitingTransactions) {
            waitingTransactions.put(id, listener);
        }

        GCMessage message = new GCMessage(1024);
        // Receipt message type 7: id, base64 receipt, product identifier, app user identifier.
        message.writeInt(7);
        message.writeString(id);
        message.writeString(receiptBase64);
        message.writeString(productIdentifier);
        message.writeString(appUserIdentifier);

        sendWithRetry(message);
    }

    /**
     * Never is not chosen by any shown code path; in the connection loop it would behave like
     * Immediately, with no wait.
     */
    private enum ReconnectMode {
        Never,
        Eventually,
        Immediately,
    }

    private enum ConnectionState {
        disconnected,
        connecting,
        connected
    }

    public interface ConnectionListener {
        void onSessionPause(String nextState, String title);
        void onDebugMessage(GCMessage message);
        void onSessionEnd(String url);
    }

    public interface TransactionListener {
        enum Result {
            Cancelled,
            Failed,
            Success
        }

        void onReceiptProcessed(String id, Result receiptResult);
    }
}
