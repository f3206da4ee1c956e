package br.com.selteno.tv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int tv_banner = 2131231247;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936, ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131951616;
  }
}
