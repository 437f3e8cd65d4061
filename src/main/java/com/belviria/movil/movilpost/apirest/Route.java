/*
 * Builds licence requests and sends them to a server. activar and desactivar wrap a JSON body in a
 * Request. send posts it synchronously, and execute runs it through Dispatcher with callbacks.
 * Every body carries the device id from Regedit and the app version.
 */
package com.belviria.movil.movilpost.apirest;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.store.Regedit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import juno.concurrent.Callback;
import juno.concurrent.Dispatcher;
import tormeren.HttpCallback;
import tormeren.io.IOUtils;

/**
 * Licence server calls: a JSON POST to the base URL stored in the "Route" preferences (key "url")
 * plus the action. The answer is read on a background thread and delivered on the main thread.
 */
public final class Route {
    public static final String DEFAULT_URL = "http://localhost:8470/licencia/";
    /**
     * Holds no state, and the URL is read again from preferences on every send, so a changed
     * server address applies to the next request.
     */
    private static final Route ROUTE = new Route();

    public static Route getRoute() {
        return ROUTE;
    }

    public static String url() {
        return App.getSharedPreferences("Route").getString("url", DEFAULT_URL);
    }

    public Request activar(String codigo, String email, boolean promociones) {
        // The varargs are name, value pairs in order.
        return new Request("activar", json("codigo", codigo, "email", email, "promociones", promociones));
    }

    public Request desactivar(String codigo) {
        return new Request("desactivar", json("codigo", codigo));
    }

    /**
     * The given name/value pairs plus this device's id and the app version.
     */
    private static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject().put("dispositivo", Regedit.get().deviceId()).put("version", AppConfigs.APP_VERSION);
            // kv must alternate a String name and a value: an odd count throws
            // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException. For
            // example, json("codigo", "X") gives {dispositivo, version, codigo:"X"}. A pair named
            // dispositivo or version replaces that default.
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            // A JSONException from put, such as for a non-finite number, becomes unchecked, so
            // callers need not catch it.
            throw new IllegalArgumentException(e);
        }
    }

    public static final class Request {
        private final String action;
        private final JSONObject body;

        Request(String action, JSONObject body) {
            this.action = action;
            this.body = body;
        }

        /**
         * Sends and parses; an HTTP error status is an IOException.
         */
        public JSONObject send() throws Exception {
            // The action is appended to the base, for example DEFAULT_URL followed by activar.
            HttpURLConnection c = (HttpURLConnection) new URL(url() + action).openConnection();
            try {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                // Checked before reading, so the exception carries the code and message instead of
                // failing inside getInputStream.
                if (code >= 400) throw new IOException("HTTP " + code + " " + c.getResponseMessage());
                // The answer must be a JSON object; any other shape throws JSONException.
                return new JSONObject(new String(IOUtils.toByteArray(c.getInputStream()), StandardCharsets.UTF_8));
            } finally {
                // Runs after the body is fully read, and also when sending or parsing fails.
                c.disconnect();
            }
        }

        /**
         * An exception thrown by onResponse also goes to onFailure.
         */
        public void execute(HttpCallback<JSONObject> callback) {
            // this::send is the work Dispatcher runs; both overrides only forward to the caller's
            // HttpCallback.
            Dispatcher.newCall(this::send).execute(new Callback<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) throws Exception {
                    callback.onResponse(json);
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onFailure(e);
                }
            });
        }
    }
}
