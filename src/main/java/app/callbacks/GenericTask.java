/*
 * Holds three untyped values whose meaning depends on kind. Only kind 0 does any work, passing the
 * values to AlarmSupport.snoozeAlarm. Every other kind returns Unit with no side effect.
 */
package app.callbacks;

import app.alarm.AlarmSupport;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ovh.emu.zion.AlarmActivity;

/**
 * With kind 0, this snoozes the alarm: first is the AlarmActivity, second the label, third the
 * time.
 */
public final class GenericTask implements Function0 {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;

   public GenericTask(Object first, Object second, Object third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0:
            String label = (String) this.second;
            String time = (String) this.third;
            // The casts run before the call, so a wrongly typed field fails with
            // ClassCastException before any snooze happens.
            AlarmSupport.snoozeAlarm((AlarmActivity) this.first, label, time);
            return Unit.INSTANCE;
      }
      return Unit.INSTANCE;
   }
}
