/*
 * Adapts a completed Bundle task so its result is passed to the owning zzr once the task finishes.
 */
package com.google.firebase.iid;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

final class zzu implements Continuation<Bundle, Object> {
    private final zzr zzbn;

    zzu(zzr owner) {
        this.zzbn = owner;
    }

    @Override
    public final Object then(@NonNull Task<Bundle> task) throws Exception {
        // getResult with IOException.class rethrows an IOException failure as is; other task
        // failures surface as unchecked exceptions.
        return zzr.access$2200(this.zzbn, (Bundle) task.getResult(IOException.class));
    }
}
