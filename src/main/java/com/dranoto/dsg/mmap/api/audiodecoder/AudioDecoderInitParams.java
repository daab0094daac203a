package com.dranoto.dsg.mmap.api.audiodecoder;

/**
 * Initialisation parameters of the stream decoder; the file decoder takes its values as arguments.
 */
public class AudioDecoderInitParams {
}
