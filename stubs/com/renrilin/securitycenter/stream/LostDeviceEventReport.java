package com.renrilin.securitycenter.stream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

/*
 * Stand-in for the company's security-center client library (not published anywhere): tells the
 * data ingest service that a report's events were lost: which report, which agent, why, the
 * agent times of its first and last event and how many there were.
 */
public final class LostDeviceEventReport {

	private final String reportId;
	private final String agentInstanceId;
	private final ImmutableSet<EventLossReason> reasons;
	private final Date firstEventAgentTimestamp;
	private final Date lastEventAgentTimestamp;
	private final int count;

	@JsonCreator
	public LostDeviceEventReport(@JsonProperty("reportId") String reportId, @JsonProperty("agentInstanceId") String agentInstanceId,
			@JsonProperty("reasons") Set<EventLossReason> reasons, @JsonProperty("firstEventAgentTimestamp") Date firstEventAgentTimestamp,
			@JsonProperty("lastEventAgentTimestamp") Date lastEventAgentTimestamp, @JsonProperty("count") int count) {
		this.reportId = reportId;
		this.agentInstanceId = agentInstanceId;
		this.reasons = ImmutableSet.copyOf(reasons);
		this.firstEventAgentTimestamp = firstEventAgentTimestamp;
		this.lastEventAgentTimestamp = lastEventAgentTimestamp;
		this.count = count;
	}

	@JsonGetter("reportId")
	public String reportId() {
		return reportId;
	}

	@JsonGetter("agentInstanceId")
	public String agentInstanceId() {
		return agentInstanceId;
	}

	@JsonGetter("reasons")
	public ImmutableSet<EventLossReason> reasons() {
		return reasons;
	}

	@JsonGetter("firstEventAgentTimestamp")
	public Date firstEventAgentTimestamp() {
		return firstEventAgentTimestamp;
	}

	@JsonGetter("lastEventAgentTimestamp")
	public Date lastEventAgentTimestamp() {
		return lastEventAgentTimestamp;
	}

	@JsonGetter("count")
	public int count() {
		return count;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LostDeviceEventReport)) {
			return false;
		}
		LostDeviceEventReport other = (LostDeviceEventReport) o;
		return count == other.count && Objects.equals(reportId, other.reportId) && Objects.equals(agentInstanceId, other.agentInstanceId)
				&& reasons.equals(other.reasons) && Objects.equals(firstEventAgentTimestamp, other.firstEventAgentTimestamp)
				&& Objects.equals(lastEventAgentTimestamp, other.lastEventAgentTimestamp);
	}

	@Override
	public int hashCode() {
		return Objects.hash(reportId, agentInstanceId, reasons, firstEventAgentTimestamp, lastEventAgentTimestamp, count);
	}

	@Override
	public String toString() {
		return "LostDeviceEventReport[reportId=" + reportId + ", agent=" + agentInstanceId + ", reasons=" + reasons + ", count=" + count + "]";
	}
}
