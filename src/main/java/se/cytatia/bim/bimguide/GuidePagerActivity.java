/*
 * Shows a swipeable guide in a ViewPager, either the full six-page guide or the two-page mini
 * guide, chosen by an intent extra. onCreate picks one set of three parallel resource arrays and
 * hands it to an inner adapter. The adapter inflates one page per position and fills its image,
 * title and description from the same index. A CirclePageIndicator follows the pager, and its
 * page-change listener relabels the skip button as a close button on the last page. The button
 * finishes the activity either way.
 */
package se.cytatia.bim.bimguide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.cytatia.bim.R;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.PrefUtil;

public class GuidePagerActivity extends AppCompatActivity {

    /**
     * Boolean intent extra: true selects the mini guide, and a missing extra means the full guide.
     */
    public static final String SHOW_MINI_GUIDE = "showMiniGuide";

    /**
     * Full-guide images, one per page. getCount uses this length (6), so the title and description
     * arrays must match it index for index. Index 4 is the one tinted in instantiateItem.
     */
    int[] mGuideImgResources = {
            R.drawable.guide_image_1,
            R.drawable.guide_image_2,
            R.drawable.guide_image_3,
            R.drawable.guide_image_4,
            R.drawable.klarna_logo,
            R.drawable.guide_image_5};

    int[] mGuideTitleStringResources = {
            R.string.guide_title_string_1,
            R.string.guide_title_string_2,
            R.string.guide_title_string_3,
            R.string.guide_title_string_4,
            R.string.guide_title_string_5,
            R.string.guide_title_string_6};

    int[] mGuideDescStringResources = {
            R.string.guide_desc_string_1,
            R.string.guide_desc_string_2,
            R.string.guide_desc_string_3,
            R.string.guide_desc_string_4,
            R.string.guide_desc_string_5,
            R.string.guide_desc_string_6};

    /**
     * Mini-guide images for two pages; index 0 is tinted in instantiateItem.
     */
    int[] mMiniGuideImgResources = {
            R.drawable.klarna_logo,
            R.drawable.mini_guide_image};

    int[] mMiniGuideTitleStringResources = {
            R.string.mini_guide_title_string_1,
            R.string.mini_guide_title_string_2};

    int[] mMiniGuideDescStringResources = {
            R.string.mini_guide_desc_string_1,
            R.string.mini_guide_desc_string_2};


    private boolean showMiniGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);

        // Recorded on every creation, whichever guide the extra selects.
        PrefUtil.setHasShownMiniGuide(this);

        showMiniGuide = getIntent().getBooleanExtra(SHOW_MINI_GUIDE, false);

        int[] imgResources;
        int[] titleResources;
        int[] descResources;
        if (showMiniGuide) {
            imgResources = mMiniGuideImgResources;
            titleResources = mMiniGuideTitleStringResources;
            descResources = mMiniGuideDescStringResources;
        } else {
            imgResources = mGuideImgResources;
            titleResources = mGuideTitleStringResources;
            descResources = mGuideDescStringResources;
        }


        ViewPager mGuideViewPager = (ViewPager) findViewById(R.id.viewPager);
        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(this, imgResources, titleResources, descResources);
        mGuideViewPager.setAdapter(mCustomPagerAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setFillColor(getResources().getColor(R.color.red));
        indicator.setStrokeColor(getResources().getColor(android.R.color.transparent));
        indicator.setPageColor(getResources().getColor(R.color.red_40ff8798));
        indicator.setViewPager(mGuideViewPager);

        final Button skipBtn = (Button) findViewById(R.id.skipButton);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Index of the final page: 5 for the full guide (6 images) and 1 for the mini guide (2
        // images).
        final int lastPos = showMiniGuide ? mMiniGuideImgResources.length - 1 : mGuideImgResources.length - 1;
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The label changes only when a page is selected, so swiping back from the last
                // page turns it back into skip.
                if (position == lastPos) {
                    skipBtn.setText(R.string.button_text_close);
                } else {
                    skipBtn.setText(R.string.button_text_skip);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Adapter over three parallel arrays of resource ids; each page's view also serves as its key
     * object.
     */
    private class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        private final int[] mImgResources;
        private final int[] mTitleStringResources;
        private final int[] mDescStringResources;

        public CustomPagerAdapter(Context context, int[] imgResources, int[] titleStringResources, int[] descStringResources) {
            mContext = context;
            mImgResources = imgResources;
            mTitleStringResources = titleStringResources;
            mDescStringResources = descStringResources;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The image array sets the page count. The title and description arrays are read at
            // the same positions, so they must be at least as long.
            return mImgResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the key, so an identity
            // comparison matches a page to its view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.guide_pager_item, container, false);

            // The first page of the full guide shows the start screen instead, so its image, title
            // and description entries are never read.
            if (position == 0 && !GuidePagerActivity.this.showMiniGuide) {
                itemView.findViewById(R.id.startScreen).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.guideScreen).setVisibility(View.GONE);
                container.addView(itemView);
            } else {
                itemView.findViewById(R.id.startScreen).setVisibility(View.GONE);
                itemView.findViewById(R.id.guideScreen).setVisibility(View.VISIBLE);

                ImageView imageView = (ImageView) itemView.findViewById(R.id.imageViewGuide);

                // && binds tighter than ||, so this tints position 0 of the mini guide or position
                // 4 of the full guide, and both hold the same image resource.
                if (GuidePagerActivity.this.showMiniGuide && position == 0 || !GuidePagerActivity.this.showMiniGuide && position == 4) {
                    Drawable guideImg = getResources().getDrawable(mImgResources[position]);
                    guideImg = GUIUtils.getColoredDrawable(guideImg, getResources().getColor(R.color.klarna_pink));
                    imageView.setImageDrawable(guideImg);
                } else {
                    imageView.setImageResource(mImgResources[position]);
                }

                TextView textViewGuideTitle = (TextView) itemView.findViewById(R.id.textViewGuideTitle);
                textViewGuideTitle.setText(mTitleStringResources[position]);

                TextView textViewGuideDesc = (TextView) itemView.findViewById(R.id.textViewGuideDesc);
                textViewGuideDesc.setText(mDescStringResources[position]);

                container.addView(itemView);
            }
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the view from instantiateItem. It is cast to LinearLayout, so the
            // item layout's root must be one.
            container.removeView((LinearLayout) object);
        }
    }
}
