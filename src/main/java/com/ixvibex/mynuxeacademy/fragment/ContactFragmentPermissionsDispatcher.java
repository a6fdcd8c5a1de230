/*
 * Guards the trainer call behind the CALL_PHONE permission. callWithPermissionCheck calls
 * ContactFragment.call when the permission is held and requests it otherwise, and
 * onRequestPermissionsResult later handles the answer for that request code.
 */
package com.ixvibex.mynuxeacademy.fragment;

import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ConstantConditions")
final class ContactFragmentPermissionsDispatcher {
  private static final int REQUEST_CALL = 1;

  private static final String[] PERMISSION_CALL = new String[] {"android.permission.CALL_PHONE"};

  private ContactFragmentPermissionsDispatcher() {
  }

  static void callWithPermissionCheck(ContactFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALL)) {
      target.call();
    } else {
      // The answer comes back through the fragment's onRequestPermissionsResult, which forwards it
      // here under REQUEST_CALL.
      target.requestPermissions(PERMISSION_CALL, REQUEST_CALL);
    }
  }

  static void onRequestPermissionsResult(ContactFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALL:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.call();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_CALL))
          target.showNeverAskForCall();
        break;
      default:
        break;
    }
  }
}
