/*
 * Plain holder of a camera's display name, uid and password, read by buildCameras.
 */
package com.ralmevex.me.define;

public class CameraDeviceDTO {

	public String display;
	public String uid;
	public String password;

}
