package com.teltezo.comm;

public final class R {
	public static final class anim {
		public static final int grow_from_bottom = 0x7f040000;
		public static final int grow_from_top = 0x7f040001;
		public static final int grow_from_topleft_to_bottomright = 0x7f040002;
		public static final int grow_from_topright_to_bottomleft = 0x7f040003;
		public static final int kloading_large = 0x7f040004;
		public static final int kslide_in_down = 0x7f040005;
		public static final int kslide_in_left = 0x7f040006;
		public static final int kslide_in_right = 0x7f040007;
		public static final int kslide_in_up = 0x7f040008;
		public static final int kslide_out_down = 0x7f040009;
		public static final int kslide_out_left = 0x7f04000a;
		public static final int kslide_out_right = 0x7f04000b;
		public static final int kslide_out_up = 0x7f04000c;
		public static final int shrink_from_bottom = 0x7f04000e;
		public static final int shrink_from_bottomleft_to_topright = 0x7f04000f;
		public static final int shrink_from_bottomright_to_topleft = 0x7f040010;
		public static final int shrink_from_top = 0x7f040011;
	}
	
	public static final class drawable {
		public static final int list_pressed_holo_light = 0x7f0200e5;
		
		public static final int ic_indicator_normal = 0x7f0200db;
		public static final int ic_indicator_press = 0x7f0200dc;
		public static final int ic_indicator_selector = 0x7f0200dd;
		public static final int ic_loading_large = 0x7f0200df;
		public static final int img_loading_normal = 0x7f0200e3;
		public static final int img_loading_selector = 0x7f0200e4;
		public static final int mp_btn_enter_full_normal = 0x7f0200f4;
		public static final int mp_btn_enter_full_press = 0x7f0200f5;
		public static final int mp_btn_enter_full_selector = 0x7f0200f6;
		public static final int mp_btn_exit_full_normal = 0x7f0200f7;
		public static final int mp_btn_exit_full_press = 0x7f0200f8;
		public static final int mp_btn_exit_full_selector = 0x7f0200f9;
		public static final int mp_btn_full_level = 0x7f0200fa;
		public static final int mp_btn_pause_normal = 0x7f0200fb;
		public static final int mp_btn_pause_press = 0x7f0200fc;
		public static final int mp_btn_pause_selector = 0x7f0200fd;
		public static final int mp_btn_play_level = 0x7f0200fe;
		public static final int mp_btn_play_normal = 0x7f0200ff;
		public static final int mp_btn_play_press = 0x7f020100;
		public static final int mp_btn_play_selector = 0x7f020101;
		public static final int mp_btn_stop_normal = 0x7f020102;
		public static final int mp_btn_stop_press = 0x7f020103;
		public static final int mp_btn_stop_selector = 0x7f020104;
		public static final int mp_progress_bar = 0x7f020105;
		public static final int mp_seek_thumb__pressed = 0x7f020106;
		public static final int mp_seek_thumb_disabled = 0x7f020107;
		public static final int mp_seek_thumb_focused = 0x7f020108;
		public static final int mp_seek_thumb_normal = 0x7f020109;
		public static final int mp_seek_thumb_pressed = 0x7f02010a;
		public static final int mp_seek_thumb_selector = 0x7f02010b;
		public static final int nodata = 0x7f02010c;
		public static final int progress_bar = 0x7f02011a;
		public static final int refresh_list_arrow_down = 0x7f02011c;
		public static final int refresh_list_arrow_up = 0x7f02011d;
		public static final int voice_recorder_bg = 0x7f020165;
		public static final int voice_recorder_btn_bg = 0x7f020166;
		public static final int voice_recorder_btn_bg_disable = 0x7f020167;
		public static final int voice_recorder_btn_bg_press = 0x7f020168;
		public static final int voice_recorder_btn_bg_selector = 0x7f020169;
		public static final int voice_recorder_icon_ok = 0x7f02016a;
		public static final int voice_recorder_icon_ok_disable = 0x7f02016b;
		public static final int voice_recorder_icon_ok_press = 0x7f02016c;
		public static final int voice_recorder_icon_ok_selector = 0x7f02016d;
		public static final int voice_recorder_icon_pause = 0x7f02016e;
		public static final int voice_recorder_icon_pause_press = 0x7f02016f;
		public static final int voice_recorder_icon_pause_selector = 0x7f020170;
		public static final int voice_recorder_icon_play = 0x7f020171;
		public static final int voice_recorder_icon_play_disable = 0x7f020172;
		public static final int voice_recorder_icon_play_press = 0x7f020173;
		public static final int voice_recorder_icon_play_selector = 0x7f020174;
		public static final int voice_recorder_icon_rec = 0x7f020175;
		public static final int voice_recorder_icon_rec_press = 0x7f020176;
		public static final int voice_recorder_icon_rec_selector = 0x7f020177;
		public static final int voice_recorder_icon_stop = 0x7f020178;
		public static final int voice_recorder_icon_stop_press = 0x7f020179;
		public static final int voice_recorder_icon_stop_selector = 0x7f02017a;
		public static final int voice_recorder_mic = 0x7f02017b;
	}
	
	public static final class id {
		public static final int text_activity_caption = 0x7f0b00d2;
		public static final int recorder_operation_bar = 0x7f0b00d3;
		public static final int voice_recorder_btn_rec = 0x7f0b00d4;
		public static final int voice_recorder_btn_play = 0x7f0b00d5;
		public static final int voice_recorder_btn_ok = 0x7f0b00d6;
		public static final int voice_recorder_txt_timespan = 0x7f0b00d7;
		public static final int voice_recorder_play_progress = 0x7f0b00d8;
		public static final int video_player_surface = 0x7f0b00cf;
		public static final int video_player_load_indicator = 0x7f0b00d0;
		public static final int video_player_txt_hint = 0x7f0b00d1;
		public static final int main_home_userguide = 0x7f0b0122;
		public static final int main_home_userguide_viewpager = 0x7f0b0123;
		public static final int main_home_userguide_indicator = 0x7f0b0124;
		public static final int mp_container = 0x7f0b012a;
		public static final int mp_videoview = 0x7f0b012b;
		public static final int mp_control_bar = 0x7f0b012c;
		public static final int mp_control_playpause = 0x7f0b012d;
		public static final int mp_control_time_current = 0x7f0b012e;
		public static final int mp_control_progress = 0x7f0b012f;
		public static final int mp_control_time_total = 0x7f0b0130;
		public static final int mp_control_fullscreen = 0x7f0b0131;
		public static final int mp_pb_loading = 0x7f0b0132;
		public static final int refresh_list_footer_progress = 0x7f0b0154;
		public static final int refresh_list_footer_descr = 0x7f0b0155;
		public static final int refresh_list_header_header = 0x7f0b0156;
		public static final int refresh_list_header_imgdown = 0x7f0b0157;
		public static final int refresh_list_header_imgup = 0x7f0b0158;
		public static final int refresh_list_header_progress = 0x7f0b0159;
		public static final int refresh_list_header_title = 0x7f0b015b;
		public static final int refresh_list_header_last_update = 0x7f0b015c;
		public static final int refresh_list_header_textwrapper = 0x7f0b015a;
	}
	
	public static final class layout {
		public static final int activity_video_player = 0x7f030016;
		public static final int activity_voice_recorder = 0x7f030017;
		public static final int main_home_userguide = 0x7f030027;
		public static final int mediaplayer_layout = 0x7f030029;
		public static final int xlistview_footer = 0x7f030035;
		public static final int xlistview_header = 0x7f030036;
	}
	
	public static final class string {
		public static final int empty = 0x7f060008;
		public static final int video_player_loading = 0x7f060009;
		public static final int voice_recorder = 0x7f06000a;
		public static final int xlistview_loading = 0x7f06000b;
	}
	
	public static final class style {
		public static final int AppBaseTheme_Dark = 0x7f070002;
		public static final int AppBaseTheme_Light = 0x7f070003;
		public static final int AppTheme_Dark = 0x7f070004;
		public static final int AppTheme_Light = 0x7f070005;
		public static final int udroid = 0x7f070006;
		public static final int udroid_anim = 0x7f070007;
		public static final int udroid_anim_grow_from_bottom = 0x7f070009;
		public static final int udroid_anim_grow_from_top = 0x7f07000a;
		public static final int udroid_anim_progressbar_large = 0x7f070008;
		public static final int udroid_anim_popdown_menu = 0x7f07000b;
		public static final int udroid_anim_popdown_menux = 0x7f07000c;
	}
}
