package ru.ok.android.sdk;

public final class R {
	private R() {
		super();
	}

	public static final class id {
		private id() {
			super();
		}

		public final static int web_view = 2131231342;
	}

	public static final class layout {
		private layout() {
			super();
		}

		public final static int oksdk_webview_activity = 2131427454;
	}
	
	public static final class string {
		private string() {
			super();
		}

		public final static int api_method_cant_be_empty = 2131689512;

		public final static int authorization_canceled = 2131689517;

		public final static int cancel = 2131689525;

		public final static int error_connect = 2131689575;

		public final static int error_failed_ssl_handshake = 2131689576;

		public final static int error_host_lookup = 2131689577;

		public final static int error_ssl_date_invalid = 2131689579;

		public final static int error_ssl_expired = 2131689580;

		public final static int error_ssl_id_mismatch = 2131689581;

		public final static int error_ssl_not_yet_valid = 2131689582;

		public final static int error_ssl_untrusted = 2131689583;

		public final static int error_timeout = 2131689584;

		public final static int error_unknown = 2131689585;

		public final static int invite_canceled = 2131689608;

		public final static int no_application_data = 2131689683;

		public final static int no_ok_application_installed = 2131689684;

		public final static int no_valid_token = 2131689685;

		public final static int posting_canceled = 2131689728;

		public final static int retry = 2131689730;

		public final static int suggest_canceled = 2131689740;
	}
}
