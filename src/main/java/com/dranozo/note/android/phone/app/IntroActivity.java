/*
 * Runs the first-open introduction: a full-screen pager of five images with clickable page
 * indicators, plus sign-in and register buttons that start the matching account screen and finish
 * this one. Swipes reach selectPage through onPageSelected, and indicator taps call goToPage and
 * then selectPage, so currentPage and the indicator states stay aligned. On creation it also sets
 * up dynamic shortcuts. Until the terms are agreed, it shows a terms dialog that back presses and
 * outside taps cannot dismiss.
 */
package com.dranozo.note.android.phone.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.account.LoginActivity;
import com.dranozo.note.android.phone.account.RegistActivity;
import com.dranozo.note.android.phone.utils.Tool;

import java.util.ArrayList;
import java.util.List;

import app.ui.ServerTermsFragment;

public class IntroActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Reuses the first five help drawables. Its length sets the page count, so the R.id.ll row
     * needs at least five ImageView children.
     */
    public static final int[] introImageIds = new int[]{R.drawable.help0, R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4};
    public List<ImageView> pageViews;
    public ViewPager viewPager;
    public IntroPageAdapter adapter;
    public ImageView[] indicators;
    public int currentPage;

    public static int[] getIntroImageIds() {
        return introImageIds;
    }

    /**
     * Must run after setContentView. It tags each indicator with its index for onClick and
     * disables indicator 0 to mark the first page.
     */
    public final void initIndicators() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        indicators = new ImageView[introImageIds.length];
        for (int i = 0; i < introImageIds.length; i++) {
            indicators[i] = (ImageView) ll.getChildAt(i);
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(this);
            indicators[i].setTag(i);
        }
        currentPage = 0;
        indicators[currentPage].setEnabled(false);
    }

    public final void selectPage(int index) {
        // Ignores out-of-range indices and the current page, so the second call after a tap does
        // nothing once the pager has already reported that page.
        if (index < 0 || index > introImageIds.length - 1 || currentPage == index) {
            return;
        }
        indicators[index].setEnabled(false);
        indicators[currentPage].setEnabled(true);
        currentPage = index;
    }

    public final void goToPage(int index) {
        if (index < 0 || index >= introImageIds.length) {
            return;
        }
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign:
                Intent intent = new Intent(this, LoginActivity.class);
                Bundle bundle = new Bundle();
                // Sign-in from the intro always asks for web verification, whereas InitActivity
                // decides this from the stored email.
                bundle.putBoolean("mustWebVerify",true);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_regist:
                startActivity(new Intent(this, RegistActivity.class));
                finish();
                break;
            default:
                // Indicator taps carry their Integer index as the view tag.
                int index = (int) v.getTag();
                goToPage(index);
                selectPage(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
        pageViews = new ArrayList<>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);//宽高
        for (int i = 0; i < introImageIds.length; ++i) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(mParams);
            pageViews.add(imageView);
        }
        findViewById(R.id.btn_sign).setOnClickListener(this);
        findViewById(R.id.btn_regist).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new IntroPageAdapter(pageViews);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        initIndicators();

        Tool tool = new Tool();
        tool.initDynamicShortcuts(this);

        ConfigCenter configCenter = new ConfigCenter();
        // The terms dialog is shown on every creation until the terms are agreed. Because it is
        // not cancelable, the user has to answer it before using the intro.
        if (!configCenter.isAgreeTerm()) {
            ServerTermsFragment termsFragment = new ServerTermsFragment();
            termsFragment.setCancelable(false);
            termsFragment.show(getSupportFragmentManager(), "serverFrag");
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        selectPage(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Pages are the ImageViews themselves, so isViewFromObject compares identity. Images load in
     * instantiateItem and are cleared in destroyItem, so pages outside the pager's range drop
     * their drawable.
     */
    public class IntroPageAdapter extends PagerAdapter {
        public List<ImageView> pages;

        public IntroPageAdapter(List<ImageView> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages != null ? pages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = pages.get(position);
            // The position indexes both the page list and introImageIds, which have the same
            // length.
            image.setImageResource(IntroActivity.getIntroImageIds()[position]);
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView image = pages.get(position);
            image.setImageDrawable(null);
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved or restored.
            return null;
        }
    }
}
