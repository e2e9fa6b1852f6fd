/*
 * Runs m_event's doSomething on an AsyncTask worker thread while a progress dialog shows a message
 * from a string resource. onPreExecute shows the dialog on the UI thread. onPostExecute dismisses
 * it and posts WAITER_SUCCEED (2) with the result, or WAITER_ERROR (1), to the handler.
 */
package com.caldavex.erezir;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

public class Waiter extends AsyncTask<Object, Void, Object> {

	public static final int WAITER_START = 0;
	public static final int WAITER_ERROR = WAITER_START + 1;
	public static final int WAITER_SUCCEED = WAITER_START + 2;

	private Context m_context;
	private Handler m_handler;
	private DoSomething m_event;
	private final ProgressDialog dialog;
	private int m_msgID;

	public Waiter(Context context, DoSomething event, Handler handler, int msgId) {
		m_event = event;
		m_context = context;
		m_handler = handler;
		m_msgID = msgId;
		dialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		String message = m_context.getResources().getString(m_msgID);
		this.dialog.setMessage(message);
		this.dialog.show();
	}

	@Override
	protected Object doInBackground(Object... params) {
		return m_event.doSomething(params);
	}

	// a null result is reported to the handler as an error
	@Override
	protected void onPostExecute(Object result) {
		// dismiss can throw if the dialog's window is already gone, for example after the activity
		// finished; the error is ignored so the handler is still notified.
		if (dialog.isShowing())
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

		if (result != null) {
			Message msg = Message.obtain(m_handler, WAITER_SUCCEED, result);
			m_handler.sendMessage(msg);
		} else {
			Message msg = Message.obtain(m_handler, WAITER_ERROR, result);
			m_handler.sendMessage(msg);
		}
	}
}
