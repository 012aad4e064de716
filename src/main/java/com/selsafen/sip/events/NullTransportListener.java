/*
 * Implements the listener interface i with four empty callbacks, so any source or message events
 * passed to it are ignored.
 */
package com.selsafen.sip.events;

import org.zoolu.b.f.e;
import org.zoolu.b.h.h;
import org.zoolu.b.h.i;

public final class NullTransportListener implements i {
   @Override
   public final void a(h source) {
   }

   @Override
   public final void b(h source, e message) {
   }

   @Override
   public final void c(h source, e message) {
   }

   @Override
   public final void a(h source, e message) {
   }
}
