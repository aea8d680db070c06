package com.startapp.startappsdk;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {}

        public static int io_start_info = 2131231107;
    }

    public static final class id {

        private id() {}

        public static int io_start_banner_description;
        public static int io_start_banner_download;
        public static int io_start_banner_photo;
        public static int io_start_banner_rating;
        public static int io_start_banner_title;
        public static int io_start_fullscreen_info;
        public static int io_start_fullscreen_main;
        public static int io_start_list3d_close;
        public static int io_start_list3d_description;
        public static int io_start_list3d_download;
        public static int io_start_list3d_photo;
        public static int io_start_list3d_rating;
        public static int io_start_list3d_title;
        public static int io_start_navigation_bar;
        public static int io_start_navigation_bar_back;
        public static int io_start_navigation_bar_close;
        public static int io_start_navigation_bar_external;
        public static int io_start_navigation_bar_forward;
        public static int io_start_navigation_bar_progress;
        public static int io_start_navigation_bar_title;
        public static int io_start_navigation_bar_title_url;
        public static int io_start_video_main;
        public static int io_start_video_view;

        static
        {
            io_start_banner_description = 2131362202;
            io_start_banner_download = 2131362203;
            io_start_banner_photo = 2131362204;
            io_start_banner_rating = 2131362205;
            io_start_banner_title = 2131362206;
            io_start_fullscreen_info = 2131362207;
            io_start_fullscreen_main = 2131362208;
            io_start_list3d_close = 2131362209;
            io_start_list3d_description = 2131362210;
            io_start_list3d_download = 2131362211;
            io_start_list3d_photo = 2131362212;
            io_start_list3d_rating = 2131362213;
            io_start_list3d_title = 2131362214;
            io_start_navigation_bar = 2131362215;
            io_start_navigation_bar_back = 2131362216;
            io_start_navigation_bar_close = 2131362217;
            io_start_navigation_bar_external = 2131362218;
            io_start_navigation_bar_forward = 2131362219;
            io_start_navigation_bar_progress = 2131362220;
            io_start_navigation_bar_title = 2131362221;
            io_start_navigation_bar_title_url = 2131362222;
            io_start_video_main = 2131362223;
            io_start_video_view = 2131362224;
        }
    }

}
