// Stand-in for Facebook's Graph API, which is not here: a server on this machine that the SDK is
// pointed at by its domain setting. It answers GET me and me/friends with the fields asked for, from
// the objects that a test gives it, a GET of a request id with that request, a DELETE, and the
// SDK's own app-settings request, and records what it was asked.
package com.facebook.graph;

import com.facebook.FacebookSdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GraphServer
{
    /** The domain that the SDK is given: its Graph host is graph.localhost. */
    private static final String DOMAIN = "localhost";

    /** What was asked, as "METHOD path", in order. */
    public static final List<String> asked = new CopyOnWriteArrayList<>();
    /** The objects served by path, such as "me", "me/friends" (its "data") or a request id. */
    public static final Map<String, JSONObject> objects = new ConcurrentHashMap<>();

    private static HttpServer server;

    private GraphServer()
    {
    }

    /** Starts the server once, empty, and points the SDK at it. */
    public static void serve() throws IOException
    {
        asked.clear();
        objects.clear();
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", GraphServer::answer);
            server.start();
            installUrlConnections();
        }
        FacebookSdk.setFacebookDomain(DOMAIN + ":" + server.getAddress().getPort());
    }

    /**
     * The SDK's connections go through OkHttp, as on Android, and its Graph host is sent plain to
     * this server, which has no certificate. A JVM takes one such factory, which any copy of this
     * class installs.
     */
    private static void installUrlConnections()
    {
        OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
        URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (url.getHost().equals("graph." + DOMAIN))
                    url = new URL("http", DOMAIN, url.getPort(), url.getFile());
                return okHttp.open(url);
            }
        };
        try
        {
            URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? handler : null);
        }
        catch (Error installedBefore)
        {
            // a copy of this class in another Robolectric sandbox installed it
        }
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "");
        asked.add(method + " " + path);
        try (InputStream body = exchange.getRequestBody())
        {
            while (body.read(new byte[4096]) > 0)
                continue;
        }
        int status = 200;
        JSONObject answer;
        try
        {
            JSONObject object = objects.get(path);
            if (method.equals("DELETE"))
                answer = new JSONObject().put("success", true);
            else if (path.equals(FacebookSdk.getApplicationId()))
                answer = appSettings();
            else if (object != null)
                answer = select(object, query(exchange, "fields"));
            else
            {
                status = 404;
                answer = new JSONObject().put("error", new JSONObject().put("message", "Unknown path " + path)
                        .put("type", "GraphMethodException").put("code", 100));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The app's settings: the app invite dialog has a web fallback. */
    private static JSONObject appSettings() throws JSONException
    {
        JSONObject invite = new JSONObject().put("name", "com.facebook.platform.action.request.APPINVITES_DIALOG|APP_INVITES_DIALOG")
                .put("url", "/dialog/app_invites").put("versions", new JSONArray().put(20140701));
        return new JSONObject().put("android_dialog_configs", new JSONObject().put("data", new JSONArray().put(invite)));
    }

    /** The id and the fields asked for, of the object or of each object of its "data". */
    private static JSONObject select(JSONObject object, String fields) throws JSONException
    {
        if (fields == null)
            return object;
        JSONArray data = object.optJSONArray("data");
        if (data != null)
        {
            JSONArray selected = new JSONArray();
            for (int i = 0; i < data.length(); ++i)
                selected.put(select(data.getJSONObject(i), fields));
            return new JSONObject().put("data", selected);
        }
        JSONObject selected = new JSONObject().put("id", object.opt("id"));
        for (String field : fields.split(","))
        {
            String name = field.trim();
            if (object.has(name))
                selected.put(name, object.get(name));
        }
        return selected;
    }

    private static String query(HttpExchange exchange, String name) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&"))
        {
            if (parameter.startsWith(name + "="))
                return URLDecoder.decode(parameter.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }
}
