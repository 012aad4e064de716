/*
 * Runs one call at a time for SipEngine. dial builds an SDP offer and hands a new dialog a request
 * that carries three extra headers. Callbacks from the dialog layer broadcast numeric statuses,
 * and two of them (2008 and 2012) call startMedia. startMedia parses the remote description,
 * narrows the local SDP to the selected codec and starts one RtpPlayer with a sender thread.
 * stopMedia releases that player on hangUp and on the reason callback. localSdp is shared state:
 * buildLocalSdp rewrites it, and later steps parse it back to recover the local RTP port. Audio is
 * switched to call mode when a call starts and restored on hold, hangUp and failure.
 */
package com.selsafen.sip;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;

import com.selsafen.profile.UserProfile;
import com.selsafen.sip.codec.CodecSelector;
import com.selsafen.sip.media.AudioRouteManager;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.RtpSender;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.utils.AppUtils;
import com.selsafen.utils.NetworkUtils;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.a.i;
import org.zoolu.b.c.a;
import org.zoolu.b.c.c;
import org.zoolu.b.c.f;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.c.n;

/**
 * Drives one call dialog at a time. mediaPending makes sure the RTP player starts at most once per
 * call.
 */
public final class CallSession extends c implements org.zoolu.b.c.e {

    public CallSession(SipEngine engine, org.zoolu.b.g.f sipAgent) {
        handler = null;
        rtpPlayer = null;
        dialog = null;
        profile = null;
        this.engine = null;
        this.sipAgent = null;
        localUri = null;
        remoteUri = null;
        prefs = null;
        mediaPending = true;
        this.engine = engine;
        this.sipAgent = sipAgent;
        // The profile is read only once, here. Account changes therefore apply only when
        // SipEngine.register builds a new session.
        profile = DialerActivity.loadAccountSettings(engine.getApplicationContext());
        localUri = new org.zoolu.b.a.a((new StringBuilder())
                .append(profile.userName).append("@")
                .append(profile.host).toString());
        remoteUri = new org.zoolu.b.a.a(this.sipAgent.b(localUri.b.a()));
        // A null authUser also passes this test, because "".equals(null) is false.
        if (!"".equals(profile.authUser))
            localUri.a = profile.authUser;
        // mediaPending is true and no codec is given, so this first offer gets a free port from
        // NetworkUtils.
        buildLocalSdp(null);
    }

    private void buildLocalSdp(CodecSelector.Codec codecSelected) {
        // A fresh RTP port is picked for each new call's offer. The answer and a re-offer during
        // the call keep the port of the current local SDP, which the RTP player is given.
        int localRtpPort = mediaPending && codecSelected == null ? NetworkUtils.getFreePort()
                : new i(localSdp).a("audio").a.b();
        // Each call starts from a new base description with the current local IP, so media lines
        // from the previous localSdp are discarded.
        localSdp = (new i("-", NetworkUtils.getLocalIpAddress()))
                .toString();
        i sdp = new i(localSdp);
        Vector<Object> codecs = new Vector<Object>();
        Vector<Object> attributes = new Vector<Object>();
        // With no codec chosen, every id from CodecSelector.getCodecIds is loaded and offered.
        // With a codec chosen, only its payload type is listed.
        if (codecSelected == null) {
            for (int codec : CodecSelector.getCodecIds()) {
                CodecSelector.load(codec);
                codecs.add(String.valueOf(codec));
            }

        } else {
            codecs.add(String.valueOf(codecSelected.payloadType));
        }
        // Payload 101 is always appended, with fmtp events 0-15 and an rtpmap of telephone-event
        // at 8000 Hz. For example, a selected codec with payload type 0 gives the format list "0
        // 101".
        codecs.add(String.valueOf(101));
        attributes.add(new org.zoolu.a.a("fmtp", String.format("%d 0-15", 101)));
        attributes.add(new org.zoolu.a.a("rtpmap", String.format("%d telephone-event/%d", 101, 8000)));
        org.zoolu.a.d audio = new org.zoolu.a.d("audio", localRtpPort, "RTP/AVP", codecs);
        sdp.a(new org.zoolu.a.c(audio, null, attributes));
        // The direction attribute is added as raw text after serialization, so it ends up as the
        // last line of the description.
        localSdp = (new StringBuilder())
                .append(sdp.toString()).append("a=sendrecv\r\n").toString();
    }

    private void startMedia() {

        // The description returned by dialog.b() is treated as the remote one. Its connection
        // field and audio line supply the remote address and port below.
        i sdp = new i(dialog.b());
        // Because a codec is passed, buildLocalSdp reuses the port already in localSdp. If select
        // returns null while mediaPending is true, a new free port is picked instead.
        buildLocalSdp(CodecSelector.select(sdp));
        dialog.a(localSdp);
        i localDesc = new i(dialog.a());
        // The codec handed to the player comes from the description read back from the dialog
        // after localSdp was set, not from the one selected above.
        CodecSelector.Codec codecSelected = CodecSelector.select(localDesc);
        int localRtpPort = localDesc.a("audio").a.b();
        // the third token of the remote connection field is the remote address
        n parser = new n(sdp.d.toString());
        parser.s();
        parser.s();
        String remoteRtpAddress = parser.s();

        // remoteRtpPort stays 0 when there is no audio media line. When there are several audio
        // lines, the last one wins.
        int remoteRtpPort = 0;
        Vector media = sdp.g;
        org.zoolu.a.c mediaAttr;
        for (Enumeration e = media.elements(); e.hasMoreElements(); ) {
			mediaAttr = (org.zoolu.a.c) e.nextElement();
			remoteRtpPort = mediaAttr.a.a().equals("audio") ? mediaAttr.a.b() : remoteRtpPort;
		}
        // Only the first startMedia after dial or an incoming call creates a player. Later calls,
        // for example from reinvite, still update the dialog's SDP but keep the existing player.
        if (mediaPending) {
            mediaPending = false;
            rtpPlayer = new RtpPlayer(localRtpPort, remoteRtpAddress, remoteRtpPort, codecSelected);

            // The player's flags are reset before the sender thread starts. RtpSender receives the
            // same player for both of its arguments.
            RtpPlayer player = rtpPlayer;
            player.finished = false;
            player.readyToClose = false;
            player.pendingCount = 0;
            (new Thread(new RtpSender(player, player))).start();

        }
        return;
    }

    /**
     * Releases the recorder, and on API 16 and later the echo canceler, noise suppressor and gain
     * control too.
     * Release can therefore be called twice on the same AudioRecord.
     */
    private void stopMedia() {
        // After the first run sets rtpPlayer to null, a repeat call returns at once.
        if (rtpPlayer != null) {
            RtpPlayer player = rtpPlayer;
            player.running = false;
            player.closePending = true;

            try {
                // Any exception from this first release is swallowed, so the effect releases below
                // still run.
                player.audioRecord.release();
            } catch (Exception e) {
            }
            // The three effects are static fields of RtpPlayer.AudioEffects, so they are shared by
            // all players. They are released here but not set to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                AudioRecord recorder = player.audioRecord;
                if (RtpPlayer.AudioEffects.echoCanceler != null) {
                    RtpPlayer.AudioEffects.echoCanceler.release();
                }

                if (RtpPlayer.AudioEffects.noiseSuppressor != null) {
                    RtpPlayer.AudioEffects.noiseSuppressor.release();
                }

                if (RtpPlayer.AudioEffects.gainControl != null) {
                    RtpPlayer.AudioEffects.gainControl.release();
                }

                if (recorder != null) {
                    recorder.release();
                }
            }
            // Clearing the reference lets stopMedia act again only once a new player has been
            // created.
            rtpPlayer = null;
        }
    }

    public void hangUp() {
        // This requires a dialog from dial or an incoming call, because dialog is null before
        // either. The 2002 status is broadcast before the dialog is touched.
        engine.broadcastStatus(2002);
        dialog.e();
        stopMedia();
        AudioRouteManager.restoreAudioState();
    }

    public void reinvite() {
        i sdp;
        // Because mediaPending is false during a call, buildLocalSdp(null) keeps the current port
        // but offers every codec. startMedia then sets the narrowed local SDP on the dialog, and
        // the value from org.zoolu.a.e.a is passed to the dialog last.
        AudioRouteManager.enterCallAudioMode();
        buildLocalSdp(null);
        i localSDP = new i(localSdp);
        i remoteSDP = new i(dialog.b());
        sdp = new i(localSDP.b, remoteSDP.c, localSDP.d, remoteSDP.e);
        sdp.a(localSDP.g);
        sdp = org.zoolu.a.e.a(localSDP, remoteSDP);
        startMedia();
        dialog.a(sdp.toString());
    }

    public void sendDtmf(String s) {
        // Only the first character is sent, so s must be non-empty.
        char c = s.charAt(0);
        org.zoolu.b.d.c connection = (org.zoolu.b.d.c) dialog.c;
        e info = org.zoolu.b.f.b.a(connection, "INFO");
        info.a("application/dtmf-relay", (new StringBuilder())
                .append("Signal=").append(c).append("\r\n").append("Duration=").append(160).toString());
        connection.a(info);
    }

    public void hold() {
        engine.broadcastStatus(2007);
        dialog.d();
        AudioRouteManager.restoreAudioState();
    }

    public void dial(String destinationPhone) {
        // This is reset so that the next startMedia after this call is placed creates a new
        // player.
        mediaPending = true;
        AppUtils.prepareCall(MainActivity.appContext);
        engine.broadcastStatus(2010);
        // The target and the remote address both pair destinationPhone with profile.host. For
        // example, "1001" becomes "1001@" followed by the host.
        org.zoolu.b.a.b target = new org.zoolu.b.a.b(
                destinationPhone, profile.host, profile.port);
        org.zoolu.b.a.a remote = new org.zoolu.b.a.a((new StringBuilder())
                .append(destinationPhone).append("@").append(profile.host).toString());
        // mediaPending was just set to true, so this offer gets a new free port.
        buildLocalSdp(null);
        e invite = org.zoolu.b.f.f.a(
                sipAgent, target, remote, localUri,
                remoteUri, localSdp);
        dialog = new f(
                sipAgent, localUri, profile.userName, profile.realm,
                profile.password, this);
        // Three headers are added before the request goes to the dialog: opcode from the profile,
        // mparam from DialerActivity.accountTemplateB, and obver fixed at "0".
        m opcodeHeader = new m("opcode", profile.opCode);
        m mparamHeader = new m("mparam", DialerActivity.accountTemplateB);
        m obverHeader = new m("obver", "0");
        invite.a(opcodeHeader, false);
        invite.a(mparamHeader, false);
        invite.a(obverHeader, false);

        dialog.a(invite);
        // Call audio mode is entered after the request is handed over. It is undone by hold,
        // hangUp and the reason callback.
        AudioRouteManager.enterCallAudioMode();
    }

    @Override
    public void c(a call, e message) {
        engine.broadcastStatus(2005);
        super.c(call, message);
    }

    @Override
    public void d(a call, e message) {
        engine.broadcastStatus(2003);
        super.d(call, message);
    }

    public boolean isActive() {
        // RegistrationListener uses this check to decide whether to broadcast 1000 after a
        // successful registration.
        return dialog != null && (dialog.b(6) || dialog.b(1) || dialog.b(2));
    }

    @Override
    public void e(a call, e message) {
        engine.broadcastStatus(2004);
        // hangUp runs before the superclass handler, so listeners receive 2004 followed by 2002.
        hangUp();
        super.e(call, message);
    }

    @Override
    public void a(a call, String sdp, e message) {
        engine.broadcastStatus(2008);
        startMedia();
        super.a(call, sdp, message);
    }

    @Override
    public void a(a call, e message) {
        engine.broadcastStatus(2012);
        startMedia();
        super.a(call, message);
    }

    /**
     * Accepts the incoming call and records the caller as lastRemote; media starts later in the
     * accept callbacks, so mediaPending is reset as dial does.
     */
    @Override
    public void a(f incomingCall, org.zoolu.b.a.a caller) {
        mediaPending = true;
        engine.broadcastStatus(2011);
        // lastRemote is static, so it survives the new sessions that register() creates.
        lastRemote = caller.b.a();
        incomingCall.c();
        dialog = incomingCall;
    }

    @Override
    public void b(a call, String reason, e message) {
        stopMedia();
        engine.broadcastStatus(2007);
        AudioRouteManager.restoreAudioState();
        // The reason text is checked in order: "Reset" gives 2018, "Limit Exceed" gives 2017 and
        // "Contact Admin" gives 2016. A reason matching none of these produces only the earlier
        // 2007.
        if (reason.contains("Reset"))
            engine.broadcastStatus(2018);
        else
            if (reason.contains("Limit Exceed"))
                engine.broadcastStatus(2017);
            else
                if (reason.contains("Contact Admin"))
                    engine.broadcastStatus(2016);
        // The superclass handler runs last, after media has stopped and audio has been restored.
        super.b(call, reason, message);
    }

    @Override
    public void b(a call, e message) {
        engine.broadcastStatus(2009);
        super.b(call, message);
    }

    Handler handler;
    RtpPlayer rtpPlayer;
    static String speakerTag = "Speaker";
    public static String lastRemote = "";
    protected f dialog;
    UserProfile profile;
    SipEngine engine;
    org.zoolu.b.g.f sipAgent;
    org.zoolu.b.a.a localUri;
    org.zoolu.b.a.a remoteUri;
    SharedPreferences prefs;
    private boolean mediaPending;
    String localSdp;


}
