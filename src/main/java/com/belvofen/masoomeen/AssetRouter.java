package com.belvofen.masoomeen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class AssetRouter {

    static final String ORIGIN = "https://appassets.androidplatform.net/";
    static final String HOST = "appassets.androidplatform.net";
    static final String ROOT = "www/";

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("html", "text/html");
        TYPES.put("htm", "text/html");
        TYPES.put("css", "text/css");
        TYPES.put("js", "text/javascript");
        TYPES.put("mjs", "text/javascript");
        TYPES.put("json", "application/json");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("webp", "image/webp");
        TYPES.put("gif", "image/gif");
        TYPES.put("ico", "image/x-icon");
        TYPES.put("woff2", "font/woff2");
        TYPES.put("woff", "font/woff");
        TYPES.put("ttf", "font/ttf");
        TYPES.put("txt", "text/plain");
        TYPES.put("xml", "application/xml");
        TYPES.put("webmanifest", "application/manifest+json");
    }

    private AssetRouter() {
    }

    interface Opener {
        InputStream open(String assetPath) throws IOException;
    }

    static final class Result {
        final String asset;
        final String mime;
        final String encoding;
        final int status;
        final String reason;
        final InputStream data;

        Result(String asset, String mime, String encoding, int status, String reason, InputStream data) {
            this.asset = asset;
            this.mime = mime;
            this.encoding = encoding;
            this.status = status;
            this.reason = reason;
            this.data = data;
        }
    }

    static String mimeType(String assetPath) {
        int slash = assetPath.lastIndexOf('/');
        int dot = assetPath.lastIndexOf('.');
        if (dot <= slash) {
            return "application/octet-stream";
        }
        String ext = assetPath.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = TYPES.get(ext);
        return type != null ? type : "application/octet-stream";
    }

    static boolean isText(String mime) {
        return mime.startsWith("text/")
                || mime.equals("application/json")
                || mime.equals("application/xml")
                || mime.equals("image/svg+xml")
                || mime.equals("application/manifest+json");
    }

    static Result route(String path, Opener opener) {
        if (path == null || path.length() == 0) {
            path = "/";
        }
        if (path.startsWith("/") && !path.contains("..") && path.indexOf('\\') < 0 && path.indexOf('\u0000') < 0) {
            String relative = path.substring(1);
            if (relative.length() == 0 || relative.endsWith("/")) {
                relative = relative + "index.html";
            }
            Result hit = tryOpen(relative, opener, 200, "OK");
            if (hit != null) {
                return hit;
            }
            int slash = relative.lastIndexOf('/');
            String leaf = relative.substring(slash + 1);
            if (leaf.indexOf('.') < 0) {
                hit = tryOpen(relative + "/index.html", opener, 200, "OK");
                if (hit != null) {
                    return hit;
                }
            }
        }
        Result missing = tryOpen("404.html", opener, 404, "Not Found");
        if (missing != null) {
            return missing;
        }
        byte[] plain = "Not found".getBytes();
        return new Result(null, "text/plain", "utf-8", 404, "Not Found", new ByteArrayInputStream(plain));
    }

    private static Result tryOpen(String relative, Opener opener, int status, String reason) {
        String asset = ROOT + relative;
        try {
            InputStream data = opener.open(asset);
            if (data == null) {
                return null;
            }
            String mime = mimeType(asset);
            return new Result(asset, mime, isText(mime) ? "utf-8" : null, status, reason, data);
        } catch (IOException missing) {
            return null;
        }
    }
}
