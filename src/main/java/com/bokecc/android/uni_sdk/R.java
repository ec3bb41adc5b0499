package com.bokecc.android.uni_sdk;

public final class R {
	private R() {}

	public static final class id {
		private id() {}

		public static final int bottom = 0x7f070050;
		public static final int end = 0x7f0700a6;
		public static final int left = 0x7f0700df;
		public static final int right = 0x7f070110;
		public static final int rl_play_video = 0x7f070115;
		public static final int start = 0x7f07013d;
		public static final int top = 0x7f070166;
		public static final int tv_video = 0x7f07017a;
	}

	public static final class layout {
		private layout() {}

		public static final int activity_pip = 0x7f09001c;

	}
}
