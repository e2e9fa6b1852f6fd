/*
 * Sends requests to the server one at a time through a static FIFO queue. sendRequest enqueues the
 * request and starts it only when no post is in flight. Each post wraps the request in a
 * RequestContainer, runs as a new AsyncTask that sends it as JSON in a form field, and parses the
 * reply into a BaseResponse. onPostExecute hands the result to that request's AsyncResponse,
 * clears the in-flight flag and starts the next queued request. The postOngoing flag and the queue
 * are shared by all instances.
 */
package FendeTix;

import android.os.AsyncTask;
import android.util.Log;

import com.caldavex.erezir.AsyncResponse;
import com.caldavex.requests.BaseRequest;
import com.caldavex.requests.RequestContainer;
import com.caldavex.requests.RequestID;
import com.caldavex.responses.BaseResponse;
import com.caldavex.responses.RandomPlayResponse;
import com.caldavex.responses.RoundFinishedResponse;
import com.caldavex.responses.SimpleResponse;
import com.caldavex.responses.StatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class KSHttpPost extends AsyncTask<Object, Void, Object> {
	private static final String DEBUG_URL = "http://localhost:8888/server";
	
	private static final String TAG = "KSHttpPost";
	/**
	 * Error codes passed to AsyncResponse.failure: 1001 when the reply body can't be parsed, 1002
	 * for any exception while building or sending the post, 1003 when the status is not 200.
	 */
	final int JSON_PARSE_ERROR = 1001;
	final int SEND_ERROR = 1002;
	final int SERVER_ERROR = 1003;
	
    public AsyncResponse delegate=null;
    private String m_url = "";
    private final int STATUS_SUCCESS = 200;
    
    public KSHttpPost(AsyncResponse asyncResponse) {
        delegate = asyncResponse;
    }
    
    private static class QueueElement
    {
    	public AsyncResponse asyncResponse;
    	public BaseRequest	 request;
    	
    	public QueueElement(AsyncResponse _asyncResponse, BaseRequest _request)
    	{
    		asyncResponse = _asyncResponse;
    		request = _request;
    	}
    }

	/**
	 * True from the moment doNextPost starts a post until that post's onPostExecute runs. While it
	 * is true, sendRequest only enqueues.
	 */
	static boolean postOngoing = false;
	/**
	 * Pending requests in arrival order: added at the end, taken from index 0.
	 */
	static List<QueueElement> elements = new ArrayList<QueueElement>();
	

    static ExecutorService service = Executors.newFixedThreadPool(1); // will run
                                                                      // one
                                                                      // thread
                                                                      // at a
                                                                      // time

    // One reply of each kind registers its msgType, so the first reply of that kind can be read.
    static { new SimpleResponse(); new StatusResponse(); new RandomPlayResponse(); new RoundFinishedResponse(); }

    static void addRequest(AsyncResponse asyncResponse,
            BaseRequest request) {
    	QueueElement queueElement = new QueueElement(asyncResponse, request);
    	elements.add(queueElement);
    }

    /**
     * Returns true if it started a post. On an empty queue it returns false and leaves postOngoing
     * unchanged.
     */
    static boolean doNextPost()
    {
    	boolean doingNextPost = false;
    	    	
    	if (elements.size() > 0)
    	{
	    	postOngoing = true;
	    	
	    	QueueElement request = elements.remove(0);
	    	
        	internalSendRequest(request.asyncResponse, request.request);
	    	doingNextPost = true;
    	}
    	
    	return doingNextPost;
    }
    
    // This interface is used to handle enlisting multiple requests in a queue
    // and then processing them.
    public static void sendRequest(AsyncResponse asyncResponse,
            BaseRequest request) {
    	addRequest(asyncResponse, request);
    	
    	// If a post is in flight, the new request waits in the queue until onPostExecute of the
    	// current post pulls it.
    	if (!postOngoing)
    	{
    		doNextPost();    		
    	}
    	    	    	    	
    }

    private static void internalSendRequest(AsyncResponse asyncResponse,
            BaseRequest request) {
    	RequestContainer container = new RequestContainer();
    	RequestID reqID = new RequestID();
    	// Every request goes out with the same fixed client ID.
    	reqID.setClientID("100");
    	container.m_request=request;
    	container.m_requestID = reqID;


        KSHttpPost ksHttpPost = new KSHttpPost(asyncResponse);
        ksHttpPost.setServer(DEBUG_URL);
        // The container arrives in doInBackground as params[0].
        ksHttpPost.execute(container);
    }
    
    public void setServer(String serverPath)
    {
    	m_url = serverPath;
    }


    /**
     * Decodes the stream as UTF-8 in chunks of up to 4096 chars until read returns -1. An empty
     * stream yields an empty string. The stream is not closed here.
     */
    public static String getStringFromInputStream(InputStream inputStream)
        throws IOException
      {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF8");

        char[] buffer = new char[4096];
        StringWriter stringWriter = new StringWriter();

        int n;
        while (-1 != (n = inputStreamReader.read(buffer)))
        {
          stringWriter.write(buffer, 0, n);
        }

        return stringWriter.toString();
      }
    
    /**
     * Carries either the parsed reply or an error code and message from the background thread to
     * onPostExecute.
     */
    private class PostResponse 
    {
    	PostResponse(int _errorCode, String _errorMsg) 
    	{
    		m_code = _errorCode;
    		m_msg = _errorMsg;
    		
    		m_isSuccess = false;
    	}
    	PostResponse(Object _response)
    	{
    		m_response = _response;
    		
    		m_isSuccess = true;
    	}
    	
    	public Object m_response = null;
    	public boolean m_isSuccess = true;
    	 public int m_code = 0;
    	public String m_msg = "";
    }
    
    /**
     * Runs off the UI thread. Every path returns a PostResponse, which the cast in onPostExecute
     * relies on.
     */
    @Override
    protected Object doInBackground(Object... params) {
    	
    	try
    	{
    		
    		HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(m_url);

	        // The container must be a KSNetObject. Otherwise the ClassCastException reaches the
	        // outer catch and becomes SEND_ERROR.
	        KSNetObject container = (KSNetObject)params[0];
	        String json = KSNetObject.buildJsonFromObject(container);

	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        // The server receives the whole JSON message as the single form field postData.
	        nameValuePairs.add(new BasicNameValuePair("postData", json));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	        httppost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
	        
	        HttpResponse response = httpclient.execute(httppost);

	        StatusLine statusLine = response.getStatusLine();
	        // Only status 200 is read as a reply. Any other code, 201 included, is reported as
	        // SERVER_ERROR.
	        if(statusLine.getStatusCode() == STATUS_SUCCESS){
	        	// If we are here, there are no connection problems and the server processed the http request.
	        	InputStream instream = response.getEntity().getContent();
	        	try {
	        		String responseString = getStringFromInputStream(instream);
	        		// A reply whose msgType maps to a class that is not a BaseResponse throws here
	        		// and is reported as JSON_PARSE_ERROR.
	        		BaseResponse reply = (BaseResponse) KSNetObject.buildObjectFromJson(responseString);
				
	        		instream.close();
	        		
	        		return new PostResponse(reply);
				} catch (Exception e) {
					Log.e(TAG, "Failed to parse JSON due to: " + e);
					
					return new PostResponse(JSON_PARSE_ERROR, "Parse Error");
				}
	        } else{
	        	Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
	        	return new PostResponse(SERVER_ERROR,"Server Error");
	        	
	        }
	        
    	}
    	catch (Exception  e)
    	{
    		// Covers failures in serializing, connecting and executing the post. Reply parse
    		// failures are already turned into JSON_PARSE_ERROR above.
    		return new PostResponse(SEND_ERROR, "Send Error");
    	}
    }
    
    @Override
    protected void onPostExecute(Object result) 
    {
    	// Runs on the UI thread. The delegate is called before the queue advances, so callbacks
    	// fire in the order the requests were sent.
    	PostResponse pr = (PostResponse)result;
    	
        if (pr.m_isSuccess)
        delegate.success(pr.m_response);
        else
        delegate.failure(pr.m_code, pr.m_msg);
        
        // Cleared first so the queue can advance. doNextPost sets it back to true if another
        // request is waiting.
        postOngoing = false;
        
        doNextPost();
    }
}
