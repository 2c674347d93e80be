/*
 * Serves WebSocket connections at the registered endpoint by handing all message handling to a
 * handler from MessageHandlerFactory. onOpen creates and registers that handler, and error and
 * close events are forwarded to it.
 */
package oracle.dbtools.websocket;

import jakarta.inject.Inject;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.websocket.handlers.MessageHandlerBase;
import oracle.dbtools.websocket.handlers.MessageHandlerFactory;

@Provides(WebSocketHandler.class)
public class WebSocketHandler extends Endpoint {

    private MessageHandlerBase mHandler;
    private final MessageHandlerFactory handlerFactory;

    @Inject
    WebSocketHandler(MessageHandlerFactory handlerFactory) {
        this.handlerFactory = handlerFactory;
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        // The factory receives the endpoint config, which carries any Authenticated payload set
        // during the handshake.
        this.mHandler = this.handlerFactory.getHandler(session, config);
        session.addMessageHandler(this.mHandler);
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        // mHandler is null if onOpen has not assigned it, for example when the factory threw, and
        // the event is then ignored.
        if (this.mHandler != null) {
            this.mHandler.onError(throwable);
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        if (this.mHandler != null) {
            this.mHandler.onClose(closeReason);
        }
    }

}
