package com.selsafen.ui2;

import org.zoolu.b.f.e;

/**
 * Callback for SIP events and connection state changes.
 */
public interface SipListener {
	public void onEvent(e resp);
	public void onConnect();
	public void onDisconnect();

}
