/*
 * Converts an integer size by multiplying it by factor and truncating toward zero, so 56 with
 * factor 2.75 gives 154.
 */
package app.callbacks;

import kotlin.jvm.functions.Function1;

public final class DpScaler implements Function1 {
   public final float factor;

   public DpScaler(float factor) {
      this.factor = factor;
   }

   @Override
   public final Object invoke(Object value) {
      int intValue = (Integer) value;
      return (int) (intValue * this.factor);
   }
}
