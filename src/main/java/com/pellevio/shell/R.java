package com.pellevio.shell;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131623958;
    public static int ic_launcher_round = 2131623959;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230967;
    public static int ic_launcher_foreground = 2131230968;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131820599;

    private string() {}
  }

  public static final class color {
    public static int brand_bg = 2131099688;

    private color() {}
  }

  public static final class style {
    public static int AppTheme = 2131886091;

    private style() {}
  }
}
