package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * A failure that ends a collector run. It carries a message key and the default text filled
 * in with its args, and becomes the messages that executeV2() hands the host.
 */
public class CollectorException extends Exception {

    private final String messageKey;
    private final String text;

    public CollectorException(String messageKey, String defaultText, Object[] args) {
        this(messageKey, MessageFormat.format(defaultText, args));
    }

    private CollectorException(String messageKey, String text) {
        super(messageKey + ": " + text);
        this.messageKey = messageKey;
        this.text = text;
    }

    //-- One message named by the key, whose row holds the filled-in text
    public Message[] getErrorMessages(CollectorV2 collector) {
        Message message = new Message(messageKey);
        message.getDataVector().addElement(new Object[] { text });
        return new Message[] { message };
    }

    //-- The same for an unexpected exception, named by its class
    public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
        return new CollectorException(e.getClass().getName(), String.valueOf(e.getMessage())).getErrorMessages(collector);
    }
}
