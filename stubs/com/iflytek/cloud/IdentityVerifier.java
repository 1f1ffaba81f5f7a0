// Stand-in for the iFlytek SDK's IdentityVerifier (com.iflytek.cloud): the client of a remote
// identity (face) service. The service is reached over HTTP at the "server_url" parameter: the
// written data of a session goes to <server_url>/<scene>/<sst> and a command to
// <server_url>/<scene>/<cmd>, as a JSON body {"auth_id", "image" (Base64, sessions only), "params"};
// the service's JSON answer goes to the listener as an IdentityResult, a failure as a SpeechError,
// on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class IdentityVerifier {

    private static IdentityVerifier instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, String> parameters = new HashMap<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private IdentityListener sessionListener;
    private Future<?> running;
    private int generation;

    public static synchronized IdentityVerifier createVerifier(Context context, InitListener listener) {
        if (instance == null) {
            instance = new IdentityVerifier();
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return instance;
    }

    public static synchronized IdentityVerifier getVerifier() {
        return instance;
    }

    public boolean setParameter(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }


    /** Starts a session (its kind is the "sst" parameter); its data follows through writeData. */
    public void startWorking(IdentityListener listener) {
        sessionListener = listener;
        written.reset();
    }

    /**
     * The scene and params arguments are ignored in this stub, which only buffers the bytes until
     * stopWrite sends them in one request; the iFlytek SDK uses these arguments for the data it
     * passes to its service.
     */
    public void writeData(String scene, String params, byte[] data, int offset, int length) {
        written.write(data, offset, length);
    }

    /** Ends the session's data and sends it to the service. */
    public void stopWrite(String scene) {
        String image = Base64.encodeToString(written.toByteArray(), Base64.NO_WRAP);
        written.reset();
        send(scene + "/" + parameters.get("sst"), image, null, sessionListener);
    }

    public void execute(String scene, String cmd, String params, IdentityListener listener) {
        send(scene + "/" + cmd, null, params, listener);
    }

    /** Drops the running request: its listener hears nothing more. */
    public void cancel() {
        generation++;
        if (running != null) {
            running.cancel(true);
        }
    }

    public boolean destroy() {
        cancel();
        synchronized (IdentityVerifier.class) {
            instance = null;
        }
        return true;
    }

    private void send(String path, String image, String params, IdentityListener listener) {
        String server = parameters.get("server_url");
        if (server == null || listener == null) {
            if (listener != null) {
                listener.onError(new SpeechError(SpeechError.ERROR_INVALID_PARAM));
            }
            return;
        }
        int call = ++generation;
        JSONObject body = new JSONObject();
        try {
            body.put("auth_id", parameters.get("auth_id"));
            body.putOpt("image", image);
            body.putOpt("params", params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        running = worker.submit(() -> {
            Object answer;
            try {
                answer = new IdentityResult(post(server + "/" + path, body.toString()));
            } catch (SocketTimeoutException e) {
                answer = new SpeechError(SpeechError.ERROR_NETWORK_TIMEOUT);
            } catch (IOException e) {
                answer = new SpeechError(SpeechError.ERROR_NO_NETWORK, e.getMessage() != null ? e.getMessage() : "无有效的网络连接");
            }
            Object result = answer;
            handler.post(() -> {
                if (call != generation) {
                    return;
                }
                if (result instanceof IdentityResult) {
                    listener.onResult((IdentityResult) result, true);
                } else {
                    listener.onError((SpeechError) result);
                }
            });
        });
    }

    private static String post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
            }
            return buffer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
