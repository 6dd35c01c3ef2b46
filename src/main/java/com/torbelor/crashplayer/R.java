package com.torbelor.crashplayer;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int background_dark = 2131034142;
        public static int card_background = 2131034161;
        public static int icon_background = 2131034214;
        public static int primary = 2131034868;
        public static int primary_dark = 2131034869;
        public static int text_primary = 2131034890;
        public static int text_secondary = 2131034891;

        private color() {}
    }

    public static final class drawable {
        public static int chip_background = 2131165313;
        public static int default_game_icon = 2131165314;
        public static int ic_add = 2131165320;
        public static int ic_game_placeholder = 2131165330;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_save_placeholder = 2131165341;
        public static int splash_background = 2131165415;
        public static int splash_image = 2131165416;

        private drawable() {}
    }

    public static final class id {
        public static int action_about = 2131230771;
        public static int action_arcade = 2131230772;
        public static int action_search = 2131230789;
        public static int appbar = 2131230803;
        public static int arcade_cancel_button = 2131230805;
        public static int arcade_game_action = 2131230806;
        public static int arcade_game_author = 2131230807;
        public static int arcade_game_note = 2131230808;
        public static int arcade_game_rating = 2131230809;
        public static int arcade_game_rating_warning = 2131230810;
        public static int arcade_game_title = 2131230811;
        public static int arcade_library_empty = 2131230812;
        public static int arcade_library_recycler = 2131230813;
        public static int arcade_link_button = 2131230814;
        public static int arcade_link_code_button = 2131230815;
        public static int arcade_linked_group = 2131230816;
        public static int arcade_pairing_group = 2131230817;
        public static int arcade_pairing_status = 2131230818;
        public static int arcade_pairing_url = 2131230819;
        public static int arcade_progress = 2131230820;
        public static int arcade_reopen_button = 2131230821;
        public static int arcade_toolbar = 2131230822;
        public static int arcade_unlink_button = 2131230823;
        public static int arcade_unlinked_group = 2131230824;
        public static int arcade_user_code = 2131230825;
        public static int collapsing_toolbar = 2131230871;
        public static int delete_button = 2131230893;
        public static int empty_view = 2131230927;
        public static int fab_add_game = 2131230935;
        public static int game_author = 2131230953;
        public static int game_card = 2131230954;
        public static int game_count = 2131230955;
        public static int game_description = 2131230956;
        public static int game_icon = 2131230957;
        public static int game_last_played = 2131230958;
        public static int game_name = 2131230959;
        public static int game_orientation = 2131230960;
        public static int game_version = 2131230961;
        public static int games_recycler = 2131230962;
        public static int header_background = 2131230971;
        public static int header_title = 2131230972;
        public static int last_played_row = 2131230997;
        public static int play_button = 2131231117;
        public static int progress_bar = 2131231122;
        public static int save_count = 2131231136;
        public static int save_date = 2131231137;
        public static int save_filename = 2131231138;
        public static int save_icon = 2131231139;
        public static int save_size = 2131231142;
        public static int saves_empty = 2131231143;
        public static int saves_recycler = 2131231144;
        public static int sort_picker = 2131231180;
        public static int swipe_refresh = 2131231205;
        public static int toolbar = 2131231241;

        private id() {}
    }

    public static final class integer {
        public static int game_grid_columns = 2131296264;

        private integer() {}
    }

    public static final class layout {
        public static int activity_arcade_account = 2131427356;
        public static int activity_game_detail = 2131427357;
        public static int activity_launcher = 2131427358;
        public static int item_arcade_game = 2131427379;
        public static int item_game = 2131427380;
        public static int item_save = 2131427381;
        public static int item_section_header = 2131427382;

        private layout() {}
    }

    public static final class menu {
        public static int menu_launcher = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class string {
        public static int add_game = 2131755035;
        public static int app_name = 2131755037;
        public static int arcade_above_rating = 2131755039;
        public static int arcade_cancel = 2131755040;
        public static int arcade_denied = 2131755041;
        public static int arcade_download = 2131755042;
        public static int arcade_downloading = 2131755043;
        public static int arcade_expired = 2131755044;
        public static int arcade_expires_in = 2131755045;
        public static int arcade_in_library = 2131755046;
        public static int arcade_library_empty = 2131755047;
        public static int arcade_link_blurb = 2131755048;
        public static int arcade_link_button = 2131755049;
        public static int arcade_link_title = 2131755050;
        public static int arcade_link_use_code = 2131755051;
        public static int arcade_linked_title = 2131755052;
        public static int arcade_menu = 2131755053;
        public static int arcade_multiplayer_unsupported = 2131755054;
        public static int arcade_open_approval_page = 2131755055;
        public static int arcade_pairing_instructions = 2131755056;
        public static int arcade_pairing_title = 2131755057;
        public static int arcade_title = 2131755058;
        public static int arcade_unlink = 2131755059;
        public static int arcade_unlink_confirm = 2131755060;
        public static int arcade_unlink_confirm_title = 2131755061;
        public static int arcade_waiting = 2131755062;
        public static int cancel = 2131755076;
        public static int delete = 2131755082;
        public static int delete_failed = 2131755083;
        public static int delete_game = 2131755084;
        public static int delete_game_confirm = 2131755085;
        public static int delete_game_warning = 2131755086;
        public static int delete_save = 2131755087;
        public static int delete_save_confirm = 2131755088;
        public static int empty_library_message = 2131755089;
        public static int empty_library_title = 2131755090;
        public static int game_count = 2131755099;
        public static int game_deleted = 2131755100;
        public static int last_played = 2131755104;
        public static int no_save_files = 2131755205;
        public static int orientation = 2131755206;
        public static int play = 2131755212;
        public static int save_deleted = 2131755213;
        public static int save_files = 2131755214;
        public static int search_games = 2131755215;
        public static int sort_author = 2131755222;
        public static int sort_by = 2131755223;
        public static int sort_name = 2131755224;
        public static int sort_recently_played = 2131755225;

        private string() {}
    }

    public static final class style {
        public static int CrashPlayer_DialogButton = 2131820834;
        public static int CrashPlayer_PopupMenu = 2131820835;
        public static int Theme_CrashPlayer = 2131821091;
        public static int Theme_CrashPlayer_Dialog = 2131821092;
        public static int Theme_CrashPlayer_Game = 2131821093;
        public static int Theme_CrashPlayer_Splash = 2131821094;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int game_mode_config = 2131951618;

        private xml() {}
    }
}
