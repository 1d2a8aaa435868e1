/*
 * Drives the first-launch path under Robolectric. SplashActivity uses FirstLaunchUtility's stored
 * consent and intro flags, the client's projects and the current user to choose one of four
 * screens: the terms screen, the intro, the multi-user notice or BOINCActivity. AppHost.next
 * follows each activity to the one it started, so tests walk the chain click by click. Before
 * every test, setUp binds services against a null client state, so the splash screen sees no
 * project unless a test loads ONE_PROJECT and binds again. Further tests read the intro pager's
 * dot colours and button visibility, and the action-bar texts and window colour of two screens.
 */
package com.htc.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.UserManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.ptg.htc.Utils.FirstLaunchUtility;
import com.htc.ptg.htc.activity.CredentialInputActivity;
import com.htc.ptg.htc.activity.IntroActivity;
import com.htc.ptg.htc.activity.NotOwnerUserDialog;
import com.htc.ptg.htc.activity.ProjectDetailsActivity;
import com.htc.ptg.htc.activity.TermsOfUseActivity;
import com.htc.ptg.rpc.ProjectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** First launch: terms, intro, multi-user notice, and the Sense styling of the screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchFlowTest {
    /**
     * Client state with one attached project, used where routing must find a project.
     */
    static final String ONE_PROJECT = "<client_state><project><master_url>http://www.gpugrid.net/</master_url>"
            + "<project_name>GPUGRID</project_name></project></client_state>";

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null state gives no projects; tests that need one replace it and bind again.
        AppHost.client(null);
        AppHost.bindServices();
    }

    private Activity splash() {
        // setup() drives create, start and resume; callers hand the result to AppHost.next to
        // learn what it opened.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static String name(Activity activity) {
        // Compares by simple class name so assertions read as strings, and a null activity yields
        // null instead of throwing.
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    @Test
    public void firstLaunchShowsTermsThenAgreeOpensIntro() throws Exception {
        // With no consent stored, the splash screen opens the terms screen first.
        Activity terms = AppHost.next(splash());
        assertEquals("TermsOfUseActivity", name(terms));
        terms.findViewById(R.id.button_agree).performClick();
        Activity intro = AppHost.next(terms);
        assertEquals("IntroActivity", name(intro));
        // The intro is told there is no project, because the client state from setUp is null.
        assertFalse(FirstLaunchUtility.hasProject(intro));
        // the consent is kept: the next start goes straight to the intro
        assertEquals("IntroActivity", name(AppHost.next(splash())));
    }

    @Test
    public void disagreeClosesTerms() throws Exception {
        Activity terms = AppHost.next(splash());
        terms.findViewById(R.id.button_disagree).performClick();
        // Disagreeing finishes the terms screen and starts nothing, so the flow stops there.
        assertTrue(terms.isFinishing());
        assertNull(shadowOf(terms).getNextStartedActivity());
    }

    @Test
    public void routingOrderIsTermsIntroThenMain() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With nothing recorded, forwardActivity opens the terms screen even though true is
        // passed.
        FirstLaunchUtility.forwardActivity(host, true);
        assertEquals(TermsOfUseActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        FirstLaunchUtility.setTermsOfUseAgreed(host);
        FirstLaunchUtility.setIntroductionFinished(host);
        // With consent and intro both recorded, false still gives the intro while true below gives
        // BOINCActivity, so at this stage the boolean picks between them.
        FirstLaunchUtility.forwardActivity(host, false);
        Intent intro = shadowOf(host).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // Defaulting to true means the check passes only if the extra is present and false.
        assertFalse(intro.getBooleanExtra("has_project", true));
        FirstLaunchUtility.forwardActivity(host, true);
        assertEquals(BOINCActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondStartWithProjectOpensMainScreen() throws Exception {
        // Services are bound again after the client state is replaced, in the same order setUp
        // uses.
        AppHost.client(ONE_PROJECT);
        AppHost.bindServices();
        FirstLaunchUtility.setTermsOfUseAgreed(app);
        FirstLaunchUtility.setIntroductionFinished(app);
        // Consent, a finished intro and one project together send the splash screen straight to
        // the main screen.
        assertEquals("BOINCActivity", name(AppHost.next(splash())));
    }

    private IntroActivity intro(boolean hasProject) {
        // has_project decides whether the last intro page offers sign-up and sign-in or a single
        // continue button.
        Intent intent = new Intent(app, IntroActivity.class).putExtra("has_project", hasProject);
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    /** The view of the intro page whose title is the given text. */
    private static View page(ViewPager pager, int title) {
        // Child order in a ViewPager need not follow page positions, so the page is found by
        // matching its title text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.title)).getText().toString().equals(pager.getContext().getString(title))) {
                return page;
            }
        }
        // The message carries the string resource id, not its text.
        throw new AssertionError("no page " + title);
    }

    private static int dotColor(Activity activity, int id) {
        ImageView dot = (ImageView) activity.findViewById(id);
        // Samples the pixel at (8, 8), so the dot's drawable must be a BitmapDrawable at least 9
        // pixels square.
        return ((BitmapDrawable) dot.getDrawable()).getBitmap().getPixel(8, 8);
    }

    @Test
    public void introPagesLightTheirDotAndOnlyTheLastHasButtons() {
        IntroActivity intro = intro(false);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.hint_container);
        assertEquals(4, pager.getAdapter().getCount());
        // category_color marks the lit dot, and any other pixel colour counts as unlit.
        int lit = app.getResources().getColor(R.color.category_color);
        int[] dots = { R.id.indicator_1, R.id.indicator_2, R.id.indicator_3, R.id.indicator_4 };
        int[] titles = { R.string.htc_welcome_title_1, R.string.htc_welcome_title_2, R.string.htc_welcome_title_3, R.string.htc_welcome_title_4 };
        for (int p = 0; p < 4; p++) {
            pager.setCurrentItem(p, false);
            // Idling the main looper lets posted page-change work run before the dots are read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (int d = 0; d < 4; d++) {
                // Exactly the dot whose index equals the page must be lit; for example, on page 2
                // only indicator_3 matches.
                assertEquals("page " + p + " dot " + d, d == p, dotColor(intro, dots[d]) == lit);
            }
            View page = page(pager, titles[p]);
            // Both buttons are visible only on the last page (index 3) and gone on the other
            // three.
            int shown = p == 3 ? View.VISIBLE : View.GONE;
            assertEquals(shown, page.findViewById(R.id.sign_up).getVisibility());
            assertEquals(shown, page.findViewById(R.id.sign_in).getVisibility());
        }
    }

    @Test
    public void introLastPageSignUpAndSignIn() throws Exception {
        IntroActivity intro = intro(false);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.hint_container);
        pager.setCurrentItem(3, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View last = page(pager, R.string.htc_welcome_title_4);
        last.findViewById(R.id.sign_in).performClick();
        Intent signIn = shadowOf(intro).getNextStartedActivity();
        assertEquals(CredentialInputActivity.class.getName(), signIn.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check.
        assertEquals(1, signIn.getIntExtra("sing_type", -1));
        // Sign-in is checked first because it leaves the intro open, while sign-up finishes it;
        // reversing the order would make this assertion fail.
        assertFalse(intro.isFinishing());
        last.findViewById(R.id.sign_up).performClick();
        Intent signUp = shadowOf(intro).getNextStartedActivity();
        assertEquals(0, signUp.getIntExtra("sing_type", -1));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introWithProjectOnlyContinuesToMainScreen() {
        IntroActivity intro = intro(true);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.hint_container);
        pager.setCurrentItem(3, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View last = page(pager, R.string.htc_welcome_title_4);
        // With a project, the sign-up button is reused as Continue and sign-in is hidden.
        TextView continueButton = (TextView) last.findViewById(R.id.sign_up);
        assertEquals(app.getString(R.string.generic_button_continue), continueButton.getText().toString());
        assertEquals(View.GONE, last.findViewById(R.id.sign_in).getVisibility());
        continueButton.performClick();
        // Continue opens the main screen instead of the credential screen.
        assertEquals(BOINCActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notOwnerGetsMultiUserNoticeAndOkCloses() throws Exception {
        UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
        // A serial number of 10 rather than the owner's 0 makes the splash screen treat the user
        // as not the owner.
        shadowOf(um).setSerialNumberForUser(Process.myUserHandle(), 10);
        Activity notice = AppHost.next(splash());
        assertEquals("NotOwnerUserDialog", name(notice));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.htc_dialog_multi_user_mode_not_supported_message),
                shadowOf(dialog).getMessage().toString());
        // After the neutral button is clicked, the looper is idled so the click handler runs
        // before isFinishing is read.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
    }

    /** Texts of the action bar's custom view. */
    private static String actionBarText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getActionBar().getCustomView(), text);
        return text.toString();
    }

    /**
     * Depth-first walk that appends each visible, non-empty TextView as [text]; a hidden parent
     * drops its whole subtree.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) text.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void screensHaveSenseWindowColourTitleAndBack() throws Exception {
        Activity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
        // The window background must be a ColorDrawable; any other drawable type fails the cast.
        assertEquals(app.getResources().getColor(R.color.ap_background_color),
                ((ColorDrawable) terms.getWindow().getDecorView().getBackground()).getColor());
        // Only the title appears on the terms screen, with no back mark.
        assertEquals("[Terms of use]", actionBarText(terms));

        ProjectInfo info = new ProjectInfo();
        info.name = "GPUGRID";
        info.url = "http://www.gpugrid.net/";
        Intent intent = new Intent(app, ProjectDetailsActivity.class).putExtra("projectInfo", info);
        Activity details = Robolectric.buildActivity(ProjectDetailsActivity.class, intent).setup().get();
        // A details screen puts a back mark, the single angle quote, before the project name.
        assertEquals("[\u2039][GPUGRID]", actionBarText(details));
        ViewGroup bar = (ViewGroup) details.getActionBar().getCustomView();
        // The first child of the custom view acts as the back control, and clicking it finishes
        // the screen.
        bar.getChildAt(0).performClick();
        assertTrue(details.isFinishing());
    }
}
