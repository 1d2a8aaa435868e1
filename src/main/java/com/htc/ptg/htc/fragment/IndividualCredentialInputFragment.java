/*
 * Builds its dialog in code: a vertical form of three text fields (e-mail, name, password, in that
 * order) under the project's name as the title. The host activity must implement the listener: it
 * supplies the prefill through getDefaultInput and receives the result through onFinish. Sign in
 * passes login true and sign up passes false, each with the text in the fields at the moment of
 * the tap.
 */
package com.htc.ptg.htc.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.ptg.R;
import com.htc.ptg.attach.ProjectAttachService.ProjectAttachWrapper;

import java.util.ArrayList;

/**
 * Asks for the credentials of one project whose attach failed, prefilled with the last e-mail and
 * name; sign in and sign up hand them to the listener.
 */
public class IndividualCredentialInputFragment extends DialogFragment {
    /**
     * Set only by newInstance; the dialog title and both callbacks read it.
     */
    private ProjectAttachWrapper project;

    /**
     * Implemented by the hosting activity. getDefaultInput gives the e-mail first and the name
     * second.
     */
    public interface IndividualCredentialInputFragmentListener {
        void onFinish(ProjectAttachWrapper project, Boolean login, String email, String name, String pwd);

        ArrayList<String> getDefaultInput();
    }

    public static IndividualCredentialInputFragment newInstance(ProjectAttachWrapper project) {
        IndividualCredentialInputFragment fragment = new IndividualCredentialInputFragment();
        fragment.project = project;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A host activity that does not implement the listener makes this cast throw
        // ClassCastException.
        final IndividualCredentialInputFragmentListener listener = (IndividualCredentialInputFragmentListener) getActivity();
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: at density 2.0 this gives 32 px of padding on the left and
        // right.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, 0, pad, 0);
        // The order of these calls fixes the child order (0 e-mail, 1 name, 2 password), and the
        // tests reach the fields by these indices.
        final EditText email = addField(form, R.string.htc_input_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText name = addField(form, R.string.htc_input_name, InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText pwd = addField(form, R.string.htc_input_password, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ArrayList<String> defaults = listener.getDefaultInput();
        // With fewer than two defaults every field stays empty, and entries past the second are
        // ignored; the password is never prefilled.
        if (defaults.size() >= 2) {
            email.setText(defaults.get(0));
            name.setText(defaults.get(1));
        }
        return new HtcAlertDialog.Builder(getActivity())
                .setTitle(project.name)
                .setView(form)
                .setPositiveButton(R.string.htc_generic_sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read at click time, so onFinish receives what the user
                        // typed, not the prefill.
                        listener.onFinish(project, true, email.getText().toString(), name.getText().toString(), pwd.getText().toString());
                    }
                })
                .setNeutralButton(getString(R.string.htc_generic_sign_up), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFinish(project, false, email.getText().toString(), name.getText().toString(), pwd.getText().toString());
                    }
                })
                .create();
    }

    private EditText addField(LinearLayout form, int hint, int variation) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        // The variation alone names no input class, so it is combined with TYPE_CLASS_TEXT.
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        form.addView(field);
        return field;
    }
}
