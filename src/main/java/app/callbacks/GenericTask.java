package app.callbacks;

import android.app.Activity;

import app.alarm.AlarmSupport;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ovh.emu.zion.AlarmActivity;

/**
 * With kind 0, this snoozes the alarm: first is the AlarmActivity, second the label, third the
 * time. Any other kind lists copies for the Activity in second. It sends them through first, or an
 * error message through third.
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
            Activity activity = (Activity) this.second;
            Object copies;
            try {
               copies = CopyStore.listCopies(activity);
            } catch (Throwable e) {
               // Exceptions without a message still produce readable error text.
               String message = e.getMessage();
               ((JsonResponder) this.third).invoke(message == null ? "Can't read the storage folder" : message);
               return Unit.INSTANCE;
            }

            ((JsonResponder) this.first).invoke(copies);
            // Reached only when listing succeeded, so exactly one of the two responders is called.
            return Unit.INSTANCE;
      }
   }
}
