/*
 * Stands in for the ticket module's server (BimConstants.getServerUrl()): plain http on this
 * machine. It answers POST Konverter.ashx (form fields in order; the reply is records each ended
 * by byte 0x1E, "0" first for success, "-1", title, body for an error) and GET Agreement.aspx
 * (the agreement text). Each reply is computed from the request and a small data set kept in
 * memory: users by phone number with their app id and guid, ticket types and zones, tickets with
 * their patterns, and the reports received. Registration codes, which the real server sends by
 * SMS, are written to the log. Payment answers unpaid; only test code may override paymentPaid.
 *
 * By hand: javac -d target/stubs stubs/server/stubs/*.java, then java -cp target/stubs stubs.TicketServer
 * [port] (default 8089), then run the app with -Dbim.serverUrl=http://localhost:PORT/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

public class TicketServer {

    public static final int DEFAULT_PORT = 8089;
    private static final char RS = 0x1E;
    private static final TimeZone SERVER_ZONE = TimeZone.getTimeZone("Europe/Stockholm");
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private static final String KLARNA_API_KEY = "klarna-api-key";
    private static final int USER_AGREEMENT_VERSION = 1;
    private static final int PURCHASE_AGREEMENT_VERSION = 1;
    /** Payment status of a paid purchase; anything else is unpaid. */
    private static final int PAID = 2;
    private static final int FAILED = 3;

    /** A user: phone number, app id, guid, the code last sent and a phone number waiting for its code. */
    public static class User {
        public final String phone;
        public final String appId;
        public final String guid;
        public String code;
        public String newPhone;
        public boolean confirmed;
        public String email = "";

        User(String phone, String appId, String guid) {
            this.phone = phone;
            this.appId = appId;
            this.guid = guid;
        }
    }

    public static class TicketType {
        final int id;
        final String name;
        final String description;
        final int price;
        final int iconId;

        TicketType(int id, String name, String description, int price, int iconId) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.price = price;
            this.iconId = iconId;
        }
    }

    /** A ticket the server holds for a user; status as reported back: -1 new, 0 activated, 1 used up. */
    public static class Ticket {
        public final String id;
        public final String guid;
        public final String appId;
        final long created;
        final TicketType type;
        final String from;
        final String to;
        final List<String> zones;
        public boolean delivered;
        public int status = -1;

        Ticket(String id, String appId, long created, TicketType type, String from, String to, List<String> zones) {
            this.id = id;
            this.guid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
            this.appId = appId;
            this.created = created;
            this.type = type;
            this.from = from;
            this.to = to;
            this.zones = zones;
        }
    }

    /** A purchase prepared by pw56: whose, its ticket counts per type and the tickets once paid. */
    static class Transaction {
        final String id;
        final User user;
        final List<Integer> counts;
        final List<Ticket> tickets = new ArrayList<>();

        Transaction(String id, User user, List<Integer> counts) {
            this.id = id;
            this.user = user;
            this.counts = counts;
        }
    }

    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final List<TicketType> ticketTypes = new ArrayList<>();
    /** Journey ticket key to from and to zone. */
    private final Map<String, String[]> journeys = new LinkedHashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    /** Reports received: s14 statuses, f33/f34 fetch reports, tr63 receipts and lw81 alarms, one line each. */
    public final List<String> reports = new ArrayList<>();
    /** Every request received, as m=...&p0=... in order. */
    public final List<String> requests = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    private final Random random = new Random();
    private int nextAppId = 1001;
    private int nextTicket = 1;
    private int nextTransaction = 1;
    private HttpServer server;

    public TicketServer() {
        reset();
    }

    /** Restores the data set: ticket types, zones, one registered user holding three tickets. */
    public synchronized void reset() {
        usersByPhone.clear();
        ticketTypes.clear();
        journeys.clear();
        tickets.clear();
        transactions.clear();
        reports.clear();
        requests.clear();
        nextAppId = 1001;
        nextTicket = 1;
        nextTransaction = 1;
        ticketTypes.add(new TicketType(1, "Vuxen", "Enkelbiljett vuxen", 25, 1));
        ticketTypes.add(new TicketType(2, "Barn", "Enkelbiljett barn", 15, 2));
        ticketTypes.add(new TicketType(3, "Duo/Familj", "Enkelbiljett duo/familj", 50, 3));
        journeys.put("", new String[] {"Centrum", "Centrum"});
        journeys.put("JTK1", new String[] {"Centrum", "Flygplatsen"});
        User user = new User("46701234567", String.valueOf(nextAppId++), "0a1b2c3d4e5f");
        user.confirmed = true;
        usersByPhone.put(user.phone, user);
        addTicket(user, ticketTypes.get(0), "Centrum", "Flygplatsen");
        addTicket(user, ticketTypes.get(1), "Centrum", "Centrum");
        addTicket(user, ticketTypes.get(2), "Flygplatsen", "Centrum");
    }

    /** Payment is billing: it answers unpaid. Only test code overrides this to answer paid (status 2). */
    protected boolean paymentPaid() {
        return false;
    }

    public synchronized User user(String phone) {
        return usersByPhone.get(phone);
    }

    public synchronized List<Ticket> tickets() {
        return new ArrayList<>(tickets);
    }

    private Ticket addTicket(User user, TicketType type, String from, String to) {
        Ticket ticket = new Ticket("T" + nextTicket++, user.appId, System.currentTimeMillis(), type, from, to,
                zonesOf(new String[] {from, to}));
        tickets.add(ticket);
        return ticket;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/Konverter.ashx", this::handleQuestion);
        server.createContext("/Agreement.aspx", this::handleAgreement);
        server.start();
        log("ticket server on " + getUrl());
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println("[TicketServer] " + line);
    }

    /** The code last written to the log for the given phone number. */
    public synchronized String codeFromLog(String phone) {
        String code = null;
        for (String line : log) {
            if (line.startsWith("code for " + phone + ": ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    private void handleAgreement(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String html = "<html><body><h1>Villkor version " + query.get("id") + "</h1>"
                + "<p>Biljetten gäller för resor inom de zoner som står på den. Språk: " + query.get("l") + "</p>"
                + "</body></html>";
        reply(exchange, 200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private void handleQuestion(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        List<String[]> form = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            form.add(new String[] {URLDecoder.decode(kv[0], "ISO-8859-1"),
                    kv.length > 1 ? URLDecoder.decode(kv[1], "ISO-8859-1") : null});
        }
        List<Object> records;
        synchronized (this) {
            requests.add(text);
            try {
                records = answer(new Form(form));
            } catch (RuntimeException e) {
                log("bad request " + text + ": " + e);
                records = error("Fel", "Felaktig förfrågan");
            }
        }
        StringBuilder out = new StringBuilder();
        for (Object record : records) {
            out.append(record).append(RS);
        }
        reply(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", date.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The form fields in the order sent; names repeat. */
    static class Form {
        final List<String[]> fields;

        Form(List<String[]> fields) {
            this.fields = fields;
        }

        String get(String name) {
            for (String[] field : fields) {
                if (field[0].equals(name)) {
                    return field[1] == null ? "" : field[1];
                }
            }
            return "";
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] field : fields) {
                if (field[0].equals(name)) {
                    values.add(field[1] == null ? "" : field[1]);
                }
            }
            return values;
        }
    }

    private static List<Object> ok(Object... records) {
        List<Object> list = new ArrayList<>();
        list.add("0");
        for (Object record : records) {
            list.add(record);
        }
        return list;
    }

    private static List<Object> error(String title, String body) {
        List<Object> list = new ArrayList<>();
        list.add("-1");
        list.add(title);
        list.add(body);
        return list;
    }

    private User userByIdAndGuid(String appId, String guid) {
        for (User user : usersByPhone.values()) {
            if (user.appId.equals(appId) && user.guid.equals(guid)) {
                return user;
            }
        }
        return null;
    }

    private String newCode(User user, String phone) {
        user.code = String.format("%04d", random.nextInt(10000));
        log("code for " + phone + ": " + user.code);
        return user.code;
    }

    private List<Object> answer(Form form) {
        String m = form.get("m");
        if ("rp37".equals(m)) {
            return registerPhone(form.get("p0"));
        }
        if ("cs42".equals(m)) {
            long now = System.currentTimeMillis();
            return ok(now, MINUTE, now + SERVER_ZONE.getOffset(now));
        }
        if ("ua93".equals(m)) {
            return ok(USER_AGREEMENT_VERSION);
        }
        User user = "bt16".equals(m) || "ra51".equals(m)
                ? guidUser(form.get("g")) : userByIdAndGuid(form.get("p0"), form.get("p1"));
        if (user == null) {
            return error("Okänd användare", "Appen är inte registrerad. Registrera telefonen igen.");
        }
        switch (m) {
            case "qp87":
                return confirmCode(user, form.get("p3"));
            case "sw28":
                user.newPhone = form.get("p3");
                newCode(user, user.newPhone);
                return ok(user.newPhone);
            case "td21":
                return ticketTypes(form.get("t"));
            case "pw56":
                return preparePayment(user, form);
            case "bt16":
                return payment(transactions.get(form.get("p3")), user, false);
            case "qc59":
                return payment(transactions.get(form.get("p3")), user, true);
            case "f33":
                reports.add("f33 " + form.get("p2"));
                Transaction transaction = transactions.get(form.get("p2"));
                if (transaction != null) {
                    for (Ticket ticket : transaction.tickets) {
                        ticket.delivered = true;
                    }
                }
                return ok(form.get("p2"));
            case "f34":
                return fetchedDistributed(form);
            case "s14":
                return statusReports(form);
            case "ts78":
                return ticketSync(user, form);
            case "ar17":
                return refreshPattern(user, form.get("p3"));
            case "ac43":
                return okToActivate(user, form.get("p3"));
            case "ra51":
                return ok(0, "user-data-" + user.appId, KLARNA_API_KEY);
            case "tr63":
                reports.add("tr63 " + form.get("p3") + " " + form.get("p4"));
                Transaction receipt = transactions.get(form.get("p3"));
                return receipt != null && receipt.user == user ? ok() : error("Fel", "Okänt köp.");
            case "lw81":
                reports.add("lw81 " + form.get("p3") + " " + form.get("p4"));
                return ok();
            default:
                return error("Fel", "Okänt meddelande " + m);
        }
    }

    private User guidUser(String guid) {
        for (User user : usersByPhone.values()) {
            if (user.guid.equals(guid)) {
                return user;
            }
        }
        return null;
    }

    private List<Object> registerPhone(String phone) {
        if (phone.isEmpty()) {
            return error("Fel", "Ange ett telefonnummer.");
        }
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User(phone, String.valueOf(nextAppId++), UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            usersByPhone.put(phone, user);
        }
        newCode(user, phone);
        return ok(user.appId, user.guid, phone, KLARNA_API_KEY);
    }

    private List<Object> confirmCode(User user, String code) {
        if (user.code == null || !user.code.equals(code)) {
            return error("Fel kod", "Koden stämmer inte. Försök igen.");
        }
        user.code = null;
        if (user.newPhone != null) {
            usersByPhone.remove(user.phone);
            User moved = new User(user.newPhone, user.appId, user.guid);
            moved.confirmed = true;
            moved.email = user.email;
            usersByPhone.put(moved.phone, moved);
            return ok("Nytt nummer", "Telefonnummer " + moved.phone + " är registrerat.", 0, KLARNA_API_KEY, moved.email);
        }
        user.confirmed = true;
        return ok("Välkommen", "Telefonnummer " + user.phone + " är registrerat.", 0, KLARNA_API_KEY, user.email);
    }

    /** The stops of a route's journey ticket key, <from stop id>-<to stop id>-<price index>-<yyyyMMddHHmm>; else null. */
    private static TravelServer.Place[] routeStops(String journeyKey) {
        String[] parts = journeyKey.split("-");
        TravelServer.Place from = TravelServer.PLACES.get(parts[0]);
        TravelServer.Place to = parts.length == 4 ? TravelServer.PLACES.get(parts[1]) : null;
        return from == null || to == null ? null : new TravelServer.Place[] {from, to};
    }

    /** From and to of a journey: a route's stop names, else the data set's; null if unknown. */
    private String[] journey(String journeyKey) {
        TravelServer.Place[] stops = routeStops(journeyKey);
        return stops == null ? journeys.get(journeyKey) : new String[] {stops[0].name, stops[1].name};
    }

    /** A route's ticket types are the travel server's price types at its prices for the journey, else the data set's. */
    private List<TicketType> typesOf(String journeyKey) {
        TravelServer.Place[] stops = routeStops(journeyKey);
        if (stops == null) {
            return ticketTypes;
        }
        int[] prices = TravelServer.prices(stops[0], stops[1]);
        int[] icons = {1, 2, 0};
        List<TicketType> types = new ArrayList<>();
        for (int i = 0; i < prices.length; i++) {
            String name = TravelServer.PRICE_TYPES[i];
            types.add(new TicketType(i + 1, name, "Enkelbiljett " + name.toLowerCase(Locale.ROOT), prices[i], icons[i]));
        }
        return types;
    }

    private List<Object> ticketTypes(String journeyKey) {
        String[] zones = journey(journeyKey);
        if (zones == null) {
            return error("Fel", "Okänd resa.");
        }
        List<TicketType> types = typesOf(journeyKey);
        List<Object> list = ok(types.size());
        for (TicketType type : types) {
            list.add(type.id);
            list.add(type.name);
            list.add(type.description);
            list.add(type.price + ",00");
            list.add(String.format(Locale.US, "%.2f", type.price * 0.06).replace('.', ','));
            list.add(type.iconId);
        }
        list.add(zones[0]);
        list.add(zones[1]);
        list.add(PURCHASE_AGREEMENT_VERSION);
        list.add(USER_AGREEMENT_VERSION);
        list.add("Biljetten gäller " + zones[0] + " - " + zones[1] + ".");
        list.add("F");
        return list;
    }

    /** p4 first carries the total in whole kronor (doubled for a return trip), then one count per ticket type in td21 order. */
    private List<Object> preparePayment(User user, Form form) {
        if (!String.valueOf(USER_AGREEMENT_VERSION).equals(form.get("p7"))) {
            return ok(2, "Nya villkor", "Godkänn de nya villkoren innan du köper.", USER_AGREEMENT_VERSION);
        }
        List<String> p4 = form.all("p4");
        List<TicketType> types = typesOf(form.get("p3"));
        List<Integer> counts = new ArrayList<>();
        int total = 0;
        for (int i = 1; i < p4.size() && i <= types.size(); i++) {
            int count = Integer.parseInt(p4.get(i));
            counts.add(count);
            total += count * types.get(i - 1).price;
        }
        if ("T".equals(form.get("p6"))) {
            total *= 2;
        }
        if (total == 0) {
            return ok(3, "Fel", "Välj minst en biljett.");
        }
        if (!String.valueOf(total).equals(p4.get(0))) {
            return ok(3, "Prisändring", "Priset är nu " + total + " kr.");
        }
        Transaction transaction = new Transaction("TX" + nextTransaction++, user, counts);
        transaction.user.email = form.get("p5");
        transactions.put(transaction.id, transaction);
        String[] zones = journey(form.get("p3"));
        if (zones == null) {
            zones = journeys.get("");
        }
        for (int i = 0; i < counts.size(); i++) {
            for (int n = 0; n < counts.get(i); n++) {
                Ticket ticket = new Ticket("T" + nextTicket++, user.appId, System.currentTimeMillis(),
                        types.get(i), zones[0], zones[1], zonesOf(zones));
                transaction.tickets.add(ticket);
            }
        }
        return ok(0, transaction.id);
    }

    private static List<String> zonesOf(String[] zones) {
        List<String> list = new ArrayList<>();
        list.add("A");
        if (!zones[0].equals(zones[1])) {
            list.add("B");
        }
        return list;
    }

    /** bt16 and qc59: unpaid unless test code makes the payment paid; paid hands out the tickets once. */
    private List<Object> payment(Transaction transaction, User user, boolean poll) {
        if (transaction == null || transaction.user != user) {
            return error("Fel", "Okänt köp.");
        }
        if (!paymentPaid()) {
            return poll ? ok(transaction.id, 0, "", "")
                    : ok(transaction.id, FAILED, "Betalningen gick inte igenom", "Ingen betalning har gjorts.");
        }
        if (!tickets.containsAll(transaction.tickets)) {
            tickets.addAll(transaction.tickets);
        }
        List<Object> list = ok(transaction.id, PAID, "", "");
        addTickets(list, transaction.tickets);
        addPatterns(list);
        if (poll) {
            long now = System.currentTimeMillis();
            list.add(transaction.tickets.size());
            list.add(now);
            list.add(now + SERVER_ZONE.getOffset(now));
        }
        return list;
    }

    private List<Object> fetchedDistributed(Form form) {
        List<String> ids = form.all("p2");
        for (String id : ids) {
            for (Ticket ticket : tickets) {
                if (ticket.id.equals(id)) {
                    ticket.delivered = true;
                }
            }
            reports.add("f34 " + id);
        }
        List<Object> list = ok(ids.size());
        list.addAll(ids);
        return list;
    }

    private List<Object> statusReports(Form form) {
        List<String> ids = form.all("p2");
        List<String> statuses = form.all("p4");
        List<String> times = form.all("p5");
        for (int i = 0; i < ids.size(); i++) {
            reports.add("s14 " + ids.get(i) + " " + statuses.get(i) + " " + times.get(i));
            for (Ticket ticket : tickets) {
                if (ticket.id.equals(ids.get(i))) {
                    ticket.status = Math.max(ticket.status, Integer.parseInt(statuses.get(i)));
                }
            }
        }
        return ok();
    }

    /**
     * ts78: the tickets the app holds (inactive p3, active p5) that the server doesn't hold for
     * the user are removed; the user's tickets not yet handed out and not used up are sent new.
     */
    private List<Object> ticketSync(User user, Form form) {
        List<String> held = new ArrayList<>(form.all("p3"));
        held.addAll(form.all("p5"));
        List<Ticket> mine = new ArrayList<>();
        for (Ticket ticket : tickets) {
            if (ticket.appId.equals(user.appId)) {
                mine.add(ticket);
            }
        }
        List<Object> removals = new ArrayList<>();
        for (String id : held) {
            if (find(mine, id) == null) {
                removals.add(id);
                removals.add(1);
            }
        }
        List<Ticket> fresh = new ArrayList<>();
        for (Ticket ticket : mine) {
            if (!held.contains(ticket.id) && !ticket.delivered && ticket.status < 1) {
                fresh.add(ticket);
            }
        }
        List<Object> list = ok(removals.size() / 2);
        list.addAll(removals);
        addTickets(list, fresh);
        if (!fresh.isEmpty()) {
            addPatterns(list);
        }
        return list;
    }

    private static Ticket find(List<Ticket> list, String id) {
        for (Ticket ticket : list) {
            if (ticket.id.equals(id)) {
                return ticket;
            }
        }
        return null;
    }

    private List<Object> refreshPattern(User user, String ticketId) {
        Ticket ticket = find(tickets, ticketId);
        if (ticket == null || !ticket.appId.equals(user.appId)) {
            return error("Fel", "Okänd biljett.");
        }
        List<Object> list = ok(ticketId);
        addPatterns(list);
        list.add(aztec(ticket));
        list.add("");
        list.add(0);
        return list;
    }

    private List<Object> okToActivate(User user, String ticketId) {
        Ticket ticket = find(tickets, ticketId);
        if (ticket == null || !ticket.appId.equals(user.appId) || ticket.status >= 1) {
            return ok("F", "Biljetten kan inte aktiveras", "Biljetten är inte giltig längre.");
        }
        return ok("T", "", "");
    }

    private void addTickets(List<Object> list, List<Ticket> sent) {
        list.add(sent.size());
        for (Ticket ticket : sent) {
            list.add(ticket.id);
            list.add(ticket.guid);
            list.add(ticket.created);
            list.add(ticket.type.price + ",00");
            list.add(ticket.from);
            list.add("Zon " + ticket.zones.get(0));
            list.add(ticket.to);
            list.add("Zon " + ticket.zones.get(ticket.zones.size() - 1));
            list.add("F");
            list.add(2);
            list.add("sv");
            list.add(ticket.type.name);
            list.add("en");
            list.add(ticket.type.description);
            list.add(ticket.type.iconId);
            list.add(0);
            list.add(90);
            list.add(aztec(ticket));
            list.add("");
            list.add(ticket.zones.size());
            list.addAll(ticket.zones);
        }
    }

    /**
     * The patterns: one per day from the start of today (UTC) for three days, colours and
     * direction derived from the day.
     */
    private static void addPatterns(List<Object> list) {
        long today = System.currentTimeMillis() / DAY * DAY;
        list.add(3);
        for (int i = 0; i < 3; i++) {
            long day = today / DAY + i;
            list.add(0xFF000000 | (int) (day * 0x3A5F17) & 0xFFFFFF);
            list.add(0xFF000000 | (int) (day * 0x17C3A9) & 0xFFFFFF);
            list.add((int) (day % 8));
            list.add(today + i * DAY);
            list.add(today + (i + 1) * DAY);
        }
    }

    /** A small black-and-white PNG drawn from the ticket's guid, as a data URL. */
    private static String aztec(Ticket ticket) {
        int size = 15;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
        byte[] bits = ticket.guid.getBytes(StandardCharsets.UTF_8);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean bit = ((bits[(x + y * size) % bits.length] >> ((x + y) % 7)) & 1) == 1;
                image.setRGB(x, y, bit ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static void main(String[] args) throws IOException {
        new TicketServer().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }
}
