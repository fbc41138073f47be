/*
 * Opens a store page named by a string resource, choosing by the store the build targets: Amazon
 * app and web links built from an ASIN, another store's resolved link, or Google Play market and
 * web URLs. Each link that is opened is tracked as a "Market" event.
 */
package com.fenvavio.NourMarMusic;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1602277779_92466795b9
{
	public void runIntent(Context context)
	{
		Context appContext = context.getApplicationContext();

		String sublink = appContext.getResources().getString(R.string.Googleplay_1602277779_92466795b9_sublink);
		if (MarketLinks.isAmazonMarket())
		{
			String asin = MarketLinks.getAsin(sublink);
			// An empty ASIN means none could be taken from the sublink, so a toast is shown and
			// nothing is opened or tracked.
			if (asin.length() > 0)
			{
				String amzApp = "amzn://apps/" + asin;
				String amzWeb = "http://www.amazon.com/gp/mas/dl/" + asin;
				{
					MarketLinks.openLink(context, amzApp, amzWeb);
					EventTracker.track("Market", amzApp, null);
				}
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketLinks.isOtherMarket())
		{
			String packageName = MarketLinks.resolveMarketLink(context, sublink);
			// If resolution yields null or an empty string, nothing is opened, tracked or shown.
			if (packageName != null && !packageName.equals(""))
			{
				{
					MarketLinks.openLink(context, packageName, packageName);
					EventTracker.track("Market", packageName, null);
				}
			}
		}
		else
		{
			String market = "market://" + sublink;
			String website = null;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			{
				website = "http://play.google.com/store/apps/" + sublink;
			}
			else if (sublink.startsWith("dev?"))
			{
				website = "https://play.google.com/store/apps/" + sublink;
			}
			else
			{
				website = "http://play.google.com/store/" + sublink;
			}
			{
				MarketLinks.openLink(context, market, website);
				EventTracker.track("Market", market, null);
			}
		}
	}
}
