/*
 * Shows a single text line with the client's computing state. It binds to the Monitor on creation
 * and refreshes when the binding arrives and on each resume. While resumed it also refreshes on
 * every status broadcast the Monitor sends. update reads the status over the binder and sets the
 * matching string.
 */
package com.htc.ptg;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.ptg.client.IMonitor;
import com.htc.ptg.client.Monitor;

/**
 * One line saying whether the client computes, idles or is suspended, refreshed on each client
 * status change.
 */
public class StatusFragment extends Fragment {
    private TextView mStatus;
    /**
     * Null until the binding completes and after a disconnect; update does nothing then.
     */
    private IMonitor mMonitor;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMonitor = IMonitor.Stub.asInterface(service);
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mMonitor = null;
        }
    };

    private final BroadcastReceiver mClientStatusChangeRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().bindService(new Intent(getActivity(), Monitor.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mStatus = new TextView(getActivity());
        // Converts 12 dp to pixels; at density 2.0 the padding is 24 px on each side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        mStatus.setPadding(pad, pad, pad, pad);
        mStatus.setTextColor(getResources().getColor(R.color.light_primaryfont_color));
        return mStatus;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver lives only between onResume and onPause, so the update call here catches
        // any change broadcast while paused.
        getActivity().registerReceiver(mClientStatusChangeRec, new IntentFilter("com.htc.ptg.clientstatuschange"));
        update();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mClientStatusChangeRec);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        getActivity().unbindService(mConnection);
        super.onDestroy();
    }

    private void update() {
        // The binding can arrive before the view exists or the view before the binding; the later
        // of onServiceConnected and onResume fills the line.
        if (mMonitor == null || mStatus == null) return;
        try {
            switch (mMonitor.getComputingStatus()) {
                case 3:
                    mStatus.setText(R.string.status_computing);
                    break;
                case 2:
                    mStatus.setText(R.string.status_idle);
                    break;
                // Anything other than 3 or 2, including 0 and any unexpected code, shows the
                // suspended text.
                default:
                    mStatus.setText(R.string.status_suspended);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
