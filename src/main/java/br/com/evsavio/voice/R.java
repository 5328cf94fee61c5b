package br.com.evsavio.voice;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class drawable {
        public static int jbm_voice_icon = 2130968583;
        public static int ic_launcher = 2130968582;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_JBMVoice = 2131427337;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131558401;
        public static int data_extraction_rules = 2131558400;
        private xml() {}
    }
}
