/*
 * Shows a full-screen, swipeable series of help images with a row of page indicators, plus two
 * buttons that open the help or video tutorial URL from ConfigCenter through an ACTION_VIEW intent
 * and then close the screen. Swipes reach selectPage through onPageSelected, and indicator taps
 * call goToPage and then selectPage, so currentPage and the indicator states follow the pager.
 * Images are loaded into reused ImageViews only while the adapter holds a page. Dragging the
 * DragFrameLayout out closes the activity.
 */
package com.dranozo.note.android.phone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranozo.note.android.phone.R;
import com.dranozo.note.android.phone.utils.DragFrameLayout;
import com.dranozo.note.android.phone.utils.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends SwipeBackActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, DragFrameLayout.DragFrameLayoutListener
{
    /**
     * Sets the page order and count. The indicators, the button visibility and the adapter all
     * index into this array, so the layout's indicator row needs at least this many ImageView
     * children.
     */
    public static final int[] helpImageIds = new int[]{R.drawable.help0, R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4, R.drawable.help5, R.drawable.help6, R.drawable.help7, R.drawable.help8};
    public List<ImageView> pageViews;
    public ViewPager viewPager;
    public HelpActivity.HelpPageAdapter adapter;
    public View helpButton;
    public View helpVideoButton;

    public ImageView[] indicators;
    public int currentPage;

    public static int[] getHelpImageIds()
    {
        return helpImageIds;
    }

    /**
     * Must run after setContentView. It takes the first helpImageIds.length children of R.id.ll,
     * tags each with its index for onClick, and disables indicator 0 to mark the first page.
     */
    public final void initIndicators()
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        indicators = new ImageView[helpImageIds.length];
        for (int i = 0; i < helpImageIds.length; i++)
        {
            indicators[i] = (ImageView) ll.getChildAt(i);
            indicators[i].setEnabled(true);
            indicators[i].setOnClickListener(this);
            indicators[i].setTag(i);
        }
        currentPage = 0;
        indicators[currentPage].setEnabled(false);
    }

    /**
     * As the drag listener, closes the screen with no transition, since both animation resources
     * are 0.
     */
    @Override
    public void closeWindow()
    {
        this.finish();
        overridePendingTransition(0, 0);
    }

    public final void selectPage(int index)
    {
        // Out-of-range indices and the page already shown are ignored, so a repeat call for the
        // same page does nothing.
        if (index < 0 || index > helpImageIds.length - 1 || currentPage == index)
        {
            return;
        }
        indicators[index].setEnabled(false);
        indicators[currentPage].setEnabled(true);
        currentPage = index;

        // The two buttons show only on the first and last page. With nine images that is index 0
        // or 8, and they are hidden on 1 to 7.
        helpButton.setVisibility((index == 0 || index == helpImageIds.length - 1) ? View.VISIBLE : View.GONE);
        helpVideoButton.setVisibility((index == 0 || index == helpImageIds.length - 1) ? View.VISIBLE : View.GONE);
    }

    public final void goToPage(int index)
    {
        if (index < 0 || index >= helpImageIds.length)
        {
            return;
        }
        // Moving the pager normally reports the page through onPageSelected, which calls
        // selectPage.
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_help:
                // Opens the help URL with ACTION_VIEW, then finishes so the help screen does not
                // stay behind the opened view.
                Uri uri = Uri.parse(new ConfigCenter().getHelpUrl());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                finish();
                break;
            case R.id.btn_helpVideo:
                Uri uri2 = Uri.parse(new ConfigCenter().getVideoTutorialUrl());
                Intent it2 = new Intent(Intent.ACTION_VIEW, uri2);
                startActivity(it2);
                finish();
                break;
            default:
                // Any other clicked view is an indicator whose tag holds its Integer index. The
                // selectPage call that follows returns early if the pager has already reported
                // that page.
                int index = (int) v.getTag();
                goToPage(index);
                selectPage(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DragFrameLayout dfl=(DragFrameLayout)findViewById(R.id.fly_main);
        dfl.setListener(this);

        pageViews = new ArrayList<>();
        // Pages start empty here. Their drawables are set in instantiateItem, so only the pages
        // the pager holds keep an image.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);//宽高
        for (int i = 0; i < helpImageIds.length; ++i)
        {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(mParams);
            pageViews.add(imageView);
        }
        helpButton = findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
        helpVideoButton = findViewById(R.id.btn_helpVideo);
        helpVideoButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new HelpPageAdapter(pageViews);
        viewPager.setAdapter(adapter);
        // The buttons are looked up before this listener is set, because selectPage, reached from
        // onPageSelected, changes their visibility.
        viewPager.setOnPageChangeListener(this);
        // Resets currentPage to 0 to match the pager's first page.
        initIndicators();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2)
    {

    }

    @Override
    public void onPageSelected(int i)
    {
        selectPage(i);
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {

    }

    @Override
    public void setBackgroundColor(int colorValue)
    {
        Window window = getWindow();
        window.getDecorView().setBackgroundColor(colorValue);
    }

    @Override
    public void setBtnVisible(boolean visible)
    {

    }

    @Override
    public boolean canDragOut()
    {
        return true;
    }

    /**
     * The pager's page objects are the ImageViews themselves, which is why isViewFromObject
     * compares identity.
     */
    public class HelpPageAdapter extends PagerAdapter {
        public List<ImageView> pages;

        public HelpPageAdapter(List<ImageView> pages) {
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
            // Sets the drawable for this position, then adds the view to the pager as child 0.
            image.setImageResource(HelpActivity.getHelpImageIds()[position]);
            ((ViewPager) container).addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView image = pages.get(position);
            // Clears the drawable so an off-screen page drops its image, while the ImageView stays
            // in the list for reuse.
            image.setImageDrawable(null);
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {

        }

        @Override
        public Parcelable saveState()
        {
            return null;
        }
    }
}
