/*
 * Turns JSON responses from the service into plain model objects and derives display text and
 * routing decisions from them. Each nested type has a static parse method that takes a JSONObject
 * and fills public fields, rejecting or normalizing bad rows with shared helpers such as str, tier
 * and safeId. Account and Traffic hand their fields to the top-level packageLine, periodFraction
 * and periodLine helpers, so both produce the same text. Lists of seen ids are kept as JSON array
 * strings that go back and forth through addSeen and seenList. Gate and Server encode the user's
 * choice as prefixed selection strings that the lookup helpers decode again.
 */
package com.evvizo.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Models {
	/**
	 * The private constructor stops instantiation, because every top-level member is static.
	 */
	private Models() {
	}

	// Traffic totals at or above this sentinel (1 PiB) mean there is no traffic limit.
	public static final long UNLIMITED_BYTES = 1024L * 1024 * 1024 * 1024 * 1024;

	public static final String UNLIMITED_TRAFFIC = "حجم نامحدود";

	static final double PERIOD_LATE = 0.85;

	/**
	 * Either the explicit flag or a total at the sentinel makes traffic unlimited. For example,
	 * totalBytes 1125899906842624 (1024^5) returns true even when the flag is absent.
	 */
	static boolean unlimitedTraffic(JSONObject traffic, long totalBytes) {
		return traffic.optBoolean("unlimitedTraffic", false) || totalBytes >= UNLIMITED_BYTES;
	}

	/**
	 * A fully unlimited package returns a single fixed line. Otherwise it shows the traffic part
	 * (unlimited text or the remaining bytes) and adds the expiry part only when Fmt.parseIso
	 * gives a positive time, so an unparsable expiry leaves just the amount.
	 */
	static String packageLine(boolean fullyUnlimited, boolean unlimitedTraffic, long remainingBytes,
			String expiresAt, long nowMillis, TimeZone zone) {
		if (fullyUnlimited) return L.t("حجم و زمان: نامحدود");
		String amount = unlimitedTraffic
				? L.t(UNLIMITED_TRAFFIC)
				: L.f("باقی‌مانده: {0}", Fmt.bytes(remainingBytes));
		long expiresMillis = Fmt.parseIso(expiresAt);
		return expiresMillis > 0
				? amount + L.f(" · اعتبار تا {0}", Fmt.until(expiresMillis, nowMillis, zone))
				: amount;
	}

	/**
	 * The fully unlimited form leaves out the total, because the total has no meaning there and
	 * may be the sentinel.
	 */
	static String usedLine(boolean fullyUnlimited, long usedBytes, long totalBytes) {
		return fullyUnlimited
				? L.f("{0} مصرف شده", Fmt.bytes(usedBytes))
				: L.f("{0} از {1} مصرف شده", Fmt.bytes(usedBytes), Fmt.bytes(totalBytes));
	}

	// Fraction (0..1) of the current period that has passed, for time-limited packages with
	// unlimited traffic; -1 otherwise or when the period is not known.
	static double periodFraction(boolean fullyUnlimited, boolean unlimitedTraffic, String periodStartsAt,
			String expiresAt, long nowMillis) {
		// Both fully unlimited packages and traffic-limited packages return -1, so the progress
		// bar only shows time for packages limited by duration alone.
		if (fullyUnlimited || !unlimitedTraffic) return -1;
		long start = Fmt.parseIso(periodStartsAt);
		long end = Fmt.parseIso(expiresAt);
		// A start at or below zero counts as unknown. An end at or before the start rejects an
		// inverted or empty period, and this also keeps the division below away from zero.
		if (start <= 0 || end <= start) return -1;
		// With start at day 0, end at day 30 and now at day 15, the fraction is 0.5. The clamp
		// turns a negative value (before the start) into 0 and a value past the end into 1.
		double fraction = (double) (nowMillis - start) / (double) (end - start);
		return Math.max(0, Math.min(1, fraction));
	}

	// Whole days/hours/minutes/seconds remaining until an epoch-millis end.
	static long[] countdown(long endMillis, long nowMillis) {
		// Integer division drops the partial second, and the max turns a time already past into
		// all zeros. For example, 90061000 ms is 90061 s, which gives 1 day, 1 h, 1 min and 1 s.
		long seconds = Math.max(0, (endMillis - nowMillis) / 1000);
		return new long[] {
				seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60
		};
	}

	// "X روز از Y روز گذشته" for the current billing period, or null when the
	// period is not knowable.
	static String periodLine(String periodStartsAt, String expiresAt, long nowMillis) {
		long start = Fmt.parseIso(periodStartsAt);
		long end = Fmt.parseIso(expiresAt);
		if (start <= 0 || end <= start) return null;
		// The total is rounded to the nearest whole day and is never below 1. A 30.4-day period
		// shows 30, and a period of a few hours shows 1.
		long totalDays = Math.max(1, Math.round((end - start) / 86_400_000d));
		// Elapsed days are floored, then clamped to 0..totalDays. So 2.9 days in reads as 2, and a
		// date past the end never shows more days than the total.
		long elapsedDays = Math.max(0, Math.min(totalDays, (nowMillis - start) / 86_400_000));
		// Zero elapsed days gets its own phrase instead of showing "0 days".
		String passed = elapsedDays == 0
				? L.t("کمتر از یک روز")
				: L.f("{0} روز", Fmt.fa(elapsedDays));
		return L.f("{0} از {1} روز گذشته", passed, Fmt.fa(totalDays));
	}

	// Appends the ids oldest-first (a repeated id moves to the end) and keeps only the newest max.
	static String addSeen(String seenJson, Collection<String> additions, int max) {
		// Starts from the stored list. Unreadable input gives an empty list, so the result then
		// holds only the additions.
		List<String> seen = seenList(seenJson);
		for (String id : additions) {
			if (id == null) continue;
			// Removing before adding moves an id that is already stored to the newest end instead
			// of listing it twice.
			seen.remove(id);
			seen.add(id);
		}
		while (seen.size() > max) seen.remove(0);
		return new JSONArray(seen).toString();
	}

	// Missing or unparsable input reads as nothing seen; non-string entries are skipped.
	static List<String> seenList(String json) {
		List<String> seen = new ArrayList<>();
		if (json == null) return seen;
		try {
			// A malformed string makes the constructor throw, and the catch returns the empty
			// list. The instanceof check means getString is only called on real strings.
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				if (array.opt(i) instanceof String) seen.add(array.getString(i));
			}
		} catch (JSONException ignored) {
		}
		return seen;
	}

	// Technical error text (internal component names, exceptions, unreadable text) is replaced
	// by a plain Persian message; other messages are shown as they are.
	private static final String INTERNAL_ERROR = "AmneziaWG|UDPspeeder|libawg|genkey|errno|interrupted|UDP |Exception";

	public static String userMessage(String raw) {
		// (?s) lets the dot match line breaks, so a keyword on any line of a multi-line message
		// still matches. The alternatives are joined as raw regex, so an entry with metacharacters
		// would change what matches. Text rejected by L.readable also gets the generic message.
		if (raw == null || raw.isEmpty() || raw.matches("(?s).*(" + INTERNAL_ERROR + ").*")
				|| !L.readable(raw)) {
			return L.t("اتصال برقرار نشد؛ چند لحظه بعد دوباره امتحان کن یا سرور دیگری را انتخاب کن");
		}
		return raw;
	}

	public static final String SWITCH_FAILED = "به انتخاب تازه وصل نشد و اتصال الان قطع است (به انتخاب قبلی برنگشت).";

	// Message for a failed server switch, with the detail appended when there is one.
	public static String switchFailed(String detail) {
		// A null or empty detail gives the bare message; otherwise the detail follows after one
		// space.
		return detail == null || detail.isEmpty() ? L.t(SWITCH_FAILED) : L.t(SWITCH_FAILED) + " " + detail;
	}

	/**
	 * Any value other than the four known tiers, including null and "other", gets the generic
	 * label.
	 */
	public static String tierName(String tier) {
		if ("diamond".equals(tier)) return L.t("الماس");
		if ("gold".equals(tier)) return L.t("طلایی");
		if ("silver".equals(tier)) return L.t("نقره‌ای");
		if ("bronze".equals(tier)) return L.t("برنز");
		return L.t("ویژه");
	}

	/**
	 * matches needs the whole string to fit, so only 1 to 64 ASCII letters, digits and hyphens
	 * pass. Devices, gates, ticket images and location members are all checked with this rule.
	 */
	public static boolean safeId(String value) {
		return value != null && value.matches("[A-Za-z0-9-]{1,64}");
	}

	// Message for a failed ticket request: a server message wins unless it is a generic error.
	public static String ticketError(String code, String fallback) {
		// A non-empty server message is shown as is, unless it starts with the localized error
		// prefix, which marks a generic status text. Only then do the known codes pick a specific
		// message.
		if (fallback != null && !fallback.isEmpty() && !fallback.startsWith(L.t("خطا ("))) return fallback;
		if ("subscription_required".equals(code)) return L.t("ثبت گزارش مشکل مخصوص کاربرانی است که اشتراک خریده‌اند");
		if ("too_many_open".equals(code)) return L.t("حداکثر ۵ گزارش باز می‌توانی داشته باشی");
		if ("rate_limited".equals(code)) return L.t("کمی صبر کن و دوباره بفرست");
		if ("not_found".equals(code)) return L.t("این گزارش پیدا نشد");
		if ("invalid_input".equals(code)) return L.t("عکس یا متن پذیرفته نشد؛ دوباره امتحان کن");
		// An unknown code keeps the generic fallback when there is one, or else uses a fixed
		// default.
		return fallback == null || fallback.isEmpty() ? L.t("انجام نشد") : fallback;
	}

	/**
	 * Absent keys, JSON null, empty strings and the literal text "null" all come back as null, so
	 * callers only test for null. optString turns non-string values such as numbers into their
	 * text.
	 */
	static String str(JSONObject object, String key) {
		if (object == null || !object.has(key) || object.isNull(key)) return null;
		String value = object.optString(key, null);
		return value == null || value.isEmpty() || value.equals("null") ? null : value;
	}

	/**
	 * Parts are compared as numbers and a missing part counts as 0. So "1.2" equals "1.2.0", and
	 * "1.10" is newer than "1.9" because 10 > 9.
	 */
	public static int compareVersions(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int x = i < left.length ? num(left[i]) : 0;
			int y = i < right.length ? num(right[i]) : 0;
			if (x != y) return x < y ? -1 : 1;
		}
		return 0;
	}

	private static int num(String part) {
		try {
			// Everything from the first non-digit onward is cut off, so "3-beta" reads as 3. A
			// part with no leading digit, or one too large for an int, throws and reads as 0.
			return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
		} catch (NumberFormatException ignored) {
			return 0;
		}
	}

	/**
	 * Null and unknown values collapse to "other", so callers only ever see the four tiers or
	 * "other".
	 */
	static String tier(String value) {
		return "bronze".equals(value) || "silver".equals(value) || "gold".equals(value) || "diamond".equals(value)
				? value : "other";
	}

	public static boolean diamond(String tier) {
		return "diamond".equals(tier);
	}

	// Only https URLs (or http when allowed), without spaces and at most 2000 characters.
	public static boolean safeMediaUrl(String value, boolean allowFixture) {
		if (value == null) return false;
		// Lowercasing makes the scheme check case-insensitive. Only the space character is
		// rejected here, so tabs and other whitespace are not tested.
		String trimmed = value.trim().toLowerCase(Locale.ROOT);
		if (trimmed.length() > 2000 || trimmed.indexOf(' ') >= 0) return false;
		return (trimmed.startsWith("https://") && trimmed.length() > 8)
				|| (allowFixture && trimmed.startsWith("http://") && trimmed.length() > 7);
	}

	/**
	 * Access rules for one location: the lowest tier that may use it, the badge shown with it,
	 * whether it is locked, and the note shown when it is.
	 */
	public static final class Access {
		public static final String ALL = "همه‌ی اشتراک‌ها";

		public static final String LOCKED_CODE = "location_locked";

		public static final String DEFAULT_NOTE = "این لوکیشن ویژه‌ی اشتراک بالاتری است. برای استفاده از آن، اشتراکت را ارتقا بده.";
		public static final String LOCKED_LINE = "قفل است؛ با ارتقای اشتراک باز می‌شود";
		public static final String PLANS = "اشتراک‌ها";
		public static final String CLOSE = "بستن";
		public static final String SKIPPED = "این لوکیشن برای اشتراک تو باز نیست؛ لوکیشن دیگری امتحان می‌شود";

		public final String minTier;
		public final String badge;
		public final boolean locked;
		public final String lockedNote;

		/**
		 * Normalizes on construction. An empty badge becomes the tier default. The note is always
		 * null when unlocked. An empty note, or one starting with the error prefix, becomes
		 * DEFAULT_NOTE.
		 */
		Access(String minTier, String badge, boolean locked, String lockedNote) {
			this.minTier = minTier;
			String trimmedBadge = badge == null ? "" : badge.trim();
			this.badge = trimmedBadge.isEmpty() ? defaultBadge(minTier) : trimmedBadge;
			this.locked = locked;
			String trimmedNote = lockedNote == null ? "" : lockedNote.trim();
			this.lockedNote = !locked ? null
					: (trimmedNote.isEmpty() || trimmedNote.startsWith("خطا (")) ? DEFAULT_NOTE : trimmedNote;
		}

		/**
		 * Anything other than a JSONObject gives null, which callers read as no access data.
		 */
		static Access parse(Object value) {
			if (!(value instanceof JSONObject)) return null;
			JSONObject object = (JSONObject) value;
			String rawTier = str(object, "minTier");
			// A missing or unknown tier becomes null, which defaultBadge shows as open to all
			// subscriptions.
			String tier = rawTier == null || "other".equals(tier(rawTier)) ? null : tier(rawTier);
			return new Access(tier, str(object, "badge"),
					Boolean.TRUE.equals(object.opt("locked")), str(object, "lockedNote"));
		}

		/**
		 * Null means every subscription qualifies, diamond has its own wording, and any other tier
		 * reads as that tier and above.
		 */
		static String defaultBadge(String minTier) {
			if (minTier == null) return L.t("همه‌ی اشتراک‌ها");
			if ("diamond".equals(minTier)) return L.t("ویژه‌ی الماس");
			return L.f("{0} به بالا", tierName(minTier));
		}

		/**
		 * A refusal needs both the 403 status and the locked code; a 403 with any other code is
		 * not treated as a locked location.
		 */
		public static boolean refusal(int status, String code) {
			return status == 403 && LOCKED_CODE.equals(code);
		}

		public static final long SKIP_WINDOW_MS = 2 * 60 * 1000;

		public static final int MAX_SKIPS = 3;

		// Whether auto may pass over a refused location: only within SKIP_WINDOW_MS and fewer
		// than MAX_SKIPS times.
		public static boolean skipOnAuto(boolean sessionLive, long onlineMs, int skipped) {
			// For example, 60000 ms online with 2 skips allows another skip. A third skip, 120000
			// ms online, or a negative time refuses it.
			return sessionLive && onlineMs >= 0 && onlineMs < SKIP_WINDOW_MS && skipped < MAX_SKIPS;
		}
	}

	public static final class Announcement {
		/**
		 * The largest number of announcements kept from one response.
		 */
		public static final int MAX = 20;

		/**
		 * How many seen announcement ids are stored before the oldest are dropped.
		 */
		public static final int SEEN_MAX = 100;
		static final String DEFAULT_BUTTON = "مشاهده";
		public String id;
		public String kind = "info";
		public String title;
		public String body = "";
		public boolean pinned;
		public String createdAt;
		public String buttonLabel;
		public String buttonUrl;

		public static String path(String version) {
			String safe;
			try {
				// A null version is sent as an empty parameter. Java always supports UTF-8, so the
				// catch only satisfies the checked exception.
				safe = URLEncoder.encode(version == null ? "" : version, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				safe = "";
			}
			return "/api/v1/announcements?platform=android&version=" + safe;
		}

		public static List<Announcement> parseList(JSONObject root) {
			List<Announcement> out = new ArrayList<>();
			if (root == null) return out;
			JSONArray array = root.optJSONArray("announcements");
			if (array == null) return out;
			Set<String> seen = new HashSet<>();
			// Only rows that are kept count toward MAX, so invalid rows do not use up slots. A
			// repeated id keeps the first row and skips the later ones.
			for (int i = 0; i < array.length() && out.size() < MAX; i++) {
				Announcement announcement = parse(array.optJSONObject(i));
				if (announcement != null && seen.add(announcement.id)) out.add(announcement);
			}
			return out;
		}

		/**
		 * A row needs both an id and a title, even after trimming. The id may be at most 100
		 * characters, an unknown kind becomes "info", and Windows line breaks in the body become
		 * plain newlines.
		 */
		static Announcement parse(JSONObject object) {
			if (object == null) return null;
			String rawId = str(object, "id");
			String rawTitle = str(object, "title");
			if (rawId == null || rawTitle == null) return null;
			Announcement a = new Announcement();
			a.id = rawId.trim();
			a.title = rawTitle.trim();
			if (a.id.isEmpty() || a.id.length() > 100 || a.title.isEmpty()) return null;
			String kind = object.optString("kind", "");
			a.kind = "update".equals(kind) || "warning".equals(kind) || "outage".equals(kind) ? kind : "info";
			String rawBody = str(object, "body");
			a.body = rawBody == null ? "" : rawBody.replace("\r\n", "\n").trim();
			a.pinned = object.optBoolean("pinned", false);
			a.createdAt = str(object, "createdAt");
			// A button is attached only when its URL passes buttonUrlOk. A missing or blank label
			// falls back to the default label, and a bad URL leaves both button fields null.
			JSONObject button = object.optJSONObject("button");
			String url = button == null ? null : str(button, "url");
			if (url != null && buttonUrlOk(url.trim())) {
				a.buttonUrl = url.trim();
				String label = str(button, "label");
				a.buttonLabel = label == null || label.trim().isEmpty()
						? L.t(DEFAULT_BUTTON) : label.trim();
			}
			return a;
		}

		/**
		 * Any whitespace character rejects the URL, and the scheme test ignores case. The caller
		 * stores the trimmed URL with its original case.
		 */
		static boolean buttonUrlOk(String url) {
			if (url == null || url.length() > 2000) return false;
			for (int i = 0; i < url.length(); i++) if (Character.isWhitespace(url.charAt(i))) return false;
			String lower = url.toLowerCase(Locale.ROOT);
			return (lower.startsWith("https://") && lower.length() > 8)
					|| (lower.startsWith("http://") && lower.length() > 7);
		}

		public static int unseenCount(List<Announcement> announcements, Collection<String> seen) {
			int count = 0;
			if (announcements == null) return count;
			// Counts announcements whose id is not in the seen collection; the seen collection
			// must not be null.
			for (Announcement a : announcements) if (!seen.contains(a.id)) count++;
			return count;
		}

		public static List<Announcement> unseenNewestFirst(List<Announcement> announcements, Collection<String> seen) {
			List<Announcement> unseen = new ArrayList<>();
			if (announcements != null) for (Announcement a : announcements) { if (!seen.contains(a.id)) unseen.add(a); }
			// Sorts by parsed createdAt in descending order. Collections.sort is stable, so
			// entries whose dates parse to the same value keep the order in which they were
			// received.
			Collections.sort(unseen, (x, y) -> Long.compare(Fmt.parseIso(y.createdAt), Fmt.parseIso(x.createdAt)));
			return unseen;
		}

		public static String addSeen(String seenJson, Collection<String> ids) {
			// The shared helper capped at SEEN_MAX, so at most the 100 newest ids are stored.
			return Models.addSeen(seenJson, ids, SEEN_MAX);
		}
	}

	public static final class Devices {
		public int maxDevices;
		public final List<Device> list = new ArrayList<>();

		public static Devices parse(JSONObject root) {
			Devices d = new Devices();
			if (root == null) return d;
			// maxDevices is clamped to 0..99. A missing value reads as 0.
			d.maxDevices = Math.max(0, Math.min(99, root.optInt("maxDevices", 0)));
			JSONArray array = root.optJSONArray("devices");
			if (array == null) return d;
			Set<String> seen = new HashSet<>();
			// At most 20 devices are kept. Rows that fail Device.parse are skipped without using a
			// slot, and a repeated id keeps the first row.
			for (int i = 0; i < array.length() && d.list.size() < 20; i++) {
				Device device = Device.parse(array.optJSONObject(i));
				if (device != null && seen.add(device.id)) d.list.add(device);
			}
			return d;
		}

		/**
		 * Both passes keep list order, so the current device or devices come first and the rest
		 * follow in their original order.
		 */
		public List<Device> currentFirst() {
			List<Device> ordered = new ArrayList<>();
			for (Device d : list) if (d.current) ordered.add(d);
			for (Device d : list) if (!d.current) ordered.add(d);
			return ordered;
		}
	}

	public static final class Device {
		static final String DEFAULT_NAME = "دستگاه بی‌نام";
		public String id;
		public String name;
		public String platform = "other";
		public String appVersion;
		public String createdAt;
		public String lastSeenAt;
		public boolean current;

		public String platformName() {
			return L.t("android".equals(platform) ? "اندروید"
					: "windows".equals(platform) ? "ویندوز" : "دستگاه");
		}

		/**
		 * Devices without a valid id are dropped. Because safeId rejects null, a null object
		 * returns before any other field is read.
		 */
		static Device parse(JSONObject object) {
			String id = object == null ? null : str(object, "id");
			if (!safeId(id)) return null;
			Device d = new Device();
			d.id = id;
			String rawName = str(object, "name");
			// Control characters 0x00-0x1f and 0x7f become spaces, then runs of whitespace shrink
			// to one space. This keeps the name on one line.
			String safe = rawName == null ? "" : rawName.replaceAll("[\\x00-\\x1f\\x7f]", " ").replaceAll("\\s+", " ").trim();
			// The cut counts code points, so a 70-emoji name keeps 60 whole emoji instead of
			// splitting a surrogate pair.
			if (safe.codePointCount(0, safe.length()) > 60) {
				safe = safe.substring(0, safe.offsetByCodePoints(0, 60)).trim();
			}
			d.name = safe.isEmpty() ? L.t(DEFAULT_NAME) : safe;
			String platform = str(object, "platform");
			d.platform = "android".equals(platform) || "windows".equals(platform) ? platform : "other";
			d.appVersion = str(object, "appVersion");
			d.createdAt = str(object, "createdAt");
			d.lastSeenAt = str(object, "lastSeenAt");
			d.current = object.optBoolean("current", false);
			return d;
		}
	}

	public static final class Referral {
		public String code;
		public String url;
		public int percent;
		public int invited;
		public int discounts;

		public String text() {
			return L.f(
					"کد یا لینک دعوتت را برای دوستانت بفرست. هر دوستی که با آن ثبت‌نام کند و اولین اشتراکش را بخرد، خرید بعدی‌ات {0}٪ تخفیف می‌گیرد.",
					Fmt.fa(percent));
		}

		static Referral parse(JSONObject object) {
			if (object == null) return null;
			Referral referral = new Referral();
			referral.code = object.optString("code", "");
			referral.url = object.optString("url", "");
			if (referral.code.isEmpty() || referral.code.length() > 40
					|| !(referral.url.startsWith("https://") || referral.url.startsWith("http://")))
				return null;
			referral.percent = Math.max(0, Math.min(100, object.optInt("percent", 0)));
			referral.invited = Math.max(0, object.optInt("invited", 0));
			referral.discounts = Math.max(0, object.optInt("discounts", 0));
			return referral;
		}
	}

	public static final class Notice {
		static final String NAME_WARNING_KIND = "name_warning";
		public String id;
		public String kind;
		public String title;
		public String message;

		public boolean outage() {
			return "outage".equals(kind);
		}

		/**
		 * Name-warning and package kinds never become a Notice. A notice needs a non-empty id of
		 * at most 100 characters, a kind of at most 40, a title and a message, or it returns null.
		 */
		static Notice parse(JSONObject object) {
			if (object == null || NAME_WARNING_KIND.equals(object.optString("kind"))
					|| "package".equals(object.optString("kind"))) return null;
			Notice notice = new Notice();
			notice.id = object.optString("id", "");
			notice.kind = object.optString("kind", "");
			notice.title = object.optString("title", "").trim();
			notice.message = object.optString("message", "").trim();
			if (notice.id.isEmpty() || notice.id.length() > 100 || notice.kind.isEmpty() || notice.kind.length() > 40
					|| notice.title.isEmpty() || notice.message.isEmpty()) return null;
			return notice;
		}

		public static String addSeen(String seenJson, String id) {
			// Only the 20 most recently seen notice ids are kept.
			return Models.addSeen(seenJson, Collections.singletonList(id), 20);
		}

		public static boolean seen(String seenJson, String id) {
			return seenList(seenJson).contains(id);
		}
	}

	public static final class Latest {
		public String version;
		public String url;
		public String sha256;

		/**
		 * An android entry with an empty or missing version returns null. url and sha256 may still
		 * be empty on a Latest that is returned.
		 */
		public static Latest parse(JSONObject root) {
			JSONObject android = root.optJSONObject("android");
			if (android == null) return null;
			Latest latest = new Latest();
			latest.version = android.optString("version", "");
			latest.url = android.optString("url", "");
			latest.sha256 = android.optString("sha256", "");
			return latest.version.isEmpty() ? null : latest;
		}
	}

	public static final class Gate {
		public static final String PREFIX = "gate:";
		static final String DEFAULT_NAME = "سرور";
		public static final int MAX = 20;

		public static final String KIND_GATE = "gate";

		public static final String KIND_DOWNLOAD = "download";

		public static final String DOWNLOAD_PREFIX = "download:";

		public String id;
		public String name;
		public String protocol;
		public String host;
		public int port;
		public String outbound;
		public String countryCode = "";
		public String kind = KIND_GATE;
		/**
		 * Starts at -1. The field is volatile, so a value written by one thread is visible to
		 * readers on another.
		 */
		public volatile int latency = -1;

		public boolean download() {
			return KIND_DOWNLOAD.equals(kind);
		}

		/**
		 * The prefix depends on kind, so a gate and a download with the same id get different
		 * selections, and parseList keeps both.
		 */
		public String selection() {
			return (download() ? DOWNLOAD_PREFIX : PREFIX) + id;
		}

		public static boolean isSelection(String value) {
			return value != null && (value.startsWith(PREFIX) || value.startsWith(DOWNLOAD_PREFIX));
		}

		public static boolean isDownloadSelection(String value) {
			return value != null && value.startsWith(DOWNLOAD_PREFIX);
		}

		public static String idOf(String value) {
			if (!isSelection(value)) return null;
			// The download check decides which prefix to strip. The rest must pass safeId, so
			// "gate:" with nothing after it gives null.
			String id = value.substring(isDownloadSelection(value) ? DOWNLOAD_PREFIX.length() : PREFIX.length());
			return safeId(id) ? id : null;
		}

		public static Gate find(List<Gate> gates, String selection) {
			if (idOf(selection) == null || gates == null) return null;
			// Compares the full selection string, so the kind must match as well as the id.
			for (Gate gate : gates) if (gate.selection().equals(selection)) return gate;
			return null;
		}

		public static List<Gate> parseList(JSONObject root) {
			List<Gate> out = new ArrayList<>();
			// "enabled": false empties the list. A missing flag counts as enabled.
			if (root == null || !root.optBoolean("enabled", true)) return out;
			JSONArray array = root.optJSONArray("gates");
			if (array == null) return out;
			Set<String> seen = new HashSet<>();
			// At most MAX gates are kept, counting only rows that parse. Duplicates are found by
			// selection, not by raw id.
			for (int i = 0; i < array.length() && out.size() < MAX; i++) {
				Gate gate = parse(array.optJSONObject(i));
				if (gate != null && seen.add(gate.selection())) out.add(gate);
			}
			return out;
		}

		// Absent, empty or "gate" means gate and "download" means download; any other kind
		// rejects the row.
		static String kindOf(JSONObject object) {
			if (!object.has("kind") || object.isNull("kind")) return KIND_GATE;
			Object raw = object.opt("kind");
			// A kind that is present but not a string, such as a number, rejects the row instead
			// of defaulting to gate.
			if (!(raw instanceof String)) return null;
			String value = ((String) raw).trim();
			if (value.isEmpty() || value.equalsIgnoreCase(KIND_GATE)) return KIND_GATE;
			if (value.equalsIgnoreCase(KIND_DOWNLOAD)) return KIND_DOWNLOAD;
			return null;
		}

		static Gate parse(JSONObject object) {
			String kind = object == null ? null : kindOf(object);
			if (kind == null) return null;
			String id = str(object, "id");
			JSONObject outbound = object == null ? null : object.optJSONObject("outbound");
			if (!safeId(id) || outbound == null) return null;
			String type = outbound.optString("type", "");
			// Only the exact lowercase outbound types vless and vmess are accepted.
			if (!type.equals("vless") && !type.equals("vmess")) return null;
			String server = str(outbound, "server");
			// The server must be non-empty, at most 253 characters, and have no space once
			// trimmed.
			if (server == null || server.trim().isEmpty() || server.length() > 253
					|| server.trim().indexOf(' ') >= 0) return null;
			int serverPort = port(outbound.opt("server_port"));
			if (serverPort <= 0) return null;
			Gate gate = new Gate();
			gate.id = id;
			gate.kind = kind;
			String protocol = str(object, "protocol");
			// A top-level protocol is used only when it is vless or vmess; otherwise the outbound
			// type stands in.
			gate.protocol = "vless".equals(protocol) || "vmess".equals(protocol) ? protocol : type;
			String rawName = str(object, "name");
			String safeName = rawName == null ? "" : rawName.trim().replaceAll("\\s+", " ");
			// The name is cut to 60 code points after its whitespace is collapsed. An empty name
			// falls back to a literal for downloads and a localized default for gates.
			if (safeName.codePointCount(0, safeName.length()) > 60)
				safeName = safeName.substring(0, safeName.offsetByCodePoints(0, 60));
			gate.name = safeName.isEmpty() ? (gate.download() ? "download" : L.t(DEFAULT_NAME)) : safeName;
			gate.countryCode = Countries.normalize(str(object, "countryCode"));
			String host = str(object, "host");
			// An empty host falls back to the outbound server, and an invalid top-level port falls
			// back to server_port. So host and port always have values.
			gate.host = host == null || host.trim().isEmpty() ? server.trim() : host.trim();
			int originPort = port(object.opt("port"));
			gate.port = originPort > 0 ? originPort : serverPort;
			try {
				// Re-parsing the text makes a separate copy, so removing "tag" leaves the caller's
				// object unchanged. A failure here drops the gate.
				JSONObject copy = new JSONObject(outbound.toString());
				copy.remove("tag");
				gate.outbound = copy.toString();
			} catch (JSONException e) {
				return null;
			}
			return gate;
		}

		/**
		 * Only JSON numbers with a whole value from 1 to 65535 pass. 443 and 443.0 give 443, while
		 * 443.5, 0 and the string "443" give 0, which callers treat as invalid.
		 */
		private static int port(Object value) {
			if (!(value instanceof Number)) return 0;
			double number = ((Number) value).doubleValue();
			return number >= 1 && number <= 65535 && number == Math.rint(number) ? (int) number : 0;
		}
	}

	public static final class Account {
		public String firstName = "";
		public String lastName = "";
		public String identifier = "";
		public String status = "none";
		public long totalBytes;
		public long usedBytes;
		public long remainingBytes;
		public boolean unlimited;
		public boolean unlimitedTraffic;
		public String periodStartsAt;
		public String expiresAt;
		public String deviceName = "";
		public String dashboardUrl;
		public String registerUrl;
		public String forgotUrl;
		public Subscription subscription = new Subscription();
		public Notice notice;
		public Referral referral;
		public Traffic download;
		NameWarning nameWarning;
		PackageAlert packageAlert;
		String email;
		boolean emailSupported;

		/**
		 * The user and traffic objects are required, and getJSONObject throws when either is
		 * missing. Every other section is optional and is parsed by its own type.
		 */
		public static Account parse(JSONObject o) throws JSONException {
			Account account = new Account();
			JSONObject user = o.getJSONObject("user");
			account.firstName = user.optString("firstName", "");
			account.lastName = user.optString("lastName", "");
			account.identifier = user.optString("identifier", "");
			JSONObject traffic = o.getJSONObject("traffic");
			account.totalBytes = traffic.optLong("totalBytes", 0);
			account.usedBytes = traffic.optLong("usedBytes", 0);
			// remainingBytes defaults to total minus used, floored at 0. An explicit value from
			// the response is kept as it is.
			account.remainingBytes = traffic.optLong("remainingBytes",
					Math.max(0, account.totalBytes - account.usedBytes));
			account.unlimited = traffic.optBoolean("unlimited", false);
			account.unlimitedTraffic = unlimitedTraffic(traffic, account.totalBytes);
			account.periodStartsAt = str(traffic, "periodStartsAt");
			// A JSON null expiry becomes null here instead of the text "null".
			account.expiresAt = traffic.isNull("expiresAt") ? null : traffic.optString("expiresAt", null);
			String status = traffic.optString("status", "none");
			account.status = status.equals("active") || status.equals("exhausted") || status.equals("expired")
					? status : "none";
			JSONObject device = o.optJSONObject("device");
			if (device != null) account.deviceName = device.optString("name", "");
			JSONObject links = o.optJSONObject("links");
			if (links != null) {
				account.dashboardUrl = links.optString("dashboard", null);
				account.registerUrl = links.optString("register", null);
				account.forgotUrl = links.optString("forgot", null);
			}
			JSONObject subscription = o.optJSONObject("subscription");
			if (subscription != null) account.subscription = Subscription.parse(subscription);
			account.notice = Notice.parse(o.optJSONObject("notice"));
			account.referral = Referral.parse(o.optJSONObject("referral"));
			account.download = Traffic.parse(o.optJSONObject("download"));
			account.nameWarning = NameWarning.parse(o.optJSONObject("nameWarning"));
			account.packageAlert = PackageAlert.parse(o.optJSONObject("packageAlert"));
			// emailSupported depends only on the key being present. So an "email": null response
			// is supported but still gives a null email.
			account.emailSupported = o.has("email");
			account.email = str(o, "email");
			return account;
		}

		public String fullName() {
			return (firstName + " " + lastName).trim();
		}

		public double usedFraction() {
			// Without a total, an active account shows an empty bar and any other status shows a
			// full one. For example, 3 GB used of 4 GB gives 0.75, and overuse is clamped to 1.
			if (totalBytes <= 0) return status.equals("active") ? 0 : 1;
			return Math.max(0, Math.min(1, usedBytes / (double) totalBytes));
		}

		public boolean noTrafficLimit() {
			return unlimited || unlimitedTraffic;
		}

		public String activeLine(long nowMillis, TimeZone zone) {
			return packageLine(unlimited, unlimitedTraffic, remainingBytes, expiresAt, nowMillis, zone);
		}

		public double periodFraction(long nowMillis) {
			return Models.periodFraction(unlimited, unlimitedTraffic, periodStartsAt, expiresAt, nowMillis);
		}

		public String periodLine(long nowMillis) {
			return Models.periodLine(periodStartsAt, expiresAt, nowMillis);
		}
	}

	public static final class Lock {
		public static final String TITLE = "اشتراک لازم است";

		public static final String TEXT = "برای استفاده از این لوکیشن باید اشتراک بازی بخری.";

		public static final String BUY = "خرید اشتراک";

		public static final String CLOSE = "بستن";

		private Lock() {
		}

		/**
		 * A null account counts as not locked. Any status other than "active", including "none",
		 * locks it.
		 */
		public static boolean locked(Account account) {
			return account != null && !"active".equals(account.status);
		}

		public static boolean locked(Account account, String selection) {
			// Download selections are never locked.
			return locked(account) && !Gate.isDownloadSelection(selection);
		}

		/**
		 * Matches status codes from a response, which are separate from the values that
		 * Account.status can hold.
		 */
		public static boolean noPackage(String status) {
			return "traffic_exhausted".equals(status) || "traffic_expired".equals(status)
					|| "no_traffic".equals(status);
		}
	}

	public static final class Plans {
		public final List<Plan> plans = new ArrayList<>();
		public boolean purchaseEnabled;
		public String termsUrl;
		public int vatPercent;

		/**
		 * Each plan row must be an object with an id, or the whole parse throws. The remaining
		 * plan fields fall back to defaults.
		 */
		public static Plans parse(JSONObject root) throws JSONException {
			Plans out = new Plans();
			out.purchaseEnabled = root.optBoolean("purchaseEnabled", false);
			out.termsUrl = str(root, "termsUrl");
			out.vatPercent = Math.max(0, Math.min(100, root.optInt("vatPercent", 0)));
			JSONArray array = root.optJSONArray("plans");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					Plan plan = new Plan();
					plan.id = o.getString("id");
					plan.slug = o.optString("slug", "");
					plan.name = o.optString("name", "");
					plan.tier = tier(str(o, "tier"));
					plan.priceToman = Math.max(0, o.optLong("priceToman", 0));
					plan.trafficBytes = Math.max(0, o.optLong("trafficBytes", 0));
					// A plan at or above the unlimited sentinel counts as unlimited.
					plan.unlimited = o.optBoolean("unlimited", false) || plan.trafficBytes >= UNLIMITED_BYTES;
					plan.days = Math.max(0, o.optInt("days", 0));
					plan.description = str(o, "description") == null ? "" : str(o, "description");
					plan.imageUrl = str(o, "imageUrl");
					plan.color = str(o, "color");
					// The discount is clamped to 0..90 before it is used in the fallback price.
					plan.discountPercent = Math.max(0, Math.min(90, o.optInt("discountPercent", 0)));
					long finalToman = o.optLong("finalPriceToman", -1);
					if (finalToman < 0)
						finalToman = Math.round(plan.priceToman * (100 - plan.discountPercent) / 100.0);
					// A discount here must never read as an increase, so keep the final price inside [0, price].
					plan.finalPriceToman = Math.max(0, Math.min(plan.priceToman, finalToman));
					plan.discountEndsAt = str(o, "discountEndsAt");
					plan.scope = scopeOf(o);
					out.plans.add(plan);
				}
			}
			return out;
		}

		// A plan is a download plan when any of these fields says "download"; otherwise it is a game plan.
		static String scopeOf(JSONObject object) {
			for (String field : new String[] { "scope", "kind", "tier" }) {
				if (Plan.DOWNLOAD.equals(str(object, field))) return Plan.DOWNLOAD;
			}
			return Plan.GAME;
		}

		// Only the game plans, in catalogue order.
		public List<Plan> gamePlans() {
			List<Plan> game = new ArrayList<>();
			for (Plan plan : plans) if (!plan.download()) game.add(plan);
			return game;
		}

		// A caption under the plan list when prices exclude VAT, or null when there is none.
		public String vatNote() {
			// A zero or missing VAT gives no caption at all.
			if (vatPercent <= 0) return null;
			return L.f("قیمت‌ها بدون مالیات بر ارزش افزوده است؛ {0}٪ مالیات موقع پرداخت اضافه می‌شود.",
					Fmt.fa(vatPercent));
		}
	}

	public static final class Plan {
		public static final String GAME = "game";
		public static final String DOWNLOAD = "download";
		public static final String WITH_DOWNLOAD = "دانلود سریع آپدیت‌ها";
		public String id;
		public String slug;
		public String name;
		public String tier;
		public long priceToman;
		public long trafficBytes;
		public boolean unlimited;
		public int days;
		public String description;
		public String imageUrl;
		public String color;
		public int discountPercent;
		public long finalPriceToman;
		public String discountEndsAt;
		public String scope = GAME;

		public boolean onSale(long nowMillis) {
			// A sale needs a positive discount, a positive price, and a final price below the
			// price.
			if (discountPercent <= 0 || priceToman <= 0 || finalPriceToman >= priceToman) return false;
			long ends = Fmt.parseIso(discountEndsAt);
			// A missing end date or a negative parse result means the sale has no end. Otherwise
			// the sale lasts until the end time.
			return discountEndsAt == null || ends < 0 || ends > nowMillis;
		}

		public boolean download() {
			return DOWNLOAD.equals(scope);
		}

		// Traffic and duration of the plan on one line.
		public String facts() {
			return L.f("{0} · {1} روز",
					unlimited ? L.t("حجم نامحدود")
							: L.f("حجم {0}", Fmt.bytes(trafficBytes)),
					Fmt.fa(days));
		}

		public String saleBadge() {
			return L.f("{0}٪ تخفیف", Fmt.fa(discountPercent));
		}

		public String saleEnds(TimeZone zone) {
			long ends = Fmt.parseIso(discountEndsAt);
			// Returns null unless the end date parses to a positive time.
			return ends <= 0 ? null : L.f("تخفیف تا {0}", Fmt.jalaliDateTime(ends, zone));
		}

		// Where this plan's purchase lives on the site: the dashboard, preselected.
		public String buyPath() {
			// An empty slug leads to the plain dashboard. Otherwise the slug is URL-encoded; Java
			// always supports UTF-8, so the catch is never reached.
			if (slug == null || slug.isEmpty()) return "/dashboard";
			try {
				return "/dashboard?plan=" + URLEncoder.encode(slug, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return "/dashboard";
			}
		}
	}

	public static final class Ticket {
		public String id;
		public String subject;
		public String status;
		public String createdAt;
		public String lastMessageAt;

		/**
		 * The id is required and getString throws without it. Unknown statuses become "open".
		 */
		static Ticket parse(JSONObject o) throws JSONException {
			Ticket t = new Ticket();
			t.id = o.getString("id");
			t.subject = o.optString("subject", "");
			String status = o.optString("status", "open");
			t.status = status.equals("answered") || status.equals("closed") ? status : "open";
			t.createdAt = str(o, "createdAt");
			t.lastMessageAt = str(o, "lastMessageAt");
			// A ticket with no messages uses its creation time, so lastMessageAt is set whenever
			// createdAt is.
			if (t.lastMessageAt == null) t.lastMessageAt = t.createdAt;
			return t;
		}

		public String statusText() {
			return L.t(status.equals("answered") ? "پاسخ داده شد"
					: status.equals("closed") ? "بسته" : "باز");
		}
	}

	public static final class TicketImage {
		public String id;
		public String type;
		public int width;
		public int height;
		public long size;

		/**
		 * A null object gives a null id, and safeId then returns null before any other field is
		 * read. Any type other than PNG is recorded as JPEG, and negative numbers become 0.
		 */
		static TicketImage parse(JSONObject o) {
			String id = str(o, "id");
			if (!safeId(id)) return null;
			TicketImage image = new TicketImage();
			image.id = id;
			String type = o.optString("type");
			image.type = "image/png".equals(type) ? type : "image/jpeg";
			image.width = Math.max(0, o.optInt("width", 0));
			image.height = Math.max(0, o.optInt("height", 0));
			image.size = Math.max(0, o.optLong("size", 0));
			return image;
		}
	}

	public static final class TicketMessage {
		public String id;
		public String author; // "user" or "admin"
		public String body;
		public String createdAt;
		public final List<TicketImage> images = new ArrayList<>();

		static TicketMessage parse(JSONObject o) throws JSONException {
			TicketMessage m = new TicketMessage();
			m.id = o.optString("id", "");
			// Any author other than "admin" counts as the user, so fromAdmin never sees an
			// unexpected value.
			m.author = "admin".equals(o.optString("author")) ? "admin" : "user";
			String body = str(o, "body");
			m.body = body == null ? "" : body;
			m.createdAt = str(o, "createdAt");
			// At most 10 images; ones that fail validation are dropped.
			JSONArray array = o.optJSONArray("images");
			if (array != null) for (int i = 0; i < array.length() && m.images.size() < 10; i++) {
				TicketImage image = TicketImage.parse(array.optJSONObject(i));
				if (image != null) m.images.add(image);
			}
			return m;
		}

		public boolean fromAdmin() {
			return author.equals("admin");
		}
	}

	public static final class TicketThread {
		public Ticket ticket;
		public final List<TicketMessage> messages = new ArrayList<>();

		/**
		 * The ticket object is required. Every message row must be an object, or the whole thread
		 * fails.
		 */
		public static TicketThread parse(JSONObject root) throws JSONException {
			TicketThread out = new TicketThread();
			out.ticket = Ticket.parse(root.getJSONObject("ticket"));
			JSONArray array = root.optJSONArray("messages");
			if (array != null) for (int i = 0; i < array.length(); i++) out.messages.add(TicketMessage.parse(array.getJSONObject(i)));
			return out;
		}
	}

	public static final class TicketList {
		public boolean canCreate;
		public final List<Ticket> tickets = new ArrayList<>();

		/**
		 * Every ticket row must be an object with an id, or the whole list fails. canCreate
		 * defaults to false.
		 */
		public static TicketList parse(JSONObject root) throws JSONException {
			TicketList out = new TicketList();
			out.canCreate = root.optBoolean("canCreate", false);
			JSONArray array = root.optJSONArray("tickets");
			if (array != null) for (int i = 0; i < array.length(); i++) out.tickets.add(Ticket.parse(array.getJSONObject(i)));
			return out;
		}
	}

	public static final class Subscription {
		public boolean subscriber;
		public boolean active;
		public String planId;
		public String planName;
		public String planTier;
		public String expiresAt;

		/**
		 * Without a plan object, the plan fields stay null. The plan tier is normalized with
		 * tier().
		 */
		static Subscription parse(JSONObject object) {
			Subscription subscription = new Subscription();
			subscription.subscriber = object.optBoolean("subscriber", false);
			subscription.active = object.optBoolean("active", false);
			JSONObject plan = object.optJSONObject("plan");
			if (plan != null) {
				subscription.planId = str(plan, "id");
				subscription.planName = str(plan, "name");
				subscription.planTier = tier(str(plan, "tier"));
			}
			subscription.expiresAt = str(object, "expiresAt");
			return subscription;
		}
	}

	public static final class Traffic {
		public String status = "none";
		public long totalBytes;
		public long usedBytes;
		public long remainingBytes;
		public boolean unlimited;
		public boolean unlimitedTraffic;
		public boolean shared;
		public String periodStartsAt;
		public String expiresAt;
		/**
		 * A missing object gives null, so Account.download is null when the response has no
		 * download section. Unlike Account, every byte count, including an explicit
		 * remainingBytes, is clamped to at least 0.
		 */
		public static Traffic parse(JSONObject object) {
			if (object == null) return null;
			Traffic t = new Traffic();
			t.totalBytes = Math.max(0, object.optLong("totalBytes", 0));
			t.usedBytes = Math.max(0, object.optLong("usedBytes", 0));
			t.remainingBytes = Math.max(0, object.optLong("remainingBytes", Math.max(0, t.totalBytes - t.usedBytes)));
			t.unlimited = object.optBoolean("unlimited", false);
			t.unlimitedTraffic = unlimitedTraffic(object, t.totalBytes);
			t.shared = object.optBoolean("shared", false);
			t.periodStartsAt = str(object, "periodStartsAt");
			t.expiresAt = str(object, "expiresAt");
			String s = object.optString("status", "none");
			t.status = s.equals("active") || s.equals("exhausted") || s.equals("expired") ? s : "none";
			return t;
		}
		public boolean active() { return "active".equals(status); }
		public double usedFraction() {
			if (totalBytes <= 0) return active() ? 0 : 1;
			return Math.max(0, Math.min(1, usedBytes / (double)totalBytes));
		}
		public boolean noTrafficLimit() { return unlimited || unlimitedTraffic; }
		public String activeLine(long nowMillis, TimeZone zone) {
			return packageLine(unlimited, unlimitedTraffic, remainingBytes, expiresAt, nowMillis, zone);
		}
		public double periodFraction(long nowMillis) {
			return Models.periodFraction(unlimited, unlimitedTraffic, periodStartsAt, expiresAt, nowMillis);
		}
		public String periodLine(long nowMillis) {
			return Models.periodLine(periodStartsAt, expiresAt, nowMillis);
		}
	}

	/**
	 * One entry in the server list. It is either a plain server from parseList, or a location
	 * whose id carries the "loc:" prefix and whose members lists its server ids.
	 */
	public static final class Server {
		public static final String LOC = "loc:";
		static final String DEFAULT_LOCATION_NAME = "سرور";
		public String id;
		public String name;
		public String location;
		public String countryCode;
		public String host;
		public boolean online;
		/**
		 * Volatile and replaced as a whole, never changed in place, because Access fields are
		 * final; readers copy it to a local first.
		 */
		public volatile Access access;
		// Set when the location is left out of automatic selection.
		public boolean manual;
		public final List<String> members = new ArrayList<>();
		public volatile int latency = -1;

		public boolean isLocation() {
			return isLocationSelection(id);
		}

		public boolean locked() {
			// Reading the field once keeps the null check and the locked read on the same object,
			// even if lockHere swaps it at the same time.
			Access current = access;
			return current != null && current.locked;
		}

		// Marks this location locked locally, keeping its tier and badge, with the given note.
		public void lockHere(String message) {
			// The tier and badge of the old access are kept, and the message goes through the
			// Access constructor, so an empty message becomes DEFAULT_NOTE.
			Access current = access;
			access = new Access(current == null ? null : current.minTier,
					current == null ? null : current.badge, true, message);
		}

		public static List<Server> searchable(List<Server> all) {
			List<Server> out = new ArrayList<>();
			if (all == null) return out;
			// Candidates for automatic selection must be online locations that are neither locked
			// nor left out with "auto": false.
			for (Server server : all)
				if (server.isLocation() && server.online && !server.locked() && !server.manual)
					out.add(server);
			return out;
		}

		public static Server byId(List<Server> all, String selection) {
			if (all == null || selection == null) return null;
			// The match is exact, so a location must be looked up by its prefixed id.
			for (Server server : all) if (selection.equals(server.id)) return server;
			return null;
		}

		// The selection to keep after a list refresh: auto and known gates stay; otherwise the
		// server or the location holding it, unless locked, else auto.
		public static String afterList(List<Server> previous, List<Gate> gates, String stillSaved) {
			// For example, a saved "s1" that is gone from the list, but is a member of loc:de,
			// becomes "loc:de", or "auto" if that location is locked. Anything that
			// AutoRoute.isAuto accepts, and any gate still listed, is kept.
			if (AutoRoute.isAuto(stillSaved) || Gate.find(gates, stillSaved) != null) return stillSaved;
			Server old = byId(previous, stillSaved);
			if (old == null) old = holding(previous, stillSaved);
			return old == null || old.locked() ? "auto" : old.id;
		}

		public static boolean isLocationSelection(String value) {
			return value != null && value.startsWith(LOC);
		}

		public static String locationIdOf(String value) {
			if (!isLocationSelection(value)) return null;
			String id = value.substring(LOC.length());
			// The same pattern as safeId, applied after the "loc:" prefix is stripped.
			return id.matches("[A-Za-z0-9-]{1,64}") ? id : null;
		}

		public static List<Server> parseAny(JSONObject root) throws JSONException {
			// The presence of a "locations" key picks the location format; otherwise the plain
			// server array is expected.
			return root.has("locations") ? parseLocations(root) : parseList(root);
		}

		public static List<Server> parseLocations(JSONObject root) throws JSONException {
			List<Server> out = new ArrayList<>();
			// A missing "locations" array throws. Rows without a valid id, or with an id already
			// seen, are skipped.
			JSONArray array = root.getJSONArray("locations");
			Set<String> seen = new HashSet<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				String locationId = o == null ? null : str(o, "id");
				if (!safeId(locationId) || !seen.add(locationId)) continue;
				Server location = new Server();
				location.id = LOC + locationId;
				String name = str(o, "name");
				location.countryCode = Countries.normalize(str(o, "countryCode"));
				location.location = "";
				location.host = o.optString("host", "");
				location.online = o.optBoolean("online", true);
				// A missing name uses the localized default. A present name is only trimmed.
				location.name = name == null ? L.t(DEFAULT_LOCATION_NAME) : name.trim();
				location.access = Access.parse(o.opt("access"));
				// "auto": false keeps the location out of automatic selection.
				location.manual = !o.optBoolean("auto", true);
				JSONArray servers = o.optJSONArray("servers");
				// Only member ids that pass safeId are kept. Non-string entries come back as null
				// and fail the check.
				if (servers != null) for (int j = 0; j < servers.length(); j++) {
					String member = servers.optString(j, null);
					if (safeId(member)) location.members.add(member);
				}
				out.add(location);
			}
			return out;
		}

		// The location a server id belongs to, or null.
		public static Server holding(List<Server> all, String serverId) {
			if (serverId == null || all == null) return null;
			// The first location in list order that lists the id wins, so list order decides which
			// location holds a shared server.
			for (Server location : all)
				if (location.isLocation() && location.members.contains(serverId)) return location;
			return null;
		}

		public static List<Server> parseList(JSONObject root) throws JSONException {
			List<Server> out = new ArrayList<>();
			// Every row must be an object with an id, or the parse throws. Ids are neither
			// validated nor deduplicated in this format.
			JSONArray array = root.getJSONArray("servers");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Server server = new Server();
				server.id = o.getString("id");
				server.name = o.optString("name", "");
				server.location = o.optString("location", "");
				server.countryCode = o.optString("countryCode", "");
				server.host = o.optString("host", "");
				server.online = o.optBoolean("online", true);
				// A server without a name is shown under its host.
				if (server.name.isEmpty()) server.name = server.host;
				out.add(server);
			}
			return out;
		}
	}
}
