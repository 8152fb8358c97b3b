/*
 * Turns any outgoing WebSocket object into JSON text through one Gson instance shared by every
 * encoder, while init and destroy only log.
 */
package pt.unl.di.novasys.babel.webservices.websocket.utils;

import com.google.gson.Gson;

import jakarta.websocket.EncodeException;
import jakarta.websocket.Encoder;
import jakarta.websocket.EndpointConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONMessageEncoder implements Encoder.Text<Object> {

    private static final Logger logger = LogManager.getLogger(JSONMessageEncoder.class);

    private static Gson gson= new Gson();

    @Override
    public String encode(Object message) throws EncodeException {
        // Gson serialises the object's fields reflectively, so a null message becomes the text
        // null.
        return gson.toJson(message);
    }

    @Override
    public void init(EndpointConfig endpointConfig) {
        logger.debug("Initializing encoder {} ..", this.getClass().getSimpleName());
    }

    @Override
    public void destroy() {
        logger.debug("Destroying encoder {}..", this.getClass().getSimpleName());
    }
}
