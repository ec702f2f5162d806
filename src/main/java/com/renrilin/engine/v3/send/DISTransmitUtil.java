/*
 * Turns the outcome of one report send into a DataIngestServiceResult. sendReport runs the
 * supplied send, starts from CLIENT_FAILURE and moves to SUCCESS when the Result succeeded. It
 * then sorts any failure bulletin passed to execFailure, and any thrown exception, into one result
 * value. The static helpers split those values into ones to resend and ones to discard. The result
 * lives in an instance field because the failure callback assigns it.
 */
package com.renrilin.engine.v3.send;

import com.amazonaws.AbortedException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.renrilin.bulletins.AwsClientErrors;
import com.renrilin.bulletins.SecurityCenterMessages;
import com.renrilin.domain.primitives.Result;
import com.renrilin.domain.primitives.Unit;
import com.renrilin.domain.primitives.bulletins.Bulletin;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.function.Supplier;

import org.apache.http.conn.HttpHostConnectException;

public class DISTransmitUtil {
	private static Logger log = LoggerFactory.getLogger(DISTransmitUtil.class, "V3E::");

	/**
	 * A field rather than a local because the lambda given to execFailure assigns it, and Java
	 * lambdas cannot assign captured local variables.
	 */
	private DataIngestServiceResult result;
	
	DataIngestServiceResult sendReport(Supplier<Result<Unit>> doSend) {
		// Reset at the start of each call so an earlier outcome is never returned; it stays
		// CLIENT_FAILURE only if neither the success check nor the failure callback sets it.
		result = DataIngestServiceResult.CLIENT_FAILURE;

		try {
			Result<Unit> unitResult = doSend.get();
			if (unitResult.succeeded()) {
				result = DataIngestServiceResult.SUCCESS;
			}
			// Bulletin types are tested in order and the first match decides. EventAlreadySent
			// counts as SUCCESS, so a duplicate is not resent.
			unitResult.execFailure(bulletin -> {
				if (bulletin instanceof DisTransmitFailure.ParseError) {
					log.warn("Could not parse device event report.");
					result = DataIngestServiceResult.BAD_REQUEST;
				} else if (bulletin instanceof DisTransmitFailure.ClientInitializationError) {
					log.error("Uninitialized event ingest api.");
					result = DataIngestServiceResult.OFFLINE;
				} else if (bulletin instanceof SecurityCenterMessages.InvalidClientData) {
					SecurityCenterMessages.InvalidClientData error = (SecurityCenterMessages.InvalidClientData) bulletin;
					log.info("Invalid client data to data ingest service: {}", error.toString());
					result = DataIngestServiceResult.BAD_REQUEST;
				} else if (bulletin instanceof SecurityCenterMessages.EventAlreadySent) {
					SecurityCenterMessages.EventAlreadySent error = (SecurityCenterMessages.EventAlreadySent) bulletin;
					log.info("Event Already Sent: {}", error.toString());
					result = DataIngestServiceResult.SUCCESS;
				} else if (bulletin instanceof SecurityCenterMessages.BadRequest) {
					SecurityCenterMessages.BadRequest error = (SecurityCenterMessages.BadRequest) bulletin;
					log.info("Bad request from data ingest service: {}", error.toString());
					result = DataIngestServiceResult.BAD_REQUEST;
				} else if (bulletin instanceof AwsClientErrors.HttpServiceError) {
					AwsClientErrors.HttpServiceError error = (AwsClientErrors.HttpServiceError) bulletin;
					// 400 gives BAD_REQUEST, which is discarded. 403 gives AUTH_FAILURE, which is
					// resent. Any other status, for example 500, gives DIS_FAILURE, which is
					// resent.
					if (error.statusCode() == 400) {
						log.info("Bad request to data ingest service: {}", error.toString());
						result = DataIngestServiceResult.BAD_REQUEST;
					} else if (error.statusCode() == 403) {
						log.info("Unauthorized for data ingest service: {}", error.toString());
						result = DataIngestServiceResult.AUTH_FAILURE;
					} else {
						log.info("Data ingest service failure: {}", error.toString());
						result = DataIngestServiceResult.DIS_FAILURE;
					}
				} else if (bulletin instanceof AwsClientErrors.TransportError) {
					AwsClientErrors.TransportError error = (AwsClientErrors.TransportError) bulletin;
					log.info("Data ingest service unavailable: {}: {}", error.getClass().getSimpleName(), bulletin);
					result = DataIngestServiceResult.OFFLINE;
				} else {
					log.warn("Unhandled dis transmit failure: {}: {}", bulletin.getClass().getSimpleName(), bulletin);
					result = DataIngestServiceResult.DIS_FAILURE;
				}
			});
		} catch (AbortedException e) {
			// AbortedException and NotAuthorizedException are SdkClientException subtypes in the
			// AWS SDK, so their catches must come before the SdkClientException catch. The
			// Exception catch last takes everything else.
			log.info("Aborted SDK operation. Resend report.");
			result = DataIngestServiceResult.OFFLINE;
		} catch (NotAuthorizedException e) {
			log.infoWithDebugStack("Authorization failure: {}", e, e.toString());
			result = DataIngestServiceResult.AUTH_FAILURE;
		} catch (SdkClientException sce) {
			// Only these three causes (unknown host, refused connection, socket timeout) count as
			// offline and so are resent; any other client error becomes CLIENT_FAILURE and is
			// discarded.
			if (sce.getCause() instanceof UnknownHostException ||
					sce.getCause() instanceof HttpHostConnectException ||
					sce.getCause() instanceof SocketTimeoutException) {
				// no network.
				log.info("SdkClient failure, presumably offline. Message: {}. Caused by Message: {}",
						sce.getMessage(), sce.getCause().getMessage());
				result = DataIngestServiceResult.OFFLINE;
			} else {
				log.warn("Data ingest service client error.", sce);
				result = DataIngestServiceResult.CLIENT_FAILURE;
			}
		} catch (Exception e) {
			log.warn("Failed to send report to data ingest service.", e);
			result = DataIngestServiceResult.CLIENT_FAILURE;
		}

		return result;
	}

	/**
	 * DIS_FAILURE, OFFLINE and AUTH_FAILURE are retryable. For example, a 403 response maps to
	 * AUTH_FAILURE, so this returns true.
	 */
	public static boolean shouldResend(DataIngestServiceResult result) {
		return DataIngestServiceResult.DIS_FAILURE.equals(result)
				|| DataIngestServiceResult.OFFLINE.equals(result)
				|| DataIngestServiceResult.AUTH_FAILURE.equals(result);
	}

	// If a report fails to send to DIS, log it and move on with your life.
	public static boolean shouldDiscard(DataIngestServiceResult result) {
		// BAD_REQUEST and CLIENT_FAILURE are dropped. SUCCESS is neither resent nor discarded, and
		// no value is both.
		return DataIngestServiceResult.BAD_REQUEST.equals(result)
				|| DataIngestServiceResult.CLIENT_FAILURE.equals(result);
	}

	/**
	 * Failure bulletins the send supplier can report. sendReport maps ParseError to BAD_REQUEST
	 * and ClientInitializationError to OFFLINE.
	 */
	public static class DisTransmitFailure extends Bulletin {
		public static class ParseError extends DisTransmitFailure {

		}

		public static class ClientInitializationError extends DisTransmitFailure {

		}
	}

	/**
	 * Outcome of one send. Every value except SUCCESS falls into exactly one of shouldResend or
	 * shouldDiscard.
	 */
	public enum DataIngestServiceResult {
		SUCCESS,
		BAD_REQUEST,
		AUTH_FAILURE,
		CLIENT_FAILURE,
		DIS_FAILURE,
		OFFLINE
	}
}
