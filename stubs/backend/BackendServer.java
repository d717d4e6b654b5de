/*
 * Stands for the app's own backend: the product's server behind R.string.url, which cannot be
 * had. This is a small working replacement, an HTTP server on localhost:8089 that answers the
 * JSON POSTs on /woblet (told apart by "requestID") and serves the places' header images on
 * /img/. Places with their deals and rewards, and a known user, come from
 * stubs/backend/data.json; users signed up while it runs live in memory. Adding a card goes to a
 * billing stand-in that answers unpaid; only tests may set it to paid.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	/** Decides whether a card (the add-card request: names, number, type, expiry) is charged. */
	public interface Billing {
		boolean accepts(JSONObject card);
	}

	public static class User {
		public String email, password, token, firstName, lastName, zipCode, birthday, sex, schoolID, regionID,
				cardCode, userType, totalDonations, defaultTipPercent, hasPhoto, deviceToken;
		public int loginCount;
		public boolean cardAccepted;
		/** Points per locationID. */
		public final Map<String, Integer> points = new HashMap<String, Integer>();
		public final Set<String> favorites = new HashSet<String>();
		public final Set<String> redeemedDeals = new HashSet<String>();
		/** Newest first. */
		public final List<JSONObject> transactions = new ArrayList<JSONObject>();
	}

	/** A request the server turns down: status 0 with this errorID and message. */
	static class Refused extends Exception {
		final int errorID;

		Refused(int errorID, String message) {
			super(message);
			this.errorID = errorID;
		}
	}

	static final int PORT = 8089;
	static final String DATA = "stubs/backend/data.json";
	static final double RADIUS_MILES = 50;
	static final int PAGE_SIZE = 20;
	static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static BackendServer running;

	public Billing billing = card -> false;
	/** By email. */
	public final Map<String, User> users = new HashMap<String, User>();
	/** Reported issues: {username, comment}. */
	public final List<JSONObject> issues = new ArrayList<JSONObject>();
	/** Emails that asked for a password reset. */
	public final List<String> resetRequests = new ArrayList<String>();
	/** Emails waiting at each sit-down place, by locationID. */
	public final Map<String, List<String>> queues = new HashMap<String, List<String>>();

	private final List<JSONObject> places = new ArrayList<JSONObject>();
	private final Random random = new Random();
	private final HttpServer server;

	/** Starts the shared server with the data file's state, unless one is already running. */
	public static synchronized BackendServer start() throws IOException, JSONException {
		if (running == null) {
			running = new BackendServer();
			running.server.start();
		}
		return running;
	}

	public void stop() {
		synchronized (BackendServer.class) {
			server.stop(0);
			if (running == this)
				running = null;
		}
	}

	private BackendServer() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
		JSONArray placeArray = data.getJSONArray("places");
		for (int i = 0; i < placeArray.length(); i++)
			places.add(placeArray.getJSONObject(i));

		JSONArray userArray = data.getJSONArray("users");
		for (int i = 0; i < userArray.length(); i++) {
			JSONObject d = userArray.getJSONObject(i);
			User u = new User();
			u.email = d.getString("email");
			u.password = d.getString("password");
			u.token = UUID.randomUUID().toString();
			u.firstName = d.getString("firstName");
			u.lastName = d.getString("lastName");
			u.zipCode = d.getString("zipCode");
			u.birthday = d.getString("birthday");
			u.sex = d.getString("sex");
			u.schoolID = d.getString("schoolID");
			u.regionID = d.getString("regionID");
			u.cardCode = d.getString("cardCode");
			u.userType = d.getString("userType");
			u.totalDonations = d.getString("totalDonations");
			u.defaultTipPercent = d.getString("defaultTipPercent");
			u.hasPhoto = d.getString("hasPhoto");
			u.loginCount = d.getInt("loginCount");
			JSONObject points = d.getJSONObject("points");
			for (Iterator<String> it = points.keys(); it.hasNext();) {
				String id = it.next();
				u.points.put(id, points.getInt(id));
			}
			JSONArray favorites = d.getJSONArray("favorites");
			for (int j = 0; j < favorites.length(); j++)
				u.favorites.add(favorites.getString(j));
			// Dates are kept in the file as days before now, so some always fall in the last 30 days.
			JSONArray transactions = d.getJSONArray("transactions");
			for (int j = 0; j < transactions.length(); j++) {
				JSONObject t = transactions.getJSONObject(j);
				long when = System.currentTimeMillis() - (long) (t.getDouble("daysAgo") * DAY_MS);
				u.transactions.add(new JSONObject()
						.put("createDate", format().format(new Date(when)))
						.put("placeName", place(t.getString("locationID")).getString("placeName"))
						.put("amount", t.getDouble("amount"))
						.put("spinPercent", t.getDouble("spinPercent")));
			}
			u.transactions.sort(Comparator.comparing((JSONObject t) -> t.optString("createDate")).reversed());
			users.put(u.email, u);
		}

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/woblet", this::serve);
		server.createContext("/img/", this::image);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		JSONObject answer = new JSONObject();
		int requestID = 0;
		try {
			try {
				// The app's HTTP client sends the JSON text as ISO-8859-1, StringEntity's default.
				JSONObject request = new JSONObject(
						new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
				requestID = request.getInt("requestID");
				Object body = answer(requestID, request);
				answer.put("responseID", requestID).put("status", 1).put("errorID", 0).put("errorMessage", "");
				if (body != null)
					answer.put("body", body);
			} catch (JSONException e) {
				throw new Refused(1, "Bad request: " + e.getMessage());
			}
		} catch (Refused r) {
			try {
				answer = new JSONObject().put("responseID", requestID).put("status", 0)
						.put("errorID", r.errorID).put("errorMessage", r.getMessage());
				// A deal redemption shows its body to the user, so the reason goes there too.
				if (requestID == 252 || requestID == 266)
					answer.put("body", r.getMessage());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Object answer(int requestID, JSONObject request) throws JSONException, Refused {
		User u;
		switch (requestID) {
		case 245: // is this email free
			if (users.containsKey(request.getString("username")))
				throw new Refused(4, "That email is already registered");
			return null;
		case 246: // sign up
			if (users.containsKey(request.getString("email")))
				throw new Refused(4, "That email is already registered");
			u = new User();
			u.email = request.getString("email");
			u.password = request.getString("password");
			u.token = UUID.randomUUID().toString();
			u.firstName = request.getString("firstName");
			u.lastName = request.getString("lastName");
			u.zipCode = request.getString("zip");
			u.birthday = request.getString("birthday");
			u.sex = request.getString("sex");
			// The app sends schoolName "none" and knows no schools, so a new user is not a student.
			u.schoolID = "0";
			u.regionID = "1";
			u.cardCode = String.format(Locale.US, "%09d", random.nextInt(1000000000));
			u.userType = "1";
			u.totalDonations = "0.00";
			u.defaultTipPercent = "15";
			u.hasPhoto = "0";
			u.loginCount = 1;
			users.put(u.email, u);
			return profile(u);
		case 255: // log in
			u = users.get(request.getString("username"));
			if (u == null || !u.password.equals(request.getString("password")))
				throw new Refused(3, "Wrong email or password");
			u.loginCount++;
			return profile(u);
		case 264: // log in by token
			u = session(request);
			u.loginCount++;
			return profile(u);
		case 262: // reset password
			resetRequests.add(account(request).email);
			return null;
		case 243: // change email
			u = session(request);
			String newEmail = request.getString("newUsername");
			if (users.containsKey(newEmail))
				throw new Refused(4, "That email is already registered");
			users.remove(u.email);
			u.email = newEmail;
			users.put(newEmail, u);
			return null;
		case 244: // change password
			u = session(request);
			if (!u.password.equals(request.getString("oldPassword")))
				throw new Refused(3, "Wrong password");
			u.password = request.getString("newPassword");
			return null;
		case 261: // report an issue
			issues.add(new JSONObject().put("username", account(request).email)
					.put("comment", request.getString("comment")));
			return null;
		case 249: // places near a point
			return near(account(request), request.getDouble("lat"), request.getDouble("lon"));
		case 254: // transactions, one page
			u = session(request);
			int from = Math.min(u.transactions.size(), request.getInt("page") * PAGE_SIZE);
			return new JSONArray(u.transactions.subList(from, Math.min(u.transactions.size(), from + PAGE_SIZE)));
		case 256: // favourite
			session(request).favorites.add(existing(request.getString("locationID")));
			return null;
		case 257: // unfavourite
			session(request).favorites.remove(existing(request.getString("locationID")));
			return null;
		case 251: // redeem a reward
		case 267: // the same at a sit-down place
			redeemReward(session(request), request.getInt("rewardID"));
			return null;
		case 252: // redeem a deal by QR code
		case 266: // the same wirelessly
			redeemDeal(session(request), request.getString("dealID"));
			return "1";
		case 265: // join the wireless queue
			u = session(request);
			String locationID = existing(request.getString("locationID"));
			if (!queues.containsKey(locationID))
				queues.put(locationID, new ArrayList<String>());
			if (!queues.get(locationID).contains(u.email))
				queues.get(locationID).add(u.email);
			return null;
		case 268: // the device's push token
			session(request).deviceToken = request.getString("deviceToken");
			return null;
		case 247: // add a credit card
			u = session(request);
			if (!billing.accepts(request))
				throw new Refused(7, "The card was not accepted");
			u.cardAccepted = true;
			return null;
		case 258: // change the user type
			u = session(request);
			int type = request.getInt("userTypeTo");
			if (type == 2 && !u.cardAccepted)
				throw new Refused(8, "Upgrading needs an accepted card");
			if (type != 1 && type != 2)
				throw new Refused(1, "Unknown user type " + type);
			u.userType = String.valueOf(type);
			return null;
		default:
			throw new Refused(1, "Unknown request " + requestID);
		}
	}

	private User session(JSONObject request) throws JSONException, Refused {
		String token = request.getString("token");
		for (User u : users.values())
			if (u.token.equals(token))
				return u;
		throw new Refused(2, "Unknown session, please log in again");
	}

	private User account(JSONObject request) throws JSONException, Refused {
		User u = users.get(request.getString("username"));
		if (u == null)
			throw new Refused(2, "No account with that email");
		return u;
	}

	private JSONObject place(String locationID) {
		for (JSONObject p : places)
			if (p.optString("locationID").equals(locationID))
				return p;
		return null;
	}

	private String existing(String locationID) throws Refused {
		if (place(locationID) == null)
			throw new Refused(9, "Unknown place");
		return locationID;
	}

	private static JSONObject profile(User u) throws JSONException {
		double savings = 0;
		for (JSONObject t : u.transactions)
			savings += t.getDouble("amount") * t.getDouble("spinPercent") / 100;
		return new JSONObject().put("UUID", u.token).put("username", u.email)
				.put("firstName", u.firstName).put("lastName", u.lastName)
				.put("totalSavings", String.format(Locale.US, "%.2f", savings))
				.put("totalDonations", u.totalDonations).put("loginCount", String.valueOf(u.loginCount))
				.put("defaultTipPercent", u.defaultTipPercent).put("userType", u.userType)
				.put("hasPhoto", u.hasPhoto).put("zipCode", u.zipCode).put("schoolID", u.schoolID)
				.put("regionID", u.regionID).put("cardCode", u.cardCode);
	}

	/** The places within RADIUS_MILES of the point, nearest first, with their deals that have not ended and this user's favourites and points. */
	private JSONArray near(User u, double lat, double lon) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject p : places) {
			double miles = miles(lat, lon, p.getDouble("lat"), p.getDouble("lon"));
			if (miles > RADIUS_MILES)
				continue;
			JSONObject place = new JSONObject(p.toString());
			String id = place.getString("locationID");
			place.put("distance", Math.round(miles * 100) / 100.0);
			place.put("appHeaderImg", "http://localhost:" + PORT + "/img/" + id + ".png");
			place.put("isFavorite", u.favorites.contains(id) ? "1" : "0");
			place.put("pointsEarned", u.points.containsKey(id) ? u.points.get(id) : 0);
			JSONArray deals = place.getJSONArray("deals");
			for (int i = deals.length() - 1; i >= 0; i--)
				if (ended(deals.getJSONObject(i)))
					deals.remove(i);
				else
					deals.getJSONObject(i).put("sitDown", place.getInt("sitDown"));
			found.add(place);
		}
		found.sort(Comparator.comparingDouble((JSONObject p) -> p.optDouble("distance")));
		return new JSONArray(found);
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	private void redeemReward(User u, int rewardID) throws JSONException, Refused {
		for (JSONObject p : places) {
			JSONArray rewards = p.getJSONArray("rewards");
			for (int i = 0; i < rewards.length(); i++) {
				JSONObject reward = rewards.getJSONObject(i);
				if (reward.getInt("rewardID") != rewardID)
					continue;
				String id = p.getString("locationID");
				int have = u.points.containsKey(id) ? u.points.get(id) : 0;
				int need = reward.getInt("pointsRequired");
				if (have < need)
					throw new Refused(5, "Not enough points for this reward");
				u.points.put(id, have - need);
				return;
			}
		}
		throw new Refused(9, "Unknown reward");
	}

	private static boolean ended(JSONObject deal) throws JSONException {
		// "yyyy-MM-dd HH:mm:ss" texts sort as their dates do.
		return deal.getString("endDate").compareTo(format().format(new Date())) < 0;
	}

	private void redeemDeal(User u, String dealID) throws JSONException, Refused {
		for (JSONObject p : places) {
			JSONArray deals = p.getJSONArray("deals");
			for (int i = 0; i < deals.length(); i++) {
				JSONObject deal = deals.getJSONObject(i);
				if (!deal.getString("dealID").equals(dealID))
					continue;
				if (u.redeemedDeals.contains(dealID))
					throw new Refused(6, "You already redeemed this deal");
				if (ended(deal))
					throw new Refused(6, "This deal has ended");
				u.redeemedDeals.add(dealID);
				return;
			}
		}
		throw new Refused(9, "Unknown deal");
	}

	/** A plain colour PNG per place, its colour taken from the place's name. */
	private synchronized void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/img/".length());
		JSONObject place = name.endsWith(".png") ? place(name.substring(0, name.length() - 4)) : null;
		if (place == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		int rgb = 0x808080 | (place.optString("placeName").hashCode() & 0x7f7f7f);
		BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static SimpleDateFormat format() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}
}
