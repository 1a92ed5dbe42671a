// Stand-in for the app's backend server, which cannot be had here: its live streams over a
// WebSocket. A client joins channels with {"stream": "connect", "payload": {"target": "<channel>"},
// "access_token": ...} and leaves with "disconnect"; the server sends {"stream": "<channel>",
// "payload": ...} to everyone on the channel.
package com.lanbetro.prive.backend;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

final class Streams extends WebSocketServer {
    private static final Pattern ACCESS_TOKEN = Pattern.compile("[?&]accessToken=([^&]*)");

    private final Backend backend;
    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    Streams(String host, int port, Backend backend) {
        super(new InetSocketAddress(host, port));
        this.backend = backend;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts listening and returns once the port is bound. */
    void open() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("WebSocket server did not start on port " + getPort(), failure);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Matcher m = ACCESS_TOKEN.matcher(handshake.getResourceDescriptor());
        conn.setAttachment(m.find() ? m.group(1) : "");
        channels.put(conn, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String action = message.getString("stream");
            String channel = message.getJSONObject("payload").getString("target");
            String token = message.optString("access_token", conn.<String>getAttachment());
            Set<String> joined = channels.get(conn);
            if (joined == null) {
                return;
            }
            if (action.equals("connect")) {
                if (backend.maySubscribe(token, channel)) {
                    joined.add(channel);
                } else {
                    System.out.println("backend: refused channel " + channel);
                }
            } else if (action.equals("disconnect")) {
                joined.remove(channel);
            }
        } catch (JSONException e) {
            System.out.println("backend: unreadable socket message: " + text);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
        System.out.println("backend: socket error: " + ex);
    }

    /** Sends the payload to every connection that joined the channel. */
    void send(String channel, Object payload) {
        String text;
        try {
            text = new JSONObject().put("stream", channel).put("payload", payload).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        for (Map.Entry<WebSocket, Set<String>> entry : channels.entrySet()) {
            if (entry.getValue().contains(channel) && entry.getKey().isOpen()) {
                entry.getKey().send(text);
            }
        }
    }

    boolean hasSubscriber(String channel) {
        for (Set<String> joined : channels.values()) {
            if (joined.contains(channel)) {
                return true;
            }
        }
        return false;
    }
}
