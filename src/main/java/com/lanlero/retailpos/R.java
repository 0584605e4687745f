package com.lanlero.retailpos;

public final class R {
    public static final class drawable {
        public static int ic_menu = 2131034118;
        public static int ic_power = 2131034119;
        public static int ic_store = 2131034120;
        private drawable() {}
    }
    public static final class string {
        public static int configured_directory_url = 2131296264;
        public static int configured_shop_url = 2131296265;
        public static int former_directory_urls = 2131296266;
        private string() {}
    }
    public static final class xml {
        public static int receipt_paths = 2131492864;
        private xml() {}
    }
    private R() {}
}
