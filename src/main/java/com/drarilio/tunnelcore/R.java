package com.drarilio.tunnelcore;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int core_alert_rotation_unavailable_title = 2131689520;
        public static int core_alert_rotation_unavailable_text  = 2131689519;
        // Channel names and user-facing notification labels.
        public static int core_channel_tunnel_name  = 2131689524;
        public static int core_channel_tunnel_desc  = 2131689523;
        public static int core_channel_alerts_name  = 2131689522;
        public static int core_channel_alerts_desc  = 2131689521;
        public static int core_notif_title          = 2131689537;
        public static int core_notif_connected      = 2131689527;
        public static int core_notif_proxy_stopped  = 2131689531;
        public static int core_notif_killswitch_paused = 2131689528;
        public static int core_notif_starting_tunnel   = 2131689536;
        public static int core_notif_rotating_ip       = 2131689535;
        public static int core_notif_reconnected       = 2131689532;
        public static int core_notif_reconnecting_in   = 2131689533;
        public static int core_notif_network_changed   = 2131689529;
        public static int core_notif_no_config_stopped = 2131689530;
        public static int core_notif_applying_proxy_state = 2131689526;
        public static int core_notif_restarting_app     = 2131689534;
        public static int core_notif_applying_dns        = 2131689525;
    }
}
