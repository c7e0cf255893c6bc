package fr.ixdevel.agentos.companion;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int action_info = 0x7f050000;
        public static int action_ping = 0x7f050001;
        public static int add = 0x7f050002;
        public static int computer_address = 0x7f050003;
        public static int computer_check = 0x7f050004;
        public static int computer_id = 0x7f050005;
        public static int computer_id_full = 0x7f050006;
        public static int computer_name = 0x7f050007;
        public static int computer_status = 0x7f050008;
        public static int computer_status_detail = 0x7f050009;
        public static int empty = 0x7f05000a;
        public static int forget = 0x7f05000b;
        public static int identity = 0x7f05000c;
        public static int identity_id = 0x7f05000d;
        public static int identity_retry = 0x7f05000e;
        public static int list = 0x7f05000f;
        public static int notice = 0x7f050010;
        public static int notify_body = 0x7f050011;
        public static int notify_error = 0x7f050012;
        public static int notify_send = 0x7f050013;
        public static int notify_title = 0x7f050014;
        public static int open_address = 0x7f050015;
        public static int open_error = 0x7f050016;
        public static int open_send = 0x7f050017;
        public static int pair_addresses = 0x7f050018;
        public static int pair_confirm = 0x7f050019;
        public static int pair_continue = 0x7f05001a;
        public static int pair_done = 0x7f05001b;
        public static int pair_done_button = 0x7f05001c;
        public static int pair_done_text = 0x7f05001d;
        public static int pair_error = 0x7f05001e;
        public static int pair_failed = 0x7f05001f;
        public static int pair_failed_detail = 0x7f050020;
        public static int pair_failed_other = 0x7f050021;
        public static int pair_failed_text = 0x7f050022;
        public static int pair_id_full = 0x7f050023;
        public static int pair_id_short = 0x7f050024;
        public static int pair_link = 0x7f050025;
        public static int pair_listed = 0x7f050026;
        public static int pair_name = 0x7f050027;
        public static int pair_preview = 0x7f050028;
        public static int pair_preview_cancel = 0x7f050029;
        public static int pair_progress = 0x7f05002a;
        public static int pair_progress_cancel = 0x7f05002b;
        public static int pair_progress_text = 0x7f05002c;
        public static int pair_retry = 0x7f05002d;
        public static int pair_scan = 0x7f05002e;
        public static int pair_start = 0x7f05002f;
        public static int pair_valid = 0x7f050030;
        public static int refresh = 0x7f050031;
        public static int root = 0x7f050032;
        public static int row_details = 0x7f050033;
        public static int row_name = 0x7f050034;
        public static int row_status = 0x7f050035;
        public static int scan_blocked = 0x7f050036;
        public static int scan_blocked_text = 0x7f050037;
        public static int scan_hint = 0x7f050038;
        public static int scan_paste = 0x7f050039;
        public static int scan_preview = 0x7f05003a;
        public static int scan_settings = 0x7f05003b;
        public static int scroll = 0x7f05003c;
        public static int share_address = 0x7f05003d;
        public static int share_address_label = 0x7f05003e;
        public static int share_choice = 0x7f05003f;
        public static int share_choose = 0x7f050040;
        public static int share_close = 0x7f050041;
        public static int share_computers = 0x7f050042;
        public static int share_confirm = 0x7f050043;
        public static int share_message = 0x7f050044;
        public static int share_open_app = 0x7f050045;
        public static int task_ask_again = 0x7f050046;
        public static int task_cancel = 0x7f050047;
        public static int task_close = 0x7f050048;
        public static int task_detail = 0x7f050049;
        public static int task_evidence = 0x7f05004a;
        public static int task_evidence_label = 0x7f05004b;
        public static int task_heading = 0x7f05004c;
        public static int task_panel = 0x7f05004d;
        public static int task_progress = 0x7f05004e;
        public static int task_progress_label = 0x7f05004f;
        public static int task_result = 0x7f050050;
        public static int task_small_print = 0x7f050051;
        public static int task_spinner = 0x7f050052;
        public static int task_status = 0x7f050053;
        public static int task_subject = 0x7f050054;
        public static int task_verification = 0x7f050055;
    }

    public static final class bool {
        private bool() {}

        public static int light_system_bars = 0x7f010000;
    }

    public static final class color {
        private color() {}

        public static int status_ok = 0x7f020006;
        public static int status_problem = 0x7f020007;
        public static int status_neutral = 0x7f020005;
        public static int status_waiting = 0x7f020008;
        public static int icon_background = 0x7f020000;
        public static int icon_foreground = 0x7f020001;

        public static int scan_text = 0x7f020004;
        public static int scan_scrim = 0x7f020003;
        public static int panel_outline = 0x7f020002;
    }

    public static final class dimen {
        private dimen() {}

        public static int screen_padding = 0x7f030000;
        public static int touch_target = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040000;
        public static int panel = 0x7f040001;
    }

    public static final class layout {
        private layout() {}

        public static int activity_computer = 0x7f060000;
        public static int activity_main = 0x7f060001;
        public static int activity_pair = 0x7f060002;
        public static int activity_scan = 0x7f060003;
        public static int activity_share = 0x7f060004;
        public static int panel_task = 0x7f060005;
        public static int row_computer = 0x7f060006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f070000;
    }

    public static final class string {
        private string() {}

        public static int action_info = 0x7f090000;
        public static int action_info_note = 0x7f090001;
        public static int action_notify = 0x7f090002;
        public static int action_open = 0x7f090003;
        public static int action_ping = 0x7f090004;
        public static int action_ping_note = 0x7f090005;
        public static int actions_title = 0x7f090006;
        public static int app_name = 0x7f090007;
        public static int cancel = 0x7f090008;
        public static int computer_address = 0x7f090009;
        public static int computer_check = 0x7f09000a;
        public static int computer_gone = 0x7f09000b;
        public static int detail = 0x7f09000c;
        public static int device_id = 0x7f09000d;
        public static int done = 0x7f09000e;
        public static int failure_close = 0x7f09000f;
        public static int failure_copy = 0x7f090010;
        public static int failure_message = 0x7f090011;
        public static int failure_scan_title = 0x7f090012;
        public static int failure_title = 0x7f090013;
        public static int forget = 0x7f090014;
        public static int forget_confirm = 0x7f090015;
        public static int forget_message = 0x7f090016;
        public static int forget_question = 0x7f090017;
        public static int info_agents = 0x7f090018;
        public static int info_battery = 0x7f090019;
        public static int info_battery_charging = 0x7f09001a;
        public static int info_disk = 0x7f09001b;
        public static int info_machine = 0x7f09001c;
        public static int info_memory = 0x7f09001d;
        public static int info_memory_total = 0x7f09001e;
        public static int info_processor = 0x7f09001f;
        public static int info_processor_threads = 0x7f090020;
        public static int info_system = 0x7f090021;
        public static int info_version = 0x7f090022;
        public static int input_empty = 0x7f090023;
        public static int input_forbidden = 0x7f090024;
        public static int input_not_web = 0x7f090025;
        public static int input_too_long = 0x7f090026;
        public static int invite_expired = 0x7f090027;
        public static int invite_malformed = 0x7f090028;
        public static int invite_no_address = 0x7f090029;
        public static int invite_not_an_invite = 0x7f09002a;
        public static int main_add = 0x7f09002b;
        public static int main_computers = 0x7f09002c;
        public static int main_empty = 0x7f09002d;
        public static int main_identity = 0x7f09002e;
        public static int main_identity_loading = 0x7f09002f;
        public static int main_identity_unavailable = 0x7f090030;
        public static int main_loading = 0x7f090031;
        public static int main_refresh = 0x7f090032;
        public static int main_storage_damaged = 0x7f090033;
        public static int notify_body_label = 0x7f090034;
        public static int notify_send = 0x7f090035;
        public static int notify_title_label = 0x7f090036;
        public static int open_label = 0x7f090037;
        public static int open_send = 0x7f090038;
        public static int pair_address_label = 0x7f090039;
        public static int pair_already_listed = 0x7f09003a;
        public static int pair_confirm = 0x7f09003b;
        public static int pair_continue = 0x7f09003c;
        public static int pair_done = 0x7f09003d;
        public static int pair_done_note = 0x7f09003e;
        public static int pair_failed = 0x7f09003f;
        public static int pair_id_hint = 0x7f090040;
        public static int pair_id_label = 0x7f090041;
        public static int pair_intro = 0x7f090042;
        public static int pair_name_label = 0x7f090043;
        public static int pair_other_invitation = 0x7f090044;
        public static int pair_paste_label = 0x7f090045;
        public static int pair_paste_note = 0x7f090046;
        public static int pair_progress = 0x7f090047;
        public static int pair_question = 0x7f090048;
        public static int pair_scan = 0x7f090049;
        public static int pair_scan_note = 0x7f09004a;
        public static int pair_scan_other = 0x7f09004b;
        public static int pair_title = 0x7f09004c;
        public static int pair_valid_until = 0x7f09004d;
        public static int pairing_host_not_authenticated = 0x7f09004e;
        public static int pairing_invalid = 0x7f09004f;
        public static int pairing_no_active_session = 0x7f090050;
        public static int pairing_refused = 0x7f090051;
        public static int pairing_storage = 0x7f090052;
        public static int pairing_unreachable = 0x7f090053;
        public static int pairing_wrong_secret = 0x7f090054;
        public static int problem_cancelled = 0x7f090055;
        public static int problem_identity = 0x7f090056;
        public static int problem_internal = 0x7f090057;
        public static int problem_lost_after_start = 0x7f090058;
        public static int problem_lost_before_start = 0x7f090059;
        public static int problem_not_paired = 0x7f09005a;
        public static int problem_protocol = 0x7f09005b;
        public static int problem_refused = 0x7f09005c;
        public static int problem_revoked = 0x7f09005d;
        public static int problem_timeout = 0x7f09005e;
        public static int problem_unreachable = 0x7f09005f;
        public static int problem_wrong_device = 0x7f090060;
        public static int reach_checking = 0x7f090061;
        public static int reach_online = 0x7f090062;
        public static int reach_online_ms = 0x7f090063;
        public static int reach_unknown = 0x7f090064;
        public static int retry = 0x7f090065;
        public static int row_description = 0x7f090066;
        public static int row_details = 0x7f090067;
        public static int row_details_no_address = 0x7f090068;
        public static int scan_hint = 0x7f090069;
        public static int scan_no_camera = 0x7f09006a;
        public static int scan_not_invite = 0x7f09006b;
        public static int scan_open_settings = 0x7f09006c;
        public static int scan_paste_instead = 0x7f09006d;
        public static int scan_permission_denied = 0x7f09006e;
        public static int scan_preview_description = 0x7f09006f;
        public static int scan_title = 0x7f090070;
        public static int share_address_label = 0x7f090071;
        public static int share_choose = 0x7f090072;
        public static int share_computer = 0x7f090073;
        public static int share_confirm = 0x7f090074;
        public static int share_confirm_note = 0x7f090075;
        public static int share_label = 0x7f090076;
        public static int share_no_computer = 0x7f090077;
        public static int share_no_link = 0x7f090078;
        public static int share_open_app = 0x7f090079;
        public static int task_ask_again = 0x7f09007a;
        public static int task_ask_again_note = 0x7f09007b;
        public static int task_awaiting_approval = 0x7f09007c;
        public static int task_awaiting_approval_detail = 0x7f09007d;
        public static int task_busy = 0x7f09007e;
        public static int task_cancelled = 0x7f09007f;
        public static int task_cancelled_detail = 0x7f090080;
        public static int task_cancelling = 0x7f090081;
        public static int task_computer_said = 0x7f090082;
        public static int task_connecting = 0x7f090083;
        public static int task_dismiss = 0x7f090084;
        public static int task_evidence = 0x7f090085;
        public static int task_failed = 0x7f090086;
        public static int task_heading = 0x7f090087;
        public static int task_may_have_run = 0x7f090088;
        public static int task_no_result = 0x7f090089;
        public static int task_nothing_ran = 0x7f09008a;
        public static int task_progress = 0x7f09008b;
        public static int task_refused_by_user = 0x7f09008c;
        public static int task_refused_by_user_detail = 0x7f09008d;
        public static int task_refused_expired = 0x7f09008e;
        public static int task_refused_expired_detail = 0x7f09008f;
        public static int task_refused_other = 0x7f090090;
        public static int task_refused_parameters = 0x7f090091;
        public static int task_refused_policy = 0x7f090092;
        public static int task_refused_policy_detail = 0x7f090093;
        public static int task_refused_unsupported = 0x7f090094;
        public static int task_requested = 0x7f090095;
        public static int task_running = 0x7f090096;
        public static int task_succeeded = 0x7f090097;
        public static int task_timed_out = 0x7f090098;
        public static int task_verification = 0x7f090099;
    }

    public static final class plurals {
        private plurals() {}

        public static int info_threads = 0x7f080000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;

        public static int Button_Main = 0x7f0a0002;
        public static int Text = 0x7f0a0003;
        public static int Text_Emphasis = 0x7f0a0004;
        public static int Text_Mono = 0x7f0a0005;
        public static int Text_Note = 0x7f0a0006;
        public static int Text_Section = 0x7f0a0007;
        public static int Text_Title = 0x7f0a0008;

        public static int AppTheme_Scan = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0b0001;
        public static int backup_rules = 0x7f0b0000;
        public static int network_security_config = 0x7f0b0002;
    }
}
