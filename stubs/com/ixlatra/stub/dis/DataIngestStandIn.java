package com.ixlatra.stub.dis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renrilin.rest.jackson.JacksonUtil;
import com.renrilin.securitycenter$.SecurityCenterJacksonModule;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the data ingest service (DIS) of the forensics engine, which is not rebuilt. It listens on 127.0.0.1
 * and takes a device's reports: {@code POST /v1/devices/<guid>/events} (a JSON device event report: kept; a report id
 * it has already taken is answered 409, a body it cannot read 400) and {@code POST /v1/devices/<guid>/lost-events}
 * (a JSON lost-event report: kept). It checks no signature. Point the forensics setting
 * {@code org-securityTools-dis-location} (the data ingest service address) at {@link #getAddress()}.
 * <p>
 * Start: {@code java -cp "$CP" com.ixlatra.stub.dis.DataIngestStandIn [port=4292]}.
 */
public class DataIngestStandIn {

	private static final Pattern PATH = Pattern.compile("/v1/devices/([^/]+)/(events|lost-events)");

	private final ObjectMapper json = JacksonUtil.getJsonMapper().registerModule(new SecurityCenterJacksonModule());
	private final HttpServer server;
	private final Map<String, DeviceEventReport> reports = new ConcurrentHashMap<>();
	private final List<LostDeviceEventReport> lostReports = new CopyOnWriteArrayList<>();

	public DataIngestStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/devices/", this::handle);
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The reports taken, by report id. */
	public Map<String, DeviceEventReport> getReports() {
		return reports;
	}

	public List<LostDeviceEventReport> getLostReports() {
		return lostReports;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Matcher m = PATH.matcher(ex.getRequestURI().getPath());
		if (!"POST".equals(ex.getRequestMethod()) || !m.matches()) {
			reply(ex, 404, "not found");
			return;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			if ("events".equals(m.group(2))) {
				DeviceEventReport report = json.readValue(body, DeviceEventReport.class);
				if (reports.putIfAbsent(report.reportId(), report) != null) {
					reply(ex, 409, "report " + report.reportId() + " already taken");
					return;
				}
			} else {
				lostReports.add(json.readValue(body, LostDeviceEventReport.class));
			}
		} catch (IOException e) {
			reply(ex, 400, "unreadable report: " + e.getMessage());
			return;
		}
		reply(ex, 200, "{}");
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 4292;
		for (String arg : args) {
			if (arg.startsWith("port=")) {
				port = Integer.parseInt(arg.substring(5));
			}
		}
		System.out.println("Data ingest stand-in at " + new DataIngestStandIn(port).getAddress());
	}
}
