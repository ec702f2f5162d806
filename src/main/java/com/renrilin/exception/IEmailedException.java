package com.renrilin.exception;

/**
 * <strong>DEPRECATED:</strong> use {@link IDebugException}
 */
@Deprecated
public interface IEmailedException extends IDebugException {

}
