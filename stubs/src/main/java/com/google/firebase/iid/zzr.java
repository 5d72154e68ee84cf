// Stand-in for the Firebase instance-id class zzr: answers the static access$2200(zzr, Bundle)
// that zzu.java calls. It hands the Bundle back as it is.
package com.google.firebase.iid;

import android.os.Bundle;

final class zzr {

    static Object access$2200(zzr owner, Bundle bundle) {
        return bundle;
    }
}
