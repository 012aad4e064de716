/*
 * Answers every incoming NOTIFY with 200 OK and takes the contact from the request. If msg.O() is
 * "presence", the contact is marked online in phone_book and appended to a shared list. If it is
 * "offline" and the contact is already listed, the contact is marked offline.
 */
package com.selsafen.sip;

import java.util.ArrayList;

import org.zoolu.b.f.e;
import org.zoolu.b.g.f;
import org.zoolu.b.g.g;

public final class PresenceListener implements g {
    /**
     * This list is static and shared with RegistrationListener.shutdown, which sends each entry an
     * offline NOTIFY. Entries are added without a duplicate check.
     */
    public static ArrayList onlineContacts = new ArrayList<String>();
    public String contact;

    public PresenceListener() {
        contact = null;
    }

    @Override
    public void a(f provider, e msg) {
        provider.sendMessage(org.zoolu.b.f.f.a(msg, 200, "OK", msg.r().a()));
        contact = msg.q().a().b.a();
        if (msg.O() != null) {
            if (msg.O().a().toString().equals("presence")) {
                SipEngine.getInstance().broadcastStatus(2014);
                if (SipEngine.getInstance() != null) {
                    SipEngine.getInstance().updatePhoneStatus(contact, "online");
                }
                onlineContacts.add(contact);
            } else if (msg.O().a().toString().equals("offline") && onlineContacts.contains(contact)) {
                SipEngine.getInstance().updatePhoneStatus(contact, "offline");
            }
        }

    }


}
