// Stand-in for the outside Hydra VPN SDK: end of a Hydra call without a value, delivered on the main looper.
package com.anchorfree.hydrasdk.callbacks;

import com.anchorfree.hydrasdk.exceptions.HydraException;

public interface CompletableCallback {

    void complete();

    void error(HydraException e);
}
