/*
 * Instantiable type that inherits every method unchanged from IC42LoggerConfigWrapper.
 */
package com.renrilin.logging;

public class C42LoggerConfigWrapper implements IC42LoggerConfigWrapper {

}
