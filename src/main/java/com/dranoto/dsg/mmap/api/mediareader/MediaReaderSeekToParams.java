package com.dranoto.dsg.mmap.api.mediareader;

/**
 * time holds the requested time going in and the time reached coming back.
 */
public class MediaReaderSeekToParams {
    public int time;
}
