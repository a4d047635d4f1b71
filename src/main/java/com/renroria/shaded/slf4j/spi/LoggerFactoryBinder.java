/*
 * Declares how a binding exposes its logger factory and that factory's class name.
 */
package com.renroria.shaded.slf4j.spi;

import com.renroria.shaded.slf4j.ILoggerFactory;

public interface LoggerFactoryBinder {
   ILoggerFactory getLoggerFactory();

   String getLoggerFactoryClassStr();
}
