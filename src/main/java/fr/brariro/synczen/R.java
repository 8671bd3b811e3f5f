package fr.brariro.synczen;

/**
 * Application resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_notification_sync = 0x7f050007;
        public static int synczen_server_hero = 0x7f050015;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int conflict_message = 0x7f0a000b;
        public static int conflict_override = 0x7f0a000c;
        public static int conflict_rename = 0x7f0a000d;
        public static int conflict_skip = 0x7f0a000e;
        public static int conflict_skip_all = 0x7f0a000f;
        public static int conflict_title = 0x7f0a0010;
        public static int error_network_unavailable = 0x7f0a0014;
        public static int error_ssid_not_matching = 0x7f0a0015;
        public static int error_storage_full = 0x7f0a0016;
        public static int error_wifi_not_connected = 0x7f0a0017;
        public static int notification_channel_sync_description = 0x7f0a0054;
        public static int notification_channel_sync_name = 0x7f0a0055;
        public static int notification_sync_complete = 0x7f0a0056;
        public static int notification_sync_failed = 0x7f0a0057;
        public static int notification_sync_in_progress = 0x7f0a0058;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SyncZen = 0x7f0b0008;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;

        private xml() {
        }
    }
}
