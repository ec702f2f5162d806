/*
 * Holds a DeviceEventReport as UTF-8 JSON bytes, together with its byte length, event count and
 * report uid. fromDeviceEventReport serializes a report with a shared mapper that has the security
 * center module registered, and toDeviceEventReport parses the bytes back with the same mapper.
 * reportId is the only mutable field and stays null until setReportId is called.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.jackson.JacksonUtil;
import com.renrilin.securitycenter$.SecurityCenterJacksonModule;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

public class DataIngestServiceReport {

    private static Logger log = LoggerFactory.getLogger(DataIngestServiceReport.class);

    private static final ObjectMapper jsonMapper =
            JacksonUtil.getJsonMapper().registerModule(new SecurityCenterJacksonModule());

    private static final Charset utf8 = StandardCharsets.UTF_8;

    /**
     * This field is not final and is absent from equals and hashCode, as is reportUid, so setting
     * it does not change an instance's equality.
     */
    private Long reportId;
    private final int reportSize;
    private final int numEvents;
    private final String reportUid;
    private final byte[] report;

    public DataIngestServiceReport(int reportSize, int numEvents, String reportUid, byte[] report) {
        this.reportSize = reportSize;
        this.numEvents = numEvents;
        this.reportUid = reportUid;
        this.report = report;
    }

    public static DataIngestServiceReport fromDeviceEventReport(DeviceEventReport report) {
        // The count is the size of the report's event list, taken before serialization.
        int eventCount = report.events().size();

        byte[] reportBody;
        try {
            reportBody = jsonMapper.writeValueAsString(report).getBytes(utf8);
        } catch (JsonProcessingException e) {
            log.info("Could not serialize DeviceEventReport {}", e);
            // Returns null instead of throwing, so callers must check the result before using it.
            return null;
        }

        // reportSize is the length in UTF-8 bytes, not in characters. For example, a body of 10
        // ASCII characters plus one two-byte character gives 12.
        return new DataIngestServiceReport(reportBody.length, eventCount, report.reportId(), reportBody);
    }

    public int getNumEvents() {
        return this.numEvents;
    }

    public int getReportSize() {
        return this.reportSize;
    }

    /**
     * Returns the stored array itself, so a change made by the caller also changes this report's
     * bytes and its hash.
     */
    public byte[] getReportBytes() {
        return this.report;
    }

    public Optional<DeviceEventReport> toDeviceEventReport() {
        String reportString = new String(getReportBytes(), utf8);

        try {
            // A parse failure gives an empty Optional rather than an exception.
            return Optional.of(jsonMapper.readValue(reportString, DeviceEventReport.class));
        } catch (IOException e) {
            log.info("Could not deserialize DeviceEventReport {}", e);
        }

        return Optional.empty();
    }

    public String getReportUid() {
        return reportUid;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the content fields only: two reports with the same bytes, size and count are
        // equal and hash alike, even when their uid or id differ.
        result = prime * result + numEvents;
        result = prime * result + Arrays.hashCode(report);
        result = prime * result + reportSize;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataIngestServiceReport other = (DataIngestServiceReport) obj;
        if (numEvents != other.numEvents) {
            return false;
        }
        if (!Arrays.equals(report, other.report)) {
            return false;
        }
        if (reportSize != other.reportSize) {
            return false;
        }
        return true;
    }

}
