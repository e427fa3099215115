package com.dalretix.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001e;
        public static int app_tagline = 0x7f11001f;
        public static int dialog_alert_title = 0x7f110040;
        public static int dialog_alert_message = 0x7f11003f;
        public static int notif_alert_title = 0x7f1100e2;
        public static int notif_alert_text_up = 0x7f1100e1;
        public static int notif_alert_text_down = 0x7f1100e0;
        public static int notif_title = 0x7f1100e5;
        public static int notif_text_empty = 0x7f1100e4;
        public static int notif_text_count = 0x7f1100e3;
        public static int hint_target_price = 0x7f11004b;
        public static int hint_search = 0x7f11004a;
        public static int hint_main = 0x7f110049;
        public static int btn_start_overlay = 0x7f11002b;
        public static int btn_stop_overlay = 0x7f11002c;
        public static int btn_cancel = 0x7f110028;
        public static int btn_save = 0x7f11002a;
        public static int btn_add = 0x7f110027;
        public static int btn_clear = 0x7f110029;
        public static int mode_ticker = 0x7f1100a1;
        public static int mode_card = 0x7f11009f;
        public static int mode_pill = 0x7f1100a0;
        public static int refresh_rate = 0x7f1100ee;
        public static int color_east = 0x7f11003d;
        public static int color_west = 0x7f11003e;
        public static int section_search = 0x7f1100f4;
        public static int section_watchlist = 0x7f1100f6;
        public static int section_studio = 0x7f1100f5;
        public static int toast_need_overlay_permission = 0x7f110100;
        public static int toast_already_added = 0x7f1100fe;
        public static int toast_added = 0x7f1100fd;
        public static int toast_invalid_price = 0x7f1100ff;
        public static int toast_symbol_not_found = 0x7f110101;
        public static int empty_watchlist = 0x7f110042;
        public static int row_name_placeholder = 0x7f1100ef;
        public static int channel_overlay_name = 0x7f110038;
        public static int channel_overlay_desc = 0x7f110037;
        public static int channel_alert_name = 0x7f110036;
        public static int channel_alert_desc = 0x7f110035;
        public static int label_shape = 0x7f110052;
        public static int label_radius = 0x7f110051;
        public static int label_color_scheme = 0x7f11004e;
        public static int label_font_size = 0x7f11004f;
        public static int label_opacity = 0x7f110050;
        public static int edge_hide = 0x7f110041;
        public static int overlay_empty_hint = 0x7f1100e7;
        public static int action_stop = 0x7f11001c;
        public static int action_passthrough = 0x7f11001b;
        public static int tile_label = 0x7f1100fc;
        public static int cd_price_alert = 0x7f110034;
        public static int ph_symbol = 0x7f1100ed;
        public static int status_idle = 0x7f1100fa;
        public static int status_running = 0x7f1100fb;
    }

    public static final class id {
        private id() {}
        public static int statusText = 0x7f090266;
        public static int toggleBtn = 0x7f090295;
        public static int symbolInput = 0x7f09026d;
        public static int addBtn = 0x7f090052;
        public static int watchlistRecycler = 0x7f0902b7;
        public static int rbTicker = 0x7f090216;
        public static int rbCard = 0x7f090210;
        public static int rbPill = 0x7f090211;
        public static int radioMode = 0x7f09020b;
        public static int rbR1 = 0x7f090212;
        public static int rbR3 = 0x7f090214;
        public static int rbR10 = 0x7f090213;
        public static int rbR30 = 0x7f090215;
        public static int radioRefresh = 0x7f09020c;
        public static int schemeBtn = 0x7f09022d;
        public static int radiusSeek = 0x7f09020e;
        public static int fontSeek = 0x7f090106;
        public static int opacitySeek = 0x7f0901dc;
        public static int edgeSwitch = 0x7f0900e5;
        public static int emptyHint = 0x7f0900ea;
        public static int pillText = 0x7f0901fd;
        public static int rowName = 0x7f090220;
        public static int rowSymbol = 0x7f090223;
        public static int rowPrice = 0x7f090222;
        public static int rowPct = 0x7f090221;
        public static int rowBell = 0x7f09021f;
        public static int radiusLabel = 0x7f09020d;
        public static int fontLabel = 0x7f090105;
        public static int opacityLabel = 0x7f0901db;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
        public static int item_watchlist = 0x7f0c002f;
        public static int view_pill = 0x7f0c00b3;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_pill = 0x7f070079;
        public static int ic_pill = 0x7f070099;
        public static int ic_tile = 0x7f07009b;
        public static int ic_launcher_foreground = 0x7f070091;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f05005f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_DalreTix = 0x7f120251;
        public static int LabelText = 0x7f120122;
        public static int SectionTitle = 0x7f120156;
    }
}
