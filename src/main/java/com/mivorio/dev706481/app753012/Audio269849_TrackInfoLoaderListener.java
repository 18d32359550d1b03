/*
 * Receives a StreamStatusTask's answer for one item on an Audio269849: a status result goes to
 * showTrackInfoDialog together with that item, and an error may only record the URL that failed.
 */
package com.mivorio.dev706481.app753012;

final class Audio269849_TrackInfoLoaderListener implements StreamStatusTask.LoaderListener {
    final Audio269849 audio;
    final AudioItem item;

    Audio269849_TrackInfoLoaderListener(Audio269849 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // The item captured at construction is paired with the result, not whatever the screen
        // shows by the time the answer arrives.
        this.audio.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the stream whose page was bad; any other code is dropped and
        // leaves lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                break;
        }
    }
}
