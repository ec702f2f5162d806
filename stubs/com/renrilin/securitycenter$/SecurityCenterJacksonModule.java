package com.renrilin.securitycenter$;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.renrilin.securitycenter.device.AgentStarted;
import com.renrilin.securitycenter.device.AgentStopped;
import com.renrilin.securitycenter.device.FileActivity;

/*
 * Stand-in for the company's security-center client library (not published anywhere; its compiled
 * package name holds a '$'): the Jackson module that names the device event kinds, so a report or
 * event written as JSON reads back as the same classes.
 */
public class SecurityCenterJacksonModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	public SecurityCenterJacksonModule() {
		super("SecurityCenter");
		registerSubtypes(new NamedType(AgentStarted.class, "AgentStarted"), new NamedType(AgentStopped.class, "AgentStopped"),
				new NamedType(FileActivity.class, "FileActivity"));
	}
}
