package io.meltavan.sdk;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int velocity_ads_no_animation = 2130772027;
    }

    public static final class string {
        private string() {}

        public static int velocity_ads_emergency_close = 2131952279;
        public static int velocity_ads_emergency_close_a11y = 2131952280;
    }

    public static final class style {
        private style() {}

        public static int Animation_MeltaVan_SponsoredAgent = 2132017164;
        public static int Theme_MeltaVan_Fullscreen = 2132017870;
        public static int Theme_MeltaVan_Fullscreen_Html = 2132017871;
        public static int Theme_MeltaVan_SponsoredAgent = 2132017872;
    }

    public static final class xml {
        private xml() {}

        public static int velocity_ads_file_paths = 2132148232;
    }
}
