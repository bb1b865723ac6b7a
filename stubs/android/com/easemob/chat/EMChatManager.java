// Stand-in for the EaseMob IM SDK 2.x (com.easemob.chat.EMChatManager), which cannot be had here.
// It logs in and fetches messages over plain HTTP from the project's stand-in server.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMError;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM client: login, logout, connection listeners, event listeners for new messages.
 *
 * <h3>HTTP protocol with the IM server</h3>
 * {@code <base>} is {@link EMChat#getServerUrl()} (default {@code http://127.0.0.1:8089/roundoctor},
 * no trailing slash). All text is UTF-8.
 * <ol>
 * <li><b>Login</b>: {@code POST <base>/im/login}, Content-Type
 * {@code application/x-www-form-urlencoded; charset=UTF-8}, form fields {@code user} and
 * {@code password} (the EaseMob user name and password of the app's user, as given to login).
 * <ul>
 * <li>2xx: success. The body is a JSON object {@code {"session":"<opaque text>"}}; a newer login of
 * the same user must get a new session value. A body without "session" counts as session "".
 * The client calls {@code EMCallBack.onSuccess()}, then {@code ConnectionListener.onConnected()},
 * and starts polling.</li>
 * <li>401 or 403: wrong user or password: {@code onError(EMError.INVALID_PASSWORD_USERNAME, body)}.</li>
 * <li>anything else, or no answer: {@code onError(EMError.UNABLE_CONNECT_TO_SERVER, text)}.</li>
 * </ul></li>
 * <li><b>Messages</b>: while logged in the client sends
 * {@code GET <base>/im/messages?user=<user>&session=<session>} at once after login and then every
 * {@link #getPollInterval()} ms (3000 by default) on a background thread.
 * <ul>
 * <li>200: a JSON array of the messages queued for that user, oldest first; the server removes
 * what it returned from the queue (the client also drops any msgId it has already handed on).
 * Each element: {@code {"msgId":"m1", "from":"appadmin", "to":"<user>", "time":1700000000000,
 * "type":"TXT", "body":"YuanYuan_Giving_gift", "attributes":{"fromUserCellPhone":"138...",
 * "hhCardId":42, "period":3, "unit":1, "em_ignore_notification":false}}}.
 * "time" is epoch milliseconds (default: now); "type" one of TXT, IMAGE, VOICE, LOCATION, VIDEO,
 * FILE, CMD (default TXT); "body" is the text (TextMessageBody; the stand-in has no file bodies);
 * "to" defaults to the user; "msgId" defaults to a random id. Attribute values are JSON strings,
 * integers or booleans (objects and arrays become their JSON text). The app reads
 * testedTime of NEW_TESTED_DATA as a string; the typed getters of EMMessage convert numbers and
 * numeric strings both ways.</li>
 * <li>409, or any 4xx whose body contains "conflict": the account logged in elsewhere (the session
 * is no longer the user's newest). The client stops polling, counts as logged out and calls
 * {@code ConnectionListener.onDisConnected("conflict")} ({@link EMError#CONNECTION_CONFLICT}).</li>
 * <li>anything else, or no answer: the first such failure calls
 * {@code onDisConnected("unable to connect to server: ...")}; polling goes on, and the next good
 * answer calls {@code onReConnected()}.</li>
 * </ul></li>
 * <li><b>Logout</b>: {@code POST <base>/im/logout}, form fields {@code user} and {@code session};
 * the answer is ignored. Polling stops at once. A login first logs out the user who is logged in,
 * and the logout may reach the server after the new login: the server should end the session
 * only when it is still the user's newest one.</li>
 * </ol>
 * <h3>Threads</h3>
 * EMCallBack and ConnectionListener calls are posted to the main thread (the app touches its views
 * there). Every message fetched is handed, on the polling thread, to each EMEventListener as an
 * {@link EMNotifierEvent} with event EventNewMessage (EventNewCMDMessage for type CMD) and the
 * EMMessage as data, after it has been added to the conversation of its sender.
 */
public class EMChatManager {
    private static final String TAG = "EMChatManager";

    /** Extra attribute that marks a message as silent (no notification). */
    public static final String ATTR_IGNORE_NOTIFICATION = "em_ignore_notification";

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_REMEMBERED_IDS = 2000;

    private static final EMChatManager instance = new EMChatManager();

    private static volatile long pollInterval = 3000;

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final List<ListenerEntry> eventListeners = new CopyOnWriteArrayList<ListenerEntry>();
    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    private final Set<String> deliveredIds = new LinkedHashSet<String>();

    /** Raised by every login, logout and conflict; a polling thread runs only for its own value. */
    private int generation = 0;
    private String currentUser;
    private String session;
    private boolean connected;

    private Handler mainHandler;

    private static class ListenerEntry {
        final EMEventListener listener;
        final Set<EMNotifierEvent.Event> events;

        ListenerEntry(EMEventListener listener, Set<EMNotifierEvent.Event> events) {
            this.listener = listener;
            this.events = events;
        }
    }

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Time between two message requests, in milliseconds. */
    public static long getPollInterval() {
        return pollInterval;
    }

    public static void setPollInterval(long millis) {
        pollInterval = Math.max(100, millis);
    }

    // ---------------------------------------------------------------- login / logout

    /**
     * Logs in on a background thread; the callback is called on the main thread. A user who is
     * logged in is logged out first.
     */
    public void login(final String user, final String password, final EMCallBack callback) {
        if (user == null || user.length() == 0 || password == null) {
            postCallbackError(callback, EMError.INVALID_PASSWORD_USERNAME, "user name or password is empty");
            return;
        }
        logout();
        final int expected;
        synchronized (this) {
            expected = generation;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                doLogin(expected, user, password, callback);
            }
        }, "em-login");
        t.setDaemon(true);
        t.start();
    }

    private void doLogin(int expected, String user, String password, final EMCallBack callback) {
        HttpAnswer answer;
        try {
            answer = request("POST", EMChat.getInstance().getServerUrl() + "/im/login",
                    "user=" + enc(user) + "&password=" + enc(password));
        } catch (IOException e) {
            postCallbackError(callback, EMError.UNABLE_CONNECT_TO_SERVER, "unable to connect to server: " + e);
            return;
        }
        if (answer.code == 401 || answer.code == 403) {
            postCallbackError(callback, EMError.INVALID_PASSWORD_USERNAME, answer.body);
            return;
        }
        if (answer.code < 200 || answer.code >= 300) {
            postCallbackError(callback, EMError.UNABLE_CONNECT_TO_SERVER,
                    "server answered " + answer.code + ": " + answer.body);
            return;
        }
        String newSession = "";
        try {
            JSONObject o = new JSONObject(answer.body);
            if (!o.isNull("session")) {
                newSession = String.valueOf(o.get("session"));
            }
        } catch (Exception e) {
            // a body that is not JSON: empty session
        }
        final int gen;
        synchronized (this) {
            if (generation != expected) {
                // logout() or another login() came while this one was on its way
                gen = -1;
            } else {
                generation++;
                gen = generation;
                currentUser = user;
                session = newSession;
                connected = true;
            }
        }
        if (gen < 0) {
            postCallbackError(callback, EMError.GENERAL_ERROR, "login overtaken by logout or another login");
            return;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
                for (ConnectionListener l : connectionListeners) {
                    l.onConnected();
                }
            }
        });
        startPolling(gen, user, newSession);
    }

    /** Logs out at once; the server is told on a background thread. */
    public void logout() {
        final String user;
        final String oldSession;
        synchronized (this) {
            user = currentUser;
            oldSession = session;
            generation++;
            currentUser = null;
            session = null;
            connected = false;
        }
        if (user == null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", EMChat.getInstance().getServerUrl() + "/im/logout",
                            "user=" + enc(user) + "&session=" + enc(oldSession == null ? "" : oldSession));
                } catch (IOException e) {
                    Log.d(TAG, "logout not sent: " + e);
                }
            }
        }, "em-logout");
        t.setDaemon(true);
        t.start();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    // ---------------------------------------------------------------- listeners

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Registers a listener for every event. */
    public void registerEventListener(EMEventListener listener) {
        registerEventListener(listener, null);
    }

    /** Registers a listener for the given events only (all events when null or empty). */
    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        if (listener == null) {
            return;
        }
        unregisterEventListener(listener);
        Set<EMNotifierEvent.Event> set = null;
        if (events != null && events.length > 0) {
            set = new LinkedHashSet<EMNotifierEvent.Event>(Arrays.asList(events));
        }
        eventListeners.add(new ListenerEntry(listener, set));
    }

    public void unregisterEventListener(EMEventListener listener) {
        for (ListenerEntry entry : eventListeners) {
            if (entry.listener == listener) {
                eventListeners.remove(entry);
            }
        }
    }

    // ---------------------------------------------------------------- messages

    /** True when the message carries the attribute em_ignore_notification = true. */
    public boolean isSlientMessage(EMMessage message) {
        return message != null && message.getBooleanAttribute(ATTR_IGNORE_NOTIFICATION, false);
    }

    /** The conversation with a user; an empty one when nothing was received from that user. */
    public EMConversation getConversation(String username) {
        String key = username == null ? "" : username;
        synchronized (conversations) {
            EMConversation c = conversations.get(key);
            if (c == null) {
                c = new EMConversation(key);
                conversations.put(key, c);
            }
            return c;
        }
    }

    // ---------------------------------------------------------------- polling

    private void startPolling(final int gen, final String user, final String sess) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean lost = false;
                while (isCurrent(gen)) {
                    lost = pollOnce(gen, user, sess, lost);
                    if (!isCurrent(gen)) {
                        break;
                    }
                    try {
                        Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "em-poll-" + user);
        t.setDaemon(true);
        t.start();
    }

    private synchronized boolean isCurrent(int gen) {
        return gen == generation;
    }

    /** One request for messages; returns whether the connection now counts as lost. */
    private boolean pollOnce(int gen, String user, String sess, boolean lost) {
        HttpAnswer answer;
        try {
            answer = request("GET", EMChat.getInstance().getServerUrl() + "/im/messages?user=" + enc(user)
                    + "&session=" + enc(sess), null);
        } catch (IOException e) {
            return connectionLost(gen, lost, "unable to connect to server: " + e);
        }
        if (answer.code == 409
                || (answer.code >= 400 && answer.code < 500 && answer.body.toLowerCase().contains("conflict"))) {
            conflict(gen);
            return lost;
        }
        if (answer.code != 200) {
            return connectionLost(gen, lost, "unable to connect to server: " + answer.code);
        }
        if (lost && isCurrent(gen)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener l : connectionListeners) {
                        l.onReConnected();
                    }
                }
            });
        }
        JSONArray array;
        try {
            array = new JSONArray(answer.body.trim().length() == 0 ? "[]" : answer.body);
        } catch (Exception e) {
            Log.e(TAG, "bad message list: " + e);
            return false;
        }
        for (int i = 0; i < array.length() && isCurrent(gen); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            EMMessage message = parseMessage(o, user);
            synchronized (deliveredIds) {
                if (!deliveredIds.add(message.getMsgId())) {
                    continue;
                }
                if (deliveredIds.size() > MAX_REMEMBERED_IDS) {
                    Iterator<String> it = deliveredIds.iterator();
                    it.next();
                    it.remove();
                }
            }
            getConversation(message.getFrom()).addMessage(message);
            dispatch(message);
        }
        return false;
    }

    private boolean connectionLost(int gen, boolean lost, final String error) {
        if (!lost && isCurrent(gen)) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionListener l : connectionListeners) {
                        l.onDisConnected(error);
                    }
                }
            });
        }
        return true;
    }

    private void conflict(int gen) {
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            generation++;
            currentUser = null;
            session = null;
            connected = false;
        }
        Log.d(TAG, "conflict (" + EMError.CONNECTION_CONFLICT + "): logged in on another device");
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : connectionListeners) {
                    l.onDisConnected("conflict");
                }
            }
        });
    }

    private void dispatch(EMMessage message) {
        EMNotifierEvent.Event kind = message.getType() == EMMessage.Type.CMD
                ? EMNotifierEvent.Event.EventNewCMDMessage : EMNotifierEvent.Event.EventNewMessage;
        EMNotifierEvent event = new EMNotifierEvent(kind, message);
        for (ListenerEntry entry : eventListeners) {
            if (entry.events == null || entry.events.contains(kind)) {
                try {
                    entry.listener.onEvent(event);
                } catch (RuntimeException e) {
                    Log.e(TAG, "event listener failed", e);
                }
            }
        }
    }

    static EMMessage parseMessage(JSONObject o, String user) {
        EMMessage.Type type = EMMessage.Type.TXT;
        String typeText = text(o, "type", "TXT").trim().toUpperCase();
        for (EMMessage.Type t : EMMessage.Type.values()) {
            if (t.name().equals(typeText)) {
                type = t;
            }
        }
        EMMessage message = EMMessage.createReceiveMessage(type);
        String id = text(o, "msgId", "");
        if (id.length() > 0) {
            message.setMsgId(id);
        }
        message.setFrom(text(o, "from", ""));
        message.setTo(text(o, "to", user));
        message.setMsgTime(o.optLong("time", System.currentTimeMillis()));
        message.addBody(new TextMessageBody(text(o, "body", "")));
        JSONObject attrs = o.optJSONObject("attributes");
        if (attrs != null) {
            Iterator<String> keys = attrs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (attrs.isNull(key)) {
                    continue;
                }
                Object value = attrs.opt(key);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    value = value.toString();
                }
                message.putAttribute(key, value);
            }
        }
        return message;
    }

    private static String text(JSONObject o, String key, String fallback) {
        if (o.isNull(key)) {
            return fallback;
        }
        return String.valueOf(o.opt(key));
    }

    // ---------------------------------------------------------------- plumbing

    private void postCallbackError(final EMCallBack callback, final int code, final String message) {
        Log.d(TAG, "login failed: " + code + " " + message);
        if (callback == null) {
            return;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(code, message);
            }
        });
    }

    private void postToMain(Runnable r) {
        Handler h;
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            h = mainHandler;
        }
        h.post(r);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static class HttpAnswer {
        final int code;
        final String body;

        HttpAnswer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static HttpAnswer request(String method, String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (form != null) {
                byte[] bytes = form.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                c.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = c.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = "";
            if (in != null) {
                try {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        buf.write(b, 0, n);
                    }
                    body = new String(buf.toByteArray(), "UTF-8");
                } finally {
                    in.close();
                }
            }
            return new HttpAnswer(code, body);
        } finally {
            c.disconnect();
        }
    }
}
