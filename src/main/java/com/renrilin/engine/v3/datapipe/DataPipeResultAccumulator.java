/*
 * Holds DataPipeResult; only SUCCESS is a success, and both error kinds count as failure.
 */
package com.renrilin.engine.v3.datapipe;

/**
 * The results a data pipe gives for a file.
 */
public class DataPipeResultAccumulator {

	public enum DataPipeResult {
		SUCCESS, FILE_ERROR, APPLICATION_ERROR;

		public boolean isSuccess() {
			return this == SUCCESS;
		}
	}
}
