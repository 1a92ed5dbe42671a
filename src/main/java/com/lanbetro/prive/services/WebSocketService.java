/*
 * Keeps a WebSocket open to the app's server for the signed-in user and turns its pushes into
 * local data updates and bus events. Callers bind through LocalBinder and call connect(). Each
 * connect builds a fresh socket, and once it opens, the listener sends JSON commands to join the
 * user's channels and, if one is set, the region channel. Incoming messages are routed by their
 * stream name to Parser, Profile, Realm or the app bus. The connected flag is set only by socket
 * callbacks and gates connect() and disconnect(); a drop while authorized triggers a new connect.
 * A connectivity receiver posts network up or down changes on the bus.
 */
package com.lanbetro.prive.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.lanbetro.prive.AppDelegate;
import com.lanbetro.prive.helpers.API;
import com.lanbetro.prive.helpers.Constants;
import com.lanbetro.prive.helpers.NetworkUtil;
import com.lanbetro.prive.helpers.Parser;
import com.lanbetro.prive.helpers.Profile;
import com.lanbetro.prive.realms.Orders;
import com.lanbetro.prive.realms.RealmStore;

import io.realm.Realm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends IntentService {
    /**
     * Handed to bound clients so they get this service instance directly through getService().
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Written only by the socket callbacks below; connect() and disconnect() read it to skip calls
     * that would change nothing.
     */
    private boolean connected;
    private BroadcastReceiver networkStatusListener;
    static String tag = "PRIVE-WEBSOCKETS";
    /**
     * Static, so one socket reference is shared by all instances; each createSocket call points it
     * at a new socket.
     */
    static WebSocket ws;
    /**
     * -1 means no broadcast has been seen yet, so the first connectivity broadcast always posts an
     * event; being static, the value is shared by all instances.
     */
    private static int lastStatus = -1;

    public WebSocketService() {
        super("WebSocketService");
        Log.e(tag, "Service started");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.networkStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: starting at -1, a connected broadcast posts connected=true, a second
                // connected broadcast posts nothing, and a later disconnected one posts false.
                // Only changes reach the bus.
                int currentStatus = NetworkUtil.isConnected(AppDelegate.getAppContext()) ? 1 : 0;

                if (lastStatus != currentStatus) {
                    lastStatus = currentStatus;

                    Constants.NetworkStatusChanged notification = new Constants.NetworkStatusChanged();
                    notification.connected = currentStatus == 1;

                    AppDelegate.getBus().post(notification);
                }
            }
        };

        registerReceiver(this.networkStatusListener, theFilter);
    }

    private void createSocket() {
        // The TCP connect step is limited to 5000 ms.
        WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
        try {
            SharedPreferences sharedPreferences = AppDelegate.getSharedPreferences();
            String access_token = sharedPreferences.getString("accessToken", "");

            // createSocket only prepares the socket and its listener; the connection itself is
            // opened in connect().
            ws = factory.createSocket(Constants.WebSocketsURL + "?clientID=" + Constants.OAUTH_CLIENT_ID + "&accessToken=" + access_token);
            ws.addListener(new WebSocketAdapter() {
                // Every message must be a JSON object with a stream name; getString and
                // getJSONObject throw JSONException on a missing key, which ends handling of that
                // message. Streams are matched with contains, and none of the four prefixes is a
                // substring of another, so the order of the checks does not change the route.
                @Override
                public void onTextMessage(WebSocket websocket, String text) throws Exception {
                    JSONObject dict = new JSONObject(text);
                    if (dict != null) {
                        final String stream = dict.getString("stream");
                        Log.e(tag, "server dict: " + dict);
                        if (stream != null) {
                            Log.e(tag, "stream: " + stream);
                            if (stream.contains("region-")) {
                                JSONObject payload = dict.getJSONObject("payload");
                                if (payload != null) {
                                    Log.e(tag, "server - region info changed");

                                    // A region push triggers a reload of that id through
                                    // Parser.venue, with an empty completion handler.
                                    Integer idRegion = payload.getInt("id");
                                    if (idRegion != null) {
                                        Parser.venue(idRegion, new Parser.ParserCompletionHandler() {
                                            @Override
                                            public void callback() {
                                            }
                                        });
                                    }
                                }
                            } else if (stream.contains("user-")) {
                                JSONObject payload = dict.getJSONObject("payload");
                                if (payload != null) {
                                    Log.e(tag, "server - profile changed");
                                    Profile.update(payload);
                                }
                            } else if (stream.contains("user_unredeemed-")) {
                                Log.e(tag, "server - unredeemed changed");
                                final JSONArray payload = dict.getJSONArray("payload");
                                if (payload != null) {
                                    // The Realm work runs on an AsyncTask thread and opens its own
                                    // Realm, closed at the end, because a Realm instance belongs
                                    // to the thread that opened it.
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (payload.length() > 0) {
                                                Log.e("Prive", "unredeemed reservations > 0");
                                                Realm realm = RealmStore.get();
                                                // All orders are written in one transaction. An
                                                // element that fails to parse is skipped with a
                                                // stack trace, and the rest are still committed.
                                                realm.beginTransaction();

                                                for (int i = 0; i < payload.length(); i++) {
                                                    try {
                                                        JSONObject data = payload.getJSONObject(i);
                                                        Parser.parseOrder(data, realm);
                                                    } catch (JSONException c) {
                                                        c.printStackTrace();
                                                    }
                                                }

                                                realm.commitTransaction();
                                                realm.close();
                                            } else {
                                                Log.e("Prive", "unredeemed reservations == 0");
                                                Realm realm = RealmStore.get();

                                                // When the server sends an empty list but Realm
                                                // still holds orders with Unredeemed status,
                                                // Parser.orders fetches the order list again; if
                                                // none are stored, nothing changes.
                                                if (realm.where(Orders.class).equalTo("status", Orders.OrderStatus.Unredeemed.getValue()).count() > 0) {
                                                    Log.e("Prive", "unredeemed orders in realm > 0");
                                                    Parser.orders(null);
                                                } else {
                                                    Log.e("Prive", "unredeemed orders in realm == 0");
                                                }

                                                realm.close();
                                            }
                                        }
                                    });
                                }
                            } else if (stream.contains("user_redeemed_entrances-")) {
                                Log.e(tag, "server - redeemed entrances");

                                JSONObject payload = dict.getJSONObject("payload");
                                if (payload != null) {
                                    Integer quantity = payload.getInt("quantity");
                                    JSONObject venue = payload.getJSONObject("venue");

                                    if (quantity != null && venue != null) {
                                        Integer idVenue = venue.getInt("id");
                                        String venueName = venue.getString("name");
                                        String venueCity = venue.getString("city");

                                        if (idVenue != null && venueName != null && venueCity != null) {
                                            // This event is raised only while the app is in the
                                            // foreground and a bus exists; in the background the
                                            // push is dropped and orders are not refetched.
                                            if (!AppDelegate.isApplicationOnBackground() && AppDelegate.getBus() != null) {
                                                Parser.orders(null);

                                                Constants.LocalNotificationShowEntrancesRedeemed notification = new Constants.LocalNotificationShowEntrancesRedeemed();
                                                notification.idVenue = idVenue;
                                                notification.city = venueCity;
                                                notification.name = venueName;
                                                notification.quantity = quantity;

                                                AppDelegate.getBus().post(notification);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                    super.onConnectError(websocket, exception);

                    // Clearing the flag lets a later connect() try again.
                    connected = false;

                    Log.i(tag, "Connect error: " + exception.getLocalizedMessage());
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);

                    // The flag must be false before connect() is called, or connect() would return
                    // without doing anything. As a result, a disconnect() while the user is still
                    // authorized leads straight to a reconnect.
                    connected = false;

                    if (API.isAuthorized()) {
                        connect();
                    }

                    Log.i(tag, "Disconnected, closed by server: " + closedByServer);
                }

                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);

                    connected = true;

                    if (API.isAuthorized()) {
                        // Channel names are a stream prefix plus the id, the same prefixes
                        // onTextMessage routes on: for a profile id of 42 this joins user-42,
                        // user_unredeemed-42 and user_redeemed_entrances-42.
                        joinToChannel("user-" + Profile.getId());
                        joinToChannel("user_unredeemed-" + Profile.getId());
                        joinToChannel("user_redeemed_entrances-" + Profile.getId());

                        // A null or non-positive region id means no region channel is joined.
                        if (Profile.getIdRegion() != null && Profile.getIdRegion() > 0) {
                            joinToChannel("region-" + Profile.getIdRegion());
                        }
                    }

                    Log.i(tag, "Connected");
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued intents are only logged; the socket is driven through the binder methods instead.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(tag, "onHandleIntent");
    }

    public class LocalBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Creates a new socket and waits on future.get() until the opening handshake finishes or
     * fails, so the calling thread is blocked for that time. Failures are only printed.
     */
    public void connect() {
        if (!isConnected()) {
            createSocket();

            ExecutorService es = Executors.newSingleThreadExecutor();
            Future<WebSocket> future = ws.connect(es);

            try {
                future.get();
            } catch (ExecutionException e) {
                e.printStackTrace();

                if (e.getCause() instanceof WebSocketException) {
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while connected; the resulting onDisconnected reconnects unless authorization has
     * been dropped first.
     */
    public void disconnect() {
        if (isConnected()) {
            ws.disconnect();
        }
    }

    private void joinToChannel(String channel) {
        workWithChannel(channel, "connect");
    }

    private void leaveChannel(String channel) {
        workWithChannel(channel, "disconnect");
    }

    /**
     * Sends one JSON command over the current socket, so ws must already exist. Example:
     * joinToChannel("region-7") sends stream "connect" with payload {"target":"region-7"} plus
     * access_token and client_id; leaving a channel uses stream "disconnect".
     */
    private void workWithChannel(String channel, String action) {

        SharedPreferences sharedPreferences = AppDelegate.getSharedPreferences();
        String access_token = sharedPreferences.getString("accessToken", "");

        Map<String, String> payload = new HashMap<>();
        payload.put("target", channel);

        Map<String, Object> postData = new HashMap<>();

        postData.put("stream", action);
        postData.put("payload", payload);
        postData.put("access_token", access_token);
        postData.put("client_id", Constants.OAUTH_CLIENT_ID);

        Gson gson = new Gson();
        String json = gson.toJson(postData);

        ws.sendText(json);
    }

    /**
     * Leaves the old region channel only when its id is positive, then always joins the new one:
     * switchRegion(3, 5) sends disconnect for region-3 and connect for region-5, while
     * switchRegion(null, 5) only joins region-5.
     */
    public void switchRegion(Integer idFrom, Integer idTo) {
        if (idFrom != null && idFrom > 0) {
            leaveChannel("region-" + idFrom);
        }
        joinToChannel("region-" + idTo);
    }
}
