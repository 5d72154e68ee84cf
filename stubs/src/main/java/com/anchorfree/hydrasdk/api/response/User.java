// Stand-in for the outside Hydra VPN SDK: the signed-in user handed to the login callback (no data).
package com.anchorfree.hydrasdk.api.response;

public class User {
}
