package com.caldavex.erezir;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the collected parameters to one URL and keeps the reply's body as UTF-8 text. GET puts
 * them in the query string, POST in a url-encoded form.
 */
public class RestClient
{
	private String m_url;
	private ArrayList<NameValuePair> m_params = new ArrayList<NameValuePair>();
	private String m_response = null;

	public void SetURL(String url)
	{
		m_url = url;
	}

	public void AddParam(String name, String value)
	{
		m_params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * The body of the last reply with status 200, or null when nothing came back.
	 */
	public String getResponse()
	{
		return m_response;
	}

	/**
	 * Throws when the server cannot be reached or answers with a status other than 200; the
	 * response is then null.
	 */
	public void Execute(RequestMethod method) throws Exception
	{
		m_response = null;
		HttpUriRequest request;
		switch (method)
		{
		case POST:
			HttpPost post = new HttpPost(m_url);
			post.setEntity(new UrlEncodedFormEntity(m_params, "UTF-8"));
			request = post;
			break;
		default:
			StringBuilder query = new StringBuilder();
			for (NameValuePair p : m_params)
			{
				query.append(query.length() == 0 ? "?" : "&");
				query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
				query.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			request = new HttpGet(m_url + query);
			break;
		}

		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK)
			throw new Exception("Server responded with status code: " + status);
		HttpEntity entity = response.getEntity();
		if (entity != null)
			m_response = EntityUtils.toString(entity, "UTF-8");
	}
}
