package de.minotra.kochrezepte;

public final class R {

    private R() {
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class color {

        private color() {
        }
        public static int notification_accent = 2131099724;
    }

    public static final class array {

        private array() {
        }

        public static int com_google_android_gms_fonts_certs = 2130903040;

        public static int com_google_android_gms_fonts_certs_dev = 2130903041;

        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int app_logo_opt = 2131230799;

        public static int cat_airfryer_opt = 2131230808;
        public static int cat_asiatisch_opt = 2131230809;
        public static int cat_auflaeufe_opt = 2131230810;
        public static int cat_drinks_opt = 2131230811;
        public static int cat_eintoepfe_opt = 2131230812;
        public static int cat_kartoffelgerichte_opt = 2131230813;
        public static int cat_nudelgerichte_opt = 2131230814;
        public static int cat_reisgerichte_opt = 2131230815;
        public static int cat_suessspeisen_opt = 2131230816;

        public static int header_couple_opt = 2131230838;

        public static int ic_notification_ddkochen = 2131230845;
        public static int ic_notification_update = 2131230846;
        public static int notification_large_icon = 2131230855;

        public static int rec_nudelauflauf = 2131230861;

        public static int splash_transparent = 2131230862;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;

        public static int gcm_defaultSenderId = 2131689532;

        public static int google_api_key = 2131689533;

        public static int google_app_id = 2131689534;

        public static int google_crash_reporting_api_key = 2131689535;

        public static int google_storage_bucket = 2131689536;

        public static int project_id = 2131689598;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_KochenMitDennyDana = 2131755279;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131886080;
    }
}
