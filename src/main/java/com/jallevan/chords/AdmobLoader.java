/*
 * Sets up Google Mobile Ads in one constructor call: an interstitial that reloads itself after
 * each close and can be shown at once or later through showInterstitial, and a banner loaded into
 * an AdView found in the given Activity. Both requests mark every ID in R.array.testersId as a
 * test device. The context must be an Activity.
 */
package com.jallevan.chords;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader
{
    private static final boolean enabled=true;
    public InterstitialAd interstitial; 
    public AdmobLoader(Context context, int ad_view_id, boolean showOnStart) 
    {
    	// Create the interstitial.
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(context.getString(R.string.banner_inter));

		// Create ad request.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        String[] testers=context.getResources().getStringArray(R.array.testersId);
		
		for (int i = 0; i < testers.length; i++) {
			adRequestBuilder.addTestDevice(testers[i]);
		}
		AdRequest adRequest = adRequestBuilder.build();

		  // Begin loading your interstitial.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Reloading with the same request after each close means a later showInterstitial
				// finds a fresh ad.
				interstitial.loadAd(adRequest);
			}

			@Override
			public void onAdLoaded() {
			}
		});
		interstitial.loadAd(adRequest);
		if(showOnStart)
		{

		    // Polls 5000 ms after construction, then every 2000 ms, until the interstitial has
		    // loaded, and shows it once.
		    final Handler adShow = new Handler();
				final Runnable runAd = new Runnable(){
				    public void run() {
				    	if (interstitial.isLoaded())
				        	interstitial.show();
				    	else
				    		adShow.postDelayed(this, 2000);
				    }
				};
				 
				adShow.postDelayed(runAd,5000);
		}

		
		AdView adView =  ((Activity) context).findViewById(ad_view_id);
        
        // Create ad request.
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
				
		for (int i = 0; i < testers.length; i++) 
		{
			adRequestBannerBuilder.addTestDevice(testers[i]);
		}
		AdRequest adRequestBanner = adRequestBannerBuilder.build(); 

        // Begin loading the banner.
        try
        {
        	// Any exception here, including a null adView when ad_view_id is not in the layout, is
        	// dropped, so the constructor still completes.
        	adView.loadAd(adRequestBanner);

        }
        catch(Exception e)
        {
        	
        }
		
	}

	public void showInterstitial() {
		if (interstitial!=null && interstitial.isLoaded()) {
			interstitial.show();
		}
    }

}
