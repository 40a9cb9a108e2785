// Stand-in for the app's REST server (the real one can't be had). It keeps users, talks, comments,
// follows, blocks, notifications, reports and uploaded files in memory and computes every reply
// from what the app sent, in the JSON shapes of com.brarora.model2 and the envelope
// {"Status","Message","Result"}.
package com.brarora.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-process HTTP server on a free port of 127.0.0.1. Start it with {@link #start()} and point the
 * app at {@link #baseUrl()} (system property brarora.api.url).
 */
public final class ApiServer {
    private static final int PAGE_SIZE = 20;
    // codes of com.brarora.model.NotificationType
    private static final int FOLLOW_REQUEST = 1, FOLLOW_APPROVED = 2, RETALKED = 3, MENTIONED = 4;
    // values of com.brarora.model.Audience
    private static final int ANYONE = 1, FOLLOWER = 2;
    private static final Pattern MENTION = Pattern.compile("@(\\S+)");
    private static final Pattern HASHTAG = Pattern.compile("#(\\S+)");

    private static final class User {
        int id, role, whoCanMention = ANYONE, whoCanView = ANYONE;
        String userName, email, password, fullName, picture, bestTalker, location, bio, deviceToken;
        boolean canFollow = true, canSearch = true, protectedPost;
        // user id -> when: accepted follows, pending requests (both from this user), blocks
        final Map<Integer, Long> following = new HashMap<>(), requested = new HashMap<>();
        final Map<Integer, Long> blocked = new HashMap<>();
    }

    private static final class TalkRec {
        int id;
        User creator;
        String title, file;
        double duration;
        long created;
        final Set<Integer> likes = new HashSet<>(), listens = new HashSet<>();
        final Map<Integer, Long> retalks = new HashMap<>();
        final List<CommentRec> comments = new ArrayList<>();
    }

    private static final class CommentRec {
        int id;
        User author;
        String text;
        long created;
    }

    private static final class Note {
        User to, actor;
        int type;
        String primaryId, text;
        long created;
    }

    /** A refusal: the reply gets Status "0" and this message. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static final class Reply {
        final String message;
        final Object result;

        Reply(String message, Object result) {
            this.message = message;
            this.result = result;
        }
    }

    private interface Handler {
        Reply handle(User me, Forms form);
    }

    private final HttpServer http;
    private final String host;
    private final Gson gson = new Gson();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, TalkRec> talks = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;
    private long lastStamp;
    private String currentToken;

    private ApiServer(HttpServer http) {
        this.http = http;
        this.host = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        defineRoutes();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ApiServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            ApiServer server = new ApiServer(http);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT/Api/", the app's base URL. */
    public String baseUrl() {
        return host + "/Api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The stored user as its own UserInfo JSON object (keys of model2.UserInfo), or null. */
    public synchronized Map<String, Object> user(String userName) {
        User u = findUser(userName);
        return u == null ? null : userInfo(u, u);
    }

    /** The device token the user last signed up or in with, or null once that device signed out. */
    public synchronized String deviceToken(String userName) {
        User u = findUser(userName);
        return u == null ? null : u.deviceToken;
    }

    /** The reports received so far: each the fields as sent plus "Reporter" (a user name). */
    public synchronized List<Map<String, String>> reports() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : reports) copy.add(new LinkedHashMap<>(r));
        return copy;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path.substring("/files/".length()));
                }
                send(ex, data == null ? 404 : 200, contentType(path), data == null ? new byte[0] : data);
                return;
            }
            String endpoint = path.startsWith("/Api/") ? path.substring("/Api/".length()) : path;
            Map<String, Object> envelope = new LinkedHashMap<>();
            int code = 200;
            synchronized (this) {
                Handler handler = routes.get(endpoint);
                try {
                    if (handler == null) {
                        code = 404;
                        throw new Refusal("No such endpoint: " + path);
                    }
                    Forms form = Forms.parse(ex.getRequestURI().getRawQuery(),
                            ex.getRequestHeaders().getFirst("Content-Type"), body);
                    User me = open.contains(endpoint) ? null : authorize(ex.getRequestHeaders().getFirst("Authorization"));
                    Reply reply = handler.handle(me, form);
                    envelope.put("Status", "1");
                    envelope.put("Message", reply.message);
                    envelope.put("Result", reply.result);
                } catch (Refusal r) {
                    envelope.put("Status", "0");
                    envelope.put("Message", r.getMessage());
                } catch (RuntimeException e) {
                    code = 500;
                    envelope.put("Status", "0");
                    envelope.put("Message", "Server error: " + e);
                } finally {
                    currentToken = null;
                }
            }
            send(ex, code, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.US);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".mp4") || p.endsWith(".m4a")) return "audio/mp4";
        if (p.endsWith(".3gp")) return "audio/3gpp";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    private User authorize(String authorization) {
        String[] parts = authorization == null ? new String[0] : authorization.trim().split("\\s+");
        User me = parts.length == 2 && parts[0].equalsIgnoreCase("bearer") ? tokens.get(parts[1]) : null;
        if (me == null) throw new Refusal("Your session has expired, please sign in again");
        currentToken = parts[1];
        return me;
    }

    private void on(String endpoint, Handler handler) {
        routes.put(endpoint, handler);
    }

    private void defineRoutes() {
        on("Account/Signup", (me, f) -> signUp(f));
        on("Account/Signin", (me, f) -> signIn(f));
        on("Account/ForgotPassword", (me, f) -> forgotPassword(f));
        open.addAll(routes.keySet());
        on("Account/Signout", (me, f) -> {
            tokens.remove(currentToken);
            // A signed-out device gets no more pushes.
            if (Objects.equals(me.deviceToken, f.get("DeviceToken"))) me.deviceToken = null;
            return new Reply("You have been signed out", null);
        });
        on("Account/ChangePassword", this::changePassword);
        on("Account/EditProfile", this::editProfile);
        on("Account/UpdateSettings", this::updateSettings);
        on("Account/GetUserDetails", (me, f) -> new Reply("", userInfo(me, me)));
        on("Account/UserProfile", (me, f) -> {
            User u = named(f.get("UserName"));
            return new Reply("", profile(u, me, page(talksOf(me, t -> t.creator == u), 1)));
        });
        on("Account/SearchUsers", this::searchUsers);
        on("Account/UserMention", this::userMention);
        on("Account/FollowRequest", this::followRequest);
        on("Account/ReviewFollowerRequest", this::reviewFollowerRequest);
        on("Account/UnFollow", this::unfollow);
        on("Account/Followers", (me, f) -> followList(me, f, false));
        on("Account/Following", (me, f) -> followList(me, f, true));
        on("Account/Block", this::block);
        on("Account/UnBlock", this::unblock);
        on("Account/Blocked", (me, f) -> {
            List<Object> rows = new ArrayList<>();
            for (User u : newestFirst(me.blocked)) rows.add(retalkUser(u, me, 0));
            return new Reply("", rows);
        });
        on("Talk/Add", this::addTalk);
        on("Talk/Get", this::feed);
        on("Talk/GetUserTalks", (me, f) -> {
            User u = named(f.get("UserName"));
            return new Reply("", talkList(page(talksOf(me, t -> t.creator == u), pageIndex(f)), me));
        });
        on("Talk/GetReTalks", this::reTalks);
        on("Talk/TalkSearch", (me, f) -> {
            String text = value(f, "SearchText").toLowerCase(Locale.US);
            return new Reply("", talkList(page(talksOf(me, t -> t.title.toLowerCase(Locale.US).contains(text)), pageIndex(f)), me));
        });
        on("Talk/GetHashTagTalks", (me, f) -> {
            String tag = clean(value(f, "HashTag").replaceFirst("^#", "")).toLowerCase(Locale.US);
            return new Reply("", talkList(page(talksOf(me, t -> tags(t.title).contains(tag)), pageIndex(f)), me));
        });
        on("Talk/GetRetalksByUsername", (me, f) -> {
            List<Object> rows = new ArrayList<>();
            for (User u : newestFirst(talk(me, f).retalks)) rows.add(retalkUser(u, me, followStatus(me, u)));
            return new Reply("", rows);
        });
        on("Talk/LikeUnLike", (me, f) -> {
            TalkRec t = talk(me, f);
            boolean on = flag(f, "HasLiked");
            if (on) t.likes.add(me.id); else t.likes.remove(me.id);
            return new Reply(on ? "Talk liked" : "Talk unliked", talkResponse(t, me));
        });
        on("Talk/SaveAsReTalk", this::saveAsReTalk);
        on("Talk/MarkAsListened", (me, f) -> {
            TalkRec t = talk(me, f);
            boolean on = flag(f, "HasListened");
            if (on) t.listens.add(me.id); else t.listens.remove(me.id);
            return new Reply(on ? "Talk marked as listened" : "Talk marked as not listened", talkResponse(t, me));
        });
        on("Talk/Report", (me, f) -> {
            talk(me, f);
            Map<String, String> report = new LinkedHashMap<>(f.values);
            report.put("Reporter", me.userName);
            reports.add(report);
            return new Reply("Thank you, the talk has been reported", null);
        });
        on("Talk/DeleteTalk", this::deleteTalk);
        on("Talk/AddComment", this::addComment);
        on("Talk/GetComments", (me, f) -> new Reply("", talkDetails(talk(me, f), me, pageIndex(f))));
        on("Talk/DeleteComment", this::deleteComment);
        on("Notification/List", (me, f) -> {
            List<Object> rows = new ArrayList<>();
            List<Note> mine = new ArrayList<>();
            for (Note n : notes) if (n.to == me && !me.blocked.containsKey(n.actor.id)) mine.add(0, n);
            for (Note n : page(mine, pageIndex(f))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("TablePrimaryID", n.primaryId);
                m.put("NotificationText", n.text);
                m.put("NotificationStatus", n.type);
                m.put("ProfileImageLink", fileUrl(n.actor.picture));
                m.put("Username", n.actor.userName);
                rows.add(m);
            }
            return new Reply("", rows);
        });
    }

    // ---------------------------------------------------------------- account

    private Reply signUp(Forms f) {
        String email = value(f, "EmailID"), fullName = value(f, "FullName"), password = f.get("Password");
        String userName = normalName(value(f, "UserName"));
        if (email.isEmpty() || !email.contains("@")) throw new Refusal("Please enter a valid e-mail address");
        if (fullName.isEmpty()) throw new Refusal("Please enter your full name");
        if (userName.length() < 2 || userName.substring(1).matches(".*[\\s@#].*")) throw new Refusal("Please enter a valid user name");
        if (password == null || password.isEmpty()) throw new Refusal("Please enter a password");
        if (!"true".equalsIgnoreCase(value(f, "TermsAndConditions"))) throw new Refusal("Please accept the terms and conditions");
        if (findUser(userName) != null) throw new Refusal("The user name " + userName + " is already taken");
        if (userByEmail(email) != null) throw new Refusal("An account with this e-mail already exists");
        User u = new User();
        u.id = nextId++;
        u.userName = userName;
        u.email = email;
        u.password = password;
        u.fullName = fullName;
        u.role = intValue(f, "Role", 2);
        u.picture = store(f.files.get("picture"), ".jpg");
        signInDevice(u, f);
        users.put(u.id, u);
        return new Reply("Your account has been created", auth(u, newToken(u)));
    }

    private Reply signIn(Forms f) {
        String login = value(f, "UsernameOrEmail");
        User u = login.startsWith("@") ? findUser(login) : userByEmail(login);
        if (u == null || !u.password.equals(f.get("Password"))) throw new Refusal("Invalid user name, e-mail or password");
        signInDevice(u, f);
        return new Reply("Signed in successfully", auth(u, newToken(u)));
    }

    private void signInDevice(User u, Forms f) {
        u.deviceToken = f.get("DeviceToken");
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    private Reply forgotPassword(Forms f) {
        String email = value(f, "EmailID");
        if (userByEmail(email) == null) throw new Refusal("No account is registered with " + email);
        return new Reply("A link to reset your password has been sent to " + email, null);
    }

    private Reply changePassword(User me, Forms f) {
        if (!me.password.equals(f.get("CurrentPassword"))) throw new Refusal("Your current password is incorrect");
        String password = value(f, "NewPassword");
        if (password.isEmpty()) throw new Refusal("Please enter a new password");
        if (!password.equals(f.get("ConfirmPassword"))) throw new Refusal("New password and confirm password do not match");
        me.password = password;
        return new Reply("Your password has been changed", null);
    }

    private Reply editProfile(User me, Forms f) {
        String fullName = value(f, "FullName");
        if (fullName.isEmpty()) throw new Refusal("Please enter your full name");
        me.fullName = fullName;
        me.bestTalker = f.get("BestTalker");
        me.location = f.get("Location");
        me.bio = f.get("Bio");
        if (f.files.containsKey("picture")) me.picture = store(f.files.get("picture"), ".jpg");
        return new Reply("Your profile has been updated", auth(me, currentToken));
    }

    private Reply updateSettings(User me, Forms f) {
        for (String key : new String[]{"WhoCanView", "WhoCanMention"}) {
            if (f.get(key) == null) continue;
            int audience = intValue(f, key, 0);
            if (audience != ANYONE && audience != FOLLOWER) throw new Refusal("Invalid value for " + key);
            if (key.equals("WhoCanView")) me.whoCanView = audience; else me.whoCanMention = audience;
        }
        if (f.get("ProtectedPost") != null) me.protectedPost = flag(f, "ProtectedPost");
        if (f.get("CanSearch") != null) me.canSearch = flag(f, "CanSearch");
        if (f.get("CanFollow") != null) me.canFollow = flag(f, "CanFollow");
        if (!me.protectedPost) {
            // an open account takes its pending requests as follows
            for (User u : users.values()) {
                Long when = u.requested.remove(me.id);
                if (when != null) u.following.put(me.id, when);
            }
        }
        return new Reply("Your settings have been updated", auth(me, currentToken));
    }

    private Reply searchUsers(User me, Forms f) {
        String text = value(f, "SearchText").toLowerCase(Locale.US);
        List<Object> rows = new ArrayList<>();
        if (text.isEmpty()) return new Reply("", rows);
        for (User u : byName()) {
            boolean match = u.userName.toLowerCase(Locale.US).contains(text) || u.fullName.toLowerCase(Locale.US).contains(text);
            if (match && u != me && u.canSearch && !blockedEither(me, u)) rows.add(userInfo(u, me));
        }
        return new Reply("", rows);
    }

    private Reply userMention(User me, Forms f) {
        String prefix = normalName(value(f, "SearchText")).toLowerCase(Locale.US);
        List<Object> rows = new ArrayList<>();
        for (User u : byName()) {
            if (u.userName.toLowerCase(Locale.US).startsWith(prefix) && u != me && canMention(me, u)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("UserName", u.userName);
                rows.add(m);
            }
        }
        return new Reply("", rows);
    }

    // ---------------------------------------------------------------- follows and blocks

    private Reply followRequest(User me, Forms f) {
        User u = named(f.get("FollowingUsername"));
        if (u == me) throw new Refusal("You can't follow yourself");
        if (blockedEither(me, u)) throw new Refusal("You can't follow " + u.userName);
        if (!u.canFollow) throw new Refusal(u.userName + " doesn't accept followers");
        if (me.following.containsKey(u.id)) throw new Refusal("You already follow " + u.userName);
        if (me.requested.containsKey(u.id)) throw new Refusal("Your follow request to " + u.userName + " is pending");
        if (u.protectedPost) {
            me.requested.put(u.id, stamp());
            notify(u, FOLLOW_REQUEST, String.valueOf(me.id), me, me.userName + " wants to follow you");
            return new Reply("Follow request sent to " + u.userName, null);
        }
        me.following.put(u.id, stamp());
        return new Reply("You are now following " + u.userName, null);
    }

    private Reply reviewFollowerRequest(User me, Forms f) {
        User u = named(f.get("FollowerUsername"));
        int status = intValue(f, "Status", 0);
        if (status != 2 && status != 3) throw new Refusal("Invalid status");
        if (u.requested.remove(me.id) == null) throw new Refusal("There is no follow request from " + u.userName);
        String message;
        Note request = null;
        for (Note n : notes) if (n.to == me && n.actor == u && n.type == FOLLOW_REQUEST) request = n;
        if (status == 2) {
            u.following.put(me.id, stamp());
            notify(u, FOLLOW_APPROVED, String.valueOf(me.id), me, me.userName + " accepted your follow request");
            message = "You accepted the follow request of " + u.userName;
            if (request != null) {
                request.type = FOLLOW_APPROVED;
                request.text = message;
            }
        } else {
            message = "You rejected the follow request of " + u.userName;
            notes.remove(request);
        }
        return new Reply(message, null);
    }

    private Reply unfollow(User me, Forms f) {
        User u = named(f.get("FollowingUsername"));
        boolean was = me.following.remove(u.id) != null;
        if (me.requested.remove(u.id) != null) {
            notes.removeIf(n -> n.to == u && n.actor == me && n.type == FOLLOW_REQUEST);
            was = true;
        }
        if (!was) throw new Refusal("You are not following " + u.userName);
        return new Reply("You have unfollowed " + u.userName, null);
    }

    /** Following: the user's follows; Followers: who follows the user. The caller's own lists add pending requests. */
    private Reply followList(User me, Forms f, boolean following) {
        String name = f.get("Username");
        User owner = name == null || name.isEmpty() ? me : named(name);
        Map<Integer, Long> rows = new HashMap<>();
        if (following) {
            rows.putAll(owner.following);
            if (owner == me) rows.putAll(me.requested);
        } else {
            for (User u : users.values()) {
                if (u.following.containsKey(owner.id)) rows.put(u.id, u.following.get(owner.id));
                if (owner == me && u.requested.containsKey(me.id)) rows.put(u.id, u.requested.get(me.id));
            }
        }
        List<Object> result = new ArrayList<>();
        for (User u : page(newestFirst(rows), pageIndex(f))) {
            int status;
            if (following) status = followStatus(me, u);
            else if (u.requested.containsKey(me.id)) status = 1; // waits for the caller's answer
            else status = me.following.containsKey(u.id) ? 2 : 0;
            result.add(retalkUser(u, me, status));
        }
        return new Reply("", result);
    }

    private Reply block(User me, Forms f) {
        User u = named(f.get("BlockedUsername"));
        if (u == me) throw new Refusal("You can't block yourself");
        if (me.blocked.containsKey(u.id)) throw new Refusal("You have already blocked " + u.userName);
        me.blocked.put(u.id, stamp());
        me.following.remove(u.id);
        me.requested.remove(u.id);
        u.following.remove(me.id);
        u.requested.remove(me.id);
        return new Reply("You have blocked " + u.userName, null);
    }

    private Reply unblock(User me, Forms f) {
        User u = named(f.get("BlockedUsername"));
        if (me.blocked.remove(u.id) == null) throw new Refusal(u.userName + " is not blocked");
        return new Reply("You have unblocked " + u.userName, null);
    }

    // ---------------------------------------------------------------- talks

    private Reply addTalk(User me, Forms f) {
        Forms.Upload audio = f.files.get("audio");
        if (audio == null || audio.bytes.length == 0) throw new Refusal("Please record a talk first");
        TalkRec t = new TalkRec();
        t.id = nextId++;
        t.creator = me;
        t.title = value(f, "Title");
        try {
            t.duration = Double.parseDouble(value(f, "Duration"));
        } catch (NumberFormatException e) {
            t.duration = 0;
        }
        t.file = store(audio, ".mp4");
        t.created = stamp();
        talks.put(t.id, t);
        for (String name : mentions(t.title)) {
            User u = findUser(name);
            if (u != null && u != me && canMention(me, u)) {
                notify(u, MENTIONED, String.valueOf(t.id), me, me.userName + " mentioned you in a talk: " + t.title);
            }
        }
        return new Reply("Your talk has been posted", null);
    }

    /** With UserName: that user's talks; else the caller's feed (own talks, follows' talks and retalks). */
    private Reply feed(User me, Forms f) {
        String name = f.get("UserName");
        if (name != null && !name.isEmpty()) {
            User u = named(name);
            return new Reply("", talkList(page(talksOf(me, t -> t.creator == u), pageIndex(f)), me));
        }
        Map<TalkRec, Long> activity = new HashMap<>();
        for (TalkRec t : talks.values()) {
            if (!canSee(me, t.creator)) continue;
            long when = t.creator == me || me.following.containsKey(t.creator.id) ? t.created : -1;
            for (Map.Entry<Integer, Long> r : t.retalks.entrySet()) {
                if (r.getKey() == me.id || me.following.containsKey(r.getKey())) when = Math.max(when, r.getValue());
            }
            if (when >= 0) activity.put(t, when);
        }
        List<TalkRec> list = new ArrayList<>(activity.keySet());
        list.sort(Comparator.comparing((TalkRec t) -> activity.get(t)).reversed());
        return new Reply("", talkList(page(list, pageIndex(f)), me));
    }

    /** A UserProfile of the caller whose UserTalks are the talks the caller retalked. */
    private Reply reTalks(User me, Forms f) {
        List<TalkRec> list = talksOf(me, t -> t.retalks.containsKey(me.id));
        list.sort(Comparator.comparing((TalkRec t) -> t.retalks.get(me.id)).reversed());
        return new Reply("", profile(me, me, page(list, pageIndex(f))));
    }

    private Reply saveAsReTalk(User me, Forms f) {
        TalkRec t = talk(me, f);
        boolean on = flag(f, "HasRetalked");
        if (on && !t.retalks.containsKey(me.id)) {
            t.retalks.put(me.id, stamp());
            if (t.creator != me) notify(t.creator, RETALKED, String.valueOf(t.id), me, me.userName + " retalked your talk");
        } else if (!on) {
            t.retalks.remove(me.id);
        }
        return new Reply(on ? "Talk retalked" : "Retalk removed", talkResponse(t, me));
    }

    private Reply deleteTalk(User me, Forms f) {
        TalkRec t = talk(me, f);
        if (t.creator != me) throw new Refusal("You can only delete your own talks");
        talks.remove(t.id);
        notes.removeIf(n -> (n.type == RETALKED || n.type == MENTIONED) && n.primaryId.equals(String.valueOf(t.id)));
        return new Reply("Your talk has been deleted", null);
    }

    private Reply addComment(User me, Forms f) {
        TalkRec t = talk(me, f);
        String text = value(f, "CommentText");
        if (text.isEmpty()) throw new Refusal("Please write a comment");
        CommentRec c = new CommentRec();
        c.id = nextId++;
        c.author = me;
        c.text = text;
        c.created = stamp();
        t.comments.add(c);
        return new Reply("Comment added", talkDetails(t, me, 1));
    }

    private Reply deleteComment(User me, Forms f) {
        TalkRec t = talk(me, f);
        int id = intValue(f, "TalkCommentId", -1);
        CommentRec found = null;
        for (CommentRec c : t.comments) if (c.id == id) found = c;
        if (found == null) throw new Refusal("Comment not found");
        if (found.author != me) throw new Refusal("You can only delete your own comments");
        t.comments.remove(found);
        return new Reply("Comment deleted", talkDetails(t, me, 1));
    }

    // ---------------------------------------------------------------- JSON shapes

    private Map<String, Object> auth(User u, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserInfo", userInfo(u, u));
        m.put("access_token", token);
        m.put("token_type", "bearer");
        return m;
    }

    /** model2.UserInfo of u as the viewer sees it; the e-mail only for the user. */
    private Map<String, Object> userInfo(User u, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserName", u.userName);
        m.put("UserId", String.valueOf(u.id));
        if (u == viewer) m.put("Email", u.email);
        m.put("Role", u.role);
        m.put("FullName", u.fullName);
        m.put("ProfileImageLink", fileUrl(u.picture));
        m.put("BestTalker", u.bestTalker);
        m.put("Location", u.location);
        m.put("Bio", u.bio);
        m.put("CanFollow", u.canFollow);
        m.put("CanSearch", u.canSearch);
        m.put("WhoCanMention", u.whoCanMention);
        m.put("WhoCanView", u.whoCanView);
        m.put("ProtectedPost", u.protectedPost);
        m.put("IsBlock", viewer.blocked.containsKey(u.id));
        return m;
    }

    /** model2.UserProfile: counts, the viewer's follow status toward u, and the given talks. */
    private Map<String, Object> profile(User u, User viewer, List<TalkRec> userTalks) {
        int talkCount = 0, retalkCount = 0, followerCount = 0;
        for (TalkRec t : talks.values()) {
            if (t.creator == u) talkCount++;
            if (t.retalks.containsKey(u.id)) retalkCount++;
        }
        for (User other : users.values()) if (other.following.containsKey(u.id)) followerCount++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("UserInfo", userInfo(u, viewer));
        m.put("UserTalks", talkList(userTalks, viewer));
        m.put("TalkCount", talkCount);
        m.put("FollowingCount", u.following.size());
        m.put("FollowerCount", followerCount);
        m.put("RetalkCount", retalkCount);
        m.put("FollowStatus", followStatus(viewer, u));
        return m;
    }

    /** model2.RetalkUser. */
    private Map<String, Object> retalkUser(User u, User viewer, int status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", u.id);
        m.put("UserName", u.userName);
        m.put("FullName", u.fullName);
        m.put("ProfileImageLink", fileUrl(u.picture));
        m.put("Status", status);
        m.put("IsMe", u == viewer);
        return m;
    }

    private List<Object> talkList(List<TalkRec> list, User viewer) {
        List<Object> rows = new ArrayList<>();
        for (TalkRec t : list) rows.add(talk(t, viewer));
        return rows;
    }

    /** model2.Talk with the viewer's flags. */
    private Map<String, Object> talk(TalkRec t, User viewer) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("TalkID", t.id);
        m.put("IsMe", t.creator == viewer);
        m.put("ProtectedPost", t.creator.protectedPost);
        m.put("IsBlock", viewer.blocked.containsKey(t.creator.id));
        m.put("CreatorFullname", t.creator.fullName);
        m.put("CreatorUsername", t.creator.userName);
        m.put("CreatorProfileImage", fileUrl(t.creator.picture));
        m.put("FileUrl", fileUrl(t.file));
        m.put("Duration", t.duration);
        m.put("Title", t.title);
        m.put("CreatedDate", iso.format(new Date(t.created)));
        m.put("CreatedAgo", ago(t.created));
        m.put("TalkResponse", talkResponse(t, viewer));
        return m;
    }

    /** model2.TalkResponse: counts, the viewer's flags and who retalked (newest first). */
    private Map<String, Object> talkResponse(TalkRec t, User viewer) {
        boolean commented = false;
        for (CommentRec c : t.comments) commented |= c.author == viewer;
        List<Object> retalkers = new ArrayList<>();
        for (User u : newestFirst(t.retalks)) retalkers.add(retalkUser(u, viewer, followStatus(viewer, u)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("TalkResponseId", t.id);
        m.put("TalkId", t.id);
        m.put("HasListened", t.listens.contains(viewer.id));
        m.put("HasRetalked", t.retalks.containsKey(viewer.id));
        m.put("HasCommented", commented);
        m.put("HasLiked", t.likes.contains(viewer.id));
        m.put("ListenedCount", t.listens.size());
        m.put("RetalkedCount", t.retalks.size());
        m.put("CommentedCount", t.comments.size());
        m.put("LikedCount", t.likes.size());
        m.put("RetalkUser", retalkers);
        return m;
    }

    /** model2.TalkDetails: the talk and one page of its comments, newest first. */
    private Map<String, Object> talkDetails(TalkRec t, User viewer, int pageIndex) {
        List<CommentRec> newest = new ArrayList<>(t.comments);
        Collections.reverse(newest);
        List<Object> comments = new ArrayList<>();
        for (CommentRec c : page(newest, pageIndex)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TalkCommentId", c.id);
            m.put("CreatorFullname", c.author.fullName);
            m.put("CreatorUsername", c.author.userName);
            m.put("CreatorProfileImage", fileUrl(c.author.picture));
            m.put("TalkID", t.id);
            m.put("CommentText", c.text);
            m.put("CommentedAgo", ago(c.created));
            comments.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Talk", talk(t, viewer));
        m.put("Comments", comments);
        return m;
    }

    // ---------------------------------------------------------------- helpers

    /** "@name" for "name", "@name" or "@@name". */
    private static String normalName(String name) {
        return "@" + name.trim().replaceFirst("^@+", "");
    }

    private User findUser(String name) {
        if (name == null) return null;
        String wanted = normalName(name);
        for (User u : users.values()) if (u.userName.equalsIgnoreCase(wanted)) return u;
        return null;
    }

    private User named(String name) {
        User u = findUser(name);
        if (u == null) throw new Refusal("User " + (name == null ? "" : name) + " not found");
        return u;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private List<User> byName() {
        List<User> list = new ArrayList<>(users.values());
        list.sort(Comparator.comparing((User u) -> u.userName.toLowerCase(Locale.US)));
        return list;
    }

    private List<User> newestFirst(Map<Integer, Long> when) {
        List<Integer> ids = new ArrayList<>(when.keySet());
        ids.sort(Comparator.comparing((Integer id) -> when.get(id)).reversed());
        List<User> list = new ArrayList<>();
        for (Integer id : ids) list.add(users.get(id));
        return list;
    }

    /** The talk named by TalkID, if the caller may see it. */
    private TalkRec talk(User me, Forms f) {
        TalkRec t = talks.get(intValue(f, "TalkID", -1));
        if (t == null || !canSee(me, t.creator)) throw new Refusal("This talk is not available");
        return t;
    }

    /** Talks the viewer may see that match, newest first. */
    private List<TalkRec> talksOf(User viewer, Predicate<TalkRec> match) {
        List<TalkRec> list = new ArrayList<>();
        for (TalkRec t : talks.values()) if (canSee(viewer, t.creator) && match.test(t)) list.add(0, t);
        return list;
    }

    private boolean blockedEither(User a, User b) {
        return a.blocked.containsKey(b.id) || b.blocked.containsKey(a.id);
    }

    /** Blocks hide talks both ways; a protected or followers-only account shows its talks to followers. */
    private boolean canSee(User viewer, User creator) {
        if (viewer == creator) return true;
        if (blockedEither(viewer, creator)) return false;
        boolean restricted = creator.protectedPost || creator.whoCanView == FOLLOWER;
        return !restricted || viewer.following.containsKey(creator.id);
    }

    private boolean canMention(User me, User u) {
        return !blockedEither(me, u) && (u.whoCanMention == ANYONE || u.following.containsKey(me.id));
    }

    /** 2 following, 1 requested, 0 neither. */
    private static int followStatus(User from, User to) {
        return from.following.containsKey(to.id) ? 2 : from.requested.containsKey(to.id) ? 1 : 0;
    }

    private void notify(User to, int type, String primaryId, User actor, String text) {
        Note n = new Note();
        n.to = to;
        n.type = type;
        n.primaryId = primaryId;
        n.actor = actor;
        n.text = text;
        n.created = stamp();
        notes.add(n);
    }

    /** The distinct "@name"s in a text. */
    private static Set<String> mentions(String text) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) if (!clean(m.group(1)).isEmpty()) names.add("@" + clean(m.group(1)));
        return names;
    }

    /** The distinct hashtags of a text, lower case, without "#". */
    private static Set<String> tags(String text) {
        Set<String> tags = new HashSet<>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) tags.add(clean(m.group(1)).toLowerCase(Locale.US));
        return tags;
    }

    /** A word without trailing punctuation ("tag," -> "tag"). */
    private static String clean(String word) {
        return word.replaceFirst("[^\\p{L}\\p{N}_]+$", "");
    }

    private String store(Forms.Upload upload, String defaultExtension) {
        if (upload == null) return null;
        int dot = upload.fileName.lastIndexOf('.');
        String extension = dot >= 0 ? upload.fileName.substring(dot).toLowerCase(Locale.US) : defaultExtension;
        if (!extension.matches("\\.[a-z0-9]{1,5}")) extension = defaultExtension;
        String name = (nextId++) + extension;
        files.put(name, upload.bytes);
        return name;
    }

    private String fileUrl(String file) {
        return file == null ? null : host + "/files/" + file;
    }

    private static <T> List<T> page(List<T> list, int pageIndex) {
        int from = (pageIndex - 1) * PAGE_SIZE;
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    private static int pageIndex(Forms f) {
        return Math.max(1, intValue(f, "PageIndex", 1));
    }

    private static String value(Forms f, String key) {
        String v = f.get(key);
        return v == null ? "" : v.trim();
    }

    private static int intValue(Forms f, String key, int fallback) {
        try {
            return Integer.parseInt(value(f, key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean flag(Forms f, String key) {
        String v = value(f, key);
        if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
        if (v.equalsIgnoreCase("false") || v.equals("0")) return false;
        throw new Refusal("Missing or invalid " + key);
    }

    /** Strictly increasing milliseconds, so "newest first" is well defined. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private static String ago(long then) {
        long seconds = Math.max(0, (System.currentTimeMillis() - then) / 1000);
        if (seconds < 60) return "Just now";
        if (seconds < 3600) return plural(seconds / 60, "minute");
        if (seconds < 86400) return plural(seconds / 3600, "hour");
        if (seconds < 7 * 86400) return plural(seconds / 86400, "day");
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(then));
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }
}
