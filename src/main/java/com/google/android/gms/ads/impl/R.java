package com.google.android.gms.ads.impl;

// This is a generated file. Do not modify by hand.
public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int admob_close_button_black_circle_white_cross = 0x7f070050;

    public static final int admob_close_button_white_circle_black_cross = 0x7f070051;

    public static final int admob_close_button_white_cross = 0x7f070052;

    public static final int offline_dialog_background = 0x7f070086;

    public static final int offline_dialog_default_icon_42dp = 0x7f070087;
  }

  public static final class id {
    private id() {
    }

    public static final int offline_dialog_advertiser_name = 0x7f0900f3;

    public static final int offline_dialog_image = 0x7f0900f4;

    public static final int offline_dialog_text = 0x7f0900f5;
  }

  public static final class layout {
    private layout() {
    }

    public static final int offline_ads_dialog = 0x7f0c002d;
  }

  public static final class string {
    private string() {
    }

    public static final int native_body = 0x7f0f003c;

    public static final int native_headline = 0x7f0f003d;

    public static final int native_media_view = 0x7f0f003e;

    public static final int notifications_permission_confirm = 0x7f0f003f;

    public static final int notifications_permission_decline = 0x7f0f0040;

    public static final int notifications_permission_title = 0x7f0f0041;

    public static final int offline_dialog_image_description = 0x7f0f0042;

    public static final int offline_dialog_text = 0x7f0f0043;

    public static final int offline_notification_title = 0x7f0f0044;

    public static final int offline_notification_title_with_advertiser = 0x7f0f0045;

    public static final int offline_opt_in_confirm = 0x7f0f0046;

    public static final int offline_opt_in_decline = 0x7f0f0047;

    public static final int offline_opt_in_message = 0x7f0f0048;

    public static final int offline_opt_in_title = 0x7f0f0049;

    public static final int s1 = 0x7f0f004a;

    public static final int s2 = 0x7f0f004b;

    public static final int s3 = 0x7f0f004c;

    public static final int s4 = 0x7f0f004d;

    public static final int s5 = 0x7f0f004e;

    public static final int s6 = 0x7f0f004f;

    public static final int s7 = 0x7f0f0050;

    public static final int watermark_label_prefix = 0x7f0f0053;
  }
}
