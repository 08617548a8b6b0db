package com.zallelin.menu;

public final class R {
    public static final class anim {
        public static final int rbm_in_from_left=0x7f040002;
        public static final int rbm_out_to_left=0x7f040003;
    }
    public static final class color {
        public static final int rbm_item_text_color=0x7f0b0018;
        public static final int rbm_menu_background=0x7f0b0017;
    }
    public static final class dimen {
        public static final int rbm_item_image_height=0x7f0d0003;
        public static final int rbm_item_image_width=0x7f0d0004;
        public static final int rbm_item_padding_leftright=0x7f0d0002;
        public static final int rbm_item_padding_topbottom=0x7f0d0001;
        public static final int rbm_item_text_padding_left=0x7f0d0006;
        public static final int rbm_item_text_size=0x7f0d0005;
        public static final int rbm_menu_width=0x7f0d0000;
    }
    public static final class id {
        public static final int rbm_item_icon=0x7f0a00bf;
        public static final int rbm_item_text=0x7f0a00c0;
        public static final int rbm_listview=0x7f0a00c1;
        public static final int rbm_outside_view=0x7f0a00c2;
    }
    public static final class layout {
        public static final int rbm_item=0x7f030028;
        public static final int rbm_menu=0x7f030029;
    }
}
