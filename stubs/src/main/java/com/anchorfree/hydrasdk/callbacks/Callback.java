// Stand-in for the outside Hydra VPN SDK: answer of a Hydra call, delivered on the main looper.
package com.anchorfree.hydrasdk.callbacks;

import com.anchorfree.hydrasdk.exceptions.HydraException;

public interface Callback<T> {

    void success(T result);

    void failure(HydraException e);
}
