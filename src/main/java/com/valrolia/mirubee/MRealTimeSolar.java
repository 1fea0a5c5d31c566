/*
 * Same shape as MRealTime: a Device and a Channel held in two public fields set by the
 * constructor.
 */
package com.valrolia.mirubee;

import com.valrolia.model.Channel;
import com.valrolia.model.Device;

public class MRealTimeSolar {

	public Channel channel;
	public Device device;
	
	public MRealTimeSolar(Device device, Channel channel) {
		this.channel = channel;
		this.device = device;
	}
}
