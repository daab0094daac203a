/*
 * Empty parameter holder for reading an audio frame; it carries no fields.
 */
package com.dranoto.dsg.mmap.api.mediareader;

public class MediaReaderGetAudioFrameParams {
}
