package com.brineren.vpn;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int brut_black = 0x7f050027;
        public static int brut_card = 0x7f050028;
        public static int brut_card_stroke = 0x7f050029;
        public static int brut_cyan = 0x7f05002a;
        public static int brut_danger = 0x7f05002b;
        public static int brut_muted = 0x7f05002c;
        public static int brut_text = 0x7f05002d;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_btn_filled = 0x7f070079;
        public static int bg_card = 0x7f07007a;
        public static int bg_chip = 0x7f07007b;
        public static int bg_dialog = 0x7f07007c;
        public static int bg_icon_circle = 0x7f07007d;
        public static int bg_input = 0x7f07007e;
        public static int bg_pill = 0x7f07007f;
        public static int bg_screen = 0x7f070080;
        public static int bg_stat_card = 0x7f070081;
        public static int bg_status_pill = 0x7f070082;
        public static int ic_download = 0x7f070099;
        public static int ic_help = 0x7f07009a;
        public static int ic_launcher_foreground = 0x7f07009c;
        public static int ic_logo_mark = 0x7f07009d;
        public static int ic_shield = 0x7f0700a6;
        public static int ic_upload = 0x7f0700a7;
    }
    public static final class id {
        private id() {}
        public static int btnBack = 0x7f080058;
        public static int btnCreate = 0x7f080059;
        public static int btnImportClipboard = 0x7f08005a;
        public static int btnImportFile = 0x7f08005b;
        public static int btnLink = 0x7f08005e;
        public static int btnRun = 0x7f08005c;
        public static int btnSupport = 0x7f08005d;
        public static int dlSpark = 0x7f08008f;
        public static int dlValue = 0x7f080090;
        public static int hint = 0x7f0800c2;
        public static int hsText = 0x7f0800c6;
        public static int inHost = 0x7f0800cd;
        public static int inPassword = 0x7f0800ce;
        public static int inSshPort = 0x7f0800cf;
        public static int inUser = 0x7f0800d0;
        public static int inWgPort = 0x7f0800d1;
        public static int ipText = 0x7f0800d6;
        public static int logView = 0x7f0800e5;
        public static int offGroup = 0x7f080130;
        public static int onGroup = 0x7f080132;
        public static int powerSwitch = 0x7f080151;
        public static int root = 0x7f08015e;
        public static int scroll = 0x7f080166;
        public static int serverAction = 0x7f080178;
        public static int serverCard = 0x7f080179;
        public static int serverSub = 0x7f08017a;
        public static int serverTitle = 0x7f08017b;
        public static int speedValue = 0x7f080189;
        public static int timer = 0x7f0801be;
        public static int ulSpark = 0x7f0801d1;
        public static int ulValue = 0x7f0801d2;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_setup = 0x7f0b001d;
        public static int dialog_settings = 0x7f0b002e;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }
    public static final class raw {
        private raw() {}
        public static int brut_default = 0x7f0f0000;
        public static int provision_awg = 0x7f0f0001;
    }
    public static final class string {
        private string() {}
        public static int action_disconnect = 0x7f10001b;
        public static int action_settings = 0x7f10001c;
        public static int app_name = 0x7f10001e;
        public static int btn_setup = 0x7f100026;
        public static int config_saved = 0x7f100032;
        public static int connected = 0x7f100033;
        public static int download = 0x7f100034;
        public static int err_auth = 0x7f100035;
        public static int err_bad_config = 0x7f100036;
        public static int err_empty = 0x7f100037;
        public static int err_empty_cfg = 0x7f100038;
        public static int err_generic = 0x7f100039;
        public static int err_host = 0x7f10003a;
        public static int err_hostkey = 0x7f10003b;
        public static int err_no_permission = 0x7f10003c;
        public static int err_password = 0x7f10003d;
        public static int err_port = 0x7f10003e;
        public static int err_refused = 0x7f10003f;
        public static int err_server = 0x7f100040;
        public static int err_timeout = 0x7f100041;
        public static int err_unknown_host = 0x7f100042;
        public static int err_user = 0x7f100043;
        public static int hint_connecting = 0x7f10004a;
        public static int hint_host_example = 0x7f10004b;
        public static int hint_no_config = 0x7f10004c;
        public static int hint_ssh_port_default = 0x7f10004d;
        public static int hint_swipe = 0x7f10004e;
        public static int hint_user_default = 0x7f10004f;
        public static int hint_wg_port_default = 0x7f100050;
        public static int hs_none = 0x7f100051;
        public static int hs_ok = 0x7f100052;
        public static int hs_wait = 0x7f100053;
        public static int import_clipboard = 0x7f100055;
        public static int import_file = 0x7f100056;
        public static int ip_label = 0x7f100057;
        public static int label_host = 0x7f100059;
        public static int label_password = 0x7f10005a;
        public static int label_ssh_port = 0x7f10005b;
        public static int label_user = 0x7f10005c;
        public static int label_wg_port = 0x7f10005d;
        public static int link_bad_code = 0x7f1000f0;
        public static int link_code_hint = 0x7f1000f1;
        public static int link_device = 0x7f1000f2;
        public static int link_device_hint = 0x7f1000f3;
        public static int link_do = 0x7f1000f4;
        public static int link_done = 0x7f1000f5;
        public static int log_connected = 0x7f10005e;
        public static int log_connecting = 0x7f10005f;
        public static int log_done = 0x7f100060;
        public static int log_running = 0x7f100061;
        public static int off = 0x7f1000c6;
        public static int power_description = 0x7f1000cc;
        public static int server_none = 0x7f1000d1;
        public static int server_none_sub = 0x7f1000d2;
        public static int server_sub = 0x7f1000d3;
        public static int server_sub_awg = 0x7f1000d4;
        public static int server_sub_plain = 0x7f1000d5;
        public static int settings_create = 0x7f1000d6;
        public static int settings_text = 0x7f1000d7;
        public static int settings_title = 0x7f1000d8;
        public static int setup_back = 0x7f1000d9;
        public static int setup_cancel = 0x7f1000da;
        public static int setup_done = 0x7f1000db;
        public static int setup_hostkey_hint = 0x7f1000dc;
        public static int setup_hostkey_title = 0x7f1000dd;
        public static int setup_note = 0x7f1000de;
        public static int setup_running = 0x7f1000df;
        public static int setup_subtitle = 0x7f1000e0;
        public static int setup_title = 0x7f1000e1;
        public static int setup_trust = 0x7f1000e2;
        public static int speed_fmt = 0x7f1000e5;
        public static int speed_unit = 0x7f1000e6;
        public static int speed_zero = 0x7f1000e7;
        public static int support = 0x7f1000e9;
        public static int support_ok = 0x7f1000ea;
        public static int support_text = 0x7f1000eb;
        public static int support_title = 0x7f1000ec;
        public static int timer_zero = 0x7f1000ed;
        public static int upload = 0x7f1000ee;
        public static int wait = 0x7f1000ef;
    }
    public static final class style {
        private style() {}
        public static int BrutDialog = 0x7f11011f;
        public static int Theme_Brut = 0x7f110222;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f130000;
    }
}
