package com.welverel.rpfidelity;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int rp_gold = 0x7f050058;

    public static int rp_gray_bg = 0x7f050059;

    public static int rp_navy = 0x7f05005a;

    public static int rp_navy_dark = 0x7f05005b;

    public static int rp_orange = 0x7f05005c;

    public static int rp_orange_dark = 0x7f05005d;

    public static int rp_white = 0x7f05005e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070072;

    public static int logo_rpfidelity = 0x7f070073;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_RPFidelity = 0x7f0e010e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;
  }
}
