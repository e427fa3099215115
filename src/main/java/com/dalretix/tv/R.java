package com.dalretix.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_tv_ticker = 0x7f07009c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int tv_banner = 0x7f0e0001;
    }
}
