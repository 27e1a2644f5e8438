// Part of the chat SDK stand-in (no counterpart in the SDK's API): the loopback HTTP link to the stub
// chat server's /im/ endpoints. Requests and answers are JSON in the envelope
// {"code":200|EMError code,"message":...,"data":...}; the session token goes in the "Authorization" header.
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends requests to the stub chat server and unwraps its answers. exchange does one HTTP round
 * trip to base + path and returns the reply text. envelope turns a code other than 200 into a
 * HyphenateException and returns data. upload and download add file handling on top of this.
 */
class EMRest {

    interface Progress {
        void onProgress(int percent);
    }

    private final String base;

    EMRest(String restServer) {
        String b = restServer == null ? "" : restServer.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        // Trailing slashes are cut so that base + "/im/..." joins without a double slash; a null
        // server gives "".
        this.base = b;
    }

    String base() {
        return base;
    }

    /** POST path with a JSON body; returns the envelope's data (JSONObject, JSONArray, String, ... or null). */
    Object post(String path, String token, JSONObject body) throws HyphenateException {
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return envelope(exchange("POST", path, token, "application/json; charset=utf-8", bytes));
    }

    Object get(String path, String token) throws HyphenateException {
        return envelope(exchange("GET", path, token, null, null));
    }

    /** Sends a file to the server; returns the URL it can be fetched from. */
    String upload(String token, File file) throws HyphenateException {
        if (file == null || !file.isFile()) {
            throw new HyphenateException(EMError.FILE_NOT_FOUND, "file not found: " + file);
        }
        byte[] bytes;
        try {
            bytes = readAll(new FileInputStream(file));
        } catch (IOException e) {
            throw new HyphenateException(EMError.FILE_UPLOAD_FAILED, e.toString());
        }
        String name;
        try {
            name = URLEncoder.encode(file.getName(), "UTF-8");
        } catch (IOException e) {
            name = "file";
        }
        Object data = envelope(exchange("POST", "/im/upload?name=" + name, token, "application/octet-stream", bytes));
        if (!(data instanceof JSONObject)) throw new HyphenateException(EMError.FILE_UPLOAD_FAILED, "no url");
        return ((JSONObject) data).optString("url");
    }

    /** Fetches url into target (through a temporary file), reporting progress in percent. */
    void download(String url, File target, Progress progress) throws HyphenateException {
        if (url == null || url.isEmpty()) throw new HyphenateException(EMError.FILE_NOT_FOUND, "no remote file");
        HttpURLConnection c = null;
        File tmp = new File(target.getPath() + ".part");
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code == 404) throw new HyphenateException(EMError.FILE_NOT_FOUND, "file expired or not found");
            if (code != 200) throw new HyphenateException(EMError.FILE_DOWNLOAD_FAILED, "HTTP " + code);
            long total = c.getContentLengthLong();
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int last = -1;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    int p = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != null && p != last) {
                        last = p;
                        progress.onProgress(p);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The download is written to target + ".part" and replaces target only after the whole
            // body has been read.
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target)) throw new HyphenateException(EMError.FILE_DOWNLOAD_FAILED, "cannot write " + target);
        } catch (IOException e) {
            tmp.delete();
            throw new HyphenateException(EMError.FILE_DOWNLOAD_FAILED, e.toString());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private String exchange(String method, String path, String token, String contentType, byte[] body)
            throws HyphenateException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                c.setFixedLengthStreamingMode(body.length);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            // Replies with status 400 or more are read from the error stream, so envelope still
            // sees the server's own code and message.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) throw new HyphenateException(EMError.SERVER_NOT_REACHABLE, "HTTP " + code);
            return new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HyphenateException(EMError.SERVER_NOT_REACHABLE, "chat server not reachable: " + e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static Object envelope(String text) throws HyphenateException {
        try {
            JSONObject j = new JSONObject(text);
            int code = j.optInt("code", EMError.GENERAL_ERROR);
            if (code != 200) throw new HyphenateException(code, j.optString("message", "error " + code));
            return j.isNull("data") ? null : j.get("data");
        } catch (JSONException e) {
            throw new HyphenateException(EMError.GENERAL_ERROR, "bad answer from chat server: " + text);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }
}
