package ru.veltador.app;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f010000;
        public static int logo_gear = 0x7f010001;
        public static int nav_add = 0x7f010002;
        public static int nav_favorite = 0x7f010003;
        public static int nav_home = 0x7f010004;
        public static int nav_menu = 0x7f010005;
        public static int nav_messages = 0x7f010006;
        public static int nav_profile = 0x7f010007;
        public static int nav_search = 0x7f010008;
        public static int notification_icon = 0x7f010009;
        public static int quick_add = 0x7f01000a;
        public static int quick_add_on_light = 0x7f01000b;
        public static int quick_add_white = 0x7f01000c;
        public static int quick_favorites = 0x7f01000d;
        public static int quick_favorites_on_light = 0x7f01000e;
        public static int quick_favorites_white = 0x7f01000f;
        public static int quick_messages = 0x7f010010;
        public static int quick_messages_on_light = 0x7f010011;
        public static int quick_messages_white = 0x7f010012;
        public static int quick_profile = 0x7f010013;
        public static int quick_profile_on_light = 0x7f010014;
        public static int quick_profile_white = 0x7f010015;
        public static int quick_requests = 0x7f010016;
        public static int quick_requests_on_light = 0x7f010017;
        public static int quick_requests_white = 0x7f010018;
        public static int quick_search = 0x7f010019;
        public static int quick_search_on_light = 0x7f01001a;
        public static int quick_search_white = 0x7f01001b;
        public static int quick_settings = 0x7f01001c;
        public static int quick_settings_on_light = 0x7f01001d;
        public static int quick_settings_white = 0x7f01001e;
        public static int quick_subscriptions = 0x7f01001f;
        public static int quick_subscriptions_on_light = 0x7f010020;
        public static int quick_subscriptions_white = 0x7f010021;
        public static int quick_support = 0x7f010022;
        public static int quick_support_on_light = 0x7f010023;
        public static int quick_support_white = 0x7f010024;
        public static int startup_empty = 0x7f010025;
        public static int widget_brand_dark = 0x7f010026;
        public static int widget_brand_light = 0x7f010027;
        public static int widget_preview_large = 0x7f010028;
        public static int widget_preview_medium = 0x7f010029;
        public static int widget_preview_small = 0x7f01002a;
        public static int widget_preview_surface = 0x7f01002b;
        public static int widget_preview_wide = 0x7f01002c;
    }

    public static final class id {
        private id() {}

        public static int widget_actions = 0x7f020000;
        public static int widget_background = 0x7f020001;
        public static int widget_brand_name = 0x7f020002;
        public static int widget_content = 0x7f020003;
        public static int widget_divider_0 = 0x7f020004;
        public static int widget_divider_1 = 0x7f020005;
        public static int widget_divider_2 = 0x7f020006;
        public static int widget_header = 0x7f020007;
        public static int widget_icon_0 = 0x7f020008;
        public static int widget_icon_1 = 0x7f020009;
        public static int widget_icon_2 = 0x7f02000a;
        public static int widget_icon_3 = 0x7f02000b;
        public static int widget_label_0 = 0x7f02000c;
        public static int widget_label_1 = 0x7f02000d;
        public static int widget_label_2 = 0x7f02000e;
        public static int widget_label_3 = 0x7f02000f;
        public static int widget_logo = 0x7f020010;
        public static int widget_settings = 0x7f020011;
        public static int widget_slot_0 = 0x7f020012;
        public static int widget_slot_1 = 0x7f020013;
        public static int widget_slot_2 = 0x7f020014;
        public static int widget_slot_3 = 0x7f020015;
    }

    public static final class layout {
        private layout() {}

        public static int widget_large = 0x7f030000;
        public static int widget_preview_large = 0x7f030001;
        public static int widget_preview_medium = 0x7f030002;
        public static int widget_preview_small = 0x7f030003;
        public static int widget_preview_wide = 0x7f030004;
        public static int widget_quick = 0x7f030005;
        public static int widget_tiny = 0x7f030006;
    }

    public static final class string {
        private string() {}

        public static int quick_favorites = 0x7f040000;
        public static int quick_messages = 0x7f040001;
        public static int quick_search = 0x7f040002;
        public static int quick_subscriptions = 0x7f040003;
        public static int widget_description = 0x7f040004;
        public static int widget_large = 0x7f040005;
        public static int widget_medium = 0x7f040006;
        public static int widget_small = 0x7f040007;
        public static int widget_wide = 0x7f040008;
    }

    public static final class style {
        private style() {}

        public static int AppDialogDark = 0x7f050000;
        public static int AppDialogLight = 0x7f050001;
        public static int AppPreviewDark = 0x7f050002;
        public static int AppPreviewLight = 0x7f050003;
        public static int AppTheme = 0x7f050004;
        public static int AppThemeDark = 0x7f050005;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f060000;
        public static int data_extraction_rules = 0x7f060001;
        public static int shortcuts = 0x7f060002;
        public static int widget_large = 0x7f060003;
        public static int widget_medium = 0x7f060004;
        public static int widget_small = 0x7f060005;
        public static int widget_wide = 0x7f060006;
    }
}
