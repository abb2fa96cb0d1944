package com.evrerix.raffle;

/**
 * Referencias a los recursos (íconos, strings, imágenes, estilos).
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
    }

    public static final class drawable {
        private drawable() {}
        public static int raffle = 0x7f07006c;
        public static int background = 0x7f07004f;
        public static int banner = 0x7f070050;
    }

    public static final class style {
        private style() {}
        public static int Theme_Raffle = 0x7f0e010e;
    }
}
