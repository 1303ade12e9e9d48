package shop.kvnpanel.vpn;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_vpn=0x7f040006;

    public static int ic_vpn_connected=0x7f040007;

    public static int kvn_icon=0x7f040008;

    public static int kvn_icon_foreground=0x7f040009;

    public static int kvn_logo=0x7f04000a;

    public static int tv_banner=0x7f040018;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int Theme_Kvn=0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths=0x7f0c0000;
  }
}
