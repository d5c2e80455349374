/*
 * Shows the result screen after a clean or boost, then reveals an ad area once a rocket image
 * finishes its orbit animation. initDraw reads the intent extras to choose between a freed-size
 * readout and a no-work message. It also updates the stored rate state, starts loading a native
 * ad, checks whether a promoted package is installed and finally starts the rocket animation. The
 * animation's end listener reads the shouldShowRate and antivirusInstalled flags set earlier to
 * decide which extra panels to show, and the lifecycle overrides forward pause, resume and destroy
 * to the ad view.
 */
package com.fenraren.cleanfastco.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenraren.cleanfastco.Base.BaseToolbarActivity;
import com.fenraren.cleanfastco.R;
import com.fenraren.cleanfastco.Constants.AppConstants;
import com.fenraren.cleanfastco.helper.AppRater;
import com.fenraren.cleanfastco.helper.OrbitAnimation;
import com.fenraren.cleanfastco.util.AccessibilityUtils;
import com.fenraren.cleanfastco.util.FileSizeFormatter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Iterator;
import java.util.List;

public class DoneAdsActivity extends BaseToolbarActivity {
   /**
    * Intent extra keys. Callers pass either a cleaned total size or one of the two boolean flags.
    */
   public static String EXTRA_TOTAL_SIZE_CLEANED = "TOTAL_SIZE_CLEANED";
   public static String EXTRA_NO_RUNNING_APP = "NO_RUNNING_APP";
   public static String EXTRA_NO_JUNK_FILES = "NO_JUNK_FILES";
   private NativeExpressAdView adView;
   private ImageView rocketImage;
   /**
    * Both flags are set during initDraw and only read when the rocket animation ends, so they must
    * be settled before startRocketAnimation is called.
    */
   boolean antivirusInstalled = false;
   boolean shouldShowRate = false;

   private void startRocketAnimation(float fromAngle, float toAngle) {
      // The pivot is half of 70 dp converted to pixels on each axis, which is the centre of a 70
      // dp square.
      float pivotX = AccessibilityUtils.convertDpToPixel(70.0F, this.getApplicationContext()) / 2.0F;
      float pivotY = AccessibilityUtils.convertDpToPixel(70.0F, this.getApplicationContext()) / 2.0F;
      OrbitAnimation anim = new OrbitAnimation(fromAngle, toAngle, pivotX, pivotY, 0.0F, true);
      anim.setDuration(1000L);
      // Fill-after keeps the rocket at its final angle instead of snapping back when the
      // one-second linear sweep ends.
      anim.setFillAfter(true);
      anim.setInterpolator(new LinearInterpolator());
      anim.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationEnd(Animation animation) {
            // Visibility is set here without checking whether the ad has loaded.
            DoneAdsActivity.this.adView.setVisibility(View.VISIBLE);
            if(!DoneAdsActivity.this.antivirusInstalled) {
               DoneAdsActivity.this.findViewById(R.id.layout_app_ads).setVisibility(View.VISIBLE);
            }

            if(DoneAdsActivity.this.shouldShowRate) {
               DoneAdsActivity.this.findViewById(R.id.layout_rate).setVisibility(View.VISIBLE);
            }

            Animation fadeInAnimation = AnimationUtils.loadAnimation(DoneAdsActivity.this.getApplication(), R.anim.ads_show);
            DoneAdsActivity.this.findViewById(R.id.frame_ads_center).startAnimation(fadeInAnimation);
         }

         public void onAnimationRepeat(Animation animation) {
         }

         public void onAnimationStart(Animation animation) {
         }
      });
      this.rocketImage.startAnimation(anim);
   }

   public int getLayoutId() {
      return R.layout.activity_done_ads;
   }

   public void initDraw() {
      final SharedPreferences appPrefs = this.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
      boolean noRunningApps = this.getIntent().getBooleanExtra(EXTRA_NO_RUNNING_APP, false);
      boolean noJunkFiles = this.getIntent().getBooleanExtra(EXTRA_NO_JUNK_FILES, false);
      // The no-running-apps flag takes priority over no-junk-files when both are set. Both cases
      // hide the size readout and use the boosted rocket image.
      if(noRunningApps) {
         this.findViewById(R.id.layout_size_released).setVisibility(View.GONE);
         this.findViewById(R.id.layout_no_running_app).setVisibility(View.VISIBLE);
         this.rocketImage = (ImageView)this.findViewById(R.id.img_rocket_boosted);
      } else if(noJunkFiles) {
         this.findViewById(R.id.layout_size_released).setVisibility(View.GONE);
         this.findViewById(R.id.layout_no_running_app).setVisibility(View.VISIBLE);
         ((TextView)this.findViewById(R.id.txt_boosted)).setText("Junk Cleaned");
         this.rocketImage = (ImageView)this.findViewById(R.id.img_rocket_boosted);
      } else {
         // Defaults to 0 when the extra is missing, which also leaves the rate state unchanged
         // below.
         long totalSize = this.getIntent().getLongExtra(EXTRA_TOTAL_SIZE_CLEANED, 0L);
         ((TextView)this.findViewById(R.id.txt_size_total)).setText(FileSizeFormatter.roundFileSize(totalSize));
         ((TextView)this.findViewById(R.id.txt_unit_clean_total)).setText(FileSizeFormatter.computeFileSizeUnit(totalSize));
         this.rocketImage = (ImageView)this.findViewById(R.id.img_rocket);
         // Rate state 0 moves to 1 only when something was actually cleaned; state 3, written by
         // the rate button, is not changed here.
         if(totalSize > 0L && appPrefs.getInt(AppConstants.KEY_RATE_STATE, 0) == 0 && appPrefs.getInt(AppConstants.KEY_RATE_STATE, 0) != 3) {
            appPrefs.edit().putInt(AppConstants.KEY_RATE_STATE, 1).commit();
         }
      }

      this.adView = (NativeExpressAdView)this.findViewById(R.id.adViewNative);
      AdRequest adRequest = new AdRequest.Builder().build();
      this.adView.loadAd(adRequest);
      this.adView.setAdListener(new AdListener() {
         public void onAdLoaded() {
            // Once the ad loads, the scroll view jumps back to its top.
            DoneAdsActivity.this.findViewById(R.id.scroll_view_ads).scrollTo(0, 0);
         }
      });
      this.findViewById(R.id.btn_rate_app).setOnClickListener(new android.view.View.OnClickListener() {
         public void onClick(View v) {
            AppRater.rateUs(DoneAdsActivity.this);
            // Writing 3 marks the app as rated, which turns shouldShowRate off on later visits
            // through the check below.
            appPrefs.edit().putInt(AppConstants.KEY_RATE_STATE, 3).commit();
         }
      });
      // Read after the possible write above, so any state other than 3, including a fresh 1, shows
      // the rate panel.
      if(appPrefs.getInt(AppConstants.KEY_RATE_STATE, 0) != 3) {
         this.shouldShowRate = true;
      }

      List<ApplicationInfo> installedApps = this.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
      Iterator<ApplicationInfo> appIterator = installedApps.iterator();

      // Linear scan of the installed apps that stops at the first matching package name.
      while(appIterator.hasNext()) {
         ApplicationInfo appInfo = appIterator.next();
         if(appInfo.packageName.equals("nck.antivirusprotect")) {
            this.antivirusInstalled = true;
            break;
         }
      }

      if(!this.antivirusInstalled) {
         Button installButton = (Button)this.findViewById(R.id.btn_ads_install);
         installButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse("market://details?id=nck.antivirusprotect"));
               DoneAdsActivity.this.startActivity(intent);
            }
         });
      } else {
         // Hides the promo panel right away when the package is present; the animation end
         // listener also skips showing it in that case.
         this.findViewById(R.id.layout_app_ads).setVisibility(View.GONE);
      }

      // Started last so every flag the end listener reads is already set.
      this.startRocketAnimation(-90.0F, 0.0F);
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.initDraw();
      this.sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
   }

   public void onDestroy() {
      // The null check covers lifecycle calls that could arrive before initDraw assigns the ad
      // view.
      if(this.adView != null) {
         this.adView.destroy();
      }

      super.onDestroy();
   }

   /**
    * The ad is paused before the activity pauses and resumed after it resumes, mirroring lifecycle
    * order.
    */
   public void onPause() {
      if(this.adView != null) {
         this.adView.pause();
      }

      super.onPause();
   }

   public void onResume() {
      super.onResume();
      if(this.adView != null) {
         this.adView.resume();
      }

   }
}
