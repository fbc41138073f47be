package com.fenvavio.NourMarMusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Links to the app store that this build is published in.
 */
public final class MarketLinks
{
	public enum Market
	{
		GOOGLE_PLAY, AMAZON, OTHER
	}

	/**
	 * The store this build is published in; a build for another store changes it.
	 */
	static Market market = Market.GOOGLE_PLAY;

	public static boolean isAmazonMarket()
	{
		return market == Market.AMAZON;
	}

	public static boolean isOtherMarket()
	{
		return market == Market.OTHER;
	}

	/**
	 * Turns a Google Play sublink that names an app (details?id=PKG) into the part of an Amazon
	 * Appstore link that follows amzn://apps/ (android?p=PKG); "" for a sublink that names no app.
	 */
	public static String getAsin(String sublink)
	{
		if (sublink != null && sublink.startsWith("details?id="))
		{
			String packageName = sublink.substring("details?id=".length()).split("&")[0];
			if (packageName.length() > 0)
			{
				return "android?p=" + packageName;
			}
		}
		return "";
	}

	/**
	 * The market:// link of the sublink when an installed app handles it, else "".
	 */
	public static String resolveMarketLink(Context context, String sublink)
	{
		String link = "market://" + sublink;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return context.getPackageManager().resolveActivity(intent, 0) != null ? link : "";
	}

	/**
	 * Opens appLink, or webLink when no app handles appLink.
	 */
	public static void openLink(Context context, String appLink, String webLink)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
		if (context.getPackageManager().resolveActivity(intent, 0) == null)
		{
			intent.setData(Uri.parse(webLink));
		}
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
