/*
 * Hosts a WebView screen that shows either a bundled asset page named by an intent extra or a
 * configured start URL, and manages the WebView's settings, cookies, zoom and downloads.
 * PageClient intercepts navigation: it sends special schemes to other apps through intents and
 * keeps ordinary links in the view, recording the last handled address in pendingUrl. It also
 * tracks the current page in currentUrl so that failed loads and refreshes can reload it.
 * ChromeClient answers storage quota requests and geolocation prompts. A pending geolocation
 * callback is parked in fields until onRequestPermissionsResult answers it under request code 1.
 * Lifecycle callbacks pause and resume the WebView and cookie syncing and keep the resumed flag
 * that error dialogs depend on.
 */
package net.mivorio.dev715649.app1003173;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website759144 extends MivorioActivity {

  /**
   * Requested together under request code 1. A location grant counts only if every entry in this
   * array is granted.
   */
  private static String[] locationPermissions = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };
  /**
   * Static, so one checker instance is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

  /**
   * -1 marks "not yet loaded"; onCreate fills it once from AppIdProvider.
   */
  int appId = -1;
  WebView webView;
  /**
   * Last non-blank page URL seen in onPageStarted. It is used to recognise main-page load errors
   * and as the target for Retry and Refresh.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause. handleLoadError shows its dialog only while this is true.
   */
  private boolean resumed;
  /**
   * Set in onCreateOptionsMenu and null until then, so every use checks for null first.
   */
  MenuItem refreshItem;
    private int unusedId = -1;
  /**
   * Geolocation answer held while a runtime permission request is in flight.
   * onRequestPermissionsResult consumes both fields and clears them.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  
  @Override
    protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
    }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * When true, sms links and unrecognised schemes go to the external-app branch of handleUrlScheme
   * instead of staying in the WebView.
   */
  private boolean externalHandling = false;
  /**
   * Set while a page is loading so a menu created mid-load can still show the refresh animation.
   */
  private boolean loading = false;
  /**
   * While false, ChromeClient denies every geolocation prompt without asking the system.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives all four zoom and viewport settings in onCreate at once.
   */
  private boolean zoomEnabled = true;
  
  @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website759144_activity_title);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

  @Override
  /** Called when the activity is first created. */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (appId == -1)
      appId = AppIdProvider.getAppId(this);
    
        
        setToolbarTitle(R.string.Website759144_activity_title);

    CookieSyncManager.createInstance(this);

    // Everything below configures this view, so the layout set through setContentView must already
    // contain webView1.
    webView = (WebView) this.findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled)
        webView.getSettings().setGeolocationEnabled(true);
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Places WebSQL databases under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptFileSchemeCookies(true);
    // Mixed-content mode and third-party cookies exist only from Lollipop on, hence the version
    // guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Built-in zoom stays active but the on-screen buttons are hidden, leaving pinch zoom only.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are handed to any app that can view the URL with its MIME type. If none resolves,
    // IntentHelper.openUrl receives the bare URL instead.
    webView.setDownloadListener(new DownloadListener() {
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                IntentHelper.openUrl(webView.getContext(), url);
            }
        }
    });

    String navigationPage = "";
    Intent i = getIntent();
    if (i != null)
      navigationPage = i.getStringExtra("net.mivorio.dev715649.app1003173.NAVIGATION_PAGE");
    // A null or empty extra both mean "no asset page". A saved state then takes priority over the
    // default start URL, so rotation keeps the current page and its history.
    if ((navigationPage == null) || (navigationPage.equals(""))) {
      if (savedInstanceState != null)
        webView.restoreState(savedInstanceState);
      else
        webView.loadUrl(getString(R.string.Website759144_webview_content));
    } else {
      String pageUrl = "file:///android_asset/" + "Website759144" + navigationPage;
      webView.loadUrl(pageUrl);
    }

         // The same ad load is repeated in onDelayedAdLoad.
         AdManager.loadAd(this,
         (LinearLayout) findViewById(R.id.contentAdLayout),
         AdSettings.AdSize.DEFAULT);

  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Stores the WebView back/forward list in the bundle that onCreate passes to restoreState. The
    // null check covers the view being destroyed after a renderer crash.
    if (webView != null)
        webView.saveState(savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
      // Code 1 is the request code used by ChromeClient. Any other result, or one that arrives
      // with no parked callback, goes to the superclass.
      if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          return;
      }
      // granted only when there are results and all of them are granted
      boolean allRight = grantResults.length > 0;
      // For example, {GRANTED, DENIED} yields false. An empty array, as from a cancelled request,
      // also stays false.
      for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED)
              allRight = false;
      }
      // The last argument false means the WebView does not remember the decision, so the origin is
      // asked again next time.
      geoCallback.invoke(geoOrigin, allRight, false);
      geoCallback = null;
      geoOrigin = null;
  }
  /**
   * Expands the refresh item's action view as a loading indicator. It does nothing before the menu
   * exists, which is why onCreateOptionsMenu re-checks loading.
   */
  protected final void startRefreshing() {
    if (refreshItem != null)
    android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
  }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history and only leaves the activity when there is
        // nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onStart() {
      super.onStart();
    }

    @Override
    public void onStop() {
      super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // A load may have started before the menu was built, so the spinner is started here if
      // loading is still set.
      refreshItem = menu.findItem(R.id.refresh);
      if (loading)
          startRefreshing();
      return super.onCreateOptionsMenu(menu);
    }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.refresh) {
      if (webView != null) {
        // Reloading currentUrl rather than calling reload() matters after an error: the view is
        // then showing about:blank, but currentUrl still holds the page that failed.
        if (currentUrl != null) {
          webView.loadUrl(currentUrl);
        } else {
            webView.reload();
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
 }
 
 @Override
 public void onPause() {
   super.onPause();
    // WebView.onPause is called by reflection, so a missing method is silently skipped instead of
    // failing.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
 }
 
 @Override
 public void onDestroy() {
   super.onDestroy();
 }
 
 @Override
 public void onResume() {
   super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    // Must follow the superclass call, because a load error arriving earlier would find resumed
    // false and skip its dialog.
    resumed = true;
 }
 
 @Override
 public void onBackPressed() {
   super.onBackPressed();
 }
 
 @Override
 public void onDelayedAdLoad() {
     super.onDelayedAdLoad();
     
         AdManager.loadAd(this,
         (LinearLayout) findViewById(R.id.contentAdLayout),
         AdSettings.AdSize.DEFAULT);
  
 }
 
 /**
  * Invokes a public no-argument WebView method by name. A lookup or invocation failure is
  * swallowed, which makes the call a no-op.
  */
 private void callWebViewMethod(String methodName) {
     if (webView != null) {
         try {
             WebView.class.getMethod(methodName).invoke(webView);
         } catch (NoSuchMethodException nsme) {
         } catch (IllegalAccessException ie) {
         } catch (InvocationTargetException ite) {
         }
     }
 }
 
 final class PageClient extends WebViewClient {
	 /**
	  * Last URL that a navigation handler dealt with. The about:blank case in handleUrlScheme
	  * replays it.
	  */
	 String pendingUrl = "";
   
     @Override
     public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // Returning true tells the WebView the crash is handled so the app keeps running. Later
         // code treats a null webView as "no view".
         if (webView != null) {
             webView.destroy();
             webView = null;
         }
         return true;
     }

	 private void handleLoadError(WebView view, String url) {
         // Both onReceivedError variants pass through here, and only a failure of the page itself
         // (its URL equal to currentUrl) triggers blanking and the dialog.
         if ((currentUrl != null) && (currentUrl.equals(url))) {
             // this is the primary resource so prevent the display of a page error message
             view.loadUrl("about:blank");
             // A dialog needs a live window, so none is shown while paused or finishing; the blank
             // page still replaces the error page.
             if ((!resumed) || (isFinishing()))
                 return;
             AlertDialog.Builder builder = new AlertDialog.Builder(Website759144.this);
             builder.setTitle("No Internet connection");
			 builder.setMessage("Please check your connection and try again.");
			 builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 if (currentUrl != null)
						 view.loadUrl(currentUrl);
				 }
			 });
				 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 });
				 builder.create().show();
         }
     }
 
     @Override
	 public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank is excluded so that blanking after an error keeps currentUrl pointing at
         // the page that failed.
         if (!url.equals("about:blank"))
             currentUrl = url;
         loading = true;
         startRefreshing();
     }
 
     @Override
     public final void onPageFinished(WebView view, String url) {
         loading = false;
         if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
         }
         CookieSyncManager.getInstance().sync();
         // Removes the blank error placeholder, and the history before it, so Back cannot land on
         // it.
         if (url.equals("about:blank")) {
           view.clearHistory();
         }
     }
 
     @Override
     public final void onLoadResource(WebView view, String url) {
     }
 
    @Override
	@SuppressWarnings("deprecation")
    public final void onReceivedError(WebView view, int errorCode,
                                      String description, String failingUrl) {
    	handleLoadError(view, failingUrl);
     }
 
	 /**
	  * API 23+ variant taking a request object; it feeds the same handler as the older overload.
	  */
	 @TargetApi(Build.VERSION_CODES.N)
     @Override
     public final void onReceivedError(WebView view, WebResourceRequest request,
                                       WebResourceError error) {
         handleLoadError(view, request.getUrl().toString());
     }
 
	 @Override
	 public final WebResourceResponse shouldInterceptRequest(WebView view,
													   String url) {
		 return super.shouldInterceptRequest(view, url);
	 }

	 @Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		 // An empty or null target is cancelled by returning true, and that value becomes
		 // pendingUrl.
		 if ((url == null) || (url.equals(""))) {
             pendingUrl = url;
			 return true;
		 }
		 return handleUrlScheme(view, Uri.parse(url));
	 }

	 @TargetApi(Build.VERSION_CODES.N)
	 @Override
     public final boolean shouldOverrideUrlLoading(WebView view,
                                                  WebResourceRequest request) {
         return handleUrlScheme(view, request.getUrl());
     }

     /**
      * Returns false and shows toastMsgId when no activity accepts the intent; 0 suppresses the
      * toast. pendingUrl is updated either way.
      */
     private boolean launchIntent(String action, Uri uriToCall, int toastMsgId) {
         pendingUrl = uriToCall.toString();
         try {
             Intent intent = new Intent(action, uriToCall);
             startActivity(intent);
         } catch (Exception e) {
             if (toastMsgId != 0)
                 Toast.makeText(getApplicationContext(), toastMsgId,
                         Toast.LENGTH_SHORT).show();
             return false;
         }
         return true;
     }

     /**
      * Same pattern as launchIntent, but the intent comes from IntentHelper.createIntent with the
      * scheme as prefix, and it always shows the generic toast on failure.
      */
     private boolean launchAppForUri(Uri uri, String prefix) {
         pendingUrl = uri.toString();
         try {
             Intent intent = IntentHelper.createIntent(uri, prefix);
             startActivity(intent);
         } catch (Exception e) {
             Toast
                 .makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                         Toast.LENGTH_SHORT).show();
             return false;
         }

         return true;
     }

     /**
      * Returns true when the WebView must not load the URI itself and false to let it load.
      * Intent-launching branches return true even when the launch fails, because launchIntent's
      * result is ignored.
      */
     private boolean handleUrlScheme(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String urlString = uri.toString();

         // This check runs before any scheme test, so URIs it flags never reach the branches
         // below.
         if (UriUtils.needsSpecialHandling(uri)) {
             if (!IntentHelper.tryOpenUri(Website759144.this, uri)) {
                 Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                         UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
             }
             pendingUrl = uri.toString();
             return true;
         }
         if ("tel".equals(scheme)) {
             // tel links only open the dialer with the number ready (ACTION_DIAL); they do not
             // place a call.
             launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialableUri(uri), 0x1538), R.string.dialer_not_available);
             return true;
         } else if ((!externalHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
             launchAppForUri(IntentBuilder.buildUri(uri, 0x1538), scheme);
             return true;
         } else if ("mailto".equals(scheme)) {
             launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 0x152A), R.string.no_email_clients_configured);
             return true;
         } else if ("geo".equals(scheme)) {
             launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 0x152A), R.string.no_app_found_to_open_map_location);
             return true;
         } else if ("market".equals(scheme)) {
             launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 0x1538), R.string.no_app_found_to_open_market_link);
             return true;
         } else if ("vnd.youtube".equals(scheme)) {
             launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 0x1507), R.string.no_app_found_to_open_url);
             return true;
         } else if (!externalHandling) {
             // This exact asset address is always left to the WebView.
             if ("file:///android_asset/webkit/".equals(urlString))
                 return false;
             // A blank load replays pendingUrl. For example, after a mailto link pendingUrl holds
             // that mailto URI, so it goes back through this method; any other scheme is simply
             // loaded into the view.
             if ("about:blank".equalsIgnoreCase(urlString)) {
                 Uri uriToHandle = Uri.parse(pendingUrl);
                 boolean used = false;
                 if (uriToHandle != null) {
                     String pendingScheme = uriToHandle.getScheme();
                     if (("mivorio".equals(pendingScheme)) || ("tel".equals(pendingScheme)) ||
                         ("mailto".equals(pendingScheme)) || ("geo".equals(pendingScheme)) || ("market".equals(pendingScheme)) ||
                         ("vnd.youtube".equals(pendingScheme)) || ("sms".equals(pendingScheme)) || ("smsto".equals(pendingScheme))) {
                         used = true;
                     }
                 }
                 if (used) {
                     handleUrlScheme(view, uriToHandle);
                 } else {
                     view.loadUrl(pendingUrl);
                 }
                 return true;
             }
             // Ordinary links stay in the WebView and are remembered as pendingUrl.
             pendingUrl = urlString;
             return false;
         } else {
             Uri updated = null;
             String intentUrl = null;
             try {
                 // External mode still keeps the URIs that UriUtils selects inside the view.
                 if (UriUtils.shouldStayInWebView(uri)) {
                     pendingUrl = urlString;
                     return false;
                 }
                 updated = IntentBuilder.buildExternalUri(uri);
                 intentUrl = updated.toString();
                 try {
                     IntentHelper.openUrl(view.getContext(), intentUrl);
                 } catch (ActivityNotFoundException ex) {
                     Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                             Toast.LENGTH_SHORT).show();
                 }
                 pendingUrl = intentUrl;
                 return true;
             } catch (Exception e) {
                 // The failure toast shows the most specific address available: the original URI
                 // if it belongs in the view, otherwise the rewritten URI once built, or the
                 // original URI if rewriting itself failed.
                 if (UriUtils.shouldStayInWebView(uri)) {
                     Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                             UriUtils.cleanDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                     pendingUrl = urlString;
                 } else {
                     if (updated != null) {
                         Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                 UriUtils.toDisplayString(updated)), Toast.LENGTH_SHORT).show();
                         pendingUrl = intentUrl;
                     } else {
                         Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                 UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                         pendingUrl = urlString;
                     }
                 }
                 return true;
             }
         }
     }

 }
 
 final class ChromeClient extends WebChromeClient {
 	@Override
     public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		 // Grants twice the estimated size. For example, an estimate of 5 MB yields a 10 MB quota,
		 // whatever the current quota is.
		 quotaUpdater.updateQuota(estimatedSize * 2);
	}

 	@Override
     public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
     	if (geolocationEnabled) {
     // The system is asked only when fine or coarse location is missing. With both already
     // granted, the origin is allowed straight away.
     if (ContextCompat.checkSelfPermission(Website759144.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || 
                     ContextCompat.checkSelfPermission(Website759144.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
       // Parked for onRequestPermissionsResult, which answers and clears them.
       geoCallback = callback;
       geoOrigin = origin;
       
        // If the user denied before, an explanation dialog comes first; OK then triggers the real
        // permission request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Website759144.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
          ActivityCompat.shouldShowRequestPermissionRationale(Website759144.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        String msg = getString(R.string.location_permission_request);
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	ActivityCompat.requestPermissions(Website759144.this, locationPermissions, 1);
                	break;
                case DialogInterface.BUTTON_NEGATIVE:
              	  // Cancel and dismissing the dialog both deny the origin without asking the
              	  // system.
              	  geoCallback.invoke(geoOrigin, false, false);
              	  break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
      	  geoCallback.invoke(geoOrigin, false, false);
          }
        };
       AlertDialog.Builder builder = new AlertDialog.Builder(Website759144.this);
         builder.setMessage(msg).
          setPositiveButton(android.R.string.ok, permissionListener).
             setNegativeButton(android.R.string.cancel, permissionListener).
             setOnCancelListener(cancelListener).
             create().show();
     } else {
     	// No rationale needed, so the request goes out directly under code 1.
     	ActivityCompat.requestPermissions(Website759144.this,
     locationPermissions,
           1);
     }
     } else {
     callback.invoke(origin, true, false);
     }
     	} else {
     // Reached only while geolocationEnabled is false: the origin is denied and not remembered.
     callback.invoke(origin, false, false);
     	}
   }
 }

  @Override
  protected String getActivityTypeForAnalytics() {
      return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

}
