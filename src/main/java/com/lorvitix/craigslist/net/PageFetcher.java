/*
 * Fetches one page by URL and posts forms to it, caching the reply text in content so later
 * lookups parse the same page without another request. fetch() issues a GET through a new Apache
 * HttpClient, and post() sends a URL-encoded or multipart body over HttpURLConnection. Both share
 * cookies through AppSession's cookie store; post() copies them in and out by hand. load() hands
 * the object to a PageLoadTask with a listener, and the find* methods call fetch() and pull input
 * names, values or the submit name out of the cached HTML with regexes.
 */
package com.lorvitix.craigslist.net;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.text.RegexScanner;

public class PageFetcher
{
	/**
	 * Target of fetch() and post(); post() replaces it with the redirect location when the reply
	 * is a 302.
	 */
	String url;
	/**
	 * Set false only when a redirect has no Location or fetch() or post() throws; a non-200 status
	 * returns null but leaves this true.
	 */
	public boolean succeeded = true;
	
	private String charset = "UTF-8";
	/**
	 * Cached reply body. While it is non-null, fetch() returns it without a request, so callers
	 * set it to null to force a reload; post() overwrites it with its own reply.
	 */
	String content = null;
	/**
	 * post() takes its data and encoding as arguments rather than reading this field or params;
	 * only the setters below write them.
	 */
	FormEncoding encoding;
	List params = null;
   
	public PageFetcher(String url)
	{
		this.url = url;
	}
	
	/**
	 * Each call creates a new PageLoadTask with the given listener and runs it on this fetcher.
	 */
	public final void load(TaskListener task)
	{
		PageLoadTask loadTask = new PageLoadTask();
		loadTask.setListener(task);
		loadTask.execute(this);
	}
	
	/**
	 * Defaults the stored fields to URL-encoded form data.
	 */
	public final void setParams(List params)
	{
		setParamsWithEncoding(params, FormEncoding.URL_ENCODED);
	}
	
	public final void setParamsWithEncoding(List params, FormEncoding encoding)
	{
		this.params = params;
		this.encoding = encoding;
	}
	
	/**
	 * A null url keeps the current target, so only the fields and encoding change.
	 */
	public final void setRequest(List params, FormEncoding encoding, String url)
	{
		this.params = params;
		this.encoding = encoding;
		if (url != null)
			this.url = url;
	}
	
	/**
	 * Returns null when the page can't be fetched. Line breaks are stripped first so an input tag
	 * spread over several lines still matches. The name is spliced into the pattern unquoted, so
	 * it is read as regex syntax.
	 */
	public final String findInputValue(String name)
	{		
		String c = fetch();
		if (c == null) {
			return null;
		}
		c = c.replaceAll("[\r\n]", "");
		// Needs a space or tab before name= and the value attribute after the name, so an input
		// whose value comes before its name is not matched.
		String pattern = "<input[^<>]*[ \t]+name=\"" + name + "\"[^>]*value=\"([^\"]*)\"";
		
		return RegexScanner.extractGroup(c, pattern);
	}

	/**
	 * Sends data as one POST to url with the session cookies, then reads the reply. On a 302, url
	 * moves to the Location target and content is cleared, so the fetch() that follows does a real
	 * GET and its result is returned. Any other non-200 code returns null and leaves content as it
	 * was. A 200 body is stored in content one line at a time, each line ended with \n.
	 */
	@SuppressWarnings("unchecked") // list
	final String post(List data, FormEncoding formEncoding) {
		URL requestUrl = null;
		try {
			requestUrl = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:2.0b8) Gecko/20100101 Firefox/4.0b8");
			// Cookies are set before getOutputStream(), because request headers can't be added
			// once the connection is open.
			PageFetcher.sendCookies(conn);
			
			// The timestamp suffix makes the boundary differ on each call. It is built even for
			// URL-encoded posts, which never use it.
			String boundary = "----WebKitFormBoundary" + "BVT2sxet9J7ByESS"	+ System.currentTimeMillis();
			if (formEncoding == FormEncoding.URL_ENCODED)
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			else if (formEncoding == FormEncoding.MULTIPART)
				conn.setRequestProperty("Content-Type", "MultiPart/Form-Data; boundary=" + boundary);
			
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			if (formEncoding == FormEncoding.URL_ENCODED) {
				String body = "";
				if (formEncoding == FormEncoding.URL_ENCODED) {
					String sep = "";
					for (KeyValue pair : (List<KeyValue>)data) {
						// Keys are written as given and only values are encoded. The one-argument
						// URLEncoder.encode uses the platform default charset; for example, key a
						// with value "x y" gives a=x+y.
						body += sep + pair.getKey() + "=" + URLEncoder.encode((String) pair.getValue());
						sep = "&";
					}					
				}
				dos.writeBytes(body);
			}
			else if (formEncoding == FormEncoding.MULTIPART) {
				// Each part begins with CRLF, two dashes and the boundary, so the body starts with
				// a blank line ahead of the first delimiter.
				String separator = "\r\n--" + boundary + "\r\n";
				// Part text is written as UTF-8; writeBytes, used for the picture part headers,
				// keeps only the low eight bits of each char.
				for (KeyValue pair : (List<KeyValue>)data) {
					Object obj = pair.getValue();
					if (obj instanceof String) {
						String value = "";
						value += separator;
						value += "Content-Disposition: form-data; name=\"" + pair.getKey() + "\"\r\n";
						value += "\r\n";
						value += obj;
						
						dos.write(value.getBytes("UTF-8"));
					} else {
						// Any value that is not a String is cast to Bitmap and sent as a PNG. PNG
						// is lossless, so the quality argument of 90 has no effect.
						Bitmap bmap = (Bitmap)obj;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
						byte[] buff = baos.toByteArray();
						
						String value = "";
						value += separator;
						// The field key is also used as the filename.
						value += "Content-Disposition: form-data; name=\"" + pair.getKey() + "\"; filename=\"" + pair.getKey() + "\"\r\n";
						value += "Content-Type: image/png\r\n";
						value += "\r\n";
						
						dos.writeBytes(value);
						dos.write(buff, 0, buff.length);						
					}
				}
				// The closing delimiter has two extra dashes after the boundary, which ends the
				// multipart body.
				String footer = "\r\n--" + boundary + "--\r\n";
				
				dos.writeBytes(footer);
			}			
			// Reading headers sends the request and waits for the response. Set-Cookie values from
			// this reply, including a 302 reply, are therefore saved before any redirect is
			// followed.
			storeCookies(conn);
			int code = conn.getResponseCode();
			// Only 302 is followed here. A 301, 303 or 307 falls into the non-200 branch and
			// returns null.
			if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
				this.content = null;
				this.url = findRedirectLocation(conn);
				if (this.url != null) {
					return fetch();
				} else {
					succeeded = false;
					return null;
				}
			} else if (code != HttpURLConnection.HTTP_OK) {
				Log.w(getClass().getSimpleName(), "Error " + code + " for URL " + this.url);
				return null;
			}			
			
			// Decoded with the platform default charset, unlike fetch(), which looks for a
			// declared charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8096);
			try {
				this.content = "";
			    String currentLine;
			    while((currentLine = reader.readLine()) != null) {
					this.content += currentLine + "\n";
			    }
			}
			catch (ProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (reader != null) {
			    	try	{
			    		reader.close();
			    	}
			    	catch (IOException e) {
			    		e.printStackTrace();
			    	}
			    }
			}
			return this.content;
		}
		catch (ProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// A failed post has no reply, so the page cached before it is not passed off as one.
		succeeded = false;
		this.content = null;
		return null;
	}

	private String findRedirectLocation(HttpURLConnection conn) {
		int index = 1;
	    while (true) {
	    	String fieldValue = conn.getHeaderField(index);
	    	if (fieldValue == null) {
	    		return null;
	    	}
	    	String headerKey = conn.getHeaderFieldKey(index).toLowerCase();
	    	
	    	if (headerKey != null && headerKey.indexOf("location") >= 0) {
	    		if (fieldValue.indexOf("http") == 0) {
	    			return fieldValue;
	    		}
	    		try {
	    			URL url = new URL(this.url);
		    		return url.getProtocol() + "://" + url.getHost() + fieldValue;
	    		} catch (Exception e) {
	    			return null;
	    		}
	    	}
	    	index++;
	    }
	}
	
	/**
	 * Joins every cookie in the shared store as name=value separated by ";" with no space,
	 * whatever each cookie's domain, path or expiry, and sends them as one cookie header. An empty
	 * store sends an empty header.
	 */
	private static void sendCookies(HttpURLConnection conn) {
		CookieStore cookieStore = AppSession.getCookieStore();
		List<Cookie> cookies = cookieStore.getCookies();
		String sep = "";
		String cookie = "";
		for (Cookie c : cookies) {
			cookie += sep + c.getName() + "=" + c.getValue();
			sep = ";";
		}
		conn.setRequestProperty("cookie", cookie);
	}
	
	/**
	 * Copies each Set-Cookie header into the shared store with an expiry eight hours from now
	 * (1000*60*60*8 = 28,800,000 ms), whatever lifetime the server gave.
	 */
	private static void storeCookies(HttpURLConnection conn) {
	    int index = 1;
	    CookieStore cookieStore = AppSession.getCookieStore();
	    while (true) {
	    	String fieldValue = conn.getHeaderField(index);
	    	if (fieldValue == null) {
	    		break;
	    	}
	    	String headerKey = conn.getHeaderFieldKey(index).toLowerCase();
	    	if (headerKey.indexOf("set-cookie") >= 0) {
	    	    String cookieName = RegexScanner.extractGroup(fieldValue, "([^=]*)=");
	    	    // The value, domain and path patterns all end in ";", so an attribute that comes
	    	    // last in the header without a trailing ";" does not match.
	    	    String cookieVal = RegexScanner.extractGroup(fieldValue, "=([^;]*);");
	    	    String cookieDomain = RegexScanner.extractGroup(fieldValue,"domain=([^;]*);");
	    	    String cookiePath = RegexScanner.extractGroup(fieldValue,"path=([^;]*);");
	    	    
	    	    BasicClientCookie cookie = new BasicClientCookie(cookieName, cookieVal);
	    	    cookie.setDomain(cookieDomain);
	    	    cookie.setPath(cookiePath);
	    	    cookie.setVersion(0);
	    	    cookie.setExpiryDate(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 8));
	    	    cookieStore.addCookie(cookie);
	    	}
	      	index++;
	    }
	}
	
	/**
	 * Returns cached content when it is set. Otherwise it GETs url with the shared cookie store
	 * and caches the body. A non-200 status, or a 200 with no entity, returns null and caches
	 * nothing. An exception sets succeeded to false and returns whatever content holds at that
	 * point.
	 */
	final public String fetch() {
		if(null != content) {
			return content;
		}
		
	    final SSLSocketFactory sslSocketFactory;
	    // Set up the socket factory, the scheme registry and the http parameters
	    final HttpParams params;
	    final SchemeRegistry schemeRegistry;
        // Accept the certificates OK in a full-fledged browser application
        final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		{
			// This client only supplies default params to build on and is discarded at the end of
			// the block.
			final DefaultHttpClient client = new DefaultHttpClient();
		    params = client.getParams();
		    // Parameterize the client
		    HttpConnectionParams.setSocketBufferSize(params, 8192);
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		    HttpProtocolParams.setUseExpectContinue(params, true);

		    // Register HTTP and HTTPS protocols for the client 
		    sslSocketFactory	= SSLSocketFactory.getSocketFactory();
		    sslSocketFactory.setHostnameVerifier(hostnameVerifier);
		    schemeRegistry	= new SchemeRegistry();
		    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		    // Sets the process-wide default verifier, so every later HttpsURLConnection is
		    // affected, including post()'s.
		    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		}
		
	    // Each call builds its own client and connection manager, which the finally block shuts
	    // down.
	    final DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	    final HttpGet request = new HttpGet(url);
	    request.setHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:2.0b8) Gecko/20100101 Firefox/4.0b8");
		try {
			// Sharing the store sends cookies saved by post() and keeps Set-Cookie replies for
			// later requests.
			client.setCookieStore(AppSession.getCookieStore());
			
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			// DefaultHttpClient follows redirects itself, so this is the final status after any
			// redirects.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(getClass().getSimpleName(), "Error " + code + " for URL " + url);
				return null;
			} else {
				HttpEntity entity = response.getEntity();
			    if (entity != null) {
				    // A charset from the Content-Type header takes priority. Without one, the
				    // bytes are read as UTF-8 first, only to search the text for a charset=
				    // declaration.
				    String entityCharSet = EntityUtils.getContentCharSet(entity);
				    if (entityCharSet != null) {
				    	this.content = EntityUtils.toString(entity, entityCharSet);
				    } else {
				    	byte[] buff = EntityUtils.toByteArray(entity);
				    	this.content = new String(buff, "UTF-8");
				    	// look for a charset declared inside the page itself
				    	Matcher matcher = Pattern.compile("charset=([^\"']*)").matcher(this.content);
				    	String charSet;
				    	if (matcher.find()) {
				    		charSet = matcher.group(1);
				    	} else {
				    		charSet = null;
				    	}
						// compareTo is case-sensitive, so "utf-8" decodes the same bytes as UTF-8
						// a second time. An unsupported name throws here and leaves the UTF-8 text
						// in content.
						if (charSet != null && charSet.compareTo("UTF-8") != 0) {
					    	this.content = new String(buff, charSet);
						}
				    }
			    }
			}
		} catch (Exception e) {
			succeeded = false;
			request.abort();
			Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
		} finally {
			// Each call builds its own connection manager, so its connections are closed here.
			client.getConnectionManager().shutdown();
		}
		return content;
	}
	
	/**
	 * First looks for an input that has the type text after its name attribute, then one with the
	 * type text before the name. type is spliced into the regex as is. Returns the captured name
	 * or null.
	 */
	public final String findInputName(String type)
	{
		String c = fetch();
		c = c.replaceAll("[\n\r]", "");
		String inputPattern = "<input[^<>]*name=\"([^\"]*)\"[^>]*" + type; 
		String name = RegexScanner.extractGroup(c, inputPattern);
		if (name != null) {
			return name;
		}
		
		inputPattern = "<input[^<>]*" + type + "[^>]*name=\"([^\"]*)\"";
		return RegexScanner.extractGroup(c, inputPattern);		
	}
	
	/**
	 * Matches type="submit" followed by name="..." with no tag boundary between them. A submit
	 * input whose name comes before its type is not found.
	 */
	public final String findSubmitName()
	{
		String pat = "type=\"submit\"[^<>]*name=\"([^\"]*)\"";
		return RegexScanner.extractGroup(fetch(), pat);
	}
}
