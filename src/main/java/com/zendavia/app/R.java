package com.zendavia.app;

public final class R {
    private R() { }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
        public static int view_layer = 2131427370;
    }

    public static final class id {
        private id() { }
        public static int layerRoot = 2131230901;
        public static int layersContainer = 2131230902;
        public static int root = 2131230951;
        public static int pianoView = 2131230938;
        public static int controlsContainer = 2131230838;
        public static int btnExit = 2131230812;
        public static int btnOctDown = 2131230814;
        public static int txtOctave = 2131231028;
        public static int btnOctUp = 2131230815;
        public static int btnOptions = 2131230816;
        public static int btnRec = 2131230817;
        public static int btnStop = 2131230818;
        public static int btnLoop = 2131230813;
    }

    public static final class color {
        private color() { }
        public static int black = 2131034145;
        public static int purple_200 = 2131034188;
        public static int purple_500 = 2131034189;
        public static int purple_700 = 2131034190;
        public static int teal_200 = 2131034203;
        public static int teal_700 = 2131034204;
        public static int white = 2131034207;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() { }
        public static int ControlButton = 2131624097;
        public static int Theme_SimplePiano = 2131624203;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_background = 2131165278;
        public static int ic_launcher_foreground = 2131165279;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
