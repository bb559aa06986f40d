package com.peldanex.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}
        public static int Theme_WebViewer = 2131690100;
    }
}
