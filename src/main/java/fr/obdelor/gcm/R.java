package fr.obdelor.gcm;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static final int buttonSize = 2130903128;
    public static final int circleCrop = 2130903164;
    public static final int colorScheme = 2130903187;
    public static final int imageAspectRatio = 2130903308;
    public static final int imageAspectRatioAdjust = 2130903309;
    public static final int scopeUris = 2130903403;
  }

  public static final class color {
    private color() {
    }

    public static final int common_google_signin_btn_text_dark = 2131034184;
    public static final int common_google_signin_btn_text_dark_default = 2131034185;
    public static final int common_google_signin_btn_text_dark_disabled = 2131034186;
    public static final int common_google_signin_btn_text_dark_focused = 2131034187;
    public static final int common_google_signin_btn_text_dark_pressed = 2131034188;
    public static final int common_google_signin_btn_text_light = 2131034189;
    public static final int common_google_signin_btn_text_light_default = 2131034190;
    public static final int common_google_signin_btn_text_light_disabled = 2131034191;
    public static final int common_google_signin_btn_text_light_focused = 2131034192;
    public static final int common_google_signin_btn_text_light_pressed = 2131034193;
    public static final int common_google_signin_btn_tint = 2131034194;
    public static final int notification_channel_light_color_default = 2131034262;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int common_full_open_on_phone = 2131165306;
    public static final int common_google_signin_btn_icon_dark = 2131165307;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165308;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165309;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165310;
    public static final int common_google_signin_btn_icon_disabled = 2131165311;
    public static final int common_google_signin_btn_icon_light = 2131165312;
    public static final int common_google_signin_btn_icon_light_focused = 2131165313;
    public static final int common_google_signin_btn_icon_light_normal = 2131165314;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165315;
    public static final int common_google_signin_btn_text_dark = 2131165316;
    public static final int common_google_signin_btn_text_dark_focused = 2131165317;
    public static final int common_google_signin_btn_text_dark_normal = 2131165318;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165319;
    public static final int common_google_signin_btn_text_disabled = 2131165320;
    public static final int common_google_signin_btn_text_light = 2131165321;
    public static final int common_google_signin_btn_text_light_focused = 2131165322;
    public static final int common_google_signin_btn_text_light_normal = 2131165323;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165324;
    public static final int googleg_disabled_color_18 = 2131165341;
    public static final int googleg_standard_color_18 = 2131165342;
  }

  public static final class id {
    private id() {
    }

    public static final int adjust_height = 2131230748;
    public static final int adjust_width = 2131230749;
    public static final int auto = 2131230754;
    public static final int button = 2131230765;
    public static final int center = 2131230772;
    public static final int dark = 2131230798;
    public static final int icon_only = 2131230856;
    public static final int light = 2131230870;
    public static final int none = 2131230889;
    public static final int normal = 2131230890;
    public static final int radio = 2131230906;
    public static final int standard = 2131230955;
    public static final int text = 2131230967;
    public static final int text2 = 2131230968;
    public static final int wide = 2131231004;
    public static final int wrap_content = 2131231006;
  }

  public static final class integer {
    private integer() {
    }

    public static final int google_play_services_version = 2131296264;
  }

  public static final class string {
    private string() {
    }

    public static final int common_google_play_services_enable_button = 2131624056;
    public static final int common_google_play_services_enable_text = 2131624057;
    public static final int common_google_play_services_enable_title = 2131624058;
    public static final int common_google_play_services_install_button = 2131624059;
    public static final int common_google_play_services_install_text = 2131624060;
    public static final int common_google_play_services_install_title = 2131624061;
    public static final int common_google_play_services_notification_ticker = 2131624062;
    public static final int common_google_play_services_unknown_issue = 2131624063;
    public static final int common_google_play_services_unsupported_text = 2131624064;
    public static final int common_google_play_services_update_button = 2131624065;
    public static final int common_google_play_services_update_text = 2131624066;
    public static final int common_google_play_services_update_title = 2131624067;
    public static final int common_google_play_services_updating_text = 2131624068;
    public static final int common_google_play_services_wear_update_text = 2131624069;
    public static final int common_open_on_phone = 2131624070;
    public static final int common_signin_button_text = 2131624071;
    public static final int common_signin_button_text_long = 2131624072;
    public static final int gcm_sender_id = 2131624907;
    public static final int notification_channel_name_default = 2131625007;
  }

  public static final class styleable {
    private styleable() {
    }

    public static final int[] LoadingImageView = {2130903164, 2130903308, 2130903309};
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] SignInButton = {2130903128, 2130903187, 2130903403};
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
}
