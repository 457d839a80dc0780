package ovh.emu.zion;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131099673;

    public static int accent_fill = 2131099674;

    public static int bg = 2131099683;

    public static int border = 2131099685;

    public static int danger = 2131099696;

    public static int surface = 2131099736;

    public static int text = 2131099743;

    public static int text_secondary = 2131099744;
  }

  public static final class drawable {
    private drawable() {}

    public static int button = 2131230807;

    public static int button_primary = 2131230808;

    public static int ic_launcher_background = 2131230817;

    public static int ic_launcher_background_today = 2131230818;

    public static int ic_launcher_background_tomorrow = 2131230819;

    public static int ic_launcher_foreground = 2131230820;

    public static int ic_launcher_foreground_today = 2131230821;

    public static int ic_launcher_foreground_tomorrow = 2131230822;

    public static int ic_notification = 2131230823;

    public static int ic_umbrella = 2131230824;
  }

  public static final class id {
    private id() {}

    public static int change_config = 2131296326;

    public static int choose_file = 2131296329;

    public static int lock = 2131296368;

    public static int lock_error = 2131296369;

    public static int paste_text = 2131296384;

    public static int progress = 2131296385;

    public static int retry = 2131296390;

    public static int root = 2131296393;

    public static int scan_qr = 2131296394;

    public static int setup = 2131296410;

    public static int setup_error = 2131296411;

    public static int status = 2131296422;

    public static int status_text = 2131296424;

    public static int unlock = 2131296453;

    public static int web = 2131296461;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_today = 2131558401;

    public static int ic_launcher_tomorrow = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int change_config = 2131689509;

    public static int choose_file = 2131689510;

    public static int connecting = 2131689512;

    public static int lock_prompt = 2131689534;

    public static int lock_subtitle = 2131689535;

    public static int lock_title = 2131689536;

    public static int paste_text = 2131689537;

    public static int retry = 2131689538;

    public static int scan_qr = 2131689539;

    public static int setup_subtitle = 2131689541;

    public static int switched_node = 2131689543;

    public static int switching_node = 2131689544;

    public static int unlock = 2131689545;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zion = 2131755279;

    public static int Theme_Zion_Dialog = 2131755280;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131886080;
  }
}
