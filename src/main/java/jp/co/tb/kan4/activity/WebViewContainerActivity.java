/*
 * Web page holder that loads the URL passed in the launching intent and returns to a screen chosen
 * by an integer code in the same intent. The page title comes from a bundled tab-separated asset
 * matched by URL prefix, falling back to the page's own title and then to the app name. Starting
 * or navigating while offline hides the page and shows a dialog, and both confirming and
 * cancelling that dialog return to the chosen screen. A failed dispatch shows a general error
 * dialog. Own navigation sets flags that keep onUserLeaveHint from broadcasting a stop of the
 * streaming session, which it does only when the return target is StreamingModePreferenceActivity.
 */
package jp.co.tb.kan4.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import jp.co.tb.kan4.app.MyFragmentActivity;
import jp.co.tb.kan4.app.TransitionDispatcher;
import jp.co.tb.kan4.cts.R;
import jp.ralrerio.app.MyDialogFragment;
import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.browser.BrowserPreferenceActivity;
import jp.ralrerio.browser.GCBrowserActivity;
import jp.ralrerio.util.Log;
import jp.ralrerio.util.NetworkUtil;
import jp.ralrerio.util.ViewUtil;

/**
 * 一部の画面表示をWebViewで実現するActivity
 * 
 */
@SuppressWarnings("deprecation")
public class WebViewContainerActivity extends MyFragmentActivity implements
        TransitionDispatcher.OnDispatcherListener {
    private WebView webView;
    private TextView titleLabelText;
    @SuppressWarnings("unused")
    private Button infoButton;

    /**
     * URL_INQUIRY ends in a question mark so callers can append query parameters directly.
     */
    public static final String URL_INQUIRY = "https://www.service.example/game/user/input?";
    public static final String URL_LICENSE = "https://www.service.example/smartphone_ui/singleGameApp/info/ios/aboutApp.php";
    public static final String URL_CAMPAIN = "https://reg31.smp.ne.jp/regist/is?SMPFORM=YOUR_FORM_ID";
    public static final String URL_FAQ = "https://service.example/sp/app/vendor/faq2.html";

    /**
     * Default value when the back code is missing; onCreate treats it as an error and throws.
     */
    private final int ACTIVITY_BACK_NONE = 0;
    /**
     * Codes a launcher passes under INTENT_KEY_BACK_ACTIVITY. onCreate maps each one to the
     * activity class that is started on back.
     */
    public static final int ACTIVITY_BACK_GCBROWSERACTIVITY = 1;
    public static final int ACTIVITY_BACK_BROWSERPREFERENCEACTIVITY = 2;
    public static final int ACTIVITY_BACK_STREAMINGMODEPREFERENCEACTIVITY = 3;
    public static final int ACTIVITY_BACK_STREAMINGMODEINPUTONLYPREFERENCEACTIVITY = 4;

    public static final String INTENT_KEY_OPEN_URL = "intent_key_open_url";
    public static final String INTENT_KEY_BACK_ACTIVITY = "intent_key_back_activity";

    /**
     * Target of the back key, the back button and the error dialog. It stays null for a code other
     * than the four listed.
     */
    private Class<? extends Activity> backActivity;
    private boolean transitToBackActivity;
    /**
     * Set by the first error so later calls to onReceivedWebViewError return early and show no
     * second dialog.
     */
    boolean occurredWebViewError = false;
    private boolean transitToDispatcherActivity;

    private static final int ERROR_TYPE_COMMON = 0;
    private static final int ERROR_TYPE_NETWORK_CONNECTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view_container);

        initViews();

        // The load is skipped when offline and the network error dialog is shown instead. Its
        // buttons act only after user input, by which point backActivity has been resolved below.
        if (NetworkUtil.isOnline()) {
            String openUrl = getIntent().getStringExtra(INTENT_KEY_OPEN_URL);
            Log.d("openUrl:" + openUrl);
            webView.loadUrl(openUrl);
        } else {
            onReceivedWebViewError(ERROR_TYPE_NETWORK_CONNECTION);
        }

        // A missing back code throws and fails creation, even though the load has already begun.
        int backActivityInt = getIntent().getIntExtra(INTENT_KEY_BACK_ACTIVITY, ACTIVITY_BACK_NONE);
        if (backActivityInt == ACTIVITY_BACK_NONE) {
            throw new RuntimeException("notfound INTENT_KEY_BACK_ACTIVITY");
        } else if (backActivityInt == ACTIVITY_BACK_GCBROWSERACTIVITY) {
            backActivity = GCBrowserActivity.class;
        } else if (backActivityInt == ACTIVITY_BACK_BROWSERPREFERENCEACTIVITY) {
            backActivity = BrowserPreferenceActivity.class;
        } else if (backActivityInt == ACTIVITY_BACK_STREAMINGMODEPREFERENCEACTIVITY) {
            backActivity = StreamingModePreferenceActivity.class;
        } else if (backActivityInt == ACTIVITY_BACK_STREAMINGMODEINPUTONLYPREFERENCEACTIVITY) {
            backActivity = StreamingModeInputOnlyPreferenceActivity.class;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtil.cleanupWebView(this, (ViewGroup) findViewById(R.id.root_layout), webView);
        webView = null;
    }

    @Override
    protected void onPressBackKey() {
        // The hardware back key takes the same path as the title-bar back button.
        onBackButton();
    }

    private void initViews() {
        titleLabelText = (TextView) findViewById(R.id.title_bar_label_text);
        titleLabelText.setText(R.string.web_view_default_title_label);

        Button leftButton = (Button) findViewById(R.id.title_bar_left_button);
        leftButton.setText(R.string.general_back);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButton();
            }
        });

        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new MyWebViewClient());
        // JavaScript is enabled for every page loaded here, including pages reached by following
        // links.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollbarOverlay(true);// スクロールバーを画面に重なるように
        webView.setVerticalScrollBarEnabled(false);// 画面に重なって表示されているスクロールバーを非表示に変更
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    private void onBackButton() {

        backActivity();
    }

    private void backActivity() {
        // Set so that onUserLeaveHint, if it is called on the way out, clears the flags rather
        // than broadcasting a stop. The target starts as a new instance without extras, so
        // StreamingModePreferenceActivity keeps the static user info from its earlier launch.
        transitToBackActivity = true;
        Intent intent = new Intent(getApplicationContext(), backActivity);
        transition(intent);
    }

    private void onReceivedWebViewError(int errorType) {
        if (occurredWebViewError) {
            return;
        } else {
            occurredWebViewError = true;
            // The page and title are hidden so only the dialog shows. Both confirming and
            // cancelling the dialog leave through backActivity.
            webView.setVisibility(View.INVISIBLE);
            titleLabelText.setVisibility(View.INVISIBLE);
        }

        MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
        // The network error type gets its own title and message; any other type uses the general
        // ones.
        if (errorType == ERROR_TYPE_NETWORK_CONNECTION) {
            builder.setTitle(R.string.web_view_network_error_dialog_header);
            builder.setMessage(R.string.web_view_network_error_dialog_message);
            builder.setIcon(R.drawable.ic_launcher);
        } else {
            builder.setTitle(R.string.web_view_error_dialog_header);
            builder.setMessage(R.string.web_view_error_dialog_message);
            builder.setIcon(R.drawable.ic_launcher);
        }
        builder.setPositiveText(R.string.general_ok);
        builder.setCallback(new MyDialogFragment.DialogFragmentCallback() {
            @Override
            public void onDialogClicked(String tag, Bundle args, int which, boolean isChecked) {
                backActivity();
            }

            @Override
            public void onDialogCancelled(String tag, Bundle args) {
                backActivity();
            }
        });
        builder.create().show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onPreNetworkAccess() {
        // Called before a dispatcher network request. The progress dialog stays up until
        // onDispatcherEnd dismisses it.
        showProgressDialog();
    }

    @Override
    public void onDispatcherEnd(Intent intent) {
        dismissProgressDialog();
        // A null intent means there is no destination, so a general error dialog with no callback
        // is shown and the page stays open. Otherwise the flag is set before moving on so
        // onUserLeaveHint skips its broadcast.
        if (intent == null) {
            MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
            builder.setTitle(R.string.web_view_error_dialog_header);
            builder.setMessage(R.string.web_view_error_dialog_message);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setPositiveText(R.string.general_ok);
            builder.create().show(getSupportFragmentManager(), "dialog");
        } else {
            transitToDispatcherActivity = true;
            transition(intent);
        }
    }

    private void transition(Intent intent) {

        startActivity(intent);
        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // ユーザーのアクション(Home、Recentactivityなど)を検知 、他のactivityに行くのか、再生ボタンを押す

        if (transitToBackActivity == false && transitToDispatcherActivity == false) {
            // Only a page opened from the streaming settings stops the session on Home or recents;
            // pages opened from the browser screens send nothing. The onPause here sends no
            // broadcast at all.
            if (backActivity.equals(StreamingModePreferenceActivity.class)) {
                // バックランチャーに落ちる等
                final String actions[] = {
                    "jp.co.tb.kan4.stopStreamingSession",
                };
                for (int i = 0; i < actions.length; i++) {
                    final String act = actions[i];
                    final Intent intent = new Intent(act);
                    sendBroadcast(intent);
                }
            }
        } else {
            // A leave hint that comes after own navigation clears both flags.
            transitToBackActivity = false;
            transitToDispatcherActivity = false;
        }
    }

    public class MyWebViewClient extends WebViewClient {
        /**
         * オフライン時はエラーダイアログを表示する
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Navigating while offline shows the network error dialog. Returning false still lets
            // the WebView load the request itself, behind the now hidden view.
            if (NetworkUtil.isOffline()) {
                onReceivedWebViewError(ERROR_TYPE_NETWORK_CONNECTION);
                return false;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The asset table takes precedence over the page's HTML title. Either one may be null
            // or empty, and updateTitleLabelText then shows the app name.
            String pageTitle = WebViewPageTitles.getPageTitleByUrl(url);

            if (pageTitle == null) {
                pageTitle = view.getTitle();
                Log.d("pageTitle:" + pageTitle);
            } else {
                Log.d("pageTitle(by tsv):" + pageTitle);
            }

            updateTitleLabelText(pageTitle);
        }

        /**
         * タイトルが空の場合はアプリ名を表示する
         */
        private void updateTitleLabelText(String pageTitle) {
            // The app name is set first and replaced only by a non-empty title, so a null or empty
            // title leaves the app name showing.
            titleLabelText.setText(R.string.app_name);

            if (pageTitle != null && !pageTitle.isEmpty()) {
                titleLabelText.setText(pageTitle);
            }
        }
    }

    private static class WebViewPageTitles {

        private static final String PAGE_TITLES_FILE_NAME = "web_view_page_titles.txt";
        /**
         * Built on the first lookup and kept for the process. If the asset fails to read, the map
         * may be empty, and it is not read again.
         */
        private static Map<String, String> pageTitles;

        private static Map<String, String> parsePageTitles() {
            Map<String, String> pageTitles = new HashMap<String, String>();

            AssetManager assetManager = SharedApplication.getInstance().getResources().getAssets();
            BufferedReader br = null;
            try {
                InputStream is = assetManager.open(PAGE_TITLES_FILE_NAME);
                br = new BufferedReader(new InputStreamReader(is));
                String str = "";
                while ((str = br.readLine()) != null) {
                    // Each line must hold a title, a tab, then a URL prefix. StringTokenizer skips
                    // empty tokens, so repeated tabs count as one, and lines with any other token
                    // count are dropped. For example, a line with Help, a tab and a prefix maps
                    // that prefix to Help, and a later line with the same prefix replaces it.
                    StringTokenizer token = new StringTokenizer(str, "\t");
                    if (token.countTokens() == 2) {
                        String title = token.nextToken();
                        String url = token.nextToken();
                        pageTitles.put(url, title);
                    }
                }

                Log.d("pageTitlesSize(from tsv):" + pageTitles.size());

            } catch (IOException e) {
                // On a read failure the titles parsed so far are still returned, and the finally
                // block closes the reader.
                Log.stackTrace(e);
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    Log.stackTrace(ex);
                }
            }

            return pageTitles;
        }

        public static String getPageTitleByUrl(String url) {
            if (pageTitles == null) {
                pageTitles = parsePageTitles();
            }

            String pageTitle = null;
            // keyを前方一致で検索
            for (Map.Entry<String, String> entry : pageTitles.entrySet()) {
                // The first entry whose key is a prefix of the URL wins. HashMap order is
                // unspecified, so when two keys are both prefixes of one URL, either title may
                // come back. A URL with no matching prefix returns null.
                if (url.startsWith(entry.getKey())) {
                    pageTitle = entry.getValue();
                    break;
                }
            }

            return pageTitle;
        }
    }

}
