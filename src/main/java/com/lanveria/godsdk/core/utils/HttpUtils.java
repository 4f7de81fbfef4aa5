/*
 * Performs blocking HTTP GET or POST calls through the Apache HttpClient API, and builds signed
 * payment request URLs. doGet and doPost both run doHttp, which builds a fresh client for each
 * call and routes it through the system default proxy when detectProxy finds no usable Wi-Fi
 * address. doHttp returns a Bundle holding the status code, every response header keyed by its
 * name, and the fully read body bytes. genURL and generateBareCodeURL each merge caller fields
 * with defaults and with device details from NetworkUtils, sign the fields through SignUtils,
 * URL-encode them and append them as a query string. The remaining static helpers turn streams and
 * JSON text into strings and maps.
 */
package com.lanveria.godsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.godsdk.core.GodSDK;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpUtils {
    private final static String TAG = "HttpUtils";
    /**
     * Read once from the GodSDK singleton when the instance is built, so debug() logs only if
     * debug mode was on at that moment.
     */
    private final boolean mDebug = GodSDK.getInstance().getDebugMode();
    /**
     * Both limits are in milliseconds, so a stalled connect or response wait gives up after 15
     * seconds and doHttp returns a Bundle without HTTP_STATUS.
     */
    private static final int HTTP_CONNECTIONTIMEOUT = 15000;
    private static final int HTTP_SOTIMEOUT = 15000;
    /**
     * Bundle key for the integer status code. It is present only when a response arrived, so a
     * caller reading it with getInt gets 0 after a network failure.
     */
    public static final String HTTP_STATUS = "http_status";
    /**
     * Bundle key for the raw body bytes, stored only for status 200 or 206 and already gunzipped
     * when the response declared gzip. The value is null if the entity stream could not be opened.
     */
    public static final String HTTP_BODY = "http_body";
    /**
     * Used only by detectProxy. When it is null the Wi-Fi check is skipped, and the system default
     * proxy is used if one is set.
     */
    private Context mContext;

    private HttpUtils() {

    }

    public HttpUtils(Context context) {
        mContext = context;
    }

    /**
     * Blocks until the response body has been fully read into memory.
     */
    public Bundle doGet(String url) {
        return doHttp(0, url);
    }

    /**
     * The POST carries no entity, so any parameters must already be in url.
     */
    public Bundle doPost(String url) {
        return doHttp(1, url);

    }

    /**
     * Mode 0 sends GET, mode 1 sends POST, and any other value falls back to GET. Every exception
     * from connecting or executing is printed and swallowed, so the caller must check which keys
     * the returned Bundle holds rather than expect an exception.
     */
    private Bundle doHttp(int mode, String url) {
        Bundle bundle = new Bundle();
        HttpClient httpClient = null;
        try {
            // A new client and connection manager are made per call, and the finally block shuts
            // the manager down. This is why the body is copied into memory before the method
            // returns.
            httpClient = createHttpClient();
            HttpHost proxy = detectProxy();
            if (proxy != null) {
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
            HttpUriRequest httpRequest = null;
            switch (mode) {
                case 0:
                    httpRequest = new HttpGet(url);
                    break;
                case 1:
                    httpRequest = new HttpPost(url);
                    break;
                default:
                    httpRequest = new HttpGet(url);
                    break;
            }
            // Advertising gzip is what leads addHttpBody to gunzip the entity when the server
            // answers with a gzip Content-Encoding.
            httpRequest.setHeader("Accept-Encoding", "gzip,deflate");
            httpRequest.setHeader("Charset", "UTF-8");

            // Only proxied requests carry the original host in X-Online-Host and a fixed browser
            // User-Agent string.
            if (proxy != null) {
                httpRequest.addHeader("X-Online-Host", httpRequest.getURI().getHost());
                httpRequest.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; PPC Mac OS X; U; en) Opera 8.0");
            }
            HttpResponse response = httpClient.execute(httpRequest);

            int statusCode = response.getStatusLine().getStatusCode();
            // Stored before the success check, so a failing status still reaches the caller, with
            // no headers or body.
            bundle.putInt(HTTP_STATUS, statusCode);
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                Header contentType = response.getFirstHeader("Content-Type");
                // indexOf must be greater than zero, so a Content-Type that begins with wap.wml
                // does not match. A match sends the same request object once more and uses that
                // second response.
                if (contentType != null && contentType.getValue() != null && contentType.getValue().indexOf("wap.wml") > 0) {
                    debug("erik", "cmwap wap.wml content-type found");
                    response = httpClient.execute(httpRequest);
                    statusCode = response.getStatusLine().getStatusCode();
                    // If the repeat fails, the Bundle still holds the first status code, because
                    // HTTP_STATUS is not rewritten with the second one.
                    if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                        httpRequest.abort();
                        return bundle;
                    }
                }
                // Headers go in first so that addHttpBody can read Content-Encoding back out of
                // the same Bundle.
                addHttpHeader(bundle, response);
                addHttpBody(bundle, response);
            } else {
                // Aborting releases the connection without reading the body.
                httpRequest.abort();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Skipped only when client creation threw before assigning httpClient.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return bundle;
    }

    /**
     * Returns the system default proxy only when Wi-Fi gives no usable address. It is used when
     * Wi-Fi is off, when the Wi-Fi IP reads as 0, or when the outer lookup throws. It is skipped
     * when Wi-Fi is on with a non-zero IP, or when reading the connection info throws. For
     * example, Wi-Fi enabled with IP 0 and a default host set gives an HttpHost on the default
     * port.
     */
    private HttpHost detectProxy() {
        String proxyHost = Proxy.getDefaultHost();
        int proxyPort = Proxy.getDefaultPort();
        boolean allow = false;
        try {
            if (mContext != null) {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    boolean wifiEnabled = wifiManager.isWifiEnabled();
                    if (wifiEnabled) {
                        try {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            int ipAdr = wifiInfo.getIpAddress();
                            if (ipAdr != 0) {
                                allow = true;
                            }
                        } catch (Exception e) {
                            // A failure while reading the connection info is taken as a working
                            // Wi-Fi link, so no proxy is used.
                            allow = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // wifi state unknown: treated as no wifi
        }

        // A null default host means no proxy is configured, whatever the Wi-Fi state.
        if (!allow && proxyHost != null) {
            return new HttpHost(proxyHost, proxyPort);
        } else {
            return null;
        }
    }

    /**
     * Follows redirects and puts plain sockets on port 80 and the SSL socket factory on port 443
     * behind a single-connection manager. If building that setup throws, a default client with the
     * same parameters is used instead.
     */
    private HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTIONTIMEOUT);
        HttpConnectionParams.setSoTimeout(params, HTTP_SOTIMEOUT);
        HttpClientParams.setRedirecting(params, true);
        HttpClient httpClient = null;
        try {
            final SchemeRegistry supportedSchemes = new SchemeRegistry();
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            final ClientConnectionManager ccm = new SingleClientConnManager(params, supportedSchemes);
            httpClient = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            httpClient = new DefaultHttpClient(params);
        }
        return httpClient;
    }

    /**
     * Each header name becomes a Bundle string key exactly as the server sent it. Repeated headers
     * keep only the last value, and later lookups by name are case-sensitive.
     */
    private void addHttpHeader(Bundle results, HttpResponse response) {
        Header[] headers = response.getAllHeaders();
        int total = response.getAllHeaders().length;
        for (int i = 0; i < total; i++) {
            results.putString(headers[i].getName(), headers[i].getValue());
        }

    }

    private void addHttpBody(Bundle results, HttpResponse response) {
        HttpEntity entity = response.getEntity();
        // Only a header named exactly Content-Encoding is seen here. Any value containing gzip,
        // such as gzip or x-gzip, selects the gunzip path.
        String contentEncoding = results.getString("Content-Encoding");
        if (contentEncoding != null && contentEncoding.indexOf("gzip") >= 0) {
            results.putByteArray(HTTP_BODY, readHttpBody(entity, true));
        } else {
            results.putByteArray(HTTP_BODY, readHttpBody(entity, false));
        }
    }

    /**
     * Returns null when the content stream cannot be opened, including when the GZIPInputStream
     * constructor rejects a stream without a gzip header. Otherwise it returns the bytes read up
     * to end of stream or the first read error, so a timeout mid-body yields a truncated array
     * rather than an exception.
     */
    private byte[] readHttpBody(HttpEntity entity, boolean zip) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            if (zip) {
                in = new GZIPInputStream(entity.getContent());
            } else {
                in = entity.getContent();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (in == null) {
            return null;
        }

        int len = 0;
        byte buffer[] = new byte[1024];
        try {
            // Copies in 1024-byte chunks, and a read returning 0 or -1 ends the loop.
            while ((len = in.read(buffer)) > 0)
                byteArray.write(buffer, 0, len);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] ret = byteArray.toByteArray();
        try {
            if (in != null) {
                in.close();
            }
            byteArray.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns at most len characters decoded as UTF-8, or fewer if the stream ends first. For
     * example, len 5 on the bytes of abc gives abc. The stream is left open, and a negative len
     * throws when the buffer is allocated.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int count = 0, read;
        while (count < len && (read = reader.read(buffer, count, len - count)) != -1) {
            count += read;
        }
        return new String(buffer, 0, count);
    }

    /**
     * Joins the lines of a UTF-8 stream with their line breaks removed, so a, newline, b returns
     * ab. A read error returns the text gathered so far, and the stream is closed in every case.
     */
    public static String convertStreamToString(InputStream is)
            throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Only the eight order fields and client_data are read from requestBody, and other keys are
     * dropped. Missing fields become empty strings, except time, which defaults to the current
     * time. Invalid client_data JSON, or a failure in SignUtils, is thrown to the caller.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String genURL(Context context, String url, HashMap<String, String> requestBody) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();

        String appid = requestBody.get("appid");
        String pmode = requestBody.get("pmode");
        String sid = requestBody.get("sid");
        String sitemid = requestBody.get("sitemid");
        String mid = requestBody.get("mid");
        String pamount = requestBody.get("pamount");
        String item_id = requestBody.get("item_id");
        String clientData = requestBody.get("client_data");

        String ext = requestBody.get("ext");
        String time = requestBody.get("time");
        // Seconds since the epoch, narrowed to int, whereas generateBareCodeURL uses milliseconds.
        String newTime = String.valueOf((int) (System.currentTimeMillis() / 1000));

        params.put("appid", appid == null ? "" : appid);
        params.put("pmode", pmode == null ? "" : pmode);
        params.put("sid", sid == null ? "" : sid);
        params.put("sitemid", sitemid == null ? "" : sitemid);
        params.put("mid", mid == null ? "" : mid);
        params.put("pamount", pamount == null ? "" : pamount);
        params.put("item_id", item_id == null ? "" : item_id);
        params.put("ext", ext == null ? "" : ext);
        params.put("time", time == null ? newTime : time);
        JSONObject jsonObject = null;
        // Without client_data, every device field comes from NetworkUtils. With it, each of the
        // seven fields left empty or absent in the supplied JSON is filled from NetworkUtils, and
        // any other keys in it are not copied.
        if (clientData == null) {
            jsonObject = new JSONObject();
            jsonObject.put("phone", NetworkUtils.getPhoneNumber(context))
                    .put("ip", NetworkUtils.getHostIp())
                    .put("imsi", NetworkUtils.getImsi(context))
                    .put("iccid", NetworkUtils.getMainCardICCID(context))
                    .put("imei", NetworkUtils.getIMEI(context))
                    .put("macid", NetworkUtils.getMAC(context))
                    .put("network", NetworkUtils.getNetworkType(context));
        } else {
            JSONObject o = new JSONObject(clientData);
            String phone = o.optString("phone");
            String ip = o.optString("ip");
            String imsi = o.optString("imsi");
            String iccid = o.optString("iccid");
            String imei = o.optString("imei");
            String macid = o.optString("macid");
            String network = o.optString("network");
            jsonObject = new JSONObject();
            jsonObject.put("phone", TextUtils.isEmpty(phone) ? NetworkUtils.getPhoneNumber(context) : phone)
                    .put("ip", TextUtils.isEmpty(ip) ? NetworkUtils.getHostIp() : ip)
                    .put("imsi", TextUtils.isEmpty(imsi) ? NetworkUtils.getImsi(context) : imsi)
                    .put("iccid", TextUtils.isEmpty(iccid) ? NetworkUtils.getMainCardICCID(context) : iccid)
                    .put("imei", TextUtils.isEmpty(imei) ? NetworkUtils.getIMEI(context) : imei)
                    .put("macid", TextUtils.isEmpty(macid) ? NetworkUtils.getMAC(context) : macid)
                    .put("network", TextUtils.isEmpty(network) ? NetworkUtils.getNetworkType(context) : network);
        }
        params.put("client_data", jsonObject.toString());

        // The signature covers the unencoded values of all ten fields, client_data included. It
        // has to be computed before the encoding loop, which changes the text of those values.
        String sign = SignUtils.getSign(params);
        params.put("sign", sign);
        // 6、对字段内容进行url 编码
        Iterator iter = params.entrySet().iterator();
        // The loop only replaces values of existing keys, so the map's size stays the same while
        // it is iterated, and the sign value is encoded like the rest.
        while (iter.hasNext()) {
            try {
                Entry entry = (Entry) iter.next();
                Object value = entry.getValue();
                if (value != null) {
                    String sign_tmp = URLEncoder.encode(value.toString(), "utf-8");
                    params.put(entry.getKey().toString(), sign_tmp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        StringBuffer httpUrl = new StringBuffer(url);

        if (url.indexOf("?") < 0) {
            httpUrl.append("?");
        }
        // Pairs are appended in HashMap iteration order, with & between them and none before the
        // first.
        Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            if (first) {
                httpUrl.append(entry.getKey()).append("=").append(entry.getValue());
                first = false;
            } else {
                httpUrl.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }

        String url_tmp = httpUrl.toString();
        GodSDK.getInstance().getDebugger().d("genURL:" + url_tmp);
        return url_tmp;
    }

    /**
     * Turns the top-level keys of a JSON object into a map of strings. Null or empty input returns
     * an empty map. Malformed JSON, or a value that getString rejects, is printed, and the map
     * built so far is returned.
     */
    @SuppressWarnings("rawtypes")
    public static HashMap<String, String> jsonStrToMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            if (TextUtils.isEmpty(json)) {
                return map;
            }
            JSONObject jsobject = new JSONObject(json);
            Iterator iterator = jsobject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                map.put(key, jsobject.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private void debug(String tag, String msg) {
        if (mDebug) {
            Log.d("GodSDK-" + TAG + " " + tag, msg);
        }
    }

    /**
     * Returns a single-quoted JSON-like string rather than throwing: ret 1 with the signed order
     * URL as result, or ret 0 with the collected validation messages or an exception message.
     * appid, sid, url, ext and appkey must be present, or getString throws and the exception path
     * is taken. pmode defaults to 9999, and operator defaults to the current operator's server id.
     */
    public static String generateBareCodeURL(Activity pActivity, String jsonArg) {
        StringBuffer httpUrl = new StringBuffer();
        try {
            JSONObject jsonData = new JSONObject(jsonArg);
            String appid = jsonData.getString("appid");
            String sid = jsonData.getString("sid");
            String baseRequestUrl = jsonData.getString("url");
            String clientData = jsonData.optString("client_data");
            String ext = jsonData.getString("ext");
            String pmode = jsonData.optString("pmode", "9999");
            String appkey = jsonData.getString("appkey");
            String operator = jsonData.optString("operator", Operator.getCurrentOperator(pActivity).getIdInServer() + "");


            GodSDK.getInstance().getDebugger().i("----generateBareCodeURL->operator:" + operator);

            // Defaults are written back into jsonData so they are both signed and sent. time here
            // is in milliseconds.
            if (!jsonData.has("paytype")) {
                jsonData.put("paytype", "");
            }
            if (!jsonData.has("operator")) {
                jsonData.put("operator", operator);
            }
            if (!jsonData.has("pmode")) {
                jsonData.put("pmode", pmode);
            }
            if (!jsonData.has("time")) {
                jsonData.put("time", System.currentTimeMillis());
            }
            boolean dataReal = true;
            String errorMsg = "";
            // These four fields only have to exist, so an empty string passes, while the later
            // checks reject empty values.
            if (!jsonData.has("sitemid")) {
                dataReal = false;
                errorMsg += "下单参数里没有用户平台id：sitemid;";
            }
            if (!jsonData.has("mid")) {
                dataReal = false;
                errorMsg += "下单参数里没有用户游戏id (无数据时传空字符串)：mid;";
            }
            if (!jsonData.has("pamount")) {
                dataReal = false;
                errorMsg += "下单参数里没有扣费金额(单位元)：pamount;";
            }
            if (!jsonData.has("item_id")) {
                dataReal = false;
                errorMsg += "下单参数里没有业务商品id编号 [对应支付中心商品里的道具id]，注意此处是业务商品id编号，不是支付中心的商品id：item_id;";
            }
            if (TextUtils.isEmpty(appid)) {
                dataReal = false;
                errorMsg += "游戏appid（支付后台分配）不能为null or \"\";";
            }
            if (TextUtils.isEmpty(appkey)) {
                dataReal = false;
                errorMsg += "游戏appkey（支付后台分配）不能为null or \"\";";
            }
            if (TextUtils.isEmpty(sid)) {
                dataReal = false;
                errorMsg += "平台id（支付后台分配）sid不能为null or \"\";";
            }
            if (TextUtils.isEmpty(baseRequestUrl)) {
                dataReal = false;
                errorMsg += "请求代理下单url不能为null or \"\";";
            }
            // Only a pmode supplied as an empty string fails here, since a missing one has already
            // defaulted to 9999.
            if (TextUtils.isEmpty(pmode)) {
                dataReal = false;
                errorMsg += "支付平台分配的 pmode不能为null or \"\";";
            }
            // An ext longer than 255 characters fails. For example, 256 characters adds this
            // message and yields ret 0.
            if (!TextUtils.isEmpty(ext) && ext.length() > 255) {
                dataReal = false;
                errorMsg += "(无数据时传空字符串)，自定义扩展信息(限制最长不要超过255字符)数据会原样返回;";
            }
            if (TextUtils.isEmpty(operator)) {
                dataReal = false;
                errorMsg += "运营商号不能为null or \"\";";
            }
            // url, pname and appkey are removed before signing, so they never reach the signature
            // input or the query string. appkey is passed to SignUtils separately.
            jsonData.remove("url");
            jsonData.remove("pname");
            jsonData.remove("appkey");
            JSONObject jsonClientData = null;
            // With client_data present, optString keeps any supplied value, even an empty one, and
            // falls back to NetworkUtils only for missing keys. Other keys of the supplied object
            // are kept and sent. NetworkUtils is queried for every field either way, since the
            // fallback arguments are evaluated before each call.
            if (TextUtils.isEmpty(clientData)) {
                jsonClientData = new JSONObject();
                jsonClientData.put("phone", NetworkUtils.getPhoneNumber(pActivity))
                        .put("ip", NetworkUtils.getHostIp() != null ? NetworkUtils.getHostIp() : "")
                        .put("imsi", NetworkUtils.getImsi(pActivity))
                        .put("iccid", NetworkUtils.getMainCardICCID(pActivity))
                        .put("imei", NetworkUtils.getIMEI(pActivity))
                        .put("macid", NetworkUtils.getMAC(pActivity))
                        .put("network", NetworkUtils.getNetworkType(pActivity));
            } else {
                jsonClientData = new JSONObject(clientData);
                String imsi = jsonClientData.optString("imsi", NetworkUtils.getImsi(pActivity));
                String ip = jsonClientData.optString("ip", NetworkUtils.getHostIp() != null ? NetworkUtils.getHostIp() : "");
                String iccid = jsonClientData.optString("iccid", NetworkUtils.getMainCardICCID(pActivity));
                String imei = jsonClientData.optString("imei", NetworkUtils.getIMEI(pActivity));
                String phone = jsonClientData.optString("phone", NetworkUtils.getPhoneNumber(pActivity));
                String macid = jsonClientData.optString("macid", NetworkUtils.getMAC(pActivity));
                String network = jsonClientData.optString("network", NetworkUtils.getNetworkType(pActivity));
                jsonClientData.put("phone", phone)
                        .put("ip", ip)
                        .put("imsi", imsi)
                        .put("iccid", iccid)
                        .put("imei", imei)
                        .put("macid", macid)
                        .put("network", network);
            }
            clientData = jsonClientData.toString(); // 最终的clientData   
            GodSDK.getInstance().getDebugger().i("----->barecode clientJson ip=" + jsonClientData.optString("ip"));
            // client_data is stored as a JSON string inside jsonData, not as a nested object, so
            // it is signed and encoded as text.
            jsonData.put("client_data", clientData);

            GodSDK.getInstance().getDebugger().i("----->barecode clientJson=" + clientData);
            GodSDK.getInstance().getDebugger().i("----->barecode jsonResult=" + jsonData);
            // Every check above runs before this point, so a ret 0 result lists each failed rule
            // at once.
            if (dataReal) {
                httpUrl.delete(0, httpUrl.length()); // 清空buffer
                // 生成校验key记得下单参数中不要包含key和url、pname 字段
                String sign = SignUtils.getSign(jsonData, appkey);
                // The signature is computed over the unencoded fields, defaults and client_data
                // included, before sign itself is added.
                jsonData.put("sign", sign);

                // Each value, sign included, is replaced in place by its UTF-8 URL encoding.
                // Non-string values such as time become their text form first.
                Iterator<String> it = jsonData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object objVal = jsonData.opt(key);
                    // 6、对字段内容进行url 编码
                    if (objVal != null) {
                        String sign_tmp = URLEncoder.encode(objVal.toString(), "utf-8"); // 把中文编码为utf-8(urlEncode方法 )  
                        jsonData.put(key, sign_tmp);
                    }
                }
                httpUrl.append(baseRequestUrl);
                if (baseRequestUrl.indexOf("?") < 0) {
                    httpUrl.append("?");
                }
                // Pairs follow the key order of jsonData, joined with &, and the finished query
                // becomes the result of a ret 1 reply.
                Iterator<String> iterator = jsonData.keys();
                boolean first = true;
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key != null) {
                        Object value = jsonData.opt(key);
                        if (first) {
                            httpUrl.append(key).append("=").append(value);
                            first = false;
                        } else {
                            httpUrl.append("&").append(key).append("=").append(value);
                        }
                    }
                }
                // 7、把带有签名的url传给客户端 
                String codeUrl = httpUrl.toString();
                // 清空httpUrl
                httpUrl.delete(0, httpUrl.length());
                // 拼接json返回url   
                String reParams = "{'ret':" + 1 + ", " + "'result':" + "'" + codeUrl + "'}";
                httpUrl.append(reParams);
            } else { // 缺失参数   
                httpUrl.delete(0, httpUrl.length());
                // 拼接json返回错误提示消息  
                String reParams = "{'ret':" + 0 + ", " + "'result':" + "'" + errorMsg + "'}";
                httpUrl.append(reParams);
            }
        } catch (Exception e) {
            // A missing required key or invalid JSON lands here, and the exception message is
            // reported as a ret 0 result.
            httpUrl.delete(0, httpUrl.length()); // 清空buffer 
            httpUrl.append("{'ret':0, 'result':'" + e.getMessage() + "'}");
        }
        GodSDK.getInstance().getDebugger().d("barecode genURL:" + httpUrl);
        return httpUrl.toString();
    }
}
