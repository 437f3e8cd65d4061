/*
 * Small client for the Drive v3 REST API. Every call goes through open, which builds the URL from
 * the stored base, adds the bearer token, writes any body and turns a status of 400 or more into
 * an IOException. Metadata answers are parsed with the shared Jackson mapper into File or
 * FileList. Content answers are wrapped as a ResponseBody with the response headers. The token is
 * fixed per instance, so a new token needs a new GoogleDrive.
 */
package com.belviria.movil.movilpost.api.drive;

import com.belviria.movil.movilpost.App;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import tormeren.Headers;
import tormeren.RequestBody;
import tormeren.ResponseBody;
import tormeren.io.IOUtils;

/**
 * The Drive v3 REST calls the sync makes, with a bearer token. The base URL is stored in the
 * "GoogleDrive" preferences, key "url". An HTTP error status is an IOException with the answer.
 */
public class GoogleDrive {
    public static final String DEFAULT_URL = "http://localhost:8471/";
    /**
     * Field mask requested on every metadata call, so each answer fills exactly the members of
     * File.
     */
    static final String FIELDS = "id,name,mimeType,fileExtension,modifiedTime";
    /**
     * Unknown JSON properties are ignored, so extra fields in an answer do not break parsing.
     */
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String token;
    /**
     * Read once per instance; the paths below are appended with no leading slash, so the stored
     * base must end with one.
     */
    private final String url = App.getSharedPreferences("GoogleDrive").getString("url", DEFAULT_URL);

    public GoogleDrive(String accessToken) {
        this.token = accessToken;
    }

    /**
     * PATCH goes as POST with X-HTTP-Method-Override, which HttpURLConnection needs.
     */
    private HttpURLConnection open(String method, String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // getResponseCode sends the request; for an error status the text comes from
        // getErrorStream, which may be null, and the message is then left empty.
        if (c.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            InputStream err = c.getErrorStream();
            throw new IOException("Drive " + c.getResponseCode() + ": " + (err == null ? "" : new String(IOUtils.toByteArray(err), StandardCharsets.UTF_8)));
        }
        // The connection is returned open and not disconnected here; the caller reads the answer
        // from it.
        return c;
    }

    private <T> T json(HttpURLConnection c, Class<T> type) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return JSON.readValue(in, type);
        }
    }

    private static ResponseBody body(HttpURLConnection c) throws IOException {
        // The input stream is handed over unread, and the caller consumes it.
        return new ResponseBody(new Headers(c.getHeaderFields()), c.getInputStream());
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    public ResponseBody get(String id) throws IOException {
        // alt=media asks for the file's bytes instead of its metadata.
        return body(open("GET", "drive/v3/files/" + id + "?alt=media", null, null));
    }

    public ResponseBody export(String id, String mimeType) throws IOException {
        // Export converts a Drive-native document to mimeType. Only the MIME type is URL-encoded;
        // the id goes in as is.
        return body(open("GET", "drive/v3/files/" + id + "/export?mimeType=" + enc(mimeType), null, null));
    }

    public FileList list(String q) throws IOException {
        // Reads one page of up to 1000 files; no page token is requested or followed.
        return json(open("GET", "drive/v3/files?pageSize=1000&q=" + enc(q) + "&fields=" + enc("files(" + FIELDS + ")"), null, null), FileList.class);
    }

    /**
     * The first file the query finds, or null.
     */
    public File find(String q) throws IOException {
        List<File> files = list(q).files;
        // When several files match, which one comes first depends on the order Drive returns them
        // in.
        return files.isEmpty() ? null : files.get(0);
    }

    public File createFolder(String name) throws IOException {
        // A folder is a metadata-only file with the folder MIME type. No parents are given here.
        byte[] meta = JSON.writeValueAsBytes(JSON.createObjectNode().put("name", name).put("mimeType", "application/vnd.google-apps.folder"));
        return json(open("POST", "drive/v3/files?fields=" + FIELDS, "application/json; charset=UTF-8", meta), File.class);
    }

    public File create(String name, InputStream in, String mimeType, String parentId) throws IOException {
        // Reads the whole stream into memory first; the stream is not closed here.
        return create(name, IOUtils.toByteArray(in), mimeType, parentId);
    }

    /**
     * Multipart upload: the metadata (name, type, parent) and the content in one request.
     */
    public File create(String name, byte[] data, String mimeType, String parentId) throws IOException {
        ObjectNode meta = JSON.createObjectNode().put("name", name).put("mimeType", mimeType);
        meta.putArray("parents").add(parentId);
        // A fresh random UUID serves as the boundary, so the delimiter is new on every upload.
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Body layout: "--B", the JSON part, "--B", the content part, then "--B--". Each part
        // header ends with an empty line (CRLF CRLF) before its data.
        body.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        JSON.writeValue(body, meta);
        body.write(("\r\n--" + boundary + "\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return json(open("POST", "upload/drive/v3/files?uploadType=multipart&fields=" + FIELDS,
                "multipart/related; boundary=" + boundary, body.toByteArray()), File.class);
    }

    /**
     * Replaces the content of the file (sent as is, without gzip).
     */
    public File update(File file, RequestBody data) throws IOException {
        // uploadType=media sends only the bytes, so the name and parents stay as they are. The
        // content type and the bytes come from data.
        return json(open("PATCH", "upload/drive/v3/files/" + file.id + "?uploadType=media&fields=" + FIELDS, data.mediaType, data.data), File.class);
    }

    public static class File {
        /** Drive sends no fileExtension for its own types (spreadsheets): it stays "". */
        public String id, name, mimeType, fileExtension = "";
        /**
         * Jackson parses this from the ISO-8601 modifiedTime string in the answer.
         */
        public Date modifiedTime;

        @Override
        public String toString() {
            return name + " [" + id + ", " + mimeType + "]";
        }
    }

    public static class FileList {
        /**
         * Starts empty, so an answer without files gives an empty list, and find returns null
         * instead of failing.
         */
        public List<File> files = new ArrayList<>();
    }
}
