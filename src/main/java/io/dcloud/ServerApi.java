/*
 * Sends crash reports to a remote server over HTTP POST and turns the asynchronous JSON reply into
 * an integer result code for a caller's callback. uploadCrashLog builds a JSON payload with device
 * details and wraps it as form parameters. It then hands them to post, which installs a persistent
 * cookie store on the single shared client before sending. JsonDataHandler receives the library
 * callbacks, forwards onStart, and maps success or failure to onFinish(code, msg, data). The
 * shared client gets its 30-second timeout once, when the class loads.
 */
package io.dcloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi
{
  /**
   * Timeout in milliseconds applied to the shared client; 30000 ms is 30 seconds.
   */
  private static final int SOCKET_TIMEOUT = 30000;
  private static final int SECOND_IN_MSEC = 1000;
  private static final String TAG = "ServerApi";
  private static final String ENCODING_UTF_8 = "UTF-8";
  public static final String SERVER_ADDRESS = "http://203.0.113.10:8888";
  private static final String CRASH_LOG_INSERT = "/crash_log_insert";
  
  /**
   * One client serves every request, so its timeout and cookie store settings apply to the whole
   * process.
   */
  private static AsyncHttpClient sClient = new AsyncHttpClient();
  
  static {
    sClient.setTimeout(SOCKET_TIMEOUT);
  }
  
  private ServerApi() {
    
  }
  
  /**
   * Null or empty paths give an empty string, not the bare server root. Other paths are appended
   * unchanged, so they must start with "/". The serverApi.address system property, when set, takes
   * the place of SERVER_ADDRESS.
   */
  static String getFullUrl(String relativeUrl) {
    if (TextUtils.isEmpty(relativeUrl)) {
      return "";
    }
    
    return System.getProperty("serverApi.address", SERVER_ADDRESS) + relativeUrl;
  }
  
  /**
   * Null context or empty log text throws IllegalArgumentException before any network work; the
   * result arrives later through responseHandler, which may be null because JsonDataHandler checks
   * it.
   */
  public static void uploadCrashLog(Context context, String logInfos, ResponseHandler responseHandler) {
    if ((context == null) 
        || TextUtils.isEmpty(logInfos)) {
      throw new IllegalArgumentException("not valid upload crash log request.");
    }

    RequestParams parameters = new RequestParams();
    JSONObject data = new JSONObject();
    // If a put fails, the error is only logged and the fields already added are still sent.
    try {
      data.put("mode", "crash");
      data.put("actionName",logInfos);
      data.put("appType","h5+");
      data.put("version","1.0");
      data.put("phoneBrand",SystemUtil.getDeviceBrand());
      data.put("phoneModel",SystemUtil.getSystemModel());
      data.put("phoneSysVersion",SystemUtil.getSystemVersion());
      // Device timestamp in epoch milliseconds at upload time.
      data.put("time",System.currentTimeMillis());
    } catch (JSONException e) {
      Log.e(TAG,"Failed to compose parameters:"+CRASH_LOG_INSERT);
    }
    // The whole JSON payload travels as one string form field named data, beside the flat userId
    // and type fields.
    parameters.put("data",data.toString());
    parameters.put("userId","");
    parameters.put("type","android");

    // The handler gets the relative path rather than the full URL, and uses it only in log lines.
    post(context, getFullUrl(CRASH_LOG_INSERT), parameters, new JsonDataHandler(responseHandler, CRASH_LOG_INSERT));
  }
  
  /**
   * Exceptions from building the cookie store or starting the request are printed and not
   * rethrown.
   */
  private static void post(Context context, String url, RequestParams parameters, ResponseHandlerInterface responseHandler) {

    try {
      // A new store is built from the given context on every call and replaces the shared client's
      // store.
      PersistentCookieStore myCookieStore = new PersistentCookieStore(context);

      sClient.setCookieStore(myCookieStore);
      sClient.post(context, url, parameters, responseHandler);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public interface ResponseHandler {
    int CODE_SUCCESS = 0;
    int CODE_UNKNOWN_ERROR = -1;
    int CODE_HTTP_ERROR = -102;
    int CODE_TIMEOUT_ERROR = -103;
    int CODE_DATA_ERROR = -104;
    
    void onStart();
    /**
     * code is a CODE_ constant or the server's own "code" value; msg is the server's "tip", or
     * null when it is missing or the request failed.
     */
    void onFinish(int code, String msg, JSONObject data);
  }
  
  private static class JsonDataHandler extends JsonHttpResponseHandler {
    
    private ResponseHandler mHandler;
    private String mApiAddress;
    
    JsonDataHandler(ResponseHandler handler, String apiAddress) {
      this.mHandler = handler;
      this.setCharset(ENCODING_UTF_8);
      
      this.mApiAddress = apiAddress;
    }
    
    @Override
    public void onStart() {
      Log.d(TAG, "onStart " + this.mApiAddress);
      
      if (this.mHandler != null) {
        this.mHandler.onStart();
      }
    }
    
    /**
     * Only logs; the caller's onFinish is driven from the success and failure callbacks instead.
     */
    @Override
    public void onFinish() {
      Log.d(TAG, "onFinish " + this.mApiAddress);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      onFinish(true, false, response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      onFinish(false, isTimeout(throwable), errorResponse);
    }

    /**
     * Used when the failure body is not JSON, so no data is passed on.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
      onFinish(false, isTimeout(throwable), null);
    }

    /**
     * Only socket read and connection timeouts count; any other failure maps to CODE_HTTP_ERROR.
     */
    private static boolean isTimeout(Throwable throwable) {
      return throwable instanceof SocketTimeoutException || throwable instanceof ConnectTimeoutException;
    }
    
    /**
     * Example traces: reply {"code":0,"tip":"ok"} gives code 0, msg "ok"; {"code":5} gives code 5
     * with msg null; a null body gives -104; a timeout failure gives -103, other failures -102.
     */
    protected void onFinish(boolean isSucceed, boolean isTimeoutErr, JSONObject data) {
      
      if (!isSucceed) {
        if (this.mHandler != null) {
          this.mHandler.onFinish(
              isTimeoutErr ? ResponseHandler.CODE_TIMEOUT_ERROR : ResponseHandler.CODE_HTTP_ERROR, 
                  null, data);
        }
        
        return;
      }
      
      int code = ResponseHandler.CODE_DATA_ERROR;
      String msg = null;
      
      if (null != data) {
        try {
          // getInt throws when "code" is missing or not numeric, leaving CODE_DATA_ERROR and a
          // null msg.
          code = data.getInt("code");

          // Only a zero server code runs handleData, and a false result downgrades it to
          // CODE_DATA_ERROR.
          if (code == 0) {
            if (!this.handleData(data)) {
              code = ResponseHandler.CODE_DATA_ERROR;
              Log.e(TAG, "Wrong data:" + data.toString());
            }
          }

          // Read after the code is settled, so a missing "tip" only leaves msg null.
          msg = data.getString("tip");
        } catch (JSONException e) {
          Log.e(TAG, "Failed to parse response json data:" + data.toString());
        }
      }
      
      if (this.mHandler != null) {
        this.mHandler.onFinish(code, msg, data);
      }
      
    }
    
    protected boolean handleData(JSONObject data) {
      // Sub-classes may override this to process the data.
      
      return true;
    }

  }
}
