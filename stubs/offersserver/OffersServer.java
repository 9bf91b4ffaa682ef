/*
 * Stands in for the app's REST offers server (ApiClient's base URL, path /offapop/json/customer/),
 * which is not reachable here. It serves every endpoint of api/ApiService on 127.0.0.1 with the form
 * fields and JSON shapes the app reads, keeps its state in memory and seeds it from the one data file
 * /offersserver/seed.json (dates written "+Nd"/"-Nd" are days from today, resolved at start; image
 * paths "/images/..." name the placeholder PNG served here). okhttp3 mockwebserver does the HTTP part.
 * Failures are answered as {"status":0,"message":...}.
 */
package offersserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * In-memory fake of the offers REST API. start binds a MockWebServer whose dispatcher sends every
 * request to handle, which records the call, decodes the form body and lets answer build the JSON
 * reply from the maps filled by load. handle and each public hook that reads or changes state are
 * synchronized on the server, so requests on the server thread and calls from test code run one at
 * a time.
 */
public class OffersServer {
    /**
     * Every API endpoint sits under this prefix, and handle strips it to get the endpoint name.
     * Any path outside it, other than IMAGE_PATH, gets a 404 and is not recorded.
     */
    public static final String BASE_PATH = "/offapop/json/customer/";
    /**
     * imageUrl always points here. handle serves the placeholder bytes only for this exact path,
     * with any query string ignored.
     */
    public static final String IMAGE_PATH = "/images/placeholder.png";
    /**
     * start sets this logger to WARNING so MockWebServer's per-request info lines are not printed.
     */
    private static final Logger HTTP_LOG = Logger.getLogger(MockWebServer.class.getName());
    /**
     * Used by longDate. It is fixed to Locale.US so month and AM/PM names come out in English
     * whatever the default locale is.
     */
    private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy hh:mm:ss a", Locale.US);

    /** One request as received: endpoint (path after the base path) and its decoded form fields. */
    public static class RecordedCall {
        /**
         * The path after BASE_PATH with any query string removed, for example "login".
         */
        public final String endpoint;
        /**
         * Form fields, URL-decoded, in body order. A pair without '=' maps to the empty string,
         * and a repeated name keeps its last value.
         */
        public final Map<String, String> fields;

        RecordedCall(String endpoint, Map<String, String> fields) {
            this.endpoint = endpoint;
            this.fields = fields;
        }

        /**
         * Returns null when the field was not sent, which differs from an empty value.
         */
        public String field(String name) {
            return fields.get(name);
        }

        @Override
        public String toString() {
            return endpoint + fields;
        }
    }

    private final MockWebServer http = new MockWebServer();
    /**
     * Every request under BASE_PATH, in arrival order. handle appends to it before answering, so
     * the list includes calls that failed, calls that got a queued answerNext reply, and unknown
     * endpoints that got a 404.
     */
    private final List<RecordedCall> calls = new ArrayList<>();
    /**
     * Fixed when the server is built. Relative seed dates and every expired check use this day, so
     * a server that runs past midnight keeps the old date. jit instead compares against the live
     * clock.
     */
    private final LocalDate today = LocalDate.now();
    /**
     * Set in start only after the port is bound. resolve reads it to build image URLs, which is
     * why load must run after it.
     */
    private String root;
    private byte[] png;
    private JsonObject seed;
    /**
     * Maps from id to object. LinkedHashMap keeps seed order, so list endpoints answer in that
     * order. After load, the entries are the same JsonObject instances as those inside seed.
     * customers and merchants also grow at runtime, through login and customerOffer.
     */
    private final Map<Integer, JsonObject> cities = new LinkedHashMap<>(), areas = new LinkedHashMap<>(),
            categories = new LinkedHashMap<>(), merchants = new LinkedHashMap<>(), malls = new LinkedHashMap<>(),
            campaigns = new LinkedHashMap<>(), qrCodes = new LinkedHashMap<>(), customers = new LinkedHashMap<>();
    /**
     * Customer id to a map of merchant master id to the last favourite flag sent. Entries set to
     * false are kept, not removed.
     */
    private final Map<Integer, Map<Integer, Boolean>> favourites = new HashMap<>();
    /**
     * Customer id to that customer's stored offers, in upload order. Deleted offers stay in the
     * list with offer_delete_flag set to 1.
     */
    private final Map<Integer, List<JsonObject>> offers = new HashMap<>();
    /**
     * Both maps use the key customer id + "\n" + offer text. offersList joins them to stored
     * offers by that exact text.
     */
    private final Map<String, JsonObject> likes = new HashMap<>(), nlu = new HashMap<>();
    /**
     * Device id to "model / os". It is only ever written.
     */
    private final Map<String, String> devices = new HashMap<>();
    /**
     * to_device_id to the referral id it was first given. A repeated device gets its old id back.
     */
    private final Map<String, Integer> referrals = new HashMap<>();
    /**
     * Customer id to the mall last entered through fencedAppUser. jit uses it in place of the
     * customer's city.
     */
    private final Map<Integer, Integer> inMall = new HashMap<>();
    private final Map<Integer, List<JsonObject>> storeVisits = new HashMap<>();
    /**
     * Holds "customerId:campaignId" strings written by saveCampaignNotify. The three campaign list
     * endpoints leave out any campaign already in this set for that customer.
     */
    private final Set<String> notified = new HashSet<>();
    /**
     * Endpoint to a raw JSON reply for its next call. handle removes the entry when it uses it.
     */
    private final Map<String, String> nextAnswers = new HashMap<>();
    /**
     * Counters for ids assigned at runtime. Customers, offers and referrals count up from 1, and
     * merchants created by customerOffer count up from 1001.
     */
    private int nextCustomer = 1, nextMerchant = 1001, nextOffer = 1, nextReferral = 1;

    /** Starts the server on 127.0.0.1 at the given port (0 = any free port). */
    public static OffersServer start(int port) {
        OffersServer server = new OffersServer();
        try {
            HTTP_LOG.setLevel(Level.WARNING);
            server.http.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return server.handle(request);
                }
            });
            server.http.start(InetAddress.getByName("127.0.0.1"), port);
            server.root = "http://127.0.0.1:" + server.http.getPort();
            server.png = read("/offersserver/placeholder.png");
            server.load(JsonParser.parseString(new String(read("/offersserver/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    public String baseUrl() {
        return root + BASE_PATH;
    }

    public String imageUrl() {
        return root + IMAGE_PATH;
    }

    public void shutdown() {
        try {
            http.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The calls received so far at one endpoint (e.g. "login"), oldest first. */
    public synchronized List<RecordedCall> calls(String endpoint) {
        List<RecordedCall> list = new ArrayList<>();
        for (RecordedCall call : calls) if (call.endpoint.equals(endpoint)) list.add(call);
        return list;
    }

    /** Test-only: the version appDetails answers. */
    public synchronized void setAppVersion(int versionCode, String versionName, String updateDetails) {
        JsonObject details = seed.getAsJsonObject("appDetails");
        details.addProperty("version_code", versionCode);
        details.addProperty("version_name", versionName);
        details.addProperty("update_details", updateDetails);
    }

    /** Test-only: the next call of this endpoint gets this JSON as its answer (e.g. one that leaves a list out). */
    public synchronized void answerNext(String endpoint, String json) {
        nextAnswers.put(endpoint, json);
    }

    /** Test-only: registers a customer as login would and returns the customer id. */
    public synchronized int addCustomer(String name, String mobileNo, int cityId, int areaId, boolean verified) {
        checkPlace(cityId, areaId);
        return newCustomer(name, mobileNo, "", cityId, areaId, verified).get("customer_id").getAsInt();
    }

    /** The customer with this mobile number as login answers it, or null. */
    public synchronized JsonObject customer(String mobileNo) {
        JsonObject c = byMobile(mobileNo);
        return c == null ? null : profile(c);
    }

    /**
     * Prints the base URL on stdout, and flushes it so a parent process reading the output sees it
     * at once. It then blocks forever by joining its own thread, and the shutdown hook stops the
     * HTTP server when the JVM exits.
     */
    public static void main(String[] args) throws InterruptedException {
        final OffersServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- seed ----

    private void load(JsonObject data) {
        // resolve returns a fresh copy of the parsed tree. The maps built below hold objects from
        // inside this copy, so changes made through a map also show in seed.
        seed = (JsonObject) resolve(data);
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            JsonObject city = e.getAsJsonObject();
            cities.put(city.get("city_id").getAsInt(), city);
            for (JsonElement a : city.getAsJsonArray("areas")) {
                JsonObject area = a.getAsJsonObject();
                // For example, branch_name "Central" with pincode "400001" gives "Central-400001".
                // The parent city's id is copied onto the area so checkPlace can test that an area
                // belongs to the city sent with it.
                area.addProperty("branchPincode", area.get("branch_name").getAsString() + "-" + area.get("pincode").getAsString());
                area.addProperty("city_id", city.get("city_id").getAsInt());
                areas.put(area.get("branch_id").getAsInt(), area);
            }
        }
        index("categories", "category_id", categories);
        index("merchants", "merchant_id", merchants);
        index("malls", "mall_id", malls);
        index("campaigns", "campaign_id", campaigns);
        index("qrCodes", "qr_code_id", qrCodes);
    }

    private void index(String list, String key, Map<Integer, JsonObject> into) {
        // If two elements share an id, the later one replaces the earlier one in the map, but both
        // stay in the seed array.
        for (JsonElement e : seed.getAsJsonArray(list)) into.put(e.getAsJsonObject().get(key).getAsInt(), e.getAsJsonObject());
    }

    /** Relative dates ("+5d") become yyyy-MM-dd; image paths become this server's URLs. */
    private JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) o.add(entry.getKey(), resolve(entry.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) a.add(resolve(item));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.matches("[+-]\\d+d")) return new JsonPrimitive(today.plusDays(Integer.parseInt(s.substring(0, s.length() - 1).replace("+", ""))).toString());
            if (s.startsWith("/images/")) return new JsonPrimitive(root + s);
        }
        return e;
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = OffersServer.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("resource not found: " + resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            // read returns -1 at end of stream, which ends the loop. The result is the whole
            // resource.
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    // ---- HTTP ----

    private synchronized MockResponse handle(RecordedRequest request) {
        String path = request.getPath();
        // The query string is dropped, so endpoint matching ignores it and form fields are read
        // only from the body.
        if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
        if (path.equals(IMAGE_PATH)) return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
        if (!path.startsWith(BASE_PATH)) return new MockResponse().setResponseCode(404);
        String endpoint = path.substring(BASE_PATH.length());
        Map<String, String> form = new LinkedHashMap<>();
        // The body is parsed as application/x-www-form-urlencoded. An empty body splits into a
        // single empty string, which the check below skips.
        for (String pair : request.getBody().readUtf8().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                // URLDecoder.decode with a charset name declares UnsupportedEncodingException,
                // which is an IOException. UTF-8 is always supported, so the catch is only there
                // to satisfy the compiler.
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        calls.add(new RecordedCall(endpoint, form));
        // A queued answer is used and removed before answer runs, so that call causes no
        // validation and no state change.
        String next = nextAnswers.remove(endpoint);
        if (next != null) return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(next);
        JsonObject out;
        try {
            out = answer(endpoint, form);
            if (out == null) return new MockResponse().setResponseCode(404);
        } catch (IllegalArgumentException e) {
            out = fail(e.getMessage());
        } catch (RuntimeException e) {
            System.err.println("offersserver: " + endpoint + ": " + e);
            out = fail("Invalid request: " + e);
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(out.toString());
    }

    /**
     * Each case validates its input through text, num, flag and known, which throw with a message
     * that handle turns into status 0. A call whose result is unused, such as text(f,
     * "device_id"), still makes that field required. Returning null means the endpoint is unknown.
     */
    private JsonObject answer(String endpoint, Map<String, String> f) {
        JsonObject out = ok();
        switch (endpoint) {
            case "login": {
                String mobile = text(f, "mobile_no").trim();
                // The check uses the trimmed value, so " 9876543210 " passes, but 9 or 11 digits,
                // or a leading +, fail.
                if (!mobile.matches("\\d{10}")) throw bad("Please enter a valid Mobile No.");
                // Both ids must parse as integers even for a returning customer. For that
                // customer, the name, city, area and email sent are ignored, and the stored
                // profile is answered unchanged.
                int cityId = num(f, "city_id"), areaId = num(f, "area_id");
                JsonObject c = byMobile(mobile);
                if (c == null) {
                    if (text(f, "name").trim().isEmpty()) throw bad("Please enter your Name");
                    checkPlace(cityId, areaId);
                    c = newCustomer(text(f, "name").trim(), mobile, text(f, "email_id"), cityId, areaId, false);
                    // These two fields are stored only when a customer is created. profile does
                    // not include them in replies.
                    c.addProperty("share_referral_id", num(f, "share_referral_id"));
                    c.addProperty("referral_source", text(f, "referral_source"));
                }
                out = profile(c);
                if ("Yes".equalsIgnoreCase(f.get("contest"))) {
                    // The contest message names the notification only when that seed notification
                    // exists and has contest "Yes". Otherwise the reply gets the generic thanks.
                    JsonObject n = find(seed.getAsJsonArray("notifications"), "notification_id", num(f, "notification_id"));
                    out.addProperty("contestMessage", n != null && "Yes".equalsIgnoreCase(n.get("contest").getAsString())
                            ? "You have joined the contest \"" + n.get("title").getAsString() + "\". Good luck!" : "Thank you for joining the contest.");
                }
                return out;
            }
            case "saveProfile": {
                JsonObject c = known(num(f, "user_id"));
                String mobile = text(f, "mobile_no").trim();
                // All checks run before any field is written, so a rejected request leaves the
                // stored customer as it was. The first failing check, in this order, decides the
                // message.
                if (text(f, "name").trim().isEmpty()) throw bad("Please enter your Name");
                if (!mobile.matches("\\d{10}")) throw bad("Please enter a valid Mobile No.");
                JsonObject other = byMobile(mobile);
                // This compares object identity. A customer who sends their own current number
                // passes, while a number stored on any other customer is refused.
                if (other != null && other != c) throw bad("This Mobile No. belongs to another customer");
                int cityId = num(f, "city_id"), areaId = num(f, "area_id"), age = num(f, "age");
                checkPlace(cityId, areaId);
                if (age < 0 || age > 150) throw bad("Invalid age");
                c.addProperty("name", text(f, "name").trim());
                c.addProperty("mobileNo", mobile);
                // These four fields are stored exactly as sent, with no format check. dob and age
                // are not compared with each other.
                for (String key : new String[]{"email_id", "address", "dob", "gender"}) c.addProperty(key, text(f, key));
                c.addProperty("age", age);
                c.addProperty("city_id", cityId);
                c.addProperty("area_id", areaId);
                return profile(c);
            }
            case "mobileNoVerificationFirebase":
                // No token or code is checked. Any known user_id becomes verified "Yes".
                known(num(f, "user_id")).addProperty("verified", "Yes");
                return out;
            case "cities": {
                JsonArray list = new JsonArray();
                for (JsonObject city : cities.values()) list.add(pick(city, "city_id", "city_name"));
                out.add("countryList", list);
                return out;
            }
            case "areas": {
                JsonObject city = cities.get(num(f, "city_id"));
                if (city == null) throw bad("Unknown city");
                JsonArray list = new JsonArray();
                for (JsonElement a : city.getAsJsonArray("areas")) list.add(pick(a.getAsJsonObject(), "branch_id", "branch_name", "pincode", "branchPincode"));
                out.add("areasList", list);
                return out;
            }
            case "categories": {
                JsonArray list = new JsonArray();
                for (JsonObject cat : categories.values()) {
                    JsonObject item = pick(cat, "category_id", "category_name", "cate_position", "cate_special", "cate_flag");
                    // The seed's image values are not used. All three image keys always get the
                    // placeholder URL.
                    for (String key : new String[]{"cate_image", "cate_image_portrait", "cate_image_landscape"}) item.addProperty(key, imageUrl());
                    JsonArray words = new JsonArray(), shops = new JsonArray();
                    for (JsonElement w : cat.getAsJsonArray("keywords")) {
                        JsonObject word = new JsonObject();
                        word.add("keyword", w);
                        word.addProperty("cate_key_img", imageUrl());
                        words.add(word);
                    }
                    // Shops are grouped by cate_id over all merchants, including ones
                    // customerOffer creates, which appear under their category, or none when
                    // cate_id is 0.
                    for (JsonObject m : merchants.values()) {
                        if (m.get("cate_id").getAsInt() != cat.get("category_id").getAsInt()) continue;
                        JsonObject shop = pick(m, "merchant_id", "merchant_master_id", "cate_id", "merchant_name", "merchant_sms_code", "merchant_flag");
                        shop.addProperty("merchant_logo", imageUrl());
                        JsonObject master = new JsonObject();
                        master.add("category_id", m.get("cate_id"));
                        master.addProperty("merchant_logo", imageUrl());
                        master.add("merchant_name", m.get("merchant_name"));
                        shop.add("merchantMaster", master);
                        shops.add(shop);
                    }
                    item.add("categoryKeyWord", words);
                    item.add("merchant", shops);
                    list.add(item);
                }
                out.add("CategoriesList", list);
                return out;
            }
            case "addFavMerchant": {
                JsonObject c = known(num(f, "user_id"));
                // The form field is named merchant_id but holds a merchant_master_id, and
                // favourites are keyed by that master id.
                int master = num(f, "merchant_id");
                boolean exists = false;
                for (JsonObject m : merchants.values()) exists |= m.get("merchant_master_id").getAsInt() == master;
                if (!exists) throw bad("Unknown merchant");
                boolean favourite = flag(f, "favourite");
                // Sending the same master id again overwrites the flag. An unfavourited merchant
                // stays listed with false, in the position where it was first added.
                favs(c).put(master, favourite);
                return out;
            }
            case "favMerchants": {
                JsonArray list = new JsonArray();
                for (Map.Entry<Integer, Boolean> fav : favs(known(num(f, "user_id"))).entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("merchant_id", fav.getKey());
                    item.addProperty("favourite", fav.getValue());
                    list.add(item);
                }
                out.add("favMerchant", list);
                return out;
            }
            case "latestCampaigns":
            case "userPendingCampaigns":
            case "userCampaignNotifyList": {
                JsonObject c = known(num(f, "user_id"));
                // userCampaignNotifyList requires api_version, and the other two require
                // device_id. Neither value affects the result.
                text(f, endpoint.equals("userCampaignNotifyList") ? "api_version" : "device_id");
                JsonArray list = new JsonArray();
                for (JsonObject camp : campaigns.values()) {
                    int city = camp.get("city_id").getAsInt();
                    // A campaign is listed when its city_id is 0 (all cities) or the customer's
                    // city, when its expiry_date is today or later, and when this customer has not
                    // yet sent saveCampaignNotify for it.
                    if ((city == 0 || city == c.get("city_id").getAsInt()) && !expired(camp.get("expiry_date"))
                            && !notified.contains(id(c) + ":" + camp.get("campaign_id").getAsInt())) {
                        JsonObject item = camp.deepCopy();
                        item.remove("city_id");
                        // A campaign whose merchant id is not in merchants makes the whole call
                        // fail with "Unknown merchant".
                        JsonObject m = get(merchants, id(item, "merchant_id"), "merchant");
                        item.add("merchant_name", m.get("merchant_name"));
                        item.add("merchant_sms_code", m.get("merchant_sms_code"));
                        item.add("cate_id", m.get("cate_id"));
                        item.addProperty("shop_category", categoryName(m));
                        // A fixed time of day is appended to the stored value. A seed date like
                        // "-1d", resolved to yyyy-MM-dd, comes out as yyyy-MM-dd 10:00:00.
                        item.addProperty("create_date_time", item.get("create_date_time").getAsString() + " 10:00:00");
                        list.add(item);
                    }
                }
                out.addProperty("title", "New offers for you");
                out.addProperty("message", "You have " + list.size() + " new offers from your favourite stores.");
                // All three endpoints share the filter and the reply body and differ only in the
                // name of the list key.
                out.add(endpoint.equals("latestCampaigns") ? "latestCampaignList" : endpoint.equals("userPendingCampaigns") ? "pendingCampaignList" : "userCampNotifyList", list);
                return out;
            }
            case "saveCampaignNotify": {
                JsonObject c = known(num(f, "user_id"));
                int campaignId = num(f, "campaign_id");
                boolean qr = false;
                // An id is also accepted when it belongs to the campaign embedded in a QR code,
                // even if it is not in the campaigns map.
                for (JsonObject code : qrCodes.values()) qr |= code.getAsJsonObject("campaign").get("campaign_id").getAsInt() == campaignId;
                if (!campaigns.containsKey(campaignId) && !qr) throw bad("Unknown campaign");
                notified.add(id(c) + ":" + campaignId);
                return out;
            }
            case "offerAnalysis": {
                String message = text(f, "msg_to_analysis").trim();
                if (message.isEmpty()) throw bad("Nothing to analyse");
                // analyse reads the text with regular expressions only. Each result key is an
                // empty string when nothing matches.
                out.add("result", analyse(message));
                return out;
            }
            case "customerDeviceDetails": {
                String device = text(f, "device_id").trim();
                if (device.isEmpty()) throw bad("Missing device_id");
                devices.put(device, text(f, "device_model") + " / " + text(f, "device_os"));
                return out;
            }
            case "jitOffers":
            case "pendingJitOffers":
                return jit(known(num(f, "user_id")));
            case "customerOffers":
                // offerDetails is itself a JSON object sent as a string. Text that does not parse
                // as JSON fails as "Invalid request".
                return customerOffer(JsonParser.parseString(text(f, "offerDetails")).getAsJsonObject());
            case "customerOffersNLU": {
                JsonObject c = known(num(f, "user_id"));
                JsonObject details = JsonParser.parseString(text(f, "nlu_details")).getAsJsonObject();
                String message = details.has("messageDetails") ? details.get("messageDetails").getAsString() : "";
                if (message.isEmpty()) throw bad("Missing messageDetails");
                // A second upload with the same customer and text replaces the earlier details.
                nlu.put(id(c) + "\n" + message, details);
                return out;
            }
            case "offersList": {
                JsonObject c = known(num(f, "customer_id"));
                JsonArray list = new JsonArray();
                // Deleted offers are listed as well, with offer_delete_flag 1, so the app can
                // restore them in the deleted state.
                for (JsonObject offer : offersOf(c)) {
                    JsonObject item = pick(offer, "merchant_id", "category_id", "offer_details", "offer_valid_date", "offer_received_date",
                            "offer_received_full_time", "offer_delete_flag", "offer_flag", "offer_valid_date_manual");
                    String key = id(c) + "\n" + offer.get("offer_details").getAsString();
                    item.add("likeDislike", likes.containsKey(key) ? likes.get(key) : JsonNull.INSTANCE);
                    JsonObject details = nlu.get(key);
                    JsonObject found = null;
                    if (details != null) {
                        found = new JsonObject();
                        // Pairs of reply key and key read from the NLU details, for example "phNo"
                        // sent by the app comes back as "phno". A key the app did not send becomes
                        // JSON null.
                        String[] names = {"offers", "offers", "points", "points", "cashback", "cashBack", "bonus", "bonus", "t_c", "t_c",
                                "phNo", "phno", "url", "uRL", "validity", "offersValidity", "offer_product", "offerProduct", "offer_time", "offerTime",
                                "offer_applicable", "offerApplicable", "offer_branch", "offerBranch", "coupon_code", "offerCode", "nlu_merchant_name", "nluMerchantName"};
                        for (int i = 0; i < names.length; i += 2) found.add(names[i], details.has(names[i + 1]) ? details.get(names[i + 1]) : JsonNull.INSTANCE);
                    }
                    item.add("offersNLU", found == null ? JsonNull.INSTANCE : found);
                    list.add(item);
                }
                out.add("offersList", list);
                return out;
            }
            case "offersLikeDislike": {
                JsonObject c = known(num(f, "user_id"));
                text(f, "device_id");
                JsonObject like = new JsonObject();
                like.addProperty("message_like", flag(f, "like"));
                like.addProperty("message_dislike", flag(f, "dislike"));
                // message_details may arrive Base64-encoded. Decoding it makes the key match the
                // offer text that offersList and customerOffersNLU use.
                likes.put(id(c) + "\n" + decoded(text(f, "message_details")), like);
                return out;
            }
            case "deleteOffer": {
                JsonObject c = known(num(f, "customer_id"));
                int custOfferId = num(f, "cust_offer_id");
                String raw = text(f, "offer_details_B64"), message = decoded(raw);
                JsonObject target = null;
                for (JsonObject offer : offersOf(c)) {
                    String details = offer.get("offer_details").getAsString();
                    // An offer matches by a non-zero cust_offer_id, by the decoded text or by the
                    // raw field. When several offers match, the last one in upload order is
                    // marked.
                    if ((custOfferId != 0 && offer.get("cust_offer_id").getAsInt() == custOfferId) || details.equals(message) || details.equals(raw)) target = offer;
                }
                if (target == null) {  // never uploaded: kept as a deleted offer so offersList restores it deleted
                    String code = f.getOrDefault("merchant_code", "");  // none from search: merchant unknown
                    // A digit string here is looked up as a merchant_id. A non-numeric code or an
                    // unknown id leaves the stored offer with merchant and category 0.
                    JsonObject m = code.matches("\\d+") ? merchants.get(Integer.parseInt(code)) : null;
                    target = storedOffer(c, custOfferId, m == null ? 0 : m.get("merchant_id").getAsInt(), m == null ? 0 : m.get("cate_id").getAsInt(), message, "", 0, "", "");
                }
                // Offers are never removed, only flagged. Deleting an offer twice simply keeps the
                // flag at 1.
                target.addProperty("offer_delete_flag", 1);
                return out;
            }
            case "malls": {
                JsonArray list = new JsonArray();
                for (JsonObject mall : malls.values()) list.add(pick(mall, "mall_id", "city_id", "mall_name", "address", "latitude", "longitude", "geofencing_meters"));
                out.add("malls", list);
                return out;
            }
            case "mallOffers": {
                // city_id must parse, but the offers are not filtered by it.
                JsonObject mall = get(malls, num(f, "mall_id"), "mall");
                num(f, "city_id");
                JsonArray list = new JsonArray();
                for (JsonElement e : mall.getAsJsonArray("offers")) {
                    JsonObject offer = e.getAsJsonObject();
                    // An offer whose valid date is before today is skipped. One valid until today
                    // is still shown.
                    if (expired(offer.get("offer_valid_date"))) continue;
                    JsonObject item = pick(offer, "merchant_id", "offer_details", "offer_image", "offer_valid_date");
                    JsonObject m = get(merchants, id(offer, "merchant_id"), "merchant");
                    item.add("category_id", m.get("cate_id"));
                    item.add("carrier_code", m.get("merchant_sms_code"));
                    item.add("merchant_name", m.get("merchant_name"));
                    list.add(item);
                }
                out.add("message", mall.get("welcome"));
                out.add("mallOffers", list);
                return out;
            }
            case "fencedAppUser": {
                JsonObject c = known(num(f, "user_id"));
                // The mall must exist for both entering and exiting. Exiting when the customer is
                // not inside any mall still succeeds.
                int mallId = id(get(malls, num(f, "mall_id"), "mall"), "mall_id"), enterExit = num(f, "userEnterExit");
                if (enterExit == 1) inMall.put(id(c), mallId);
                else if (enterExit == 2) inMall.remove(id(c));
                else throw bad("Invalid userEnterExit");
                return out;
            }
            case "QRCodeDetails": {
                // No customer is checked here. out is replaced by the picked fields, so status is
                // added again below.
                JsonObject code = qrCodes.get(num(f, "qr_code_id"));
                if (code == null) throw bad("This QR code is not an OffaPOP store code");
                JsonObject m = get(merchants, id(code, "merchant_id"), "merchant");
                out = pick(code, "city_id", "branch_id", "merchant_id");
                out.addProperty("status", 1);
                out.add("merchant_full_name", m.get("merchant_name"));  // the name the app stores the merchant under
                out.addProperty("category_name", categoryName(m));
                out.addProperty("category_image", imageUrl());
                out.addProperty("merchant_logo", imageUrl());
                return out;
            }
            case "QRCodeScan": {
                known(num(f, "user_id"));
                int cityId = num(f, "city_id"), branchId = num(f, "branch_id"), merchantId = num(f, "merchant_id");
                JsonObject code = null;
                // A code matches only when all three ids are equal. If several codes match, the
                // last one in seed order is used.
                for (JsonObject qr : qrCodes.values())
                    if (id(qr, "city_id") == cityId && id(qr, "branch_id") == branchId && id(qr, "merchant_id") == merchantId) code = qr;
                if (code == null) throw bad("No offers at this store");
                JsonObject m = get(merchants, merchantId, "merchant");
                JsonArray campaignList = new JsonArray(), dailyList = new JsonArray();
                JsonObject camp = code.getAsJsonObject("campaign").deepCopy();
                // The campaign is left out once its valid date has passed. Its created date and
                // the daily offers' dates are reformatted with longDate, for example as "MMM d,
                // yyyy" followed by 10:00:00 AM.
                if (!expired(camp.get("offer_valid_date"))) {
                    camp.addProperty("created_date_time", longDate(camp.get("created_date_time")));
                    campaignList.add(withMerchant(camp, m));
                }
                for (JsonElement e : code.getAsJsonArray("dailyOffers")) {
                    JsonObject offer = e.getAsJsonObject().deepCopy();
                    if (expired(offer.get("expiry_date"))) continue;
                    offer.addProperty("expiry_date", longDate(offer.get("expiry_date")));
                    offer.addProperty("created_date_time", longDate(offer.get("created_date_time")));
                    dailyList.add(withMerchant(offer, m));
                }
                out.add("campaignOfferList", campaignList);
                out.add("dailyOfferList", dailyList);
                return out;
            }
            case "notifications":
            case "messageBlockingWords":
            case "dateMatcher":
                // The lists are deep-copied so the reply tree does not share nodes with the seed.
                out.add(endpoint, seed.get(endpoint).deepCopy());
                return out;
            case "defaultValues":
            case "appPreference":
            case "appDetails":
                // Each field of the seed object becomes a top-level field of the reply, next to
                // status 1.
                for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject(endpoint).entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
                return out;
            case "pushnotifyregister": {
                JsonObject c = known(num(f, "customer_id"));
                String token = text(f, "fcm_key").trim();
                if (token.isEmpty()) throw bad("Missing fcm_key");
                text(f, "device_id");
                num(f, "city_id");
                // The latest token replaces any earlier one. device_id and city_id must be present
                // but are not stored.
                c.addProperty("fcm_key", token);
                return out;
            }
            case "saveReferralDetails": {
                known(num(f, "from_user_id"));
                num(f, "source_link_id");
                String device = text(f, "to_device_id").trim();
                if (device.isEmpty()) throw bad("Missing to_device_id");
                // A device already seen keeps its first referral id and is answered with status 2
                // in place of 1. A new device gets the next counter value.
                if (referrals.containsKey(device)) out.addProperty("status", 2);
                else referrals.put(device, nextReferral++);
                out.addProperty("referral_id", referrals.get(device));
                return out;
            }
            case "auditAppUsers":
            case "usersLog": {
                int user = num(f, "user_id");
                // user_id 0 is allowed for a user who is not logged in, and any other value must
                // be a known customer. Only auditAppUsers requires city_id.
                if (user != 0) known(user);
                if (endpoint.equals("auditAppUsers")) num(f, "city_id");
                text(f, "device_id");
                num(f, "app_version_code");
                text(f, "app_version");
                return out;
            }
            // sendStoreVisits: store_visits = JSON [{"id":int,"type":1|2}] (1 qr_campaign, 2 current_offers)
            case "storeVisits": {
                JsonObject c = known(num(f, "customer_id"));
                // Visits are appended in the order they arrive. Only the id and type of each visit
                // are kept.
                List<JsonObject> visits = storeVisits.computeIfAbsent(id(c), k -> new ArrayList<>());
                for (JsonElement e : JsonParser.parseString(text(f, "store_visits")).getAsJsonArray()) {
                    JsonObject visit = e.getAsJsonObject();
                    int type = visit.get("type").getAsInt();
                    if (type != 1 && type != 2) throw bad("Invalid visit type");
                    visits.add(pick(visit, "id", "type"));
                }
                return out;
            }
            default:
                // handle answers this null with a 404.
                return null;
        }
    }

    // ---- rules ----

    private JsonObject customerOffer(JsonObject sent) {
        // customer_id must be present in the JSON. A missing key would be a runtime error answered
        // as "Invalid request".
        JsonObject c = known(sent.get("customer_id").getAsInt());
        String message = sent.has("offerDetails") && !sent.get("offerDetails").isJsonNull() ? sent.get("offerDetails").getAsString() : "";
        if (message.trim().isEmpty()) throw bad("Missing offerDetails");
        int custOfferId = sent.has("cust_offer_id") ? sent.get("cust_offer_id").getAsInt() : 0;
        JsonObject out = ok();
        for (JsonObject offer : offersOf(c)) {
            // The same text uploaded again gives status 2 with the sent cust_offer_id echoed back,
            // and no second stored offer is created.
            if (offer.get("offer_details").getAsString().equals(message)) {  // already uploaded: just mark synced
                out.addProperty("status", 2);
                out.addProperty("cust_offer_id", custOfferId);
                return out;
            }
        }
        String sms = sent.has("smsCarrierCode") && !sent.get("smsCarrierCode").isJsonNull() ? sent.get("smsCarrierCode").getAsString().trim() : "";
        String name = sent.has("merchantName") && !sent.get("merchantName").isJsonNull() ? sent.get("merchantName").getAsString().trim() : "";
        if (sms.isEmpty() && name.isEmpty()) throw bad("Missing smsCarrierCode");
        JsonObject m = null;
        for (JsonObject known : merchants.values()) {
            String code = known.get("merchant_sms_code").getAsString();
            // When a sender is given, it matches a merchant code case-insensitively, either
            // exactly or as the suffix after a dash. For example, sender "ax-shopco" matches code
            // "SHOPCO". The merchant name is used only when there is no sender. When several
            // merchants match, the last one wins.
            if (!sms.isEmpty() ? sms.equalsIgnoreCase(code) || sms.toUpperCase().endsWith("-" + code)
                    : name.equalsIgnoreCase(known.get("merchant_name").getAsString())) m = known;  // no sender (a campaign's offer): by name
        }
        if (m == null) {  // a sender or name the server has not seen: becomes a new merchant
            int cateId = sent.has("cateId") ? sent.get("cateId").getAsInt() : 0;
            m = new JsonObject();
            m.addProperty("merchant_id", nextMerchant);
            m.addProperty("merchant_master_id", nextMerchant);
            // A cateId that is not a known category gives 0. The name falls back to the
            // upper-cased sender, and the code falls back to the upper-cased name.
            m.addProperty("cate_id", categories.containsKey(cateId) ? cateId : 0);
            m.addProperty("merchant_name", name.isEmpty() ? sms.toUpperCase() : name);
            m.addProperty("merchant_sms_code", (sms.isEmpty() ? name : sms).toUpperCase());
            m.addProperty("merchant_flag", 1);
            merchants.put(nextMerchant++, m);
        }
        JsonObject offer = storedOffer(c, custOfferId, id(m, "merchant_id"), id(m, "cate_id"), message, str(sent, "offerValidDate"),
                sent.has("offerValidDateManual") ? sent.get("offerValidDateManual").getAsInt() : 0, str(sent, "offerReceivedDate"), str(sent, "offerReceivedFullTime"));
        out.add("merchant_id", m.get("merchant_id"));
        out.add("merchant_name", m.get("merchant_name"));
        out.addProperty("sms_code", sms.isEmpty() ? m.get("merchant_sms_code").getAsString() : sms);
        // The app's own cust_offer_id is echoed when it is non-zero. Otherwise the new
        // server_offer_id is answered.
        out.addProperty("cust_offer_id", custOfferId != 0 ? custOfferId : offer.get("server_offer_id").getAsInt());
        return out;
    }

    /**
     * Appends to the customer's list, creating that list if needed, and takes server_offer_id from
     * the offer counter. The offer always starts as not deleted, with offer_flag 1.
     */
    private JsonObject storedOffer(JsonObject c, int custOfferId, int merchantId, int categoryId, String message, String validDate,
                                   int validDateManual, String receivedDate, String receivedFullTime) {
        JsonObject offer = new JsonObject();
        offer.addProperty("server_offer_id", nextOffer++);
        offer.addProperty("cust_offer_id", custOfferId);
        offer.addProperty("merchant_id", merchantId);
        offer.addProperty("category_id", categoryId);
        offer.addProperty("offer_details", message);
        offer.addProperty("offer_valid_date", validDate);
        offer.addProperty("offer_valid_date_manual", validDateManual);
        offer.addProperty("offer_received_date", receivedDate);
        offer.addProperty("offer_received_full_time", receivedFullTime);
        offer.addProperty("offer_delete_flag", 0);
        offer.addProperty("offer_flag", 1);
        offersOf(c).add(offer);
        return offer;
    }

    /** JIT offers of the mall the customer is in (after fencedAppUser enter), else of the customer's city. */
    private JsonObject jit(JsonObject c) {
        Integer mallId = inMall.get(id(c));
        JsonArray list = new JsonArray();
        for (JsonObject mall : malls.values()) {
            // Once the customer has entered a mall, only that mall counts, even if it is in
            // another city. Otherwise every mall in the customer's city counts.
            if (mallId != null ? id(mall, "mall_id") != mallId : id(mall, "city_id") != id(c, "city_id")) continue;
            for (JsonElement e : mall.getAsJsonArray("jitOffers")) {
                JsonObject offer = e.getAsJsonObject().deepCopy();
                // The expiry date and a local time such as "18:30" are combined in the system time
                // zone. An offer already past that instant is skipped.
                long until = LocalDate.parse(offer.get("jit_expiry_date").getAsString()).atTime(LocalTime.parse(offer.get("jit_expiry_time").getAsString()))
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (until < System.currentTimeMillis()) continue;
                JsonObject m = get(merchants, id(offer, "merchant_id"), "merchant");
                // This is the time left when the reply is built. An offer expiring in two hours
                // gives 7,200,000.
                offer.addProperty("jit_expiry_time_in_ms", until - System.currentTimeMillis()); // the app counts it from now
                offer.add("merchant_name", m.get("merchant_name"));
                offer.addProperty("merchant_logo", imageUrl());
                list.add(offer);
            }
        }
        // No live offer fails the call with status 0 and this message, and does not return an
        // empty list.
        if (list.size() == 0) throw bad("No offers near you right now");
        JsonObject first = list.get(0).getAsJsonObject(), out = ok();
        // A single offer makes the title "merchant - offer title" and carries its details and
        // image. Two or more offers give a generic title, a count message and an empty image.
        out.addProperty("title", list.size() == 1 ? first.get("merchant_name").getAsString() + " - " + first.get("jit_offer_title").getAsString() : "Offers near you");
        out.addProperty("message", list.size() == 1 ? first.get("jit_offer_details").getAsString() : list.size() + " offers are waiting for you nearby.");
        out.addProperty("image", list.size() == 1 ? first.get("jit_offer_image").getAsString() : "");
        out.add("jitOffers", list);
        return out;
    }

    /**
     * Matches a percentage such as "25%" or "12.5 %", or an amount after rs, rs., inr or the
     * currency symbol, for example "Rs. 1,500".
     */
    private static final String AMOUNT = "(?:\\d+(?:\\.\\d+)?\\s*%|(?:rs\\.?|inr|\u20b9)\\s*\\d[\\d,]*(?:\\.\\d+)?)";
    /**
     * For example "Flat 50% off", "Rs 200 discount" or "Buy 1 Get 1 Free". An amount without "off"
     * or "discount" does not match.
     */
    private static final Pattern OFFER = Pattern.compile("(?i)((?:flat\\s+|upto\\s+|up to\\s+|extra\\s+)?" + AMOUNT + "\\s*(?:off|discount)|buy\\s+\\d+\\s+get\\s+\\d+(?:\\s+free)?)");
    private static final Pattern CASHBACK = Pattern.compile("(?i)(" + AMOUNT + "\\s*cash\\s*-?\\s*back)");
    /**
     * Only the keyword is case-insensitive. The code itself must be 3 to 20 upper-case letters or
     * digits, so "use code SAVE20" gives "SAVE20", while "code save20" gives nothing.
     */
    private static final Pattern COUPON = Pattern.compile("(?i:\\b(?:promo\\s*|coupon\\s*)?code|\\bcoupon)\\s*[:\\-]?\\s*([A-Z0-9]{3,20})\\b");
    private static final Pattern URL = Pattern.compile("(?i)((?:https?://|www\\.)[^\\s,;]+|\\b[a-z0-9][a-z0-9-]*\\.(?:com|in|net|org|co|ly|me|example)(?:/[^\\s,;]*)?)");
    /**
     * A run of 10 to 16 characters of digits, spaces and hyphens that starts and ends with a digit
     * and is not touching a word character or a dot. analyse then keeps only candidates with 10 to
     * 13 digits.
     */
    private static final Pattern PHONE = Pattern.compile("(?<![\\w.])(\\+?\\d[\\d -]{8,14}\\d)(?!\\w)");
    private static final Pattern POINTS = Pattern.compile("(?i)(\\d[\\d,]*\\s*(?:reward\\s*|bonus\\s*)?points)");
    private static final Pattern BONUS = Pattern.compile("(?i)(" + AMOUNT + "\\s*(?:extra\\s*)?bonus|\\d+\\s*(?:gb|mb|mins?|minutes)\\s*(?:extra\\s*)?bonus|bonus\\s+(?:of\\s+)?" + AMOUNT + ")");
    private static final Pattern TERMS = Pattern.compile("(?i)(t\\s*&\\s*c\\s*apply|terms\\s*(?:and|&)\\s*conditions\\s*apply|t\\s*&\\s*c)");
    /**
     * After a keyword such as "valid till" or "expires on", captures a day number with an optional
     * st/nd/rd/th suffix, then a month as a number or a name, then an optional year, or the word
     * today, tonight or tomorrow.
     */
    private static final Pattern VALIDITY = Pattern.compile("(?i)(?:valid\\s*(?:till|until|upto|up to|thru|through|on)|expires?\\s*(?:on)?|offer ends\\s*(?:on)?|till|until)\\s*:?\\s*"
            + "(\\d{1,2}(?:st|nd|rd|th)?[\\s\\-/.]*(?:\\d{1,2}|jan\\w*|feb\\w*|mar\\w*|apr\\w*|may|jun\\w*|jul\\w*|aug\\w*|sep\\w*|oct\\w*|nov\\w*|dec\\w*)(?:[\\s\\-/.,]*\\d{4}|[\\-/.]\\d{2})?|today|tonight|tomorrow)");

    /** Plain-rule reading of an offer text (OfferAnalysisResponse.result, plus "validity"). */
    private static JsonObject analyse(String message) {
        JsonObject result = new JsonObject();
        // A trailing period or closing parenthesis, as at the end of a sentence, is stripped from
        // the link.
        String url = first(URL, message).replaceAll("[.)]+$", "");
        String noUrl = url.isEmpty() ? message : message.replace(url, " ");
        String phone = "";
        // Stops at the first candidate whose digit count is between 10 and 13. Shorter or longer
        // runs are passed over.
        for (Matcher m = PHONE.matcher(noUrl); m.find() && phone.isEmpty(); ) {
            int digits = m.group(1).replaceAll("\\D", "").length();
            if (digits >= 10 && digits <= 13) phone = m.group(1).trim();
        }
        result.addProperty("offer", first(OFFER, message));
        result.addProperty("ph_no", phone);
        result.addProperty("merchant_url", url);
        result.addProperty("points", first(POINTS, message));
        result.addProperty("cashback", first(CASHBACK, message));
        result.addProperty("bonus", first(BONUS, message));
        result.addProperty("t_c", first(TERMS, message));
        result.addProperty("couponcode", first(COUPON, message));
        result.addProperty("validity", first(VALIDITY, message));
        return result;
    }

    private static String first(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // Returns the trimmed first capture group, or an empty string when there is no match.
        return m.find() ? m.group(1).trim() : "";
    }

    // ---- helpers ----

    private JsonObject newCustomer(String name, String mobileNo, String email, int cityId, int areaId, boolean verified) {
        JsonObject c = new JsonObject();
        c.addProperty("customer_id", nextCustomer);
        c.addProperty("name", name);
        c.addProperty("mobileNo", mobileNo);
        c.addProperty("email_id", email);
        c.addProperty("city_id", cityId);
        c.addProperty("area_id", areaId);
        for (String key : new String[]{"gender", "dob", "address"}) c.addProperty(key, "");
        c.addProperty("age", 0);
        c.addProperty("verified", verified ? "Yes" : "No");
        customers.put(nextCustomer++, c);
        return c;
    }

    /**
     * Copies only the listed profile keys. City 0, or a city not in the list, reads "Others", and
     * area 0 gives an empty area name and pincode.
     */
    private JsonObject profile(JsonObject c) {
        JsonObject out = pick(c, "customer_id", "name", "mobileNo", "email_id", "city_id", "area_id", "gender", "dob", "age", "address", "verified");
        out.addProperty("status", 1);
        JsonObject area = areas.get(id(c, "area_id"));
        JsonObject city = cities.get(id(c, "city_id"));
        out.addProperty("city_name", city == null ? "Others" : city.get("city_name").getAsString());
        out.addProperty("area_name", area == null ? "" : area.get("branch_name").getAsString());
        out.addProperty("pincode", area == null ? "" : area.get("pincode").getAsString());
        return out;
    }

    private void checkPlace(int cityId, int areaId) {
        // city 0 is the app's "Others", for a city not in the list
        if (cityId != 0 && !cities.containsKey(cityId)) throw bad("Please select the City");
        // Area 0 is allowed with any city. A non-zero area must exist and belong to the city sent,
        // so an area of one city sent with a different city is rejected.
        if (areaId != 0 && (!areas.containsKey(areaId) || id(areas.get(areaId), "city_id") != cityId)) throw bad("Please select an area of the City");
    }

    private JsonObject byMobile(String mobileNo) {
        // Returns the first customer whose stored number equals the given string exactly, or null.
        for (JsonObject c : customers.values()) if (c.get("mobileNo").getAsString().equals(mobileNo)) return c;
        return null;
    }

    private JsonObject known(int customerId) {
        return get(customers, customerId, "customer");
    }

    private static JsonObject get(Map<Integer, JsonObject> map, int id, String what) {
        // Callers rely on this throw: an unknown id fails the request with "Unknown" followed by
        // the kind of object.
        if (!map.containsKey(id)) throw bad("Unknown " + what);
        return map.get(id);
    }

    private String categoryName(JsonObject m) {
        JsonObject cat = categories.get(id(m, "cate_id"));
        // Merchants with cate_id 0, or an unknown category, give an empty name.
        return cat == null ? "" : cat.get("category_name").getAsString();
    }

    /**
     * Overwrites the item's merchant and category fields with the merchant's values and sets the
     * placeholder logo. It changes and returns the same object.
     */
    private JsonObject withMerchant(JsonObject item, JsonObject m) {
        item.add("merchant_id", m.get("merchant_id"));
        item.add("merchant_name", m.get("merchant_name"));
        item.add("category_id", m.get("cate_id"));
        item.addProperty("shop_category", categoryName(m));
        item.addProperty("merchant_logo", imageUrl());
        return item;
    }

    private Map<Integer, Boolean> favs(JsonObject c) {
        // Created empty on first use, so a customer with no favourites gets an empty list, not an
        // error.
        return favourites.computeIfAbsent(id(c), k -> new LinkedHashMap<>());
    }

    private List<JsonObject> offersOf(JsonObject c) {
        // Created on first use. storedOffer appends through this, so the list it returns must be
        // the stored one.
        return offers.computeIfAbsent(id(c), k -> new ArrayList<>());
    }

    private boolean expired(JsonElement date) {
        // Strictly before today, so a date equal to today still counts as valid. The value must be
        // ISO yyyy-MM-dd, or the request fails as "Invalid request".
        return LocalDate.parse(date.getAsString()).isBefore(today);
    }

    private static String longDate(JsonElement date) {
        // The date is shown at a fixed time of 10:00 in the LONG_DATE pattern.
        return LocalDate.parse(date.getAsString()).atTime(10, 0).format(LONG_DATE);
    }

    /** Offer text sent Base64-encoded (offer_details_B64) or plain: plain unless it decodes to readable UTF-8. */
    private static String decoded(String value) {
        String compact = value.replaceAll("[\\r\\n]", "");
        for (Base64.Decoder decoder : new Base64.Decoder[]{Base64.getDecoder(), Base64.getUrlDecoder()}) {
            try {
                String text = new String(decoder.decode(compact), StandardCharsets.UTF_8);
                if (!compact.isEmpty() && !text.matches("(?s).*[\\x00-\\x08\\x0e-\\x1f\\ufffd].*")) return text;
            } catch (IllegalArgumentException ignored) {
                // not this alphabet
            }
        }
        return value;
    }

    private static JsonObject find(JsonArray list, String key, int value) {
        for (JsonElement e : list) if (e.getAsJsonObject().get(key).getAsInt() == value) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        // Keys the source does not have are left out, not set to null. Values are deep-copied, so
        // editing the reply does not change the stored object.
        for (String key : keys) if (from.has(key)) out.add(key, from.get(key).deepCopy());
        return out;
    }

    private static int id(JsonObject o) {
        // Reads customer_id, the key used for every per-customer map.
        return o.get("customer_id").getAsInt();
    }

    private static int id(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static String str(JsonObject o, String key) {
        // A missing key and an explicit JSON null both give an empty string.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String text(Map<String, String> f, String key) {
        String value = f.get(key);
        // An empty value counts as present. Only an absent field fails with "Missing" followed by
        // the key.
        if (value == null) throw bad("Missing " + key);
        return value;
    }

    private static int num(Map<String, String> f, String key) {
        try {
            // A missing field fails with "Missing" first, because text throws before parsing. A
            // blank or non-integer value, after trimming, fails with "Invalid" followed by the
            // key.
            return Integer.parseInt(text(f, key).trim());
        } catch (NumberFormatException e) {
            throw bad("Invalid " + key);
        }
    }

    private static boolean flag(Map<String, String> f, String key) {
        String value = text(f, key);
        // Only the exact lowercase strings "true" and "false" are accepted.
        if (!value.equals("true") && !value.equals("false")) throw bad("Invalid " + key);
        return value.equals("true");
    }

    /**
     * This only builds the exception, so callers write throw bad(...).
     */
    private static IllegalArgumentException bad(String message) {
        return new IllegalArgumentException(message);
    }

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("status", 1);
        return out;
    }

    private static JsonObject fail(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", 0);
        out.addProperty("message", message);
        return out;
    }
}
