/*
 * Stand-in for the Hytale server API (not the real one): context handed along while a codec runs.
 */
package com.hypixel.hytale.codec;

public class ExtraInfo {
}
