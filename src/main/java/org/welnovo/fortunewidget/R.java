package org.welnovo.fortunewidget;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int widget_bg_new=0x7f020001;
        public static final int widget_bg_new_=0x7f020002;
    }
    public static final class id {
        public static final int widget_textview=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int fortunes=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int widget_name=0x7f060002;
        public static final int widget_text=0x7f060001;
    }
    public static final class xml {
        public static final int fortune_widget_provider=0x7f040000;
    }
}
