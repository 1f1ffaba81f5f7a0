/*
 * Five fixed Option instances with levels 0 to 4, each carrying immutable visible and flagged
 * booleans; the private constructor keeps the set closed, and values lists them in level order.
 */
package app.flags;

public class Option {

   public static final Option alpha = new Option(0, true, false);
   public static final Option beta = new Option(1, true, true);
   public static final Option gamma = new Option(2, false, false);
   public static final Option delta = new Option(3, true, false);
   public static final Option epsilon = new Option(4, true, false);
   public static final Option[] values = new Option[]{alpha, beta, gamma, delta, epsilon};
   public final int level;
   public final boolean visible;
   public final boolean flagged;

   private Option(int level, boolean visible, boolean flagged) {
      this.level = level;
      this.visible = visible;
      this.flagged = flagged;
   }
}
