/*
 * Holds app-wide static state that the other classes read and write: a login-error flag, a
 * first-WebView-load flag, fixed endpoint strings and the last scan code. The fields are plain
 * statics, so they last as long as the process does.
 */
package fr.zalnedex;

public final class ContextService {
	// Variable pour savoir si erreur login
	private static boolean errorLogin = false;
	
	/**
	 * Starts true, so the first load is reported until some caller passes false to
	 * setFirstLoadWebView.
	 */
	private static boolean firstLoadWebView = true;

	// LINK
	static final String Url3000 = "https://beta.vendor.example";
	static final String UrlLoginApp = "https://app.vendor.example/mobile/login.aspx";
	static final String UrlDashboard = "https://app.vendor.example/mobile/dashboard.aspx";
	static final String UrlBackend = "https://backend.vendor.example/Token/CreateToken";
	static final String UrlBe = "https://reservation.vendor.example";
	
	// Scan
	static String scanCode = "";
	
	public static boolean getErrorLogin() {
		return errorLogin;
	}
	
	public static void setErrorLogin(boolean value) {
		errorLogin = value;
	}
	
	public static boolean getFirstLoadWebView() {
		return firstLoadWebView;
	}
	
	public static void setFirstLoadWebView(boolean value) {
		firstLoadWebView = value;
	}
	
}
