/*
 * Keeps two WebSocket connections to a messaging server: a signalling session for control traffic
 * (welcome pings, pause, resume, server announcements, goodbyes) and, unless signalling-only, a
 * data session for request and response traffic. Outgoing messages become JSON and are routed by
 * action to one of the two sessions. On the data side, sends are serialized by a single flag, and
 * a Client peer holds them in a list while messaging is paused. Incoming data messages are stored
 * by request ID; a response that a caller waits for wakes that caller, and any other message goes
 * to an inbox that can be read in arrival order or by action. Pause, acknowledgement and reconnect
 * state lives in atomic flags shared by both sessions' handlers, the scheduled ping task and
 * caller threads. A close while paused sleeps and reopens both sessions until it succeeds, then
 * asks the server to resume.
 */
package org.mitre.zefram.toolkit.websockets.client;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnOpen;
import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.tyrus.client.ClientManager;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationshipFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.MessageMapper;
import org.mitre.zefram.toolkit.websockets.datamodel.WebSocketSchema;
import org.mitre.zefram.toolkit.websockets.datamodel.ZeframGson;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.AnnounceServerMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.GoodbyeMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.Message;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.MessageEnvelope;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.PauseAcknowledgementMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.ResumeRequestMessage;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.WelcomeMessage;

/**
 * N and R are the node and relationship types that the message mapper and the gson wrapper use to
 * rebuild graph objects from message JSON.
 */
public class WebSocketClientEndpoint<N extends ZeframNode, R extends ZeframRelationship> {

    /**
     * When true, no data session is opened, isOpen ignores the data session, and sendDataMessage
     * refuses every envelope.
     */
    private final boolean signalingOnly;
    /**
     * Seconds slept before each reconnect attempt in the close handlers; it is multiplied by 1000
     * for Thread.sleep, so the default of 45 sleeps 45000 ms.
     */
    private final int rebootWaitTime;
    /**
     * Minutes between keep-alive welcomes on each session; it is used as both the initial delay
     * and the period of the scheduled task.
     */
    private final int periodicPing;
    /**
     * The tunable constructor stores this in milliseconds by multiplying its seconds argument by
     * 1000; the other constructors store -1.
     */
    private final int maxResponseWaitTime;
    /**
     * Bytes passed to Tyrus as the incoming buffer size of each client manager that openSession
     * creates; the default 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int.
     */
    private final int websocketBufferSize;

    private static final Logger LOG = LogManager.getLogger(WebSocketClientEndpoint.class);
    /**
     * These level checks run once when the class loads, so a later change to the logger level does
     * not change which guarded log lines run.
     */
    private static final boolean DEBUG = LOG.isDebugEnabled();
    private static final boolean TRACE = LOG.isTraceEnabled();
    /**
     * Full message bodies are logged only when trace logging is on and a "supertrace" system
     * property or environment variable parses as true (case-insensitive "true").
     */
    private static final boolean SUPERTRACE = TRACE && 
            (Boolean.parseBoolean(System.getProperty("supertrace")) || Boolean.parseBoolean(System.getenv("supertrace")));

    /**
     * Uses the default timings and the Client peer class, and fails loudly: if openSession reports
     * failure, it closes any signalling session left open and throws an IOException.
     */
    public WebSocketClientEndpoint(URI serverAddress, ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory)
            throws DeploymentException, IOException {
        super();
        this.signalingOnly = false;
        this.rebootWaitTime = 45;
        this.periodicPing = 2;
        this.maxResponseWaitTime = -1;
        this.websocketBufferSize = 1024 * 1024 * 1024; // 1GB
        this.peerClass = WebSocketSchema.PeerClass.Client;
        // Falls back to "Unknown" when the local host lookup fails; the hostname prefixes every
        // log line and travels in each WelcomeMessage.
        String myHostname = "Unknown";
        try {
            myHostname = InetAddress.getLocalHost().getHostName();
            LOG.info("Job host: " + myHostname);
        } catch (UnknownHostException e) {
            LOG.warn("Unable to get current hostname: " + e);
        }
        this.hostname = myHostname;
        this.messageMapper = new MessageMapper<N, R>(nodeFactory, relFactory);
        this.zeframGson = new ZeframGson<N, R>(nodeFactory, relFactory);
        // openSession can return false after the signalling session has already connected, for
        // example when only the data session fails, so that session is closed before throwing.
        if (!openSession(serverAddress)) {
            if (this.signallingSession != null && this.signallingSession.isOpen()) {
                this.signallingSession.close();
            }
            throw new IOException("Failed to connect to messaging server endpoint!");
        }
    }

    /**
     * Lets the caller skip the data session. The result of openSession is not checked here, so a
     * failed connection does not throw, and the caller learns of it only through isOpen.
     */
    public WebSocketClientEndpoint(URI serverAddress, boolean signalingOnly, ZeframNodeFactory<N> nodeFactory,
            ZeframRelationshipFactory<R> relFactory) throws DeploymentException, IOException {
        super();
        this.signalingOnly = signalingOnly;
        this.rebootWaitTime = 45;
        this.periodicPing = 2;
        this.maxResponseWaitTime = -1;
        this.websocketBufferSize = 1024 * 1024 * 1024; // 1GB
        this.peerClass = WebSocketSchema.PeerClass.Client;
        String myHostname = "Unknown";
        try {
            myHostname = InetAddress.getLocalHost().getHostName();
            LOG.info("Job host: " + myHostname);
        } catch (UnknownHostException e) {
            LOG.warn("Unable to get current hostname: " + e);
        }
        this.hostname = myHostname;
        this.messageMapper = new MessageMapper<N, R>(nodeFactory, relFactory);
        this.zeframGson = new ZeframGson<N, R>(nodeFactory, relFactory);
        openSession(serverAddress);
    }

    /**
     * The reported hostname becomes the prefix, a dot and the local host name; for example, prefix
     * "worker" on host "node1" gives "worker.node1", and a failed lookup gives "worker.Unknown". A
     * connection failure is not thrown.
     */
    public WebSocketClientEndpoint(URI serverAddress, String hostnamePrefix,
            ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory) throws DeploymentException, IOException {
        super();
        this.signalingOnly = false;
        this.rebootWaitTime = 45;
        this.periodicPing = 2;
        this.maxResponseWaitTime = -1;
        this.websocketBufferSize = 1024 * 1024 * 1024; // 1GB
        this.peerClass = WebSocketSchema.PeerClass.Client;
        String myHostname = "Unknown";
        try {
            myHostname = InetAddress.getLocalHost().getHostName();
            LOG.info("Job host: " + myHostname);
        } catch (UnknownHostException e) {
            LOG.warn("Unable to get current hostname: " + e);
        }
        this.hostname = hostnamePrefix + "." + myHostname;
        this.messageMapper = new MessageMapper<N, R>(nodeFactory, relFactory);
        this.zeframGson = new ZeframGson<N, R>(nodeFactory, relFactory);
        openSession(serverAddress);
    }

    /**
     * Combines the hostname prefix with the signalling-only choice. As in the other prefixed
     * constructor, a failed openSession is not turned into an exception.
     */
    public WebSocketClientEndpoint(URI serverAddress, String hostnamePrefix, boolean signalingOnly,
                                   ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory)
            throws DeploymentException, IOException {
        super();
        this.signalingOnly = signalingOnly;
        this.rebootWaitTime = 45;
        this.periodicPing = 2;
        this.maxResponseWaitTime = -1;
        this.websocketBufferSize = 1024 * 1024 * 1024; // 1GB
        this.peerClass = WebSocketSchema.PeerClass.Client;
        String myHostname = "Unknown";
        try {
            myHostname = InetAddress.getLocalHost().getHostName();
            LOG.info("Job host: " + myHostname);
        } catch (UnknownHostException e) {
            LOG.warn("Unable to get current hostname: " + e);
        }
        this.hostname = hostnamePrefix + "." + myHostname;
        this.messageMapper = new MessageMapper<>(nodeFactory, relFactory);
        this.zeframGson = new ZeframGson<>(nodeFactory, relFactory);
        openSession(serverAddress);
    }

    /**
     * The peer class decides pause behavior: only a Client holds data messages while paused and
     * waits for its pending entries before acknowledging a pause. Like the first constructor, this
     * one throws when the connection cannot be opened.
     */
    public WebSocketClientEndpoint(URI serverAddress, WebSocketSchema.PeerClass peerClass,
            ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory)
            throws DeploymentException, IOException {
        super();
        this.signalingOnly = false;
        this.rebootWaitTime = 45;
        this.periodicPing = 2;
        this.maxResponseWaitTime = -1;
        this.websocketBufferSize = 1024 * 1024 * 1024; // 1GB
        this.peerClass = peerClass;
        String myHostname = "Unknown";
        try {
            myHostname = InetAddress.getLocalHost().getHostName();
            LOG.info("Job host: " + myHostname);
        } catch (UnknownHostException e) {
            LOG.warn("Unable to get current hostname: " + e);
        }
        this.hostname = myHostname;
        this.messageMapper = new MessageMapper<N, R>(nodeFactory, relFactory);
        this.zeframGson = new ZeframGson<N, R>(nodeFactory, relFactory);
        if (!openSession(serverAddress)) {
            if (this.signallingSession != null && this.signallingSession.isOpen()) {
                this.signallingSession.close();
            }
            throw new IOException("Failed to connect to Tannhauser Gate!");
        }
    }

    /**
     * Every timing and the buffer size come from the arguments instead of the defaults. A failed
     * openSession is not turned into an exception here.
     */
    public WebSocketClientEndpoint(URI serverAddress, WebSocketSchema.PeerClass peerClass, boolean messageArchivingEnabled,
            int replayTime, int rebootWaitTime, int periodicPing, int maxResponseWaitTime,
            int websocketBufferSize, ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory)
            throws DeploymentException, IOException {
        super();
        this.signalingOnly = false;
        this.rebootWaitTime = rebootWaitTime;
        this.periodicPing = periodicPing;
        // Seconds become milliseconds; for example, an argument of 30 is stored as 30000.
        this.maxResponseWaitTime = maxResponseWaitTime * 1000;
        this.websocketBufferSize = websocketBufferSize;
        this.peerClass = peerClass;
        String myHostname = "Unknown";
        try {
            myHostname = InetAddress.getLocalHost().getHostName();
            LOG.info("Job host: " + myHostname);
        } catch (UnknownHostException e) {
            LOG.warn("Unable to get current hostname: " + e);
        }
        this.hostname = myHostname;
        this.messageMapper = new MessageMapper<N, R>(nodeFactory, relFactory);
        this.zeframGson = new ZeframGson<N, R>(nodeFactory, relFactory);
        openSession(serverAddress);
    }

    /**
     * True only when the signalling session exists and is open and, unless the instance is
     * signalling-only, the data session exists and is open as well.
     */
    public boolean isOpen() {
        return (this.signallingSession != null && this.signallingSession.isOpen() &&
                (this.signalingOnly || (this.dataSession != null && this.dataSession.isOpen())));
    }

    /**
     * Each call builds a new Tyrus client manager, connects the signalling session and then the
     * data session, and stores both in the instance fields. The close handlers call it again to
     * reconnect, which replaces both fields. It returns false when either connection throws,
     * shutting down that client manager, or when the signalling session is not open afterwards.
     */
    private boolean openSession(URI serverAddress) throws DeploymentException, IOException {
        final ClientEndpointConfig cec = ClientEndpointConfig.Builder
                .create().build();
        ClientManager client = ClientManager.createClient();
        // The buffer size is put on the client manager before it connects, so it applies to both
        // sessions created through this manager.
        client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", this.websocketBufferSize);
        if (DEBUG) {
            LOG.debug("Set web socket buffer to " + this.websocketBufferSize + " bytes.");
        }
        try {
            this.signallingSession = client.connectToServer(new Endpoint() {
                @OnOpen
                public void onOpen(Session session, EndpointConfig config) {
                    // The online flag is set on every signalling open, including a reconnect. It
                    // is cleared only by an announcement that the Messaging server is going
                    // Offline.
                    messageServerOnline.set(true);
                    LOG.info(hostname + " - Opened web socket signalling session " + session.getId() +
                            " to host " + serverAddress.getHost());

                    // Periodically ping the server to keep the connection open
                    executorService.scheduleAtFixedRate(() -> {
                        if (SUPERTRACE) LOG.trace(hostname + " - Pinging server");
                        // Each tick sends a welcome as a keep-alive. Every signalling open
                        // schedules another such task on the shared single-thread executor.
                        sendSignallingMessage(new WelcomeMessage(hostname));
                        // Catches a pause that was already in force when this session came up.
                        // Setting the flag before sending means this task sends one
                        // acknowledgement; the MessagingResume case clears the flag for the next
                        // pause.
                        if (messagingPaused.get() && !acknowledgedSignallingPause.get()) {
                            acknowledgedSignallingPause.set(true);
                            if (DEBUG) LOG.debug(hostname + " - Messaging was already paused before I came online, so I am sending a Signalling pause acknowledgement.");
                            sendSignallingMessage(new PauseAcknowledgementMessage());
                        }
                    }, periodicPing, periodicPing, TimeUnit.MINUTES);

                    // Add message handler
                    session.addMessageHandler(new MessageHandler.Whole<String>() {
                        @Override
                        public void onMessage(String messageText) {
                            if (SUPERTRACE) LOG.trace(hostname + " - Received signalling message:\n" + messageText);
                            // The casts in the switch below depend on MapToMessage returning the
                            // Message subclass that matches the action in the text.
                            Message msg = messageMapper.MapToMessage(messageText);
                            if (TRACE) LOG.trace(hostname + " - Received signalling " + msg.getClass().getSimpleName() +
                                    " " + msg + " with " + messageText.length() + " bytes.");

                            // Send a welcome once, on the first signalling message received.
                            if (!welcomed.get()) {
                                // The welcomed flag is never cleared, so a reconnected signalling
                                // session does not send this extra welcome; it relies on the
                                // periodic ping instead.
                                welcomed.set(true);
                                sendSignallingMessage(new WelcomeMessage(hostname));
                            }

                            // If this is a pause or a resume or an announcement, act on it!
                            switch (msg.action) {
                                // Only a Messaging-type server going Offline changes state here,
                                // and isMessagingOnline reports it; announcements of other server
                                // types or statuses are ignored.
                                case AnnounceServer:
                                    AnnounceServerMessage announcement = (AnnounceServerMessage) msg;
                                    if (announcement.type == WebSocketSchema.ServerType.Messaging && announcement.status == WebSocketSchema.Status.Offline) {
                                        LOG.info("Messaging server is going offline.");
                                        messageServerOnline.set(false);
                                    }
                                    break;
                                case Welcome:
                                    // Already handled above.
                                    break;
                                // A goodbye from the server is answered with a goodbye on the same
                                // channel.
                                case Goodbye:
                                    sendSignallingMessage(new GoodbyeMessage());
                                    break;
                                // The pause flag is cleared before held messages are flushed,
                                // because sendDataMessage would otherwise hold them again. The
                                // signalling acknowledgement flag is cleared last, so the next
                                // pause is acknowledged afresh.
                                case MessagingResume:
                                    LOG.info(hostname + " - Received resume message from server, unpausing messaging!");
                                    messagingPaused.set(false);
                                    if (!signalingOnly) resumeDataSending();
                                    acknowledgedSignallingPause.set(false);
                                    break;
                                // A Client blocks this handler thread in a loop until it has sent
                                // a pause acknowledgement. Other peer classes mark themselves
                                // paused and acknowledged at once, without sending an
                                // acknowledgement from here.
                                case MessagingPause:
                                    LOG.info(hostname + " - Received pause message from messaging server, need to pause messaging and acknowledge!");
                                    if (peerClass == WebSocketSchema.PeerClass.Client) {
                                        while (!acknowledgedSignallingPause.get()) {
                                            // The loop keeps waiting while messageQueue still has
                                            // entries and nothing is held, or while an
                                            // acknowledgement or pause is already recorded. For
                                            // example, one outstanding request placeholder with an
                                            // empty held list keeps it looping until
                                            // waitForResponse removes that entry. messageQueue
                                            // holds both placeholders for sent requests and
                                            // received messages not yet taken.
                                            if ((!messageQueue.isEmpty() && messagesToGo.isEmpty())
                                                 || acknowledgedSignallingPause.get() ||  messagingPaused.get()) {
                                                // Still working on pending tasks or not pausing yet...
                                            } else {
                                                LOG.info(hostname + " - Messaging has been paused and I have no pending responses, so sending pause acknowledgment.");
                                                acknowledgedSignallingPause.set(true);
                                                // On the Client path the paused flag is set only
                                                // here, together with the acknowledgement, so
                                                // sendDataMessage starts holding messages only once
                                                // the acknowledgement is sent.
                                                messagingPaused.set(true);
                                                sendSignallingMessage(new PauseAcknowledgementMessage());
                                            }
                                        }
                                    } else {
                                        messagingPaused.set(true);
                                        acknowledgedSignallingPause.set(true);
                                    }
                                    break;
                                // Signalling errors are only logged; unlike the data channel, they
                                // are never handed to a waiting request.
                                case Error:
                                    LOG.error("Received an error message: " + messageText);
                                    break;
                                default:
                                    LOG.warn(hostname + " - Got an unplanned message on the signalling channel: " + messageText);
                            }
                        }
                    });
                }

                /**
                 * Callback hook for Connection error events.
                 *
                 * @param userSession the userSession which is getting error.
                 * @param t the error.
                 */
                @OnError
                public void onError(Session userSession, Throwable t) {
                    // The full stack trace is printed into a string so that it lands in the log as
                    // one entry.
                    LOG.error(hostname + " - Websocket error: " + t.getMessage());
                    StringWriter stringWriter = new StringWriter();
                    try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                        t.printStackTrace(printWriter);
                    }
                    try {
                        // Closing a StringWriter has no effect; the try block exists only because
                        // close declares IOException.
                        stringWriter.close();
                    } catch (IOException ignored) {}
                    LOG.error(stringWriter.toString());
                }

                /**
                 * Callback hook for Connection close events.
                 *
                 * @param userSession the userSession which is getting closed.
                 * @param reason the reason for connection close
                 */
                @OnClose
                public void onClose(Session userSession, CloseReason reason) {
                    // A close while messaging is not paused is only logged and never reconnected.
                    // A reconnect runs only for the current signalling session and only when no
                    // other close handler is already reconnecting, since both handlers share the
                    // reconnecting flag through compareAndSet.
                    LOG.warn(hostname + " - Session " + userSession.getId() + " closing! Pause is " + messagingPaused.get() + "...");
                    if (!messagingPaused.get()) {
                        LOG.warn(hostname + " - WebSocket closed due to \"" + reason.getReasonPhrase() + "\"");
                    } else if (userSession == signallingSession && reconnecting.compareAndSet(false, true)) {
                        // openSession reopens both sessions, so one close handler reconnects, and only for the current session.
                        LOG.warn(hostname + " - Messaging server has gone down for reboot.  Attempting to re-establish connection...");
                        // Pause for some time to let the server reboot
                        boolean reconnected = false;
                        // The loop exits only on a successful openSession; an interrupted sleep or
                        // a failed attempt is logged and the loop waits and tries again.
                        while (!reconnected) {
                            try {
                                LOG.warn(hostname + " - Sleeping for " + rebootWaitTime + " seconds...");
                                Thread.sleep(rebootWaitTime * 1000);
                            } catch (InterruptedException e) {
                                LOG.error(hostname + " - Error sleeping: " + e);
                            }
                            // Attempt to reconnect now that the server is hopefully back up
                            LOG.info(hostname + " - Attempting reconnect to messaging server...");
                            try {
                                // A successful openSession has replaced both session fields, so
                                // the resume request goes out over the new signalling session.
                                if (openSession(serverAddress)) {
                                    reconnected = true;
                                    LOG.info(hostname + " - Reconnected! Sending resume request...");
                                    sendSignallingMessage(new ResumeRequestMessage());
                                }
                            } catch (DeploymentException | IOException e) {
                                LOG.warn(hostname + " - Connection attempt failed: " + e);
                            }
                        }
                        // Cleared only after reconnecting, so any close that arrives during the
                        // loop is ignored by both close handlers.
                        reconnecting.set(false);
                    }
                }
            }, cec, serverAddress);

            // If this connection throws, the signalling session above stays assigned and open; the
            // catch below returns false, and the first and peer-class constructors close it.
            if (!this.signalingOnly) {
                // Open data session
                this.dataSession = client.connectToServer(new Endpoint() {
                    @OnOpen
                    public void onOpen(Session session, EndpointConfig config) {
                        // The data session sets no online flag; only the signalling handler tracks
                        // server availability.
                        LOG.info(hostname + " - Opened web socket data session " + session.getId() +
                                " to host " + serverAddress.getHost());

                        // Periodically ping the server to keep the connection open
                        executorService.scheduleAtFixedRate(() -> {
                            if (TRACE) LOG.trace(hostname + " - Pinging server");
                            // The welcome is serialized once and parsed back, so the envelope
                            // carries both a Message for routing by action and the exact JSON text
                            // to send.
                            WelcomeMessage w = new WelcomeMessage(hostname);
                            String json = zeframGson.gson.toJson(w);
                            MessageEnvelope envelope = new MessageEnvelope(zeframGson.gson.fromJson(json, Message.class), json);
                            sendDataMessage(envelope);
                            // This session has no acknowledgement flag, so while messaging stays
                            // paused every tick sends another data pause acknowledgement. Both
                            // message kinds bypass the send flag and the pause hold in
                            // sendDataMessage, so they go out even while paused.
                            if (messagingPaused.get()) {
                                LOG.info(hostname + " - Data messaging was already paused before I came online, so I am sending a pause acknowledgement.");
                                PauseAcknowledgementMessage p = new PauseAcknowledgementMessage();
                                String pJson = zeframGson.gson.toJson(p);
                                MessageEnvelope pEnvelope = new MessageEnvelope(zeframGson.gson.fromJson(pJson, Message.class), pJson);
                                sendDataMessage(pEnvelope);
                            }
                        }, periodicPing, periodicPing, TimeUnit.MINUTES);
                        // Add message handler
                        session.addMessageHandler(new MessageHandler.Whole<String>() {
                            @Override
                            public void onMessage(String messageText) {
                                if (SUPERTRACE) LOG.trace(hostname + " - Received data message:\n" + messageText);
                                // Every data message is parsed before the switch; the Welcome cast
                                // below depends on the mapper returning a WelcomeMessage for that
                                // action.
                                Message msg = messageMapper.MapToMessage(messageText);
                                if (TRACE) LOG.trace(hostname + " - Received data " + msg.getClass().getSimpleName() +
                                        " " + msg + " with " + messageText.length() + " bytes.");

                                switch (msg.action) {
                                    // A welcome that carries a secret is forwarded over the
                                    // signalling channel through authorizeProxy; a welcome without
                                    // one is ignored.
                                    case Welcome:
                                        WelcomeMessage welcome = (WelcomeMessage) msg;
                                            if (welcome.secret != null) {
                                                LOG.info("I received a proxy secret. I will give it to the signalling channel to proxy for me.");
                                                authorizeProxy(welcome.secret);
                                            }
                                        break;
                                    // Goodbyes on the data channel are not answered; only the
                                    // signalling handler replies to them.
                                    case Goodbye:
                                        break;
                                    case MessagingResume:
                                        // Handled on the signalling channel
                                        break;
                                    case MessagingPause:
                                        // Handled on the signalling channel
                                        break;
                                    // There is no break after the check below, so an Error with a
                                    // responseTo value continues into the default branch and is
                                    // stored like any other response.
                                    case Error:
                                        LOG.error("Got an error message: " + messageText);
                                        // An error that answers a request goes to the waiting call, like any response.
                                        if (msg.responseTo == null) break;
                                    default:
                                        // Need to consider all other incoming messages as a possible response
                                        // and receive accordingly.
                                        try {
                                            // A response is stored under the ID of the request it
                                            // answers, and any other message under its own
                                            // requestId. A second message with the same key
                                            // replaces the first in messageQueue.
                                            String key = (msg.responseTo != null ? msg.responseTo : msg.requestId);
                                            // The action queue is created even when a caller waits
                                            // for this message, because waitForResponse later
                                            // calls remove on the queue for this action and needs
                                            // it to exist.
                                            queuedMessageClasses.computeIfAbsent(msg.action.name(), k -> new LinkedBlockingQueue<>());
                                            if (SUPERTRACE) LOG.trace("Added a queued message class for " + msg.action);
                                            // The message is stored before the waiter is
                                            // signalled, so a woken waitForResponse finds the real
                                            // message instead of the placeholder left by
                                            // sendDataMessage.
                                            messageQueue.put(key, msg);
                                            // Wait queues exist only for requests that
                                            // sendDataMessage sent or held with producesResponse,
                                            // and are looked up only by responseTo.
                                            BlockingQueue<String> waiter = msg.responseTo != null ? waitQueues.get(msg.responseTo) : null;
                                            if (waiter == null) {
                                                // Only a message that no request waits for goes to the inbox.
                                                receivedMessageQueue.put(key);
                                                // The key goes into the FIFO inbox before the action
                                                // queue; getNextMessageFromInbox(null) relies on
                                                // this order when it retries removing the key from
                                                // the action queue.
                                                queuedMessageClasses.get(msg.action.name()).add(key);
                                            }
                                            if (msg.responseTo != null) {
                                                if (SUPERTRACE) LOG.trace("Got a response to " + msg.responseTo + " to queue!");
                                                // Signal the thread waiting on this request that its response has arrived.
                                                if (waiter != null) {
                                                    // waitForResponse discards the value it takes, so
                                                    // any token works; only its arrival unblocks take or
                                                    // poll.
                                                    waiter.put("X");
                                                } else if (DEBUG) {
                                                    LOG.debug(hostname + " - No pending request is waiting on " + msg.responseTo);
                                                }
                                            }
                                            if (TRACE) LOG.trace("Queued " + key + " which is a " + msg.action);
                                        } catch (InterruptedException e) {
                                            LOG.error("Couldn't add received message ID to the blocking queue?!? " + e);
                                        }
                                }
                            }
                        });
                    }

                    /**
                     * Callback hook for Connection error events.
                     *
                     * @param userSession the userSession which is getting error.
                     * @param t the error.
                     */
                    @OnError
                    public void onError(Session userSession, Throwable t) {
                        // Same stack-trace logging as the signalling session, under a data-session
                        // prefix.
                        LOG.error(hostname + " - Data websocket error: " + t.getMessage());
                        StringWriter stringWriter = new StringWriter();
                        try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                            t.printStackTrace(printWriter);
                        }
                        try {
                            stringWriter.close();
                        } catch (IOException ignored) {}
                        LOG.error(stringWriter.toString());
                    }

                    /**
                     * Callback hook for Connection close events.
                     *
                     * @param userSession the userSession which is getting closed.
                     * @param reason the reason for connection close
                     */
                    @OnClose
                    public void onClose(Session userSession, CloseReason reason) {
                        // Mirrors the signalling close handler but reacts only to the current data
                        // session. Because both handlers share the reconnecting flag, when both
                        // sessions close during a pause only the first handler to win
                        // compareAndSet runs the reconnect loop.
                        LOG.warn(hostname + " - Data session " + userSession.getId() + " closing! Pause is " + messagingPaused.get() + "...");
                        if (!messagingPaused.get()) {
                            LOG.warn(hostname + " - Data webSocket closed due to \"" + reason.getReasonPhrase() + "\"");
                        } else if (userSession == dataSession && reconnecting.compareAndSet(false, true)) {
                            LOG.warn(hostname + " - Messaging server has gone down for reboot.  Attempting to re-establish connection...");
                            // Pause for some time to let the server reboot
                            boolean reconnected = false;
                            while (!reconnected) {
                                try {
                                    LOG.warn(hostname + " - Sleeping for " + rebootWaitTime + " seconds...");
                                    Thread.sleep(rebootWaitTime * 1000);
                                } catch (InterruptedException e) {
                                    LOG.error(hostname + " - Error sleeping: " + e);
                                }
                                // Attempt to reconnect now that the server is hopefully back up
                                LOG.info(hostname + " - Attempting data reconnect to messaging server...");
                                try {
                                    // openSession reopens the signalling session as well, so the
                                    // resume request below uses the freshly opened signalling
                                    // session.
                                    if (openSession(serverAddress)) {
                                        reconnected = true;
                                        LOG.info(hostname + " - Reconnected! Sending resume request...");
                                        sendSignallingMessage(new ResumeRequestMessage());
                                    }
                                } catch (DeploymentException | IOException e) {
                                    LOG.warn(hostname + " - Connection attempt failed: " + e);
                                }
                            }
                            reconnecting.set(false);
                        }
                    }
                }, cec, serverAddress);
            }
        } catch (IOException | DeploymentException e) {
            // Any failure to connect either session shuts down this client manager and reports
            // failure instead of throwing; the caller decides whether to raise it.
            LOG.warn(hostname + " - Error establishing data websocket connection: " + e);
            client.shutdown();
            return false;
        }
        // The executor is final and shared, so shutdownNow here also stops pings scheduled by
        // earlier sessions.
        if (!this.signallingSession.isOpen()) {
            this.executorService.shutdownNow();
            client.shutdown();
            return false;
        }
        LOG.info(hostname + " - Connected to websocket server on " + serverAddress);
        return true;
    }

    /**
     * The secret travels in a signalling welcome; sendSignallingMessage stamps it with the
     * signalling session's ID before it is mapped to JSON.
     */
    private void authorizeProxy(String secret) {
        WelcomeMessage welcome = new WelcomeMessage(hostname);
        welcome.secret = secret;
        sendSignallingMessage(welcome);
        LOG.info("Signalling channel sent proxy request to message server with secret");
    }

    /**
     * The public send path. A null message is logged and dropped. The message is serialized once
     * with the shared gson and parsed back to build the data envelope. An action in neither type
     * set is dropped without a log line.
     */
    public void sendMessage(Message message) {
        // Route by the action of the original message rather than the round-tripped copy.
        if (message == null) {
            LOG.error(hostname + " - Error writing message to data websocket: message is null!");
            return;
        }
        String json = zeframGson.gson.toJson(message);
        MessageEnvelope envelope = new MessageEnvelope(zeframGson.gson.fromJson(json, Message.class), json);
        // The data set is checked first, so an action listed in both sets goes to the data session
        // unless the instance is signalling-only; signalling actions are sent as the original
        // object, not the envelope.
        if (!this.signalingOnly && MessageMapper.DATA_MESSAGE_TYPES.contains(message.action)) {
            sendDataMessage(envelope);
        } else if (MessageMapper.SIGNALLING_MESSAGE_TYPES.contains(message.action)) {
            sendSignallingMessage(message);
        }
    }

    /**
     * Sends one message synchronously on the signalling session; every failure is logged and
     * swallowed, never thrown. The sendingMessage flag is not used here, so signalling sends from
     * the ping thread and the handler threads are not serialized by this class.
     */
    private void sendSignallingMessage(Message message) {
        int tries = 3;
        // Waits at most three times 100 ms for the session field to be assigned: tries goes 3 to
        // 2, 1 and 0, sleeping each time, and the loop stops when it reaches -1. An interrupted
        // sleep is ignored.
        while (this.signallingSession == null && --tries >= 0) {
            LOG.warn("Signaling session not yet established, let's wait a bit for it...");
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
        if (this.signallingSession == null) {
            LOG.error(hostname + " - Error writing signalling message to websocket: user session is null!");
            return;
        }

        // Stamping the caller's message object before mapping puts the session ID into the JSON
        // that is sent.
        message.webSocketClientId = this.signallingSession.getId();
        if (TRACE) LOG.trace(hostname + " - Websocket sending signalling " + message.getClass().getSimpleName() + ": " + message);
        try {
            String messageText = this.messageMapper.MapToJson(message);
            // The mapper may yield null text, in which case nothing is sent.
            if (messageText == null) {
                LOG.error(hostname + " - Error writing message to websocket: message text for " + message + " is null!");
                return;
            }
            if (SUPERTRACE) LOG.trace(hostname + " - Signalling message to send:\n" + messageText);
            // An IllegalStateException from getting or using the remote is caught below and only
            // logged.
            RemoteEndpoint.Basic basicRemote = this.signallingSession.getBasicRemote();
            if (basicRemote == null) {
                LOG.error(hostname + " - Error writing signalling message to websocket: user session's basic remote is null!");
                return;
            }
            basicRemote.sendText(messageText);
            if (TRACE) LOG.trace(hostname + " - Sent signalling " + message.getClass().getSimpleName() +
                                 " " + message.requestId + " with " + messageText.length() + " bytes");
        } catch (IOException e) {
            LOG.error(hostname + " - Error writing singalling message to websocket: " + e);
        } catch (IllegalStateException e) {
            LOG.error(hostname + " - Error getting basic remote: " + e);
        }
    }

    /**
     * Welcomes and pause acknowledgements are sent at once. Every other message takes the
     * sendingMessage flag, then is either held (Client peer while paused) or sent, and the flag is
     * cleared on every path. For a message that produces a response, a wait queue and a
     * placeholder in messageQueue are registered, so waitForResponse's containsKey check passes as
     * soon as this returns.
     */
    private void sendDataMessage(MessageEnvelope envelope) {
        if (this.signalingOnly) {
            LOG.error("Trying to send a data mesage to a signaling-only websocket client!");
            return;
        }

        // Welcomes and pause acknowledgements go out right away, bypassing the send lock and the pause hold.
        if (envelope.message.action == WebSocketSchema.MessageType.Welcome ||
            envelope.message.action == WebSocketSchema.MessageType.MessagingPauseAcknowledgement) {
            try {
                String messageText = envelope.messageBody;
                if (SUPERTRACE) LOG.trace(hostname + " - Data message to send:\n" + messageText);
                if (this.dataSession == null) {
                    LOG.error(hostname + " - Error writing data message to websocket: user session is null!");
                    return;
                }
                // These bypassing sends do not stamp the session ID and do not touch the wait
                // queues.
                RemoteEndpoint.Basic basicRemote = this.dataSession.getBasicRemote();
                if (basicRemote == null) {
                    LOG.error(hostname + " - Error writing data message to websocket: user session's basic remote is null!");
                    return;
                }
                basicRemote.sendText(messageText);
                if (TRACE) LOG.trace(hostname + " - Sent data " + envelope.message.action + " " + envelope.message.requestId + " with " + messageText.length() + " bytes");
                return;
            } catch (IOException e) {
                LOG.error(hostname + " - Error writing data message to websocket: " + e);
            } catch (IllegalStateException e) {
                LOG.error(hostname + " - Error getting basic remote: " + e);
            }
        }

        // Prevent sending multiple messages at once on the same websocket.
        boolean logged = false;
        // A busy spin with no sleep; this flag is the only thing that keeps two data sends from
        // overlapping. The trace line is written once per wait.
        while (!this.sendingMessage.compareAndSet(false, true)) {
            if (TRACE && !logged) {
                LOG.trace(hostname + " - I am trying to send a data " + envelope.message.action + " message while I'm already sending a message.  Need to wait!");
                logged = true;
            }
        }
        if (TRACE && logged) {
            LOG.trace(hostname + " - OK, I can send my data message now!");
        }
        // If messaging is paused, clients hold the message until messaging is resumed.
        if (this.peerClass == WebSocketSchema.PeerClass.Client && messagingPaused.get()) {
            LOG.warn(hostname + " - Messaging is paused, I'm going to hold data " + envelope.message.action + " " +
                    envelope.message.requestId + " until its resumed.");
            // Held envelopes keep their send order and are drained from the front by
            // resumeDataSending.
            this.messagesToGo.add(envelope);
            // Registering the placeholder and wait queue now lets a caller start waitForResponse
            // on a held request before it has actually been sent.
            if (envelope.message.producesResponse) {
                this.messageQueue.put(envelope.message.requestId, new WelcomeMessage()); // Temporary placeholder
                this.waitQueues.put(envelope.message.requestId, new LinkedBlockingQueue<>());
            }
            LOG.warn(hostname + " - There are now " + this.messagesToGo.size() + " data messages being held in the queue.");

            // Critical - release the sending lock so that when the resume comes in, we can send the paused responses!
            this.sendingMessage.set(false);
            return;
        }

        if (TRACE) LOG.trace(hostname + " - Websocket sending data " + envelope.message.action + ": " + envelope.message.requestId);
        try {
            String messageText = envelope.messageBody;
            if (messageText == null) {
                LOG.error(hostname + " - Error writing data message to websocket: message text for " + envelope.message.requestId + " is null!");
                this.sendingMessage.set(false);
                return;
            }
            if (SUPERTRACE) LOG.trace(hostname + " - Data message to send:\n" + messageText);
            if (this.dataSession == null) {
                LOG.error(hostname + " - Error writing data message to websocket: user session is null!");
                this.sendingMessage.set(false);
                return;
            }
            // Stamped on the parsed copy in the envelope; the text sent is the body the caller
            // prepared.
            envelope.message.webSocketClientId = this.dataSession.getId();
            RemoteEndpoint.Basic basicRemote = this.dataSession.getBasicRemote();
            if (basicRemote == null) {
                LOG.error(hostname + " - Error writing data message to websocket: user session's basic remote is null!");
                this.sendingMessage.set(false);
                return;
            }
            if (envelope.message.producesResponse) {
                // The wait queue is created before sendText, so a fast response finds a waiter and
                // does not land in the inbox. computeIfAbsent keeps a queue that a held send
                // already created, so a caller already blocked on it still gets woken.
                this.waitQueues.computeIfAbsent(envelope.message.requestId, k -> new LinkedBlockingQueue<>());
            }
            basicRemote.sendText(messageText);
            if (TRACE) LOG.trace(hostname + " - Sent data " + envelope.message.action + " " + envelope.message.requestId + " with " + messageText.length() + " bytes");
        } catch (IOException e) {
            LOG.error(hostname + " - Error writing data message to websocket: " + e);
        } catch (IllegalStateException e) {
            LOG.error(hostname + " - Error getting basic remote: " + e);
        }
        // The flag is released even after a logged send failure, so one failed send does not block
        // later ones.
        this.sendingMessage.set(false);
        if (envelope.message.producesResponse) {
            // computeIfAbsent runs after the send, so if the response has already arrived and been
            // stored, the real message is not overwritten by the placeholder.
            this.messageQueue.computeIfAbsent(envelope.message.requestId, k -> new WelcomeMessage()); // Temporary placeholder
        }
    }

    /**
     * Does nothing while the data session is missing or closed, which leaves held envelopes in the
     * list. Otherwise it drains the list from index 0 and sends each envelope through the normal
     * path, which now goes out because the pause flag is already cleared.
     */
    private void resumeDataSending() {
        if (this.dataSession == null || !this.dataSession.isOpen()) return;
        while (!this.messagesToGo.isEmpty()) {
            MessageEnvelope envelope = this.messagesToGo.remove(0);
            if (SUPERTRACE) LOG.trace("I pulled message " + envelope.message.requestId + " from the held queue. Its a " + envelope.message.action + " message.");
            sendDataMessage(envelope);
            LOG.info(hostname + " - Sent held " + envelope.message.action + " message.");
        }
    }

    /**
     * With the scheduled pool's default policy, shutdown also stops the periodic pings. The data
     * session closes before the signalling session, and an IOException from either close is
     * ignored. The close handlers reconnect only while messaging is paused.
     */
    public void shutdown() {
        this.executorService.shutdown();
        try {
            if (!this.signalingOnly && this.dataSession.isOpen()) {
                this.dataSession.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE,
                        "software is closing data channel..."));
            }
            if (this.signallingSession.isOpen()) {
                this.signallingSession.close(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE,
                        "software is closing signalling channel..."));
            }
        } catch (IOException ignore) {
        }
    }

    /**
     * True from the first signalling open until a Messaging-type Offline announcement, and true
     * again after a reconnect.
     */
    public boolean isMessagingOnline() {
        return this.messageServerOnline.get();
    }

    /**
     * Reflects the last pause or resume received on the signalling channel.
     */
    public boolean isPaused() {
        return this.messagingPaused.get();
    }

    /**
     * The -1 timeout means block until the response arrives, with no time limit.
     */
    public Message waitForResponse(final String requestId) {
        return this.waitForResponse(requestId, -1);
    }

    /**
     * Requires that sendDataMessage already sent or held this request with producesResponse;
     * otherwise there is no placeholder and this returns null at once. It spins while paused, then
     * takes a token from the request's wait queue. A failAfterSeconds of -1 waits forever; any
     * other value polls that many seconds, and 0 returns at once if no token is there. On a
     * timeout or an interrupt the placeholder and wait queue stay in place.
     */
    public Message waitForResponse(final String requestId, int failAfterSeconds) {
        if (!this.messageQueue.containsKey(requestId)) {
            LOG.warn(hostname + " - There is no request in the message queue for UUID " + requestId);
            return null;
        }
        if (TRACE) LOG.trace("Waiting for response to " + requestId);
        while (this.messagingPaused.get()) {}
        try {
            if (failAfterSeconds == -1) {
                if (SUPERTRACE) LOG.trace("OK taking from wait queue " + requestId);
                this.waitQueues.get(requestId).take();
            } else if (this.waitQueues.get(requestId).poll(failAfterSeconds, TimeUnit.SECONDS) == null) {
                LOG.error("Timed out waiting for response for " + requestId);
                return null;
            }
        } catch (InterruptedException e) {
            LOG.error("Timed out waiting for response for " + requestId);
            return null;
        }
        // Removes every trace of the request: its wait queue, any inbox entry and the stored
        // response.
        this.waitQueues.remove(requestId);
        this.receivedMessageQueue.remove(requestId);
        Message msg = this.messageQueue.remove(requestId);
        if (SUPERTRACE) LOG.trace("Got the " + msg.action + " message response to " + requestId);
        if (SUPERTRACE) LOG.trace("Is there a queue for " + msg.action + "? " + this.queuedMessageClasses.containsKey(msg.action.name()));
        // The receiving handler created this action's queue before storing the message, so the
        // lookup finds a queue; remove returns false harmlessly when the key was never added
        // because a waiter existed.
        this.queuedMessageClasses.get(msg.action.name()).remove(requestId);

        // Acknowledges the pause over signalling when paused, not yet acknowledged through this
        // flag, and either nothing remains in messageQueue or some messages are held. For example,
        // when paused with one other outstanding placeholder and nothing held, it only logs what
        // it is still waiting for.
        if (!acknowledgedDataPause.get() && messagingPaused.get() && (messageQueue.isEmpty() || !messagesToGo.isEmpty())) {
            LOG.info(hostname + " - Messaging has been paused and I have now received all pre-pause responses, so sending pause acknowledgment.");
            acknowledgedDataPause.set(true);
            sendSignallingMessage(new PauseAcknowledgementMessage());
        } else if (!acknowledgedDataPause.get() && messagingPaused.get()) {
            LOG.info(hostname + " - Received a " + msg.getClass().getSimpleName() + " while paused. messageQueue:" + messageQueue.size() + " messagesToGo: " + messagesToGo.size());
            for (String uuid : messageQueue.keySet()) {
                LOG.info("\t" + hostname + " - Waiting for response for " + uuid);
            }
            for (MessageEnvelope envelope : messagesToGo) {
                LOG.info("\t" + hostname + " - Holding for send: " + envelope.message.requestId + "\t" + envelope.message.action);
            }
        }

        return msg;
    }

    /**
     * Takes the oldest unsolicited message of any action.
     */
    public Message getNextMessageFromInbox() {
        return getNextMessageFromInbox(null);
    }

    /**
     * The null-type path takes in arrival order from the FIFO inbox; a typed path takes from that
     * action's queue. Both block until a message is available and return null on interruption.
     * Before that, if the inbox is empty and messaging is paused, compareAndSet lets exactly one
     * caller send the data pause acknowledgement.
     */
    public Message getNextMessageFromInbox(WebSocketSchema.MessageType messageType) {
        if (this.receivedMessageQueue.isEmpty() && this.messagingPaused.get() &&
                this.acknowledgedDataPause.compareAndSet(false, true)) {
            LOG.info(hostname + " - Messaging has been paused and I have now responded to all pending requests, so sending pause acknowledgment.");
            sendSignallingMessage(new PauseAcknowledgementMessage());
            acknowledgedDataPause.set(true);
        }
        if (messageType == null) {
            try {
                // Keys reach this inbox only for messages that no request was waiting for.
                String msgId = this.receivedMessageQueue.take();
                Message m = this.messageQueue.remove(msgId);
                // The typed path below can remove the same message first, which leaves a key here
                // with no stored message.
                if (m == null) {
                    LOG.warn("Somehow the message pulled for " + msgId + " is null, did someone else get it somehow or maybe it didn't come in fully yet?");
                    return null;
                }
                if (TRACE) LOG.trace("Pulled message for " + msgId + " which is " + m.getClass().getSimpleName());
                this.waitQueues.remove(msgId);
                BlockingQueue<String> q = this.queuedMessageClasses.get(m.action.name());
                // The receiving handler adds the key to the inbox before the action queue, so a
                // key taken here may not be in the action queue yet; removal is retried every 10
                // ms until it succeeds.
                while (!q.remove(msgId)) {
                    Thread.sleep(10L);
                }
                return m;
            } catch (InterruptedException e) {
                LOG.error("Problem waiting for next message: " + e);
                return null;
            }
        } else {
            // Creating the queue first lets a caller block on an action that has not arrived yet;
            // the receiving handler's computeIfAbsent then adds to this same queue.
            this.queuedMessageClasses.computeIfAbsent(messageType.name(), k -> new LinkedBlockingQueue<>());
            String nextMessageFromClass = null;
            try {
                nextMessageFromClass = this.queuedMessageClasses.get(messageType.name()).take();
                if (TRACE) LOG.trace("Pulled message for " + nextMessageFromClass + " from " + messageType.name() + " queue.");
            } catch (InterruptedException ignored) {
                return null;
            }
            // The key is already in the inbox by now, because the handler fills the inbox before
            // the action queue, so this removal keeps the untyped path from returning the same
            // message.
            this.receivedMessageQueue.remove(nextMessageFromClass);
            Message msg = this.messageQueue.remove(nextMessageFromClass);
            this.waitQueues.remove(nextMessageFromClass);
            return msg;
        }
    }

    /**
     * Host name, or prefix plus host name, used in log lines and welcome messages.
     */
    private final String hostname;
    private final AtomicBoolean messageServerOnline = new AtomicBoolean(false);
    /**
     * Held by one data send at a time; welcomes and pause acknowledgements skip it.
     */
    private final AtomicBoolean sendingMessage = new AtomicBoolean(false);
    /**
     * Set on the first signalling message received and never cleared.
     */
    private final AtomicBoolean welcomed = new AtomicBoolean(false);
    /**
     * Set by a pause and cleared by a resume received on the signalling channel.
     */
    private final AtomicBoolean messagingPaused = new AtomicBoolean(false);
    /**
     * Records a pause acknowledgement sent from the signalling side; cleared on resume.
     */
    private final AtomicBoolean acknowledgedSignallingPause = new AtomicBoolean(false);
    /**
     * Records a pause acknowledgement sent from waitForResponse or getNextMessageFromInbox.
     */
    private final AtomicBoolean acknowledgedDataPause = new AtomicBoolean(false);
    /**
     * Shared by both close handlers so that only one reconnect loop runs at a time.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);
    /**
     * One thread runs every keep-alive task from both sessions, and each session open adds another
     * task.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    /**
     * Synchronized list of held data envelopes in send order; its emptiness also feeds the
     * pause-acknowledgement checks.
     */
    private final List<MessageEnvelope> messagesToGo = Collections.synchronizedList(new ArrayList<>());

    // Received messages (and placeholders for pending requests), keyed by request ID
    private final ConcurrentHashMap<String, Message> messageQueue = new ConcurrentHashMap<>();
    // FIFO queue of received message IDs
    private final LinkedBlockingQueue<String> receivedMessageQueue = new LinkedBlockingQueue<>();
    // Queues of received message IDs organized by message action
    private final ConcurrentHashMap<String, BlockingQueue<String>> queuedMessageClasses = new ConcurrentHashMap<>();
    // Queues for particular responses to wait on: requestID -> queue that the response handler must add to when received.
    private final ConcurrentHashMap<String, BlockingQueue<String>> waitQueues = new ConcurrentHashMap<>();

    /**
     * Assigned by openSession, including during reconnects; the close handlers compare against
     * these fields to ignore closes of sessions that have been replaced.
     */
    private Session signallingSession = null;
    private Session dataSession = null;
    /**
     * Only a Client holds data while paused and delays its pause acknowledgement; other peers
     * acknowledge at once.
     */
    private final WebSocketSchema.PeerClass peerClass;

    /**
     * Maps signalling messages to JSON and turns incoming text on both channels into typed
     * messages.
     */
    private final MessageMapper<N, R> messageMapper;
    /**
     * Its gson serializes outgoing data messages and parses them back into the envelope's routing
     * copy.
     */
    private final ZeframGson<N, R> zeframGson;
}
