/*
 * Sends ad-tracking HTTP requests on background threads and builds JSON error reports.
 * dispatchEvent issues a bare GET to a URL, while dispatchEventError POSTs a single form field
 * named error_msg, which can carry the string produced by buildErrorMessage. Each dispatch call
 * starts its own thread and returns at once. Network failures are only logged, so callers never
 * learn whether a request reached the server.
 */
package com.seltevel.ane.AirSelteVel.ads;

import android.util.Log;

import com.seltevel.ane.AirSelteVel.utils.Data;
import com.seltevel.ane.AirSelteVel.utils.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackEvent
{
    /**
     * Running the request on a new thread lets callers on the Android main thread use this method,
     * where network access would otherwise throw NetworkOnMainThreadException.
     */
    public static void dispatchEvent(final String _url)
    {
        final Thread _tracking_thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection _connection = null;
                try
                {
                    _connection = (HttpURLConnection) new URL(_url).openConnection();
                    _connection.setDoOutput(false);
                    _connection.setRequestMethod("GET");
                    _connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    _connection.connect();
                    // Reading the status forces the request to complete; getInputStream then
                    // throws IOException for 4xx/5xx responses, so those land in the IOException
                    // branch instead of being logged as tracked.
                    _connection.getResponseCode();
                    _connection.getInputStream().close();
                    Logger.d("TutoAds", "TrackEvent:dispatchEvent tracked successfully with url: " + _url);
                }
                catch (MalformedURLException e)
                {
                    Logger.d("TutoAds", "TrackEvent:dispatchEvent:MalformedURLException with url: " + _url);
                }
                catch (IOException e)
                {
                    Logger.d("TutoAds", "TrackEvent:dispatchEvent:IOException with url: " + _url);
                }
                finally
                {
                    // The connection is null when openConnection was never reached, for example
                    // after a MalformedURLException from the URL constructor.
                    if (_connection != null)
                    {
                        _connection.disconnect();
                    }
                }
            }
        });
        _tracking_thread.setPriority(Thread.NORM_PRIORITY);
        _tracking_thread.start();
    }

    public static void dispatchEventError(final String _url, final String _message)
    {
        final Thread _tracking_thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection _connection = null;
                try
                {
                    // The message is URL-encoded so it fits a form body, for example "a b&c"
                    // becomes error_msg=a+b%26c; a null _message makes URLEncoder.encode throw
                    // NullPointerException, which neither catch clause handles.
                    String _error_message = "error_msg=";
                    _error_message += URLEncoder.encode(_message, "UTF-8");
                    byte[] _message_bytes = _error_message.getBytes(StandardCharsets.UTF_8);
                    // Content-Length must count bytes, so it is taken from the UTF-8 byte array
                    // rather than the string length.
                    int _message_length = _message_bytes.length;
                    _connection = (HttpURLConnection) new URL(_url).openConnection();
                    _connection.setDoOutput(true);
                    _connection.setRequestMethod("POST");
                    _connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    _connection.setRequestProperty("charset", "utf-8");
                    _connection.setRequestProperty("Content-Length", Integer.toString(_message_length));
                    _connection.setUseCaches(false);
                    // Try-with-resources closes the output stream, which finishes sending the body
                    // before the response code is read.
                    try(DataOutputStream writer = new DataOutputStream(_connection.getOutputStream()))
                    {
                        writer.write(_message_bytes);
                    }
                    _connection.getResponseCode();
                    _connection.getInputStream().close();
                    Logger.d("TutoAds", "TrackEvent:dispatchEventError tracked successfully with url: " + _url);
                }
                catch (MalformedURLException e)
                {
                    Logger.d("TutoAds", "TrackEvent:dispatchEventError:MalformedURLException with url: " + _url);
                }
                catch (IOException e)
                {
                    Logger.d("TutoAds", "TrackEvent:dispatchEventError:IOException with url: " + _url);
                }
                finally
                {
                    // Disconnecting in finally releases the connection on success and on every
                    // caught failure alike.
                    if (_connection != null)
                    {
                        _connection.disconnect();
                    }
                }
            }
        });
        _tracking_thread.setPriority(Thread.NORM_PRIORITY);
        _tracking_thread.start();
    }

    /**
     * Always records device and os_version, then adds each remaining argument only when it is
     * non-null, so passing just _error "timeout" yields
     * {"device":…,"os_version":…,"error":"timeout"}. If put throws, the fields added before the
     * failure are still returned.
     */
    public static String buildErrorMessage(String _class, String _method, String _error, String _vast, String _link, String _details)
    {
        JSONObject _error_obj = new JSONObject();
        try
        {
            _error_obj.put("device", Data.getDeviceName());
            _error_obj.put("os_version", Data.getAndroidVersion());
            if (_class != null)
            {
                _error_obj.put("class", _class);
            }
            if (_method != null)
            {
                _error_obj.put("method", _method);
            }
            if (_error != null)
            {
                _error_obj.put("error", _error);
            }
            if (_vast != null)
            {
                _error_obj.put("vast", _vast);
            }
            if (_link != null)
            {
                _error_obj.put("link", _link);
            }
            if (_details != null)
            {
                _error_obj.put("details", _details);
            }
        }
        catch (JSONException e)
        {
            Log.w("TutoAds", "TrackEvent:buildErrorMessage:JSONException");
        }
        return _error_obj.toString();
    }
}
