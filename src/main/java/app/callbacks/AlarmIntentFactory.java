/*
 * Builds one of two two-argument callbacks, chosen by kind, and each reads the constructor fields
 * differently. Kind 0 returns a broadcast PendingIntent aimed at AlarmReceiver that carries the
 * label and time as extras. Any other kind stores the downloaded count in a shared LongRef and
 * forwards it to a three-argument callback, together with a total read from a shared ObjectRef and
 * a state string. Passing fields that do not match the kind fails with ClassCastException.
 */
package app.callbacks;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Ref;
import ovh.emu.zion.AlarmReceiver;

public final class AlarmIntentFactory implements Function2 {
   public final int kind;
   public final Object context;
   public final Object label;
   public final Serializable time;

   public AlarmIntentFactory(Object context, Object label, Serializable time, int kind) {
      this.kind = kind;
      this.context = context;
      this.label = label;
      this.time = time;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      switch (this.kind) {
         case 0:
            String name = (String) first;
            int requestCode = (Integer) second;
            Context ctx = (Context) this.context;
            // FLAG_UPDATE_CURRENT overwrites the extras of a matching PendingIntent with the same
            // request code and action, so a rescheduled alarm carries the newest label and time.
            // FLAG_IMMUTABLE stops receivers from changing the intent.
            return PendingIntent.getBroadcast(ctx, requestCode,
                  new Intent(ctx, AlarmReceiver.class).setAction(name).putExtra("alarm_label", (String) this.label)
                        .putExtra("alarm_time", (String) this.time), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
         default:
            Long downloaded = (Long) first;
            long downloadedValue = downloaded;
            String state = (String) second;
            ((Ref.LongRef) this.context).element = downloadedValue;
            // The total is read when invoke runs rather than at construction, so any later write
            // to the ObjectRef is seen.
            Object total = ((Ref.ObjectRef) this.time).element;
            ((Function3) this.label).invoke(downloaded, total, state);
            return Unit.INSTANCE;
      }
   }
}
