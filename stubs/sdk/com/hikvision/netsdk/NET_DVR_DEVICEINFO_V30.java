// Stand-in for the Hikvision device SDK's device description, filled at login; nothing reads it.
package com.hikvision.netsdk;

/**
 * Empty here; the SDK's class holds the device's details.
 */
public class NET_DVR_DEVICEINFO_V30 {
}
