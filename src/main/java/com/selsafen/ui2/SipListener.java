package com.selsafen.ui2;

import org.zoolu.b.f.e;

/**
 * What the provisioning server did with the opcode request: answered with the settings, refused
 * it, or timed out.
 */
public interface SipListener {
	public void onEvent(e resp);
	public void onRefused();
	public void onTimeout();

}
