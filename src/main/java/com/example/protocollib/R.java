package com.example.protocollib;

public final class R {
    private R() {}

    public static final class style {
        public static final int NeteaseUniSDK                         = 0x7f0a0181;
        public static final int NeteaseUniSDK_AlertDialog             = 0x7f0a018e;
        public static final int NeteaseUniSDK_AntiAddiction           = 0x7f0a0182;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme = 0x7f0a0183;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H13
                                                                      = 0x7f0a0184;
        public static final int NeteaseUniSDK_AntiAddiction_FontTheme_H15
                                                                      = 0x7f0a0185;
        public static final int NeteaseUniSDK_FontTheme               = 0x7f0a0186;
        public static final int NeteaseUniSDK_FontTheme_H15           = 0x7f0a0187;
        public static final int NeteaseUniSDK_FontTheme_H16           = 0x7f0a0188;
        public static final int NeteaseUniSDK_Shadow                  = 0x7f0a0189;
        public static final int NeteaseUniSDK_Shadow_02               = 0x7f0a018a;
        public static final int NeteaseUniSDK_Window                  = 0x7f0a018b;
        public static final int NeteaseUniSDK_Window_02               = 0x7f0a018c;
        public static final int NeteaseUniSDK_Window_02_Dialog        = 0x7f0a018d;
        public static final int unisdk_protocol_dialog                = 0x7f0a0190;
        public static final int unisdk_webview_dialog                 = 0x7f0a018f;

        private style() {}
    }

    public static final class string {
        public static final int unisdk_alert_dialog_info              = 0x7f08002d;
        public static final int unisdk_alert_dialog_positive          = 0x7f08002e;
        public static final int unisdk_alert_dialog_tips              = 0x7f08002f;
        public static final int unisdk_protocol_accept                = 0x7f080030;
        public static final int unisdk_protocol_confirm               = 0x7f080031;
        public static final int unisdk_protocol_reject                = 0x7f080032;
        public static final int unisdk_protocol_reject_confirm_back   = 0x7f080033;
        public static final int unisdk_protocol_reject_confirm_msg    = 0x7f080034;
        public static final int unisdk_protocol_reject_confirm_ok     = 0x7f080035;
        public static final int unisdk_protocol_title                 = 0x7f080036;

        private string() {}
    }

    public static final class layout {
        public static final int uni_p_view                  = 0x7f040073;
        public static final int unisdk_alert_dialog_view    = 0x7f040071;
        public static final int unisdk_webview_progressdialog
                                                            = 0x7f040072;

        private layout() {}
    }

    public static final class id {
        public static final int progressBar1                = 0x7f0e013e;
        public static final int protocol_agree_tv           = 0x7f0e0146;
        public static final int protocol_center_layout      = 0x7f0e0147;
        public static final int uni_p_accept_btn            = 0x7f0e0148;
        public static final int uni_p_accept_ll             = 0x7f0e0149;
        public static final int uni_p_botttom_layout        = 0x7f0e014a;
        public static final int uni_p_confirm_btn           = 0x7f0e014b;
        public static final int uni_p_confirm_ll            = 0x7f0e014c;
        public static final int uni_p_left_btn              = 0x7f0e014d;
        public static final int uni_p_logo_iv               = 0x7f0e014e;
        public static final int uni_p_page_tv               = 0x7f0e014f;
        public static final int uni_p_reject_btn            = 0x7f0e0150;
        public static final int uni_p_reject_ll             = 0x7f0e0151;
        public static final int uni_p_right_btn             = 0x7f0e0152;
        public static final int uni_p_title_line            = 0x7f0e0153;
        public static final int uni_p_title_tv              = 0x7f0e0154;
        public static final int uni_p_top_layout            = 0x7f0e0155;
        public static final int uni_p_tv                    = 0x7f0e0156;
        public static final int unisdk__alert_btn_divider   = 0x7f0e013f;
        public static final int unisdk__alert_dialog_footer = 0x7f0e0140;
        public static final int unisdk__alert_dialog_selector
                                                            = 0x7f0e0141;
        public static final int unisdk__alert_message       = 0x7f0e0142;
        public static final int unisdk__alert_negative      = 0x7f0e0143;
        public static final int unisdk__alert_positive      = 0x7f0e0144;
        public static final int unisdk__alert_title         = 0x7f0e0145;

        private id() {}
    }

    public static final class drawable {
        public static final int unisdk_alert_dialog__img_bg = 0x7f020119;
        public static final int unisdk_alert_dialog__negative_btn
                                                            = 0x7f020117;
        public static final int unisdk_alert_dialog__negative_btn_normal
                                                            = 0x7f02011a;
        public static final int unisdk_alert_dialog__negative_btn_pressed
                                                            = 0x7f02011b;
        public static final int unisdk_alert_dialog__positive_btn
                                                            = 0x7f020118;
        public static final int unisdk_alert_dialog__positive_btn_normal
                                                            = 0x7f02011c;
        public static final int unisdk_alert_dialog__positive_btn_pressed
                                                            = 0x7f02011d;
        public static final int unisdk_protocol_green_btn_selector
                                                            = 0x7f02011f;
        public static final int unisdk_protocol_left        = 0x7f020121;
        public static final int unisdk_protocol_left_white  = 0x7f020122;
        public static final int unisdk_protocol_line        = 0x7f020123;
        public static final int unisdk_protocol_logo        = 0x7f020124;
        public static final int unisdk_protocol_logo_envoy  = 0x7f020125;
        public static final int unisdk_protocol_logo_long   = 0x7f020126;
        public static final int unisdk_protocol_red_btn_selector
                                                            = 0x7f020120;
        public static final int unisdk_protocol_right       = 0x7f020127;
        public static final int unisdk_protocol_right_white = 0x7f020128;
        public static final int unisdk_webview_close        = 0x7f02011e;

        private drawable() {}
    }

    public static final class dimen {
        public static final int unisdk__anti_addiction_dialog_width
                                                            = 0x7f0900d5;
        public static final int unisdk__anti_addiction_font_13
                                                            = 0x7f0900d6;
        public static final int unisdk__anti_addiction_font_15
                                                            = 0x7f0900d7;
        public static final int unisdk__btn_02_height       = 0x7f0900d8;
        public static final int unisdk__btn_02_width        = 0x7f0900d9;
        public static final int unisdk__dialog_content_max_height
                                                            = 0x7f0900da;
        public static final int unisdk__font_h15            = 0x7f0900db;
        public static final int unisdk__font_h16            = 0x7f0900dc;
        public static final int unisdk__shadow_btn_02_landscape_height
                                                            = 0x7f0900dd;
        public static final int unisdk__space_10            = 0x7f0900de;
        public static final int unisdk__space_15            = 0x7f0900df;
        public static final int unisdk__space_20            = 0x7f0900e0;
        public static final int unisdk__space_5             = 0x7f0900e1;
        public static final int unisdk__space_53            = 0x7f0900e2;
        public static final int unisdk__space_6             = 0x7f0900e3;
        public static final int unisdk__space_9             = 0x7f0900e4;
        public static final int unisdk__window_inner_02_height
                                                            = 0x7f0900e5;
        public static final int unisdk__window_inner_02_width
                                                            = 0x7f0900e6;
        public static final int unisdk_protocol_view_bottom_height
                                                            = 0x7f0900e7;
        public static final int unisdk_protocol_view_btn_width
                                                            = 0x7f0900e8;
        public static final int unisdk_protocol_view_top_height
                                                            = 0x7f0900e9;

        private dimen() {}
    }

    public static final class color {
        public static final int unisdk__anti_addiction_font_13
                                                            = 0x7f0d009e;
        public static final int unisdk__anti_addiction_font_15
                                                            = 0x7f0d009f;
        public static final int unisdk__font_h15            = 0x7f0d00a0;
        public static final int unisdk__font_h15_pressed    = 0x7f0d00a1;
        public static final int unisdk__font_h16            = 0x7f0d00a2;
        public static final int unisdk__transparent         = 0x7f0d00a3;
        public static final int unisdk_alert_dialog__selector_font_h15
                                                            = 0x7f0d00a4;
        public static final int unisdk_protocol_color_dark_green
                                                            = 0x7f0d00a5;
        public static final int unisdk_protocol_color_dark_red
                                                            = 0x7f0d00a6;
        public static final int unisdk_protocol_color_light_green
                                                            = 0x7f0d00a7;
        public static final int unisdk_protocol_color_light_red
                                                            = 0x7f0d00a8;
        public static final int unisdk_protocol_color_white = 0x7f0d00a9;

        private color() {}
    }

    public static final class bool {
        public static final int unisdk__config_landscape    = 0x7f0b0004;
        public static final int unisdk_common_isTablet      = 0x7f0b0005;

        private bool() {}
    }
}
