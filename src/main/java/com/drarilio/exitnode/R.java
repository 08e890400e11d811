package com.drarilio.exitnode;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name                     = 2131689500;
        public static int pairing_error                = 2131689753;
        public static int pairing_no_cellular          = 2131689754;
        public static int reboot_service_label         = 2131689762;
        public static int reboot_service_description   = 2131689761;
        public static int reboot_capture_prompt        = 2131689760;
        public static int reboot_step_saved            = 2131689763;
        public static int main_reboot_cleared          = 2131689619;
        public static int find_title                   = 2131689545;
        public static int find_subtitle                = 2131689544;
        public static int find_stop                    = 2131689543;
        public static int restart_app_toast            = 2131689764;
        public static int main_reboot_service_dialog_title   = 2131689622;
        public static int main_reboot_service_dialog_message = 2131689621;
        public static int main_reboot_service_enable_hint    = 2131689623;
        public static int main_reboot_dialog_title           = 2131689620;
        public static int main_btn_reboot        = 2131689580;
        public static int main_btn_reboot_clear  = 2131689581;
        public static int main_btn_reboot_step1  = 2131689582;
        public static int main_btn_reboot_step2  = 2131689583;
        public static int main_btn_reboot_step3  = 2131689584;
        public static int main_btn_cancel        = 2131689576;
        public static int main_record_dialog_title   = 2131689626;
        public static int main_record_dialog_message = 2131689625;
        public static int main_btn_start_recording   = 2131689587;

        public static int main_pin_hint              = 2131689614;

        public static int main_assistant_dialog_message   = 2131689565;
        public static int main_assistant_dialog_title     = 2131689566;
        public static int main_assistant_pick_hint        = 2131689567;
        public static int main_autostart_label            = 2131689568;
        public static int main_autostart_off              = 2131689569;
        public static int main_autostart_on               = 2131689570;
        public static int main_battery_find_hint          = 2131689571;
        public static int main_brand_name                 = 2131689572;
        public static int main_brand_tld                  = 2131689573;
        public static int main_btn_assistant_settings     = 2131689574;
        public static int main_btn_battery                = 2131689575;
        public static int main_btn_change_ip              = 2131689577;
        public static int main_btn_not_now                = 2131689578;
        public static int main_btn_open_settings          = 2131689579;
        public static int main_btn_save                   = 2131689585;
        public static int main_btn_start_proxy            = 2131689586;
        public static int main_btn_stop_proxy             = 2131689588;
        public static int main_btn_wifi_split             = 2131689589;
        public static int main_cd_start_proxy             = 2131689590;
        public static int main_cd_stop_proxy              = 2131689591;
        public static int main_chip_single_path           = 2131689592;
        public static int main_chip_wifi_split_on         = 2131689593;
        public static int main_details_assistant_off      = 2131689594;
        public static int main_details_assistant_on       = 2131689595;
        public static int main_details_down               = 2131689596;
        public static int main_details_line               = 2131689597;
        public static int main_details_restricted         = 2131689598;
        public static int main_details_unrestricted       = 2131689599;
        public static int main_details_up                 = 2131689600;
        public static int main_done_label_fmt             = 2131689601;
        public static int main_error_enter_pin            = 2131689602;
        public static int main_exit_ip_label              = 2131689603;
        public static int main_ip_check_new               = 2131689604;
        public static int main_ip_check_reconnecting      = 2131689605;
        public static int main_ip_check_same              = 2131689606;
        public static int main_keepalive_body             = 2131689607;
        public static int main_keepalive_title            = 2131689608;
        public static int main_language_dialog_title      = 2131689609;
        public static int main_language_system            = 2131689610;
        public static int main_pair_body                  = 2131689611;
        public static int main_pair_button                = 2131689612;
        public static int main_pair_title                 = 2131689613;
        public static int main_power_menu_failed          = 2131689615;
        public static int main_power_menu_opened          = 2131689616;
        public static int main_ready_line                 = 2131689617;
        public static int main_reboot_body                = 2131689618;
        public static int main_reboot_title               = 2131689624;
        public static int main_repair_link                = 2131689627;
        public static int main_rotate_field_hint          = 2131689628;
        public static int main_rotate_hint                = 2131689629;
        public static int main_rotate_invalid             = 2131689630;
        public static int main_rotate_off                 = 2131689631;
        public static int main_rotate_on                  = 2131689632;
        public static int main_status_connected_sub       = 2131689633;
        public static int main_status_connected_title     = 2131689634;
        public static int main_status_connecting_paired_sub = 2131689635;
        public static int main_status_connecting_sub      = 2131689636;
        public static int main_status_connecting_title    = 2131689637;
        public static int main_status_not_paired_sub      = 2131689638;
        public static int main_status_not_paired_title    = 2131689639;
        public static int main_status_pairing_failed_sub  = 2131689640;
        public static int main_status_pairing_failed_title = 2131689641;
        public static int main_status_pairing_sub         = 2131689642;
        public static int main_status_pairing_title       = 2131689643;
        public static int main_status_reconnecting_sub    = 2131689644;
        public static int main_status_reconnecting_title  = 2131689645;
        public static int main_status_repair_needed_sub   = 2131689646;
        public static int main_status_repair_needed_title = 2131689647;
        public static int main_status_starting_sub        = 2131689648;
        public static int main_status_starting_title      = 2131689649;
        public static int main_status_stopped_sub_dashboard = 2131689650;
        public static int main_status_stopped_sub_linked  = 2131689651;
        public static int main_status_stopped_title       = 2131689652;
        public static int main_tagline                    = 2131689653;
        public static int main_warn_assistant_action      = 2131689654;
        public static int main_warn_assistant_body        = 2131689655;
        public static int main_warn_assistant_title       = 2131689656;
        public static int main_warn_battery_action        = 2131689657;
        public static int main_warn_battery_body          = 2131689658;
        public static int main_warn_battery_title         = 2131689659;
        public static int main_warn_title_fmt             = 2131689660;
        public static int main_wifi_split_applied_off     = 2131689661;
        public static int main_wifi_split_applied_on      = 2131689662;
        public static int main_wifi_split_hint            = 2131689663;
        public static int main_wifi_split_off_label       = 2131689664;
        public static int main_wifi_split_on_label        = 2131689665;
        public static int main_wifi_split_panel           = 2131689666;
        public static int main_word_off                   = 2131689667;
        public static int main_word_on                    = 2131689668;
    }

    public static final class xml {
        private xml() {}
        public static int reboot_service   = 2131886082;
        public static int interaction_service = 2131886080;
        public static int recognition_service = 2131886083;
        public static int locales_config   = 2131886081;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_brand_logo            = 2131165320;
        public static int ic_launcher_background   = 2131165330;
        public static int ic_launcher_foreground   = 2131165331;
        public static int ic_launcher_monochrome   = 2131165332;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class plurals {
        private plurals() {}
        public static int main_reboot_dialog_message = 2131623936;
    }

    public static final class style {
        private style() {}
        public static int Theme_MobileProxy = 2131755636;
    }
}
