package org.l6n.dyndns.library;

public final class R {
    public static final class id {
        public static int about_button=0x7f070008;
        public static int ip_detected_date=0x7f07000a;
        public static int ip_detected_value=0x7f070009;
        public static int ip_public_date=0x7f070010;
        public static int ip_public_row=0x7f07000e;
        public static int ip_public_value=0x7f07000f;
        public static int ip_reported_date=0x7f070012;
        public static int ip_reported_value=0x7f070011;
        public static int ipv6_detected_date=0x7f07000d;
        public static int ipv6_detected_row=0x7f07000b;
        public static int ipv6_detected_value=0x7f07000c;
        public static int last_response_date=0x7f070014;
        public static int last_response_value=0x7f070013;
        public static int locale_edit_start=0x7f070002;
        public static int locale_edit_start_stop=0x7f070001;
        public static int locale_edit_stop=0x7f070003;
        public static int message=0x7f070015;
        public static int public_ip_toggle=0x7f070005;
        public static int settings_button=0x7f070007;
        public static int start_toggle=0x7f070004;
        public static int wifi_toggle=0x7f070006;
    }
    public static final class layout {
        public static int locale_edit=0x7f030001;
        public static int main=0x7f030002;
    }
    public static final class string {
        public static int about=0x7f050005;
        public static int app_company=0x7f050001;
        public static int com_crashlytics_android_build_id=0x7f050000;
        public static int domain_hint=0x7f05001a;
        public static int domain_summary=0x7f050019;
        public static int domain_title=0x7f050018;
        public static int error_sending_update=0x7f050014;
        public static int fatal_15=0x7f050010;
        public static int fatal_30=0x7f050011;
        public static int fatal_error=0x7f050015;
        public static int good_127=0x7f05000e;
        public static int hostname_hint=0x7f05001d;
        public static int hostname_summary=0x7f05001c;
        public static int hostname_title=0x7f05001b;
        public static int ip_detected_title=0x7f050009;
        public static int ip_public_title=0x7f05000b;
        public static int ip_reported_title=0x7f05000c;
        public static int ipv6_detected_title=0x7f05000a;
        public static int last_response_title=0x7f05000d;
        public static int no_wifi_text=0x7f050013;
        public static int nochg=0x7f05000f;
        public static int notification_content_title=0x7f050017;
        public static int notification_ticker_text=0x7f050016;
        public static int password_summary=0x7f050021;
        public static int password_title=0x7f050020;
        public static int proxy_text=0x7f050012;
        public static int public_ip_summary=0x7f050023;
        public static int public_ip_title=0x7f050022;
        public static int public_ip_toggle_off=0x7f050025;
        public static int public_ip_toggle_on=0x7f050024;
        public static int settings=0x7f050004;
        public static int start=0x7f050002;
        public static int started=0x7f050007;
        public static int status_title=0x7f050006;
        public static int stop=0x7f050003;
        public static int stopped=0x7f050008;
        public static int twofortyfouram_locale_application_not_available=0x7f05002a;
        public static int twofortyfouram_locale_breadcrumb_format=0x7f05002b;
        public static int twofortyfouram_locale_breadcrumb_separator=0x7f05002c;
        public static int twofortyfouram_locale_marketactivity_dialog_button_install=0x7f05002e;
        public static int twofortyfouram_locale_marketactivity_dialog_primary_message=0x7f05002f;
        public static int twofortyfouram_locale_marketactivity_dialog_secondary_message=0x7f050030;
        public static int twofortyfouram_locale_marketactivity_dialog_title=0x7f05002d;
        public static int username_summary=0x7f05001f;
        public static int username_title=0x7f05001e;
        public static int wifi_summary=0x7f050027;
        public static int wifi_title=0x7f050026;
        public static int wifi_toggle_off=0x7f050029;
        public static int wifi_toggle_on=0x7f050028;
    }
    public static final class bool {
        public static int public_ip_default=0x7f060000;
        public static int wifi_default=0x7f060001;
    }
}
