/*
 * Declares a named logger, the type that a logger factory hands out.
 */
package com.renroria.shaded.slf4j;

public interface Logger {
   String getName();
}
