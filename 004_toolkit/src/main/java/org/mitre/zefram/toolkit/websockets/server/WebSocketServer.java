/*
 * Runs a websocket server that expects one client to open two connections. The first becomes the
 * signaling connection and any later one the data connection, and each is greeted with a
 * WelcomeMessage serialized by a MessageMapper. Text arriving on the data connection is parsed
 * into Message objects and queued in an inbox, which callers drain with getNextMessageFromInbox or
 * waitForNextMessage. Outgoing messages are routed by their action type to the matching
 * connection, and errors with no connection or on the signaling connection make the ServerHost
 * reset the server.
 */
package org.mitre.zefram.toolkit.websockets.server;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNode;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframNodeFactory;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationship;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.ZeframRelationshipFactory;
import org.mitre.zefram.toolkit.websockets.datamodel.MessageMapper;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.Message;
import org.mitre.zefram.toolkit.websockets.datamodel.messages.WelcomeMessage;

public class WebSocketServer<N extends ZeframNode, R extends ZeframRelationship> extends org.java_websocket.server.WebSocketServer {

    private static final Logger LOG = LogManager.getLogger(WebSocketServer.class);
    private static final boolean TRACE = LOG.isTraceEnabled();
    /**
     * Both flags are computed once when the class loads, so later log level changes do not affect
     * them. SUPERTRACE also needs the "supertrace" system property or environment variable to
     * parse as true, and it adds full JSON bodies to the trace output.
     */
    private static final boolean SUPERTRACE = LOG.isTraceEnabled() && (Boolean.parseBoolean(System.getProperty("supertrace")) || Boolean.parseBoolean(System.getenv("supertrace")));

    @Override
    public void onStart() {

        LOG.info("Websocket server started on " + this.getAddress());

    }

    public WebSocketServer(ServerHost host, int port, ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory) {
        // The port is bound on the address that "localhost" resolves to, not on every interface.
        this(host, new InetSocketAddress("localhost", port), nodeFactory, relFactory);
    }

    public WebSocketServer(ServerHost host, InetSocketAddress address, ZeframNodeFactory<N> nodeFactory, ZeframRelationshipFactory<R> relFactory) {
        super(address);
        this.host = host;
        this.messageMapper = new MessageMapper<>(nodeFactory, relFactory);

    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        if (TRACE) {
            LOG.trace("New connection from " + connection.getRemoteSocketAddress());
        }

        WelcomeMessage message = new WelcomeMessage();
        String json = messageMapper.MapToJson(message);
        // Roles are assigned by arrival order. While no signaling connection is held, the new
        // connection takes that role; otherwise it replaces whatever data connection is stored.
        // The welcome message is built before this choice, so both roles receive the same kind of
        // greeting.
        if (signalingConnection == null) {
            if (TRACE) {
                LOG.trace("Signaling websocket online");
            }
            this.signalingConnection = connection;
        } else {
            if (TRACE) {
                LOG.trace("Data websocket online");
            }
            this.dataConnection = connection;

        }
        connection.send(json);
        if (TRACE) {
            LOG.trace("Sent " + message.getClass().getSimpleName() + " to " + connection.getRemoteSocketAddress());
        }
        if (SUPERTRACE) {
            LOG.trace("Message contents: " + json);
        }

    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {

        LOG.trace("Connection from " + connection.getRemoteSocketAddress() + " has closed with code " + code + ": " + reason);
        // Both checks run independently, so whichever role the closed connection held is cleared,
        // and hasClient turns false until a new connection fills it.
        if (connection.equals(this.dataConnection)) {
            this.dataConnection = null;
        }
        if (connection.equals(this.signalingConnection)) {
            this.signalingConnection = null;
        }

    }

    @Override
    public void onMessage(WebSocket connection, String json) {
        // Signaling traffic is only logged; it is never parsed or queued in the inbox.
        if (connection.equals(signalingConnection)) {
            if (TRACE) {
                LOG.trace("Received signaling message.");
            }
            return;
        }

        Message message = messageMapper.MapToMessage(json);
        if (TRACE) {
            LOG.trace("Received " + message.getClass().getSimpleName());
        }
        if (SUPERTRACE) {
            LOG.trace("Message contents: " + json);
        }

        // put the message in the queue
        inbox.add(message);

    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {

        throw new UnsupportedOperationException("Sorry, we do not yet support binary data in websocket messages.");
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        if (connection != null) {
            LOG.error("Ugh, web socket error with " + connection.getRemoteSocketAddress() + ": " + e);
        } else {
            LOG.error("Some kind of error accessing the gate.  Maybe I'll reset the server...");
        }

        // A null connection means the error was not tied to one socket. Errors on the data
        // connection are only logged and do not reset anything.
        if (connection == null || connection.equals(this.signalingConnection)) {
            this.host.resetServer();
        }
    }

    public void sendMessage(Message message) {

        // A type in SIGNALLING_MESSAGE_TYPES goes to the signaling connection when it is open;
        // otherwise the type is checked against DATA_MESSAGE_TYPES. If neither branch applies, for
        // example because the target connection is null or closed, the message is dropped without
        // logging.
        if (MessageMapper.SIGNALLING_MESSAGE_TYPES.contains(message.action) && this.signalingConnection != null && this.signalingConnection.isOpen()) {
            String json = messageMapper.MapToJson(message);
            this.signalingConnection.send(json);
            if (TRACE) {
                LOG.trace("Sent " + message.getClass().getSimpleName() + " to signaling client");
            }
            if (SUPERTRACE) {
                LOG.trace("Message contents: " + json);
            }

        } else if (MessageMapper.DATA_MESSAGE_TYPES.contains(message.action) && this.dataConnection != null && this.dataConnection.isOpen()) {
            String json = messageMapper.MapToJson(message);
            this.dataConnection.send(json);
            if (TRACE) {
                LOG.trace("Sent " + message.getClass().getSimpleName() + " to data client.");
            }
            if (SUPERTRACE) {
                LOG.trace("Message contents: " + json);
            }

        }

    }

    /**
     * Messages are removed from index 0, so the inbox is drained in arrival order.
     */
    public Message getNextMessageFromInbox() {

        if (inbox.isEmpty()) {
            LOG.trace("Inbox is empty.");
            return null;
        }

        return inbox.remove(0);
    }

    public boolean isInboxEmpty() {

        return inbox.isEmpty();
    }

    public Message waitForNextMessage(int secondsToWait) {

        // A non-positive wait returns null at once, even if the inbox already holds a message.
        if (secondsToWait <= 0) {
            return null;
        }

        // For example, secondsToWait = 5 sets the cutoff 5000 ms after the current time.
        long cutoff = System.currentTimeMillis() + (secondsToWait * 1000);

        // This loop spins without sleeping, rechecking the inbox until onMessage adds an entry or
        // the cutoff passes.
        while (inbox.isEmpty()) {
            if (System.currentTimeMillis() >= cutoff) {
                LOG.trace("After waiting " + secondsToWait + " seconds, no message has been received.");
                return null;
            }
        }

        return inbox.remove(0);
    }

    public boolean hasClient() {
        // Only presence is checked here; either connection may already be closed without onClose
        // having cleared it yet.
        return this.dataConnection != null && this.signalingConnection != null;
    }

    /**
     * The list is synchronized because the websocket callbacks append to it while callers of the
     * inbox methods remove from it.
     */
    private final List<Message> inbox = Collections.synchronizedList(new ArrayList<Message>());
    private WebSocket dataConnection = null;
    private WebSocket signalingConnection = null;
    private final ServerHost host;
    private final MessageMapper<N, R> messageMapper;

}
