/*
 * Keeps one process-wide list of name/value request headers and turns it into connection
 * properties, header maps or pair lists for outgoing requests, alongside small URL, query-string
 * and status-code helpers. Every access to the shared list locks on the list itself. buildHeaders
 * and addSessionHeaders first call addSapParams, which uses replaceHeader to refresh four session
 * headers, so each build sees their current values. Per-request option headers are applied over
 * the shared ones.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import network.NameValuePair;
import network.RequestOptions;

public abstract class NetworkUtil
{
	/**
	 * addExtraHeader appends without checking names, so duplicate names can build up here;
	 * replaceHeader keeps only one entry per name for the names it is given.
	 */
	private static List extraHeaders = new LinkedList();

	public static void applyHeaders(List additionalHeaders, URLConnection conn)
	{
		if ((conn == null) || (additionalHeaders == null)) return;
		// Locks the caller's list while iterating. setRequestProperty overwrites earlier values,
		// so when two pairs share a name, the later one wins.
		synchronized (additionalHeaders)
		{
			Iterator i = additionalHeaders.iterator();
			NameValuePair pair;
			while (i.hasNext())
			{
				pair = (NameValuePair) i.next();
				conn.setRequestProperty(pair.getName(), pair.getValue());
			}
		}
	}

	public static void addExtraHeader(NameValuePair param)
	{
		synchronized (extraHeaders)
		{
			extraHeaders.add(param);
		}
	}

	public static List copyExtraHeaders()
	{
		List out = new ArrayList();
		synchronized (extraHeaders)
		{
			if ((extraHeaders != null) && (extraHeaders.size() > 0))
			{
				Iterator i = extraHeaders.iterator();

				while (i.hasNext())
				{
					NameValuePair param = (NameValuePair) i.next();
					// Each pair is copied, so callers can change the result without touching the
					// shared list.
					out.add(new NameValuePair(param.getName(), param.getValue()));
				}
			}
		}

		return out;
	}

	public static void addSessionHeaders(List out)
	{
		// Refreshes the session headers before copying them. The connectivity pair is then
		// appended after all shared headers.
		addSapParams();
		synchronized (extraHeaders)
		{
			Iterator i = extraHeaders.iterator();
			while (i.hasNext())
			{
				NameValuePair param = (NameValuePair) i.next();
				out.add(Pair.create(param.getName(), param.getValue()));
			}
		}
		String connectivityStr = ConnectivityUtil.getConnectionType();
		out.add(Pair.create("connectivity", connectivityStr));
	}

	public static String urlEncode(String purl)
	{
		try
		{
			// On an encoding failure, the input is returned unchanged. Example: "a b&c" becomes
			// "a+b%26c".
			purl = URLEncoder.encode(purl, "UTF-8");
		}
		catch (UnsupportedEncodingException exc)
		{
			Log.e("NetworkUtil", exc.toString());
		}
		return purl;
	}

	public static String getDecodedPath(Uri uri)
	{
		if (uri == null) return null;
		String path = uri.getPath();
		path = PathUtil.decode(path);
		return path;
	}

	public static Map getHeaders()
	{
		return buildHeaders(null);
	}

	public static Map buildHeaders(RequestOptions options)
	{
		addSapParams();

		Map headers = null;
		synchronized (extraHeaders)
		{
			if ((extraHeaders != null) && (extraHeaders.size() > 0))
			{
				headers = new HashMap();
				Iterator it = extraHeaders.iterator();
				while (it.hasNext())
				{
					NameValuePair param = (NameValuePair) it.next();
					headers.put(param.getName(), param.getValue());
				}
			}
		}

		// Option headers are put after the shared ones, so they override on a name clash. For
		// example, a shared "sap-session-id"=A and an option "sap-session-id"=B yield B.
		if ((options != null) && (options.headers != null) && (options.headers.size() > 0))
		{
			if (headers == null) headers = new HashMap();

			Iterator it = options.headers.iterator();
			while (it.hasNext())
			{
				NameValuePair param = (NameValuePair) it.next();
				headers.put(param.getName(), param.getValue());
			}
		}

		return headers;
	}

	public static boolean isAuthError(int respCode)
	{
		// Only 401 and 403 count; any other 4xx code is a plain error.
		return (respCode == 401) || (respCode == 403);
	}

	public static boolean isErrorCode(int respCode)
	{
		// Covers both 4xx and 5xx codes.
		return respCode >= 400;
	}

	public static boolean isSapAppUri(Uri uri)
	{
		return (uri != null) && ("sapk6m7qs".equals(uri.getScheme())) && ("sap".equals(uri.getHost()));
	}
	
	public static boolean isLanmetraSapUri(Uri uri)
	{
		return (uri != null) && ("lanmetra".equals(uri.getScheme())) && ("sap".equals(uri.getHost()));
	}
	
	public static HashMap parseQueryParams(String addr)
	{
		Uri uri = StringUtil.parseUri("NetworkUtil", addr);
		HashMap params = new HashMap();

		Set paramNames = null;
		// getQueryParameterNames throws for non-hierarchical URIs. Such input, or an unparseable
		// address, yields an empty map.
		try
		{
			if (uri != null) paramNames = uri.getQueryParameterNames();
		}
		catch (Exception exc)
		{
		}

		if (paramNames != null)
		{
			Iterator it = paramNames.iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				// For a repeated name, this returns the first value, so "?a=1&a=2" maps a to "1".
				String value = uri.getQueryParameter(name);
				params.put(name, value);
			}
		}

		return params;
	}

	public static String queryToJson(String url)
	{
		String json = null;
		HashMap params = parseQueryParams(url);
		json = new GsonBuilder().create().toJson(params);
		return json;
	}

	// Posts the disconnect to this thread's looper, preparing one if needed, and quits a looper it prepared afterwards.
	public static void disconnectLater(final HttpURLConnection urlConnection)
	{
		if (urlConnection == null) return;

		final boolean prepared = Looper.myLooper() == null;
		if (prepared) Looper.prepare();

		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (urlConnection != null) urlConnection.disconnect();
				if (prepared) Looper.myLooper().quit();
			}
		});
	}
	
	public static void addSapParams() 
	{
		NetworkUtil.replaceHeader(new NameValuePair("sap-active-appkey", ApplicationInstance.getCurrentInstance().getAppKey()));
		NetworkUtil.replaceHeader(new NameValuePair("sap-root-appkey", ApplicationInstance.getRootInstance().getAppKey()));
		// Locale.US keeps the count in ASCII digits whatever the device locale.
		NetworkUtil.replaceHeader(new NameValuePair("sap-launch-count", String.format(Locale.US, "%d", TheChurchApp.getLaunchCount())));
		NetworkUtil.replaceHeader(new NameValuePair("sap-session-id", ApplicationInstance.getCurrentInstance().getSessionId()));
	}

	public static void replaceHeader(NameValuePair newHeader)
	{
		if ((extraHeaders == null) || (newHeader == null)) return;
		synchronized (extraHeaders)
		{
			NameValuePair existing = null;
			Iterator i = extraHeaders.iterator();
			while (i.hasNext())
			{
				existing = (NameValuePair) i.next();
				if (existing.getName().equals(newHeader.getName()))
				{
					// The loop breaks right after removing, before the iterator advances again,
					// which avoids a ConcurrentModificationException. Only the first match is
					// removed.
					extraHeaders.remove(existing);
					break;
				}
			}
			// addExtraHeader locks the same monitor again. Java monitors are reentrant, so this
			// does not deadlock. The new pair goes to the end of the list.
			addExtraHeader(newHeader);
		}
	}
}
