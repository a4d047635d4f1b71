/*
 * Declares the factory contract that hands out a Logger for a given name.
 */
package com.renroria.shaded.slf4j;

public interface ILoggerFactory {
   Logger getLogger(String name);
}
