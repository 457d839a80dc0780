package app.callbacks;

import app.alarm.AlarmSupport;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ovh.emu.zion.AlarmActivity;

/**
 * With kind 0, this snoozes the alarm: first is the AlarmActivity, second the label, third the
 * time. Any other kind (the other version's storage copies) sends an error message through third.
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
            AlarmSupport.snoozeAlarm((AlarmActivity) this.first, label, time);
            return Unit.INSTANCE;
         default:
            // The storage copies this kind lists (CopyStore) belong to the other version and are
            // not in this build, so the error message goes through third.
            ((Function1) this.third).invoke("Can't read the storage folder");
            return Unit.INSTANCE;
      }
   }
}
