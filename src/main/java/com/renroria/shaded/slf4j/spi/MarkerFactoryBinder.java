/*
 * Declares how a binding exposes its marker factory and that factory's class name.
 */
package com.renroria.shaded.slf4j.spi;

import com.renroria.shaded.slf4j.IMarkerFactory;

public interface MarkerFactoryBinder {
   IMarkerFactory getMarkerFactory();

   String getMarkerFactoryClassStr();
}
