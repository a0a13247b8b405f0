/*
 * Keeps SDK-wide state as statics: an initialized flag, the choice between production and test
 * server, and the base URL that every endpoint getter builds on, plus a consent dialog and fixed
 * version values. setTestServer rewrites the base URL, so endpoint URLs read after it follow the
 * latest choice. The consent dialog reads and writes the stored consent through ClientProperties
 * and reports results to the APCPromo listener.
 */
package com.briviria.apcp.properties;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.R;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;

/**
 * SdkProperties.java
 * 
 * SDK-level properties: server URLs, initialization state, consent dialog
 * and SDK version information.
 * 
 */
public class SdkProperties{
	private static boolean _testServer = false;
	private static boolean _initialized = false;
	/**
	 * Starts on the production base, the same value that setTestServer(false) produces.
	 */
	private static String _url = "https://api.sdk-host.example/v1";

	public static boolean isInitialized() {
		return _initialized;
	}

	public static void setInitialized(boolean _initialized) {
		SdkProperties._initialized = _initialized;
	}
	
	public static void setTestServer(Boolean test) {
		DeviceLog.debug("is Test Server: " + test);
		_testServer = test;
		if (_testServer) {
			_url = "https://staging.sdk-host.example:8889/";
		} else {
			_url = "https://api.sdk-host.example/";
		}
		// Both branches set a base ending in a slash, and the version segment is added here so
		// each endpoint getter only appends its own path.
		_url += "v1";
	}
	
	public static boolean isTestServer() {
		return _testServer;
	}
	
	public static String getDefaultUrl() {
		return _url;
	}
	
	public static String getInitUrl() {
		return _url + "/init";
	}
	
	public static String getMoreGamesUrl() {
		return _url + "/moregame";
	}
	
	public static String getInterstitialUrl() {
		return _url + "/interstitial";
	}
	
	public static String getAnalyticsUrl() {
		return _url + "/tracking";
	}

	public static String getUpdateTokenUrl() {
		return _url + "/notification/update-token";
	}

	public static String getSessionEndUrl() {
		return _url + "/session_end";
	}
	
	/**
	 * Shows Consent dialog
	 * 
	 * @param privacyPolicyUrl
	 */
    public static void showConsentDialog(final String privacyPolicyUrl) {
    	// Consent is already stored, so true is reported at once and no dialog is shown.
    	if (ClientProperties.isConsentGiven()) {
    		if (APCPromo.getListener() != null) {
    			APCPromo.getListener().onConsentDialogResult(true);
    		}
			return;
		}
        // Needs an activity set through ClientProperties.setActivity, and the dialog is built on
        // that activity's UI thread.
        ClientProperties.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ClientProperties.getActivity());
                // Buttons get null listeners here and real ones in onShow, because builder
                // listeners close the dialog after a click, while a view click listener lets
                // Privacy Policy open the URL and keep the dialog up.
                builder.setMessage(R.string.Content)
                       .setTitle(R.string.Important)
                       .setPositiveButton(R.string.PrivacyPolicy, null)
                       .setNeutralButton(R.string.Accept, null)
                       .setCancelable(false);
                final AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {                	
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                    	try {
                    		// Stacks the buttons vertically and left-aligned; if the button's
                    		// parent is not a LinearLayout the cast throws and the default layout
                    		// is kept.
                    		LinearLayout buttonLayout = (LinearLayout)((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL).getParent();
                    		if ( buttonLayout != null) {
	                    		buttonLayout.setOrientation(LinearLayout.VERTICAL);
	                    		buttonLayout.setGravity(Gravity.LEFT);
                    		}
                    	} catch (Exception e) { /* Do Nothing */ }
                        AlertDialog d = (AlertDialog) dialogInterface;
                        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            	// Consent is stored before notifying, so the listener already sees
                            	// isConsentGiven() as true.
                            	ClientProperties.setConsent(true);
                            	if (APCPromo.getListener() != null) {
                    				APCPromo.getListener().onConsentDialogResult(true);
                        		}
                                alert.dismiss();
                            }
                        });
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utilities.openUrl(privacyPolicyUrl);
                            }
                        });
                    }
                });
                // Overrides the builder's setCancelable(false), so the back key cancels the dialog
                // but a touch outside does not.
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface arg0) {
                		// Cancelling stores consent and reports true, the same as Accept.
                		ClientProperties.setConsent(true);
                    	if (APCPromo.getListener() != null) {
            				APCPromo.getListener().onConsentDialogResult(true);
                		}
					}
				});
                alert.show();
            }
        });
    }
	
	
	// ------------------------------------------------------
	// Version

	/**
	 * Gets version code of SDK.
	 * 
	 * @return int
	 */
	public static int getVersionCode() {
		// The version code and name are literals here, not read from build metadata.
		return 10606;
	}
	
	public static String getVersionName() {
		return "1.6.6";
	}
}
