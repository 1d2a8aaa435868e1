/*
 * Drives the attach flow through real activities under Robolectric. Each test starts from a client
 * folder with no client_state.xml and only the attachable list, with both services bound. It fills
 * the credential form, picks projects in the selection list, then checks the batch screen. rows()
 * renders a list through its adapter as text, a header as "# tag" and a project as "name|status",
 * so each screen can be compared with one string. The last test checks the status grouping of
 * ProjectListHelper directly, without any activity.
 */
package com.htc.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.ptg.attach.ProjectAttachService;
import com.htc.ptg.attach.ProjectAttachService.ProjectAttachWrapper;
import com.htc.ptg.client.IMonitor;
import com.htc.ptg.htc.Utils.ProjectInformation;
import com.htc.ptg.htc.Utils.ProjectListHelper;
import com.htc.ptg.htc.activity.CredentialInputActivity;
import com.htc.ptg.rpc.ProjectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Sign up or sign in, choose projects, attach them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachFlowTest {
    /**
     * URLs of two projects in AppHost.LIST, used to query the Monitor and the stored per-project
     * e-mail.
     */
    private static final String GPU = "http://www.gpugrid.net/";
    private static final String EINSTEIN = "http://einstein.phys.uwm.edu/";

    private IMonitor monitor;

    @Before
    public void setUp() throws Exception {
        // null writes no client_state.xml, so the client starts with no attached projects; the
        // project counts asserted later rely on this.
        AppHost.client(null);
        AppHost.write("all_projects_list.xml", AppHost.LIST);
        monitor = AppHost.bindServices();
    }

    /**
     * The form type travels under the key "sing_type" as it stands; the tests use 0 for sign-up
     * (name and password confirmation filled) and 1 for sign-in.
     */
    private Activity credentials(int signType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CredentialInputActivity.class)
                .putExtra("sing_type", signType);
        return Robolectric.buildActivity(CredentialInputActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The texts of the list's rows, each row's texts joined by "|". */
    private static String rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is made fresh by the adapter with a null convertView, so the text matches
            // what the adapter would show, whatever the list has laid out; a row that is itself a
            // TextView is taken as a header.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.append(row instanceof TextView ? "# " + ((TextView) row).getText()
                    : ((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.status)).getText());
            rows.append('\n');
        }
        return rows.toString();
    }

    private static void tapRow(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Headers are skipped; the first project row with the given name is clicked, and a
            // missing name fails the test.
            if (!(row instanceof TextView) && ((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** From the credential form to the batch screen with the given projects chosen. */
    private Activity chooseAndAttach(Activity form, String... projects) throws Exception {
        // The form must already be filled; this only presses the button and follows the screens.
        form.findViewById(R.id.sign_btn).performClick();
        Activity selection = AppHost.next(form);
        // The selection list fills in the background, so rows are tapped only after the first
        // project's name has appeared.
        AppHost.waitFor(() -> rows(selection).contains("GPUGRID"));
        for (String project : projects) tapRow(selection, project);
        selection.findViewById(R.id.continue_button).performClick();
        return AppHost.next(selection);
    }

    @Test
    public void signUpChoosesSafeProjectsByCategoryAndAttachesThem() throws Exception {
        // Writes a 4x4 PNG as logo.png in the client folder, where every image entry of LIST
        // points, so the info dialog can show a bitmap icon.
        try (FileOutputStream out = new FileOutputStream(new File(AppHost.clientDir(), "logo.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity form = credentials(0);
        type(form, R.id.name_input, "Ann");
        type(form, R.id.email_input, "ann@example.org");
        type(form, R.id.pwd_input, "secret");
        type(form, R.id.pwd_input_confirm, "secret");
        form.findViewById(R.id.sign_btn).performClick();
        Activity selection = AppHost.next(form);
        assertEquals("SelectionListActivity", selection.getClass().getSimpleName());
        AppHost.waitFor(() -> rows(selection).contains("GPUGRID"));
        // Three of the four listed projects appear, each under its general-area header; the
        // project at the loopback address is not offered.
        assertEquals("# Biology and Medicine\nGPUGRID|\nRosetta@home|\n# Physical Science\nEinstein@Home|\n", rows(selection));

        ListView list = (ListView) selection.findViewById(R.id.listview);
        // Position 0 is the header, so position 1 is the first project row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.info).performClick();
        // Waits until both the dialog is shown and its icon has loaded as a bitmap.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.icon)).getDrawable() instanceof BitmapDrawable);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPUGRID", shadowOf(info).getTitle().toString());
        assertEquals("About GPUGRID", shadowOf(info).getMessage().toString());
        info.dismiss();

        tapRow(selection, "GPUGRID");
        tapRow(selection, "Einstein@Home");
        selection.findViewById(R.id.continue_button).performClick();
        Activity batch = AppHost.next(selection);
        assertEquals("BatchProcessingActivity", batch.getClass().getSimpleName());
        // The continue button is enabled only once the batch is finished, so this wait covers both
        // attaches.
        AppHost.waitFor(() -> batch.findViewById(R.id.continue_button).isEnabled());
        assertEquals("# Complete\nEinstein@Home|Joined\nGPUGRID|Joined\n", rows(batch));
        assertEquals(2, monitor.getProjects().size());
        // The sign-up e-mail is stored for each attached project under its URL.
        assertEquals("ann@example.org", ProjectInformation.getProjectEMail(GPU));

        batch.findViewById(R.id.continue_button).performClick();
        assertEquals("BOINCActivity", AppHost.next(batch).getClass().getSimpleName());
    }

    @Test
    public void refusedSignInIsRetriedWithItsOwnCredentials() throws Exception {
        // The account already exists with another password, so the sign-in attach fails with the
        // wrong-password result and the batch shows it under Incomplete.
        monitor.createAccount(GPU, "ann@example.org", "Ann", "secret");
        Activity form = credentials(1);
        type(form, R.id.email_input, "ann@example.org");
        type(form, R.id.pwd_input, "wrong");
        Activity batch = chooseAndAttach(form, "GPUGRID");
        AppHost.waitFor(() -> batch.findViewById(R.id.continue_button).isEnabled());
        assertEquals("# Incomplete\nGPUGRID|Wrong password: tap to try again\n", rows(batch));

        tapRow(batch, "GPUGRID");
        // Tapping the failed row shows the credentials dialog fragment; idling the main looper
        // lets it appear.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Children 0 and 2 are the e-mail and password fields, in the order
        // IndividualCredentialInputFragment adds them.
        EditText email = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        EditText pwd = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(2);
        // The e-mail is prefilled from the sign-in form, while the password has to be typed again.
        assertEquals("ann@example.org", email.getText().toString());
        pwd.setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> rows(batch).contains("Joined"));
        assertEquals("# Complete\nGPUGRID|Joined\n", rows(batch));
        // The retry attaches the same project, so the Monitor still has exactly one.
        assertEquals(1, monitor.getProjects().size());
    }

    @Test
    public void inputChecksSayWhatIsWrongAndStay() throws Exception {
        Activity form = credentials(0);
        form.findViewById(R.id.sign_btn).performClick();
        assertEquals("Enter your e-mail address", ShadowToast.getTextOfLatestToast());
        type(form, R.id.email_input, "ann@example.org");
        form.findViewById(R.id.sign_btn).performClick();
        assertEquals("Enter your name", ShadowToast.getTextOfLatestToast());
        type(form, R.id.name_input, "Ann");
        type(form, R.id.pwd_input, "secret");
        type(form, R.id.pwd_input_confirm, "secreT");
        form.findViewById(R.id.sign_btn).performClick();
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        // After btn_anther_choise the form asks for the password although one was typed before, so
        // the test types it again before going on.
        form.findViewById(R.id.btn_anther_choise).performClick();
        form.findViewById(R.id.sign_btn).performClick();
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

        type(form, R.id.pwd_input, "secret");
        form.findViewById(R.id.sign_btn).performClick();
        Activity selection = AppHost.next(form);
        AppHost.waitFor(() -> rows(selection).contains("GPUGRID"));
        // With no project chosen, continue shows a toast and starts nothing.
        selection.findViewById(R.id.continue_button).performClick();
        assertEquals("Choose at least one project", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(selection).getNextStartedActivity());
    }

    @Test
    public void batchRowsAreGroupedByStatus() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectAttachService.class);
        // The service is built directly, not bound, because ProjectAttachWrapper is an inner class
        // and needs a service instance to be created.
        IBinder binder = Robolectric.buildService(ProjectAttachService.class, intent).create().get().onBind(intent);
        ProjectAttachService service = ((ProjectAttachService.LocalBinder) binder).getService();
        ArrayList<ProjectAttachWrapper> projects = new ArrayList<ProjectAttachWrapper>();
        // 3 means attached, -206 wrong password, 1 waiting, 2 ongoing and -1 a generic failure.
        int[] results = { 3, -206, 1, 2, -1 };
        for (int i = 0; i < results.length; i++) {
            ProjectInfo info = new ProjectInfo();
            info.name = "P" + i;
            ProjectAttachWrapper project = service.new ProjectAttachWrapper(info);
            project.result = results[i];
            projects.add(project);
        }
        ProjectListHelper helper = new ProjectListHelper(ProjectAttachWrapper.class, projects, ProjectListHelper.SortingType.BY_STATUS);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < helper.getSize(); i++) {
            ProjectListHelper.SortingItem item = helper.getItem(i);
            order.append(helper.getType(i) == 1 ? "#" + ProjectListHelper.getStatusTag(((ProjectListHelper.StatusItem) item).mStatus) : item.mName)
                    .append(':').append(helper.getDividerType(i)).append(' ');
        }
        // P2 (1) and P3 (2) fall under Processing, P1 (-206) and P4 (-1) under Incomplete, and P0
        // (3) under Complete; within each group the first project has divider type 1, and the
        // headers and the others have 0.
        assertEquals("#Processing:0 P2:1 P3:0 #Incomplete:0 P1:1 P4:0 #Complete:0 P0:1 ", order.toString());
    }
}
