/*
 * Guards VoucherFragment.call behind the CALL_PHONE runtime permission: it calls directly when the
 * permission is held and requests it otherwise. On the request result it calls on a grant, or
 * shows the settings snackbar when a denial comes with no rationale to show.
 */
package com.ixvibex.mynuxeacademy.fragment;

import permissions.dispatcher.PermissionUtils;

final class VoucherFragmentPermissionsDispatcher {

    /**
     * Request code for the system dialog; onRequestPermissionsResult ignores any other code.
     */
    private static final int REQUEST_CALL = 2;

    private static final String[] PERMISSION_CALL = new String[]{
            "android.permission.CALL_PHONE"};


    private VoucherFragmentPermissionsDispatcher() {
    }

    static void callWithPermissionCheck(VoucherFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALL)) {
            target.call();
        } else {
            target.requestPermissions(PERMISSION_CALL, REQUEST_CALL);
        }
    }

    static void onRequestPermissionsResult(VoucherFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALL:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.call();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity()
                        , PERMISSION_CALL)) {
                    target.showNeverAskForCall();
                }
                break;
            default:
                break;
        }
    }
}
