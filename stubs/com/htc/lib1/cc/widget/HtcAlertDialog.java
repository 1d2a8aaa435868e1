// Stand-in for the HTC Sense SDK (not served by any registry): an alert dialog with a title,
// message or list, and up to three buttons.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class HtcAlertDialog extends AlertDialog {

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private boolean mTitleCenter;
        private boolean mCancelable = true;
        private View mView;
        private ListAdapter mAdapter;
        private DialogInterface.OnClickListener mAdapterListener;
        private final CharSequence[] mButtonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setTitleCenterEnabled(boolean enabled) {
            mTitleCenter = enabled;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mAdapterListener = listener;
            return this;
        }

        private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            mButtonText[index] = text;
            mButtonListener[index] = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(0, mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(1, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(2, text, listener);
        }

        public HtcAlertDialog create() {
            final HtcAlertDialog dialog = new HtcAlertDialog(mContext);
            if (mTitleCenter && mTitle != null) {
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTextSize(20);
                title.setGravity(Gravity.CENTER);
                title.setPadding(24, 24, 24, 24);
                dialog.setCustomTitle(title);
            } else {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mAdapter != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mAdapter);
                list.setOnItemClickListener((parent, view, position, id) -> {
                    mAdapterListener.onClick(dialog, position);
                    dialog.dismiss();
                });
                dialog.setView(list);
            } else if (mView != null) {
                dialog.setView(mView);
            }
            int[] which = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };
            for (int i = 0; i < 3; i++) {
                if (mButtonText[i] != null) {
                    dialog.setButton(which[i], mButtonText[i], mButtonListener[i]);
                }
            }
            dialog.setCancelable(mCancelable);
            return dialog;
        }

        public HtcAlertDialog show() {
            HtcAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
