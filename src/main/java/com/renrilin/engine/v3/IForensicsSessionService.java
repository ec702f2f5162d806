package com.renrilin.engine.v3;

import com.renrilin.engine.v3.datasession.ForensicsSession;
import com.renrilin.service.IAuthorizedService;

import java.util.Optional;

/**
 * Keeps the forensics session while forensics is enabled.
 */
public interface IForensicsSessionService extends IAuthorizedService {

	/** The forensics session; empty while forensics is off or its plan is unknown. */
	Optional<ForensicsSession> getForensicsSession();
}
