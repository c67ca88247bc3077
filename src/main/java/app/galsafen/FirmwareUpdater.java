/*
 * Starts a DFU firmware update of the device currently chosen in the app's device manager, and
 * decides from a device's version string whether an update file is needed. A single instance is
 * kept in a static field. Its context, also static, is used to start the DFU service, register the
 * progress listener and create the notification channel.
 */
package app.galsafen;

import RenvoRia.Galsafen;

import android.content.Context;
import android.os.Build;

import il.co.wearabledevices.Galsafen.GalsafenInspire;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import services.DfuService;

public class FirmwareUpdater {

    public static Context appContext;

    public static FirmwareUpdater instance;

    public FirmwareUpdater(Context context){
        appContext = context;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * the context they pass.
     */
    public static FirmwareUpdater getInstance(Context context){
        if (instance == null) {
            instance = new FirmwareUpdater(context);
        }

        return instance;
    }

    // Returns 2 if newVer is newer, 1 if curr is newer, 0 if they are equal
    public final int compareVersions(String curr, String newVer){

        // Versions are compared part by part over the shorter length, then by the first extra part
        // alone: "5.1" against "5.1.2" gives 2, and "5.1" against "5.1.0" gives 0.
        int currLen = curr.split("\\.").length;
        int newLen = newVer.split("\\.").length;
        int iendFor=Math.min(currLen,newLen);
        for(int i=0;i<iendFor;i++){
            if(Float.parseFloat(newVer.split("\\.")[i])>Float.parseFloat(curr.split("\\.")[i])){
                return 2;
            }
            else if(Float.parseFloat(newVer.split("\\.")[i])<Float.parseFloat(curr.split("\\.")[i])){
                return 1;
            }
        }
        if(currLen>newLen && Integer.parseInt(curr.split("\\.")[newLen])>0 ){
            return 1;
        }
        if(currLen<newLen && Integer.parseInt(newVer.split("\\.")[currLen])>0 ){
            return 2;
        }
        return 0;
    }

    public void startUpdate(int resourceId, DfuProgressListener listener) {

        final Galsafen device = GalsafenInspire.instance.deviceManager.getCurrentGalsafen();

        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getBluetoothDevice().getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(true);
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(resourceId);
        starter.start(appContext, DfuService.class);

        DfuServiceListenerHelper.registerProgressListener(appContext, listener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(appContext);
    }

    public String getFirmwareFile(String currentVer){
        String fwVersion = "5.1.1.3";
        if(compareVersions(fwVersion,currentVer)==1){
            if(compareVersions(fwVersion,currentVer)<2) {
                return "fw_full";
            }
            else
            return "fw_app";
        }
        return null;
    }

}
