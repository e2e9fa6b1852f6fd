/*
 * Decides when to show a one-time rate-this-app prompt and, if the user agrees, opens the app's
 * store page. Its state lives in KSFeature preferences: once triedPromo is true it blocks every
 * later prompt, while firstTimeMS or counter track progress toward the trigger. One shared
 * instance is kept, and each instance(Activity) call swaps in the current activity so that dialogs
 * and intents use it.
 */
package VelleLor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caldavex.erezir.KSDialog;
import com.caldavex.erezir.R;

import java.util.Calendar;

public class KSPromo {
	static final String MARKET_URI = "market://details?id=com.caldavex.erezir";
	private static KSPromo _instance = null;
	Activity m_activity;
	
	public KSPromo(Activity a) {
		m_activity = a;
	}
	
	static public KSPromo instance(Activity a) {
		if (_instance == null) {
			_instance = new KSPromo(a);
		}
		else {
			_instance.setActivity(a);
		}
		return _instance;
	}
	
	public void setActivity(Activity a) {
		m_activity = a;
		
	}

	public void handlePromoByHours(int hours) {
		Calendar date = Calendar.getInstance();
		long curTimeInMillis = date.getTimeInMillis();
		if (isPromoAllowed()) {
			long firstTime = KSFeature.getFeature(m_activity, "firstTimeMS", 0L);
			if (firstTime == 0) {
				KSFeature.setFeature(m_activity, "firstTimeMS", curTimeInMillis);
			}
			else {
				// Integer division counts whole elapsed hours: if the time was recorded at T, a
				// call at T+3.5h gives 3 and keeps waiting, while a call at T+4h gives 4 and
				// prompts.
				if((curTimeInMillis - firstTime) / (1000 * 60 * 60) > 3) {
					KSFeature.setFeature(m_activity, "triedPromo", true);
					tryPromo();
				}
			}
		}
	
	}

	
	public void handlePromoByTimes(int times) {
		try {
				if (isPromoAllowed()) {
					long counter = KSFeature.getFeature(m_activity, "counter", 0L);
					// With times at 5, calls one to four store counts 1 to 4; the fifth call
					// reaches 5, marks the prompt as shown and shows it.
					counter++;
					
					if (counter < times) {
						KSFeature.setFeature(m_activity, "counter", counter);
					}
					else {
						 setPromoShowed();

						 tryPromo();
					}
				}
		}
		catch (Exception e) {
			Log.v("GGGG","Error");
		}
	}
	private boolean isPromoAllowed() {
		return !KSFeature.getFeature(m_activity, "triedPromo", false);
		
	}

	public void setPromoShowed() {
		KSFeature.setFeature(m_activity, "triedPromo", true);
	}

	private void goURI(String uri) {
		try {
			if (m_activity != null) {
				Uri marketUri = Uri.parse(uri);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				// Failures here, such as no installed app handling market links, are swallowed.
				m_activity.startActivity(marketIntent);
			}
		} catch (final Exception e) {
		}
	}

	private void tryPromo() {
		KSDialog.showMessage(m_activity, R.string.ratemenow_text, R.string.rateme_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goURI(MARKET_URI);
			}
		}, R.string.rateme_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}, 0, null);
	}
	
}
