package com.mirivo.deliveryproviderapp;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_braze_internal_sdk_metadata = 0x7f030001;
  }

  public static final class bool {
    private bool() {}

    public static int com_braze_firebase_cloud_messaging_registration_enabled = 0x7f050002;

    public static int com_braze_geofences_enabled = 0x7f050003;

    public static int com_braze_handle_push_deep_links_automatically = 0x7f050004;
  }

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;

    public static int com_braze_default_notification_accent_color = 0x7f060049;

    public static int iconBackground = 0x7f0600a5;

    public static int notification_icon_color = 0x7f060336;

    public static int splashscreen_background = 0x7f060347;
  }

  public static final class drawable {
    private drawable() {}

    public static int com_braze_push_large_notification_icon = 0x7f08009a;

    public static int com_braze_push_small_notification_icon = 0x7f08009b;

    public static int ic_launcher_background = 0x7f08011d;

    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f0801b2;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0801b3;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0801b4;

    public static int notification_icon = 0x7f0801bc;

    public static int rn_edit_text_material = 0x7f0801cb;

    public static int splash_screen_phone = 0x7f0801d5;

    public static int splash_screen_tablet = 0x7f0801d6;

    public static int splashscreen_logo = 0x7f0801d7;

    public static int src_assets_images_biggreencheck = 0x7f0801d8;

    public static int src_assets_images_techissues = 0x7f0801d9;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0046;
  }

  public static final class layout {
    private layout() {}

    public static int splash_screen_phone = 0x7f0d00b2;

    public static int splash_screen_tablet = 0x7f0d00b3;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_background = 0x7f0f0001;

    public static int ic_launcher_foreground = 0x7f0f0002;

    public static int ic_launcher_monochrome = 0x7f0f0003;

    public static int ic_launcher_round = 0x7f0f0004;
  }

  public static final class raw {
    private raw() {}

    public static int incoming_order_jingle = 0x7f110001;

    public static int keep = 0x7f110002;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110003;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110004;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110005;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110006;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110007;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f11000a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f11000b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f11000c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11000f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f110010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f110011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110015;

    public static int order_printout_logo = 0x7f110016;

    public static int src_assets_fonts_bolticons = 0x7f110017;

    public static int src_assets_fonts_interblack = 0x7f110018;

    public static int src_assets_fonts_intervarregular14 = 0x7f110019;

    public static int src_assets_fonts_intervarregular16 = 0x7f11001a;

    public static int src_assets_fonts_intervarregular18 = 0x7f11001b;

    public static int src_assets_fonts_intervarregular20 = 0x7f11001c;

    public static int src_assets_fonts_intervarregular24 = 0x7f11001d;

    public static int src_assets_fonts_intervarregular28 = 0x7f11001e;

    public static int src_assets_fonts_intervarregular32 = 0x7f11001f;

    public static int src_assets_fonts_intervarsemibold14 = 0x7f110020;

    public static int src_assets_fonts_intervarsemibold16 = 0x7f110021;

    public static int src_assets_fonts_intervarsemibold18 = 0x7f110022;

    public static int src_assets_fonts_intervarsemibold20 = 0x7f110023;

    public static int src_assets_fonts_intervarsemibold24 = 0x7f110024;

    public static int src_assets_fonts_intervarsemibold28 = 0x7f110025;

    public static int src_assets_fonts_intervarsemibold32 = 0x7f110026;

    public static int src_assets_sounds_courier_bell = 0x7f110027;

    public static int src_assets_sounds_incoming_order_jingle = 0x7f110028;

    public static int src_assets_sounds_quirestaurantringtonev3 = 0x7f110029;
  }

  public static final class string {
    private string() {}

    public static int INSTALL_MARKET = 0x7f120000;

    public static int app_name = 0x7f12001e;

    public static int com_braze_api_key = 0x7f120053;

    public static int com_braze_custom_endpoint = 0x7f120054;

    public static int com_braze_firebase_cloud_messaging_sender_id = 0x7f120058;

    public static int default_web_client_id = 0x7f12007a;

    public static int expo_runtime_version = 0x7f1200c4;

    public static int expo_system_ui_user_interface_style = 0x7f1200c5;

    public static int firebase_database_url = 0x7f1200d4;

    public static int gcm_defaultSenderId = 0x7f1200d5;

    public static int google_api_key = 0x7f1200d9;

    public static int google_app_id = 0x7f1200da;

    public static int google_crash_reporting_api_key = 0x7f1200db;

    public static int google_storage_bucket = 0x7f1200dc;

    public static int project_id = 0x7f12015b;

    public static int react_native_dev_server_ip = 0x7f12015f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int BaseTheme = 0x7f130129;

    public static int Theme_App_SplashScreen = 0x7f1302fe;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f150006;
  }
}
