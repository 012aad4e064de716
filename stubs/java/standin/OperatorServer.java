package standin;

import static org.zoolu.b.g.f.addresses;
import static org.zoolu.b.g.f.headers;
import static org.zoolu.b.g.f.messages;
import static org.zoolu.b.g.f.sip;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

import java.io.FileReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.a.i;

/**
 * Stand-in for the operator's servers, all on one UDP address of 127.0.0.1: the provisioning server
 * (a MESSAGE to an opcode gets 200 OK with the out, bal, si, hd, ft and ptime headers, an unknown
 * opcode 404), the registrar and outbound proxy (407 digest challenge, 403 on a wrong password, 404 for
 * an unknown user, an account's own status code), and the far end of every call (100, 180, 200 with
 * an SDP answer, each RTP datagram echoed to its sender; BYE, CANCEL and INFO answered). A test has
 * it call a registered user, hang that call up or cancel it, and send NOTIFY and SUBSCRIBE; what it
 * receives is kept for inspection. Accounts and opcodes come from stubs/operator.properties.
 */
public final class OperatorServer implements SipListener {

    public static final class Account {
        final String password;
        /** The status code its next answers get (0: none), for times answers (-1: always). */
        public volatile int code;
        public volatile int times = -1;
        /** The contact it registered, or null. */
        public volatile String contact;

        Account(String password, int code) {
            this.password = password;
            this.code = code;
        }

        synchronized int take() {
            int now = code;
            if (times > 0 && --times == 0)
                code = 0;
            return now;
        }
    }

    public final Properties settings = new Properties();
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    /** Every request received, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /** The Signal of each INFO dtmf-relay received. */
    public final List<String> dtmf = new CopyOnWriteArrayList<String>();
    public final AtomicLong echoedBytes = new AtomicLong();
    /** The last final status of the call this server made. */
    public volatile int callStatus;
    /** The last final status each method of the server's other requests got. */
    public final Map<String, Integer> answers = new ConcurrentHashMap<String, Integer>();
    public final String address;
    final int port;
    final SipStack stack;
    final SipProvider provider;
    final DigestServerAuthenticationHelper digest = sip(DigestServerAuthenticationHelper::new);
    final Map<String, DatagramSocket> echoes = new ConcurrentHashMap<String, DatagramSocket>();
    ClientTransaction call;
    Dialog callDialog;

    public OperatorServer(String accountsFile) throws Exception {
        try (Reader reader = new FileReader(accountsFile, StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                String[] value = settings.getProperty(key).split(",");
                accounts.put(key.substring(5), new Account(value[0], value.length > 1 ? Integer.parseInt(value[1]) : 0));
            }
        }
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "operator-" + System.nanoTime());
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        stack = SipFactory.getInstance().createSipStack(properties);
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
        address = "127.0.0.1:" + port;
    }

    public void stop() {
        stack.stop();
        for (DatagramSocket socket : echoes.values())
            socket.close();
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        requests.add(request);
        if (Request.ACK.equals(request.getMethod()))
            return;
        ServerTransaction transaction = event.getServerTransaction();
        try {
            if (transaction == null)
                transaction = provider.getNewServerTransaction(request);
        } catch (Exception retransmission) {
            return;
        }
        ServerTransaction st = transaction;
        sip(() -> {
            switch (request.getMethod()) {
                case Request.MESSAGE: provision(st, request); break;
                case Request.REGISTER: register(st, request); break;
                case Request.INVITE: answer(st, request); break;
                // Every other method, including ones the stub does not know, gets 200 OK, whereas
                // an RFC 3261 server answers a method it does not support with 405 or 501.
                default:
                    if (Request.BYE.equals(request.getMethod()))
                        close(callId(request));
                    if (Request.INFO.equals(request.getMethod()))
                        dtmf.add(new String(request.getRawContent(), StandardCharsets.UTF_8).split("Signal=")[1].split("\r?\n")[0].trim());
                    st.sendResponse(messages.createResponse(Response.OK, request));
            }
            return null;
        });
    }

    private void provision(ServerTransaction st, Request request) throws Exception {
        String opcode = ((SipURI) request.getRequestURI()).getUser();
        String prefix = "opcode." + opcode + ".";
        if (settings.stringPropertyNames().stream().noneMatch(key -> key.startsWith(prefix))) {
            st.sendResponse(messages.createResponse(Response.NOT_FOUND, request));
            return;
        }
        Response ok = messages.createResponse(Response.OK, request);
        for (String name : new String[]{"out", "bal", "si", "hd", "ft", "ptime"}) {
            String value = settings.getProperty(prefix + name, name.equals("out") || name.equals("si") ? address : null);
            if (value != null)
                ok.addHeader(headers.createHeader(name, value));
        }
        st.sendResponse(ok);
    }

    /**
     * The account of the request's From user when it proves its password: else the challenge or
     * refusal has been sent and null comes back.
     */
    private Account authenticated(ServerTransaction st, Request request, String user) throws Exception {
        Account account = accounts.get(user);
        if (account == null) {
            Response unknown = messages.createResponse(Response.NOT_FOUND, request);
            unknown.setReasonPhrase("Not Found");
            st.sendResponse(unknown);
        } else if (request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            Response challenge = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
            digest.generateChallenge(headers, challenge, "operator");
            st.sendResponse(challenge);
        } else if (!digest.doAuthenticatePlainTextPassword(request, account.password)) {
            st.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
        } else {
            return account;
        }
        return null;
    }

    /**
     * Answers with the account's own status code, if it has one now; false when it had none.
     */
    private boolean statusAnswered(ServerTransaction st, Request request, Account account) throws Exception {
        int code = account.take();
        // A 408 account code sends no response at all, unlike a server that answers 408, so the
        // client's transaction runs to its own timeout.
        if (code == 408)
            return true;
        if (code == 0)
            return false;
        Response refusal = messages.createResponse(code, request);
        refusal.setReasonPhrase(code == 520 ? "Contact Admin" : code == 521 ? "Reset" : "Limit Exceed");
        st.sendResponse(refusal);
        return true;
    }

    private void register(ServerTransaction st, Request request) throws Exception {
        Account account = authenticated(st, request, user(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()));
        if (account == null || statusAnswered(st, request, account))
            return;
        ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        // The stub needs an Expires header and reads only the first Contact, whereas an RFC 3261
        // registrar also takes the Contact's expires parameter or a default, and binds every
        // Contact.
        account.contact = expires.getExpires() == 0 ? null : contact.getAddress().getURI().toString();
        Response ok = messages.createResponse(Response.OK, request);
        ok.addHeader(contact);
        ok.addHeader(expires);
        st.sendResponse(ok);
    }

    private void answer(ServerTransaction st, Request request) throws Exception {
        Account account = authenticated(st, request, user(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()));
        if (account == null || statusAnswered(st, request, account))
            return;
        st.sendResponse(messages.createResponse(Response.TRYING, request));
        String tag = org.zoolu.c.o.hex();
        Response ringing = messages.createResponse(Response.RINGING, request);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(tag);
        st.sendResponse(ringing);
        // The answer falls back to format 0 even when the offer lists neither 0 nor 8; RFC 3264
        // allows an answer only formats that the offer named.
        String format = "0";
        for (String offered : new i(new String(request.getRawContent(), StandardCharsets.UTF_8)).a("audio").a.c()) {
            if (offered.equals("0") || offered.equals("8")) {
                format = offered;
                break;
            }
        }
        Response ok = messages.createResponse(Response.OK, request);
        ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(tag);
        ok.addHeader(contact());
        ok.setContent(offer(echo(callId(request)), format), headers.createContentTypeHeader("application", "sdp"));
        st.sendResponse(ok);
        callDialog = st.getDialog();
    }

    /**
     * Makes the server's call to a registered user, from the given number, offering G.711.
     */
    public synchronized void callUser(String user, String caller) {
        Request invite = request(Request.INVITE, user, caller);
        sip(() -> {
            invite.setContent(offer(echo(callId(invite)), "0 8 101"), headers.createContentTypeHeader("application", "sdp"));
            callStatus = 0;
            call = provider.getNewClientTransaction(invite);
            call.sendRequest();
            return null;
        });
    }

    /** Hangs up the last answered call, made by the server or to it. */
    public synchronized void hangUp() {
        sip(() -> {
            callDialog.sendRequest(provider.getNewClientTransaction(callDialog.createRequest(Request.BYE)));
            return null;
        });
        close(callDialog.getCallId().getCallId());
    }

    /** Cancels the server's unanswered call. */
    public synchronized void cancel() {
        sip(() -> {
            provider.getNewClientTransaction(call.createCancel()).sendRequest();
            return null;
        });
    }

    /**
     * Sends a request outside a dialog to a registered user, from the given contact, with an Event
     * header when event is not null (NOTIFY, SUBSCRIBE).
     */
    public void send(String method, String user, String from, String event) {
        Request request = request(method, user, from);
        sip(() -> {
            if (event != null)
                request.addHeader(headers.createEventHeader(event));
            if (method.equals(Request.NOTIFY))
                request.addHeader(headers.createSubscriptionStateHeader("active"));
            provider.getNewClientTransaction(request).sendRequest();
            return null;
        });
    }

    private Request request(String method, String user, String from) {
        String contact = accounts.get(user).contact;
        if (contact == null)
            throw new IllegalStateException(user + " is not registered");
        Request request = sip(() -> messages.createRequest(addresses.createURI(contact), method, provider.getNewCallId(),
                headers.createCSeqHeader(1L, method),
                headers.createFromHeader(addresses.createAddress(uri(from)), org.zoolu.c.o.hex()),
                headers.createToHeader(addresses.createAddress(uri(user)), null),
                Collections.singletonList(headers.createViaHeader("127.0.0.1", port, "udp", "z9hG4bK" + org.zoolu.c.o.hex())),
                headers.createMaxForwardsHeader(70)));
        request.addHeader(contact());
        return request;
    }

    private ContactHeader contact() {
        return headers.createContactHeader(addresses.createAddress(uri(null)));
    }

    private SipURI uri(String user) {
        return org.zoolu.b.g.f.uri(new org.zoolu.b.a.b(user, address));
    }

    private static String user(javax.sip.address.URI uri) {
        return ((SipURI) uri).getUser();
    }

    private static String callId(Request request) {
        return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String offer(int port, String formats) {
        i sdp = new i("operator", "127.0.0.1");
        Vector<String> list = new Vector<String>();
        Collections.addAll(list, formats.split(" "));
        sdp.a(new org.zoolu.a.c(new org.zoolu.a.d("audio", port, "RTP/AVP", list), null, null));
        return sdp.toString();
    }

    /**
     * Opens the RTP port of a call: each datagram goes back to the address it came from.
     */
    private int echo(String callId) throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        echoes.put(callId, socket);
        Thread thread = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            try {
                while (true) {
                    packet.setLength(4096);
                    socket.receive(packet);
                    echoedBytes.addAndGet(packet.getLength());
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    private void close(String callId) {
        DatagramSocket socket = echoes.remove(callId);
        if (socket != null)
            socket.close();
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        if (event.getClientTransaction() == null || response.getStatusCode() < 200)
            return;
        if (event.getClientTransaction() != call) {
            answers.put(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod(), response.getStatusCode());
            return;
        }
        callStatus = response.getStatusCode();
        if (callStatus < 300) {
            callDialog = event.getDialog();
            sip(() -> {
                callDialog.sendAck(callDialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                return null;
            });
        } else {
            close(callId(call.getRequest()));
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
