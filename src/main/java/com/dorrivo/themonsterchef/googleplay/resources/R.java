package com.dorrivo.themonsterchef.googleplay.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int test_dialog_icon = 0x7f060098;
        private drawable() {}
    }

    public static final class xml {
        public static final int network_security_config = 0x7f0f0002;

        private xml() {
        }
    }
}
