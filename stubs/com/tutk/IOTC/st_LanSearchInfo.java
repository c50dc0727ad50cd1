// Stand-in for the P2P/camera SDK's LAN search result, for running the app here; not the real SDK.
package com.tutk.IOTC;

/**
 * One device found by Camera.SearchLAN(); the fields (UID, IP, port) are those of
 * St_LanSearchResp.
 */
public class st_LanSearchInfo extends St_LanSearchResp {
}
