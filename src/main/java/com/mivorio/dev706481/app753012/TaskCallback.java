package com.mivorio.dev706481.app753012;

/**
 * The cancel handle as MetadataLoadTask names it; a screen keeps it as its TrackInfoTask.
 */
interface TaskCallback extends TrackInfoTask {
}
