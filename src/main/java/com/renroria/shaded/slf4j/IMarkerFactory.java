/*
 * Declares the marker factory type that a marker factory binding exposes.
 */
package com.renroria.shaded.slf4j;

public interface IMarkerFactory {
}
