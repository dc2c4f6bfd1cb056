package com.veldenia.decoder;

import java.io.IOException;

/**
 * Exception to be thrown when a stream is exhausted.
 */
public class CEStreamExhausted extends IOException {
}
