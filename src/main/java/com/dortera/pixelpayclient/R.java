package com.dortera.pixelpayclient;

public final class R {
    private R(){}
    public static final class mipmap{private mipmap(){} public static int ic_launcher=0x7f090000; public static int ic_launcher_round=0x7f090001;}
    public static final class drawable{private drawable(){} public static int ic_launcher_vector=0x7f050006;}
    public static final class xml{private xml(){} public static int device_admin=0x7f0d0000;}
    public static final class string{private string(){}
        public static int app_name=0x7f0a0001;
        public static int nav_home=0x7f0a005a;
        public static int nav_account=0x7f0a0059;
        public static int nav_payments=0x7f0a005c;
        public static int nav_installments=0x7f0a005b;
        public static int tab_all=0x7f0a006a;
        public static int tab_due=0x7f0a006b;
        public static int tab_paid=0x7f0a006c;
        public static int empty_payments=0x7f0a001a;
        public static int empty_installments=0x7f0a0019;
        public static int total_due_label=0x7f0a0070;
        public static int available_apps_title=0x7f0a0002;
        public static int btn_customer_service=0x7f0a0003;
        public static int btn_emergency_call=0x7f0a0004;
        public static int btn_mobile_data=0x7f0a0005;
        public static int btn_refresh_status=0x7f0a0007;
        public static int btn_reconnect=0x7f0a0006;
        public static int network_failed_title=0x7f0a005e;
        public static int device_owner_active=0x7f0a0016;
        public static int device_owner_inactive=0x7f0a0017;
        public static int lock_notification_channel=0x7f0a001e;
        public static int lock_notification_title=0x7f0a001f;
        public static int lock_notification_body=0x7f0a001d;
        public static int device_admin_description=0x7f0a0013;
        public static int device_locked_title=0x7f0a0015;
        public static int device_locked_default_msg=0x7f0a0014;
        public static int setup_title=0x7f0a0063;
    }
    public static final class style{private style(){} public static int Theme_PixelPayClient=0x7f0b000a;}
}
