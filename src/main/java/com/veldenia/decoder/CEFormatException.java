package com.veldenia.decoder;

import java.io.IOException;

/**
 *
 * Exception to be thrown when there is a problem with the format of input data.
 */
public class CEFormatException extends IOException {
    /**
     * The message describes which part of the input was malformed.
     */
    public CEFormatException(String message) {
        super(message);
    }
}
