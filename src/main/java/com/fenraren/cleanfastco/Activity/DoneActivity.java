/*
 * Shows a completion screen of five stacked images, sizes them from the measured width of their
 * container once layout is known, then plays a chained animation and closes itself. onCreate calls
 * initDraw, which looks up the images and registers a one-shot layout listener. That listener
 * calls fixSizeOfDoneLayout, which then calls startAnimationDone, so within this file the
 * animation only begins after the sizes are set. Each animation's end listener starts the next
 * one, and startDelayAnimation adds a 90 ms gap between rings. Tapping the container closes the
 * screen at any point.
 */
package com.fenraren.cleanfastco.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fenraren.cleanfastco.Base.BaseToolbarActivity;
import com.fenraren.cleanfastco.R;

import java.util.ArrayList;

public class DoneActivity extends BaseToolbarActivity {
   /**
    * Image views filled in by initDraw; fixSizeOfDoneLayout and the animation chain read them, so
    * both need initDraw to have run first.
    */
   private ImageView doneImage1;
   private ImageView doneImage2;
   private ImageView doneImage3;
   private ImageView doneImage4;
   private ImageView doneImage5;

   /**
    * Sizes are unknown until the first layout pass, so measurement is deferred to a global layout
    * listener instead of being read here.
    */
   public void calculateDoneLayout() {
      final View doneLayout = this.findViewById(R.id.layout_done);
      ViewTreeObserver vto = doneLayout.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         public void onGlobalLayout() {
            // Removing the listener first makes the resize run once. Without it, each later layout
            // pass, including the one caused by setLayoutParams, would resize again and restart
            // the animation.
            doneLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            int width = doneLayout.getMeasuredWidth();
            int height = doneLayout.getMeasuredHeight();
            DoneActivity.this.fixSizeOfDoneLayout(width, height);
         }
      });
   }

   /**
    * All five images are square and scaled from the width only; height is ignored. Example: width
    * 400 gives newSize 300, so images 1 to 5 become 300, 282, 258, 234 and 60 pixels, each cast
    * truncating toward zero.
    */
   public void fixSizeOfDoneLayout(int width, int height) {
      int newSize = (int)(width * 0.75);
      ViewGroup.LayoutParams layoutParam1 = this.doneImage1.getLayoutParams();
      layoutParam1.height = newSize;
      layoutParam1.width = newSize;
      this.doneImage1.setLayoutParams(layoutParam1);
      ViewGroup.LayoutParams layoutParam2 = this.doneImage2.getLayoutParams();
      layoutParam2.height = (int)(newSize * 0.94);
      layoutParam2.width = (int)(newSize * 0.94);
      this.doneImage2.setLayoutParams(layoutParam2);
      ViewGroup.LayoutParams layoutParam3 = this.doneImage3.getLayoutParams();
      layoutParam3.height = (int)(newSize * 0.86);
      layoutParam3.width = (int)(newSize * 0.86);
      this.doneImage3.setLayoutParams(layoutParam3);
      ViewGroup.LayoutParams layoutParam4 = this.doneImage4.getLayoutParams();
      layoutParam4.height = (int)(newSize * 0.78);
      layoutParam4.width = (int)(newSize * 0.78);
      this.doneImage4.setLayoutParams(layoutParam4);
      ViewGroup.LayoutParams layoutParam5 = this.doneImage5.getLayoutParams();
      layoutParam5.height = (int)(newSize * 0.2);
      layoutParam5.width = (int)(newSize * 0.2);
      this.doneImage5.setLayoutParams(layoutParam5);
      // Started here so the animation runs on views that already have their final sizes.
      this.startAnimationDone();
   }

   public int getLayoutId() {
      return R.layout.activity_done;
   }

   public void initDraw() {
      this.doneImage1 = (ImageView)this.findViewById(R.id.img_done_1);
      this.doneImage2 = (ImageView)this.findViewById(R.id.img_done_2);
      this.doneImage3 = (ImageView)this.findViewById(R.id.img_done_3);
      this.doneImage4 = (ImageView)this.findViewById(R.id.img_done_4);
      this.doneImage5 = (ImageView)this.findViewById(R.id.img_done_5);
      // A tap anywhere on the container closes the screen early, without waiting for the chain to
      // finish.
      this.findViewById(R.id.layout_done).setOnClickListener(new android.view.View.OnClickListener() {
         public void onClick(View v) {
            DoneActivity.this.finish();
         }
      });
      this.calculateDoneLayout();
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.initDraw();
      // Sent with an empty STATE extra to any receiver registered for this action.
      this.sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
   }

   // Rotates the center image, then fades in the rings outward one after another and finally closes.
   public void startAnimationDone() {
      ImageView animationImage = (ImageView)this.findViewById(R.id.img_done_5);
      // Four separate instances are loaded because each carries its own end listener; a single
      // shared Animation would keep only the last listener set.
      final ArrayList<Animation> fadeAnimations = new ArrayList<>();

      for(int i = 0; i < 4; ++i) {
         fadeAnimations.add(AnimationUtils.loadAnimation(this.getApplication(), R.anim.fade_in_done));
      }

      Animation rotateAnimation = AnimationUtils.loadAnimation(this.getApplication(), R.anim.ronate_done_animation);
      // Listeners are wired from last to first but fire in this order: rotate on image 5, then
      // fades on images 4, 3, 2 and 1, from the smallest ring to the largest. The screen closes
      // 2000 ms after the last fade ends.
      fadeAnimations.get(3).setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationEnd(Animation animation) {
            new Handler().postDelayed(new Runnable() {
               public void run() {
                  DoneActivity.this.finish();
               }
            }, 2000);
         }

         public void onAnimationRepeat(Animation animation) {
         }

         public void onAnimationStart(Animation animation) {
         }
      });
      fadeAnimations.get(2).setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationEnd(Animation animation) {
            DoneActivity.this.startDelayAnimation(DoneActivity.this.doneImage1, fadeAnimations.get(3));
         }

         public void onAnimationRepeat(Animation animation) {
         }

         public void onAnimationStart(Animation animation) {
         }
      });
      fadeAnimations.get(1).setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationEnd(Animation animation) {
            DoneActivity.this.startDelayAnimation(DoneActivity.this.doneImage2, fadeAnimations.get(2));
         }

         public void onAnimationRepeat(Animation animation) {
         }

         public void onAnimationStart(Animation animation) {
         }
      });
      fadeAnimations.get(0).setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationEnd(Animation animation) {
            DoneActivity.this.startDelayAnimation(DoneActivity.this.doneImage3, fadeAnimations.get(1));
         }

         public void onAnimationRepeat(Animation animation) {
         }

         public void onAnimationStart(Animation animation) {
         }
      });
      rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
         public void onAnimationEnd(Animation animation) {
            View doneImageView4 = DoneActivity.this.findViewById(R.id.img_done_4);
            // The first fade starts at once, unlike the later ones that go through
            // startDelayAnimation.
            doneImageView4.startAnimation(fadeAnimations.get(0));
         }

         public void onAnimationRepeat(Animation animation) {
         }

         public void onAnimationStart(Animation animation) {
         }
      });
      animationImage.startAnimation(rotateAnimation);
   }

   /**
    * Posts the start 90 ms later on a Handler bound to the calling thread's looper, which is the
    * UI thread here because it is called from animation callbacks.
    */
   public void startDelayAnimation(final View v, final Animation animation) {
      new Handler().postDelayed(new Runnable() {
         public void run() {
            v.startAnimation(animation);
         }
      }, 90);
   }
}
