package com.beldavan.tabletennis3d.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2131623936;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131427347;
    }
}
