package com.example.rotisulung;

/**
 * Application-wide resource IDs. Exposed as a fixed, non-instantiable hierarchy
 * of static classes. The constructors are private to prevent instantiation.
 */
public final class R {
    /** Inaccessible constructor. */
    private R() {}

    /**
     * Defines numeric constants to identify color resources.
     *
     */
    public static final class color {
        /** Inaccessible constructor. */
        private color() {}

        /** The identifier for the 'black' resource. */
        public static int black = 0x7f050021;
        /** The identifier for the 'ic_launcher_background' resource. */
        public static int ic_launcher_background = 0x7f05006b;
        /** The identifier for the 'my_light_primary' resource. */
        public static int my_light_primary = 0x7f0503a5;
        /** The identifier for the 'white' resource. */
        public static int white = 0x7f0503be;

    }

    /**
     * Defines numeric constants to identify drawable resources.
     *
     */
    public static final class drawable {
        /** Inaccessible constructor. */
        private drawable() {}

        /** The identifier for the 'ic_launcher_foreground' resource. */
        public static int ic_launcher_foreground = 0x7f0700a7;
        /** The identifier for the 'ic_notification' resource. */
        public static int ic_notification = 0x7f0700b0;

    }

    /**
     * Defines numeric constants to identify component identifier resources.
     *
     */
    public static final class id {
        /** Inaccessible constructor. */
        private id() {}

        /** The identifier for the 'progressBar' resource. */
        public static int progressBar = 0x7f080176;
        /** The identifier for the 'webView' resource. */
        public static int webView = 0x7f080208;

    }

    /**
     * Defines numeric constants to identify layout resources.
     *
     */
    public static final class layout {
        /** Inaccessible constructor. */
        private layout() {}
        
        /** The identifier for the 'activity_main' resource. */
        public static int activity_main = 0x7f0b001c;

    }

    /**
     * Defines numeric constants to identify launcher icon resources.
     *
     */
    public static final class mipmap {
        /** Inaccessible constructor. */
        private mipmap() {}
        
        /** The identifier for the 'ic_launcher' resource. */
        public static int ic_launcher = 0x7f0d0000;
        /** The identifier for the 'ic_launcher_background' resource. */
        public static int ic_launcher_background = 0x7f0d0001;
        /** The identifier for the 'ic_launcher_foreground' resource. */
        public static int ic_launcher_foreground = 0x7f0d0002;
        /** The identifier for the 'ic_launcher_monochrome' resource. */
        public static int ic_launcher_monochrome = 0x7f0d0003;
        /** The identifier for the 'ic_launcher_round' resource. */
        public static int ic_launcher_round = 0x7f0d0004;
    }

    /**
     * Defines numeric constants to identify string resources.
     *
     */
    public static final class string {
        /** Inaccessible constructor. */
        private string() {}

        /** The identifier for the 'app_name' resource. */
        public static int app_name = 0x7f10001c;
        /** The identifier for the 'gcm_defaultSenderId' resource. */
        public static int gcm_defaultSenderId = 0x7f100046;
        /** The identifier for the 'google_api_key' resource. */
        public static int google_api_key = 0x7f100047;
        /** The identifier for the 'google_app_id' resource. */
        public static int google_app_id = 0x7f100048;
        /** The identifier for the 'google_crash_reporting_api_key' resource. */
        public static int google_crash_reporting_api_key = 0x7f100049;
        /** The identifier for the 'google_storage_bucket' resource. */
        public static int google_storage_bucket = 0x7f10004a;
        /** The identifier for the 'project_id' resource. */
        public static int project_id = 0x7f1000be;

    }

    /**
     * Defines numeric constants to identify style resources.
     *
     */
    public static final class style {
        /** Inaccessible constructor. */
        private style() {}

        /** The identifier for the 'Base.Theme.RotiSulung' resource. */
        public static int Base_Theme_RotiSulung = 0x7f110077;
        /** The identifier for the 'Theme.RotiSulung' resource. */
        public static int Theme_RotiSulung = 0x7f110469;

    }

    /**
     * Defines numeric constants to identify xml resources.
     *
     */
    public static final class xml {
        /** Inaccessible constructor. */
        private xml() {}

        /** The identifier for the 'backup_rules' resource. */
        public static int backup_rules = 0x7f130000;
        /** The identifier for the 'data_extraction_rules' resource. */
        public static int data_extraction_rules = 0x7f130001;

    }



}
