package sa.zalmetra.pos;

/**
 * Automatic resource linkage
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_art = 0x7f06001c;

    public static int ic_launcher_background = 0x7f06001d;

    public static int ic_launcher_foreground = 0x7f06001e;

    public static int ic_whatsapp_support = 0x7f06001f;

    public static int smco_logo = 0x7f06002d;
  }

  public static final class font {
    private font() {}

    public static int cashier_bold = 0x7f070000;

    public static int cashier_medium = 0x7f070001;

    public static int cashier_regular = 0x7f070002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0001;

    public static int cancel = 0x7f0d0002;

    public static int action_ok = 0x7f0d0003;

    public static int menu_pair_button = 0x7f0d0004;

    public static int menu_clear_device = 0x7f0d0005;
  }

  public static final class style {
    private style() {}

    public static int Theme_SmcoPos = 0x7f0e0009;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f100000;

    public static int file_paths = 0x7f100001;

    public static int locales_config = 0x7f100002;
  }
}
