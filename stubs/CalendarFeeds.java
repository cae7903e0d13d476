package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Calendar's GData feeds, which no machine here can reach: a small HTTP server
 * on 127.0.0.1 that serves, as Atom, the two feeds the app reads, computed from the iCalendar
 * files in a folder (one file per calendar, named by the calendar's id):
 *   {base}default/allcalendars/full               the calendars: id, title, colour, hidden, access level
 *   {base}{calendar}/private/full-noattendees     a calendar's events: id, title, content, where,
 *                                                 when, recurrence and reminders
 * A calendar reads X-WR-CALNAME, COLOR (#RRGGBB), X-HIDDEN and X-ACCESS-LEVEL (defaults false and
 * owner); an event UID, SUMMARY, DESCRIPTION, LOCATION, DTSTART, DTEND (UTC, TZID or VALUE=DATE),
 * RRULE and its VALARMs' TRIGGER in minutes. Anything else answers 404.
 * Start: java stubs/CalendarFeeds.java <folder> <port>
 */
public class CalendarFeeds {
	static final String ATOM = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005' xmlns:gCal='http://schemas.google.com/gCal/2005'>";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Calendar feeds on http://127.0.0.1:" + server.getAddress().getPort() + "/calendar/feeds/");
	}

	/** Serves the folder's calendars on the port (0 takes a free one) until stopped. */
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Every request is answered without credentials, unlike the GData private feeds, which
		// required an authorization token.
		server.createContext("/", exchange -> {
			try {
				answer(exchange, folder);
			} catch (RuntimeException e) {
				send(exchange, 500, e.toString());
			}
		});
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, File folder) throws IOException {
		// The query string is dropped, so start-min, start-max and max-results change nothing here
		// and every event comes back, unlike GData, which filtered and paged by them.
		String path = exchange.getRequestURI().getPath();
		String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
		Matcher events = Pattern.compile(".*/([^/]+)/private/full-noattendees").matcher(path);
		if (path.endsWith("/default/allcalendars/full")) {
			StringBuilder feed = new StringBuilder(ATOM).append("<id>").append(self).append("</id><title>calendars</title>");
			File[] files = folder.listFiles((dir, name) -> name.endsWith(".ics"));
			java.util.Arrays.sort(files);
			for (File file : files) {
				Map<String, String> cal = parse(file).get(0);
				feed.append("<entry><id>").append(self).append('/').append(file.getName().replaceAll("\\.ics$", "")).append("</id>")
					.append("<title type='text'>").append(xml(cal.getOrDefault("X-WR-CALNAME", ""))).append("</title>")
					.append("<gCal:color value='").append(xml(cal.getOrDefault("COLOR", "#2952A3"))).append("'/>")
					.append("<gCal:hidden value='").append(xml(cal.getOrDefault("X-HIDDEN", "false"))).append("'/>")
					.append("<gCal:accesslevel value='").append(xml(cal.getOrDefault("X-ACCESS-LEVEL", "owner"))).append("'/></entry>");
			}
			send(exchange, 200, feed.append("</feed>").toString());
		} else if (events.matches() && new File(folder, events.group(1) + ".ics").isFile()) {
			List<Map<String, String>> items = parse(new File(folder, events.group(1) + ".ics"));
			StringBuilder feed = new StringBuilder(ATOM).append("<id>").append(self).append("</id><title>")
				.append(xml(items.get(0).getOrDefault("X-WR-CALNAME", ""))).append("</title>");
			for (Map<String, String> event : items.subList(1, items.size()))
				feed.append(entry(self, event));
			send(exchange, 200, feed.append("</feed>").toString());
		} else {
			send(exchange, 404, "no such feed: " + path);
		}
	}

	static String entry(String self, Map<String, String> event) {
		StringBuilder entry = new StringBuilder("<entry><id>").append(self).append('/').append(xml(event.get("UID"))).append("</id>")
			.append("<title type='text'>").append(xml(event.getOrDefault("SUMMARY", ""))).append("</title>")
			.append("<content type='text'>").append(xml(event.getOrDefault("DESCRIPTION", ""))).append("</content>")
			.append("<gd:where valueString='").append(xml(event.getOrDefault("LOCATION", ""))).append("'/>");
		// As GData does: a single event's reminders stand in its gd:when, a repeating one's in the entry.
		StringBuilder reminders = new StringBuilder();
		for (String minutes : event.getOrDefault("TRIGGERS", "").split(",")) {
			if (!minutes.isEmpty())
				reminders.append("<gd:reminder minutes='").append(minutes).append("' method='alert'/>");
		}
		if (event.containsKey("RRULE")) {
			String recurrence = event.get("DTSTART#LINE") + "\n" + (event.containsKey("DTEND") ? event.get("DTEND#LINE") + "\n" : "") + "RRULE:" + event.get("RRULE");
			entry.append("<gd:recurrence>").append(xml(recurrence)).append("</gd:recurrence>").append(reminders);
		} else {
			String start = event.get("DTSTART");
			String end = event.getOrDefault("DTEND", start);
			entry.append("<gd:when startTime='").append(time(start, event.get("DTSTART;TZID"))).append("' endTime='").append(time(end, event.get("DTEND;TZID"))).append("'>")
				.append(reminders).append("</gd:when>");
		}
		return entry.append("</entry>").toString();
	}

	/** An iCalendar date or time as GData writes it: a date alone, or a UTC time. */
	static String time(String value, String tzid) {
		if (value.length() == 8)
			return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).toString();
		LocalDateTime local = LocalDateTime.parse(value.replace("Z", ""), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
		ZoneId zone = value.endsWith("Z") || tzid == null ? ZoneOffset.UTC : ZoneId.of(tzid);
		return local.atZone(zone).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
	}

	/**
	 * The calendar's properties first, then one map per VEVENT. A property's parameters are kept
	 * under "NAME;PARAM", its whole line under "NAME#LINE"; an alarm's trigger joins "TRIGGERS" in
	 * minutes before the start.
	 */
	static List<Map<String, String>> parse(File file) throws IOException {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		items.add(new LinkedHashMap<String, String>());
		Map<String, String> current = items.get(0);
		boolean alarm = false;
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\r?\n[ \t]", "");
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String[] head = line.substring(0, colon).split(";");
			String value = line.substring(colon + 1);
			if (line.equals("BEGIN:VEVENT")) {
				current = new LinkedHashMap<String, String>();
				items.add(current);
			} else if (line.equals("BEGIN:VALARM")) {
				alarm = true;
			} else if (line.equals("END:VALARM")) {
				alarm = false;
			} else if (alarm && head[0].equals("TRIGGER")) {
				Matcher m = Pattern.compile("-?P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?").matcher(value);
				if (m.matches())
					current.merge("TRIGGERS", String.valueOf(number(m.group(1)) * 1440 + number(m.group(2)) * 60 + number(m.group(3))), (a, b) -> a + "," + b);
			} else if (!alarm) {
				current.put(head[0], value.replace("\\n", "\n").replace("\\N", "\n").replaceAll("\\\\([,;\\\\])", "$1"));
				current.put(head[0] + "#LINE", line);
				for (int i = 1; i < head.length; i++)
					current.put(head[0] + ";" + head[i].substring(0, head[i].indexOf('=')), head[i].substring(head[i].indexOf('=') + 1));
			}
		}
		return items;
	}

	static int number(String digits) {
		return digits == null ? 0 : Integer.parseInt(digits);
	}

	static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\n", "&#10;");
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/atom+xml; charset=UTF-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
