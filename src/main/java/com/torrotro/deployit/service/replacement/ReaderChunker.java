/*
 * Splits a Reader into chunks for the mustache compiler. It reads fixed-size buffers and uses the
 * two-character start and end delimiters to choose where a chunk may stop. Text read past the
 * chosen cut is kept in residual and starts the next chunk. next returns null once a call yields
 * an empty chunk, which ends the callers' loops.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

public class ReaderChunker {

    private final Reader reader;
    private final char start0;
    private final char start1;
    private final char end0;
    private final char end1;
    private static final int BUFFER_SIZE = 1024;
    private int bufferSize;


    private StringBuilder builder = new StringBuilder();
    private StringBuilder residual = new StringBuilder();
    /**
     * Set by finishScan after it has already split the buffer between builder and residual, so
     * appendBufferIfNotDoneByScan does not add it again; it is cleared for each buffer read.
     */
    private boolean appended = false;


    @VisibleForTesting
    ReaderChunker(Reader reader, String delimiters, int bufferSize) {
        this.reader = reader;
        this.bufferSize = bufferSize;
        // Needs two tokens of at least two characters each, separated by a space. "{{ }}" gives
        // start0 and start1 '{' and end0 and end1 '}'; a missing space or a one-character token
        // throws.
        String[] split = delimiters.split(" ");
        this.start0 = split[0].charAt(0);
        this.start1 = split[0].charAt(1);
        this.end0 = split[1].charAt(0);
        this.end1 = split[1].charAt(1);
    }

    public ReaderChunker(Reader reader, String delimiters) {
        this(reader, delimiters, BUFFER_SIZE);
    }

    public Reader next() {
        // The chunk starts with whatever residual the previous call left.
        resetBuilders();
        char[] buffer = new char[bufferSize];
        String chunk = buildChunk(buffer);
        return chunk.isEmpty() ? null : new StringReader(chunk);
    }

    private void resetBuilders() {
        builder = new StringBuilder();
        builder.append(residual.toString());
        residual = new StringBuilder();
    }

    private String buildChunk(char[] buffer) {
        int charsRead;
        boolean reading = false;
        try {
            // Loops until read returns -1 or 0, or a break cuts the chunk.
            while ((charsRead = reader.read(buffer)) > 0) {

                appended = false;

                // After a short read, the buffer shrinks to the characters read, so buffer.length
                // is the valid count in the scans, and later reads use the smaller array.
                if (charsRead < buffer.length) {
                    buffer = Arrays.copyOf(buffer, charsRead);
                }

                // Handles an end delimiter split across two reads. Example with "{{ }}": builder
                // ending "{{x}" and buffer "}abc" give chunk "{{x}}" and residual "abc".
                if ((builder.length() > 0) && (buffer[0] == end1) && (builder.charAt(builder.length() - 1) == end0)) {
                    finishScan(buffer, 1);
                    break;
                } else if (scan(buffer, reading)) {
                    // If the buffer ends with start0, a start delimiter may continue in the next
                    // read, so reading goes on instead of cutting. On later buffers finishScan has
                    // already placed the text, so the buffer is not appended here.
                    if (buffer[charsRead - 1] != start0) {
                        if (!reading) {
                            builder.append(buffer, 0, charsRead);
                        }
                        break;
                    }
                }

                appendBufferIfNotDoneByScan(buffer, charsRead);

                reading = true;

            }
        } catch (IOException e) {
            throw new IllegalStateException("Exception Occured while retrieving next chunk from the reader", e);
        }

        return builder.toString();
    }

    private void appendBufferIfNotDoneByScan(char[] buffer, int charsRead) {
        if(!appended) {
            appendResidualToChunkAndReset();
            builder.append(buffer, 0, charsRead);
        }
    }

    private void appendResidualToChunkAndReset() {
        if(residual.length() > 0) {
            builder.append(residual.toString());
            residual = new StringBuilder();
        }
    }

    private boolean scan(char[] buffer, boolean reading) {
        if (reading) {
            return placeStartMarkers(buffer);
        } else {
            // Walks backward and stops at index 1, since each test also reads i - 1; the last
            // delimiter pair seen decides.
            for (int i = buffer.length - 1; i>0; i--) {
                if ((buffer[i] == end1) && (buffer[i - 1] == end0)) {
                    return true;
                } else if ((buffer[i] == start1) && (buffer[i - 1] == start0)) {
                    return false;
                }
            }
            // Reached only when reading is false, so a first buffer with no delimiter pair counts
            // as cuttable.
            return !reading;
        }
    }

    private boolean placeStartMarkers(char[] buffer) {
        int i = 0;
        // Checks pairs starting at index 0 through length - 3.
        while (i < buffer.length - 2) {
            if ((buffer[i] == end0) && (buffer[i + 1] == end1)) {
                // At an end pair the chunk is cut after it; at a start pair it is cut before, so
                // the placeholder opens the next chunk.
                finishScan(buffer, i+2);
                return true;
            } else if ((buffer[i] == start0) && (buffer[i + 1] == start1)) {
                finishScan(buffer, i);
                return false;
            }
            i = i + 1;
        }

        return false;
    }

    /**
     * Example: buffer "a}}bc" with offset 3 adds any old residual and "a}}" to builder, and keeps
     * "bc" as the new residual.
     */
    private void finishScan(char[] buffer, int offset) {
        appendResidualToChunkAndReset();
        builder.append(buffer, 0, offset);
        residual.append(buffer, offset, buffer.length - offset);
        appended = true;
    }
}
