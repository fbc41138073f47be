package com.fenvavio.NourMarMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleplayTest
{
	private final Application context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		// market is static, so restore Google Play for the other tests.
		MarketLinks.market = MarketLinks.Market.GOOGLE_PLAY;
	}

	private void installAppFor(String link)
	{
		// The shadow package manager resolves only this exact VIEW intent. Any other link finds no
		// app.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store.app";
		info.activityInfo.name = "store.app.Store";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}

	private String nextStartedLink()
	{
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void googlePlayOpensTheStoreAppOrElseTheWebPage()
	{
		// With no app for the market: link, Google Play falls back to the web page.
		new Googleplay_1599929080_7d69bfb656().runIntent(context);
		assertEquals("http://play.google.com/store/apps/details?id=com.fenvavio.NourMarMusic", nextStartedLink());

		installAppFor("market://details?id=com.fenvavio.NourMarMusic");
		new Googleplay_1602277779_92466795b9().runIntent(context);
		assertEquals("market://details?id=com.fenvavio.NourMarMusic", nextStartedLink());
	}

	@Test
	public void amazonBuildOpensTheAmazonAppstore()
	{
		MarketLinks.market = MarketLinks.Market.AMAZON;
		new Googleplay_1599929080_7d69bfb656().runIntent(context);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.fenvavio.NourMarMusic", nextStartedLink());

		installAppFor("amzn://apps/android?p=com.fenvavio.NourMarMusic");
		new Googleplay_1599929080_7d69bfb656().runIntent(context);
		assertEquals("amzn://apps/android?p=com.fenvavio.NourMarMusic", nextStartedLink());
		// A developer link gives an empty string.
		assertEquals("", MarketLinks.getAsin("developer?id=Fenvavio"));
	}

	@Test
	public void otherStoreOpensTheResolvedLinkOnly()
	{
		MarketLinks.market = MarketLinks.Market.OTHER;
		new Googleplay_1599929080_7d69bfb656().runIntent(context);
		// With OTHER and no app resolving the link, no activity is started at all.
		assertNull(shadowOf(context).getNextStartedActivity());

		installAppFor("market://details?id=com.fenvavio.NourMarMusic");
		new Googleplay_1599929080_7d69bfb656().runIntent(context);
		assertEquals("market://details?id=com.fenvavio.NourMarMusic", nextStartedLink());
	}
}
