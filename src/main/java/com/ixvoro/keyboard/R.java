package com.ixvoro.keyboard;

public final class R {
    private R() {}

    public static final class color {
        public static int keyboard_accent = 0x7f010000;
        public static int keyboard_background = 0x7f010001;

        private color() {}
    }

    public static final class drawable {
        public static int ic_clipboard = 0x7f020000;
        public static int ic_close = 0x7f020001;
        public static int ic_delete = 0x7f020002;
        public static int ic_done = 0x7f020003;
        public static int ic_emoji = 0x7f020004;
        public static int ic_enter = 0x7f020005;
        public static int ic_globe = 0x7f020006;
        public static int ic_mic = 0x7f020007;
        public static int ic_mic_on = 0x7f020008;
        public static int ic_next = 0x7f020009;
        public static int ic_previous = 0x7f02000a;
        public static int ic_recent = 0x7f02000b;
        public static int ic_search = 0x7f02000c;
        public static int ic_send = 0x7f02000d;
        public static int ic_settings = 0x7f02000e;
        public static int ic_shift = 0x7f02000f;
        public static int ic_shift_lock = 0x7f020010;
        public static int ic_shift_on = 0x7f020011;
        public static int ic_stat_ixvoro = 0x7f020012;

        private drawable() {}
    }

    public static final class id {
        public static int try_field = 0x7f030000;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_background = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040002;
        public static int ic_launcher_monochrome = 0x7f040003;
        public static int ic_launcher_round = 0x7f040004;

        private mipmap() {}
    }

    public static final class plurals {
        public static int learned_count = 0x7f050000;

        private plurals() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int clips_clear = 0x7f060001;
        public static int clips_empty = 0x7f060002;
        public static int clips_forget = 0x7f060003;
        public static int clips_title = 0x7f060004;
        public static int emoji_activities = 0x7f060005;
        public static int emoji_flags = 0x7f060006;
        public static int emoji_food = 0x7f060007;
        public static int emoji_nature = 0x7f060008;
        public static int emoji_objects = 0x7f060009;
        public static int emoji_recent = 0x7f06000a;
        public static int emoji_recent_empty = 0x7f06000b;
        public static int emoji_smileys = 0x7f06000c;
        public static int emoji_symbols = 0x7f06000d;
        public static int emoji_travel = 0x7f06000e;
        public static int footer = 0x7f06000f;
        public static int height_large = 0x7f060010;
        public static int height_normal = 0x7f060011;
        public static int height_small = 0x7f060012;
        public static int language_auto = 0x7f060013;
        public static int language_hint = 0x7f060014;
        public static int language_title = 0x7f060015;
        public static int layout_auto = 0x7f060016;
        public static int layout_hint = 0x7f060017;
        public static int layout_title = 0x7f060018;
        public static int learned_clear = 0x7f060019;
        public static int learned_title = 0x7f06001a;
        public static int menu_keyboards = 0x7f06001b;
        public static int mic_allow = 0x7f06001c;
        public static int mic_denied = 0x7f06001d;
        public static int mic_granted = 0x7f06001e;
        public static int pref_autocaps = 0x7f06001f;
        public static int pref_autocaps_text = 0x7f060020;
        public static int pref_autocorrect = 0x7f060021;
        public static int pref_autocorrect_text = 0x7f060022;
        public static int pref_double_space = 0x7f060023;
        public static int pref_double_space_text = 0x7f060024;
        public static int pref_height = 0x7f060025;
        public static int pref_learn = 0x7f060026;
        public static int pref_learn_text = 0x7f060027;
        public static int pref_number_row = 0x7f060028;
        public static int pref_previews = 0x7f060029;
        public static int pref_sound = 0x7f06002a;
        public static int pref_sound_text = 0x7f06002b;
        public static int pref_suggestions = 0x7f06002c;
        public static int pref_suggestions_text = 0x7f06002d;
        public static int pref_vibrate = 0x7f06002e;
        public static int pref_vibrate_text = 0x7f06002f;
        public static int privacy_1 = 0x7f060030;
        public static int privacy_2 = 0x7f060031;
        public static int privacy_3 = 0x7f060032;
        public static int privacy_4 = 0x7f060033;
        public static int privacy_title = 0x7f060034;
        public static int setup_choose = 0x7f060035;
        public static int setup_choose_button = 0x7f060036;
        public static int setup_choose_text = 0x7f060037;
        public static int setup_enable = 0x7f060038;
        public static int setup_enable_button = 0x7f060039;
        public static int setup_enable_text = 0x7f06003a;
        public static int setup_ready = 0x7f06003b;
        public static int setup_title = 0x7f06003c;
        public static int space_de = 0x7f06003d;
        public static int space_en = 0x7f06003e;
        public static int space_fr = 0x7f06003f;
        public static int tagline = 0x7f060040;
        public static int touch_title = 0x7f060041;
        public static int try_hint = 0x7f060042;
        public static int try_title = 0x7f060043;
        public static int typing_title = 0x7f060044;
        public static int voice_error = 0x7f060045;
        public static int voice_listening = 0x7f060046;
        public static int voice_nothing = 0x7f060047;
        public static int voice_permission = 0x7f060048;
        public static int voice_text = 0x7f060049;
        public static int voice_title = 0x7f06004a;
        public static int voice_unavailable = 0x7f06004b;

        private string() {}
    }

    public static final class style {
        public static int KeyboardTheme = 0x7f070000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f080000;
        public static int locales_config = 0x7f080001;
        public static int method = 0x7f080002;

        private xml() {}
    }
}
