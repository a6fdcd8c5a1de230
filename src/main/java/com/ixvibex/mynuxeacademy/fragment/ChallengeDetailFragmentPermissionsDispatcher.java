/*
 * Guards takeOrSelectPicture with the camera, read-storage and write-storage permissions.
 * takeOrSelectPictureWithPermissionCheck runs it at once when all three are held, and otherwise
 * requests them under request code 0. The fragment forwards the answer to
 * onRequestPermissionsResult, which then runs the picture flow or shows one of the fragment's two
 * denial messages.
 */
package com.ixvibex.mynuxeacademy.fragment;

import permissions.dispatcher.PermissionUtils;

final class ChallengeDetailFragmentPermissionsDispatcher {
    private static final int REQUEST_TAKEORSELECTPICTURE = 0;

    private static final String[] PERMISSION_TAKEORSELECTPICTURE = new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private ChallengeDetailFragmentPermissionsDispatcher() {
    }

    static void takeOrSelectPictureWithPermissionCheck(ChallengeDetailFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TAKEORSELECTPICTURE)) {
            target.takeOrSelectPicture();
        } else target.requestPermissions(PERMISSION_TAKEORSELECTPICTURE, REQUEST_TAKEORSELECTPICTURE);
    }

    static void onRequestPermissionsResult(ChallengeDetailFragment target, int requestCode, int[] grantResults) {
        // Request codes other than REQUEST_TAKEORSELECTPICTURE fall through without action.
        switch (requestCode) {
            case REQUEST_TAKEORSELECTPICTURE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.takeOrSelectPicture();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_TAKEORSELECTPICTURE)) {
                    target.showNeverAskForCameraOrReadExternalStorage();
                } else target.showDeniedForCameraOrReadExternalStorage();
                break;
        }
    }
}
