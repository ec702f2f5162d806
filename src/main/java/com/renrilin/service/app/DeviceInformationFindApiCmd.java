/*
 * Returns the operating-system properties held by the injected OsInformation. The container must
 * call setOsInformation before exec, because exec has no other source to read from.
 */
package com.renrilin.service.app;

import com.renrilin.deviceinformation.OsInformation;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.NoAuthRequired;

import java.util.Properties;

import javax.inject.Inject;

@NoAuthRequired
public class DeviceInformationFindApiCmd extends ApiClientCmd<Properties> {

	private OsInformation osInformation;

	@Inject
	void setOsInformation(OsInformation osInformation) {

		this.osInformation = osInformation;
	}

	@Override
	public Properties exec() {

		return osInformation.getProperties();
	}
}
