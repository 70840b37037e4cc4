/*
 * Stand-in for ExoMedia's EMVideoView (only a later ExoMedia without this class is served): the
 * platform VideoView, plus the release() that FullscreenActivity calls when it closes.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class EMVideoView extends VideoView {

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        stopPlayback();
    }
}
