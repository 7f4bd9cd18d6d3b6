/*
 * Stands in for the app's travel-planner web server (AppConfig.baseUrl): the journey planner, departure
 * boards, line stops, journey paths, colours, traffic means, info messages, nearest stops, timetables and
 * their files, the home-screen widget's departures and the push subscriptions under 1/. It keeps a small
 * timetable of its own for southern Sweden (stops with RT90 grid coordinates, lines with their stops and
 * departure times) and computes every reply from the request, in the reply forms the app's parsers read.
 *
 * Serves https on port 443 (override: -Dtravelserver.port=N or the first argument) with the self-signed
 * certificate in stubs/server/localhost.p12 (-Dtravelserver.keystore=path), and the timetable files on
 * a plain http port of its own, since the app only fetches those over http.
 *
 * The timetable is valid from 30 days before the server started until 180 days after it. Real-time
 * information is given for calls between one hour before and two hours after the present time: every
 * fifth train and every sixth bus of a line runs late (4 and 2 minutes), calls already made are passed.
 * Every tenth Öresundståg of a direction (from its first stop at 08:50, 13:50 and 18:50) is cancelled:
 * journeys planned with it come back as origin journeys before the journey that replaces them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TravelServer {

    static final ZoneId ZONE = ZoneId.of("Europe/Stockholm");
    static final String KEYSTORE_PASSWORD = "travelserver";
    static final String OUT_OF_PERIOD = "Resedatum utanför databasens intervall";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter KEY_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    static final int MAX_WALK = 2000;

    private static TravelServer running;

    final LocalDate validFrom;
    final LocalDate validTo;
    HttpsServer https;
    HttpServer files;
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, List<Journey>> results = new ConcurrentHashMap<>();
    final AtomicInteger resultCount = new AtomicInteger();
    final Map<String, TreeMap<Integer, Subscription>> subscriptions = new HashMap<>();
    final Map<LocalDate, List<Trip>> tripsByDate = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------------------------------ data

    static final class Place {
        final String id, name, type;
        final int municipality;
        final double x, y;

        Place(String id, String type, String name, int municipality, double lat, double lon) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.municipality = municipality;
            double[] grid = toRt90(lat, lon);
            x = Math.round(grid[0]);
            y = Math.round(grid[1]);
        }

        String typeCode() {
            return "STOP_AREA".equals(type) ? "0" : "ADDRESS".equals(type) ? "1" : "2";
        }
    }

    static final class Mode {
        final int id;
        final String name, rgb;

        Mode(int id, String name, String rgb) {
            this.id = id;
            this.name = name;
            this.rgb = rgb;
        }
    }

    static final Mode CITY_BUS = new Mode(1, "Stadsbuss", "0,160,70");
    static final Mode REGIONAL_BUS = new Mode(2, "Regionbuss", "255,200,0");
    static final Mode LOCAL_TRAIN = new Mode(4, "Pågatåg", "120,0,140");
    static final Mode TRAIN = new Mode(8, "Öresundståg", "110,110,110");
    static final Mode CAR = new Mode(16, "Bil", "0,0,0");
    static final Mode WALK = new Mode(0, "Gång", "0,90,200");
    static final Mode[] MODES = {CITY_BUS, REGIONAL_BUS, LOCAL_TRAIN, TRAIN, CAR};

    static final class Line {
        final int id;
        final String name, no, operator, footNote, deviation;
        final Mode mode;
        final String[] stops;
        final int[] offsets;
        final String[] stopPoints;
        final int first, headway, last;

        Line(int id, String name, String no, Mode mode, String operator, String[] stops, int[] offsets,
                String[] stopPoints, int first, int headway, int last, String footNote, String deviation) {
            this.id = id;
            this.name = name;
            this.no = no;
            this.mode = mode;
            this.operator = operator;
            this.stops = stops;
            this.offsets = offsets;
            this.stopPoints = stopPoints;
            this.first = first;
            this.headway = headway;
            this.last = last;
            this.footNote = footNote;
            this.deviation = deviation;
        }

        boolean isTrain() {
            return mode == LOCAL_TRAIN || mode == TRAIN;
        }

        String title() {
            return name.endsWith(no) ? name : name + " " + no;
        }
    }

    static final Map<String, Place> PLACES = new LinkedHashMap<>();
    static final Map<Integer, String> MUNICIPALITIES = new TreeMap<>();
    static final List<Line> LINES = new ArrayList<>();

    static void place(String id, String type, String name, int municipality, double lat, double lon) {
        PLACES.put(id, new Place(id, type, name, municipality, lat, lon));
    }

    static {
        MUNICIPALITIES.put(1280, "Malmö");
        MUNICIPALITIES.put(1281, "Lund");
        MUNICIPALITIES.put(1282, "Landskrona");
        MUNICIPALITIES.put(1283, "Helsingborg");
        MUNICIPALITIES.put(1286, "Ystad");
        MUNICIPALITIES.put(1287, "Trelleborg");
        MUNICIPALITIES.put(1290, "Kristianstad");

        place("80000", "STOP_AREA", "Malmö C", 1280, 55.6094, 13.0002);
        place("80050", "STOP_AREA", "Malmö Västra Hamnen", 1280, 55.6133, 12.9760);
        place("80100", "STOP_AREA", "Malmö Gustav Adolfs torg", 1280, 55.6011, 13.0010);
        place("80120", "STOP_AREA", "Malmö Triangeln", 1280, 55.5947, 13.0006);
        place("80140", "STOP_AREA", "Malmö Hyllie", 1280, 55.5634, 12.9757);
        place("81216", "STOP_AREA", "Lund C", 1281, 55.7056, 13.1870);
        place("82000", "STOP_AREA", "Landskrona station", 1282, 55.8794, 12.8480);
        place("83241", "STOP_AREA", "Helsingborg C", 1283, 56.0436, 12.6955);
        place("84000", "STOP_AREA", "Trelleborg C", 1287, 55.3730, 13.1560);
        place("85000", "STOP_AREA", "Ystad station", 1286, 55.4290, 13.8243);
        place("90000", "STOP_AREA", "Kristianstad C", 1290, 56.0305, 14.1527);
        place("900001", "ADDRESS", "Stortorget 1, Malmö", 1280, 55.6059, 13.0016);
        place("900002", "ADDRESS", "Bangatan 10, Lund", 1281, 55.7045, 13.1900);
        place("900003", "ADDRESS", "Drottninggatan 2, Helsingborg", 1283, 56.0460, 12.6930);
        place("700001", "POI", "Turning Torso, Malmö", 1280, 55.6131, 12.9762);
        place("700002", "POI", "Lunds domkyrka", 1281, 55.7043, 13.1935);
        place("700003", "POI", "Kärnan, Helsingborg", 1283, 56.0493, 12.6984);
        place("700004", "POI", "Ales stenar, Kåseberga", 1286, 55.3826, 14.0542);

        LINES.add(new Line(2, "Stadsbuss 2", "2", CITY_BUS, "Skånebuss",
                new String[] {"80050", "80000", "80100", "80120", "80140"}, new int[] {0, 6, 10, 13, 25},
                new String[] {"A", "B"}, 5 * 60, 10, 23 * 60 + 50, null,
                "Stadsbuss 2 kör omväg förbi Triangeln på grund av vägarbete. Hållplatsen flyttas 50 meter."));
        LINES.add(new Line(101, "Pågatåg", "101", LOCAL_TRAIN, "Pågatågen",
                new String[] {"83241", "82000", "81216", "80000", "80120", "84000"}, new int[] {0, 14, 33, 45, 49, 70},
                new String[] {"3", "4"}, 5 * 60 + 10, 30, 22 * 60 + 40, null, null));
        LINES.add(new Line(105, "Pågatåg", "105", LOCAL_TRAIN, "Pågatågen",
                new String[] {"80000", "80120", "85000"}, new int[] {0, 4, 50},
                new String[] {"5", "6"}, 5 * 60 + 35, 60, 22 * 60 + 35, null, null));
        LINES.add(new Line(1000, "Öresundståg", "1000", TRAIN, "Öresundståg AB",
                new String[] {"83241", "81216", "80000", "80120", "80140"}, new int[] {0, 27, 38, 41, 45},
                new String[] {"1", "2"}, 5 * 60 + 20, 30, 22 * 60 + 50, "Cyklar kan inte tas med", null));
        LINES.add(new Line(1, "SkåneExpressen 1", "1", REGIONAL_BUS, "Bergkvarabuss",
                new String[] {"80000", "81216", "90000"}, new int[] {0, 25, 95},
                new String[] {"C", "D"}, 6 * 60 + 5, 60, 21 * 60 + 5, null, null));
    }

    // ------------------------------------------------------------------------------------------ trips

    final class Trip {
        final Line line;
        final int dir, start, index;
        final LocalDate date;

        Trip(Line line, int dir, LocalDate date, int start) {
            this.line = line;
            this.dir = dir;
            this.date = date;
            this.start = start;
            this.index = (start - line.first) / line.headway;
        }

        int size() {
            return line.stops.length;
        }

        Place stop(int k) {
            return PLACES.get(line.stops[dir == 0 ? k : size() - 1 - k]);
        }

        int indexOf(String stopId) {
            for (int k = 0; k < size(); k++)
                if (stop(k).id.equals(stopId))
                    return k;
            return -1;
        }

        LocalDateTime time(int k) {
            int n = size();
            int offset = dir == 0 ? line.offsets[k] : line.offsets[n - 1] - line.offsets[n - 1 - k];
            return date.atStartOfDay().plusMinutes(start + offset);
        }

        String stopPoint() {
            return line.stopPoints[dir];
        }

        boolean cancelled() {
            return line.mode == TRAIN && index % 10 == 7;
        }

        int delay() {
            if (line.isTrain())
                return index % 5 == 2 ? 4 : 0;
            return index % 6 == 3 ? 2 : 0;
        }

        String trainNo() {
            return line.isTrain() ? String.valueOf(line.id * 100 + 2 * index + dir) : "0";
        }

        boolean timingPoint(int k) {
            return line.isTrain() || k == 0 || k == size() - 1;
        }

        String key(int from, int to) {
            return line.id + "_" + dir + "_" + date.format(KEY_DATE) + "_" + start + "_" + from + "_" + to;
        }

        /** Real-time deviation and affect at call k, or null when the call is outside the real-time window. */
        Object[] realTime(int k) {
            if (cancelled())
                return new Object[] {0, "CRITICAL", 0};
            LocalDateTime now = now();
            LocalDateTime planned = time(k);
            if (planned.isBefore(now.minusHours(1)) || planned.isAfter(now.plusHours(2)))
                return null;
            int delay = delay();
            if (planned.plusMinutes(delay).isBefore(now))
                return new Object[] {delay, "PASSED", 2};
            if (delay > 0)
                return new Object[] {delay, "NON_CRITICAL", 1};
            return new Object[] {0, "NONE", 3};
        }
    }

    List<Trip> trips(LocalDate date) {
        if (date.isBefore(validFrom) || date.isAfter(validTo))
            return Collections.emptyList();
        return tripsByDate.computeIfAbsent(date, d -> {
            List<Trip> list = new ArrayList<>();
            for (Line line : LINES)
                for (int dir = 0; dir < 2; dir++)
                    for (int start = line.first; start <= line.last; start += line.headway)
                        list.add(new Trip(line, dir, d, start));
            return list;
        });
    }

    Trip trip(String key) {
        try {
            String[] p = key.split("_");
            LocalDate date = LocalDate.parse(p[2], KEY_DATE);
            for (Trip t : trips(date))
                if (t.line.id == Integer.parseInt(p[0]) && t.dir == Integer.parseInt(p[1])
                        && t.start == Integer.parseInt(p[3]))
                    return t;
        } catch (RuntimeException e) {
            // falls through: unknown key
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------ journeys

    /** One part of a journey: a ride on a trip from call a to call b, or a walk (trip null). */
    static final class Leg {
        Trip trip;
        int a, b;
        Place from, to;
        LocalDateTime dep, arr;
    }

    static final class Journey {
        final List<Leg> legs = new ArrayList<>();
        int seq;
        int depWalk, arrWalk;
        String resultKey;
        Journey origin;

        LocalDateTime dep() {
            return legs.get(0).dep;
        }

        LocalDateTime arr() {
            return legs.get(legs.size() - 1).arr;
        }

        List<Leg> rides() {
            List<Leg> rides = new ArrayList<>();
            for (Leg leg : legs)
                if (leg.trip != null)
                    rides.add(leg);
            return rides;
        }

        int changes() {
            return rides().size() - 1;
        }

        boolean cancelled() {
            for (Leg leg : rides())
                if (leg.trip.cancelled())
                    return true;
            return false;
        }
    }

    /** A point of a request resolved to the stop it is served from and the walk to it. */
    static final class Endpoint {
        Place place;
        Place stop;
        int walk;
    }

    static final class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static Leg ride(Trip trip, int a, int b) {
        Leg leg = new Leg();
        leg.trip = trip;
        leg.a = a;
        leg.b = b;
        leg.from = trip.stop(a);
        leg.to = trip.stop(b);
        leg.dep = trip.time(a);
        leg.arr = trip.time(b);
        return leg;
    }

    static Leg walk(Place from, Place to, LocalDateTime dep, LocalDateTime arr) {
        Leg leg = new Leg();
        leg.from = from;
        leg.to = to;
        leg.dep = dep;
        leg.arr = arr;
        return leg;
    }

    /**
     * All journeys from one stop to another with trips on the given days, direct or with one change
     * of at least changeMinutes, keeping only those no other journey beats on both departure and arrival.
     * Cancelled trips are left out unless asked for (to find the journeys as first planned).
     */
    List<Journey> connections(Place from, Place to, LocalDate day, int days, int mask, int changeMinutes,
            boolean fewestChanges, boolean withCancelled) {
        List<Trip> all = new ArrayList<>();
        for (int d = 0; d < days; d++)
            for (Trip t : trips(day.plusDays(d)))
                if ((mask <= 0 || (t.line.mode.id & mask) != 0) && (withCancelled || !t.cancelled()))
                    all.add(t);
        List<Journey> found = new ArrayList<>();
        for (Trip first : all) {
            int a = first.indexOf(from.id);
            if (a < 0 || a == first.size() - 1)
                continue;
            int b = first.indexOf(to.id);
            if (b > a) {
                Journey j = new Journey();
                j.legs.add(ride(first, a, b));
                found.add(j);
                continue;
            }
            for (int k = a + 1; k < first.size(); k++) {
                Place change = first.stop(k);
                LocalDateTime ready = first.time(k).plusMinutes(changeMinutes);
                Trip best = null;
                int bestC = 0, bestD = 0;
                for (Trip second : all) {
                    if (second.line == first.line)
                        continue;
                    int c = second.indexOf(change.id);
                    int d = second.indexOf(to.id);
                    if (c < 0 || d <= c || second.time(c).isBefore(ready))
                        continue;
                    if (best == null || second.time(d).isBefore(best.time(bestD))) {
                        best = second;
                        bestC = c;
                        bestD = d;
                    }
                }
                if (best != null) {
                    Journey j = new Journey();
                    j.legs.add(ride(first, a, k));
                    j.legs.add(ride(best, bestC, bestD));
                    found.add(j);
                }
            }
        }
        List<Journey> kept = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            Journey j = found.get(i);
            boolean beaten = false;
            for (int k = 0; k < found.size() && !beaten; k++) {
                Journey o = found.get(k);
                if (o == j)
                    continue;
                boolean noWorse = !o.dep().isBefore(j.dep()) && !o.arr().isAfter(j.arr());
                boolean better = o.dep().isAfter(j.dep()) || o.arr().isBefore(j.arr())
                        || o.changes() < j.changes() || (o.changes() == j.changes() && k < i);
                if (noWorse && better)
                    beaten = true;
                // With the fewest-changes priority a direct journey leaving no earlier and arriving at
                // most 20 minutes later replaces a journey with a change.
                if (fewestChanges && j.changes() > 0 && o.changes() == 0 && !o.dep().isBefore(j.dep())
                        && !o.arr().isAfter(j.arr().plusMinutes(20)))
                    beaten = true;
            }
            if (!beaten)
                kept.add(j);
        }
        kept.sort(Comparator.comparing(Journey::dep).thenComparing(Journey::arr));
        return kept;
    }

    Endpoint endpoint(String pointId, int walkSpeed, int notNearCode) throws Reply {
        Endpoint e = new Endpoint();
        String[] p = pointId == null ? new String[0] : pointId.split("\\|");
        if (p.length != 3)
            throw new Reply(320, "Felaktigt id för start- eller målpunkt");
        if ("3".equals(p[2])) {
            String[] latLon = p[1].split(":");
            try {
                e.place = new Place("-1", "LOCATION", "Min position", 0, Double.parseDouble(latLon[0]),
                        Double.parseDouble(latLon[1]));
            } catch (RuntimeException ex) {
                throw new Reply(320, "Felaktigt id för start- eller målpunkt");
            }
        } else {
            e.place = PLACES.get(p[1]);
            if (e.place == null || !e.place.typeCode().equals(p[2]))
                throw new Reply(320, "Felaktigt id för start- eller målpunkt");
        }
        if ("STOP_AREA".equals(e.place.type)) {
            e.stop = e.place;
            return e;
        }
        double best = Double.MAX_VALUE;
        for (Place stop : PLACES.values()) {
            double d = distance(e.place, stop);
            if ("STOP_AREA".equals(stop.type) && d < best) {
                best = d;
                e.stop = stop;
            }
        }
        if (best > MAX_WALK)
            throw new Reply(notNearCode, notNearCode == 500
                    ? "Ingen hållplats inom gångavstånd från startpunkten"
                    : "Ingen hållplats inom gångavstånd från målpunkten");
        e.walk = (int) Math.round(best);
        return e;
    }

    static int walkMinutes(int meters, int walkSpeed) {
        int metersPerMinute = walkSpeed == 1 ? 60 : walkSpeed == 2 ? 100 : 80;
        return (int) Math.ceil(meters / (double) metersPerMinute);
    }

    /** Adds the walks to and from the stops of the endpoints. */
    static Journey withWalks(Journey j, Endpoint from, Endpoint to, int walkSpeed) {
        if (from.stop != from.place) {
            Leg first = j.legs.get(0);
            j.legs.add(0, walk(from.place, from.stop, first.dep.minusMinutes(walkMinutes(from.walk, walkSpeed)),
                    first.dep));
            j.depWalk = from.walk;
        }
        if (to.stop != to.place) {
            Leg last = j.legs.get(j.legs.size() - 1);
            j.legs.add(walk(to.stop, to.place, last.arr, last.arr.plusMinutes(walkMinutes(to.walk, walkSpeed))));
            j.arrWalk = to.walk;
        }
        return j;
    }

    // ------------------------------------------------------------------------------------------ pages

    String resultsPage(Map<String, String> q) throws Reply {
        int walkSpeed = intParam(q, "selwalkspeed", 0);
        Endpoint from = endpoint(q.get("selpointfr"), walkSpeed, 500);
        Endpoint to = endpoint(q.get("selpointto"), walkSpeed, 501);
        if (from.place.id.equals(to.place.id) && from.place.type.equals(to.place.type)
                && !"LOCATION".equals(from.place.type))
            throw new Reply(300, "Från- och tillpunkten är samma");
        if (from.stop == to.stop)
            throw new Reply(550, "Ingen resa hittades");
        int count = Math.max(1, intParam(q, "noof", 8));
        boolean arrival = intParam(q, "seldirection", 0) == 1;
        int changeMinutes = 3 + 5 * intParam(q, "selchangetime", 0);
        int mask = intParam(q, "transportmode", 0);
        boolean fewestChanges = intParam(q, "selpriority", 0) == 1;
        String action = q.getOrDefault("cmdaction", "search");

        LocalDateTime anchor;
        LocalDate day;
        if ("next".equals(action) || "previous".equals(action)) {
            anchor = dateTime(q.get("next".equals(action) ? "laststart" : "firststart"));
            if (anchor == null)
                throw new Reply(1, "Felaktig tid");
            day = "next".equals(action) ? anchor.toLocalDate() : anchor.toLocalDate().minusDays(1);
        } else {
            anchor = requestTime(q);
            if (anchor.toLocalDate().isBefore(validFrom) || anchor.toLocalDate().isAfter(validTo))
                throw new Reply(260, OUT_OF_PERIOD);
            day = arrival ? anchor.toLocalDate().minusDays(1) : anchor.toLocalDate();
        }
        List<Journey> all = connections(from.stop, to.stop, day.minusDays(1), 3, mask, changeMinutes, fewestChanges,
                false);
        List<Journey> page = new ArrayList<>();
        for (Journey j : all)
            withWalks(j, from, to, walkSpeed);
        // A journey first planned with a cancelled trip goes before the first journey leaving at or
        // after it, which is then the recalculated one.
        for (Journey o : connections(from.stop, to.stop, day.minusDays(1), 3, mask, changeMinutes, fewestChanges,
                true))
            if (o.cancelled()) {
                withWalks(o, from, to, walkSpeed);
                for (Journey j : all)
                    if (!j.dep().isBefore(o.dep())) {
                        if (j.origin == null)
                            j.origin = o;
                        break;
                    }
            }
        if ("next".equals(action)) {
            for (Journey j : all)
                if (j.dep().isAfter(anchor) && page.size() < count)
                    page.add(j);
        } else if ("previous".equals(action) || arrival) {
            for (Journey j : all)
                if ("previous".equals(action) ? j.dep().isBefore(anchor) : !j.arr().isAfter(anchor))
                    page.add(j);
            page = new ArrayList<>(page.subList(Math.max(0, page.size() - count), page.size()));
        } else {
            for (Journey j : all)
                if (!j.dep().isBefore(anchor) && page.size() < count)
                    page.add(j);
        }
        if (page.isEmpty() && "search".equals(action))
            throw new Reply(550, "Ingen resa hittades");

        String key = "JR" + resultCount.incrementAndGet();
        List<Journey> listed = new ArrayList<>();
        for (Journey j : page) {
            if (j.origin != null)
                listed.add(j.origin);
            listed.add(j);
        }
        results.put(key, listed);
        Xml x = Xml.soap("GetJourneyResponse").open("GetJourneyResult").el("Code", 0).el("Message", "")
                .el("JourneyResultKey", key).open("Journeys");
        int seq = 0;
        for (Journey j : listed) {
            j.seq = ++seq;
            j.resultKey = key;
            journey(x, j);
        }
        return x.close("Journeys").close("GetJourneyResult").endSoap("GetJourneyResponse");
    }

    static final String[] PRICE_TYPES = {"Vuxen", "Ungdom", "Pensionär"};

    static int zones(Place first, Place last) {
        return Math.max(1, (int) Math.ceil(distance(first, last) / 12000.0));
    }

    /** A journey's prices per PRICE_TYPES from its first to its last stop (the ticket server's too). */
    static int[] prices(Place first, Place last) {
        int adult = 20 + 14 * zones(first, last);
        return new int[] {adult, Math.round(adult * 0.6f), Math.round(adult * 0.75f)};
    }

    void journey(Xml x, Journey j) {
        List<Leg> rides = j.rides();
        Place first = rides.get(0).from, last = rides.get(rides.size() - 1).to;
        int zones = zones(first, last);
        x.open("Journey").el("SequenceNo", j.seq).el("DepDateTime", j.dep().format(DATE_TIME))
                .el("ArrDateTime", j.arr().format(DATE_TIME)).el("DepWalkDist", j.depWalk).el("ArrWalkDist", j.arrWalk)
                .el("NoOfChanges", j.changes()).el("Guaranteed", j.changes() == 0).el("NoOfZones", zones)
                .open("Prices");
        int[] prices = prices(first, last);
        for (int i = 0; i < PRICE_TYPES.length; i++)
            x.open("PriceInfo").el("PriceType", PRICE_TYPES[i]).el("Price", prices[i])
                    .el("VAT", String.format(Locale.ROOT, "%.2f", prices[i] * 0.06 / 1.06))
                    .el("JourneyTicketKey", first.id + "-" + last.id + "-" + i + "-"
                            + j.dep().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")))
                    .close("PriceInfo");
        x.close("Prices").el("JourneyKey", j.resultKey + "-" + j.seq).open("RouteLinks");
        for (Leg leg : j.legs)
            routeLink(x, leg);
        DateTimeFormatter hourMinute = DateTimeFormatter.ofPattern("HH-mm");
        x.close("RouteLinks").el("Distance", (int) distance(j.legs.get(0).from, j.legs.get(j.legs.size() - 1).to))
                .el("Recalculated", j.origin != null)
                .el("OriginalTime", j.origin == null ? "" : j.origin.dep().format(hourMinute) + "/"
                        + j.origin.arr().format(hourMinute))
                .el("SalesRestriction", "").el("OriginJourney", j.cancelled()).close("Journey");
    }

    void routeLink(Xml x, Leg leg) {
        Trip t = leg.trip;
        x.open("RouteLink");
        if (t == null) {
            x.el("RouteLinkKey", "").el("DepDateTime", leg.dep.format(DATE_TIME)).el("DepIsTimingPoint", false)
                    .el("ArrDateTime", leg.arr.format(DATE_TIME)).el("ArrIsTimingPoint", false)
                    .el("CallTrip", false);
            point(x, "From", leg.from, "");
            point(x, "To", leg.to, "");
            x.open("Line").el("Name", WALK.name).el("No", "").el("LineTypeId", 0).el("LineTypeName", WALK.name)
                    .el("TrainNo", "0").el("Towards", leg.to.name).close("Line").close("RouteLink");
            return;
        }
        x.el("RouteLinkKey", t.key(leg.a, leg.b)).el("DepDateTime", leg.dep.format(DATE_TIME))
                .el("DepIsTimingPoint", t.timingPoint(leg.a)).el("ArrDateTime", leg.arr.format(DATE_TIME))
                .el("ArrIsTimingPoint", t.timingPoint(leg.b)).el("CallTrip", false);
        Object[] dep = t.realTime(leg.a), arr = t.realTime(leg.b);
        if (dep != null || arr != null) {
            x.open("RealTime").open("RealTimeInfo");
            if (dep != null)
                x.el("DepTimeDeviation", dep[0]).el("DepDeviationAffect", dep[1]);
            if (arr != null)
                x.el("ArrTimeDeviation", arr[0]).el("ArrDeviationAffect", arr[1]);
            x.el("Canceled", t.cancelled()).close("RealTimeInfo").close("RealTime");
        }
        point(x, "From", leg.from, t.stopPoint());
        point(x, "To", leg.to, t.stopPoint());
        line(x, t);
        x.close("RouteLink");
    }

    static void point(Xml x, String element, Place p, String stopPoint) {
        x.open(element).el("Id", p.id).el("Name", p.name).el("StopPoint", stopPoint).close(element);
    }

    void line(Xml x, Trip t) {
        Line l = t.line;
        x.open("Line").el("Name", l.name).el("No", l.no).el("RunNo", t.index).el("LineTypeId", l.mode.id)
                .el("LineTypeName", l.mode.name).el("TransportModeId", l.mode.id)
                .el("TransportModeName", l.mode.name).el("TrainNo", t.trainNo())
                .el("Towards", t.stop(t.size() - 1).name).el("OperatorName", l.operator);
        footNotes(x, l);
        x.close("Line");
        deviations(x, l);
    }

    static void footNotes(Xml x, Line l) {
        if (l.footNote != null)
            x.open("FootNotes").open("FootNote").el("Index", 1).el("Text", l.footNote).close("FootNote")
                    .close("FootNotes");
    }

    void deviations(Xml x, Line l) {
        if (l.deviation == null)
            return;
        x.open("Deviations").open("Deviation").el("PublicNote", "Vägarbete").el("Header", "Omledning " + l.title())
                .el("Details", l.deviation).el("Summary", "Omledning").el("ShortText", l.title() + " kör omväg.")
                .el("Importance", 2).el("Influence", 2).el("Urgency", 2).open("DeviationScopes")
                .open("DeviationScope").el("ScopeAttribute", "LINE")
                .el("FromDateTime", validFrom.atStartOfDay().format(DATE_TIME))
                .el("ToDateTime", validTo.atTime(23, 59).format(DATE_TIME)).close("DeviationScope")
                .close("DeviationScopes").close("Deviation").close("Deviations");
    }

    String versionInfo() {
        return Xml.soap("GetVersionInfoResponse").open("GetVersionInfoResult").el("Code", 0).el("Message", "")
                .el("DatabaseValidFromDate", validFrom.format(DATE)).el("DatabaseValidToDate", validTo.format(DATE))
                .close("GetVersionInfoResult").endSoap("GetVersionInfoResponse");
    }

    String queryPage(Map<String, String> q) {
        String text = plain(q.getOrDefault("inppointfr", "")).trim();
        boolean allTypes = q.containsKey("type");
        List<Place> matches = new ArrayList<>();
        if (!text.isEmpty())
            for (Place p : PLACES.values())
                if ((allTypes || "STOP_AREA".equals(p.type)) && plain(p.name).contains(text))
                    matches.add(p);
        matches.sort(Comparator.comparing((Place p) -> !plain(p.name).startsWith(text)).thenComparing(p -> p.name));
        Xml x = Xml.soap("GetStartEndPointResponse").open("GetStartEndPointResult").el("Code", 0).el("Message", "")
                .open("StartPoints");
        for (Place p : matches)
            x.open("Point").el("Id", p.id).el("Name", p.name).el("Type", p.type).el("X", (long) p.x)
                    .el("Y", (long) p.y).close("Point");
        return x.close("StartPoints").close("GetStartEndPointResult").endSoap("GetStartEndPointResponse");
    }

    String nearestStation(Map<String, String> q) {
        Xml x = Xml.soap("GetNearestStopAreaResponse").open("GetNearestStopAreaResult");
        Place here;
        try {
            here = new Place("-1", "LOCATION", "", 0, Double.parseDouble(q.get("x")), Double.parseDouble(q.get("y")));
        } catch (RuntimeException e) {
            return x.el("Code", 1).el("Message", "Felaktig position").close("GetNearestStopAreaResult")
                    .endSoap("GetNearestStopAreaResponse");
        }
        List<Place> stops = new ArrayList<>();
        for (Place p : PLACES.values())
            if ("STOP_AREA".equals(p.type) && distance(here, p) <= MAX_WALK)
                stops.add(p);
        stops.sort(Comparator.comparingDouble(p -> distance(here, p)));
        if (stops.isEmpty())
            return x.el("Code", 500).el("Message", "Ingen hållplats inom gångavstånd").close("GetNearestStopAreaResult")
                    .endSoap("GetNearestStopAreaResponse");
        x.el("Code", 0).el("Message", "").open("NearestStopAreas");
        for (Place p : stops)
            x.open("NearestStopArea").el("Id", p.id).el("Name", p.name).el("X", (long) p.x).el("Y", (long) p.y)
                    .el("Distance", (int) Math.round(distance(here, p))).close("NearestStopArea");
        return x.close("NearestStopAreas").close("GetNearestStopAreaResult").endSoap("GetNearestStopAreaResponse");
    }

    String stationResults(Map<String, String> q) {
        Xml x = Xml.soap("GetDepartureArrivalResponse").open("GetDepartureArrivalResult");
        Place stop = PLACES.get(q.getOrDefault("selpointfrkey", ""));
        if (stop == null || !"STOP_AREA".equals(stop.type))
            return x.el("Code", 320).el("Message", "Okänd hållplats").open("Lines").close("Lines")
                    .close("GetDepartureArrivalResult").endSoap("GetDepartureArrivalResponse");
        boolean arrivals = intParam(q, "seldirection", 0) == 1;
        int mask = intParam(q, "transportmode", 0);
        LocalDateTime after = dateTime(q.get("laststart"));
        boolean next = after != null;
        if (!next) {
            after = requestTime(q);
            if (after.toLocalDate().isBefore(validFrom) || after.toLocalDate().isAfter(validTo))
                return x.el("Code", 260).el("Message", OUT_OF_PERIOD).open("Lines").close("Lines")
                        .close("GetDepartureArrivalResult").endSoap("GetDepartureArrivalResponse");
        }
        List<Object[]> calls = new ArrayList<>();
        for (int d = -1; d <= 1; d++)
            for (Trip t : trips(after.toLocalDate().plusDays(d))) {
                int k = t.indexOf(stop.id);
                if (k < 0 || (arrivals ? k == 0 : k == t.size() - 1) || (mask > 0 && (t.line.mode.id & mask) == 0))
                    continue;
                LocalDateTime time = t.time(k);
                if (next ? time.isAfter(after) : !time.isBefore(after))
                    calls.add(new Object[] {t, k});
            }
        calls.sort(Comparator.comparing((Object[] c) -> ((Trip) c[0]).time((Integer) c[1]))
                .thenComparing(c -> ((Trip) c[0]).line.id));
        x.el("Code", 0).el("Message", "").open("StopAreaData").el("Name", stop.name).el("X", (long) stop.x)
                .el("Y", (long) stop.y).close("StopAreaData").open("Lines");
        for (Object[] c : calls.subList(0, Math.min(20, calls.size()))) {
            Trip t = (Trip) c[0];
            int k = (Integer) c[1];
            Line l = t.line;
            x.open("Line").el("Name", l.name).el("No", l.no).el("JourneyDateTime", t.time(k).format(DATE_TIME))
                    .el("IsTimingPoint", t.timingPoint(k)).el("StopPoint", t.stopPoint())
                    .el("LineTypeId", l.mode.id).el("LineTypeName", l.mode.name)
                    .el("Towards", (arrivals ? t.stop(0) : t.stop(t.size() - 1)).name);
            Object[] rt = t.realTime(k);
            if (rt != null) {
                // The board reads the Dep fields for arrivals too: the deviation at this stop.
                x.open("RealTime").open("RealTimeInfo").el("DepTimeDeviation", rt[0]).el("DepDeviationAffect", rt[1])
                        .el("Canceled", t.cancelled()).close("RealTimeInfo").close("RealTime");
            }
            x.el("TrainNo", t.trainNo());
            footNotes(x, l);
            deviations(x, l);
            x.el("RunNo", t.index).el("RouteLinkKey", arrivals ? t.key(0, k) : t.key(k, t.size() - 1)).close("Line");
        }
        return x.close("Lines").close("GetDepartureArrivalResult").endSoap("GetDepartureArrivalResponse");
    }

    String lineResults(Map<String, String> q) {
        Xml x = Xml.soap("GetLineStopsResponse").open("GetLineStopsResult");
        String key = q.getOrDefault("key", "");
        Trip t = trip(key);
        String[] p = key.split("_");
        int from, to;
        try {
            from = Integer.parseInt(p[4]);
            to = Integer.parseInt(p[5]);
        } catch (RuntimeException e) {
            t = null;
            from = to = 0;
        }
        if (t == null || from < 0 || to >= t.size() || from > to)
            return x.el("Code", 1).el("Message", "Okänd linje").close("GetLineStopsResult")
                    .endSoap("GetLineStopsResponse");
        x.el("Code", 0).el("Message", "").el("LineName", t.line.title()).el("LineNo", t.line.no).open("Stops");
        for (int k = from; k <= to; k++) {
            x.open("Stop").el("Id", t.stop(k).id).el("Name", t.stop(k).name)
                    .el("DepDateTime", t.time(k).format(DATE_TIME)).el("DepIsTimingPoint", t.timingPoint(k));
            Object[] rt = t.realTime(k);
            if (rt != null)
                x.open("RealTime").open("RealTimeInfo").el("DepTimeDeviation", rt[0]).el("DepDeviationAffect", rt[1])
                        .close("RealTimeInfo").close("RealTime");
            x.close("Stop");
        }
        return x.close("Stops").close("GetLineStopsResult").endSoap("GetLineStopsResponse");
    }

    String journeyPath(Map<String, String> q) {
        Xml x = Xml.soap("GetJourneyPathResponse").open("GetJourneyPathResult");
        List<Journey> page = results.get(q.getOrDefault("cf", ""));
        Journey j = null;
        if (page != null)
            for (Journey o : page)
                if (String.valueOf(o.seq).equals(q.get("id")))
                    j = o;
        if (j == null)
            return x.el("Code", 1).el("Message", "Okänd resa").el("ResultXML", "").close("GetJourneyPathResult")
                    .endSoap("GetJourneyPathResponse");
        Xml trip = new Xml(false);
        for (Leg leg : j.legs) {
            String stopPoint = leg.trip == null ? "" : leg.trip.stopPoint();
            trip.open("Part");
            pathPoint(trip, "From", leg.from, stopPoint);
            pathPoint(trip, "To", leg.to, stopPoint);
            trip.open("Line").el("Name", leg.trip == null ? WALK.name : leg.trip.line.name)
                    .el("No", leg.trip == null ? "" : leg.trip.line.no)
                    .el("LinTName", leg.trip == null ? WALK.name : leg.trip.line.mode.name).close("Line").open("Coords");
            List<Place> path = new ArrayList<>();
            if (leg.trip == null) {
                path.add(leg.from);
                path.add(leg.to);
            } else
                for (int k = leg.a; k <= leg.b; k++)
                    path.add(leg.trip.stop(k));
            for (Place p : path)
                trip.open("Coord").el("X", (long) p.x).el("Y", (long) p.y).close("Coord");
            trip.close("Coords").close("Part");
        }
        return x.el("Code", 0).el("Message", "").el("ResultXML", trip.toString()).close("GetJourneyPathResult")
                .endSoap("GetJourneyPathResponse");
    }

    static void pathPoint(Xml x, String element, Place p, String stopPoint) {
        x.open(element).el("Id", p.id).el("Poi", stopPoint).el("PoiAlias", stopPoint).el("Name", p.name)
                .el("X", (long) p.x).el("Y", (long) p.y).close(element);
    }

    static String colors() {
        Xml x = new Xml(true).open("GetColorsResult", " xmlns=\"urn:travelserver\"").el("Code", 0).el("Message", "")
                .open("LineTypes");
        for (Mode m : new Mode[] {CITY_BUS, REGIONAL_BUS, LOCAL_TRAIN, TRAIN, WALK})
            x.open("LineType").el("Id", m.name).el("Name", m.name).el("RGB", m.rgb).el("Transparency", 80)
                    .close("LineType");
        return x.close("LineTypes").close("GetColorsResult").toString();
    }

    static String trafficMeans() {
        Xml x = Xml.soap("GetTrafficMeansResponse").open("GetTrafficMeansResult").el("Code", 0).el("Message", "");
        for (String element : new String[] {"TransportMode", "LineType"}) {
            x.open(element + "s");
            for (Mode m : MODES)
                x.open(element).el("Id", m.id).el("Name", m.name).el("DefaultChecked", m != CAR).close(element);
            x.close(element + "s");
        }
        return x.close("GetTrafficMeansResult").endSoap("GetTrafficMeansResponse");
    }

    static String infoMessage(Map<String, String> q) {
        boolean english = "en".equals(q.get("lang"));
        String[][] messages = {
                {"1001", "Spårarbete mellan Lund C och Malmö C i helgen. Några pågatåg ersätts av buss.",
                        "Track work between Lund C and Malmö C this weekend. Some local trains are replaced by buses.",
                        "false"},
                {"1002", "Stadsbuss 2 kör omväg förbi Triangeln på grund av vägarbete.",
                        "City bus 2 takes a detour past Triangeln because of roadworks.", "false"},
                {"1003", "Signalfel vid Malmö C. Räkna med förseningar för tågen.",
                        "Signal failure at Malmö C. Expect delays for trains.", "true"}};
        Xml x = Xml.soap("GetInfoMessageResponse").open("GetInfoMessageResult").el("Code", 0).el("Message", "")
                .open("InfoMessages");
        for (String[] m : messages)
            x.open("InfoMessage").el("CaseNo", m[0]).el("Text", english ? m[2] : m[1]).el("Urgent", m[3])
                    .close("InfoMessage");
        return x.close("InfoMessages").close("GetInfoMessageResult").endSoap("GetInfoMessageResponse");
    }

    String widget(Map<String, String> q) throws Reply {
        Endpoint from = endpoint(q.get("selpointfr"), 0, 500);
        Endpoint to = endpoint(q.get("selpointto"), 0, 501);
        if (from.place.id.equals(to.place.id) && from.place.type.equals(to.place.type))
            throw new Reply(300, "Från- och tillpunkten är samma");
        LocalDateTime now = now();
        List<Journey> all = from.stop == to.stop ? new ArrayList<>()
                : connections(from.stop, to.stop, now.toLocalDate().minusDays(1), 3, intParam(q, "transportmode", 0),
                        3, false, false);
        Journey previous = null, next = null, following = null;
        for (Journey j : all) {
            withWalks(j, from, to, 0);
            if (j.dep().isBefore(now))
                previous = j;
            else if (next == null)
                next = j;
            else if (following == null)
                following = j;
        }
        if (previous == null || next == null || following == null)
            throw new Reply(550, "Ingen resa hittades");
        Xml x = Xml.soap("GetJourneyWidgetResponse").open("GetJourneyWidgetResult").el("Code", 0).el("Message", "")
                .el("ServerDateTime", now.format(DATE_TIME)).el("PreviousDepDateTime", previous.dep().format(DATE_TIME))
                .el("DepDateTime", next.dep().format(DATE_TIME)).el("NextDepDateTime", following.dep().format(DATE_TIME));
        Leg ride = next.rides().get(0);
        Object[] rt = ride.trip.realTime(ride.a);
        if (rt != null)
            x.open("DepRealTime").el("DepTimeDeviation", rt[0]).el("DepDeviationAffect", rt[2]).el("Canceled", false)
                    .close("DepRealTime");
        for (Leg leg : next.rides())
            if (leg.trip.line.deviation != null) {
                x.open("DepDeviations").el("Header", "Omledning " + leg.trip.line.title())
                        .el("ShortText", leg.trip.line.title() + " kör omväg.").close("DepDeviations");
                break;
            }
        return x.close("GetJourneyWidgetResult").endSoap("GetJourneyWidgetResponse");
    }

    // ------------------------------------------------------------------------------------------ timetables

    static String timetableFile(Line l) {
        return "tidtabell-" + l.id + ".pdf";
    }

    String timetableTypes() {
        Xml x = Xml.soap("GetLineTypesResponse").open("GetLineTypesResult").el("Code", 0).el("Message", "")
                .open("LineTypes");
        for (Mode m : MODES) {
            TreeSet<Integer> served = new TreeSet<>();
            for (Line l : LINES)
                if (l.mode == m)
                    for (String s : l.stops)
                        served.add(PLACES.get(s).municipality);
            if (served.isEmpty())
                continue;
            x.open("LineType").el("LineTypeKey", m.id).el("Name", m.name).open("Municipalities");
            for (int id : served)
                x.open("Municipality").el("Id", id).el("Name", MUNICIPALITIES.get(id)).close("Municipality");
            x.close("Municipalities").close("LineType");
        }
        x.close("LineTypes").open("AllMunicipalities");
        for (Map.Entry<Integer, String> e : MUNICIPALITIES.entrySet())
            x.open("Municipality").el("Id", e.getKey()).el("Name", e.getValue()).close("Municipality");
        return x.close("AllMunicipalities").close("GetLineTypesResult").endSoap("GetLineTypesResponse");
    }

    String timetables(String response, List<Line> lines, String host) {
        Xml x = Xml.soap(response).open("TimetableQueryResult").el("Code", 0).el("Message", "").open("Timetables");
        for (Line l : lines) {
            Trip sample = new Trip(l, 0, validFrom, l.first);
            x.open("TimetableInfo").el("LineTypeKey", l.mode.id).el("Name", l.no)
                    .el("Header", l.title() + " " + sample.stop(0).name + " - " + sample.stop(l.stops.length - 1).name)
                    .el("ValidFromDate", validFrom.format(DATE)).el("ValidToDate", validTo.format(DATE))
                    .el("TimetableRef", "T-" + l.id + "-" + validFrom.format(KEY_DATE))
                    .el("TimetableName", l.title() + " " + MUNICIPALITIES.get(sample.stop(0).municipality))
                    .el("URL", "http://" + host + ":" + files.getAddress().getPort() + "/tidtabeller/" + timetableFile(l))
                    .close("TimetableInfo");
        }
        return x.close("Timetables").close("TimetableQueryResult").endSoap(response);
    }

    String timetableQuery(Map<String, String> q, String host) {
        String text = plain(q.getOrDefault("searchstring", "")).trim();
        List<Line> found = new ArrayList<>();
        for (Line l : LINES) {
            boolean municipality = !q.containsKey("municipalityid");
            for (String s : l.stops)
                municipality |= String.valueOf(PLACES.get(s).municipality).equals(q.get("municipalityid"));
            if (municipality && (!q.containsKey("linetypekey") || q.get("linetypekey").equals(String.valueOf(l.mode.id)))
                    && (text.isEmpty() || plain(l.title()).contains(text) || l.no.equals(text)))
                found.add(l);
        }
        return timetables("TimetableQueryResponse", found, host);
    }

    /** Files kept with a date before the current period's first day have a newer version. */
    String timetableUpdates(Map<String, String> q, String host) {
        String[] parts = q.getOrDefault("tables", "").split("#");
        List<Line> newer = new ArrayList<>();
        for (int i = 0; i + 1 < parts.length; i += 2)
            for (Line l : LINES)
                if (timetableFile(l).equals(parts[i])) {
                    try {
                        if (LocalDate.parse(parts[i + 1], DATE).isBefore(validFrom))
                            newer.add(l);
                    } catch (RuntimeException e) {
                        newer.add(l);
                    }
                }
        return timetables("TimetableUpdatesResponse", newer, host);
    }

    /** A one-page PDF with the line's departures from its first stop. */
    byte[] timetablePdf(Line l) {
        Trip sample = new Trip(l, 0, validFrom, l.first);
        List<String> text = new ArrayList<>();
        text.add(l.title() + "  " + sample.stop(0).name + " - " + sample.stop(l.stops.length - 1).name);
        text.add("Giltig " + validFrom.format(DATE) + " - " + validTo.format(DATE));
        StringBuilder row = new StringBuilder();
        for (int start = l.first; start <= l.last; start += l.headway) {
            row.append(LocalTime.MIN.plusMinutes(start).format(HH_MM)).append("  ");
            if (row.length() > 80) {
                text.add(row.toString());
                row.setLength(0);
            }
        }
        text.add(row.toString());
        StringBuilder content = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL");
        for (String line : text)
            content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj T*");
        content.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------------------------------ subscriptions

    static final class Subscription {
        int seq, weekdays;
        Place from, to;
        String fromTime, toTime;
        final Map<Integer, String> lines = new LinkedHashMap<>();
    }

    static String result(int code, String message) {
        return result(code, message, null);
    }

    static String result(int code, String message, Xml items) {
        Xml x = Xml.soap("Result").el("Code", code).el("Message", message);
        if (items != null)
            x.raw(items.toString());
        return x.endSoapBare();
    }

    synchronized String subscriptionPage(String page, Map<String, String> q) {
        String dev = q.get("dev");
        if ("changedevtoken.aspx".equals(page)) {
            String old = q.get("old"), dev2 = q.get("new");
            if (dev2 == null || dev2.isEmpty())
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><Code>17</Code><Message>Okänd enhet</Message></Result>";
            TreeMap<Integer, Subscription> moved = old == null ? null : subscriptions.remove(old);
            if (moved != null)
                subscriptions.put(dev2, moved);
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><Code>0</Code><Message>OK</Message></Result>";
        }
        if (dev == null || dev.isEmpty())
            return result(17, "Okänd enhet");
        TreeMap<Integer, Subscription> mine = subscriptions.computeIfAbsent(dev, d -> new TreeMap<>());
        Subscription s = mine.get(intParam(q, "seq", -1));
        switch (page) {
            case "getprenumerations.aspx": {
                Xml items = new Xml(false).open("Items");
                for (Subscription o : mine.values())
                    items.open("Item").el("Seq", o.seq).el("FromName", o.from.name).el("ToName", o.to.name)
                            .el("FromTime", o.fromTime).el("ToTime", o.toTime).el("Weekdays", o.weekdays).close("Item");
                return result(0, "OK", items.close("Items"));
            }
            case "createpush.aspx": {
                Place from = PLACES.get(q.getOrDefault("fromid", "")), to = PLACES.get(q.getOrDefault("toid", ""));
                if (from == null || to == null || !"STOP_AREA".equals(from.type) || !"STOP_AREA".equals(to.type))
                    return result(320, "Felaktigt id för start- eller målpunkt");
                if (from == to)
                    return result(300, "Från- och tillpunkten är samma");
                LocalTime start, end;
                try {
                    start = LocalTime.parse(q.get("fromtime"), DateTimeFormatter.ofPattern("HHmm"));
                    end = LocalTime.parse(q.get("totime"), DateTimeFormatter.ofPattern("HHmm"));
                } catch (RuntimeException e) {
                    return result(1, "Felaktig tid");
                }
                int weekdays = intParam(q, "weekdays", 0);
                if (!end.isAfter(start) || weekdays <= 0 || weekdays > 127 || intParam(q, "seq", 0) <= 0)
                    return result(1, "Felaktig prenumeration");
                Subscription n = new Subscription();
                n.seq = intParam(q, "seq", 0);
                n.from = from;
                n.to = to;
                n.fromTime = start.format(HH_MM);
                n.toTime = end.format(HH_MM);
                n.weekdays = weekdays;
                // The lines watched are those of the journeys leaving within the time window on the
                // next chosen weekday (Monday = 1 ... Sunday = 64).
                LocalDate day = LocalDate.now(ZONE);
                while ((weekdays & (1 << (day.getDayOfWeek().getValue() - 1))) == 0)
                    day = day.plusDays(1);
                for (Journey j : connections(from, to, day, 2, intParam(q, "transportmode", 0), 3, false, false))
                    if (j.dep().toLocalDate().equals(day) && !j.dep().toLocalTime().isBefore(start)
                            && !j.dep().toLocalTime().isAfter(end))
                        for (Leg leg : j.rides())
                            n.lines.put(leg.trip.line.id, leg.trip.line.title());
                if (n.lines.isEmpty())
                    return result(550, "Ingen resa hittades");
                mine.put(n.seq, n);
                return result(0, "Prenumerationen har sparats.");
            }
            case "removepush.aspx":
                if (s == null)
                    return result(17, "Prenumerationen finns inte");
                mine.remove(s.seq);
                return result(0, "Prenumerationen har tagits bort.");
            case "getsingleprenumeration.aspx": {
                if (s == null)
                    return result(17, "Prenumerationen finns inte");
                Xml items = new Xml(false).open("Items");
                for (Map.Entry<Integer, String> e : s.lines.entrySet())
                    items.open("Item").el("Id", e.getKey()).el("LineName", e.getValue()).close("Item");
                return result(0, "", items.close("Items"));
            }
            case "removeline.aspx":
                if (s == null || s.lines.remove(intParam(q, "id", -1)) == null)
                    return result(17, "Linjen finns inte i prenumerationen");
                return result(0, "Linjen har tagits bort.");
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------ http

    TravelServer() {
        LocalDate today = LocalDate.now(ZONE);
        validFrom = today.minusDays(30);
        validTo = today.plusDays(180);
    }

    void start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("travelserver.keystore", "stubs/server/localhost.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        files = HttpServer.create(new InetSocketAddress(Integer.getInteger("travelserver.filePort", 0)), 0);
        files.createContext("/", this::serveFile);
        files.setExecutor(Executors.newCachedThreadPool(TravelServer::daemon));
        files.start();

        https = HttpsServer.create(new InetSocketAddress(port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.setExecutor(Executors.newCachedThreadPool(TravelServer::daemon));
        https.start();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "travel-server");
        t.setDaemon(true);
        return t;
    }

    void serve(HttpExchange exchange) throws IOException {
        try {
            String raw = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null
                    ? "" : "?" + exchange.getRequestURI().getRawQuery());
            requests.add(raw);
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").toLowerCase(Locale.ROOT);
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.replaceAll(":\\d+$", "");
            // Sent as plain bytes: the app reads the icon with URL.getContent as a stream.
            if (path.startsWith("/img/") && path.endsWith(".gif")) {
                send(exchange, 200, "application/octet-stream", icon(path.substring(5, path.length() - 4)));
                return;
            }
            String body;
            try {
                body = page(path, q, host);
            } catch (Reply r) {
                body = error(path, r);
            }
            if (body == null)
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    String page(String path, Map<String, String> q, String host) throws Reply {
        if (path.startsWith("/1/"))
            return subscriptionPage(path.substring(3), q);
        switch (path) {
            case "/querypage.asp":
                return queryPage(q);
            case "/resultspage.asp":
                return resultsPage(q);
            case "/versioninfo.asp":
                return versionInfo();
            case "/lineresults.asp":
                return lineResults(q);
            case "/journeypath.asp":
                return journeyPath(q);
            case "/colors.asp":
                return colors();
            case "/trafficmeans.asp":
                return trafficMeans();
            case "/infomessage.asp":
                return infoMessage(q);
            case "/neareststation.asp":
                return nearestStation(q);
            case "/stationresults.asp":
                return stationResults(q);
            case "/widget.asp":
                return widget(q);
            case "/timetabletypes.asp":
                return timetableTypes();
            case "/timetablequery.asp":
                return timetableQuery(q, host);
            case "/timetableupdates.asp":
                return timetableUpdates(q, host);
            default:
                return null;
        }
    }

    /** The error form of the pages that compute their reply from points. */
    static String error(String path, Reply r) {
        if ("/widget.asp".equals(path))
            return Xml.soap("GetJourneyWidgetResponse").open("GetJourneyWidgetResult").el("Code", r.code)
                    .el("Message", r.getMessage()).close("GetJourneyWidgetResult").endSoap("GetJourneyWidgetResponse");
        return Xml.soap("GetJourneyResponse").open("GetJourneyResult").el("Code", r.code).el("Message", r.getMessage())
                .el("JourneyResultKey", "").open("Journeys").close("Journeys").close("GetJourneyResult")
                .endSoap("GetJourneyResponse");
    }

    void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        for (Line l : LINES)
            if (path.equals("/tidtabeller/" + timetableFile(l))) {
                send(exchange, 200, "application/pdf", timetablePdf(l));
                return;
            }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A traffic type's icon: a square in a colour of its own. */
    static byte[] icon(String type) throws IOException {
        BufferedImage image = new BufferedImage(17, 17, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((type.hashCode() & 0xff) / 255f, 0.8f, 0.7f));
        g.fillRect(0, 0, 17, 17);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** Parameter names are read case-insensitively; the first of repeated parameters counts. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(name.toLowerCase(Locale.ROOT), value);
        }
        return q;
    }

    static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return Integer.parseInt(q.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static LocalDateTime now() {
        return LocalDateTime.now(ZONE).truncatedTo(ChronoUnit.MINUTES);
    }

    /** inpDate (yyMMdd) and inpTime (HHmm), each defaulting to the present. */
    static LocalDateTime requestTime(Map<String, String> q) {
        LocalDateTime now = now();
        LocalDate date = now.toLocalDate();
        LocalTime time = now.toLocalTime();
        try {
            date = LocalDate.parse(q.get("inpdate"), DateTimeFormatter.ofPattern("yyMMdd"));
        } catch (RuntimeException e) {
            // keeps today
        }
        try {
            time = LocalTime.parse(q.get("inptime"), DateTimeFormatter.ofPattern("HHmm"));
        } catch (RuntimeException e) {
            // keeps the present time
        }
        return date.atTime(time);
    }

    /** "yyyy-MM-dd HH:mm:ss" or with a T between date and time. */
    static LocalDateTime dateTime(String text) {
        try {
            return LocalDateTime.parse(text.trim().replace(' ', 'T'), DATE_TIME);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static double distance(Place a, Place b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** WGS84 latitude and longitude to RT90 2.5 gon V grid (x northing, y easting), Gauss-Krueger. */
    static double[] toRt90(double lat, double lon) {
        double axis = 6378137.0, flattening = 1.0 / 298.257222101;
        double centralMeridian = Math.toRadians(15.0 + 48.0 / 60.0 + 22.624306 / 3600.0);
        double scale = 1.00000561024, falseNorthing = -667.711, falseEasting = 1500064.274;
        double e2 = flattening * (2.0 - flattening);
        double n = flattening / (2.0 - flattening);
        double aRoof = axis / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
        double a = e2, b = (5.0 * e2 * e2 - e2 * e2 * e2) / 6.0;
        double c = (104.0 * e2 * e2 * e2 - 45.0 * e2 * e2 * e2 * e2) / 120.0;
        double d = (1237.0 * e2 * e2 * e2 * e2) / 1260.0;
        double beta1 = n / 2.0 - 2.0 * n * n / 3.0 + 5.0 * n * n * n / 16.0 + 41.0 * n * n * n * n / 180.0;
        double beta2 = 13.0 * n * n / 48.0 - 3.0 * n * n * n / 5.0 + 557.0 * n * n * n * n / 1440.0;
        double beta3 = 61.0 * n * n * n / 240.0 - 103.0 * n * n * n * n / 140.0;
        double beta4 = 49561.0 * n * n * n * n / 161280.0;
        double phi = Math.toRadians(lat), lambda = Math.toRadians(lon);
        double s = Math.sin(phi);
        double phiStar = phi - s * Math.cos(phi) * (a + b * s * s + c * Math.pow(s, 4) + d * Math.pow(s, 6));
        double deltaLambda = lambda - centralMeridian;
        double xi = Math.atan(Math.tan(phiStar) / Math.cos(deltaLambda));
        double eta = atanh(Math.cos(phiStar) * Math.sin(deltaLambda));
        double x = scale * aRoof * (xi + beta1 * Math.sin(2 * xi) * Math.cosh(2 * eta)
                + beta2 * Math.sin(4 * xi) * Math.cosh(4 * eta) + beta3 * Math.sin(6 * xi) * Math.cosh(6 * eta)
                + beta4 * Math.sin(8 * xi) * Math.cosh(8 * eta)) + falseNorthing;
        double y = scale * aRoof * (eta + beta1 * Math.cos(2 * xi) * Math.sinh(2 * eta)
                + beta2 * Math.cos(4 * xi) * Math.sinh(4 * eta) + beta3 * Math.cos(6 * xi) * Math.sinh(6 * eta)
                + beta4 * Math.cos(8 * xi) * Math.sinh(8 * eta)) + falseEasting;
        return new double[] {x, y};
    }

    static double atanh(double v) {
        return 0.5 * Math.log((1 + v) / (1 - v));
    }

    /** Builds the replies: unprefixed elements inside a soap:Envelope and soap:Body, no whitespace. */
    static final class Xml {
        final StringBuilder sb = new StringBuilder();

        Xml(boolean declaration) {
            if (declaration)
                sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        }

        static Xml soap(String response) {
            Xml x = new Xml(true);
            x.sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
            return "Result".equals(response) ? x.open("Result") : x.open(response, " xmlns=\"urn:travelserver\"");
        }

        String endSoap(String response) {
            return close(response).sb.append("</soap:Body></soap:Envelope>").toString();
        }

        String endSoapBare() {
            return endSoap("Result");
        }

        Xml open(String name) {
            return open(name, "");
        }

        Xml open(String name, String attributes) {
            if (!name.isEmpty())
                sb.append('<').append(name).append(attributes).append('>');
            return this;
        }

        Xml close(String name) {
            if (!name.isEmpty())
                sb.append("</").append(name).append('>');
            return this;
        }

        Xml el(String name, Object value) {
            return open(name).text(String.valueOf(value)).close(name);
        }

        Xml text(String text) {
            sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            return this;
        }

        Xml raw(String xml) {
            sb.append(xml);
            return this;
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------------------------------ start

    /** Starts the server once per JVM on the port of -Dtravelserver.port (443 by default). */
    public static synchronized TravelServer ensureStarted() {
        if (running == null) {
            TravelServer server = new TravelServer();
            try {
                server.start(Integer.getInteger("travelserver.port", 443));
            } catch (Exception e) {
                throw new IllegalStateException("travel server could not start", e);
            }
            running = server;
        }
        return running;
    }

    /** The paths and queries received, in order, as sent. */
    public List<String> requests() {
        return requests;
    }

    /** Forgets the requests received and the subscriptions kept. */
    public synchronized void reset() {
        requests.clear();
        subscriptions.clear();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0)
            System.setProperty("travelserver.port", args[0]);
        TravelServer server = ensureStarted();
        System.out.println("Travel server on https://localhost:" + server.https.getAddress().getPort()
                + "/, timetable files on http://localhost:" + server.files.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }
}
