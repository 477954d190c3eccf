package com.zebra.scannercontrol;

// Stand-in for the Zebra scanner-control SDK (device stand-in): talks to the one barcode scanner of the
// reader. With detection on, the scanner is listed as available until a communication session is
// opened and as active while one is. The static scanBarcode is the driving API: it passes a barcode
// to the delegate of the last SDKHandler made, on the calling thread, if that handler has a session
// with the scanner and is subscribed to barcode events.

import android.content.Context;

import java.util.ArrayList;

public class SDKHandler {
    private static final int SCANNER_ID = 1;
    private static SDKHandler current;

    private IDcsSdkApiDelegate delegate;
    private boolean detection;
    private int subscribedEvents;
    private boolean session;

    public SDKHandler(Context context) {
        current = this;
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        this.delegate = delegate;
    }

    // the stand-in scanner is reached over Bluetooth only, so the mode changes nothing
    public void dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
    }

    public void dcssdkEnableAvailableScannersDetection(boolean enable) {
        detection = enable;
    }

    public void dcssdkSubsribeForEvents(int eventsMask) {
        subscribedEvents |= eventsMask;
    }

    public void dcssdkGetAvailableScannersList(ArrayList<DCSScannerInfo> scanners) {
        if (detection && !session) {
            scanners.add(new DCSScannerInfo(SCANNER_ID));
        }
    }

    public void dcssdkGetActiveScannersList(ArrayList<DCSScannerInfo> scanners) {
        if (session) {
            scanners.add(new DCSScannerInfo(SCANNER_ID));
        }
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID) {
        if (scannerID != SCANNER_ID) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        session = true;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public void dcssdkTerminateCommunicationSession(int scannerID) {
        if (scannerID == SCANNER_ID) {
            session = false;
        }
    }

    // Driving API: the scanner reads a barcode. Returns whether it reached a delegate.
    public static boolean scanBarcode(byte[] barcodeData, int barcodeType) {
        SDKHandler handler = current;
        if (handler == null || handler.delegate == null || !handler.session
                || (handler.subscribedEvents & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value) == 0) {
            return false;
        }
        handler.delegate.dcssdkEventBarcode(barcodeData, barcodeType, SCANNER_ID);
        return true;
    }
}
