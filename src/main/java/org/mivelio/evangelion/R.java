package org.mivelio.evangelion;

/** Resource IDs for the app's themes, artwork and icons. */
public final class R {

    public static final class color {
        public static final int appearance_auto_cover=0x7f020001,appearance_auto_spine=0x7f020009,appearance_auto_paper=0x7f020007,appearance_auto_ink=0x7f020004,appearance_auto_muted=0x7f020005,appearance_auto_accent=0x7f020000,appearance_auto_surface=0x7f02000a,appearance_auto_page=0x7f020006,appearance_auto_trim=0x7f02000b,appearance_auto_icon=0x7f020003,appearance_auto_shade=0x7f020008,appearance_auto_edge=0x7f020002,
                appearance_light_cover=0x7f02003d,appearance_light_spine=0x7f020045,appearance_light_paper=0x7f020043,appearance_light_ink=0x7f020040,appearance_light_muted=0x7f020041,appearance_light_accent=0x7f02003c,appearance_light_surface=0x7f020046,appearance_light_page=0x7f020042,appearance_light_trim=0x7f020047,appearance_light_icon=0x7f02003f,appearance_light_shade=0x7f020044,appearance_light_edge=0x7f02003e,
                appearance_sepia_cover=0x7f020085,appearance_sepia_spine=0x7f02008d,appearance_sepia_paper=0x7f02008b,appearance_sepia_ink=0x7f020088,appearance_sepia_muted=0x7f020089,appearance_sepia_accent=0x7f020084,appearance_sepia_surface=0x7f02008e,appearance_sepia_page=0x7f02008a,appearance_sepia_trim=0x7f02008f,appearance_sepia_icon=0x7f020087,appearance_sepia_shade=0x7f02008c,appearance_sepia_edge=0x7f020086,
                appearance_rose_cover=0x7f020079,appearance_rose_spine=0x7f020081,appearance_rose_paper=0x7f02007f,appearance_rose_ink=0x7f02007c,appearance_rose_muted=0x7f02007d,appearance_rose_accent=0x7f020078,appearance_rose_surface=0x7f020082,appearance_rose_page=0x7f02007e,appearance_rose_trim=0x7f020083,appearance_rose_icon=0x7f02007b,appearance_rose_shade=0x7f020080,appearance_rose_edge=0x7f02007a,
                appearance_mist_cover=0x7f020055,appearance_mist_spine=0x7f02005d,appearance_mist_paper=0x7f02005b,appearance_mist_ink=0x7f020058,appearance_mist_muted=0x7f020059,appearance_mist_accent=0x7f020054,appearance_mist_surface=0x7f02005e,appearance_mist_page=0x7f02005a,appearance_mist_trim=0x7f02005f,appearance_mist_icon=0x7f020057,appearance_mist_shade=0x7f02005c,appearance_mist_edge=0x7f020056,
                appearance_dark_cover=0x7f020025,appearance_dark_spine=0x7f02002d,appearance_dark_paper=0x7f02002b,appearance_dark_ink=0x7f020028,appearance_dark_muted=0x7f020029,appearance_dark_accent=0x7f020024,appearance_dark_surface=0x7f02002e,appearance_dark_page=0x7f02002a,appearance_dark_trim=0x7f02002f,appearance_dark_icon=0x7f020027,appearance_dark_shade=0x7f02002c,appearance_dark_edge=0x7f020026,
                appearance_black_cover=0x7f02000d,appearance_black_spine=0x7f020015,appearance_black_paper=0x7f020013,appearance_black_ink=0x7f020010,appearance_black_muted=0x7f020011,appearance_black_accent=0x7f02000c,appearance_black_surface=0x7f020016,appearance_black_page=0x7f020012,appearance_black_trim=0x7f020017,appearance_black_icon=0x7f02000f,appearance_black_shade=0x7f020014,appearance_black_edge=0x7f02000e,
                appearance_ocean_cover=0x7f020061,appearance_ocean_spine=0x7f020069,appearance_ocean_paper=0x7f020067,appearance_ocean_ink=0x7f020064,appearance_ocean_muted=0x7f020065,appearance_ocean_accent=0x7f020060,appearance_ocean_surface=0x7f02006a,appearance_ocean_page=0x7f020066,appearance_ocean_trim=0x7f02006b,appearance_ocean_icon=0x7f020063,appearance_ocean_shade=0x7f020068,appearance_ocean_edge=0x7f020062,
                appearance_burgundy_cover=0x7f020019,appearance_burgundy_spine=0x7f020021,appearance_burgundy_paper=0x7f02001f,appearance_burgundy_ink=0x7f02001c,appearance_burgundy_muted=0x7f02001d,appearance_burgundy_accent=0x7f020018,appearance_burgundy_surface=0x7f020022,appearance_burgundy_page=0x7f02001e,appearance_burgundy_trim=0x7f020023,appearance_burgundy_icon=0x7f02001b,appearance_burgundy_shade=0x7f020020,appearance_burgundy_edge=0x7f02001a,
                appearance_ivory_cover=0x7f020031,appearance_ivory_spine=0x7f020039,appearance_ivory_paper=0x7f020037,appearance_ivory_ink=0x7f020034,appearance_ivory_muted=0x7f020035,appearance_ivory_accent=0x7f020030,appearance_ivory_surface=0x7f02003a,appearance_ivory_page=0x7f020036,appearance_ivory_trim=0x7f02003b,appearance_ivory_icon=0x7f020033,appearance_ivory_shade=0x7f020038,appearance_ivory_edge=0x7f020032,
                appearance_plum_cover=0x7f02006d,appearance_plum_spine=0x7f020075,appearance_plum_paper=0x7f020073,appearance_plum_ink=0x7f020070,appearance_plum_muted=0x7f020071,appearance_plum_accent=0x7f02006c,appearance_plum_surface=0x7f020076,appearance_plum_page=0x7f020072,appearance_plum_trim=0x7f020077,appearance_plum_icon=0x7f02006f,appearance_plum_shade=0x7f020074,appearance_plum_edge=0x7f02006e,
                appearance_slate_cover=0x7f020091,appearance_slate_spine=0x7f020099,appearance_slate_paper=0x7f020097,appearance_slate_ink=0x7f020094,appearance_slate_muted=0x7f020095,appearance_slate_accent=0x7f020090,appearance_slate_surface=0x7f02009a,appearance_slate_page=0x7f020096,appearance_slate_trim=0x7f02009b,appearance_slate_icon=0x7f020093,appearance_slate_shade=0x7f020098,appearance_slate_edge=0x7f020092,
                appearance_midnight_cover=0x7f020049,appearance_midnight_spine=0x7f020051,appearance_midnight_paper=0x7f02004f,appearance_midnight_ink=0x7f02004c,appearance_midnight_muted=0x7f02004d,appearance_midnight_accent=0x7f020048,appearance_midnight_surface=0x7f020052,appearance_midnight_page=0x7f02004e,appearance_midnight_trim=0x7f020053,appearance_midnight_icon=0x7f02004b,appearance_midnight_shade=0x7f020050,appearance_midnight_edge=0x7f02004a;
    }

    public static final class bool {
        public static final int appearance_auto_light = 0x7f010000, appearance_light_light = 0x7f010005,
                appearance_sepia_light = 0x7f01000b, appearance_rose_light = 0x7f01000a,
                appearance_mist_light = 0x7f010007, appearance_dark_light = 0x7f010003,
                appearance_black_light = 0x7f010001, appearance_ocean_light = 0x7f010008,
                appearance_burgundy_light = 0x7f010002, appearance_ivory_light = 0x7f010004,
                appearance_plum_light = 0x7f010009, appearance_slate_light = 0x7f01000c,
                appearance_midnight_light = 0x7f010006;
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f040000,
                icon_foreground = 0x7f04000e, ic_launcher_auto = 0x7f040001,
                icon_foreground_auto = 0x7f04000f, ic_launcher_light = 0x7f040006,
                icon_foreground_light = 0x7f040014, ic_launcher_sepia = 0x7f04000c,
                icon_foreground_sepia = 0x7f04001a, ic_launcher_rose = 0x7f04000b,
                icon_foreground_rose = 0x7f040019, ic_launcher_mist = 0x7f040008,
                icon_foreground_mist = 0x7f040016, ic_launcher_dark = 0x7f040004,
                icon_foreground_dark = 0x7f040012, ic_launcher_black = 0x7f040002,
                icon_foreground_black = 0x7f040010, ic_launcher_ocean = 0x7f040009,
                icon_foreground_ocean = 0x7f040017, ic_launcher_burgundy = 0x7f040003,
                icon_foreground_burgundy = 0x7f040011, ic_launcher_ivory = 0x7f040005,
                icon_foreground_ivory = 0x7f040013, ic_launcher_plum = 0x7f04000a,
                icon_foreground_plum = 0x7f040018, ic_launcher_slate = 0x7f04000d,
                icon_foreground_slate = 0x7f04001b, ic_launcher_midnight = 0x7f040007,
                icon_foreground_midnight = 0x7f040015;
    }

    public static final class drawable {
        public static final int splash_art_auto = 0x7f03000e, splash_art_light = 0x7f030013,
                splash_art_sepia = 0x7f030019, splash_art_rose = 0x7f030018,
                splash_art_mist = 0x7f030015, splash_art_dark = 0x7f030011,
                splash_art_black = 0x7f03000f, splash_art_ocean = 0x7f030016,
                splash_art_burgundy = 0x7f030010, splash_art_ivory = 0x7f030012,
                splash_art_plum = 0x7f030017, splash_art_slate = 0x7f03001a,
                splash_art_midnight = 0x7f030014, startup_art_auto = 0x7f030029,
                startup_art_light = 0x7f03002e, startup_art_sepia = 0x7f030034,
                startup_art_rose = 0x7f030033, startup_art_mist = 0x7f030030,
                startup_art_dark = 0x7f03002c, startup_art_black = 0x7f03002a,
                startup_art_ocean = 0x7f030031, startup_art_burgundy = 0x7f03002b,
                startup_art_ivory = 0x7f03002d, startup_art_plum = 0x7f030032,
                startup_art_slate = 0x7f030035, startup_art_midnight = 0x7f03002f,
                launch_window_auto = 0x7f030000, launch_window_light = 0x7f030005,
                launch_window_sepia = 0x7f03000b, launch_window_rose = 0x7f03000a,
                launch_window_mist = 0x7f030007, launch_window_dark = 0x7f030003,
                launch_window_black = 0x7f030001, launch_window_ocean = 0x7f030008,
                launch_window_burgundy = 0x7f030002, launch_window_ivory = 0x7f030004,
                launch_window_plum = 0x7f030009, launch_window_slate = 0x7f03000c,
                launch_window_midnight = 0x7f030006;
        public static final int splash_bible_auto = 0x7f03001c, splash_bible_light = 0x7f030021,
                splash_bible_sepia = 0x7f030027, splash_bible_rose = 0x7f030026,
                splash_bible_mist = 0x7f030023, splash_bible_dark = 0x7f03001f,
                splash_bible_black = 0x7f03001d, splash_bible_ocean = 0x7f030024,
                splash_bible_burgundy = 0x7f03001e, splash_bible_ivory = 0x7f030020,
                splash_bible_plum = 0x7f030025, splash_bible_slate = 0x7f030028,
                splash_bible_midnight = 0x7f030022;
        public static final int splash_bible = 0x7f03001b,
                narration_cross = 0x7f03000d;
    }

    public static final class style {
        public static final int AppThemeBase = 0x7f050002, AppThemeLight = 0x7f050007, AppTheme = 0x7f050000,
                AppThemeSepia = 0x7f05000e, AppThemeRose = 0x7f05000d, AppThemeMist = 0x7f050009,
                AppThemeDark = 0x7f050005, AppThemeBlack = 0x7f050003, AppThemeOcean = 0x7f05000a,
                AppThemeBurgundy = 0x7f050004, AppThemeIvory = 0x7f050006, AppThemePlum = 0x7f05000b,
                AppThemeSlate = 0x7f05000f, AppThemeReader = 0x7f05000c, AppThemeMidnight = 0x7f050008,
                AppThemeAuto = 0x7f050001;
    }
}
