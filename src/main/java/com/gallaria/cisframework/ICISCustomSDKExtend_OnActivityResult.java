/*
 * An optional hook for activity results, without the Activity argument.
 */
package com.gallaria.cisframework;

import android.content.Intent;

public interface ICISCustomSDKExtend_OnActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
