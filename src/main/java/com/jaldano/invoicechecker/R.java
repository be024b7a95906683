package com.jaldano.invoicechecker;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int color_bg_border=0x7f060000;
        public static final int color_bg_pressed=0x7f060001;
        public static final int color_menu_txt=0x7f060002;
        public static final int color_normal=0x7f060003;
        public static final int color_ok=0x7f060004;
        public static final int color_fail=0x7f060005;
    }
    public static final class drawable {
        public static final int bg_button_disable=0x7f020000;
        public static final int bg_button_normal=0x7f020001;
        public static final int bg_button_pressed=0x7f020002;
        public static final int custom_button=0x7f020003;
        public static final int ic_launcher_invoice=0x7f020004;
        public static final int line=0x7f020005;
        public static final int pix=0x7f020006;
    }
    public static final class id {
        public static final int adViewLayout=0x7f07000a;
        public static final int btn_ads=0x7f070004;
        public static final int btn_query=0x7f070014;
        public static final int btn_reset=0x7f070015;
        public static final int btn_update=0x7f070003;
        public static final int content=0x7f070001;
        public static final int content222=0x7f070005;
        public static final int icon=0x7f07000b;
        public static final int imageView1=0x7f070019;
        public static final int imageView2=0x7f07001c;
        public static final int imageView3=0x7f07001f;
        public static final int iv_exit=0x7f070022;
        public static final int llAbout=0x7f070018;
        public static final int llExit=0x7f070021;
        public static final int llMore=0x7f07001e;
        public static final int llUpdate=0x7f07001b;
        public static final int main_code=0x7f07000e;
        public static final int main_number=0x7f070010;
        public static final int main_password=0x7f070012;
        public static final int main_result=0x7f070016;
        public static final int message=0x7f070002;
        public static final int negativeButton=0x7f07000d;
        public static final int positiveButton=0x7f07000c;
        public static final int textView1=0x7f07001a;
        public static final int textView2=0x7f07001d;
        public static final int textView3=0x7f070020;
        public static final int title=0x7f070000;
        public static final int tv_copyright=0x7f070008;
        public static final int tv_copyright2=0x7f070009;
        public static final int tv_mail=0x7f070007;
        public static final int tv_menu_txt=0x7f070023;
        public static final int tv_support=0x7f070006;
        public static final int txt_code=0x7f07000f;
        public static final int txt_number=0x7f070011;
        public static final int txt_password=0x7f070013;
        public static final int txt_result=0x7f070017;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int ad=0x7f030001;
        public static final int dialog=0x7f030002;
        public static final int main=0x7f030003;
        public static final int menu=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello=0x7f040001;
        public static final int lbl_code=0x7f040002;
        public static final int lbl_number=0x7f040003;
        public static final int lbl_password=0x7f040004;
        public static final int lbl_result=0x7f040005;
        public static final int lbl_result_help=0x7f040006;
        public static final int lbl_description=0x7f040007;
        public static final int lbl_about=0x7f040008;
        public static final int lbl_exit=0x7f040009;
        public static final int lbl_mail=0x7f04000b;
        public static final int lbl_support=0x7f04000a;
        public static final int lbl_copyright=0x7f04000c;
        public static final int lbl_copyright_en=0x7f04000d;
        public static final int btn_query=0x7f04000e;
        public static final int btn_reset=0x7f04000f;
        public static final int btn_update=0x7f040010;
        public static final int btn_ads=0x7f040011;
        public static final int dlg_ok=0x7f040012;
        public static final int dlg_cancel=0x7f040013;
        public static final int dlg_title=0x7f040014;
        public static final int dlg_content=0x7f040015;
        public static final int toDo=0x7f040016;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
        public static final int myDialogTheme=0x7f050001;
        public static final int CustomButton=0x7f050002;
    }
}
