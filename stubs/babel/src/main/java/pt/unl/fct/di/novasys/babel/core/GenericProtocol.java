/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;
import pt.unl.fct.di.novasys.babel.handlers.ChannelEventHandler;
import pt.unl.fct.di.novasys.babel.handlers.MessageHandler;
import pt.unl.fct.di.novasys.babel.handlers.NotificationHandler;
import pt.unl.fct.di.novasys.babel.handlers.ReplyHandler;
import pt.unl.fct.di.novasys.babel.handlers.RequestHandler;
import pt.unl.fct.di.novasys.babel.handlers.TimerHandler;
import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A protocol: handlers run one at a time, in arrival order, on the protocol's own thread, once its
 * runtime has started it. Requests and replies go to a protocol by id, notifications to every
 * subscriber of their id, timers to their owner.
 */
public abstract class GenericProtocol {

    private static final Logger logger = LogManager.getLogger(GenericProtocol.class);
    private static final ScheduledExecutorService timers = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "babel-timers");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicLong timerIds = new AtomicLong();

    private final String protoName;
    private final short protoId;
    private Babel babel;

    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private Thread thread;

    private final Map<Short, RequestHandler<? extends ProtoRequest>> requestHandlers = new HashMap<>();
    private final Map<Short, ReplyHandler<? extends ProtoReply>> replyHandlers = new HashMap<>();
    private final Map<Short, NotificationHandler<? extends ProtoNotification>> notificationHandlers = new HashMap<>();
    private final Map<Short, TimerHandler<? extends ProtoTimer>> timerHandlers = new HashMap<>();
    private final Map<Integer, Map<Short, MessageHandler<? extends ProtoMessage>>> messageHandlers = new HashMap<>();
    private final Map<Integer, Map<Short, ChannelEventHandler<? extends ChannelEvent>>> eventHandlers = new HashMap<>();
    private final Map<Integer, TCPChannel> channels = new HashMap<>();
    private TCPChannel defaultChannel;
    private final List<ScheduledFuture<?>> periodic = new ArrayList<>();

    public GenericProtocol(String protoName, short protoId) {
        this.protoName = protoName;
        this.protoId = protoId;
    }

    public abstract void init(Properties props) throws HandlerRegistrationException, IOException;

    public String getProtoName() {
        return protoName;
    }

    public short getProtoId() {
        return protoId;
    }

    /* ------------------------------ Runtime ------------------------------ */

    void setBabel(Babel babel) {
        this.babel = babel;
    }

    synchronized void start() {
        thread = new Thread(() -> {
            try {
                while (true) {
                    Runnable r = events.take();
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        logger.error("{}: handler failed", protoName, e);
                    }
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, protoName);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        if (thread != null)
            thread.interrupt();
        periodic.forEach(f -> f.cancel(false));
        channels.values().forEach(TCPChannel::close);
    }

    private void enqueue(Runnable r) {
        events.add(r);
    }

    @SuppressWarnings("unchecked")
    <V extends ProtoRequest> void deliverRequest(V request, short source) {
        enqueue(() -> {
            RequestHandler<V> h = (RequestHandler<V>) requestHandlers.get(request.getId());
            if (h == null)
                logger.debug("{}: no handler for request {}, dropped", protoName, request.getId());
            else
                h.handle(request, source);
        });
    }

    @SuppressWarnings("unchecked")
    <V extends ProtoReply> void deliverReply(V reply, short source) {
        enqueue(() -> {
            ReplyHandler<V> h = (ReplyHandler<V>) replyHandlers.get(reply.getId());
            if (h == null)
                logger.warn("{}: no handler for reply {}, dropped", protoName, reply.getId());
            else
                h.handle(reply, source);
        });
    }

    @SuppressWarnings("unchecked")
    <V extends ProtoNotification> void deliverNotification(V notification, short source) {
        enqueue(() -> {
            NotificationHandler<V> h = (NotificationHandler<V>) notificationHandlers.get(notification.getId());
            if (h != null)
                h.handle(notification, source);
        });
    }

    /** Called by a channel for each message received, with the sender's listening address. */
    @SuppressWarnings("unchecked")
    public <V extends ProtoMessage> void deliverMessage(int channelId, V msg, Host from, short sourceProto) {
        enqueue(() -> {
            MessageHandler<V> h = (MessageHandler<V>) messageHandlers.getOrDefault(channelId, Map.of()).get(msg.getId());
            if (h == null)
                logger.warn("{}: no handler for message {}, dropped", protoName, msg.getId());
            else
                h.receive(msg, from, sourceProto, channelId);
        });
    }

    /** Called by a channel for each connection event. */
    @SuppressWarnings("unchecked")
    public <V extends ChannelEvent> void deliverEvent(int channelId, V event) {
        enqueue(() -> {
            ChannelEventHandler<V> h = (ChannelEventHandler<V>) eventHandlers.getOrDefault(channelId, Map.of()).get(event.getId());
            if (h != null)
                h.handleEvent(event, channelId);
        });
    }

    /* ------------------------------ Registration ------------------------------ */

    protected <V extends ProtoRequest> void registerRequestHandler(short requestId, RequestHandler<V> handler)
            throws HandlerRegistrationException {
        register(requestHandlers, requestId, handler, "request");
    }

    protected <V extends ProtoReply> void registerReplyHandler(short replyId, ReplyHandler<V> handler)
            throws HandlerRegistrationException {
        register(replyHandlers, replyId, handler, "reply");
    }

    protected <V extends ProtoNotification> void subscribeNotification(short notificationId, NotificationHandler<V> handler)
            throws HandlerRegistrationException {
        register(notificationHandlers, notificationId, handler, "notification");
    }

    protected <V extends ProtoTimer> void registerTimerHandler(short timerId, TimerHandler<V> handler)
            throws HandlerRegistrationException {
        register(timerHandlers, timerId, handler, "timer");
    }

    protected <V extends ProtoMessage> void registerMessageHandler(int channelId, short msgId, MessageHandler<V> handler)
            throws HandlerRegistrationException {
        register(messageHandlers.computeIfAbsent(channelId, c -> new HashMap<>()), msgId, handler, "message");
    }

    protected <V extends ChannelEvent> void registerChannelEventHandler(int channelId, short eventId, ChannelEventHandler<V> handler)
            throws HandlerRegistrationException {
        register(eventHandlers.computeIfAbsent(channelId, c -> new HashMap<>()), eventId, handler, "channel event");
    }

    protected <V extends ProtoMessage> void registerMessageSerializer(int channelId, short msgId, ISerializer<V> serializer) {
        channels.get(channelId).registerSerializer(msgId, serializer);
    }

    private <H> void register(Map<Short, H> handlers, short id, H handler, String kind) throws HandlerRegistrationException {
        if (handlers.putIfAbsent(id, handler) != null)
            throw new HandlerRegistrationException(protoName + ": " + kind + " handler " + id + " already registered");
    }

    /* ------------------------------ Channels ------------------------------ */

    /** Creates a channel ("TCPChannel", with properties address and port) that this protocol uses from then on. */
    protected int createChannel(String channelName, Properties props) throws IOException {
        // Any channel name other than "TCPChannel" fails here with an IOException. Babel itself
        // looks the name up among the channel initializers registered with it, so other kinds of
        // channel can be added there.
        if (!"TCPChannel".equals(channelName))
            throw new IOException("Unknown channel " + channelName);
        TCPChannel channel = new TCPChannel(this, props);
        channels.put(channel.getId(), channel);
        defaultChannel = channel;
        return channel.getId();
    }

    protected void sendMessage(ProtoMessage msg, Host destination) {
        defaultChannel.sendMessage(msg, destination, protoId);
    }

    protected void openConnection(Host peer) {
        defaultChannel.openConnection(peer);
    }

    protected void closeConnection(Host peer) {
        defaultChannel.closeConnection(peer);
    }

    /* ------------------------------ Inter-protocol ------------------------------ */

    protected void sendRequest(ProtoRequest request, short destination) {
        GenericProtocol dest = babel.getProtocol(destination);
        if (dest == null)
            logger.warn("{}: no protocol {} for request {}, dropped", protoName, destination, request.getId());
        else
            dest.deliverRequest(request, protoId);
    }

    protected void sendReply(ProtoReply reply, short destination) {
        GenericProtocol dest = babel.getProtocol(destination);
        if (dest == null)
            logger.warn("{}: no protocol {} for reply {}, dropped", protoName, destination, reply.getId());
        else
            dest.deliverReply(reply, protoId);
    }

    protected void triggerNotification(ProtoNotification notification) {
        for (GenericProtocol p : babel.getProtocols())
            p.deliverNotification(notification, protoId);
    }

    /* ------------------------------ Timers ------------------------------ */

    @SuppressWarnings("unchecked")
    protected synchronized long setupPeriodicTimer(ProtoTimer timer, long firstNotification, long period) {
        long id = timerIds.incrementAndGet();
        periodic.add(timers.scheduleAtFixedRate(() -> enqueue(() -> {
            TimerHandler<ProtoTimer> h = (TimerHandler<ProtoTimer>) timerHandlers.get(timer.getId());
            if (h == null)
                logger.warn("{}: no handler for timer {}", protoName, timer.getId());
            else
                h.uponTimer(timer.clone(), id);
        }), firstNotification, period, TimeUnit.MILLISECONDS));
        return id;
    }
}
