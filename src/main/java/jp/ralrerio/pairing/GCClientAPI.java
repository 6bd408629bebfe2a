/*
 * Fetches a session description over HTTP GET on its own thread and parses the XML into a
 * SessionInfo. Callers call setStartData first, which opens the connection, may call setUserAgent,
 * and then start the thread. run calls httpFetch, which stores the body in mResponse only on HTTP
 * 200, and then startSession, which turns mResponse into Session objects and a return code.
 * Results are left in public fields, chiefly mSessionInfo, for the caller to read once the thread
 * has finished; between XML events the parse keeps partial session data in those same fields.
 */
package jp.ralrerio.pairing;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ralrerio.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GCClientAPI extends Thread {

    private URL     mStartUrl;
    private int     mPlayMode;
    private String  mScheme;

    /**
     * Body of the last successful fetch; it is null when the request or the read failed, and
     * startSession then returns false.
     */
    private String  mResponse;
    /**
     * The server fields are filled one at a time while parsing and cleared after each Session is
     * built, so they double as the parser's working state.
     */
    public  String  mGameserverHost;
    public  int     mGameserverPort;
    public  String  mNickName;
    public  String  mClientProfile;
    public  int     mSlotId;
    public  String  mSecurityToken;
    /**
     * Not reset between calls, so a nonzero code from an earlier parse persists if a later
     * response has no returncode element.
     */
    public  int     mReturnCode;
    public  String  mReturnMsg;
    public  String  mErrorCode;
    /**
     * Stays at its previous value when startSession returns before parsing; otherwise it holds
     * either a failure with the return message or a success with all parsed sessions.
     */
    public SessionInfo  mSessionInfo;

    private String  mUserAgent = "G-cluster Android Client";

    // Connection to the start URL
	HttpURLConnection mUrlConnection = null;

    /**
     * Both limits are in milliseconds: up to 4 s to connect and up to 4 s waiting for data.
     */
    private final int HTTP_CONNECTION_TIMEOUT_MS = 4000;
    private final int SOCKET_TIMEOUT_MS          = 4000;

	/**
	 * Returns false, and the thread must not be started, when the URL is malformed or cannot be
	 * opened.
	 */
	public boolean setStartData( String startUrl )
	{
		try {
			mStartUrl = new URL(startUrl);
		} catch (MalformedURLException e) {
			return false;
		}

		try {
			// openConnection only creates the connection object; no network traffic happens until
			// httpFetch asks for the response code.
			mUrlConnection = (HttpURLConnection)mStartUrl.openConnection();
		} catch (IOException e) {
			return false;
		}

		return true;
	}


	@Override
	public void run()
	{
		// The two steps share mResponse, so startSession must run after httpFetch.
		httpFetch();
		startSession();
        return;
    }



    /**
	 * Requests a session and gets a response from the API server.
	 */
	private void httpFetch()
	{
		mResponse = null;
		mUrlConnection.setRequestProperty("User-Agent", mUserAgent);
		mUrlConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT_MS);
		mUrlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
		mUrlConnection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		mUrlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try {
			// GET is already HttpURLConnection's default method, so ignoring a failure here still
			// leaves a GET request.
			mUrlConnection.setRequestMethod("GET");
		} catch (IOException e1) {

		}
		// no request body: output would turn the GET into a POST
		mUrlConnection.setDoOutput(false);
		mUrlConnection.setDoInput(true);

		int     statusCode = 0;

		try {
			// getResponseCode sends the request; any failure, including a timeout, leaves
			// mResponse null.
			statusCode = mUrlConnection.getResponseCode();
		} catch (Exception e) {
			Log.d("GCClient", "Launch request failed.");
			return;
		}

		if ( statusCode != HttpURLConnection.HTTP_OK) {
			Log.d("GCClient", "Launch request failed with status " + String.valueOf(statusCode) );
			return;
		}

        try {
			mResponse = convertToString(mUrlConnection.getInputStream());
			// the response carries security tokens, so only its length is logged
			Log.d("GCCLient", "Response length: " + mResponse.length());
		} catch (Exception e) {
			// A failed read leaves mResponse null, because the assignment never completes.
			Log.d("GCClient", "Reading the response failed: " + e);
		}
    }




    /**
     * Converts InputStream to string.
     */
    private String convertToString(InputStream inputStream) throws IOException {
        String string;
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"));
        try {
            // readLine drops line terminators, so lines are joined with nothing between them: a
            // body of <a>, a newline and then <b> becomes <a><b>, while indentation at the start
            // of each line is kept.
            while (null != (string = reader.readLine())) {
                buffer.append(string);
            }
        } finally {
            try {
                // Only the input stream is closed, and a failure while closing is ignored so that
                // it cannot replace the result or the exception from reading.
                inputStream.close();
            } catch (Exception ex) {

            }
        }
        return buffer.toString();
    }

    /**
     * Returns the error code from the server.
     * @return Error code from the server.
     */
    public String getErrorCode() {
    	return mErrorCode;
    }

    /**
     * Parses the server response into the session info.
     * @return           Session status.
     */
    public boolean startSession() {

		XmlPullParser   xpp;

		//XMLライブラリ
		xpp = Xml.newPullParser();


		List<Session> sessions = new ArrayList<Session>();
		// -1 means no value is awaited; 1 to 7 choose which field the next text event fills, and
		// 99 marks the start of a session element.
		int currentState = -1;

		if (mResponse == null || mResponse.isEmpty()) {
			return false;
		}

		/*
		 * 応答の頭にBOMがある場合があるのでその対策
		 */
		String hexp = Integer.toHexString(mResponse.charAt(0));
		// U+FEFF is the byte order mark; the first char is compared through its hex form and
		// dropped when it matches.
		if ( hexp.equals("feff") == true ) {
			mResponse = mResponse.substring(1);
		}


		try {

			StringReader stringReader = new StringReader(mResponse);

			//XMLでない場合にはエラーはかけないので以下のログで検知
			Log.d( "GCCientAPI", stringReader.toString() );

			xpp.setInput(stringReader);
		} catch (XmlPullParserException e1) {
			Log.e("GCClient", "Failed to parse the server response.");
			return false;
		}

		try {

			mSessionInfo = null;
			int eventType = xpp.getEventType();

			//Xmlパーサ。 mResponseに対しパースを行う
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					//XML解析準備完了時
					Log.d("XmlPullParserSample", "Start document");
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					if ( mGameserverPort != 0 )
					{
						sessions.add(new Session(mGameserverHost, mGameserverPort, mSecurityToken, mSlotId, 0, mNickName, "xxxxx", mClientProfile));

						mGameserverHost = null;
						mGameserverPort = 0;
						mSecurityToken  = null;
						mClientProfile  = null;
						mNickName       = null;
						mSlotId         = 0;
					}
					Log.d("XmlPullParserSample", "End document");
				} else if(eventType == XmlPullParser.START_TAG) {
					//XMLのタグが始まった際に呼ばれる
					Log.d("XmlPullParserSample", "Start tag "+xpp.getName());

					// Portal tags map to the same states as ip, port and securityToken, so their
					// values go into the same server fields.
					String tag = xpp.getName();

					//ポータル情報
					if ( tag.equals( "portalIp" ))		currentState = 1;
					if ( tag.equals( "portalPort" ))	currentState = 2;
					if ( tag.equals( "portalToken" ))	currentState = 3;

					//セッション情報
					if ( tag.equals( "ip" ))			currentState = 1;
					if ( tag.equals( "port" ))			currentState = 2;
					if ( tag.equals( "securityToken" ))	currentState = 3;
					if ( tag.equals( "returncode" ))	currentState = 4;
					if ( tag.equals( "returnstring" ))	currentState = 5;
					if ( tag.equals( "nickName" ))		currentState = 6;
					if ( tag.equals( "clientProfile" ))	currentState = 7;
					if ( tag.equals( "session")) currentState = 99;

				} else if(eventType == XmlPullParser.END_TAG) {
					//XMLのタグが終わった際に呼ばれる
					Log.d("XmlPullParserSample", "End tag "+xpp.getName());

				} else if(eventType == XmlPullParser.TEXT) {
					//XMLの開始終了タグにテキストが存在した際によばれる
					// トークンの値はログに出さない
					if ( currentState != 3 ) {
						Log.d("XmlPullParserSample", "Text "+xpp.getText());
					}

					// Each state is reset after one text event, so the white space that follows an
					// element does not overwrite its value.
					if ( currentState == 1 )
					{
						mGameserverHost  = xpp.getText();
						currentState = -1;
					}

					if ( currentState == 2 ) {

						// A port that is not an integer throws NumberFormatException, which the
						// outer catch takes. Parsing stops there, but the sessions collected so
						// far and the return code are still used; the same holds for returncode
						// and clientProfile.
						mGameserverPort  = Integer.parseInt(xpp.getText());
						currentState = -1;
					}

					if ( currentState == 3 ) {
						mSecurityToken  = xpp.getText();
						currentState = -1;
					}

					//リターンコードの記録
					if ( currentState == 4 ) {
						mReturnCode  = Integer.parseInt(xpp.getText());
						currentState = -1;
					}

					// リターンコードに対するリターンストリングの記録
					if ( currentState == 5 ) {
						mReturnMsg  = xpp.getText();
						currentState = -1;
					}

					// ニックネームの記録
					if ( currentState == 6 ) {
						mNickName   = xpp.getText();
						currentState = -1;
					}

					// clientProfileタグの値をスロットIDとして記録
					if ( currentState == 7 ) {
						mSlotId   = Integer.parseInt(xpp.getText());
						currentState = -1;
					}

					if ( currentState == 99 ) {
						// State 99 is not reset, so this check repeats on each text event until a
						// child tag changes the state. It commits the previous session when text,
						// such as indentation whitespace, follows the session tag; without such
						// text, the next session's fields overwrite the previous one's.
						if ( ( mGameserverPort != 0 ) && ( mGameserverHost != null ) && ( mSecurityToken != null ))
						{
							sessions.add(new Session(mGameserverHost, mGameserverPort, mSecurityToken, mSlotId, 0, mNickName, "xxxxx", mClientProfile));

							mGameserverHost = null;
							mGameserverPort = 0;
							mSecurityToken  = null;
							mClientProfile  = null;
							mNickName       = null;
							mSlotId         = 0;
						}
					}
				}

				eventType = xpp.next();
			} // eventType loop
		} catch (Exception e) {
			Log.d("XmlPullParserSample", "Error");
		} // try

		// Commits the last session, since no later session tag follows it: for example, two
		// session elements yield one Session from the check above and one from here.
		if (( mGameserverPort != 0 ) && ( mGameserverHost != null ) && ( mSecurityToken != null ))
		{
			sessions.add(new Session(mGameserverHost, mGameserverPort, mSecurityToken, mSlotId, 0, mNickName, "xxxxx", mClientProfile));

			mGameserverHost = null;
			mGameserverPort = 0;
			mSecurityToken  = null;
			mClientProfile  = null;
			mNickName       = null;
			mSlotId         = 0;
		}

		// A response without a returncode element leaves mReturnCode at its previous value, 0 on a
		// new instance, which counts as success even with an empty session list.
		if ( mReturnCode != 0 )
		{
			mSessionInfo = new SessionInfo(false, mReturnMsg, null);
			return false;
		}
		else
		{
			mSessionInfo = new SessionInfo(true, mReturnMsg, sessions);
			return true;
		}
    } // startSession()

    // Set the user-agent string.
    public void setUserAgent(String userAgent) {
    	// Must be called before the thread starts, since httpFetch reads the value then.
    	mUserAgent = userAgent;
    }

}
