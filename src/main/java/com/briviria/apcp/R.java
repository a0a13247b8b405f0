package com.briviria.apcp;

public final class R {
    public static final class id {
        public static final int CloseButton = 2131230722;
        public static final int CloseButtonImage = 2131230723;
        public static final int ContentImg = 2131230725;
        public static final int ContentGifImg = 2131230724;
        public static final int FrameButton = 2131230727;
        public static final int FrameImg = 2131230728;
        public static final int briviria_logo = 2131230797;
        public static final int bg_color = 2131230806;
        public static final int Mask = 2131230730;
        public static final int activity_more_games = 2131230787;
        public static final int interstitial_view = 2131230879;
        public static final int game_name = 2131230862;
        public static final int game_banner = 2131230860;
        public static final int game_loading = 2131230861;
        public static final int interstitial_parent = 2131230878;
        public static final int moregame_parent = 2131230896;
        public static final int gridView = 2131230863;
    }

    public static final class layout {
        public static final int activity_more_games = 2131427357;
        public static final int activity_interstitival_view = 2131427356;
        public static final int more_game_list_item = 2131427381;
    }

    public static final class string {
        public static final int Accept = 2131623936;
        public static final int Content = 2131623937;
        public static final int Important = 2131623938;
        public static final int PrivacyPolicy = 2131623939;
    }
}
