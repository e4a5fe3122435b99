package com.velsano.toothbrush;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_permission_dialog_cancel_figma = 2131230803;

    public static int bg_permission_dialog_next_figma = 2131230804;

    public static int ic_about = 2131230860;

    public static int ic_add = 2131230861;

    public static int ic_add_device_authorize_arrow_figma = 2131230862;

    public static int ic_add_device_flashlight_figma = 2131230863;

    public static int ic_add_device_help_arrow_figma = 2131230864;

    public static int ic_arrow_right = 2131230865;

    public static int ic_back = 2131230866;

    public static int ic_body_dryer = 2131230867;

    public static int ic_bottom_calendar_figma = 2131230868;

    public static int ic_bottom_device_figma = 2131230869;

    public static int ic_bottom_goal_figma = 2131230870;

    public static int ic_calendar_evening_summary_figma = 2131230871;

    public static int ic_calendar_midday_figma = 2131230872;

    public static int ic_calendar_midday_summary_figma = 2131230873;

    public static int ic_calendar_month_dropdown_figma = 2131230874;

    public static int ic_calendar_morning_summary_figma = 2131230875;

    public static int ic_calendar_popup_chevron_figma = 2131230876;

    public static int ic_calendar_warning_circle_figma = 2131230877;

    public static int ic_camera = 2131230884;

    public static int ic_check_circle = 2131230885;

    public static int ic_check_figma = 2131230886;

    public static int ic_close_figma = 2131230887;

    public static int ic_copy = 2131230888;

    public static int ic_cross_circle = 2131230889;

    public static int ic_device = 2131230890;

    public static int ic_device_battery_figma = 2131230891;

    public static int ic_device_brush_figma = 2131230892;

    public static int ic_device_delete_figma = 2131230893;

    public static int ic_device_refresh_figma = 2131230894;

    public static int ic_device_sharing_avatar_figma = 2131230895;

    public static int ic_device_sharing_back_arrow_figma = 2131230896;

    public static int ic_device_sharing_plus_figma = 2131230897;

    public static int ic_device_sharing_row_arrow_figma = 2131230898;

    public static int ic_device_sharing_search_figma = 2131230899;

    public static int ic_device_sharing_search_part1_figma = 2131230900;

    public static int ic_device_sharing_search_part2_figma = 2131230901;

    public static int ic_device_status_battery_figma = 2131230902;

    public static int ic_device_status_signal_figma = 2131230903;

    public static int ic_device_status_wifi_figma = 2131230904;

    public static int ic_device_wifi_offline_figma = 2131230905;

    public static int ic_device_wifi_online_figma = 2131230906;

    public static int ic_discover = 2131230907;

    public static int ic_discovery_top_action_figma = 2131230908;

    public static int ic_dropdown_figma = 2131230909;

    public static int ic_edit = 2131230910;

    public static int ic_email = 2131230911;

    public static int ic_factory_reset = 2131230912;

    public static int ic_firmware_update = 2131230913;

    public static int ic_flashlight = 2131230914;

    public static int ic_gallery = 2131230915;

    public static int ic_gift = 2131230916;

    public static int ic_goal_add_figma = 2131230917;

    public static int ic_goal_back_circle_figma = 2131230918;

    public static int ic_goal_history = 2131230919;

    public static int ic_goal_info_figma = 2131230920;

    public static int ic_goal_reward_plus_figma = 2131230921;

    public static int ic_hair_dryer = 2131230922;

    public static int ic_info = 2131230923;

    public static int ic_language = 2131230924;

    public static int ic_launcher_background = 2131230925;

    public static int ic_launcher_foreground = 2131230926;

    public static int ic_login_arrow_right_figma = 2131230927;

    public static int ic_login_back_figma = 2131230928;

    public static int ic_login_email_figma = 2131230929;

    public static int ic_login_facebook_other_icon_figma = 2131230930;

    public static int ic_login_google_other_icon_figma = 2131230931;

    public static int ic_login_phone_figma = 2131230932;

    public static int ic_login_visibility_off_figma = 2131230933;

    public static int ic_login_wechat_figma = 2131230934;

    public static int ic_manual_add = 2131230935;

    public static int ic_manual_add_hand_figma = 2131230936;

    public static int ic_manual_add_scan_action_figma = 2131230937;

    public static int ic_moon = 2131230938;

    public static int ic_my = 2131230939;

    public static int ic_my_row_arrow_figma = 2131230940;

    public static int ic_notification = 2131230941;

    public static int ic_notification_unread_figma = 2131230942;

    public static int ic_offline_back_circle_figma = 2131230943;

    public static int ic_package = 2131230945;

    public static int ic_password_visibility_off_figma = 2131230946;

    public static int ic_paste_mode = 2131230947;

    public static int ic_phone = 2131230948;

    public static int ic_region = 2131230949;

    public static int ic_required_mark_figma = 2131230950;

    public static int ic_search_figma = 2131230951;

    public static int ic_settings = 2131230952;

    public static int ic_settings_back_arrow_figma = 2131230953;

    public static int ic_settings_clean_mode_figma = 2131230954;

    public static int ic_settings_continuous_paste_figma = 2131230955;

    public static int ic_settings_duration_figma = 2131230956;

    public static int ic_settings_frequency_figma = 2131230957;

    public static int ic_settings_general_factory_reset_figma = 2131230958;

    public static int ic_settings_general_firmware_figma = 2131230959;

    public static int ic_settings_general_legal_figma = 2131230960;

    public static int ic_settings_general_share_figma = 2131230961;

    public static int ic_settings_general_voice_figma = 2131230962;

    public static int ic_settings_info_figma = 2131230963;

    public static int ic_settings_paste_amount_figma = 2131230964;

    public static int ic_settings_radio_selected_figma = 2131230965;

    public static int ic_settings_radio_unchecked_figma = 2131230966;

    public static int ic_settings_row_arrow_figma = 2131230967;

    public static int ic_settings_timer_figma = 2131230968;

    public static int ic_settings_volume_figma = 2131230969;

    public static int ic_share_device = 2131230970;

    public static int ic_splash_ino_logo = 2131230971;

    public static int ic_sun = 2131230972;

    public static int ic_timer = 2131230973;

    public static int ic_toothbrush_large = 2131230974;

    public static int ic_visibility = 2131230975;

    public static int ic_visibility_off = 2131230976;

    public static int ic_voice_control = 2131230977;

    public static int ic_wechat = 2131230978;

    public static int ic_wechat_auth_add_figma = 2131230979;

    public static int ic_wechat_auth_check_figma = 2131230980;

    public static int ic_wifi_illustration = 2131230981;

    public static int img_add_device_provision_hotspot_figma = 2131230982;

    public static int img_device_card_brush_figma = 2131230983;

    public static int img_device_empty = 2131230984;

    public static int img_device_empty_figma = 2131230985;

    public static int img_device_mascot = 2131230986;

    public static int img_device_sharing_empty_figma = 2131230987;

    public static int img_discovery_dental_care_figma = 2131230988;

    public static int img_discovery_event_banner_figma = 2131230989;

    public static int img_discovery_guide_toothbrush_cream_figma = 2131230990;

    public static int img_discovery_guide_toothbrush_pink_figma = 2131230991;

    public static int img_discovery_guide_toothbrush_purple_figma = 2131230992;

    public static int img_family_empty = 2131230993;

    public static int img_goal_gift_burst_large = 2131230994;

    public static int img_goal_gift_burst_small = 2131230995;

    public static int img_goal_gift_figma = 2131230996;

    public static int img_goal_history_circle = 2131230997;

    public static int img_manual_add_child_toothbrush_figma = 2131230998;

    public static int img_message_empty_figma = 2131230999;

    public static int img_toothbrush_purple = 2131231000;

    public static int img_wechat_auth_avatar_figma = 2131231001;

    public static int push = 2131231015;

    public static int push_small = 2131231016;

    private drawable() {}
  }

  public static final class id {
    public static int qr_barcode_view = 2131361981;

    private id() {}
  }

  public static final class layout {
    public static int view_qr_scanner = 2131558460;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class raw {
    public static int device_avatar_14_lottie = 2131689473;

    public static int device_avatar_15_lottie = 2131689474;

    public static int device_avatar_19_lottie = 2131689475;

    public static int device_avatar_1_lottie = 2131689476;

    public static int device_avatar_23_lottie = 2131689477;

    public static int device_avatar_27_lottie = 2131689478;

    public static int device_avatar_3_lottie = 2131689479;

    public static int device_avatar_9_lottie = 2131689480;

    public static int ic_calendar_detail_evening_figma = 2131689482;

    public static int ic_calendar_detail_failure_figma = 2131689483;

    public static int ic_calendar_detail_morning_figma = 2131689484;

    public static int ic_calendar_detail_warning_figma = 2131689485;

    public static int ic_calendar_status_failure_figma = 2131689486;

    public static int ic_calendar_status_idle_figma = 2131689487;

    public static int ic_calendar_status_success_figma = 2131689488;

    public static int ic_calendar_status_warning_figma = 2131689489;

    public static int ic_calendar_summary_evening_success_figma = 2131689490;

    public static int ic_firmware_cloud_check_figma = 2131689491;

    public static int ic_firmware_cloud_failure_figma = 2131689492;

    public static int ic_firmware_cloud_upload_figma = 2131689493;

    public static int ic_firmware_progress_marker_figma = 2131689494;

    public static int ic_firmware_success_reconnect_loader_figma = 2131689495;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131755038;

    public static int facebook_app_id = 2131755102;

    public static int facebook_client_token = 2131755103;

    public static int fb_login_protocol_scheme = 2131755104;

    public static int notification_permission_title = 2131755168;

    public static int notification_permission_message = 2131755169;

    public static int notification_permission_settings = 2131755170;

    public static int action_device_fallback_name = 2131755171;

    private string() {}
  }

  public static final class style {
    public static int Theme_Toothbrush = 2131820825;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131951617;

    public static int data_extraction_rules = 2131951618;

    public static int file_paths = 2131951619;

    private xml() {}
  }
}
