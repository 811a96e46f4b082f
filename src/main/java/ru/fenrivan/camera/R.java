package ru.fenrivan.camera;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2130903042;

    public static int ic_launcher_background = 2130903052;

    public static int white = 2130903060;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131034200;

    public static int ic_launcher_foreground = 2131034201;

    private drawable() {}
  }

  public static final class font {
    public static int jetbrains_mono_medium = 2131099648;

    public static int jetbrains_mono_regular = 2131099649;

    public static int manrope_bold = 2131099650;

    public static int manrope_extrabold = 2131099651;

    public static int manrope_medium = 2131099652;

    public static int manrope_regular = 2131099653;

    public static int manrope_semibold = 2131099654;

    public static int onest_medium = 2131099655;

    public static int onest_regular = 2131099656;

    public static int onest_semibold = 2131099657;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131492865;

    public static int auth_email = 2131492866;

    public static int auth_error_email_invalid = 2131492867;

    public static int auth_error_password_mismatch = 2131492868;

    public static int auth_error_password_short = 2131492869;

    public static int auth_login_button = 2131492870;

    public static int auth_login_title = 2131492871;

    public static int auth_password = 2131492872;

    public static int auth_password_confirm = 2131492873;

    public static int auth_register_button = 2131492874;

    public static int auth_register_title = 2131492875;

    public static int auth_to_login = 2131492876;

    public static int auth_to_register = 2131492877;

    public static int back = 2131492878;

    public static int camera_stub_body = 2131492886;

    public static int camera_stub_title = 2131492887;

    public static int home_add_device = 2131492945;

    public static int home_device_name_hint = 2131492946;

    public static int home_dialog_cancel = 2131492947;

    public static int home_dialog_create = 2131492948;

    public static int home_empty = 2131492949;

    public static int home_logout = 2131492950;

    public static int home_role_camera = 2131492951;

    public static int home_role_viewer = 2131492952;

    public static int home_title = 2131492953;

    public static int viewer_stub_body = 2131493027;

    public static int viewer_stub_title = 2131493028;

    private string() {}
  }

  public static final class style {
    public static int Theme_Fenrivan = 2131558447;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131689472;

    public static int filepaths = 2131689473;

    public static int network_security_config = 2131689474;

    public static int network_security_config_debug = 2131689475;

    private xml() {}
  }
}
