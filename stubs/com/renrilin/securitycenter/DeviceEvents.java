package com.renrilin.securitycenter;

import com.renrilin.domain.primitives.Result;
import com.renrilin.domain.primitives.Unit;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;

import java.util.Date;

/*
 * Stand-in for the company's security-center client library (not published anywhere): the data
 * ingest service's API for one device: send a report of events, or tell of lost ones.
 */
public interface DeviceEvents {

	Result<Unit> report(String deviceGuid, Date sentAt, DeviceEventReport report);

	Result<Unit> reportLost(String deviceGuid, Date sentAt, LostDeviceEventReport report);
}
