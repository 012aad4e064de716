package org.zoolu.b.g;

import gov.nist.javax.sip.ListeningPointImpl;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.stack.UDPMessageProcessor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.a.b;
import org.zoolu.b.f.e;
import org.zoolu.b.h.h;
import org.zoolu.c.o;

/**
 * Stand-in for the outside SIP/SDP library: the SIP provider, over a JAIN-SIP stack on one UDP
 * address. Received requests go to the listener registered for their Call-ID, else for their
 * method; responses go to the client transaction (h) that sent the request. Requests outside a
 * dialog pass through the outbound proxy when one is set.
 */
public class f implements SipListener {
    public static final HeaderFactory headers;
    public static final AddressFactory addresses;
    public static final MessageFactory messages;
    private static final AtomicInteger stacks = new AtomicInteger();

    static {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        headers = sip(factory::createHeaderFactory);
        addresses = sip(factory::createAddressFactory);
        messages = sip(factory::createMessageFactory);
    }

    public final SipStack stack;
    public final SipProvider provider;
    public final AuthenticationHelper authentication;
    final String ip;
    final int port;
    private final Map<String, g> listeners = new ConcurrentHashMap<String, g>();
    private volatile b outboundProxy;

    public f(String ip, int port) {
        this.ip = ip;
        this.port = port;
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "sip-" + stacks.incrementAndGet() + "-" + port);
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        stack = sip(() -> SipFactory.getInstance().createSipStack(properties));
        provider = sip(() -> stack.createSipProvider(stack.createListeningPoint(ip, port, "udp")));
        sip(() -> { provider.addSipListener(this); return null; });
        // JAIN-SIP's UDP thread makes its list of channels when it first runs, and a stop before
        // then fails; the provider is ready once that is done.
        sip(() -> {
            Field channels = UDPMessageProcessor.class.getDeclaredField("messageChannels");
            channels.setAccessible(true);
            while (channels.get(((ListeningPointImpl) provider.getListeningPoint("udp")).getMessageProcessor()) == null)
                Thread.sleep(1);
            return null;
        });
        authentication = ((SipStackExt) stack).getAuthenticationHelper(
                (transaction, realm) -> ((h) transaction.getApplicationData()).credentials(), headers);
    }

    /**
     * Runs a JAIN-SIP call, turning its checked exceptions into unchecked ones.
     */
    public static <T> T sip(Callable<T> work) {
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SipURI uri(b url) {
        SipURI uri = sip(() -> addresses.createSipURI(url.a(), url.host()));
        if (url.port() > 0)
            uri.setPort(url.port());
        return uri;
    }

    public static Address address(org.zoolu.b.a.a nameAddress) {
        Address address = addresses.createAddress(uri(nameAddress.b));
        if (nameAddress.a != null && !nameAddress.a.isEmpty())
            sip(() -> { address.setDisplayName(nameAddress.a); return null; });
        return address;
    }

    public static org.zoolu.b.a.a nameAddress(Address address) {
        org.zoolu.b.a.a nameAddress = new org.zoolu.b.a.a(b.parse(address.getURI().toString()));
        nameAddress.a = address.getDisplayName();
        return nameAddress;
    }

    /**
     * Registers a listener, in place of any other of that key.
     */
    public void a(c id, g listener) {
        listeners.put(id.key, listener);
    }

    /**
     * Removes the listener of that key only if it is still the given one.
     */
    public void remove(c id, g listener) {
        listeners.remove(id.key, listener);
    }

    /**
     * Halts: the stack stops and its address is freed.
     */
    public void a() {
        stack.stop();
    }

    /**
     * Sets the outbound proxy; null sends requests straight to their request URI.
     */
    public void a(b proxy) {
        outboundProxy = proxy;
    }

    /**
     * The contact URL of a user at this provider's address.
     */
    public b b(String user) {
        return new b(user, ip, port);
    }

    /**
     * A new Call-ID.
     */
    public String f() {
        return o.hex() + "@" + ip;
    }

    /**
     * A new Via branch.
     */
    public String g() {
        return "z9hG4bK" + o.hex();
    }

    /**
     * A first CSeq number for a new request.
     */
    public static long e() {
        return 1 + o.a();
    }

    public ViaHeader via() {
        return sip(() -> headers.createViaHeader(ip, port, "udp", g()));
    }

    /**
     * Adds the outbound proxy as the first route of a request outside a dialog.
     */
    public Request route(Request request) {
        b proxy = outboundProxy;
        if (proxy != null && request.getHeader(RouteHeader.NAME) == null
                && ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() == null) {
            SipURI uri = uri(proxy);
            uri.setLrParam();
            request.addHeader(headers.createRouteHeader(addresses.createAddress(uri)));
        }
        return request;
    }

    /**
     * Sends without a transaction: a request through its route, a response through the server
     * transaction of its request when there is one.
     */
    public void sendMessage(e message) {
        sip(() -> {
            if (message.message instanceof Request)
                provider.sendRequest(route((Request) message.message));
            else if (message.serverTransaction != null)
                message.serverTransaction.sendResponse((Response) message.message);
            else
                provider.sendResponse((Response) message.message);
            return null;
        });
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        e message = new e(request);
        if (!Request.ACK.equals(request.getMethod())) {
            message.serverTransaction = event.getServerTransaction();
            try {
                if (message.serverTransaction == null)
                    message.serverTransaction = provider.getNewServerTransaction(request);
            } catch (Exception retransmission) {
                return;
            }
        }
        g listener = listeners.get(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
        if (listener == null)
            listener = listeners.get(request.getMethod());
        if (listener != null)
            listener.a(this, message);
        else if (!Request.ACK.equals(request.getMethod()))
            sendMessage(org.zoolu.b.f.f.a(message, ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null
                    ? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.METHOD_NOT_ALLOWED, null, null));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction transaction = event.getClientTransaction();
        if (transaction != null && transaction.getApplicationData() instanceof h)
            ((h) transaction.getApplicationData()).received(new e(event.getResponse()));
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (!event.isServerTransaction() && event.getClientTransaction().getApplicationData() instanceof h)
            ((h) event.getClientTransaction().getApplicationData()).timedOut();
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
