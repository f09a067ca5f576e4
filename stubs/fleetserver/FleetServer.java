/*
 * Stand-in for the fleet server: the TCP gateway that service/NetworkService reaches through
 * data/SocketTransport (one connection per request). It reads one line, the Base64 of the
 * DESede/CBC/PKCS5Padding encryption (key and IV as utils/TripleDesCipher builds them) of the
 * plaintext data/SocketRequest writes ('GW','1','<function>','<call type>','<arg0>',...), and
 * answers one line encrypted the same way with the plaintext data/SocketResponse.parse reads
 * ('GW','1','RESP','<id>','<rows>','<cols>',values...,''; the empty last field ends the last value;
 * RESP-ERROR for an unknown function). It keeps drivers, their access, vehicles, trailers, forms,
 * DVIR templates, stops, messages and what the app uploads in memory, seeded from a data file, and
 * answers each request from those rows.
 *
 * Run: java stubs/fleetserver/FleetServer.java <port> [data file]   (port 0 picks a free one; the
 * first line printed names the address; then each request received is printed as "REQ <plaintext>").
 * Data file lines: <table> <owner> '<v0>','<v1>',...; the
 * owner is * (everyone), a company key or a driver's login, and limits who downloads the row.
 * A value now-<minutes>s or now-<minutes>t is that many minutes before the server's start, as
 * seconds or as the date text the app reads, so seeded logs stay within the app's days.
 * Lines of the same form on standard input add rows while it runs (e.g. a notification for a device).
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FleetServer {
    static final String KEY = "REPLACE_WITH_24_BYTE_KEY", MARK = "4hakmMyfY8ea3QurFSGp8tvH";
    static final SimpleDateFormat IN = gmt("MM/dd/yyyy HH:mm:ss"), OUT = gmt("MM/dd/yyyy h:mm:ss a"),
            DAY = gmt("MM/dd/yyyy HH:mm:ss a");
    static final Map<String, List<Row>> db = new HashMap<>();
    static final Map<String, Row> sessions = new HashMap<>();  // session id -> drivers row
    static final Map<String, String> carOf = new HashMap<>();  // login -> vehicle server id
    static final Map<String, Handler> handlers = new HashMap<>();
    static final List<List<String>> NONE = List.of();
    static final Random random = new Random();
    static int nextId = 100000, replyId;

    // Row templates for put(), one token per column: N argument N, Ns/Nt its date as seconds/date
    // text, # a new id, =X the value X, @ the driver's server id, @n the driver's name, now the
    // time. These give the columns of parseDutyEvent (duty and AOBRD), parseSpecialEvent and
    // parseCertificationEvent from the arguments EventLogUploader sends.
    static final String DUTY = "#,1s,32,14,31,16,13,20,21,5,6,7,3,4,=0,9,11,23,10,12,18,19,24,25,26,27,28,29,,,,,,22,33t,#,=0,,34,17,2,=1",
            AOBRD = "#,1s,,15,,,13,,,4,5,6,2,3,=0,9,11,,10,,,,,,,,,,,,,,,,1t,=0,=0,,,@,=1,=1",
            SPECIAL = "#,1,5,6t,7,8,9,10,2,3,12,22,23,21,16,19,20,18,14,15,17,=0,24,25,13,,=1,28",
            CERTIFICATION = "2t,1t,3,5,6,#,7,8,9,10,11,,=0,12,,14,15,=1";
    // Assigned stop column <- unassigned stop column (StopEvent's two row layouts), -1 empty.
    static final int[] ASSIGN = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
            -1, -1, -1, -1, -1, -1, -1, -1, 21, 22, 24, 19, 26, 27, 23, 20, -1, -1, 25};

    static class Row {
        final String owner;
        final List<String> v;
        Row(String owner, List<String> v) { this.owner = owner; this.v = new ArrayList<>(v); }
        String get(int i) { return i < v.size() ? v.get(i) : ""; }
        Row set(int i, String s) { while (v.size() <= i) v.add(""); v.set(i, s); return this; }
    }

    /** One request; driver is the drivers row of the session among its arguments, or null. */
    record Req(String fn, String type, List<String> args, Row driver) {
        String a(int i) { return i < args.size() ? args.get(i) : ""; }
        String login() { return driver == null ? "*" : driver.get(0); }
    }

    interface Handler { List<List<String>> on(Req r) throws Exception; }

    public static void main(String[] argv) throws Exception {
        Path data = Path.of(argv.length > 1 ? argv[1] : "stubs/fleetserver/fleet-data.txt");
        for (String line : Files.readAllLines(data)) addRow(line);
        routes();
        // rows added while running, a line each on standard input as in the data file
        Thread input = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(FleetServer::addRow));
        input.setDaemon(true);
        input.start();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(argv[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("FleetServer listening on 127.0.0.1:" + server.getLocalPort());
            System.out.flush();
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static synchronized void addRow(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] p = line.split("\\s+", 3);
        rows(p[0]).add(new Row(p[1], fields(p[2]).stream().map(FleetServer::ago).toList()));
    }

    static void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            String line = in.readLine();
            if (line == null) return;
            out.write(crypt(Cipher.ENCRYPT_MODE, answer(crypt(Cipher.DECRYPT_MODE, line))) + "\n");
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes())),
                new IvParameterSpec(new byte[8]));
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) + MARK;
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim().replace(MARK, ""))), StandardCharsets.UTF_8);
    }

    static synchronized String answer(String plain) {
        List<String> f = fields(plain);
        String fn = f.size() > 2 ? f.get(2) : "";
        List<String> args = f.size() > 4 ? f.subList(4, f.size()) : List.of();
        System.out.println("REQ " + plain);  // what was received, one request a line
        System.out.flush();
        int id = ++replyId;
        Handler h = handlers.get(fn.toLowerCase());
        if (h == null) return "'GW','1','RESP-ERROR','" + id + "','Unknown function " + fn + "'";
        Row driver = args.stream().map(sessions::get).filter(Objects::nonNull).findFirst().orElse(null);
        try {
            List<List<String>> rows = h.on(new Req(fn, f.size() > 3 ? f.get(3) : "", args, driver));
            int cols = rows.stream().mapToInt(List::size).max().orElse(0);
            StringBuilder sb = new StringBuilder("'GW','1','RESP','" + id + "','" + rows.size() + "','" + cols + "'");
            for (List<String> row : rows)
                for (int i = 0; i < cols; i++) sb.append(",'").append(i < row.size() ? row.get(i) : "").append('\'');
            return sb.append(",''").toString();
        } catch (Exception e) {
            return "'GW','1','RESP-ERROR','" + id + "','" + e + "'";
        }
    }

    /** Splits 'a','b''c',... into its values; a doubled quote stands for one quote. */
    static List<String> fields(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (cur == null) { if (c == '\'') cur = new StringBuilder(); }
            else if (c != '\'') cur.append(c);
            else if (i + 1 < s.length() && s.charAt(i + 1) == '\'') { cur.append(c); i++; }
            else { out.add(cur.toString()); cur = null; }
        }
        return out;
    }

    // --- rows

    static List<Row> rows(String table) { return db.computeIfAbsent(table, k -> new ArrayList<>()); }

    static boolean sees(Req r, Row x) {
        return x.owner.equals("*") || r.driver != null
                && (x.owner.equalsIgnoreCase(r.driver.get(0)) || x.owner.equalsIgnoreCase(r.driver.get(2)));
    }

    static List<Row> mine(Req r, String table, Predicate<Row> p) {
        return rows(table).stream().filter(x -> sees(r, x) && p.test(x)).toList();
    }

    static List<List<String>> get(Req r, String table, Predicate<Row> p) {
        return mine(r, table, p).stream().map(x -> x.v).toList();
    }

    static Row first(Req r, String table, Predicate<Row> p) {
        List<Row> found = mine(r, table, p);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Delivers rows once: they are removed after this download. */
    static List<List<String>> take(Req r, String table) {
        List<Row> found = mine(r, table, x -> true);
        rows(table).removeAll(found);
        return found.stream().map(x -> x.v).toList();
    }

    static Row put(Req r, String table, String template) {
        List<String> v = new ArrayList<>();
        for (String t : template.split(",", -1)) v.add(val(r, t));
        Row x = new Row(r.login(), v);
        rows(table).add(x);
        return x;
    }

    /** Stores the row, or when a row of the same id (column 0 = argument idArg) exists, replaces it. */
    static Row upsert(Req r, String table, String template, int idArg, int idCol) {
        Row x = put(r, table, template), old = first(r, table, o -> o != x && !r.a(idArg).isEmpty() && o.get(idCol).equals(r.a(idArg)));
        if (old == null) return x;
        rows(table).remove(x);
        old.v.clear();
        old.v.addAll(x.v);
        return old.set(idCol, r.a(idArg));
    }

    static String val(Req r, String t) {
        if (t.isEmpty()) return "";
        if (t.equals("#")) return id();
        if (t.startsWith("=")) return t.substring(1);
        if (t.equals("@")) return sid(r);
        if (t.equals("@n")) return r.driver == null ? "" : r.driver.get(3);
        if (t.equals("now")) return OUT.format(new Date());
        char k = t.charAt(t.length() - 1);
        String a = r.a(Integer.parseInt(Character.isDigit(k) ? t : t.substring(0, t.length() - 1)));
        return k == 's' ? String.valueOf(ms(a) / 1000) : k == 't' ? text(a) : a;
    }

    /** A seed value now-<minutes>s / now-<minutes>t as that time's seconds / date text; any other value as it is. */
    static String ago(String v) {
        if (!v.matches("now-\\d+[st]")) return v;
        long t = System.currentTimeMillis() - Long.parseLong(v.substring(4, v.length() - 1)) * 60000;
        return v.endsWith("s") ? String.valueOf(t / 1000) : OUT.format(new Date(t));
    }

    static List<List<String>> one(Object... v) { return List.of(Arrays.stream(v).map(String::valueOf).toList()); }

    static String id() { return String.valueOf(++nextId); }

    static Row access(Req r) { return first(r, "access", x -> x.owner.equalsIgnoreCase(r.login())); }

    static String sid(Req r) { Row a = access(r); return a == null ? "" : a.get(33); }

    static Row vehicle(Req r, String id) { return first(r, "vehicles", x -> x.get(1).equals(id)); }

    static SimpleDateFormat gmt(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    static long ms(String d) {
        try { return d.isEmpty() ? 0 : IN.parse(d).getTime(); } catch (ParseException e) { return 0; }
    }

    /** A request's date (or plain day) as the date text the app reads. */
    static String text(String d) {
        for (SimpleDateFormat f : List.of(IN, gmt("MM/dd/yyyy")))
            try { return OUT.format(f.parse(d)); } catch (ParseException e) { /* next form */ }
        return d;
    }

    static long outMs(String d) {
        try { return d.isEmpty() ? 0 : OUT.parse(d).getTime(); } catch (ParseException e) { return 0; }
    }

    /** Rows of a log table after the request's since-date, oldest first, at most limit. */
    static List<List<String>> since(Req r, String table, int col, boolean seconds, long since, String limit) {
        return mine(r, table, x -> (seconds ? Long.parseLong(x.get(col)) * 1000 : outMs(x.get(col))) > since).stream()
                .sorted(Comparator.comparingLong(x -> seconds ? Long.parseLong(x.get(col)) : outMs(x.get(col))))
                .limit(limit.isEmpty() ? Long.MAX_VALUE : Long.parseLong(limit)).map(x -> x.v).toList();
    }

    /** Miles the driver's GPS pings cover (their distance column is the app's total in meters). */
    static double miles(List<Row> pings) {
        DoubleSummaryStatistics d = pings.stream().mapToDouble(x -> Double.parseDouble(x.get(6))).summaryStatistics();
        return d.getCount() == 0 ? 0 : (d.getMax() - d.getMin()) / 1609.344;
    }

    static boolean isTrailerForm(String formId) {
        return rows("dvirtemplates").stream().anyMatch(t -> t.get(2).equals(formId) && t.get(4).equals("1"));
    }

    static Row template(String issueId) {
        return rows("dvirtemplates").stream().filter(t -> t.get(1).equals(issueId)).findFirst().orElse(new Row("*", List.of()));
    }

    /** The DVIR header a vehicle id (or trailer log id) names: the car's or the trailer's report. */
    static boolean dvirOf(Row h, String id) {
        return !id.isEmpty() && (isTrailerForm(h.get(4)) ? h.get(7) : h.get(6)).equals(id);
    }

    static void on(String names, Handler h) {
        for (String n : names.split(",")) handlers.put(n.toLowerCase(), h);
    }

    static void routes() {
        // login, access and the driver's own data
        on("androidlogin", r -> {
            Row d = rows("drivers").stream().filter(x -> x.get(0).equalsIgnoreCase(r.a(0))).findFirst().orElse(null);
            if (d == null || !d.get(1).equals(r.a(1)) || !d.get(2).equalsIgnoreCase(r.a(2))) return one(-1);
            String session = String.valueOf(100000000 + random.nextInt(900000000));
            sessions.put(session, d);
            return one(session);
        });
        on("GPS.ANDROID_GETDRIVERACCESS", r -> {
            Row a = access(r);
            if (a == null) return NONE;
            // column 36: the last sequence id of the driver's events stored here, else the seeded one
            OptionalInt seq = Stream.of(mine(r, "dutylogs", x -> true).stream().map(x -> x.get(21)),
                    mine(r, "specialevents", x -> true).stream().map(x -> x.get(10)),
                    mine(r, "certifications", x -> true).stream().map(x -> x.get(2)))
                    .flatMap(x -> x).filter(x -> x.matches("\\d+")).mapToInt(Integer::parseInt).max();
            return List.of(seq.isPresent() ? new Row(a.owner, a.v).set(36, String.valueOf(seq.getAsInt())).v : a.v);
        });
        on("GPS.ANDROID_LOGOUT", r -> { carOf.remove(r.login()); sessions.remove(r.a(0)); return NONE; });
        on("GPS.ANDROID_CHANGEPASSWORD", r -> {
            if (r.driver == null || !r.driver.get(1).equals(r.a(1))) return one(0);
            r.driver.set(1, r.a(2));
            return one(1);
        });
        on("GPS.ANDROID_UPDATEDRIVERINFO", r -> {
            Row p = first(r, "profiles", x -> x.owner.equalsIgnoreCase(r.login()));
            if (p == null) return one(0);
            p.set(8, r.a(2)).set(9, r.a(3)).set(11, text(r.a(4)));
            return one(1);
        });
        on("GPS.android_changeruleset", r -> {
            Row p = first(r, "profiles", x -> x.owner.equalsIgnoreCase(r.login()));
            if (p == null) return one(0);
            p.set(4, r.a(1));
            return one(1);
        });
        String[][] downloads = {{"GPS.ANDROID_GETTRACKINGPROFILE", "tracking"}, {"GPS.ANDROID_AOBRDPROFILEREQUEST", "profiles"},
                {"GPS.ANDROID_GETAOBRDPROFILESRULES", "rulesets"}, {"GPS.ANDROID_GETHOSSTATUSES", "hosstatuses"},
                {"GPS.ANDROID_HOSGETSUBTYPES", "hossubtypes"}, {"GPS.ANDROID_GETCANNEDMESSAGES", "canned"},
                {"GPS.android_reviewmidnights", "midnights"}, {"GPS.ANDROID_GETLOGINGEOFENCES", "geofences"},
                {"GPS.ANDROID_GETTRAILERS", "trailers"}, {"GPS.ANDROID_DOWNLOADUNASSIGNED", "unassigned"},
                {"GPS.ANDROID_DOWNLOADHOSLOGSUGGEST", "suggestions"}, {"GPS.ANDROID_DOWNLOADCERTIFICATIONS", "certifications"},
                {"GPS.ANDROID_REVIEWTIMECLOCK", "timeclock"}, {"GPS.ANDROID_GETFUELLOGS", "fuellogs"},
                {"GPS.ANDROID_DOWNLOADSHIPMENTS", "shipments"}, {"GPS.ANDROID_GETSTOPS", "stops"},
                {"GPS.ANDROID_GETALLUNASSIGNEDSTOPS", "unassignedstops"}, {"GPS.ANDROID_GETMESSAGES", "messages"},
                {"android.getsystemmessages", "systemmessages"}, {"GPS.android_getformdatabases", "formdatabases"},
                {"GPS.ANDROID_DOWNLOADETLDRANSMISION", "transmissions"}};
        for (String[] d : downloads) on(d[0], r -> get(r, d[1], x -> true));
        for (String[] d : new String[][]{{"GPS.ANDROID_GETINCABINFEEDBACK", "incabin"},
                {"GPS.android_getlivestreamrequest", "livestream"}}) on(d[0], r -> take(r, d[1]));
        // the notifications ride on the vehicle's status: a driver gets them once a vehicle is set
        on("!N", r -> carOf.containsKey(r.login()) ? take(r, "notifications") : NONE);

        // vehicles and trailers
        on("GPS.android_getvehicles", r -> get(r, "vehicles", x -> r.a(2).isEmpty() || x.get(12).equals(r.a(2))));
        on("GPS.fw_setvehicle", r -> {
            Row v = vehicle(r, r.a(1));
            if (v != null && !r.a(4).matches("0(\\.0)?")) v.set(5, r.a(4)).set(6, r.a(5));
            carOf.put(r.login(), r.a(1));
            List<List<String>> inUse = new ArrayList<>();
            sessions.values().stream().distinct().filter(d -> !d.get(0).equals(r.login()) && r.a(1).equals(carOf.get(d.get(0))))
                    .forEach(d -> inUse.add(List.of("2", d.get(3))));
            return inUse;
        });
        on("GPS.ANDROID_SETVEHICLEBYVIN", r -> {
            Row v = first(r, "vehicles", x -> !r.a(1).isEmpty() && x.get(10).equals(r.a(1)) || !r.a(5).isEmpty() && x.get(12).equals(r.a(5)));
            if (v == null) return one(-1);
            carOf.put(r.login(), v.get(1));
            return one(v.get(1));
        });
        on("GPS.ANDROID_SETVEHICLEVIN", r -> { Row v = vehicle(r, r.a(1)); if (v != null) v.set(10, r.a(2)); return NONE; });
        on("GPS.ANDROID_HITCHTRAILER", r -> {
            Row v = vehicle(r, r.a(5));
            if (v == null) return one(-1);
            String log = id();
            v.set(3, r.a(1)).set(4, log).set(9, r.a(6));
            return one(log);
        });
        on("GPS.ANDROID_UNHITCHTRAILER", r -> { Row v = vehicle(r, r.a(5)); if (v != null) v.set(3, "").set(4, "").set(9, ""); return NONE; });
        on("GPS.ANDROID_GETGARMINCAMSETTINGS", r -> get(r, "dashcam", x -> x.get(14).equals(r.a(1))));

        // DVIR: templates, reports the app sends, their history and the issues awaiting repair
        on("GPS.ANDROID_DVIR_GETISSUES", r -> get(r, "dvirtemplates", x -> r.a(2).isEmpty()
                || x.get(13).equals("1") && List.of("", "0", r.a(1)).contains(x.get(16))));
        on("GPS.ANDROID_DVIR_INSERTHEADER", r -> one(put(r, "dvirs", "#,1t,2,3,4,5,6,7,@,@n").get(0)));
        on("GPS.ANDROID_DVIR_INSERTDETAIL", r -> { put(r, "dvirdetails", "#,1,2,3,4,5,"); return NONE; });
        on("GPS.ANDROID_GETDVIRHISTORY", r -> {
            Row h = rows("dvirs").stream().filter(x -> dvirOf(x, r.a(1))).reduce((a, b) -> b).orElse(null);
            if (h == null) return NONE;
            return rows("dvirdetails").stream().filter(d -> d.get(1).equals(h.get(0))).map(d -> {
                Row t = template(d.get(2)), form = rows("dvirtemplates").stream().filter(x -> x.get(2).equals(h.get(4))).findFirst().orElse(t);
                return List.of(h.get(4), form.get(3), h.get(1), h.get(3), h.get(8), h.get(2), h.get(5), h.get(9), h.get(0),
                        d.get(2), d.get(6), "", d.get(4), d.get(0), t.get(5), t.get(0), "");
            }).toList();
        });
        on("GPS.ANDROID_GETDVIRCONFIRMATION", r -> {
            Row car = vehicle(r, carOf.getOrDefault(r.login(), ""));
            String carId = car == null ? "" : car.get(1), trailerLog = car == null ? "" : car.get(4);
            List<List<String>> open = new ArrayList<>();
            for (Row h : rows("dvirs"))
                if (dvirOf(h, carId) || dvirOf(h, trailerLog))
                    for (Row d : rows("dvirdetails"))
                        if (d.get(1).equals(h.get(0)) && d.get(5).equals("1") && d.get(6).isEmpty())
                            open.add(List.of(template(d.get(2)).get(0), d.get(2), dvirOf(h, carId) ? carId : trailerLog, template(d.get(2)).get(4)));
            return open;
        });
        on("GPS.ANDROID_DVIRISSUE_CORRECTED", r -> {
            for (Row h : rows("dvirs"))
                if (dvirOf(h, r.a(2)))
                    rows("dvirdetails").stream().filter(d -> d.get(1).equals(h.get(0)) && d.get(2).equals(r.a(1))).forEach(d -> d.set(6, OUT.format(new Date())));
            return NONE;
        });

        // forms and images
        on("GPS.ANDROID_GETFORMS", r -> get(r, "forms", x -> r.a(2).isEmpty() || x.get(10).equals("1")));
        on("GPS.ANDROID_INSERTFORM", r -> one(put(r, "filledforms", "#,1,2t,3,4,5").get(0)));
        on("GPS.ANDROID_INSERTFORMDETAIL", r -> one(put(r, "formdetails", "#,1,2,3,4,5").get(0)));
        on("gps.getblobstorageid", r -> one(id()));
        on("gps.android_insertblobstorage", r -> { put(r, "blobs", "1,2,0"); return one(1); });
        on("GPS.ANDROID_GETIMAGEBYID", r -> {
            String[] doc = new String[]{"", "formdetails,3", "dvirdetails,4", "fuellogs,9"}[Integer.parseInt(r.a(1))].split(",");
            Row d = rows(doc[0]).stream().filter(x -> x.get(0).equals(r.a(2))).findFirst().orElse(null);
            Row blob = d == null ? null : rows("blobs").stream().filter(b -> b.get(0).equals(d.get(Integer.parseInt(doc[1])))).findFirst().orElse(null);
            return blob == null ? NONE : one(blob.get(2));
        });

        // ELD and AOBRD logs
        on("GPS.android_inserteldhosstatus", r -> { Row x = upsert(r, "dutylogs", DUTY, 15, 0); return one(x.get(0), x.get(35)); });
        on("Gps.android_inserteventlog", r -> { put(r, "dutylogs", AOBRD); return one("OK"); });
        on("GPS.android_inserteldevent", r -> one(put(r, "specialevents", SPECIAL).get(0), 0));
        on("GPS.ANDROID_INSERTELDCERTIFICATION", r -> one(put(r, "certifications", CERTIFICATION).get(5)));
        on("GPS.ANDROID_REMOVEELDCERTIFICATION", r -> {
            mine(r, "certifications", x -> x.get(0).equals(text(r.a(2)))).forEach(x -> x.set(11, text(r.a(1))));
            return one(1);
        });
        on("GPS.ANDROID_DOWNLOADELDLOGS,GPS.ANDROID_DOWNLOADELDLOGSHIST", r -> since(r, "dutylogs", 1, true, ms(r.a(1)), r.a(3)));
        on("GPS.ANDROID_DOWNLOADELDEVENTLOGS", r -> since(r, "specialevents", 3, false, ms(r.a(2)), r.a(3)));
        on("GPS.ANDROID_VERIFYEVENTLOG", r -> {
            mine(r, "dutylogs", x -> x.get(1).equals(String.valueOf(ms(r.a(1)) / 1000))).forEach(x -> x.set(14, String.valueOf(ms(r.a(3)) / 1000)));
            return NONE;
        });
        on("GPS.android_invalidate_special", r -> {
            Row x = first(r, "dutylogs", d -> d.get(0).equals(r.a(1))), y = first(r, "specialevents", d -> d.get(0).equals(r.a(1)));
            if (x != null) x.set(41, "2");
            if (y != null) y.set(26, "2");
            return one(x != null || y != null ? 1 : 0);
        });
        on("gps.android_ACCEPTUNNASIGNEDLOG,gps.ANDROID_REJECTUNNASIGNEDLOG", r -> {
            List<Row> found = mine(r, "unassigned", x -> x.get(11).equals(r.a(1)));
            rows("unassigned").removeAll(found);
            return one(found.isEmpty() ? "-1" : id());
        });
        on("gps.ANDROID_UNDOHOSUNASSIGNED,GPS.ANDROID_HOSINITIATETRANSFER", r -> one(id()));
        on("GPS.ANDROID_HOSCOMPLETETRANSFER", r -> {  // 1 accepted: the log becomes the driver's, else rejected
            mine(r, "dutylogs", x -> x.get(35).equals(r.a(2)) && x.get(36).equals("2")).forEach(x -> x.set(36, "").set(41, r.a(1).equals("1") ? "1" : "4"));
            return one(1);
        });
        on("GPS.ANDROID_ACCEPTHOSSUGGESTION,GPS.ANDROID_REJECTHOSSUGGESTION,GPS.ANDROID_MARKHOSSUGGESTION", r -> {
            rows("suggestions").removeAll(mine(r, "suggestions", x -> x.get(15).equals(r.a(1))));
            return one(1);
        });
        on("GPS.android_requesteldtransmission", r -> { put(r, "transmissions", "now,1,2"); return one(1); });

        // GPS pings and the mileage worked out from them
        on("gps.android_insertgpslog", r -> { rows("gpslog").add(new Row(r.login(), r.args())); return NONE; });
        on("GPS.ANDROID_GETMILESTODAY", r -> one(String.format(Locale.US, "%.1f",
                miles(mine(r, "gpslog", x -> ms(x.get(5)) / 86400000 == System.currentTimeMillis() / 86400000)))));
        on("GPS.android_getdistances", r -> {
            Map<Long, List<Row>> days = new TreeMap<>();
            mine(r, "gpslog", x -> true).forEach(x -> days.computeIfAbsent(ms(x.get(5)) / 86400000, k -> new ArrayList<>()).add(x));
            List<List<String>> out = new ArrayList<>();
            days.forEach((day, pings) -> out.add(List.of(DAY.format(new Date(day * 86400000)), String.format(Locale.US, "%.1f", miles(pings)))));
            return out;
        });
        on("GPS.android_getecudata", r -> {
            List<Row> pings = mine(r, "gpslog", x -> ms(x.get(5)) <= ms(r.a(2)) && ms(x.get(5)) / 86400000 == ms(r.a(2)) / 86400000);
            if (pings.isEmpty()) return NONE;
            return one(pings.get(pings.size() - 1).get(6), (ms(pings.get(pings.size() - 1).get(5)) - ms(pings.get(0).get(5))) / 1000);
        });

        // time clock, fuel, shipments, messages
        on("gps.ANDROID_CLOCKIN", r -> { put(r, "timeclock", "1t,,2,3,,,,"); return one(1); });
        on("gps.ANDROID_CLOCKOUT", r -> {
            Row open = first(r, "timeclock", x -> x.get(1).isEmpty());
            if (open == null) put(r, "timeclock", ",1t,,,2,3,,");
            else open.set(1, text(r.a(1))).set(4, r.a(2)).set(5, r.a(3));
            return one(1);
        });
        on("GPS.ANDROID_INSERTFUELLOG", r -> one(upsert(r, "fuellogs", "#,1t,2,3,4,5,6,7,9,10", 8, 0).get(0)));
        on("GPS.ANDROID_INSERT_SHIPMENT", r -> one(upsert(r, "shipments", "4s,2s,3s,5,6,7,#,8", 0, 6).get(6)));
        on("GPS.android_insertmessage", r -> { put(r, "sentmessages", "#,1,now,@,3"); return NONE; });
        on("GPS.android_message_received", r -> { rows("messages").removeAll(mine(r, "messages", x -> x.get(0).equals(r.a(1)))); return NONE; });
        on("android.marksystemmessagereceived", r -> {
            rows("systemmessages").removeAll(mine(r, "systemmessages", x -> x.get(0).equals(r.a(1))));
            return one(1);
        });
        on("GPS.android_checkforbeta", r -> { Row b = first(r, "beta", x -> true); return one(b == null ? "" : b.get(0)); });

        // dispatch
        on("GPS.ANDROID_INSERTSTOP", r -> { Row s = put(r, "stops", "#,#,3,9t,,7,,,,,11,12,8,,4,=0,=301"); return one(s.get(1), s.get(0)); });
        on("GPS.ANDROID_REQUESTJOB,GPS.ANDROID_REQUESTMANIFEST", r -> {
            int col = r.fn().toUpperCase().endsWith("JOB") ? 0 : 21;
            List<Row> taken = mine(r, "unassignedstops", x -> x.get(col).equals(r.a(1)));
            rows("unassignedstops").removeAll(taken);
            for (Row u : taken) {
                Row s = new Row(r.login(), List.of());
                for (int i = 0; i < ASSIGN.length; i++) s.set(i, ASSIGN[i] < 0 ? "" : u.get(ASSIGN[i]));
                rows("stops").add(s.set(16, "301"));
            }
            return one(taken.isEmpty() ? -2 : 1);
        });
        on("GPS.ANDROID_CHECKIN,GPS.ANDROID_CHECKOUT", r -> one(get(r, "stops", x -> x.get(27).equals(r.a(1))).isEmpty() ? 0 : 1));
        for (String[] st : new String[][]{{"GPS.ANDROID_STOP_TRANSMITTED", "102"}, {"GPS.ANDROID_STOP_NAVIGATE", "100"},
                {"GPS.ANDROID_STOP_STARTED", "110"}, {"GPS.ANDROID_STOP_COMPLETE", "101"}})  // StopEvent status codes
            on(st[0], r -> {
                mine(r, "stops", x -> x.get(1).equals(r.a(1)) && (!st[1].equals("102") || List.of("", "-1").contains(x.get(16))))
                        .forEach(x -> x.set(16, st[1]));
                return NONE;
            });
        on("GPS.android_getpath", r -> get(r, "paths", x -> x.get(2).equals(r.a(1))));

        // calls that only leave a record on the server
        on("GPS.android_insertsessioninfo,GPS.android_inserthardwarevent,GPS.ANDROID_INSERTETA,gps.android_eculog,"
                + "gps.android_insertcableversion,GPS.android_clearrequest,GPS.android_pushlogs,GPS.ANDROID_MESSAGE_READ,"
                + "GPS.ANDROID_MARKFORMCOMPLETE,GPS.ANDROID_CLEARAPPDATA,GPS.ANDROID_MARKHOSEDITBATCHCOMPLE,"
                + "GPS.ANDROID_DVIRISSUE_NOTCORRECTED", r -> {
            List<String> v = new ArrayList<>(List.of(id()));
            v.addAll(r.args());
            rows(r.fn().toLowerCase()).add(new Row(r.login(), v));
            return r.type().equals("FUNCTION") ? one(v.get(0)) : NONE;
        });
    }
}
