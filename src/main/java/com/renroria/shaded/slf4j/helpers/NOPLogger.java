/*
 * A logger that drops everything; NOP_LOGGER is the one shared instance.
 */
package com.renroria.shaded.slf4j.helpers;

import com.renroria.shaded.slf4j.Logger;

public class NOPLogger implements Logger {
   public static final NOPLogger NOP_LOGGER = new NOPLogger();

   protected NOPLogger() {
   }

   public String getName() {
      return "NOP";
   }
}
