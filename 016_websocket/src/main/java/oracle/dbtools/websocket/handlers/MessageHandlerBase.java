package oracle.dbtools.websocket.handlers;

import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Handles one whole message of type T per call; subclasses also get error and close callbacks so
 * each handler can respond or clean up for its own session.
 */
public abstract class MessageHandlerBase<T> implements MessageHandler.Whole<T>  {
    /**
     * Session used to contact client.
     */
    protected final Session session;

    /**
     * Constructor
     * @param session
     */
    public MessageHandlerBase(Session session) {
        super();
        
        // Kept final so every reply from this handler goes to the session it was built for.
        this.session = session;
    }

    /**
     * Construct response on to client connection error.
     * 
     * @param error
     */
    public abstract void onError(Throwable error);

    /**
     * Cleanup required on connection close.
     * 
     * @param reason
     */
    public abstract void onClose(CloseReason reason);
}
