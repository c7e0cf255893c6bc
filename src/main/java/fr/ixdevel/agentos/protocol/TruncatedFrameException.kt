package fr.ixdevel.agentos.protocol

import java.io.IOException

/**
 * The connection ended in the middle of a frame.
 */
public class TruncatedFrameException : IOException("the connection ended in the middle of a frame")
