package app.callbacks;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import ovh.emu.zion.AlarmActivity;
import ovh.emu.zion.R;

/**
 * There are two roles, chosen by the constructor arguments. For buttons, owner is an AlarmActivity
 * and mapper a DpScaler. For component checks, owner is a PackageManager and mapper a
 * Function1 from a name to its ComponentName. Any other mix fails with ClassCastException.
 */
public final class ButtonFactory implements Function3, Function1 {
   public final Object owner;
   public final Function1 mapper;

   public ButtonFactory(Object owner, Function1 mapper) {
      this.owner = owner;
      this.mapper = mapper;
   }

   // Creates an alarm screen button; primary buttons use the highlighted style.
   @Override
   public Object invoke(Object title, Object primary, Object run) {
      String text = (String) title;
      boolean isPrimary = (Boolean) primary;
      Function0 action = (Function0) run;
      AlarmActivity context = (AlarmActivity) this.owner;
      Button button = new Button(context);
      button.setText(text);
      button.setTextSize(18.0F);
      button.setAllCaps(false);
      button.setTextColor(isPrimary ? Color.parseColor("#10131a") : Color.WHITE);
      button.setBackgroundResource(isPrimary ? R.drawable.button_primary : R.drawable.button);
      DpScaler scaler = (DpScaler) this.mapper;
      // Full width; the 56 height and 12 margin are scaled by the DpScaler.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((Number) scaler.invoke(56)).intValue());
      params.topMargin = ((Number) scaler.invoke(12)).intValue();
      button.setLayoutParams(params);
      button.setOnClickListener(new ClickHandler(6, action));
      return button;
   }

   // Whether the launcher component with this name is enabled (explicitly, or by the manifest's default).
   @Override
   public Object invoke(Object name) {
      String componentName = (String) name;
      ComponentName component = (ComponentName) this.mapper.invoke(componentName);
      int setting = ((PackageManager) this.owner).getComponentEnabledSetting(component);
      boolean enabled;
      if (setting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
         if (setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            // In the default state, only "LauncherDefault" counts as enabled; every other name
            // reads as disabled.
            enabled = componentName.equals("LauncherDefault");
         } else {
            enabled = false;
         }
      } else {
         enabled = true;
      }

      return enabled;
   }
}
