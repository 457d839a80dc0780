package ovh.emu.zion;

/*
 


Do not modify this file directly.




 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ovh.emu.zion";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.20";
  public static final int VERSION_CODE = 21;

  public static final String ZION_DOMAIN = "emu.ovh";
}
