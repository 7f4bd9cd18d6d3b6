package se.cytatia.bim.bimguide;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

   /**
    * Binds the indicator to the pager, whose adapter supplies the page count.
    */
   void setViewPager(ViewPager view);

   void setViewPager(ViewPager view, int initialPosition);

   void setCurrentItem(int item);

   void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

   /**
    * Call after the pager's page count changes so the indicator redraws.
    */
   void notifyDataSetChanged();
}
