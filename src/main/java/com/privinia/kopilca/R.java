package com.privinia.kopilca;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f020002;
        public static int widget_card = 0x7f02000a;
        public static int widget_text = 0x7f020011;
        public static int widget_muted = 0x7f02000f;
        public static int widget_income = 0x7f02000d;
        public static int widget_expense = 0x7f02000b;
        public static int widget_income_soft = 0x7f02000e;
        public static int widget_expense_soft = 0x7f02000c;
        public static int widget_button = 0x7f020009;
        public static int widget_pressed = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_logo = 0x7f040008;
        public static int ic_shortcut_income = 0x7f04000a;
        public static int ic_shortcut_expense = 0x7f040009;
        public static int ic_shortcut_statement = 0x7f04000b;
        public static int ic_shortcut_text = 0x7f04000c;
        public static int widget_bg = 0x7f04001f;
        public static int widget_button = 0x7f040020;
        public static int widget_chip_income = 0x7f040022;
        public static int widget_chip_expense = 0x7f040021;
        public static int ic_widget_minus = 0x7f04000e;
        public static int ic_widget_plus = 0x7f04000f;
        public static int ic_widget_up = 0x7f040011;
        public static int ic_widget_down = 0x7f04000d;
        public static int widget_ripple_round = 0x7f040023;
        public static int ic_widget_refresh = 0x7f040010;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class id {
        private id() {}
        public static int widget_root = 0x7f060074;
        public static int widget_title = 0x7f060075;
        public static int widget_balance = 0x7f06006f;
        public static int widget_totals = 0x7f060076;
        public static int widget_income = 0x7f060071;
        public static int widget_expense = 0x7f060070;
        public static int widget_add_income = 0x7f06006e;
        public static int widget_add_expense = 0x7f06006d;
        public static int widget_quick = 0x7f060072;
        public static int widget_refresh = 0x7f060073;
    }

    public static final class layout {
        private layout() {}
        public static int widget_month = 0x7f080009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
        public static int shortcut_income = 0x7f0a005b;
        public static int shortcut_income_long = 0x7f0a005c;
        public static int shortcut_expense = 0x7f0a0059;
        public static int shortcut_expense_long = 0x7f0a005a;
        public static int shortcut_statement = 0x7f0a005d;
        public static int shortcut_statement_long = 0x7f0a005e;
        public static int shortcut_text = 0x7f0a005f;
        public static int shortcut_text_long = 0x7f0a0060;
        public static int widget_description = 0x7f0a006b;
        public static int widget_preview_balance = 0x7f0a006c;
        public static int widget_preview_expense = 0x7f0a006d;
        public static int widget_preview_income = 0x7f0a006e;
        public static int widget_preview_text = 0x7f0a006f;
        public static int widget_preview_title = 0x7f0a0070;
        public static int widget_refresh = 0x7f0a0071;
    }

    public static final class style {
        private style() {}
        public static int Theme_Kopilka = 0x7f0b0009;
        public static int Theme_Kopilka_Quick = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 0x7f0d0003;
        public static int widget_month_info = 0x7f0d0004;
        public static int network_security_config = 0x7f0d0002;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int backup_rules = 0x7f0d0000;
    }

    public static final class font {
        private font() {}
        public static int inter_bold = 0x7f050000;
        public static int inter_medium = 0x7f050001;
        public static int inter_regular = 0x7f050002;
        public static int inter_semibold = 0x7f050003;
    }
}
