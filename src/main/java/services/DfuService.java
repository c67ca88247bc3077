/*
 * Gives the DFU library's base service the activity that its progress notification opens.
 */
package services;

import activity.ConnectActivity;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    public Class<? extends Activity> getNotificationTarget() {
        return ConnectActivity.class;
    }
}
