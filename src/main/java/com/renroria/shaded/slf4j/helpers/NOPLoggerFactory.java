/*
 * Supplies a logger factory that ignores the requested name and always returns the one shared
 * NOP_LOGGER instance.
 */
package com.renroria.shaded.slf4j.helpers;

import com.renroria.shaded.slf4j.ILoggerFactory;
import com.renroria.shaded.slf4j.Logger;

public class NOPLoggerFactory implements ILoggerFactory {
   public Logger getLogger(String name) {
      return NOPLogger.NOP_LOGGER;
   }
}
