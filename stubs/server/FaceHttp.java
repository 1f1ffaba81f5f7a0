/*
 * Answers face-server and identity-service HTTP calls from two in-memory maps, running every
 * handler under this object's lock so the maps are never used concurrently. Each request passes
 * through reply, which turns a Fail into a JSON error (404 stays 404, any other code gives 400)
 * and any other exception into a 500. Registering and recognising first check that the bytes
 * decode as an image, and recognition ranks each subject by its best thumbnail correlation.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Part of the server stand-in (the face services cannot be had here): the face server the app's
 * FaceHttpClient calls (faces registered per subject, listed, fetched, deleted, and a submitted
 * face recognised against them) and the identity service the iFlytek SDK stand-in calls
 * (POST /identity/ifr/enroll, /verify, /delete with {auth_id, image, params}, answering {"ret": 0}
 * and, for verify, "decision": "accepted" or "rejected"). Two faces are compared by the correlation
 * of their 16x16 grey thumbnails; above 0.9 they count as the same person.
 */
public class FaceHttp extends Web {
    private static final double SAME_PERSON = 0.9;

    /** Registered faces by image id: {subject, bytes}. */
    private final Map<String, Object[]> faces = new LinkedHashMap<>();
    /** The identity service's enrolled face per auth id. */
    private final Map<String, byte[]> identities = new HashMap<>();

    /** Serves the face server on one server and the identity service under /identity/ on the other. */
    public void register(HttpServer face, HttpServer identity) {
        face.createContext("/api/v1/recognition/", ex -> reply(ex, this::face));
        identity.createContext("/identity/", ex -> reply(ex, this::identity));
    }

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    private void reply(HttpExchange ex, Handler h) throws IOException {
        Object r;
        try {
            Call c = new Call(ex);
            synchronized (this) {
                r = h.handle(c);
            }
        } catch (Fail f) {
            JsonObject e = new JsonObject();
            e.addProperty("message", f.getMessage());
            e.addProperty("code", f.code);
            r = new Raw(f.code == 404 ? 404 : 400, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            r = new Raw(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        send(ex, r instanceof Raw ? (Raw) r : Raw.json(r));
    }

    private static byte[] decode(String base64) {
        return blank(base64) ? new byte[0] : Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
    }

    private static byte[] image(String base64) {
        byte[] bytes = decode(base64);
        if (thumbnail(bytes) == null)
            throw new Fail(28, "No face is found in the given image");
        return bytes;
    }

    private static JsonObject faceJson(String id, String subject) {
        JsonObject f = new JsonObject();
        f.addProperty("image_id", id);
        f.addProperty("subject", subject);
        return f;
    }

    private Object face(Call c) throws IOException {
        String path = c.path.substring("/api/v1/recognition".length());
        String method = c.ex.getRequestMethod();
        String subject = c.param("subject");
        if (path.equals("/faces") && method.equals("POST")) {
            byte[] bytes = image(c.param("file"));
            if (blank(subject))
                throw new Fail(20, "subject is required");
            String id = UUID.randomUUID().toString();
            faces.put(id, new Object[]{subject, bytes});
            return faceJson(id, subject);
        }
        if (path.equals("/faces") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            faces.forEach((id, f) -> {
                if (blank(subject) || subject.equals(f[0]))
                    list.add(faceJson(id, (String) f[0]));
            });
            JsonObject page = new JsonObject();
            page.add("faces", list);
            // Paging is fixed: every matching face comes back on page 0 as a single page, and any
            // paging the caller asks for is ignored, whereas the real face server splits the list
            // into pages.
            page.addProperty("page_number", 0);
            page.addProperty("page_size", list.size());
            page.addProperty("total_pages", 1);
            page.addProperty("total_elements", list.size());
            return page;
        }
        if (path.equals("/recognize") && method.equals("POST"))
            return recognize(image(c.param("file")));
        String[] parts = path.split("/");
        Object[] f = parts.length >= 3 && parts[1].equals("faces") ? faces.get(parts[2]) : null;
        if (f == null)
            throw new Fail(404, "Face not found");
        if (parts.length == 4 && parts[3].equals("img") && method.equals("GET")) {
            byte[] bytes = (byte[]) f[1];
            boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            return new Raw(200, png ? "image/png" : "image/jpeg", bytes);
        }
        if (parts.length == 3 && method.equals("DELETE")) {
            faces.remove(parts[2]);
            return faceJson(parts[2], (String) f[0]);
        }
        throw new Fail(404, "Not found");
    }

    /** The subjects whose faces look like this one, the most alike first. */
    private Object recognize(byte[] bytes) throws IOException {
        Map<String, Double> best = new HashMap<>();
        for (Object[] f : faces.values())
            best.merge((String) f[0], similarity(bytes, (byte[]) f[1]), Math::max);
        List<Map.Entry<String, Double>> ranked = new ArrayList<>(best.entrySet());
        ranked.sort(Map.Entry.<String, Double>comparingByValue().reversed());
        JsonArray subjects = new JsonArray();
        for (Map.Entry<String, Double> e : ranked) {
            JsonObject s = new JsonObject();
            s.addProperty("subject", e.getKey());
            s.addProperty("similarity", Math.round(e.getValue() * 10000) / 10000.0);
            subjects.add(s);
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        // The box is always the whole image with probability 1, and exactly one result comes back
        // however many faces the image holds, whereas the real face server locates each face and
        // returns one result per face found.
        JsonObject box = new JsonObject();
        box.addProperty("probability", 1.0);
        box.addProperty("x_min", 0);
        box.addProperty("y_min", 0);
        box.addProperty("x_max", img.getWidth());
        box.addProperty("y_max", img.getHeight());
        JsonObject result = new JsonObject();
        result.add("box", box);
        result.add("subjects", subjects);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject r = new JsonObject();
        r.add("result", results);
        return r;
    }

    private Object identity(Call c) {
        String authId = c.param("auth_id");
        JsonObject r = new JsonObject();
        switch (c.path) {
            case "/identity/ifr/enroll":
                if (thumbnail(decode(c.param("image"))) == null) {
                    // 11700: no face in the image.
                    r.addProperty("ret", 11700);
                    return r;
                }
                identities.put(authId, decode(c.param("image")));
                r.addProperty("ret", 0);
                return r;
            case "/identity/ifr/verify": {
                byte[] enrolled = identities.get(authId);
                double score = enrolled == null ? 0 : similarity(decode(c.param("image")), enrolled);
                r.addProperty("ret", 0);
                r.addProperty("score", Math.round(score * 100));
                r.addProperty("decision", score > SAME_PERSON ? "accepted" : "rejected");
                return r;
            }
            case "/identity/ifr/delete":
                // 10116: the user has no enrolled face.
                r.addProperty("ret", identities.remove(authId) != null ? 0 : 10116);
                return r;
            default:
                throw new Fail(404, "Not found");
        }
    }

    /** A 16x16 grey thumbnail of the image, or null when the bytes are no image. */
    private static double[] thumbnail(byte[] bytes) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
        if (img == null)
            return null;
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.drawImage(img, 0, 0, 16, 16, null);
        g.dispose();
        double[] v = new double[256];
        for (int i = 0; i < 256; i++)
            v[i] = small.getRaster().getSample(i % 16, i / 16, 0);
        return v;
    }

    /** The correlation of the two images' thumbnails (1 for the same bytes, 0 for unlike images). */
    static double similarity(byte[] a, byte[] b) {
        if (Arrays.equals(a, b))
            return 1;
        double[] x = thumbnail(a), y = thumbnail(b);
        if (x == null || y == null)
            return 0;
        double mx = Arrays.stream(x).average().orElse(0), my = Arrays.stream(y).average().orElse(0);
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < x.length; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        if (sxx == 0 || syy == 0)
            return sxx == syy && mx == my ? 1 : 0;
        return Math.max(0, sxy / Math.sqrt(sxx * syy));
    }
}
