/*
 * Template base for decoders that read an input stream in chunks and write decoded bytes to an
 * output stream. decodeStream wraps the input in a PushbackInputStream and calls onStart. It then
 * loops: getChunkLength gives each chunk's length, readChunk is called with getChunkSize() pieces
 * plus a final remainder, and onChunkEnd follows each chunk. The loop ends normally only when a
 * hook throws CEStreamExhausted, after which onFinish runs. Any other IOException propagates and
 * skips onFinish. decodeString runs the same path over a string's bytes.
 */
package com.veldenia.decoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Template pattern to make writing stream-based codecs easier
 */
public abstract class StreamCodec {
 
    /**
     * Reads up to count bytes one at a time into output, starting at offset. It returns count when
     * full, the number read when input ends partway, and -1 when input ends before any byte.
     * Example: count 4 with 2 bytes left returns 2.
     */
    protected int readBytes(InputStream input, byte[] output, int offset, int count) throws IOException {
        int _rc = -1;
        int _r;
        for(int _i = 0; _i < count; _i++) {
            _r = input.read();
            if(_r == -1) {
                if(_i != 0) {
                    _rc = _i;
                }
                return _rc;
            } else {
                output[_i + offset] = (byte) _r;
            }
        }
        return count;
    }
    
    /**
     * Decodes an entire stream, using onStart(), readChunk() and onFinish()
     * as callbacks.
     * 
     * @param input The stream to decode.
     * @param output The stream the decoded bytes are written to.
     */
    public void decodeStream(InputStream input, OutputStream output) throws IOException {
        // wrap the stream and kick things off
        PushbackInputStream _present = new PushbackInputStream(input);
        onStart(_present, output);
        
        try {
            int _totalIn = 0;
            // repeat forever until we are done
            while (true) {
                int _chunkLength = getChunkLength(_present, output);
                
                int _chunkIn = 0;
                // With chunk size 4 and chunk length 10, the loop reads at _chunkIn 0 and 4, then
                // stops at 8 because 8+4 > 10, and the else branch reads 2. With length 8 it reads
                // once, and the boundary branch reads the second 4.
                while(_chunkIn + getChunkSize() < _chunkLength) {
                    readChunk(_present, output, getChunkSize());
                    _totalIn += getChunkSize();
                    _chunkIn += getChunkSize();
                }
                
                //the following should take care of the boundary condition
                if(_chunkIn + getChunkSize() == _chunkLength) {
                    readChunk(_present, output, getChunkSize());
                    _totalIn += getChunkSize();
                } else {
                    readChunk(_present, output, _chunkLength - _chunkIn);
                    _totalIn += (_chunkLength - _chunkIn);
                }
                
                onChunkEnd(_present, output);
            }
        } catch (CEStreamExhausted _ex) {
            // Finished, call the correct callback
            onFinish(_present, output);
        } 
        
    }
    
    protected void onStart(PushbackInputStream input, OutputStream output){}
    
    protected void readChunk(PushbackInputStream input, OutputStream output, int length) throws IOException {
        // The default ends decoding at once, so a subclass that does not override this gets
        // onStart, then onFinish, and no output.
        throw new CEStreamExhausted();
    }
    
    protected void onChunkEnd(PushbackInputStream input, OutputStream output){}
    
    /**
     * By default every chunk is as long as getMaxChunkSize().
     */
    protected int getChunkLength(PushbackInputStream input, OutputStream output) {
        return getMaxChunkSize();
    }

    protected  abstract int getMaxChunkSize();

    protected abstract int getChunkSize();

    protected void onFinish(PushbackInputStream input, OutputStream output){}
    
    public byte[] decodeString(String input) throws IOException {
        byte[] _output = new byte[input.length()];
        // This getBytes overload keeps the low 8 bits of each char, so the byte array is exactly
        // as long as the string.
        input.getBytes(0, input.length(), _output, 0);
        ByteArrayInputStream _present = new ByteArrayInputStream(_output);
        ByteArrayOutputStream _out = new ByteArrayOutputStream();
        decodeStream(_present, _out);
        return _out.toByteArray();
    }
}
