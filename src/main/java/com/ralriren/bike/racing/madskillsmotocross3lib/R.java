package com.ralriren.bike.racing.madskillsmotocross3lib;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int appcenter_initial_log_level = 2131951688;
        public static int appcenter_startup_type = 2131951689;
        public static int appcenter_use_crashes = 2131951690;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2132148231;
    }
}
