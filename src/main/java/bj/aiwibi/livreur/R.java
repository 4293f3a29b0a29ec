package bj.aiwibi.livreur;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f02000f;

    private color() {}
  }

  public static final class drawable {
    public static int experdose_logo = 0x7f040016;
    public static int ic_launcher_foreground = 0x7f04001f;
    public static int logo_aiwibi = 0x7f040024;
    public static int splash_background = 0x7f040041;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0003;

    private string() {}
  }

  public static final class style {
    public static int Theme_Livreur = 0x7f0b0008;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;
    public static int network_security = 0x7f0d0001;

    private xml() {}
  }
}
