package jp.miletra.screenoff;

public final class R {
    private R() { }

    public static final class anim {
        public static final int anim_overlay_open=0x7f090000;
        public static final int anim_scale_030=0x7f090001;
        private anim() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f020000;
        public static final int activity_vertical_margin=0x7f020001;
        private dimen() { }
    }

    public static final class drawable {
        public static final int border_1=0x7f030001;
        public static final int border_2=0x7f030002;
        public static final int border_99=0x7f030003;
        public static final int button_click_close=0x7f030004;
        public static final int button_click_set=0x7f030005;
        public static final int delete=0x7f030006;
        public static final int enabled=0x7f030007;
        public static final int ic_launcher_background=0x7f030008;
        public static final int ic_launcher_foreground=0x7f030009;
        public static final int ic_stat_name=0x7f03000a;
        public static final int pressed=0x7f03000b;
        public static final int star=0x7f03000c;
        private drawable() {}
    }

    public static final class id {
        public static final int CheckBox_Notif=0x7f040000;
        public static final int CheckBox_Service=0x7f040001;
        public static final int SeekBar_Brightness=0x7f040002;
        public static final int SeekBar_FilterRemoveCount=0x7f040003;
        public static final int TextView_Brightness=0x7f040004;
        public static final int TextView_BrightnessInfo=0x7f040005;
        public static final int TextView_FilterRemoveCountInfo=0x7f040006;
        public static final int TextView_FilterRemoveCountTitle=0x7f040007;
        public static final int TextView_Message3=0x7f040008;
        public static final int TextView_ServiceInfo=0x7f040009;
        public static final int View_Bar01=0x7f04000a;
        public static final int linearLayout1=0x7f04000b;
        public static final int main_TextView=0x7f04000c;
        public static final int main_close=0x7f04000d;
        public static final int overlay_TextView=0x7f04000e;
        public static final int scrollView1=0x7f04000f;
        private id() {}
    }

    public static final class layout {
        public static final int activity_config=0x7f050000;
        public static final int activity_main=0x7f050001;
        public static final int overlay=0x7f050002;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;
        public static final int ic_launcher_round=0x7f060001;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int common_permission_SYSTEM_ALERT_WINDOW=0x7f070001;
        public static final int config_Brightness=0x7f070002;
        public static final int config_BrightnessInfo=0x7f070003;
        public static final int config_FilterRemoveCount=0x7f070004;
        public static final int config_FilterRemoveCountInfo=0x7f070005;
        public static final int config_Notif=0x7f070006;
        public static final int config_Service=0x7f070007;
        public static final int config_ServiceInfo=0x7f070008;
        public static final int config_Version=0x7f070009;
        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        private style() {}
    }
}
