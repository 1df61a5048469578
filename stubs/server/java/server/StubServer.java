/*
 * Serves HTTP on the loopback address: handle sends GET requests under /files/ to serveFile and,
 * for everything else, decodes a URL-encoded POST body and calls route while holding the instance
 * lock, so the in-memory maps serve one request at a time. Each failure becomes a JSON body of
 * error true and a message, with the HttpError's status code or 500. A phone gets a 40-hex-digit
 * token from otp/login and then otp/login/verify, and every other endpoint needs it as "Token X"
 * in the Authorization header. The seed's relative days and minutes become real dates when the
 * server starts, and each progress report gets a rising sequence number so the subject endpoint
 * can find the lesson reported last.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's server, which is no part of this program and cannot be had. It answers
 * the endpoints of AppConfig that the app uses, on 127.0.0.1, with state kept in memory: the content
 * and users come from seed.json at start; sign-in tokens, bookmarks and lesson progress are made by
 * requests. OTPs are printed on the console (the SMS stand-in). Files beside the seed in files/ are
 * served by GET at /files/NAME. Subscriptions are given only by {@link #setSubscription}.
 */
public class StubServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** An answer other than 200: its status code and message. */
    private static class HttpError extends Exception {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Path files;
    private final JSONObject course;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> subjects = new LinkedHashMap<>(), chapters = new LinkedHashMap<>(),
            lessons = new LinkedHashMap<>(), quizzes = new LinkedHashMap<>(), exams = new LinkedHashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>(), pendingOtps = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, LocalDate> subscriptions = new HashMap<>();
    private final Map<String, Set<Integer>> bookmarks = new HashMap<>();
    /** phone -> lesson id -> {progress, duration, sequence number of the report}. */
    private final Map<String, Map<Integer, long[]>> progress = new HashMap<>();
    private long sequence;

    private StubServer(int port, Path seed) throws IOException, JSONException {
        JSONObject s = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8));
        files = seed.toAbsolutePath().getParent().resolve("files").normalize();
        course = s.getJSONObject("course");
        for (JSONObject u : list(s, "users")) users.put(u.getString("phone"), u);
        for (JSONObject o : list(s, "subjects")) subjects.put(o.getInt("id"), o);
        for (JSONObject o : list(s, "lessons")) lessons.put(o.getInt("id"), o);
        for (JSONObject o : list(s, "quizzes")) quizzes.put(o.getInt("id"), o);
        for (JSONObject o : list(s, "chapters")) {
            o.put("scheduled", o.has("scheduled_in_days") ? LocalDate.now().plusDays(o.getInt("scheduled_in_days")).toString() : "null");
            chapters.put(o.getInt("id"), o);
        }
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        for (JSONObject o : list(s, "exams")) {
            o.put("from", now.plusMinutes(o.getInt("from_minutes")).format(TIME));
            o.put("to", now.plusMinutes(o.getInt("to_minutes")).format(TIME));
            exams.put(o.getInt("id"), o);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on port (0 = a free one) with the seed stubs/server/seed.json of the working directory. */
    public static StubServer start(int port) throws IOException, JSONException {
        return start(port, "stubs/server/seed.json");
    }

    public static StubServer start(int port, String seedPath) throws IOException, JSONException {
        return new StubServer(port, Path.of(seedPath));
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
                args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("Stub server at " + server.url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The OTP last printed for phone, or null. */
    public synchronized String lastOtp(String phone) { return lastOtps.get(phone); }

    /** Gives the user a subscription ending on endDate (yyyy-MM-dd, inclusive), or takes it away when null. */
    public synchronized void setSubscription(String phone, String endDate) {
        if (!users.containsKey(phone)) throw new IllegalArgumentException("unknown phone " + phone);
        if (endDate == null) subscriptions.remove(phone);
        else subscriptions.put(phone, LocalDate.parse(endDate));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            int code = 200;
            JSONObject answer;
            try {
                if (!ex.getRequestMethod().equals("POST")) throw new HttpError(405, "POST only");
                Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String host = ex.getRequestHeaders().getFirst("Host");
                synchronized (this) {
                    answer = route(path, p, ex.getRequestHeaders().getFirst("Authorization"), host == null ? url() : "http://" + host);
                }
            } catch (HttpError e) {
                code = e.code;
                answer = error(e.getMessage());
            } catch (Exception e) {
                code = 500;
                answer = error(String.valueOf(e));
            }
            send(ex, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String path, Map<String, String> p, String auth, String base) throws Exception {
        if (path.equals("/api/v1/otp/login/")) return otpLogin(p);
        if (path.equals("/api/v1/otp/login/verify/")) return otpVerify(p);
        String phone = auth != null && auth.startsWith("Token ") ? tokens.get(auth.substring(6).trim()) : null;
        if (phone == null) throw new HttpError(401, "unauthorized");
        switch (path) {
            case "/api/v1/course/subjects/": return subjects(p, base);
            case "/api/v1/single/subject/": return subject(phone, p, false);
            case "/api/v1/subject/bookmarks/": return subject(phone, p, true);
            case "/api/v1/single/chapter/": return chapter(phone, p, base, false);
            case "/api/v1/chapter/bookmarks/": return chapter(phone, p, base, true);
            case "/api/v1/trigger/bookmark/": return bookmark(phone, p);
            case "/api/v1/lesson/progress/": return lessonProgress(phone, p);
            case "/api/v1/chapter/quizzes/": return chapterQuizzes(p);
            case "/api/v1/chapter/quiz/questions/", "/api/v1/lesson/quiz/questions/":
                return questions(find(quizzes, p, "quiz_id"));
            case "/api/v1/exam/quiz/questions/": return questions(find(exams, p, "exam_id"));
            case "/api/v1/chapter/quiz/submit/", "/api/v1/lesson/quiz/submit/":
                return submit(find(quizzes, p, "quiz_id"), p);
            case "/api/v1/exam/quiz/submit/": return submit(find(exams, p, "exam_id"), p);
            case "/api/v1/exams/": return examList(p);
            default: throw new HttpError(404, "no such endpoint");
        }
    }

    private JSONObject otpLogin(Map<String, String> p) throws Exception {
        String phone = p.getOrDefault("phone", "");
        if (!users.containsKey(phone)) return error("No account for this phone number");
        String otp = String.format("%06d", random.nextInt(1_000_000));
        lastOtps.put(phone, otp);
        pendingOtps.put(phone, otp);
        System.out.println("OTP for " + phone + ": " + otp);
        return new JSONObject().put("error", false).put("message", "OTP sent");
    }

    private JSONObject otpVerify(Map<String, String> p) throws Exception {
        String phone = p.getOrDefault("phone", "");
        String otp = pendingOtps.get(phone);
        if (otp == null || !otp.equals(p.get("otp"))) return error("Invalid OTP");
        pendingOtps.remove(phone);
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 40; i++) token.append(Character.forDigit(random.nextInt(16), 16));
        tokens.put(token.toString(), phone);
        JSONObject u = users.get(phone);
        JSONObject a = new JSONObject().put("error", false).put("token", token.toString());
        for (String k : new String[] {"name", "email", "phone", "dynamic_link", "gender", "address", "student_id", "default_course"})
            a.put(k, u.get(k));
        return a.put("default_course_title", u.getInt("default_course") == course.getInt("id") ? course.getString("title") : "null");
    }

    private JSONObject subjects(Map<String, String> p, String base) throws Exception {
        int courseId = intParam(p, "course_id");
        JSONArray a = new JSONArray();
        for (JSONObject s : subjects.values()) {
            if (s.getInt("course") != courseId) continue;
            a.put(new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                    .put("img", link(base, s, "img")).put("header_img", link(base, s, "header_img")).put("header", s.getString("header")));
        }
        return new JSONObject().put("subjects", a);
    }

    /** single/subject, or with onlyBookmarked the subject's chapters holding a bookmarked lesson. */
    private JSONObject subject(String phone, Map<String, String> p, boolean onlyBookmarked) throws Exception {
        int subjectId = find(subjects, p, "subject_id").getInt("id");
        LocalDate end = subscriptions.get(phone);
        JSONObject a = new JSONObject().put("subscription", end != null).put("expired", end == null || end.isBefore(LocalDate.now()));
        JSONArray list = new JSONArray(), progresses = new JSONArray();
        long[] last = null;
        JSONObject lastLesson = null;
        for (JSONObject c : chapters.values()) {
            if (c.getInt("subject") != subjectId) continue;
            int done = 0;
            boolean marked = false;
            for (JSONObject l : lessonsOf(c)) {
                long[] pr = progressOf(phone).get(l.getInt("id"));
                marked |= bookmarksOf(phone).contains(l.getInt("id"));
                if (pr == null) continue;
                if (completed(pr)) done++;
                if (last == null || pr[2] > last[2]) { last = pr; lastLesson = l; }
            }
            if (onlyBookmarked && !marked) continue;
            list.put(new JSONObject().put("id", c.getInt("id")).put("title", c.getString("title"))
                    .put("child_count", lessonsOf(c).size()).put("scheduled", c.getString("scheduled"))
                    .put("subscription_required", c.optBoolean("subscription_required"))
                    .put("free_assistance", c.optBoolean("free_assistance")));
            progresses.put(new JSONObject().put("chapter", c.getInt("id")).put("progress", done));
        }
        if (onlyBookmarked) return a.put("chapters", list);
        a.put("mentor_phone_number", course.getString("mentor_phone_number")).put("is_last_lesson", last != null);
        if (last != null) {
            JSONObject c = chapters.get(lastLesson.getInt("chapter"));
            a.put("last_lesson", new JSONObject().put("lesson", lastLesson.getInt("id")).put("title", lastLesson.getString("title"))
                    .put("chapter_title", c.getString("title")).put("chapter_id", c.getInt("id"))
                    .put("progress", last[0]).put("duration", last[1]));
        }
        return a.put("chapter_progresses", progresses).put("chapters", list);
    }

    /** single/chapter (by chapter_id, or lesson_id for that lesson's chapter), or only its bookmarked lessons. */
    private JSONObject chapter(String phone, Map<String, String> p, String base, boolean onlyBookmarked) throws Exception {
        JSONObject c = p.containsKey("chapter_id") || !p.containsKey("lesson_id") ? find(chapters, p, "chapter_id")
                : chapters.get(find(lessons, p, "lesson_id").getInt("chapter"));
        JSONArray list = new JSONArray(), progresses = new JSONArray(), marks = new JSONArray();
        for (JSONObject l : lessonsOf(c)) {
            int id = l.getInt("id");
            long[] pr = progressOf(phone).get(id);
            boolean marked = bookmarksOf(phone).contains(id);
            if (pr != null) progresses.put(new JSONObject().put("lesson", id).put("progress", pr[0]).put("completed", completed(pr)));
            if (marked) marks.put(new JSONObject().put("lesson", id));
            if (onlyBookmarked && !marked) continue;
            list.put(new JSONObject().put("id", id).put("title", l.getString("title"))
                    .put("stream_link", link(base, l, "stream")).put("download_link", link(base, l, "download"))
                    .put("thumb_image", link(base, l, "thumb")).put("attachment", link(base, l, "attachment"))
                    .put("is_quiz", l.has("quiz")).put("lesson_type", l.getInt("lesson_type"))
                    .put("duration", l.getString("duration")).put("order", l.getInt("order"))
                    .put("quiz_id", l.has("quiz") ? String.valueOf(l.getInt("quiz")) : "null")
                    .put("old_id", "null").put("download_string", l.getString("download_string")));
        }
        return new JSONObject().put("lesson_progresses", progresses).put("bookmarks", marks).put("lessons", list);
    }

    private JSONObject bookmark(String phone, Map<String, String> p) throws Exception {
        int id = find(lessons, p, "lesson_id").getInt("id");
        if ("1".equals(p.get("route"))) bookmarksOf(phone).add(id);
        else bookmarksOf(phone).remove(id);
        return new JSONObject().put("error", false);
    }

    private JSONObject lessonProgress(String phone, Map<String, String> p) throws Exception {
        int id = find(lessons, p, "lesson_id").getInt("id");
        int duration = intParam(p, "duration"), at = intParam(p, "progress");
        if (duration <= 0 || at < 0) throw new HttpError(400, "bad duration or progress");
        progressOf(phone).put(id, new long[] {at, duration, ++sequence});
        return new JSONObject().put("error", false);
    }

    private JSONObject chapterQuizzes(Map<String, String> p) throws Exception {
        int chapterId = find(chapters, p, "chapter_id").getInt("id");
        JSONArray a = new JSONArray();
        for (JSONObject q : quizzes.values())
            if (q.optInt("chapter") == chapterId) a.put(new JSONObject().put("id", q.getInt("id")).put("title", q.getString("title")));
        return new JSONObject().put("quizzes", a);
    }

    private JSONObject questions(JSONObject quiz) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject q : list(quiz, "questions"))
            a.put(new JSONObject().put("id", q.getInt("id")).put("question", q.getString("question")).put("options", q.getJSONArray("options")));
        return new JSONObject().put("questions", a);
    }

    /** Scores answers (question id -> 1-based option number; 0 or absent = unanswered). mark = right. */
    private JSONObject submit(JSONObject quiz, Map<String, String> p) throws Exception {
        JSONObject given;
        try {
            given = new JSONObject(p.getOrDefault("answers", ""));
        } catch (JSONException e) {
            throw new HttpError(400, "answers must be a JSON object");
        }
        int right = 0, wrong = 0, unanswered = 0;
        for (JSONObject q : list(quiz, "questions")) {
            int choice = given.optInt(String.valueOf(q.getInt("id")), 0);
            if (choice == 0) unanswered++;
            else if (choice == q.getInt("answer")) right++;
            else wrong++;
        }
        return new JSONObject().put("error", false).put("right", right).put("wrong", wrong).put("unanswered", unanswered).put("mark", right);
    }

    private JSONObject examList(Map<String, String> p) throws Exception {
        int courseId = intParam(p, "course_id");
        LocalDateTime now = LocalDateTime.now();
        JSONArray a = new JSONArray();
        for (JSONObject e : exams.values()) {
            if (e.getInt("course") != courseId) continue;
            int status = now.isBefore(LocalDateTime.parse(e.getString("from"), TIME)) ? 0
                    : now.isAfter(LocalDateTime.parse(e.getString("to"), TIME)) ? 2 : 1;
            a.put(new JSONObject().put("id", e.getInt("id")).put("title", e.getString("title")).put("from", e.getString("from"))
                    .put("to", e.getString("to")).put("duration", e.getInt("duration")).put("status", status));
        }
        return new JSONObject().put("exams", a);
    }

    private List<JSONObject> lessonsOf(JSONObject chapter) throws JSONException {
        List<JSONObject> a = new ArrayList<>();
        for (JSONObject l : lessons.values()) if (l.getInt("chapter") == chapter.getInt("id")) a.add(l);
        a.sort(Comparator.comparingInt(l -> l.optInt("order")));
        return a;
    }

    private Set<Integer> bookmarksOf(String phone) { return bookmarks.computeIfAbsent(phone, k -> new HashSet<>()); }

    private Map<Integer, long[]> progressOf(String phone) { return progress.computeIfAbsent(phone, k -> new HashMap<>()); }

    private static boolean completed(long[] pr) { return pr[0] * 100.0 / pr[1] > 97; }

    private static String link(String base, JSONObject o, String key) {
        return o.has(key) ? base + "/files/" + o.optString(key) : "null";
    }

    private static JSONObject find(Map<Integer, JSONObject> table, Map<String, String> p, String name) throws HttpError {
        JSONObject o = table.get(intParam(p, name));
        if (o == null) throw new HttpError(404, "unknown " + name);
        return o;
    }

    private static int intParam(Map<String, String> p, String name) throws HttpError {
        try {
            return Integer.parseInt(p.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "missing or bad " + name);
        }
    }

    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> a = new ArrayList<>();
        JSONArray array = o.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) a.add(array.getJSONObject(i));
        return a;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", true).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path f = files.resolve(name).normalize();
        if (!ex.getRequestMethod().equals("GET") || name.contains("/") || !f.startsWith(files) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
