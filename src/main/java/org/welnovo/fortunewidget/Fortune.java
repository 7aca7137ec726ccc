/*
 * Shows a random fortune from a raw text resource on a home-screen widget. Update broadcasts and
 * "NewFortune" broadcasts both start UpdateService, which draws fortunes until one has at most 117
 * characters. It then pushes that text, with a tap action that restarts the service, to every
 * instance of this widget. getFortune reads the resource twice: first to count "%" separator
 * lines, then to collect the lines of one randomly chosen entry.
 */
package org.welnovo.fortunewidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Fortune extends AppWidgetProvider implements View.OnClickListener {
	
	public static String NEW_FORTUNE = "NewFortune";
	public static final String URI_SCHEME = "fortune";
	private static final String TAG = "FortuneWidget";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    Log.d(TAG,"onReceive() intent="+intent.getAction());
	    // Every intent, including this one, still goes to the superclass, so the standard widget
	    // actions reach onUpdate.
	    if(intent.getAction().equals(NEW_FORTUNE))
	    {
	    	context.startService(new Intent(context, UpdateService.class));
	    }
	    super.onReceive(context, intent);
	}
		
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG,"onUpdate()");
        // The service refreshes all instances together, so appWidgetIds is not used.
        context.startService(new Intent(context, UpdateService.class));
    }
	
	//Scan fortune file counting # fortunes then randomly select one from it
	public static String getFortune(Context context)
	{
		Log.d(TAG,"getFortune(InputStream)");
		InputStream inputs = context.getResources().openRawResource(R.raw.fortunes);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputs), 32768);
        String sFortune = "";
        String line;
        int fortuneNum = 0;
        int currFortuneNum = 0;
        try
        {
			//Scan file (outside) and get # fortunes available
			while ((line = reader.readLine()) != null)
			{			
				// Only lines starting with "%" count, so fortuneNum is the number of separator
				// lines.
				if (line.startsWith("%")) fortuneNum++;
			}
			Log.d(TAG,"getFortune() Number of fortunes: "+fortuneNum);
			reader.close();
			inputs.close(); //now reader is useless
			
			inputs = context.getResources().openRawResource(R.raw.fortunes); //Reopen
			reader = new BufferedReader(new InputStreamReader(inputs), 32768);
			
			// With fortuneNum = 3, Math.random() * 3 lies in [0, 3), so the cast gives 0 to 2 and
			// the result is 1 to 3.
			int randFortuneNum = (int)(Math.random() * fortuneNum) +1 ; //Randomize 1 <= x <= #fortunes
			Log.d(TAG,"getFortune() Retrieving fortune #"+randFortuneNum);
			
			while((line = reader.readLine()) != null)
			{
				if (line.startsWith("%")) currFortuneNum++;
				// Entry N follows N-1 separators, so N = 3 matches as soon as the second "%" line
				// is read.
				if(currFortuneNum == (randFortuneNum - 1))
				{
					// Collects the fortune's lines, joined by spaces, up to the next "%"
					// separator; fortune #1 has none before it, so its first line is the one read.
					if (!line.startsWith("%")) sFortune += line + " ";
					while(!(line = reader.readLine()).startsWith("%"))
					{
						sFortune += line + " ";
						Log.d(TAG, "getFortune() Fortune #" + randFortuneNum +" line="+line);
					}
					// Stops at the first match, so the rest of the resource is not read.
					break;
				}
				
			}
						        		
			reader.close();
        }
        catch (IOException e)
        {
			// On a read error, whatever text was collected so far, possibly empty, is returned.
			e.printStackTrace();
		}
        
        
        Log.d(TAG,"getFortune() Returning this fortune: "+sFortune);
        return sFortune;	
	}
	
	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		
		getFortune(context);
	}
	
	public static class UpdateService extends Service
	{
		@Override
		public void onStart(Intent intent,int startId)
		{
			Log.d(TAG,"onStart()");
			if (intent == null) intent = new Intent(this, UpdateService.class); // sticky restart
			Log.d(TAG,"onStart() intent="+intent.getAction());

			RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.main);

			Intent defineIntent = new Intent(this, Fortune.class);
			defineIntent.setAction(NEW_FORTUNE);

			// Reuses the intent this service received, so tapping the text view starts
			// UpdateService again.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

			updateViews.setOnClickPendingIntent(R.id.widget_textview, pendingIntent);
			String sFortune = getFortune(getApplicationContext());

			// A 130-character fortune triggers another draw, and each draw rereads the whole
			// resource twice.
			while (sFortune.length() > 117)
			{
				Log.d(TAG,"Fortune length is > 117 chars: "+sFortune.length());
				sFortune = getFortune(getApplicationContext());
			}

			updateViews.setTextViewText(R.id.widget_textview, sFortune);

			// Updating by ComponentName applies the same views to every placed instance of this
			// provider.
			ComponentName thisWidget = new ComponentName(this, Fortune.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
			
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			// Returning null means the service can only be started, not bound.
			return null;
		}
	}

}
