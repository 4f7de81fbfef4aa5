package com.tallalix.zxing;

public final class R {
	private R() {}

	public static final class drawable {
		public static final int dfqp_qr_album = 2131231015;
		public static final int dfqp_qr_back = 2131231016;
		public static final int dfqp_qr_code_bg = 2131231017;
		public static final int dfqp_qr_scan_line = 2131231018;
		public static final int dfqp_qr_shadow = 2131231019;
		public static final int dfqp_qr_title_bg = 2131231020;
		
		private drawable() { }
	}
	public static final class id {
		public static final int album = 2131361906;
		public static final int back = 2131361933;
		public static final int capture_center = 2131361952;
		public static final int capture_container = 2131361953;
		public static final int capture_crop_view = 2131361954;
		public static final int capture_mask_bottom = 2131361955;
		public static final int capture_mask_left = 2131361956;
		public static final int capture_mask_right = 2131361957;
		public static final int capture_mask_top = 2131361958;
		public static final int capture_preview = 2131361959;
		public static final int capture_scan_line = 2131361960;
		public static final int decode = 2131361992;
		public static final int decode_failed = 2131361993;
		public static final int decode_from_album = 2131361994;
		public static final int decode_succeeded = 2131361995;
		public static final int qr_tips_text_view = 2131362310;
		public static final int quit = 2131362311;
		public static final int restart_preview = 2131362314;
		public static final int return_scan_result = 2131362315;
		public static final int textView1 = 2131362389;
		public static final int titleBg = 2131362397;
		
		private id() { }
	}
	public static final class layout {
		public static final int activity_capture = 2131558428;
		
		private layout() { }
	}
	public static final class raw {
		public static final int beep = 2131755011;
		
		private raw() { }
	}
	public static final class string {
		public static final int zxing_app_name = 2131821006;
		public static final int zxing_qr_tips = 2131821007;
		public static final int zxing_qr_title = 2131821008;
		
		private string() { }
	}
	public static final class style {
		public static final int AppBaseTheme = 2131886085;
		public static final int AppTheme = 2131886119;
		
		private style() { }
	}
	
}
