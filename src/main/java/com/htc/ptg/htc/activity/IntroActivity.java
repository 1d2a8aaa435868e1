/*
 * Runs a four-page swipeable introduction whose pages are built from parallel resource arrays,
 * with a row of dot indicators kept in step with the selected page. The activity creates the pager
 * and adapter, the adapter makes one IntroFragment per index, and each fragment fills its layout
 * from the arrays at its own index. Only the last page shows buttons, and which ones depends on
 * whether a project already exists. Those buttons mark the introduction finished and hand off to
 * the next screen through FirstLaunchUtility. Lifecycle callbacks are forwarded to a
 * SenseStyleHelper that owns the styled layout and action bar.
 */
package com.htc.ptg.htc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.ptg.R;
import com.htc.ptg.htc.Utils.FirstLaunchUtility;
import com.htc.ptg.htc.Utils.Imaging;
import com.htc.ptg.htc.Utils.SenseStyleHelper;

public class IntroActivity extends FragmentActivity {

    /**
     * The four arrays are parallel by page index: entry i of each gives the image, title, message
     * and indicator view for page i. The background array's length is the page count used by the
     * adapter and by every bounds check.
     */
    private static final int[] RES_PAGE_BACKGROUD = new int[]{ R.drawable.ptg_icon_intro_landing01, R.drawable.ptg_icon_intro_landing02,
            R.drawable.ptg_icon_intro_landing03, R.drawable.ptg_icon_intro_landing04 };
    private static final int[] RES_PAGE_TITLE = new int[]{ R.string.htc_welcome_title_1, R.string.htc_welcome_title_2, R.string.htc_welcome_title_3, R.string.htc_welcome_title_4 };
    private static final int[] RES_PAGE_CONTENT = new int[]{ R.string.htc_welcome_message_1, R.string.htc_welcome_message_2, R.string.htc_welcome_message_3,
            R.string.htc_welcome_message_4 };
    private static final int[] RES_INDICATOR = new int[]{ R.id.indicator_1, R.id.indicator_2, R.id.indicator_3, R.id.indicator_4 };

    private ViewPager mViewPager;
    private PageAdapter mPageAdapter;

    /**
     * Created in onCreate before any view lookup, since it inflates the layout; every lifecycle
     * callback below forwards to it.
     */
    private SenseStyleHelper mHelper;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        mHelper = new SenseStyleHelper(this);
        mHelper.onCreate(R.layout.htc_intro_activity);
        mHelper.hideActionbar();

        mViewPager = (ViewPager)findViewById(R.id.hint_container);
        // The adapter's constructor already attaches itself to this pager, so the next line sets
        // the same adapter a second time.
        mPageAdapter = new PageAdapter(this, mViewPager);
        mViewPager.setAdapter(mPageAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged( int state ) {
            }

            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
            }

            @Override
            public void onPageSelected( int pageId ) {
                // The guard keeps the index inside the arrays. The loop repaints every indicator
                // so exactly one is lit: selecting page 2 tints indicator_3 with the category
                // colour and resets the other three to the off image.
                if( pageId >= 0 && pageId < RES_PAGE_BACKGROUD.length ){
                    for( int i = 0; i < RES_INDICATOR.length; i++ ){
                        ImageView indicator = (ImageView)findViewById(RES_INDICATOR[i]);
                        if( i == pageId ){
                            indicator.setImageBitmap(Imaging.getOverlayBitmap(R.drawable.ptg_indicator_on, getResources().getColor(R.color.category_color)));
                        }else{
                            indicator.setImageResource(R.drawable.ptg_indicator_off);
                        }
                    }
                }
            }
        });
        // The listener only runs when the page changes, so the indicator for the first page, shown
        // at start, is lit here.
        ImageView indicator = (ImageView)findViewById(RES_INDICATOR[0]);
        indicator.setImageBitmap(Imaging.getOverlayBitmap(R.drawable.ptg_indicator_on, getResources().getColor(R.color.category_color)));
    }

    @Override
    public void onResume() {
        super.onResume();
        mHelper.onResume();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        mHelper.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        mHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Builds fragments through the parent's support fragment manager; the page count comes from
     * the background array.
     */
    public static class PageAdapter extends FragmentPagerAdapter {
        public PageAdapter( FragmentActivity parent, ViewPager viewPager ) {
            super(parent.getSupportFragmentManager());
            viewPager.setAdapter(this);
        }

        @Override
        public int getCount() {
            return RES_PAGE_BACKGROUD.length;
        }

        @Override
        public Fragment getItem( int position ) {
            // Indices outside the page range return null instead of a fragment.
            return position >= 0 && position < RES_PAGE_BACKGROUD.length ? IntroFragment.newInstance(position) : null;
        }
    }

    public static class IntroFragment extends Fragment {

        /**
         * The index goes into the arguments bundle rather than a field, so it survives when the
         * framework re-creates the fragment through its no-argument constructor.
         */
        public static IntroFragment newInstance( int index ) {
            IntroFragment fragment = new IntroFragment();
            fragment.setPageArgument(index);
            return fragment;
        }

        private void setPageArgument( int index ) {
            Bundle args = new Bundle();
            args.putInt("index", index);
            setArguments(args);
        }

        public int getPageIndex() {
            // A missing key falls back to page 0.
            return getArguments().getInt("index", 0);
        }

        @SuppressLint("InflateParams")
        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
            final int pageId = getPageIndex();
            LinearLayout contenView = null;
            // With no container, no inflater or an out-of-range index, nothing is inflated and
            // null is returned as the view.
            if( container != null && inflater != null && pageId >= 0 && pageId < RES_PAGE_BACKGROUD.length ){
                contenView = (LinearLayout)inflater.inflate(R.layout.htc_intro_fragment, null, false);
                ImageView introBackground = (ImageView)contenView.findViewById(R.id.intro_img);
                if( introBackground != null ){

                    // Only the image bounds are decoded, not its pixels. The fourth landing image
                    // supplies the bounds for every page, so all pages get the same image height.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), R.drawable.ptg_icon_intro_landing04, opts);

                    ViewGroup.LayoutParams params = introBackground.getLayoutParams();
                    if( params != null ){
                        // Scales the height to the full screen width while keeping the aspect
                        // ratio: a 720×480 image on a 1080-pixel-wide screen gets 480 * 1080 / 720
                        // = 720 pixels. Multiplying before dividing keeps integer precision.
                        params.height = opts.outHeight * getResources().getDisplayMetrics().widthPixels / opts.outWidth;
                        introBackground.setLayoutParams(params);
                    }

                    introBackground.setImageResource(RES_PAGE_BACKGROUD[pageId]);
                }
                TextView title = (TextView)contenView.findViewById(R.id.title);
                title.setText(RES_PAGE_TITLE[pageId]);

                TextView content = (TextView)contenView.findViewById(R.id.content);
                content.setText(RES_PAGE_CONTENT[pageId]);

                final HtcRimButton signInBtn = (HtcRimButton)contenView.findViewById(R.id.sign_in);
                final HtcRimButton signUpBtn = (HtcRimButton)contenView.findViewById(R.id.sign_up);
                // Read once when the view is built; both click handlers use this captured value.
                final boolean hasProject = FirstLaunchUtility.hasProject(getActivity());
                // Only the last page has buttons. With a project, a single button labelled
                // Continue is shown; without one, both sign up and sign in appear.
                if( pageId == (RES_PAGE_BACKGROUD.length - 1) ){
                    if( hasProject ){
                        signUpBtn.setVisibility(View.VISIBLE);
                        signUpBtn.setText(R.string.generic_button_continue);
                        signInBtn.setVisibility(View.GONE);
                    }else{
                        signUpBtn.setVisibility(View.VISIBLE);
                        signInBtn.setVisibility(View.VISIBLE);
                    }
                }else{
                    signUpBtn.setVisibility(View.GONE);
                    signInBtn.setVisibility(View.GONE);
                }
                signUpBtn.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick( View v ) {
                        final Activity activity = getActivity();
                        // Records the introduction as finished, opens either the project screen or
                        // the new-account flow, then closes the introduction.
                        if( FirstLaunchUtility.confirmActivityAvailable(activity) ){
                            FirstLaunchUtility.setIntroductionFinished(activity);
                            if(hasProject){
                                FirstLaunchUtility.showBonic(activity);
                            }else{
                                // 0: sign up with a new account
                                FirstLaunchUtility.showSignProject(activity, 0);
                            }
                            activity.finish();
                        }
                    }
                });

                signInBtn.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick( View v ) {
                        final Activity activity = getActivity();
                        // Unlike the sign-up handler, this one does not finish the introduction
                        // activity.
                        if( FirstLaunchUtility.confirmActivityAvailable(activity) ){
                            FirstLaunchUtility.setIntroductionFinished(activity);
                            // 1: sign in with an existing account
                            FirstLaunchUtility.showSignProject(activity, 1);
                        }
                    }

                });

            }
            return contenView;
        }

    }
}
